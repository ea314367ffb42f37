/*
 * Logs each outcome of reading address F10D: the raw int value, a timeout or an error code.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.LogUtils;

class F10DValueReceiver extends CustomizeHelper.RawValueReceiver {

    @Override
    public void onValue(int value) {
        LogUtils.d("get address F10D value: " + value);
    }

    @Override
    public void onValueTimeout() {
        LogUtils.d("get address F10D value timeout");
    }

    @Override
    public void onError(int errorCode) {
        LogUtils.d("get address F10D value error: " + errorCode);
    }

}
