package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Dictionary resource: the options of a drop-down variable, one Charrepo per value.
 * Keys not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Dict {
    private String id;
    private long operation;
    private List<Charrepo> items;

    @JsonProperty("id")
    public String getID() { return id; }
    @JsonProperty("id")
    public void setID(String value) { this.id = value; }

    @JsonProperty("operation")
    public long getOperation() { return operation; }
    @JsonProperty("operation")
    public void setOperation(long value) { this.operation = value; }

    @JsonProperty("items")
    public List<Charrepo> getItems() { return items; }
    @JsonProperty("items")
    public void setItems(List<Charrepo> value) { this.items = value; }
}
