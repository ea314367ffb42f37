package com.garrilin.mnk.model.database;

import com.garrilin.mnk.tools.database.Column;
import com.garrilin.mnk.tools.database.Table;

/**
 * The logged-in user's row of tbl_mob_ctl in dataDownload.db, written by MnkModel.downData. The
 * columns match that table (M_DnHelper), so either helper may create it. Authlevel is the user's
 * level 1 to 3, mapped to a board authority by AuthType.parseUserLevel.
 */
@Table("tbl_mob_ctl")
public class User {
    /**
     * 用户标识(工号)
     */
    @Column("User")
    private String user;
    /**
     * 密码
     */
    @Column("Password")
    private String password;
    /**
     * 设备标识码
     */
    @Column("deviceId")
    private String deviceID;
    /**
     * 用户组
     */
    @Column("Group")
    private String group;
    /**
     * 生效日期
     */
    @Column("sdate")
    private String sdate;
    /**
     * 通讯次数
     */
    @Column("Cnt")
    private String cnt;
    /**
     * 版本号
     */
    @Column("Version")
    private String version;
    /**
     * 权限等级
     */
    @Column("Authlevel")
    private int authLevel;

    public User() {
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getSdate() {
        return sdate;
    }

    public void setSdate(String sdate) {
        this.sdate = sdate;
    }

    public String getCnt() {
        return cnt;
    }

    public void setCnt(String cnt) {
        this.cnt = cnt;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getAuthLevel() {
        return authLevel;
    }

    public void setAuthLevel(int authLevel) {
        this.authLevel = authLevel;
    }

    @Override
    public String toString() {
        return "User{" +
                "user='" + user + '\'' +
                ", deviceID='" + deviceID + '\'' +
                ", group='" + group + '\'' +
                ", authLevel=" + authLevel +
                '}';
    }
}
