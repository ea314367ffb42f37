/*
 * Swaps the two halves of every 2-byte word, either in a byte array or in hex text.
 */
package com.garrilin.syi.model;

public class CommonModel {
    /**
     * Works in place, and an odd last byte is left where it is.
     */
    public static void adjustOrder(byte[] data) {
        for (int i = 0; i < data.length / 2; i++) {
            byte cache = data[i * 2 + 1];
            data[i * 2 + 1] = data[i * 2];
            data[i * 2] = cache;
        }
    }
    public static String adjustOrder(String data) {
        StringBuilder sb = new StringBuilder();
        // Example: "12345678" gives "34127856", and a trailing partial group of four is dropped.
        for (int i = 0; i < data.length() / 4; i++) {
            String temp = data.substring(i * 4, i * 4 + 4);
            sb.append(temp.substring(2, 4));
            sb.append(temp.substring(0, 2));
        }
        return sb.toString();
    }
}
