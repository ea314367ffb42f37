/*
 * Relays Bluetooth bond-state broadcasts to a callback. onReceive reads the bond state and the
 * device from the intent and hands both to the OnBluetoothBondState given at construction; it
 * never checks the intent's action, so the IntentFilter used at registration decides which
 * broadcasts reach it.
 */
package com.garrilin.mnk.broadcast;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BluetoothBondReceiver extends BroadcastReceiver {
    public OnBluetoothBondState onBluetoothBondState;
    public BluetoothBondReceiver(OnBluetoothBondState state) {
        this.onBluetoothBondState = state;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing bond-state extra is reported as BOND_NONE.
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        Bundle bundle = intent.getExtras();
        BluetoothDevice device = (BluetoothDevice)bundle.get(BluetoothDevice.EXTRA_DEVICE);
        onBluetoothBondState.onState(device, state);
    }
    /**
     * Implemented by the registering component; onState runs once per received broadcast.
     */
    public interface OnBluetoothBondState {
        void onState(BluetoothDevice device, int state);
    }
}
