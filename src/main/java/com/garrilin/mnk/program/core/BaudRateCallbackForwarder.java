/*
 * Passes a baud-rate result straight to the wrapped callback. The processor is kept but not read,
 * and restoring stays set on both outcomes until the next start clears it.
 */
package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IBaudRateCallback;

class BaudRateCallbackForwarder implements IBaudRateCallback {
    final ProgramProcessImpl processor;
    final IBaudRateCallback callback;

    BaudRateCallbackForwarder(ProgramProcessImpl processor, IBaudRateCallback callback) {
        this.processor = processor;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        callback.onSuccess();
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }

}
