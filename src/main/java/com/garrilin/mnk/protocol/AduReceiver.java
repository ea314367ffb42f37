/*
 * Turns raw command replies into frame-level callbacks. Incoming bytes go through a private
 * AduParser, and the finished frame is checked against the request bound to this receiver. The
 * outcome is delivered on the main thread as onAdu, onError or onAduTimeout, always followed by
 * onFinal. onReceive returns true only when a whole frame was parsed and accepted.
 */
package com.garrilin.mnk.protocol;

import com.garrilin.mnk.bluetooth.Cmd;
import com.garrilin.mnk.bluetooth.CmdReceiver;
import com.garrilin.mnk.tools.TaskUtils;

public abstract class AduReceiver extends CmdReceiver {

    private final AduParser parser = new AduParser();

    public abstract void onAdu(Adu adu);

    public abstract void onError(int errorCode);

    public abstract void onAduTimeout();

    @Override
    public boolean onReceive(final byte[] bytes) {
        final Adu adu = parser.parse(bytes);

        if (adu != null) {
            // The request is rebuilt from the bound command's sent bytes so that its function code
            // and register count can be compared with the reply.
            Adu send = Adu.from(sendCmd().getSendData());
            if (!AduParser.match(send, adu))
                return false;
            // error code 8 is left to the retry mechanism
            if (sendCmd().canRetry()
                    && AduParser.isError(adu)
                    && AduParser.errorCode(adu) == 8)
                return false;
            TaskUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (AduParser.isError(adu))
                        onError(AduParser.errorCode(adu));
                    else
                        onAdu(adu);
                    onFinal();
                }
            });
        }
        return adu != null;
    }

    @Override
    public void onTimeout() {
        TaskUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onAduTimeout();
                onFinal();
            }
        });
    }

    /**
     * An empty hook run after every outcome, including timeout; subclasses may override it.
     */
    public void onFinal() {

    }

    @Override
    public void bindCmd(Cmd cmd) {
        super.bindCmd(cmd);

        // Clears leftover bytes so that a partial earlier reply is not joined to the new command's
        // reply.
        if (parser.cacheBytes != null)
            parser.cacheBytes.clear();
    }
}
