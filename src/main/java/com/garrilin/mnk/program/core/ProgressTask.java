/*
 * Main-looper task forwarding one progress step, the current and total values as the Programmer
 * gave them, to the user callback.
 */
package com.garrilin.mnk.program.core;

class ProgressTask implements Runnable {
    final ProgramCallbackAdapter adapter;
    final int progress;
    final int total;

    ProgressTask(ProgramCallbackAdapter adapter, int progress, int total) {
        this.adapter = adapter;
        this.progress = progress;
        this.total = total;
    }

    @Override
    public void run() {
        adapter.task.callback.programing(progress, total);
    }

}
