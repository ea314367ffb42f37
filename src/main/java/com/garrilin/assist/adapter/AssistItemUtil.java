/*
 * Holds two strings, mfg and idCode, with plain getters and setters and no validation.
 */
package com.garrilin.assist.adapter;

public class AssistItemUtil {
    private String mfg, idCode;

    public String getMfg() {
        return mfg;
    }

    public void setMfg(String mfg) {
        this.mfg = mfg;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }
}
