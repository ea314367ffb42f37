/*
 * Records one parameter change on a device: the user, the device code, an int address, the value
 * before and after the change, and a time as text. Fields move in and out unchanged through the
 * constructor, setters and getters.
 */
package com.garrilin.mnk.model.database;

import com.garrilin.mnk.tools.database.Column;
import com.garrilin.mnk.tools.database.Table;

/**
 * The time field modifiedDate carries the column name dealData, and origin and current carry Odata
 * and Ndata.
 */
@Table("tbl_para_log")
public class ParaModifyLog {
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
     * 修改变量地址
     */
    @Column("Address")
    private int address;
    /**
     * 修改的原始变量值
     */
    @Column("Odata")
    private int origin;
    /**
     * 修改后的当前值
     */
    @Column("Ndata")
    private int current;
    /**
     * 处理时间
     */
    @Column("dealData")
    private String modifiedDate;

    public ParaModifyLog()
    {
    }

    /**
     * address, origin and current are three consecutive ints, so mixing up old and new values at a
     * call site compiles silently; origin is the value before the change and current the value
     * after.
     */
    public ParaModifyLog(String user, String mfgNo, int address, int origin, int current, String modifiedDate) {
        this.user = user;
        this.mfgNo = mfgNo;
        this.address = address;
        this.origin = origin;
        this.current = current;
        this.modifiedDate = modifiedDate;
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

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @Override
    public String toString() {
        // Example: address 256, origin 1 and current 2 print as address=256, origin=1, current=2,
        // with no quotes.
        return "ParaModifyLog{" +
                "user='" + user + '\'' +
                ", mfgNo='" + mfgNo + '\'' +
                ", address=" + address +
                ", origin=" + origin +
                ", current=" + current +
                ", modifiedDate='" + modifiedDate + '\'' +
                '}';
    }
}
