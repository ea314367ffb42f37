/*
 * Reports a successful baud change as onAdu with a null ADU for the current command.
 */
package com.garrilin.mnk.program.core;

class SuccessTask implements Runnable {
    final BaseProgramProcess base;

    SuccessTask(BaseProgramProcess base) {
        this.base = base;
    }

    @Override
    public void run() {
        base.onAdu(base.command, null, base.bindData);
    }

}
