package com.fenvoto.mpua.entity;

/**
 * One name/content cell of the info grids (Info11Adapter, InvInfo11Adapter, InvInfo32Adapter,
 * Info11Adapter1). tag is used only by Info11Adapter1: 0 = value unchanged, 1 = value changed.
 */
public class Info11Entity {
    private int tag;
    private String name;
    private String content;

    public Info11Entity() {
    }

    public Info11Entity(int tag, String name, String content) {
        this.tag = tag;
        this.name = name;
        this.content = content;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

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
