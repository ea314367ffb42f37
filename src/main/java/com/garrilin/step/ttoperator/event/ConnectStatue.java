/*
 * Event payload holding a connection state code and, optionally, the connected device's name;
 * getDeviceName returns an empty string when no name was given.
 */
package com.garrilin.step.ttoperator.event;

public class ConnectStatue {

    private int state;
    private String deviceName;

    public ConnectStatue(int state) {
        this.state = state;
    }

    public ConnectStatue(int state, String deviceName) {
        this.state = state;
        this.deviceName = deviceName;
    }

    public int getState() {
        return state;
    }

    public String getDeviceName() {
        return deviceName == null ? "" : deviceName;
    }
}
