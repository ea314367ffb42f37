package com.garrilin.view.dialog.part;

/**
 * One name/value cell of the Info01Adapter grids (parameter dialogs and screens of Y15 and MPU).
 */
public class Info01Entity {
    private String name;
    private String content;

    public Info01Entity() {
    }

    public Info01Entity(String name, String content) {
        this.name = name;
        this.content = content;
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
