/*
 * Holds an itemType, text and statue value together with two lock values and an authorization
 * flag, each changeable through a setter.
 */
package com.garrilin.step.model.bean;

public class PartStatueBean {
    private int itemType;
    private String text;
    private int statue;
    /**
     * Neither constructor sets mainLock or selfLock, so both stay 0 until their setters run.
     */
    private int mainLock;
    private int selfLock;
    /**
     * Defaults to true, so the three-argument constructor yields an authorized item; only the
     * four-argument constructor or setAuthorized can make it false.
     */
    private boolean isAuthorized = true;

    public PartStatueBean(int itemType, String text,int statue) {
        this.itemType = itemType;
        this.text = text;
        this.statue = statue;
    }

    /**
     * Same as the three-argument form, but sets isAuthorized explicitly.
     */
    public PartStatueBean(int itemType, String text,int statue,boolean isAuthorized) {
        this.itemType = itemType;
        this.text = text;
        this.statue = statue;
        this.isAuthorized = isAuthorized;
    }

    public int getMainLock() {
        return mainLock;
    }

    public void setMainLock(int mainLock) {
        this.mainLock = mainLock;
    }

    public int getSelfLock() {
        return selfLock;
    }

    public void setSelfLock(int selfLock) {
        this.selfLock = selfLock;
    }

    public int getItemType() {
        return itemType;
    }

    public String getText() {
        return text;
    }

    public int getStatue() {
        return statue;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setStatue(int statue) {
        this.statue = statue;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public void setAuthorized(boolean authorized) {
        isAuthorized = authorized;
    }
}
