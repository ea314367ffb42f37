package com.fenvoto.task;

/**
 * One task of a board (read, write or check) as TaskModel loads it: its code, name, data and
 * data to upload, progress ("0" = not done), the number (mfg), board (pcb), sequence, rank and tag.
 */
public class TaskEntity {
    private String code;
    private String name;
    private String data;
    private String data_up;
    private String progress;
    private String mfg;
    private String seq;
    private String rank;
    private String pcb;
    private String tag;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData_up() {
        return data_up;
    }

    public void setData_up(String data_up) {
        this.data_up = data_up;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getMfg() {
        return mfg;
    }

    public void setMfg(String mfg) {
        this.mfg = mfg;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getPcb() {
        return pcb;
    }

    public void setPcb(String pcb) {
        this.pcb = pcb;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
