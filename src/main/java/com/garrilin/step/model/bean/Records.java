package com.garrilin.step.model.bean;

import java.util.List;

/**
 * One page of the lift archive.
 */
public class Records {
    private List<RecordItem> records;

    public List<RecordItem> getRecords() {
        return records;
    }

    public void setRecords(List<RecordItem> records) {
        this.records = records;
    }
}
