/*
 * Progress goes to the main looper as is; finish and error first restore the baud rate and reach
 * the user callback only once that ends.
 */
package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IProgramCallback;

class ProgramCallbackAdapter implements IProgramCallback {
    final StartProgramTask task;

    ProgramCallbackAdapter(StartProgramTask task) {
        this.task = task;
    }

    @Override
    public void programing(final int curr, final int total) {
        task.processor.handler.post(new ProgressTask(this, curr, total));
    }

    @Override
    public void finish() {
        task.processor.restoreBaudRate(new RestoreBaudRateCallback(this));
    }

    @Override
    public void onError(final int errorCode) {
        // If a restore is already under way in this run, restoreBaudRate returns at once and this
        // error is never reported.
        task.processor.restoreBaudRate(new ErrorCodeCallback(this, errorCode));

    }

}
