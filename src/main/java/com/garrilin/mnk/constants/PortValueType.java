/*
 * Maps a port's numeric value to open (1), close (0) or unsupported.
 */
package com.garrilin.mnk.constants;

public enum PortValueType {
    open(1),
    close(0),
    unsupported(-1);

    private final int type;
    PortValueType (int type) {
        this.type = type;
    }
    public int getType() {
        return type;
    }
    /**
     * Any value other than 0 or 1, such as 2, yields unsupported.
     */
    public static PortValueType parse(long type) {
        for (PortValueType item : values()) {
            if (item.type == type) {
                return item;
            }
        }
        return unsupported;
    }
}
