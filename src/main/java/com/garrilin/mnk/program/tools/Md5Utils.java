/*
 * Computes an MD5 digest of a string's UTF-8 bytes and renders it as uppercase hex. decodeText
 * passes text through ag.c and builds a String from the bytes it returns.
 */
package com.garrilin.mnk.program.tools;

import com.a.a.b.ag;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    public static String md5(String text) {
        byte[] bytes;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try {
                md.update(text.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            bytes = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            bytes = null;
        }
        return toHex(bytes);
    }

    private static final String toHex(byte[] buffer) {
        char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // Each byte yields two hex characters, so a 16-byte MD5 digest gives 32 characters.
        char[] sb = new char[buffer.length * 2];
        int j = 0;
        for (byte b : buffer) {
            // The high nibble comes first, so byte 0x3A becomes "3A". The mask after >>> strips
            // the sign bits that a negative byte brings in.
            sb[j++] = HEX_DIGITS[b >>> 4 & 0xf];
            sb[j++] = HEX_DIGITS[b & 0xf];
        }
        String s = new String(sb);
        return s;
    }

    public static String decodeText(String encodedText) {
        // new String decodes the bytes from ag.c with the platform default charset.
        String decodedText = new String(ag.c(encodedText));
        return decodedText;
    }
}
