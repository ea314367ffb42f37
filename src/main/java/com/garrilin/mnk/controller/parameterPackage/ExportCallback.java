/*
 * Reports percent progress, completion, error text and caught exceptions of register export.
 */
package com.garrilin.mnk.controller.parameterPackage;

public interface ExportCallback {

    void onProgress(int progress);

    void onComplete();

    void onError(String s);

    void throwError(Exception ex);
}
