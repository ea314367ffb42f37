// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x), written from its callers in this project: only the
// members they use. The events of BleManager.write, called on the main thread, once per packet written.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {
    /** Packet current (1-based) of total was written; justWrite holds its bytes. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
