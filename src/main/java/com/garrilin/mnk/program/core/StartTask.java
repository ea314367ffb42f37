/*
 * Executor task that onNoResponse queues; it calls onStart with the current command.
 */
package com.garrilin.mnk.program.core;

class StartTask implements Runnable {
    final BaseProgramProcess base;

    StartTask(BaseProgramProcess base) {
        this.base = base;
    }

    @Override
    public void run() {
        base.onStart(base.command);
    }

}
