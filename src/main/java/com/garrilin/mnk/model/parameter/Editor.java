package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Editor entry of a variable: one option (value / value2 / description), a bit default, or a reference to a port item or dictionary entry.
 * Keys not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Editor {
    private String id;
    private long operation;
    private long value;
    private long value2;
    private long defaultValue;
    private String refID;
    private String desc;

    @JsonProperty("id")
    public String getID() { return id; }
    @JsonProperty("id")
    public void setID(String value) { this.id = value; }

    @JsonProperty("operation")
    public long getOperation() { return operation; }
    @JsonProperty("operation")
    public void setOperation(long value) { this.operation = value; }

    @JsonProperty("value")
    public long getValue() { return value; }
    @JsonProperty("value")
    public void setValue(long value) { this.value = value; }

    @JsonProperty("value2")
    public long getValue2() { return value2; }
    @JsonProperty("value2")
    public void setValue2(long value) { this.value2 = value; }

    @JsonProperty("defaultValue")
    public long getDefaultValue() { return defaultValue; }
    @JsonProperty("defaultValue")
    public void setDefaultValue(long value) { this.defaultValue = value; }

    @JsonProperty("refId")
    public String getRefID() { return refID; }
    @JsonProperty("refId")
    public void setRefID(String value) { this.refID = value; }

    @JsonProperty("desc")
    public String getDesc() { return desc; }
    @JsonProperty("desc")
    public void setDesc(String value) { this.desc = value; }
}
