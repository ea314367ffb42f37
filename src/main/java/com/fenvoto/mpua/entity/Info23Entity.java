package com.fenvoto.mpua.entity;

/**
 * One name/content cell of the 2:3 info grid (Info23Adapter). The name may hold HTML markup.
 */
public class Info23Entity {
    private String name;
    private String content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
