/*
 * Adds an int auth to LegalityEid's eid and type, fixed at construction.
 */
package com.garrilin.step.model.bean;

public class LegalityStatus extends LegalityEid{

    private int auth;
    public LegalityStatus(String eid, String type, int auth) {
        super(eid, type);
        this.auth = auth;
    }
}
