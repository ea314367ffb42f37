package com.fenvoto.mpua.entity;

/**
 * Check-mark cell (Light2Adapter): a name and a light state (-1 hidden, 0 wrong, 1 right).
 */
public class Light2Entity {
    private String name;
    private int light;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLight() {
        return light;
    }

    public void setLight(int light) {
        this.light = light;
    }
}
