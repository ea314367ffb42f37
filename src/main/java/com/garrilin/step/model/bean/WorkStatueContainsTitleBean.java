package com.garrilin.step.model.bean;

import java.util.List;

/**
 * A titled group of part states, one section of the work state dialog.
 */
public class WorkStatueContainsTitleBean {
    private String title;
    private List<PartStatueBean> datas;

    public WorkStatueContainsTitleBean(String title, List<PartStatueBean> datas) {
        this.title = title;
        this.datas = datas;
    }

    public String getTitle() {
        return title;
    }

    public List<PartStatueBean> getDatas() {
        return datas;
    }
}
