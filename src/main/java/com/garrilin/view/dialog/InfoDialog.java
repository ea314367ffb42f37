/*
 * AlertDialog subclass with only a protected constructor and an empty Builder.
 */
package com.garrilin.view.dialog;

import androidx.appcompat.app.AlertDialog;

public class InfoDialog extends AlertDialog {

    protected InfoDialog() {
        super(null);
    }

    public static class Builder {
    }
}
