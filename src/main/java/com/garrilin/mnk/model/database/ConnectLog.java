/*
 * Holds one connection log entry: user, device code, connect time, an int type and a read time,
 * with the same getter, setter and toString shape as the error log but no error fields. Nothing
 * here validates or formats the values.
 */
package com.garrilin.mnk.model.database;

import com.garrilin.mnk.tools.database.Column;
import com.garrilin.mnk.tools.database.Table;

/**
 * The readDate field carries the column name readData, so the Java name and the stored column name
 * differ here.
 */
@Table("tbl_connect_log")
public class ConnectLog {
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
     * 连接时间
     */
    @Column("connectDate")
    private String connectDate;
    /**
     * 日志类型
     */
    @Column("Type")
    private int type;
    /**
     * 读取时间
     */
    @Column("readData")
    private String readDate;

    public ConnectLog()
    {
    }

    /**
     * Fills all five fields in argument order; the four Strings can be passed in any order without
     * a compile error.
     */
    public ConnectLog(String user, String mfgNo, String connectDate, int type, String readDate)
    {
        this.user = user;
        this.mfgNo = mfgNo;
        this.connectDate = connectDate;
        this.type = type;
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

    public String getConnectDate() {
        return connectDate;
    }

    public void setConnectDate(String connectDate) {
        this.connectDate = connectDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getReadDate() {
        return readDate;
    }

    public void setReadDate(String readDate) {
        this.readDate = readDate;
    }

    @Override
    public String toString() {
        // A null connectDate prints as connectDate='null', while type always prints as a bare
        // number.
        return "ConnectLog{" +
                "user='" + user + '\'' +
                ", mfgNo='" + mfgNo + '\'' +
                ", connectDate='" + connectDate + '\'' +
                ", type=" + type +
                ", readDate='" + readDate + '\'' +
                '}';
    }
}
