/*
 * Holds a snapshot of device state captured with one fault: fault code and subcode, current floor,
 * speed as text, door, lock, load and service mode as ints, and fault and read times as text. The
 * twelve-argument constructor fills everything at once, while the no-argument constructor plus
 * setters fills it piecemeal. Getters return the stored values unchanged and toString lists all
 * twelve fields.
 */
package com.garrilin.mnk.model.database;

import com.garrilin.mnk.tools.database.Column;
import com.garrilin.mnk.tools.database.Table;

/**
 * floor carries the column name Nowflr and mode carries Servermode, so trace a stored value by its
 * column name rather than its field name.
 */
@Table("tbl_faultinfo")
public class FaultInfo {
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
     * 故障编码
     */
    @Column("faultCode")
    private int faultCode;
    /**
     * 故障子码
     */
    @Column("faultsubCode")
    private int faultSubCode;
    /**
     * 当前楼层
     */
    @Column("Nowflr")
    private int floor;
    /**
     * 电梯速度
     */
    @Column("Speed")
    private String speed;
    /**
     * 门机状态
     */
    @Column("Door")
    private int door;
    /**
     * 锁梯状态
     */
    @Column("Lock")
    private int lock;
    /**
     * 轿内负载
     */
    @Column("Load")
    private int load;
    /**
     * 服务模式
     */
    @Column("Servermode")
    private int mode;
    /**
     * 故障时间
     */
    @Column("faultDate")
    private String faultDate;
    /**
     * 读取时间
     */
    @Column("readDate")
    private String readDate;

    /**
     * The int fields, including floor, door, lock, load and mode, start at 0, and once read back
     * an unset field cannot be told apart from a real 0 reading.
     */
    public FaultInfo() {
    }

    /**
     * Seven int parameters run from faultCode to mode with speed between them; they must follow
     * declaration order exactly, since any permutation of the ints compiles.
     */
    public FaultInfo(String user, String mfgNo, int faultCode, int faultSubCode, int floor,
                     String speed, int door, int lock, int load, int mode, String faultDate, String readDate) {
        this.user = user;
        this.mfgNo = mfgNo;
        this.faultCode = faultCode;
        this.faultSubCode = faultSubCode;
        this.floor = floor;
        this.speed = speed;
        this.door = door;
        this.lock = lock;
        this.load = load;
        this.mode = mode;
        this.faultDate = faultDate;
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

    public int getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(int faultCode) {
        this.faultCode = faultCode;
    }

    public int getFaultSubCode() {
        return faultSubCode;
    }

    public void setFaultSubCode(int faultSubCode) {
        this.faultSubCode = faultSubCode;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    /**
     * Speed is kept as text, unlike the other state readings, so any numeric use needs parsing by
     * the caller.
     */
    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public int getDoor() {
        return door;
    }

    public void setDoor(int door) {
        this.door = door;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public int getLoad() {
        return load;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getFaultDate() {
        return faultDate;
    }

    public void setFaultDate(String faultDate) {
        this.faultDate = faultDate;
    }

    public String getReadDate() {
        return readDate;
    }

    public void setReadDate(String readDate) {
        this.readDate = readDate;
    }

    @Override
    public String toString() {
        // speed, faultDate and readDate are quoted because they are Strings; the int fields print
        // bare, for example floor=5, door=0.
        return "FaultInfo{" +
                "user='" + user + '\'' +
                ", mfgNo='" + mfgNo + '\'' +
                ", faultCode=" + faultCode +
                ", faultSubCode=" + faultSubCode +
                ", floor=" + floor +
                ", speed='" + speed + '\'' +
                ", door=" + door +
                ", lock=" + lock +
                ", load=" + load +
                ", mode=" + mode +
                ", faultDate='" + faultDate + '\'' +
                ", readDate='" + readDate + '\'' +
                '}';
    }
}
