/*
 * Decrypts a byte array with AES in CBC mode and PKCS7 padding. The given key serves both as the
 * key material and, through its first 16 bytes, as the IV. Any failure is printed and turned into
 * a null result, so callers must check for null.
 */
package com.garrilin.mnk.program.tools;

import com.a.a.b.g;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";

    private static SecretKeySpec createKey(byte[] key) {
        return new SecretKeySpec(key, "AES");
    }

    public static byte[] decrypt(byte[] key, byte[] encrypted) {
        try {
            SecretKeySpec keySpec = createKey(key);
            // the IV is the first 16 bytes of the key
            IvParameterSpec ivSpec = new IvParameterSpec(g.a(key, 0, 16));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
