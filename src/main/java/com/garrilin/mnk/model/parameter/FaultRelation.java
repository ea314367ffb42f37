package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Links one fault info to the IDs of its solutions.
 * Keys not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FaultRelation {
    private String id;
    private String infoID;
    private List<String> solutions;

    @JsonProperty("id")
    public String getID() { return id; }
    @JsonProperty("id")
    public void setID(String value) { this.id = value; }

    @JsonProperty("infoId")
    public String getInfoID() { return infoID; }
    @JsonProperty("infoId")
    public void setInfoID(String value) { this.infoID = value; }

    @JsonProperty("solutions")
    public List<String> getSolutions() { return solutions; }
    @JsonProperty("solutions")
    public void setSolutions(List<String> value) { this.solutions = value; }
}
