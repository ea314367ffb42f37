/*
 * Lists the editor kinds for a value and maps a stored numeric type to one; codes 4 to 7 are
 * absent from this list.
 */
package com.garrilin.mnk.constants;

public enum EditorType {
    general(1),
    dropDown(2),
    multiBit(3),
    monthDay(8),        // 月-日
    hourMinute(9),      // 时-分
    floor(10),          // 楼层
    highFloor(11),
    leveling(12),
    port(13),
    unsupported(-1);

    private final int type;
    EditorType (int type) {
        this.type = type;
    }
    public int getType() {
        return type;
    }
    /**
     * Linear search over all constants; any value without a match, for example 5, returns
     * unsupported, as does -1 itself.
     */
    public static EditorType parse(long type) {
        for (EditorType item : values()) {
            if (item.type == type) {
                return item;
            }
        }
        return unsupported;
    }
}
