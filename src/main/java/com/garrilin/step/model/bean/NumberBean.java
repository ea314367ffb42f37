/*
 * Holds lastIndex and text in public fields, which either the setters or direct access can change.
 */
package com.garrilin.step.model.bean;

public class NumberBean {
    public int lastIndex;
    public String text;

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;

    }

    public void setText(String text) {
        this.text = text;
    }
}
