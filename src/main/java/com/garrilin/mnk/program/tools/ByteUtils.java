/*
 * Static helpers that move between bytes, 16-bit words and ints, map a baud rate to a table index,
 * and format three version numbers as text. The methods share no state. swapWordBytes changes the
 * caller's array in place.
 */
package com.garrilin.mnk.program.tools;

import com.a.a.b.g;
import com.garrilin.mnk.program.Constants;

import java.util.Locale;

public class ByteUtils {

    /**
     * Any rate other than the five listed yields -1, so callers must treat a negative result as
     * unknown.
     */
    public static int baudRateIndex(Constants.BaudRate baudRate) {
        switch (baudRate) {
            case B96:
                return 0;
            case B192:
                return 1;
            case B384:
                return 2;
            case B576:
                return 3;
            case B1152:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Reads the big-endian 16-bit word at word index wordPos, meaning bytes 2*wordPos and
     * 2*wordPos+1. For example, bytes 0x12,0x34 at that spot give 0x1234 = 4660. A word running
     * past the array end returns 0, which looks the same as a stored zero.
     */
    public static int readWord(byte[] src, int wordPos) {
        int byteStart = wordPos * 2;
        if (byteStart + 1 >= src.length)
            return 0;
        int a = src[byteStart] & 0xFF;
        a = a << 8;
        int b = src[byteStart + 1] & 0xff;
        return a + b;
    }

    public static int bytesToInt(byte[] src, boolean bigEndian) {
        int value;
        // little-endian input is reversed in place
        if (!bigEndian)
            g.b(src);

        value = 0;
        for(byte s:src){
            // Bytes are folded most-significant first, so {0x01,0x02} gives 258. With more than
            // four bytes, the high ones shift out of the int.
            value = (value << 8) + (s & 0xff);
        }
        return value;
    }


    public static String formatVersion(int vVersion, int fVersion, int lVersion) {
       // Each number holds two decimal fields split at hundreds. For example, 102, 305 and 7 give
       // V01.02-F03.05-L00.07.
       return String.format(Locale.getDefault(), "V%02d.%02d", vVersion / 100, vVersion % 100)
                + String.format(Locale.getDefault(), "-F%02d.%02d", fVersion / 100, fVersion % 100)
                + String.format(Locale.getDefault(), "-L%02d.%02d", lVersion / 100, lVersion % 100);



    }

    public static void swapWordBytes(byte[] src) {
        // Swaps each byte pair in place. With an odd length, the last byte stays where it is.
        for (int i = 0; i < (src.length / 2); i++) {
            byte tmp = src[2 * i + 1];
            src[2 * i + 1] = src[2 * i];
            src[2 * i] = tmp;
        }
    }

    /**
     * With b true the bytes come out big-endian, otherwise little-endian. For example, 0x1234 with
     * count 2 gives {0x12,0x34} or {0x34,0x12}. Bits beyond count bytes are dropped.
     */
    public static byte[] intToBytes(int value, int count, boolean b) {
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++)
            if (b) {
                result[i] = (byte) (value >> ((count - i - 1) * 8));
            } else {
                result[i] = (byte) (value >> (i * 8));
            }
        return result;
    }
}
