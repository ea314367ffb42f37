/*
 * Distinguishes connection kinds by a fixed integer type, 1 or 2.
 */
package com.garrilin.mnk.constants;

public enum ConnectType {
    PhoneConnect(1), //手机连接
    OtherConnect(2), //无关连接
    ;
    private final int type;
    ConnectType(int type) {
        this.type = type;
    }
    public int getType() { return type; }
}
