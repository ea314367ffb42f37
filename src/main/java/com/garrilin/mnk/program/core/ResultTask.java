/*
 * Executor task giving a receiver value to onResult with the command and bound data current when
 * it runs.
 */
package com.garrilin.mnk.program.core;

class ResultTask implements Runnable {
    final BaseProgramProcess base;
    final int value;

    ResultTask(BaseProgramProcess base, int value) {
        this.base = base;
        this.value = value;
    }

    @Override
    public void run() {
        base.onResult(base.command, value, base.bindData);
    }

}
