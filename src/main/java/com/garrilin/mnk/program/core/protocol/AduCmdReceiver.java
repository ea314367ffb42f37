package com.garrilin.mnk.program.core.protocol;

import com.garrilin.mnk.program.core.parse.ProgramCmd;
import com.garrilin.mnk.program.core.parse.ProgramCmdReceiver;

public abstract class AduCmdReceiver extends ProgramCmdReceiver {
    private final AduParser2 parser = new AduParser2();

    @Override
    public void bindCmd(ProgramCmd sendCmd) {
        super.bindCmd(sendCmd);

        if (parser.buffer != null) parser.buffer.clear();
    }

    public abstract void onNoResponse();

    public abstract void onAdu(ProgramAdu responseAdu);

    public abstract void onValue(int value);

    public void onEnd() {

    }

    @Override
    public boolean onReceive(byte[] data) {
        ProgramAdu responseAdu = parser.feed(data);

        if (responseAdu != null) {
            ProgramAdu requestAdu = ProgramAdu.from(sendCmd().getSendData());

            if (!AduParser2.isResponseTo(requestAdu, responseAdu)) return false;

            if (sendCmd().canRetry() && AduParser2.isValidReply(responseAdu) && AduParser2.getResponseValue(responseAdu) == 8) return false;

            if (AduParser2.isValidReply(responseAdu)) {
                onValue(AduParser2.getResponseValue(responseAdu));
            } else {
                onAdu(responseAdu);
            }

            onEnd();
        }

        return responseAdu != null;
    }

    @Override
    public void onTimeout() {
        onNoResponse();
        onEnd();
    }
}
