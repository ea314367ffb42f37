/*
 * Calls the user callback's finish on the main looper even though restoring the baud rate failed.
 */
package com.garrilin.mnk.program.core;

class FinishNotifyRetryTask implements Runnable {
    final RestoreBaudRateCallback task;

    FinishNotifyRetryTask(RestoreBaudRateCallback task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.adapter.task.callback.finish();
    }

}
