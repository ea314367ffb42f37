/*
 * Reports a failed baud change to the subclass as onResult with value -1 for the current command.
 */
package com.garrilin.mnk.program.core;

class ErrorTask implements Runnable {
    final BaseProgramProcess base;

    ErrorTask(BaseProgramProcess base) {
        this.base = base;
    }

    @Override
    public void run() {
        base.onResult(base.command, -1, base.bindData);
    }

}
