/*
 * Static helpers for hex strings: left-padding with zeros, and parsing a fixed-width hex substring
 * into an int or a decimal string.
 */
package com.fenvoto.mpua.models;

public class Y10Deal {

    /**
     * @param data    原始字串
     * @param len     填滿後的字串.Length
     * @param fillstr 未使用，固定補"0"
     * @return 新字串
     * 字串左側補"0"至指定長度
     */
    public static String PadLeft(String data, int len, String fillstr) {
        // If data is already len characters or longer, it is returned unchanged; "7F" with len 4
        // becomes "007F".
        String newdata = data;
        while (newdata.length() < len) {
            newdata = "0" + newdata;
        }
        return newdata;
    }

    public static int S2Int(final String str, final int index, final int len) {
        // Only an empty string returns 0. Otherwise the slice index..index+len is parsed as hex,
        // e.g. ("0A1F", 2, 2) gives 31.
        if (str.length() == 0)
            return 0;
        return Integer.parseInt(str.substring(index, index + len), 16);
    }

    public static String S2LongS(final String str, int index, int len) {
        // An empty input gives "". Otherwise the hex slice becomes a decimal string, e.g. ("00FF",
        // 0, 4) gives "255".
        if (str.length() == 0)
            return "";
        return String.valueOf(Long.parseLong(str.substring(index, index + len), 16));
    }

}
