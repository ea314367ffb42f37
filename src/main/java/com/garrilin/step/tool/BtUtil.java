/*
 * Interface for callbacks that report the start of an exchange, the bytes it received, or an error
 * message.
 */
package com.garrilin.step.tool;

public interface BtUtil {
    void onStart();
    void onSuccess(byte[] recData);
    void onError(String errorMessage);
}
