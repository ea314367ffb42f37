/*
 * Pairs a liftId with a list of LegalityEid items; the bound lets subclasses such as
 * LegalityStatus fill the list, and setEids keeps the list reference it is given.
 */
package com.garrilin.step.model.bean;

import java.util.List;

public class LegalityBean <T extends LegalityEid>{
    private String liftId;
    private List<T> eids;

    public String getLiftId() {
        return liftId;
    }

    public void setLiftId(String liftId) {
        this.liftId = liftId;
    }

    public List<T> getEids() {
        return eids;
    }

    public void setEids(List<T> eids) {
        this.eids = eids;
    }
}
