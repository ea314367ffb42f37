/*
 * Dialog callbacks like DialogCallBack, but setup receives the dialog's View.
 */
package com.fenvoto.mpua.units;

import android.view.View;

public interface DialogFCallBack {
    void initDialog(View view);

    void showDialog();

    void showMessage(String text);

    void dismissDialog();
}
