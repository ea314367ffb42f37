package com.fenvoto.mpua.entity;

/**
 * One car cell of the HLAN extension grid: the car name, its marker (SDS1D/SDS2D/Fire1/Fire2 or
 * empty) and the background tag (0 normal, 1 highlighted).
 */
public class HlanEntity {
    private String name;
    private String info;
    private int tag;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
