package zaltafen.yt.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytapp.YTConstants;

/**
 * AES for the parameter uploads and for values kept in the local database.
 * <p>
 * aesEncrypt/aesDecrypt: the parameter snapshots kept in up_param until they are uploaded (only
 * this class reads what it wrote): the key is the MD5 of the key text, AES/CBC/PKCS5Padding with
 * YTConstants.IV, Base64 text; they return null when the data is not usable.
 * <p>
 * encrypt/decrypt: a value stored locally under a number (the seed); the key is the MD5 of the
 * seed, AES/CBC/PKCS5Padding with YTConstants.IV, hex text. Only this class reads what it wrote.
 */
public class AesModel {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String aesEncrypt(String key, String msg) {
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, seedKey(key));
            byte[] encrypted = cipher.doFinal(msg.getBytes(StandardCharsets.UTF_8));
            return Base64Model.encode(encrypted);
        } catch (Exception e) {
            LogModel.printEx("YT**AesModel", e);
            return null;
        }
    }

    public static String aesDecrypt(String key, String content) {
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, seedKey(key));
            byte[] plain = cipher.doFinal(Base64Model.decode(content));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogModel.printEx("YT**AesModel", e);
            return null;
        }
    }

    public static String encrypt(String seed, String cleartext) throws Exception {
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, seedKey(seed));
        return StringUtils.bytesToHexString(cipher.doFinal(cleartext.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, seedKey(seed));
        byte[] plain = cipher.doFinal(StringUtils.hexStr2Bytes(encrypted));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] seedKey(String seed) throws Exception {
        return MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
    }

    private static Cipher cipher(int mode, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(YTConstants.IV.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
