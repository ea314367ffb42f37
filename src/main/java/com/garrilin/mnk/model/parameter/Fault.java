package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Fault section of the parameter table: addresses, fault infos, solutions, levels and info-to-solution relations.
 * Keys not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Fault {
    private List<Address> address;
    private List<Info> infos;
    private List<Solution> solutions;
    private List<Level> levels;
    private List<FaultRelation> relations;

    @JsonProperty("address")
    public List<Address> getAddress() { return address; }
    @JsonProperty("address")
    public void setAddress(List<Address> value) { this.address = value; }

    @JsonProperty("infos")
    public List<Info> getInfos() { return infos; }
    @JsonProperty("infos")
    public void setInfos(List<Info> value) { this.infos = value; }

    @JsonProperty("solutions")
    public List<Solution> getSolutions() { return solutions; }
    @JsonProperty("solutions")
    public void setSolutions(List<Solution> value) { this.solutions = value; }

    @JsonProperty("levels")
    public List<Level> getLevels() { return levels; }
    @JsonProperty("levels")
    public void setLevels(List<Level> value) { this.levels = value; }

    @JsonProperty("relations")
    public List<FaultRelation> getRelations() { return relations; }
    @JsonProperty("relations")
    public void setRelations(List<FaultRelation> value) { this.relations = value; }
}
