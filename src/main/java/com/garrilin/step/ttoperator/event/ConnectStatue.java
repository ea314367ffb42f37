package com.garrilin.step.ttoperator.event;

public class ConnectStatue {

    private int isConnect;
    private String deviceName;

    public ConnectStatue(int isConnect) {
        this.isConnect = isConnect;
    }

    public ConnectStatue(int isConnect, String deviceName) {
        this.isConnect = isConnect;
        this.deviceName = deviceName;
    }

    public int getIsConnect() {
        return isConnect;
    }

    /**
     * Never returns null. The one-argument constructor leaves deviceName unset, and then "" is
     * returned.
     */
    public String getDeviceName() {
        return deviceName == null ? "" : deviceName;
    }
}
