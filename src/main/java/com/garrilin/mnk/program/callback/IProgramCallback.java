/*
 * Receives burn progress as current and total steps, the end of the run, or an error code.
 */
package com.garrilin.mnk.program.callback;

/**
 * 进度条回调
 */
public interface IProgramCallback {
    void programing(int curr, int total);

    void finish();

    void onError(int errorCode);
}
