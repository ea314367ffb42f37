package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Fault level.
 * Keys not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Level {
    private String id;
    private long operation;
    private String name;

    @JsonProperty("id")
    public String getID() { return id; }
    @JsonProperty("id")
    public void setID(String value) { this.id = value; }

    @JsonProperty("operation")
    public long getOperation() { return operation; }
    @JsonProperty("operation")
    public void setOperation(long value) { this.operation = value; }

    @JsonProperty("name")
    public String getName() { return name; }
    @JsonProperty("name")
    public void setName(String value) { this.name = value; }
}
