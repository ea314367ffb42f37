/*
 * Baud rates a device can be switched to, each holding its numeric rate in data.
 */
package com.garrilin.mnk.bluetooth;

/**
 * 经典蓝牙设备波特率
 */
public enum BaudRate {

    B96(9600),
    B192(19200),
    B384(38400),
    B576(57600),
    B1152(115200),
    B1M(1000000);

    public int data;

    BaudRate(int data) {
        this.data = data;
    }
}
