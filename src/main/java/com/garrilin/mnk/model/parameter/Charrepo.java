package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Character (floor display) or dictionary entry: a raw value, its display text and its meaning.
 * Keys not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Charrepo {
    private String id;
    private long operation;
    private long value;
    private String display;
    private String meaning;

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

    @JsonProperty("display")
    public String getDisplay() { return display; }
    @JsonProperty("display")
    public void setDisplay(String value) { this.display = value; }

    @JsonProperty("meaning")
    public String getMeaning() { return meaning; }
    @JsonProperty("meaning")
    public void setMeaning(String value) { this.meaning = value; }
}
