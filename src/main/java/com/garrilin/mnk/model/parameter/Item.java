package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Port resource item: the value written for open and for close, with its description.
 * Keys not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Item {
    private String id;
    private long open;
    private long close;
    private String desc;

    @JsonProperty("id")
    public String getID() { return id; }
    @JsonProperty("id")
    public void setID(String value) { this.id = value; }

    @JsonProperty("open")
    public long getOpen() { return open; }
    @JsonProperty("open")
    public void setOpen(long value) { this.open = value; }

    @JsonProperty("close")
    public long getClose() { return close; }
    @JsonProperty("close")
    public void setClose(long value) { this.close = value; }

    @JsonProperty("desc")
    public String getDesc() { return desc; }
    @JsonProperty("desc")
    public void setDesc(String value) { this.desc = value; }
}
