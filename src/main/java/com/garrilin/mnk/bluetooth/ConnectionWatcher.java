/*
 * Told once the socket connects, and told when the connection closes, with the error message or
 * null.
 */
package com.garrilin.mnk.bluetooth;

public interface ConnectionWatcher {

    void onConnected(BluetoothConnection bluetoothConnection);

    void onDisconnected(String msg);
}
