package com.garrilin.mnk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the parameter-package download request, serialised by Jackson as
 * {"deviceID":..., "elevNo":..., "user":...}.
 */
public class PackageRequest {
    private final String deviceID;
    private final String elevNo;
    private final String user;

    public PackageRequest(String deviceID, String elevNo, String user) {
        this.deviceID = deviceID;
        this.elevNo = elevNo;
        this.user = user;
    }

    @JsonProperty("deviceID")
    public String getDeviceID() { return deviceID; }

    @JsonProperty("elevNo")
    public String getElevNo() { return elevNo; }

    @JsonProperty("user")
    public String getUser() { return user; }
}
