/*
 * Maps a numeric display-type code to how a value is shown.
 */
package com.garrilin.mnk.constants;

public enum ShowType {
    decimal(1),
    password(5),
    onOff(12),
    noNc(13);

    private final int type;
    ShowType (int type) {
        this.type = type;
    }
    public int getType() {
        return type;
    }
    /**
     * Unknown codes fall back to decimal rather than an error value, so for example 7 displays as
     * decimal.
     */
    public static ShowType parse(int type) {
        for (ShowType item : values()) {
            if (item.type == type) {
                return item;
            }
        }
        return decimal;
    }
}
