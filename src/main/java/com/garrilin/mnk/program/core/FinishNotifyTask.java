/*
 * Calls the user callback's finish on the main looper once restoring the baud rate succeeded.
 */
package com.garrilin.mnk.program.core;

class FinishNotifyTask implements Runnable {
    final RestoreBaudRateCallback task;

    FinishNotifyTask(RestoreBaudRateCallback task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.adapter.task.callback.finish();
    }

}
