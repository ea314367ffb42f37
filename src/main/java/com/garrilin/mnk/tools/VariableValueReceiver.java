/*
 * Bridges a raw read to a FormatValueReceiver: each raw int is stored in variable, and the caller
 * receives variable.getPrecisionRawValue() as text, while timeouts and errors are passed straight
 * through. Both fields must be set before a reply arrives.
 */
package com.garrilin.mnk.tools;

import com.garrilin.mnk.model.parameter.Variable;

class VariableValueReceiver extends CustomizeHelper.RawValueReceiver {

    Variable variable;
    CustomizeHelper.FormatValueReceiver onReceiver;

    @Override
    public void onValue(int value) {
        variable.setRawValue(value);
        onReceiver.onValue(variable.getPrecisionRawValue());
    }

    @Override
    public void onValueTimeout() {
        onReceiver.onValueTimeout();
    }

    @Override
    public void onError(int errorCode) {
        onReceiver.onError(errorCode);
    }

}
