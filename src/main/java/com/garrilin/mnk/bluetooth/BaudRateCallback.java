/*
 * Receives the outcome of a baud-rate change: the onRaw methods may be called from any thread, and
 * each reposts the abstract onChanged or onError onto the main thread through TaskUtils.
 */
package com.garrilin.mnk.bluetooth;

import com.garrilin.mnk.tools.TaskUtils;

/**
 * 设备波特率设置事件回调, 设置事件结果回调在主线程中执行.
 */
public abstract class BaudRateCallback {

    public abstract void onChanged();

    public abstract void onError(String msg);

    public void onRawChanged() {
        TaskUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onChanged();
            }
        });
    }

    public void onRawError(final String msg) {
        TaskUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onError(msg);
            }
        });
    }
}
