/*
 * Read-only holder of an int tag, two strings and a flag; the class declares no constructor or
 * setters.
 */
package com.fenvoto.mpua.models;

public class TvBtUtil {
    private int tag;
    private String tv;
    private String bt;
    private boolean isBt;

    public int getTag() {
        return tag;
    }

    public String getTv() {
        return tv;
    }

    public String getBt() {
        return bt;
    }

    public boolean isBt() {
        return isBt;
    }
}
