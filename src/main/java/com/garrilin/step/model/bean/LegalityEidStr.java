package com.garrilin.step.model.bean;

/**
 * An EID bound to a lift as the server lists it: EID number and part type, both as text.
 */
public class LegalityEidStr {
    private String eid;
    private String type;

    public String getEid() {
        return eid;
    }

    public String getType() {
        return type;
    }
}
