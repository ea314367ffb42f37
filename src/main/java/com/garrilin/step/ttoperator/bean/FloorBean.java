package com.garrilin.step.ttoperator.bean;

/**
 * One floor row of the floor screens: the board floor address, its display text, its service
 * time window and its level fine-adjust value.
 */
public class FloorBean {
    private int num;
    private String display = "";
    private String startTime = "";
    private String endTime = "";
    private int microValue;

    public FloorBean(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }

    /**
     * The floor as the user counts it: address 0 is "1F".
     */
    public String getNumStr() {
        return (num + 1) + "F";
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display == null ? "" : display;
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

    public int getMicroValue() {
        return microValue;
    }

    public void setMicroValue(int microValue) {
        this.microValue = microValue;
    }
}
