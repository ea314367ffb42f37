package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Parameter section of the parameter table: variables, groups, group relations, editors and variable-editor relations.
 * Keys not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Parameter {
    private List<Variable> variables;
    private List<Group> groups;
    private List<ParameterRelation> relations;
    private List<Editor> editors;
    private List<VarEditorRelation> varEditorRelations;

    @JsonProperty("variables")
    public List<Variable> getVariables() { return variables; }
    @JsonProperty("variables")
    public void setVariables(List<Variable> value) { this.variables = value; }

    @JsonProperty("groups")
    public List<Group> getGroups() { return groups; }
    @JsonProperty("groups")
    public void setGroups(List<Group> value) { this.groups = value; }

    @JsonProperty("relations")
    public List<ParameterRelation> getRelations() { return relations; }
    @JsonProperty("relations")
    public void setRelations(List<ParameterRelation> value) { this.relations = value; }

    @JsonProperty("editors")
    public List<Editor> getEditors() { return editors; }
    @JsonProperty("editors")
    public void setEditors(List<Editor> value) { this.editors = value; }

    @JsonProperty("varEditorRelations")
    public List<VarEditorRelation> getVarEditorRelations() { return varEditorRelations; }
    @JsonProperty("varEditorRelations")
    public void setVarEditorRelations(List<VarEditorRelation> value) { this.varEditorRelations = value; }
}
