/*
 * Callback for percent progress, completion and error-text notifications.
 */
package com.garrilin.mnk.controller.parameterPackage;

public interface ImportCallback {

    void onProgress(int progress);

    void onComplete();

    void onError(String s);
}
