/*
 * Holds four resource lists read from JSON, with each getter and setter bound to the same
 * lower-case key by @JsonProperty. A list stays null when its key is absent or it is never set.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Resource {
    private List<Dict> dict;
    private List<Port> port;
    private List<Unit> unit;
    private List<Charrepo> charrepo;

    @JsonProperty("dict")
    public List<Dict> getDict() { return dict; }
    @JsonProperty("dict")
    public void setDict(List<Dict> value) { this.dict = value; }

    @JsonProperty("port")
    public List<Port> getPort() { return port; }
    @JsonProperty("port")
    public void setPort(List<Port> value) { this.port = value; }

    @JsonProperty("unit")
    public List<Unit> getUnit() { return unit; }
    @JsonProperty("unit")
    public void setUnit(List<Unit> value) { this.unit = value; }

    @JsonProperty("charrepo")
    public List<Charrepo> getCharrepo() { return charrepo; }
    @JsonProperty("charrepo")
    public void setCharrepo(List<Charrepo> value) { this.charrepo = value; }
}
