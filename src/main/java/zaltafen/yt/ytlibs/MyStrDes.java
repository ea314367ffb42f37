package zaltafen.yt.ytlibs;

/**
 * DES for photo/report file names: the saved file is named by the encoded text and the upload
 * lists decode it back. The encoding is hex (DES/ECB/PKCS5Padding, see {@link MyDES}), so the
 * name holds only characters that are valid in file names.
 */
public class MyStrDes {

    /** Encodes the text with the key; null when it cannot be done. */
    public static String encoderByDES(String plainText, String key) {
        return new MyDES(key).encrypt(plainText);
    }

    /**
     * Decodes a name made by {@link #encoderByDES}; "" when it is not such a name (the upload
     * loops delete a file whose name decodes to empty).
     */
    public static String decoderByDES(String cipherText, String key) {
        if (cipherText == null || !cipherText.matches("([0-9A-Fa-f]{16})+")) {
            return "";
        }
        String plain = new MyDES(key).decrypt(cipherText);
        return plain == null ? "" : plain;
    }
}
