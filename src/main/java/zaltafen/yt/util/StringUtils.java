package zaltafen.yt.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Hex, ASCII, BCD and bit helpers for the frames exchanged with the boards. Hex text is written
 * in upper case, two characters per byte, without separators; hex input may contain spaces.
 */
public class StringUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Hex text ("0A1B" or "0A 1B") to bytes. */
    public static byte[] StringToByteArray(String hex) {
        return hexStr2Bytes(hex);
    }

    /** Hex text ("0A1B" or "0A 1B") to bytes; a trailing odd character is ignored. */
    public static byte[] hexStr2Bytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String s = hex.replace(" ", "");
        int len = s.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) (Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }
        return bytes;
    }

    /** Bytes to hex text, e.g. {0x0A, 0x1B} gives "0A1B". */
    public static String ByteArrayToString(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    /** Bytes to hex text, e.g. {0x0A, 0x1B} gives "0A1B"; null gives "". */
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

    /** Hex text to the characters of its bytes, e.g. "4142" gives "AB". */
    public static String hexToAscii(String hex) {
        return new String(hexStr2Bytes(hex), StandardCharsets.ISO_8859_1);
    }

    /** Characters to the hex text of their bytes, e.g. "AB" gives "4142". */
    public static String AsciiToHex(String ascii) {
        if (ascii == null) {
            return "";
        }
        return bytesToHexString(ascii.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Whether bit {@code bit} (0 = lowest) of {@code value} is 1. */
    public static boolean isBitV1(int value, int bit) {
        return ((value >> bit) & 1) == 1;
    }

    /** A copy of {@code array} with {@code item} appended at the end. */
    public static String[] insert(String[] array, String item) {
        if (array == null) {
            return new String[]{item};
        }
        String[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = item;
        return result;
    }

    /**
     * BCD hex text to its number: each byte holds two decimal digits. With {@code lowFirst} the
     * bytes are in low-to-high order ("563412" is 123456), otherwise high-to-low ("123456").
     */
    public static long BCDtoInt(String bcd, boolean lowFirst) {
        String digits = bcd.replace(" ", "");
        if (lowFirst) {
            digits = reverseBytes(digits);
        }
        if (digits.isEmpty()) {
            return 0;
        }
        return Long.parseLong(digits);
    }

    /**
     * A decimal number to {@code byteLen} BCD bytes as hex text, zero-padded on the left; with
     * {@code lowFirst} the byte order is low-to-high. The reverse of {@link #BCDtoInt}.
     */
    public static String IntToBCD(String value, int byteLen, boolean lowFirst) {
        String digits = String.valueOf(Long.parseLong(value.trim()));
        int width = byteLen * 2;
        if (digits.length() > width) {
            digits = digits.substring(digits.length() - width);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < width; i++) {
            sb.append('0');
        }
        sb.append(digits);
        String result = sb.toString();
        return lowFirst ? reverseBytes(result) : result;
    }

    private static String reverseBytes(String hex) {
        StringBuilder sb = new StringBuilder(hex.length());
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
