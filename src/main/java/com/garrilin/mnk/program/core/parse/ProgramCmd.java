package com.garrilin.mnk.program.core.parse;

public class ProgramCmd {

    private final byte[] sendData;

    private final ProgramCmdReceiver receiver;

    private int retryCount = 0;

    private final SendOptions options;

    public ProgramCmd(byte[] sendCmd, SendOptions sendOptions, ProgramCmdReceiver receiver) {
        this.sendData = sendCmd;
        this.receiver = receiver;
        this.options = sendOptions;
    }

    public boolean canRetry() {
        return retryCount < options.retryCount;
    }

    public SendOptions getOptions() {
        return options;
    }

    public ProgramCmdReceiver getReceiver() {
        return receiver;
    }

    public byte[] getSendData() {
        return sendData;
    }

    public boolean retry() {
        if (!canRetry()) return false;

        retryCount++;

        receiver.bindCmd(this);

        return true;
    }
}
