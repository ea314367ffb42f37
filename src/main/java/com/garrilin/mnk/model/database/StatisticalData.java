/*
 * Holds one read of cumulative device counters: running time, start/stop count, door openings and
 * distance as ints, plus software version, chip id and read time as text, along with user and
 * device code. The nine-argument constructor or the setters fill it, the getters return values
 * unchanged and toString lists all nine fields.
 */
package com.garrilin.mnk.model.database;

import com.garrilin.mnk.tools.database.Column;
import com.garrilin.mnk.tools.database.Table;

/**
 * Several column names differ from their fields in case or wording, such as runningTime on Runtime
 * and doorOpen on Dooropen.
 */
@Table("tbl_total")
public class StatisticalData {
    /**
     * 用户标识
     */
    @Column("User")
    private String user;
    /**
     * 设备标识码
     */
    @Column("Mfg_no")
    private String mfgNo;
    /**
     * 运行时间
     */
    @Column("Runtime")
    private int runningTime;
    /**
     * 启停次数
     */
    @Column("Runcount")
    private int runningCount;
    /**
     * 开门次数
     */
    @Column("Dooropen")
    private int doorOpen;
    /**
     * 运行里程
     */
    @Column("Distance")
    private int distance;
    /**
     * 软件版本号
     */
    @Column("Softversion")
    private String softVersion;
    /**
     * 芯片识别号
     */
    @Column("Eid")
    private String eid;
    /**
     * 读取时间
     */
    @Column("readDate")
    private String readDate;

    /**
     * All four counters start at 0 and the five Strings at null.
     */
    public StatisticalData() {
    }

    /**
     * The four counters are consecutive ints in the order time, count, door openings, distance;
     * swapping any two compiles silently.
     */
    public StatisticalData(String user, String mfgNo, int runningTime, int runningCount, int doorOpen, int distance, String softVersion, String eid, String readDate) {
        this.user = user;
        this.mfgNo = mfgNo;
        this.runningTime = runningTime;
        this.runningCount = runningCount;
        this.doorOpen = doorOpen;
        this.distance = distance;
        this.softVersion = softVersion;
        this.eid = eid;
        this.readDate = readDate;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getMfgNo() {
        return mfgNo;
    }

    public void setMfgNo(String mfgNo) {
        this.mfgNo = mfgNo;
    }

    /**
     * Counters are int, so each holds at most 2147483647, and no widening happens in the getter or
     * setter.
     */
    public int getRunningTime() {
        return runningTime;
    }

    public void setRunningTime(int runningTime) {
        this.runningTime = runningTime;
    }

    public int getRunningCount() {
        return runningCount;
    }

    public void setRunningCount(int runningCount) {
        this.runningCount = runningCount;
    }

    public int getDoorOpen() {
        return doorOpen;
    }

    public void setDoorOpen(int doorOpen) {
        this.doorOpen = doorOpen;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getSoftVersion() {
        return softVersion;
    }

    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }

    /**
     * eid is kept as text and returned exactly as it was set.
     */
    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getReadDate() {
        return readDate;
    }

    public void setReadDate(String readDate) {
        this.readDate = readDate;
    }

    @Override
    public String toString() {
        // softVersion, eid and readDate are quoted, and the four counters print bare, for example
        // runningTime=3600, runningCount=42.
        return "StatisticalData{" +
                "user='" + user + '\'' +
                ", mfgNo='" + mfgNo + '\'' +
                ", runningTime=" + runningTime +
                ", runningCount=" + runningCount +
                ", doorOpen=" + doorOpen +
                ", distance=" + distance +
                ", softVersion='" + softVersion + '\'' +
                ", eid='" + eid + '\'' +
                ", readDate='" + readDate + '\'' +
                '}';
    }
}
