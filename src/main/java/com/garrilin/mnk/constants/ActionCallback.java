/*
 * Two-outcome callback reporting whether an action succeeded or failed.
 */
package com.garrilin.mnk.constants;

public interface ActionCallback {
    void onSuccess();
    void onFailed();
}
