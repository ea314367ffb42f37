// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x), written from its callers in this project: only the
// members they use. The events of BleManager.notify, called on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {
    /** Notifications are enabled (client configuration descriptor written). */
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** One notification of the characteristic. */
    public abstract void onCharacteristicChanged(byte[] data);
}
