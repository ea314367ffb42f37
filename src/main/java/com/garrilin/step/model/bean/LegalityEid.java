package com.garrilin.step.model.bean;

/**
 * An EID bound to a lift and its part type.
 */
public class LegalityEid {
    private String eid;
    private String type;

    public LegalityEid(String eid, String type) {
        this.eid = eid;
        this.type = type;
    }

    public String getEid() {
        return eid;
    }

    public String getType() {
        return type;
    }
}
