/*
 * Carries a list of Bluetooth devices as an event payload, held by reference in a public, mutable
 * field.
 */
package com.garrilin.mnk.model.event;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public class OnBluetoothDeviceEvent {

    public List<BluetoothDevice> devices;

    public OnBluetoothDeviceEvent(List<BluetoothDevice> devices) {
        this.devices = devices;
    }

}
