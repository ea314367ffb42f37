/*
 * Callbacks reporting one variable write's success, error code or timeout.
 */
package com.garrilin.mnk.controller.variable;

public interface VariableWriter {
    void onWrite();
    void onError(int error);
    void onTimeout();
}
