package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Fault description for one main fault code; level is the ID of a Level.
 * Keys not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Info {
    private String id;
    private long operation;
    private long code;
    private String level;
    private String name;
    private String desc;

    @JsonProperty("id")
    public String getID() { return id; }
    @JsonProperty("id")
    public void setID(String value) { this.id = value; }

    @JsonProperty("operation")
    public long getOperation() { return operation; }
    @JsonProperty("operation")
    public void setOperation(long value) { this.operation = value; }

    @JsonProperty("code")
    public long getCode() { return code; }
    @JsonProperty("code")
    public void setCode(long value) { this.code = value; }

    @JsonProperty("level")
    public String getLevel() { return level; }
    @JsonProperty("level")
    public void setLevel(String value) { this.level = value; }

    @JsonProperty("name")
    public String getName() { return name; }
    @JsonProperty("name")
    public void setName(String value) { this.name = value; }

    @JsonProperty("desc")
    public String getDesc() { return desc; }
    @JsonProperty("desc")
    public void setDesc(String value) { this.desc = value; }
}
