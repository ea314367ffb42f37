package com.garrilin.step.model.bean;

/**
 * One lift of the lift archive: its id, name and DTU number.
 */
public class RecordItem {
    private String liftId;
    private String name;
    private String dtuId;

    public String getLiftId() {
        return liftId;
    }

    public String getName() {
        return name;
    }

    public String getDtuId() {
        return dtuId;
    }
}
