package com.garrilin.mnk.model.parameter;

/**
 * One selectable value of a drop-down, bit or port variable, built by ParameterTableLoader. For a
 * port, value is written when the terminal is kept open and value2 when kept closed; for a bit
 * variable, value is the bit position.
 */
public class Option {
    private final int value;
    private final int value2;
    private final String desc;

    public Option(int value, int value2, String desc) {
        this.value = value;
        this.value2 = value2;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public int getValue2() {
        return value2;
    }

    public String getDesc() {
        return desc;
    }
}
