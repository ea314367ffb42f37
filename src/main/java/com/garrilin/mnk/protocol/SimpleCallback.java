/*
 * Folds the three frame outcomes into two: a valid reply is success, while a device error or a
 * timeout is failure, with the error code discarded.
 */
package com.garrilin.mnk.protocol;

public abstract class SimpleCallback extends AduReceiver {

    @Override
    public void onAdu(Adu adu) {
        onSuccess();
    }

    @Override
    public void onError(int errorCode) {
        onFailed();
    }

    @Override
    public void onAduTimeout() {
        onFailed();
    }

    public abstract void onSuccess();

    public abstract void onFailed();
}
