/*
 * Logs each outcome of reading address F1-13: the formatted value string, a timeout or an error
 * code.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.LogUtils;

class F113ValueReceiver implements CustomizeHelper.FormatValueReceiver {

    @Override
    public void onValue(String value) {
        LogUtils.d("get address F1-13 value: " + value);
    }

    @Override
    public void onValueTimeout() {
        LogUtils.d("get address F1-13 value timeout");
    }

    @Override
    public void onError(int errorCode) {
        LogUtils.d("get address F1-13 value error: " + errorCode);
    }

}
