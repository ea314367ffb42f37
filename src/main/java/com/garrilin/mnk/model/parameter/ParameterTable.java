package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Parameter table (YTFiles/file/param_<softVersion>.json) bound by Jackson: parameter, resource and fault sections.
 * Keys not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParameterTable {
    private Parameter parameter;
    private Resource resource;
    private Fault fault;

    @JsonProperty("parameter")
    public Parameter getParameter() { return parameter; }
    @JsonProperty("parameter")
    public void setParameter(Parameter value) { this.parameter = value; }

    @JsonProperty("resource")
    public Resource getResource() { return resource; }
    @JsonProperty("resource")
    public void setResource(Resource value) { this.resource = value; }

    @JsonProperty("fault")
    public Fault getFault() { return fault; }
    @JsonProperty("fault")
    public void setFault(Fault value) { this.fault = value; }
}
