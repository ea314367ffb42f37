/*
 * Main-looper task giving the stored error code to the user callback after the baud-rate restore
 * succeeded.
 */
package com.garrilin.mnk.program.core;

class ErrorNotifyTask implements Runnable {
    final ErrorCodeCallback task;

    ErrorNotifyTask(ErrorCodeCallback task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.adapter.task.callback.onError((task).errorCode);
    }

}
