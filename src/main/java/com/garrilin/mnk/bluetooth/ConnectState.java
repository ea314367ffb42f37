/*
 * Three states for following a classic Bluetooth connection's progress.
 */
package com.garrilin.mnk.bluetooth;

/**
 * 当前经典蓝牙状态
 */
public enum ConnectState {
    disconnect,
    connecting,
    connected
}
