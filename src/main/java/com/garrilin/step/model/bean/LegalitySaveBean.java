/*
 * Adds an Integer type to LegalityBean, which only setType writes.
 */
package com.garrilin.step.model.bean;

public class LegalitySaveBean<T extends LegalityEid> extends LegalityBean<T>{
    private Integer type;

    public void setType(Integer type) {
        this.type = type;
    }
}
