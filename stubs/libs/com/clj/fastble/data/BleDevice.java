// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x), written from its callers in this project: only the
// members they use. A BLE peripheral: wraps the Android BluetoothDevice.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The advertised name, or null when unknown or not allowed (no BLUETOOTH_CONNECT permission). */
    public String getName() {
        if (device == null) return null;
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    /** Identifies the device: name + MAC address. */
    public String getKey() {
        return getName() + getMac();
    }
}
