/*
 * Holds one queued command: its bytes, its receiver, its options and how many times it has been
 * resent. retry() lets a timed-out command go back into the queue until options.retryCount resends
 * are used, binding the receiver to it again each time.
 */
package com.garrilin.mnk.bluetooth;

public class Cmd {
    private final byte[] sendData;
    private final CmdReceiver receiver;
    private final Options options;

    private int retryCount = 0;

    public Cmd(byte[] sendData, Options options, CmdReceiver receiver) {
        this.sendData = sendData;
        this.receiver = receiver;
        this.options = options;
    }

    public byte[] getSendData() {
        return sendData;
    }

    public Options getOptions() {
        return options;
    }

    public CmdReceiver getReceiver() {
        return receiver;
    }

    public boolean canRetry() {
        return retryCount < options.retryCount;
    }

    /**
     * With retryCount 4, calls succeed while the count is 0 to 3, giving five sends in all.
     */
    public boolean retry() {
        if (!canRetry()) {
            return false;
        } else {
            retryCount++;
            receiver.bindCmd(this);
            return true;
        }
    }
}
