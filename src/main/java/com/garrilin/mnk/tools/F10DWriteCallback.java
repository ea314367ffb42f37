/*
 * Logs whether the write to address F10D succeeded or failed.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.LogUtils;
import com.garrilin.mnk.protocol.SimpleCallback;

class F10DWriteCallback extends SimpleCallback {
    @Override
    public void onSuccess() {
        LogUtils.d("write address F10D success");
    }

    @Override
    public void onFailed() {
        LogUtils.d("write address F10D failed");
    }

}
