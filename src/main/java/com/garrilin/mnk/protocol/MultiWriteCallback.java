/*
 * Reports each written address, completion, and a failing address with its cause.
 */
package com.garrilin.mnk.protocol;

public interface MultiWriteCallback {
    void onWrite(int addr);

    void onComplete();

    void onTimeout(int addr);

    void onError(int addr, int errorCode);
}
