/*
 * Ends a successful run after the baud-rate restore: either outcome posts finish to the main
 * looper, so a failed restore never turns into an error report.
 */
package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IBaudRateCallback;

class RestoreBaudRateCallback implements IBaudRateCallback {
    final ProgramCallbackAdapter adapter;

    RestoreBaudRateCallback(ProgramCallbackAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onSuccess() {
        adapter.task.processor.handler.post(new FinishNotifyTask(this));
    }

    @Override
    public void onError(String error) {
        adapter.task.processor.handler.post(new FinishNotifyRetryTask(this));
    }

}
