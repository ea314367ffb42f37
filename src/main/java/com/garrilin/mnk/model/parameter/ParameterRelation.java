package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Links one group to the IDs of its variables, in display order.
 * Keys not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParameterRelation {
    private String groupID;
    private List<String> variables;

    @JsonProperty("groupId")
    public String getGroupID() { return groupID; }
    @JsonProperty("groupId")
    public void setGroupID(String value) { this.groupID = value; }

    @JsonProperty("variables")
    public List<String> getVariables() { return variables; }
    @JsonProperty("variables")
    public void setVariables(List<String> value) { this.variables = value; }
}
