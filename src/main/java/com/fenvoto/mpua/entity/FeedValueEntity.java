/*
 * Holds one named reading: its system, current value and unit, all strings set only in the
 * constructor and read back through getters, with no setters.
 */
package com.fenvoto.mpua.entity;

public class FeedValueEntity {
    private String name;
    private String system;
    private String current;
    private String unit;

    public FeedValueEntity(String name, String system, String current, String unit) {
        this.name = name;
        this.system = system;
        this.current = current;
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public String getSystem() {
        return system;
    }

    public String getCurrent() {
        return current;
    }

    public String getUnit() {
        return unit;
    }
}
