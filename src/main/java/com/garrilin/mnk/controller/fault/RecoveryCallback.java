/*
 * Reports the recovery sequence's final reset or a failure message.
 */
package com.garrilin.mnk.controller.fault;

public interface RecoveryCallback {

    void onError(String msg);

    void onRecovery();
}
