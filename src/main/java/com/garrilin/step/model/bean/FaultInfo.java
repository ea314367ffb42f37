/*
 * Carries one fault record as six strings (faultCode, NowFlr, Speed, Load, faultDate and subCode),
 * taken unparsed, so each keeps whatever format its source used.
 */
package com.garrilin.step.model.bean;

public class FaultInfo {
    private String faultCode;
    private String NowFlr;
    private String Speed;
    private String Load;
    private String faultDate;
    private String subCode;

    /**
     * This is the only constructor, so every instance needs all six values up front. The setters
     * can replace any of them later, and null is stored as given.
     */
    public FaultInfo(String faultCode, String nowFlr, String speed, String load, String faultDate, String subCode) {
        this.faultCode = faultCode;
        // NowFlr, Speed and Load are assigned without this., which works because their parameter
        // names differ from the field names in case.
        NowFlr = nowFlr;
        Speed = speed;
        Load = load;
        this.faultDate = faultDate;
        this.subCode = subCode;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    public String getNowFlr() {
        return NowFlr;
    }

    public void setNowFlr(String nowFlr) {
        NowFlr = nowFlr;
    }

    public String getSpeed() {
        return Speed;
    }

    public void setSpeed(String speed) {
        Speed = speed;
    }

    public String getLoad() {
        return Load;
    }

    public void setLoad(String load) {
        Load = load;
    }

    public String getFaultDate() {
        return faultDate;
    }

    public void setFaultDate(String faultDate) {
        this.faultDate = faultDate;
    }

    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }
}
