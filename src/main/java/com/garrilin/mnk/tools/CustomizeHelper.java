/*
 * Receiver types for single-value reads: FormatValueReceiver gets the value as text, while
 * RawValueReceiver adapts an AduReceiver by passing on, as an int, the value
 * AduParser.singleReadValue takes from the reply, and forwarding timeouts as onValueTimeout.
 */
package com.garrilin.mnk.tools;

import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.AduParser;
import com.garrilin.mnk.protocol.AduReceiver;

public class CustomizeHelper {

    public interface FormatValueReceiver {

        void onValue(String value);
        void onValueTimeout();
        void onError(int errorCode);

    }

    public static abstract class RawValueReceiver extends AduReceiver {

        @Override
        public void onAdu(Adu adu) {
            onValue(AduParser.singleReadValue(adu));
        }

        @Override
        public void onAduTimeout() {
            onValueTimeout();
        }

        public abstract void onValue(int val);
        public abstract void onValueTimeout();
    }

}
