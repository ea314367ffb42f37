/*
 * Pairs a main fault code with a sub fault code in public mutable fields.
 */
package com.garrilin.mnk.model;

public class Fault {
    public int mainCode; // 主故障
    public int subCode; // 次故障

    public Fault(int mainCode, int subCode) {
        this.mainCode = mainCode;
        this.subCode = subCode;
    }
}
