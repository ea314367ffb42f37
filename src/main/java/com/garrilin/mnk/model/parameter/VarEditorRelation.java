package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Links one variable to the IDs of its editors.
 * Keys not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VarEditorRelation {
    private String varID;
    private List<String> editors;

    @JsonProperty("varId")
    public String getVarID() { return varID; }
    @JsonProperty("varId")
    public void setVarID(String value) { this.varID = value; }

    @JsonProperty("editors")
    public List<String> getEditors() { return editors; }
    @JsonProperty("editors")
    public void setEditors(List<String> value) { this.editors = value; }
}
