/*
 * Logs the result of a read: user, device code, the address read, the value read and a handling
 * time, all as text. Values pass through unchanged via the constructor, getters and setters.
 */
package com.garrilin.mnk.model.database;

import com.garrilin.mnk.tools.database.Column;
import com.garrilin.mnk.tools.database.Table;

@Table("tbl_taskread_log")
public class ReadTaskLog {
    /**
     * 用户标识
     */
    @Column("User")
    private String user;
    /**
     * 设备标识
     */
    @Column("Mfg_no")
    private String mfgNo;
    /**
     * 待读取地址
     */
    @Column("Address")
    private String address;
    /**
     * 读取的数值
     */
    @Column("readData")
    private String value;
    /**
     * 处理时间
     */
    @Column("dealData")
    private String dealDate;

    public ReadTaskLog()
    {
    }

    /**
     * The fifth argument, named readDate, is stored in dealDate, which carries the column name
     * dealData; getDealDate returns it.
     */
    public ReadTaskLog(String user, String mfgNo, String address, String value, String readDate)
    {
        this.user = user;
        this.mfgNo = mfgNo;
        this.address = address;
        this.value = value;
        this.dealDate = readDate;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * value holds whatever text was read; no conversion or length check happens here.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDealDate() {
        return dealDate;
    }

    public void setDealDate(String dealDate) {
        this.dealDate = dealDate;
    }

    @Override
    public String toString() {
        // dealDate appears under the label readDate, matching the constructor's parameter name
        // rather than the field; address prints unquoted.
        return "ReadTaskLog{" +
                "user='" + user + '\'' +
                ", mfgNo='" + mfgNo + '\'' +
                ", address=" + address +
                ", value='" + value + '\'' +
                ", readDate='" + dealDate + '\'' +
                '}';
    }
}
