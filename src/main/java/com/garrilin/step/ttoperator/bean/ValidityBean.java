package com.garrilin.step.ttoperator.bean;

/**
 * Board validity period: whether it is enabled, and its start and end dates.
 */
public class ValidityBean {
    private boolean open;
    private String startTime;
    private String endTime;

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
