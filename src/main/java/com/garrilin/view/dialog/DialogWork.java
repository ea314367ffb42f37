/*
 * AlertDialog subclass with a protected no-argument constructor and empty Builder.
 */
package com.garrilin.view.dialog;

import androidx.appcompat.app.AlertDialog;

public class DialogWork extends AlertDialog {

    protected DialogWork() {
        super(null);
    }

    public static class Builder {
    }
}
