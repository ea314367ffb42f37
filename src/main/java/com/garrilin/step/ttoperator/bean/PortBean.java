/*
 * Holds a port's number, description and value. Each setter stores its argument and returns true
 * only when it differs from the old value, so callers can tell whether an edit changed anything.
 */
package com.garrilin.step.ttoperator.bean;

public class PortBean {
    private int no;
    private String desc="";
    private int portValue;

    public PortBean(int no, String desc, int portValue) {
        this.no = no;
        this.desc = desc;
        this.portValue = portValue;
    }

    public int getNo() {
        return no;
    }

    public boolean setNo(int no) {
        if (this.no == no) {
            return false;
        }
        this.no = no;
        return true;
    }

    public String getDesc() {
        return desc;
    }

    public boolean setDesc(String desc) {
        if (this.desc.equals(desc)) {
            return false;
        }
        this.desc = desc;
        return true;
    }

    public int getPortValue() {
        return portValue;
    }

    public boolean setPortValue(int portValue) {
        if (portValue == this.portValue) {
            return false;
        }
        this.portValue = portValue;
        return true;
    }

}
