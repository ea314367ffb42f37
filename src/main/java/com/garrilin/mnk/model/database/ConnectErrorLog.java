/*
 * Holds one connection-error log entry as plain mutable state: a user, a device code, connect and
 * read times as text, a type and an error code as ints, and an error message. Values enter through
 * the seven-argument constructor or the setters and leave through the getters, and toString
 * renders all seven. No method checks or converts a value.
 */
package com.garrilin.mnk.model.database;

import com.garrilin.mnk.tools.database.Column;
import com.garrilin.mnk.tools.database.Table;

@Table("tbl_connect_err_log")
public class ConnectErrorLog {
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
     * 错误码
     */
    @Column("err_code")
    private int errCode;
    /**
     * 错误信息
     */
    @Column("err_message")
    private String errMessage;
    /**
     * 读取时间
     */
    @Column("readDate")
    private String readDate;

    /**
     * Leaves every String field null and type and errCode at 0, so a caller filling the object
     * through setters must set each field it needs.
     */
    public ConnectErrorLog()
    {
    }

    /**
     * Arguments are assigned in declaration order; type and errCode are both int and the five
     * Strings share a type, so swapped arguments compile without error.
     */
    public ConnectErrorLog(String user, String mfgNo, String connectDate, int type, int errCode, String errMessage, String readDate)
    {
        this.user = user;
        this.mfgNo = mfgNo;
        this.connectDate = connectDate;
        this.type = type;
        this.errCode = errCode;
        this.errMessage = errMessage;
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

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getErrMessage() {
        return errMessage;
    }

    public void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }

    public String getReadDate() {
        return readDate;
    }

    public void setReadDate(String readDate) {
        this.readDate = readDate;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and ints are not, and a null field prints as
        // 'null'; for example type 1, errCode 0 and no message give type=1, errCode=0,
        // errMessage='null'.
        return "ConnectErrorLog{" +
                "user='" + user + '\'' +
                ", mfgNo='" + mfgNo + '\'' +
                ", connectDate='" + connectDate + '\'' +
                ", type=" + type +
                ", errCode=" + errCode +
                ", errMessage='" + errMessage + '\'' +
                ", readDate='" + readDate + '\'' +
                '}';
    }
}
