/*
 * Dispatches Bluetooth discovery and adapter-state broadcasts to two callbacks supplied at
 * construction. onReceive switches on the intent action: ACTION_FOUND passes the discovered device
 * to onDeviceFound, and ACTION_STATE_CHANGED passes the new adapter state to onBluetoothState. Any
 * other action is ignored, so registering for more actions has no effect unless a case is added.
 * Each callback must be non-null whenever its action can arrive.
 */
package com.garrilin.mnk.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BluetoothDeviceReceiver extends BroadcastReceiver {

    public OnDeviceFound onDeviceFound;
    public OnBluetoothState onBluetoothState;
    public BluetoothDeviceReceiver(OnDeviceFound onDeviceFound, OnBluetoothState bluetoothState) {
        this.onDeviceFound = onDeviceFound;
        this.onBluetoothState = bluetoothState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions are compared as strings, so this switch sees only the two constants below.
        switch (intent.getAction()) {
            case BluetoothDevice.ACTION_FOUND:
                Bundle bundle = intent.getExtras();
                BluetoothDevice device = (BluetoothDevice)bundle.get(BluetoothDevice.EXTRA_DEVICE);
                onDeviceFound.onFound(device);
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing state extra is reported as STATE_OFF.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                onBluetoothState.onState(state);
                break;
            default:
                break;
        }
    }

    public interface OnDeviceFound {
        public void onFound(BluetoothDevice device);
    }

    public interface OnBluetoothState {
        void onState(int state);
    }
}
