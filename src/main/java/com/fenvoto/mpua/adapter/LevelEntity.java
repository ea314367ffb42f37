package com.fenvoto.mpua.adapter;

/**
 * One levelling row (LevelAdapter): floor name, the entered value and whether the row is marked
 * changed (rb_low checked).
 */
public class LevelEntity {
    private String name;
    private String value;
    private boolean changed;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
