/*
 * Pairs a parameter address with a length in public mutable fields.
 */
package com.garrilin.mnk.model;

public class ExportParamElement {
    public int address;
    public int length;

    public ExportParamElement(int address, int length) {
        this.address = address;
        this.length = length;
    }

}
