/*
 * Describes one fault by its main and sub code, together with level, info and solution objects.
 * The constructor sets only the two codes and leaves the other three null for callers to assign.
 * toString prints only the codes.
 */
package com.garrilin.mnk.model;

import com.garrilin.mnk.model.parameter.Info;
import com.garrilin.mnk.model.parameter.Level;
import com.garrilin.mnk.model.parameter.Solution;

import java.io.Serializable;

public class FaultDesc implements Serializable {
    public int mainCode; // 主故障
    public int subCode; // 次故障
    // 故障等级
    public Level level;

    // 故障描述信息
    public Info info;

    //故障解决措施信息
    public Solution solution;

    public FaultDesc(int mainCode, int subCode) {
        this.mainCode = mainCode;
        this.subCode = subCode;
    }


    @Override
    public String toString() {
        return "FaultDesc{" +
                "mainCode=" + mainCode +
                ", subCode=" + subCode +
                '}';
    }
}
