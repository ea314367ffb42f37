package com.garrilin.step.model.bean;

/**
 * One row of tbl_taskread (address, length) or tbl_taskwrite (address, length, data to write).
 */
public class ParamItem {
    private String address;
    private String length;
    private String value;

    public ParamItem(String address, String length) {
        this.address = address;
        this.length = length;
    }

    public ParamItem(String address, String length, String value) {
        this.address = address;
        this.length = length;
        this.value = value;
    }

    public String getAddress() {
        return address;
    }

    public String getLength() {
        return length;
    }

    public String getValue() {
        return value;
    }
}
