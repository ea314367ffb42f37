package com.fenvoto.mpua.entity;

/**
 * One communication-quality record read from the controller, kept as hex text: channel ids,
 * send count, time slice code, received-correct and received-wrong counts, and its time point.
 */
public class QualityEntity {
    private String ids;
    private String send;
    private String tbs;
    private String r_right;
    private String r_wrong;
    private String time;

    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public String getSend() {
        return send;
    }

    public void setSend(String send) {
        this.send = send;
    }

    public String getTbs() {
        return tbs;
    }

    public void setTbs(String tbs) {
        this.tbs = tbs;
    }

    public String getR_right() {
        return r_right;
    }

    public void setR_right(String r_right) {
        this.r_right = r_right;
    }

    public String getR_wrong() {
        return r_wrong;
    }

    public void setR_wrong(String r_wrong) {
        this.r_wrong = r_wrong;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
