/*
 * Describes one device parameter. The upper fields and their annotated accessors map to JSON keys
 * one to one, while the lower group holds runtime state whose accessors carry no @JsonProperty.
 * The option list drives selection editing, and rawValue holds the value last stored for the
 * parameter. The two precision-string getters hand the raw value or the raw default, together with
 * the precision field, to NormalUtils. Storing a raw value also marks the variable as read, and
 * that setter is the only place isRead changes.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garrilin.mnk.tools.NormalUtils;

import java.util.List;

public class Variable {
    private String id;
    /**
     * Operation, address, addrB and the type fields are numeric codes kept as long; this class
     * only stores them.
     */
    private long   operation;
    private String code;
    private String codeAlias;
    private String alias;
    private String name;
    private String devDesc;
    private String instruction;
    private long   address;
    private long   addrB;
    /**
     * Limits and the default are kept as text, apart from the int raw values below, so comparing
     * them with rawValue needs parsing first.
     */
    private String maximumValue;
    private boolean isMaxBinded;
    private String minimumValue;
    private boolean isMinBinded;
    private String defaultValue;
    private boolean allowResetDefault;
    private long   dataParser;
    /**
     * Defaults to 0.0 when the key is missing; both precision-string getters pass it on unchanged.
     */
    private double precision;
    private String unit;
    private long   dataType;
    private long   showType;
    private long   effectiveType;
    /**
     * EditSelectItem branches on this: 3 treats options as bit positions in rawValue, 13 matches
     * value or value2, and anything else needs an exact match.
     */
    private long   editType;
    private long   modifiedType;
    private String privilege;
    private boolean isVisible;
    private boolean isMotorVariable;
    private long   storageType;
    private boolean export;
    private boolean variableImport;
    private String paramVersion;
    private String highShow;
    private String middleShow;
    private String lowShow;
    private String resourceID;
    private String resourceDefaultID;
    /**
     * A long, unlike the string defaultValue, and mapped under its own key.
     */
    private long   resourceDefaultValue;
    private String editorDefaultID;
    private long   highShowFloorDefault;
    private long   highShowFloorMax;
    private long   highShowFloorMin;
    private boolean manualShow;

    private boolean readable;
    private boolean writeable;
    /**
     * Null until setOptions is called, which is why EditSelectItem checks for null before
     * iterating; the list is stored by reference, not copied.
     */
    private List<Option> options;
    /**
     * An int, so the bit-position edit type can address bits 0 to 31; Java masks a larger shift
     * distance to its low five bits, so position 33 acts as 1.
     */
    private int rawValue;
    /**
     * Kept apart from rawValue; setting it leaves isRead untouched.
     */
    private int rawDefaultValue;
    /**
     * False on construction; set true by setRawValue and never reset by code in this class.
     */
    private boolean isRead;

    /**
     * The annotation fixes the key as "id" whatever the casing of getID and setID.
     */
    @JsonProperty("id")
    public String getID() { return id; }
    @JsonProperty("id")
    public void setID(String value) { this.id = value; }

    @JsonProperty("operation")
    public long getOperation() { return operation; }
    @JsonProperty("operation")
    public void setOperation(long value) { this.operation = value; }

    @JsonProperty("code")
    public String getCode() { return code; }
    @JsonProperty("code")
    public void setCode(String value) { this.code = value; }

    @JsonProperty("codeAlias")
    public String getCodeAlias() { return codeAlias; }
    @JsonProperty("codeAlias")
    public void setCodeAlias(String value) { this.codeAlias = value; }

    @JsonProperty("alias")
    public String getAlias() { return alias; }
    @JsonProperty("alias")
    public void setAlias(String value) { this.alias = value; }

    @JsonProperty("name")
    public String getName() { return name; }
    @JsonProperty("name")
    public void setName(String value) { this.name = value; }

    @JsonProperty("devDesc")
    public String getDevDesc() { return devDesc; }
    @JsonProperty("devDesc")
    public void setDevDesc(String value) { this.devDesc = value; }

    @JsonProperty("instruction")
    public String getInstruction() { return instruction; }
    @JsonProperty("instruction")
    public void setInstruction(String value) { this.instruction = value; }

    @JsonProperty("address")
    public long getAddress() { return address; }
    @JsonProperty("address")
    public void setAddress(long value) { this.address = value; }

    @JsonProperty("addrB")
    public long getAddrB() { return addrB; }
    @JsonProperty("addrB")
    public void setAddrB(long value) { this.addrB = value; }

    @JsonProperty("maximumValue")
    public String getMaximumValue() { return maximumValue; }
    @JsonProperty("maximumValue")
    public void setMaximumValue(String value) { this.maximumValue = value; }

    /**
     * The key keeps its "is" prefix, matching the field, for both binded flags.
     */
    @JsonProperty("isMaxBinded")
    public boolean getIsMaxBinded() { return isMaxBinded; }
    @JsonProperty("isMaxBinded")
    public void setIsMaxBinded(boolean value) { this.isMaxBinded = value; }

    @JsonProperty("minimumValue")
    public String getMinimumValue() { return minimumValue; }
    @JsonProperty("minimumValue")
    public void setMinimumValue(String value) { this.minimumValue = value; }

    @JsonProperty("isMinBinded")
    public boolean getIsMinBinded() { return isMinBinded; }
    @JsonProperty("isMinBinded")
    public void setIsMinBinded(boolean value) { this.isMinBinded = value; }

    @JsonProperty("defaultValue")
    public String getDefaultValue() { return defaultValue; }
    @JsonProperty("defaultValue")
    public void setDefaultValue(String value) { this.defaultValue = value; }

    @JsonProperty("allowResetDefault")
    public boolean getAllowResetDefault() { return allowResetDefault; }
    @JsonProperty("allowResetDefault")
    public void setAllowResetDefault(boolean value) { this.allowResetDefault = value; }

    @JsonProperty("dataParser")
    public long getDataParser() { return dataParser; }
    @JsonProperty("dataParser")
    public void setDataParser(long value) { this.dataParser = value; }

    @JsonProperty("precision")
    public double getPrecision() { return precision; }
    @JsonProperty("precision")
    public void setPrecision(double value) { this.precision = value; }

    @JsonProperty("unit")
    public String getUnit() { return unit; }
    @JsonProperty("unit")
    public void setUnit(String value) { this.unit = value; }

    @JsonProperty("dataType")
    public long getDataType() { return dataType; }
    @JsonProperty("dataType")
    public void setDataType(long value) { this.dataType = value; }

    @JsonProperty("showType")
    public long getShowType() { return showType; }
    @JsonProperty("showType")
    public void setShowType(long value) { this.showType = value; }

    @JsonProperty("effectiveType")
    public long getEffectiveType() { return effectiveType; }
    @JsonProperty("effectiveType")
    public void setEffectiveType(long value) { this.effectiveType = value; }

    @JsonProperty("editType")
    public long getEditType() { return editType; }
    @JsonProperty("editType")
    public void setEditType(long value) { this.editType = value; }

    @JsonProperty("modifiedType")
    public long getModifiedType() { return modifiedType; }
    @JsonProperty("modifiedType")
    public void setModifiedType(long value) { this.modifiedType = value; }

    @JsonProperty("privilege")
    public String getPrivilege() { return privilege; }
    @JsonProperty("privilege")
    public void setPrivilege(String value) { this.privilege = value; }

    @JsonProperty("isVisible")
    public boolean getIsVisible() { return isVisible; }
    @JsonProperty("isVisible")
    public void setIsVisible(boolean value) { this.isVisible = value; }

    @JsonProperty("isMotorVariable")
    public boolean getIsMotorVariable() { return isMotorVariable; }
    @JsonProperty("isMotorVariable")
    public void setIsMotorVariable(boolean value) { this.isMotorVariable = value; }

    @JsonProperty("storageType")
    public long getStorageType() { return storageType; }
    @JsonProperty("storageType")
    public void setStorageType(long value) { this.storageType = value; }

    @JsonProperty("export")
    public boolean getExport() { return export; }
    @JsonProperty("export")
    public void setExport(boolean value) { this.export = value; }

    /**
     * import is a Java reserved word, so the field is named variableImport while the JSON key
     * stays "import" through the annotation.
     */
    @JsonProperty("import")
    public boolean getVariableImport() { return variableImport; }
    @JsonProperty("import")
    public void setVariableImport(boolean value) { this.variableImport = value; }

    @JsonProperty("paramVersion")
    public String getParamVersion() { return paramVersion; }
    @JsonProperty("paramVersion")
    public void setParamVersion(String value) { this.paramVersion = value; }

    @JsonProperty("highShow")
    public String getHighShow() { return highShow; }
    @JsonProperty("highShow")
    public void setHighShow(String value) { this.highShow = value; }

    @JsonProperty("middleShow")
    public String getMiddleShow() { return middleShow; }
    @JsonProperty("middleShow")
    public void setMiddleShow(String value) { this.middleShow = value; }

    @JsonProperty("lowShow")
    public String getLowShow() { return lowShow; }
    @JsonProperty("lowShow")
    public void setLowShow(String value) { this.lowShow = value; }

    /**
     * The JSON key ends in "Id" while the Java names end in "ID"; the annotation bridges the
     * casing, as it does for the default and editor IDs below.
     */
    @JsonProperty("resourceId")
    public String getResourceID() { return resourceID; }
    @JsonProperty("resourceId")
    public void setResourceID(String value) { this.resourceID = value; }

    @JsonProperty("resourceDefaultId")
    public String getResourceDefaultID() { return resourceDefaultID; }
    @JsonProperty("resourceDefaultId")
    public void setResourceDefaultID(String value) { this.resourceDefaultID = value; }

    @JsonProperty("resourceDefaultValue")
    public long getResourceDefaultValue() { return resourceDefaultValue; }
    @JsonProperty("resourceDefaultValue")
    public void setResourceDefaultValue(long value) { this.resourceDefaultValue = value; }

    @JsonProperty("editorDefaultId")
    public String getEditorDefaultID() { return editorDefaultID; }
    @JsonProperty("editorDefaultId")
    public void setEditorDefaultID(String value) { this.editorDefaultID = value; }

    /**
     * Together with the max and min below, these form three long values mapped under their own
     * keys; nothing here checks that the default lies between them.
     */
    @JsonProperty("highShowFloorDefault")
    public long getHighShowFloorDefault() { return highShowFloorDefault; }
    @JsonProperty("highShowFloorDefault")
    public void setHighShowFloorDefault(long value) { this.highShowFloorDefault = value; }

    @JsonProperty("highShowFloorMax")
    public long getHighShowFloorMax() { return highShowFloorMax; }
    @JsonProperty("highShowFloorMax")
    public void setHighShowFloorMax(long value) { this.highShowFloorMax = value; }

    @JsonProperty("highShowFloorMin")
    public long getHighShowFloorMin() { return highShowFloorMin; }
    @JsonProperty("highShowFloorMin")
    public void setHighShowFloorMin(long value) { this.highShowFloorMin = value; }

    @JsonProperty("manualShow")
    public boolean getManualShow() { return manualShow; }
    @JsonProperty("manualShow")
    public void setManualShow(boolean value) { this.manualShow = value; }

    /**
     * Returns 0 until a value is stored.
     */
    public int getRawValue() {
        return rawValue;
    }

    /**
     * The value is stored first and the flag set after it, so isRead() turns true even when the
     * new value is 0 or equals the old one.
     */
    public void setRawValue(int rawValue) {
        this.rawValue = rawValue;
        isRead = true;
    }

    public int getRawDefaultValue() {
        return rawDefaultValue;
    }

    /**
     * Leaves isRead alone; only setRawValue marks the variable as read.
     */
    public void setRawDefaultValue(int rawDefaultValue) {
        this.rawDefaultValue = rawDefaultValue;
    }

    public boolean isReadable() {
        return readable;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public boolean isWriteable() {
        return writeable;
    }

    public void setWriteable(boolean writeable) {
        this.writeable = writeable;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    /**
     * Tells callers whether setRawValue has run on this object at least once, which separates a
     * real 0 from the unset default.
     */
    public boolean isRead() {
        return isRead;
    }

    /**
     * Passes the int raw value and the precision double to NormalUtils.getPrecisionString and
     * returns its result as is.
     */
    public String getPrecisionRawValue() {
        return NormalUtils.getPrecisionString(rawValue, precision);
    }

    /**
     * Does the same as getPrecisionRawValue for rawDefaultValue, so both strings are built from
     * the one precision field.
     */
    public String getPrecisionRawDefaultValue() {
        return NormalUtils.getPrecisionString(rawDefaultValue, precision);
    }
}
