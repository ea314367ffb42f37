package com.garrilin.step.presenter;

/**
 * Lets a presenter show a dialog with a message and hide it again.
 */
public interface BasePresenter {
    /**
     *  显示对话框
     * @param massage
     */
    void showDialog(String massage);

    /**
     *  隐藏对话框
     */
    void dismissDialog();
}
