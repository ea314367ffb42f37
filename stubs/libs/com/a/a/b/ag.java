// Stand-in for the obfuscated vendor jar class com.a.a.b.ag, written from its callers in this project
// (com.garrilin.mnk.program: Md5Utils, ProgramAdu, FileParser): hex and text conversions of byte arrays.
package com.a.a.b;

import java.nio.charset.StandardCharsets;

public final class ag {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ag() {
    }

    /** Hex text (two digits a byte, either case, blanks ignored) to bytes; a digit that is not hex throws. */
    public static byte[] c(String hex) {
        if (hex == null) return new byte[0];
        String s = hex.replaceAll("\\s", "");
        if ((s.length() & 1) != 0) throw new IllegalArgumentException("odd hex length: " + s.length());
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("not hex: " + s.substring(2 * i, 2 * i + 2));
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Bytes to upper-case hex text, two digits a byte; null gives "". */
    public static String c(byte[] data) {
        if (data == null) return "";
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return new String(out);
    }

    /** Bytes read as text (file headers such as "YD"); null gives null. */
    public static String d(byte[] data) {
        if (data == null) return null;
        return new String(data, StandardCharsets.UTF_8);
    }
}
