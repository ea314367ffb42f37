package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Parameter group bound by Jackson. A non-zero pwdAddr means the group password must be written to
 * that address before the group opens. funcSwitch groups are shown only when bit funcSwitchValue
 * of the switch words (0x9006) is set. readable is runtime state set by ParameterTableLoader.
 * Keys not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group {
    private String id;
    private long operation;
    private String name;
    private long pwdAddr;
    private boolean funcSwitch;
    private long funcSwitchValue;
    private boolean isVisible;

    private boolean readable;

    @JsonProperty("id")
    public String getID() { return id; }
    @JsonProperty("id")
    public void setID(String value) { this.id = value; }

    @JsonProperty("operation")
    public long getOperation() { return operation; }
    @JsonProperty("operation")
    public void setOperation(long value) { this.operation = value; }

    @JsonProperty("name")
    public String getName() { return name; }
    @JsonProperty("name")
    public void setName(String value) { this.name = value; }

    @JsonProperty("pwdAddr")
    public long getPwdAddr() { return pwdAddr; }
    @JsonProperty("pwdAddr")
    public void setPwdAddr(long value) { this.pwdAddr = value; }

    @JsonProperty("funcSwitch")
    public boolean getFuncSwitch() { return funcSwitch; }
    @JsonProperty("funcSwitch")
    public void setFuncSwitch(boolean value) { this.funcSwitch = value; }

    @JsonProperty("funcSwitchValue")
    public long getFuncSwitchValue() { return funcSwitchValue; }
    @JsonProperty("funcSwitchValue")
    public void setFuncSwitchValue(long value) { this.funcSwitchValue = value; }

    @JsonProperty("isVisible")
    public boolean getIsVisible() { return isVisible; }
    @JsonProperty("isVisible")
    public void setIsVisible(boolean value) { this.isVisible = value; }

    @JsonIgnore
    public boolean isReadable() {
        return readable;
    }

    @JsonIgnore
    public void setReadable(boolean readable) {
        this.readable = readable;
    }
}
