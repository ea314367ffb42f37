package com.garrilin.mnk.program.core.parse;

public abstract class ProgramCmdReceiver {

    private ProgramCmd programCmd;

    public void bindCmd(ProgramCmd sendCmd) {
        this.programCmd = sendCmd;
    }

    public abstract boolean onReceive(byte[] data);

    public abstract void onTimeout();

    public ProgramCmd sendCmd() {
        return programCmd;
    }
}
