package com.garrilin.step.model.bean;

import com.garrilin.step.ttoperator.util.Lang;

/**
 * One entry of the parameter menu. A null tag marks a title row; an item row's tag tells
 * FParameterFragment which screen to open.
 */
public class MenuBean {
    private Lang desc;
    private String tag;

    public MenuBean(Lang desc, String tag) {
        this.desc = desc;
        this.tag = tag;
    }

    public Lang getDesc() {
        return desc;
    }

    public String getTag() {
        return tag;
    }
}
