/*
 * Holds an int flag and a string code, readable only through getters.
 */
package com.fenvoto.mpua;

public class FaultCurrentUtil {
    private int flag;
    private String code;

    public int getFlag() {
        return flag;
    }

    public String getCode() {
        return code;
    }
}
