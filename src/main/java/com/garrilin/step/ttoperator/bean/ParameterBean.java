/*
 * Describes one parameter for display: its language-dependent name and description, its value
 * range, its default value, and a code built from its index.
 */
package com.garrilin.step.ttoperator.bean;

import com.garrilin.step.ttoperator.util.Lang;
import com.garrilin.step.ttoperator.util.ParamSort;

public class ParameterBean {
    private String parameterNo;
    private Lang name;
    private Lang desc;
    private String range;
    private String defaultValue;


    public ParameterBean(Lang name, String range, String defaultValue) {
        this.name=name;
        this.range=range;
        this.defaultValue=defaultValue;
    }

    public ParameterBean(Lang name, Lang desc, String range, String defaultValue) {
        this.name=name;
        this.desc=desc;
        this.range=range;
        this.defaultValue=defaultValue;
    }

    /**
     * Gives "" rather than null when no name Lang is set; otherwise it returns the Lang's get()
     * text.
     */
    public String getName() {
        return name==null?"":name.get();
    }

    public void setName(Lang name) {
        this.name = name;
    }

    /**
     * Gives "" when desc is null, which is the case after the three-argument constructor.
     */
    public String getDesc() {
        return desc==null?"":desc.get();
    }

    public void setDesc(Lang desc) {
        this.desc = desc;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Stays null until setParameterNo() has been called.
     */
    public String getParameterNo() {
        return parameterNo;
    }

    /**
     * Indexes below ParamSort.M_START become F plus the index. From M_START onward the count
     * restarts, so M_START gives "M0" and M_START + 3 gives "M3".
     */
    public void setParameterNo(int no) {
        if (no<ParamSort.M_START){
            parameterNo="F"+no;
        }else {
            parameterNo="M"+(no-ParamSort.M_START);
        }
    }
}
