/*
 * Converts between raw byte buffers and numbers: reading 16-bit big-endian registers, swapping
 * byte pairs, padding hex strings and folding bytes into an int, plus formatting a three-part
 * version label.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.StringUtils;

public class CommonUtils {

    /**
     * Register n is bytes 2n (high) and 2n+1 (low): {0x01, 0x2C} at index 0 gives 300, and an
     * index past the buffer gives 0.
     */
    public static int getRegisterValue(byte[] datas, int index) {

        if (index * 2 + 1 >= datas.length)
            return 0;
        return ((datas[index * 2] & 0xff) << 8) + (datas[index * 2 + 1] & 0xff);
    }

    /**
     * Each number is split into hundreds and remainder, so version 123, script 5 and umc 1010 give
     * "V01.23-F00.05-L10.10".
     */
    public static String version(int version, int script, int umc) {

        String strV = StringUtils.format("V%02d.%02d", version / 100, version % 100);
        String strF = StringUtils.format("-F%02d.%02d", script / 100, script % 100);
        String strL = StringUtils.format("-L%02d.%02d", umc / 100, umc % 100);

        return strV + strF + strL;
    }

    /**
     * Swaps each byte pair in place; an odd trailing byte is left alone.
     */
    public static void adjustOrder(byte[] datas) {
        for (int i = 0; i < datas.length / 2; i++) {
            byte cache = datas[i * 2 + 1];
            datas[i * 2 + 1] = datas[i * 2];
            datas[i * 2] = cache;
        }
    }

    /**
     * Left-pads with '0' up to need*2 characters, so "1F" with need 2 becomes "001F", i.e. {0x00,
     * 0x1F}.
     */
    public static byte[] convertHex(String hex, int need) {
        if (hex.length() < need * 2)
            hex = StringUtils.format("%0" + (need * 2 - hex.length()) + "d", 0) + hex;
        return ConvertUtils.hexString2Bytes(hex);
    }

    /**
     * With high true the first byte is most significant, so {0x01, 0x02} gives 258; with high
     * false the array is reversed first, giving 513.
     */
    public static int bytesToInt(byte[] bytes, boolean high) {
        if (!high) {
            ArrayUtils.reverse(bytes);
        }
        int num = 0;
        for (byte b : bytes) {
            num <<= 8;
            num += (b & 0xff);
        }
        return num;
    }


}
