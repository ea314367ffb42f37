/*
 * Logs whether the write to address F1-13 succeeded or failed.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.LogUtils;
import com.garrilin.mnk.protocol.SimpleCallback;

class F113WriteCallback extends SimpleCallback {

    @Override
    public void onSuccess() {
        LogUtils.d("write address F1-13 success");
    }

    @Override
    public void onFailed() {
        LogUtils.d("write address F1-13 failed");
    }

}
