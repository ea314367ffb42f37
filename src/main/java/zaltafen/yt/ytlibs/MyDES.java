package zaltafen.yt.ytlibs;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;

/**
 * DES (DES/ECB/PKCS5Padding) with a key text given once; the first 8 bytes of the key are used
 * (shorter keys are padded with zeros). Output is upper-case hex.
 */
public class MyDES {

    private final SecretKey key;

    public MyDES(String keyText) {
        SecretKey k = null;
        try {
            k = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes(keyText)));
        } catch (Exception e) {
            LogModel.printEx("YT**MyDES", e);
        }
        key = k;
    }

    /** Encrypts the text; null when it cannot be done. */
    public String encrypt(String text) {
        if (text == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return StringUtils.bytesToHexString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LogModel.printEx("YT**MyDES", e);
            return null;
        }
    }

    /** Decrypts what {@link #encrypt} produced; null when it cannot be done. */
    public String decrypt(String hex) {
        if (hex == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(StringUtils.hexStr2Bytes(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogModel.printEx("YT**MyDES", e);
            return null;
        }
    }

    static byte[] keyBytes(String keyText) {
        byte[] raw = keyText == null ? new byte[0] : keyText.getBytes(StandardCharsets.UTF_8);
        byte[] k = new byte[Math.max(8, raw.length)];
        System.arraycopy(raw, 0, k, 0, raw.length);
        return k;
    }
}
