/*
 * Main-looper task giving the stored error code to the user callback after the baud-rate restore
 * failed.
 */
package com.garrilin.mnk.program.core;

class ErrorNotifyRetryTask implements Runnable {
    final ErrorCodeCallback task;

    ErrorNotifyRetryTask(ErrorCodeCallback task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.adapter.task.callback.onError((task).errorCode);
    }

}
