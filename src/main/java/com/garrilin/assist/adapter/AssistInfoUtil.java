package com.garrilin.assist.adapter;

/**
 * One message line of the remote-assist session (AssistSocketActivity): a running number, the
 * text and the time it arrived.
 */
public class AssistInfoUtil {
    private int id;
    private String info;
    private String time;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
