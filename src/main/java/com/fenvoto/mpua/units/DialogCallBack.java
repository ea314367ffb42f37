/*
 * Declares the callbacks a screen uses to set up, show, update and dismiss a dialog.
 */
package com.fenvoto.mpua.units;

public interface DialogCallBack {
    void initDialog();

    void showDialog();

    void showMessage(String text);

    void dismissDialog();
}
