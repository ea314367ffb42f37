package com.fenvoto.mpua.entity;

/**
 * One row of the inverter fault log: row id, fault code (hex), fault text and the way to deal
 * with it (both from the inv_fault asset).
 */
public class InvRecordEntity {
    private String id;
    private String code;
    private String content;
    private String way;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getWay() {
        return way;
    }

    public void setWay(String way) {
        this.way = way;
    }
}
