/*
 * Executor task handing a received ADU to the process's abstract onAdu, with the command and bound
 * data read when it runs, not when it is queued.
 */
package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.core.protocol.ProgramAdu;

class AduReceiveTask implements Runnable {
    final BaseProgramProcess base;
    final ProgramAdu adu;

    AduReceiveTask(BaseProgramProcess base, ProgramAdu adu) {
        this.base = base;
        this.adu = adu;
    }

    @Override
    public void run() {
        base.onAdu(base.command, adu, base.bindData);
    }

}
