package com.garrilin.step.ttoperator.util;

import java.nio.charset.StandardCharsets;

/**
 * Hex and ASCII conversion for the step (TT) board protocol, whose frames carry ASCII text.
 * Hex text is upper case, two characters per byte.
 */
public class ByteUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** {0x0A, 0x1B} gives "0A1B"; null gives "". */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /** "0A1B" (spaces allowed) gives {0x0A, 0x1B}; an odd last digit is ignored. */
    public static byte[] hexStringToByte(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String s = hex.replace(" ", "");
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** The characters the bytes encode, e.g. {0x34, 0x31} gives "41". */
    public static String hexToAscii(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** Hex text to the characters of its bytes, e.g. "3431" gives "41" (a leading odd digit is padded). */
    public static String hexToAscii(String hex) {
        if (hex == null) {
            return "";
        }
        String s = hex.replace(" ", "");
        if (s.length() % 2 != 0) {
            s = "0" + s;
        }
        return hexToAscii(hexStringToByte(s));
    }

    /** Characters to the hex text of their bytes, e.g. "41" gives "3431". */
    public static String asciiToHex(String ascii) {
        if (ascii == null) {
            return "";
        }
        return bytesToHexString(ascii.getBytes(StandardCharsets.ISO_8859_1));
    }
}
