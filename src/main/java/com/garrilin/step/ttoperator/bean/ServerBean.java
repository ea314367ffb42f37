package com.garrilin.step.ttoperator.bean;

/**
 * Service time window of one floor: floor key, start and end time (HH:mm).
 */
public class ServerBean {
    private String floor;
    private String startTime;
    private String endTime;

    public ServerBean(String floor, String startTime, String endTime) {
        this.floor = floor;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getFloor() {
        return floor;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
