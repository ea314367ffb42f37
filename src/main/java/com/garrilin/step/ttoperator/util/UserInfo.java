/*
 * Holds a user's account data as plain strings, with a getter and setter per field; only the auth
 * level is converted, to an int when read.
 */
package com.garrilin.step.ttoperator.util;

public class UserInfo {
    private String User;
    private String Password;
    private String deviceId;
    private String Group;
    private String sdate;
    private String Cnt;
    private String Authlevel;

    /**
     * Stores every argument as given, with no checks; the auth level stays text until getAuthlevel
     * parses it.
     */
    public UserInfo(String user, String password, String deviceId, String group, String sdate, String cnt, String authlevel) {
        User = user;
        Password = password;
        this.deviceId = deviceId;
        Group = group;
        this.sdate = sdate;
        Cnt = cnt;
        Authlevel = authlevel;
    }

    public String getUser() {
        return User;
    }

    public void setUser(String user) {
        User = user;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getGroup() {
        return Group;
    }

    public void setGroup(String group) {
        Group = group;
    }

    public String getSdate() {
        return sdate;
    }

    public void setSdate(String sdate) {
        this.sdate = sdate;
    }

    public String getCnt() {
        return Cnt;
    }

    public void setCnt(String cnt) {
        Cnt = cnt;
    }

    /**
     * Falls back to 1 when the stored level is null or not a decimal integer, e.g. "3" → 3 but "x"
     * → 1. The parse failure is only printed, not passed on.
     */
    public int getAuthlevel() {
        int i=1;
        try {
            i=Integer.parseInt(Authlevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    public void setAuthlevel(String authlevel) {
        Authlevel = authlevel;
    }
}
