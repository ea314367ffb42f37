/*
 * Holds a per-device fault tally taken at one read: a user and device code, an int fault code, an
 * int count for that code, and a read time as text. Its getters and setters pass fields through
 * unchanged, and toString lists all five.
 */
package com.garrilin.mnk.model.database;

import com.garrilin.mnk.tools.database.Column;
import com.garrilin.mnk.tools.database.Table;

@Table("tbl_faultcnt")
public class FaultCount {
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
     * 故障次数
     */
    @Column("Faultcnt")
    private int faultCount;
    /**
     * 读取时间
     */
    @Column("readDate")
    private String readDate;

    /**
     * A new instance starts with faultCode and faultCount at 0 and all Strings null.
     */
    public FaultCount() {
    }

    /**
     * faultCode and faultCount are adjacent ints, so passing them reversed compiles silently and
     * stores the count as the code.
     */
    public FaultCount(String user, String mfgNo, int faultCode, int faultCount, String readDate) {
        this.user = user;
        this.mfgNo = mfgNo;
        this.faultCode = faultCode;
        this.faultCount = faultCount;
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

    public int getFaultCount() {
        return faultCount;
    }

    public void setFaultCount(int faultCount) {
        this.faultCount = faultCount;
    }

    public String getReadDate() {
        return readDate;
    }

    public void setReadDate(String readDate) {
        this.readDate = readDate;
    }

    @Override
    public String toString() {
        // Example: user u1, code 12, count 3 and no read time render as user='u1', mfgNo=...,
        // faultCode=12, faultCount=3, readDate='null'.
        return "FaultCount{" +
                "user='" + user + '\'' +
                ", mfgNo='" + mfgNo + '\'' +
                ", faultCode=" + faultCode +
                ", faultCount=" + faultCount +
                ", readDate='" + readDate + '\'' +
                '}';
    }
}
