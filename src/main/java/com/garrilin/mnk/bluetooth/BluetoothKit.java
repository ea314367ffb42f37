/*
 * Static helpers over the default BluetoothAdapter: they check whether an adapter exists or is on,
 * ask the user to turn it on, list bonded devices and cancel discovery. Each call fetches the
 * default adapter again.
 */
package com.garrilin.mnk.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.util.Set;

/**
 * 本地蓝牙助手
 */
public class BluetoothKit {

    public static boolean isBlueToothSupport() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        return true;
    }

    public static boolean isBluetoothEnable() {
        if (!isBlueToothSupport()) {
            return false;
        }
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Starts the system enable request only when an adapter exists and is off; the result returns
     * to the activity's onActivityResult with the given request code.
     */
    public static void enableBluetooth(Activity activity, int code) {
        if (isBluetoothEnable()) {
            return;
        }
        if (!isBlueToothSupport()) {
            return;
        }
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(intent, code);
    }

    public static Set getBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter.getBondedDevices();
    }

    /**
     * Returns true when no discovery is running; otherwise returns the result of cancelDiscovery.
     */
    public static boolean stopDiscovery() {
        if (bluetoothAdapter().isDiscovering()) {
            return BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
        return true;
    }

    public static BluetoothAdapter bluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
