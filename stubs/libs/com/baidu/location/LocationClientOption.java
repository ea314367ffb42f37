// Stand-in for the Baidu location SDK (BaiduLBS_Android / com.baidu.lbsyun:BaiduMapSDK_Location), written from its
// callers in this project: only the members they use. The options of a LocationClient; the defaults are the SDK's
// (coordinates gcj02, one fix, satellites off, no address).
package com.baidu.location;

public class LocationClientOption {

    /** Which sources are used: satellites and network, network only, or satellites only. */
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors, Fuzzy_Locating
    }

    /** What the first fix favours: coming fast, or being accurate (waits a while for a satellite fix). */
    public enum FirstLocType {
        SPEED_IN_FIRST_LOC, ACCURACY_IN_FIRST_LOC
    }

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    FirstLocType firstLocType = FirstLocType.SPEED_IN_FIRST_LOC;
    String coorType = "gcj02";
    int scanSpan = 0;
    boolean onceLocation = false;
    boolean openGnss = false;
    boolean isNeedAddress = false;
    boolean isNeedLocationDescribe = false;
    boolean needNewVersionRgc = false;
    boolean ignoreKillProcess = true;
    boolean ignoreCacheException = true;
    boolean enableSimulateGnss = false;

    public LocationClientOption() {
    }

    public LocationClientOption(LocationClientOption o) {
        locationMode = o.locationMode;
        firstLocType = o.firstLocType;
        coorType = o.coorType;
        scanSpan = o.scanSpan;
        onceLocation = o.onceLocation;
        openGnss = o.openGnss;
        isNeedAddress = o.isNeedAddress;
        isNeedLocationDescribe = o.isNeedLocationDescribe;
        needNewVersionRgc = o.needNewVersionRgc;
        ignoreKillProcess = o.ignoreKillProcess;
        ignoreCacheException = o.ignoreCacheException;
        enableSimulateGnss = o.enableSimulateGnss;
    }

    public void setLocationMode(LocationMode mode) {
        if (mode != null) locationMode = mode;
    }

    public LocationMode getLocationMode() {
        return locationMode;
    }

    public void setFirstLocType(FirstLocType type) {
        if (type != null) firstLocType = type;
    }

    /** "gcj02" (default), "bd09ll" (Baidu latitude/longitude) or "wgs84" (as the satellites give it). */
    public void setCoorType(String coorType) {
        if (coorType != null) this.coorType = coorType.toLowerCase();
    }

    public String getCoorType() {
        return coorType;
    }

    /** Interval of repeated fixes in ms; below 1000 means a single fix. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }

    public void setOnceLocation(boolean once) {
        this.onceLocation = once;
    }

    public boolean isOnceLocation() {
        return onceLocation || scanSpan < 1000;
    }

    /** Whether satellite positioning (GPS/GNSS) is used. */
    public void setOpenGnss(boolean open) {
        this.openGnss = open;
    }

    public void setOpenGps(boolean open) {
        this.openGnss = open;
    }

    public void setIsNeedAddress(boolean need) {
        this.isNeedAddress = need;
    }

    public void setIsNeedLocationDescribe(boolean need) {
        this.isNeedLocationDescribe = need;
    }

    public void setNeedNewVersionRgc(boolean need) {
        this.needNewVersionRgc = need;
    }

    public void setIgnoreKillProcess(boolean ignore) {
        this.ignoreKillProcess = ignore;
    }

    public void SetIgnoreCacheException(boolean ignore) {
        this.ignoreCacheException = ignore;
    }

    /** Whether mock (simulated) satellite positions are accepted. */
    public void setEnableSimulateGnss(boolean enable) {
        this.enableSimulateGnss = enable;
    }
}
