/*
 * Reports a stored error after the baud-rate restore: whether the restore succeeds or fails, it
 * posts onError(errorCode) to the main-looper handler and drops the restore's own message.
 */
package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IBaudRateCallback;

class ErrorCodeCallback implements IBaudRateCallback {
    final ProgramCallbackAdapter adapter;
    final int errorCode;

    ErrorCodeCallback(ProgramCallbackAdapter adapter, int errorCode) {
        this.adapter = adapter;
        this.errorCode = errorCode;
    }

    @Override
    public void onSuccess() {
        adapter.task.processor.handler.post(new ErrorNotifyTask(this));
    }

    @Override
    public void onError(String error) {
        adapter.task.processor.handler.post(new ErrorNotifyRetryTask(this));
    }

}
