/*
 * Shows short messages in the custom toast_view layout through one shared static Toast, centred
 * horizontally with a vertical offset of 100. Each showToast first cancels and discards the
 * previous toast, so a new message replaces the old one at once instead of queuing behind it.
 */
package com.garrilin.step.tool;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * Toast工具
 */
public class ToastUtil {
    private static Toast sToast;

    public static void showToast(String msg) {
        cancel();
        View view;
        if (sToast == null) {
            // Building the Toast from the application context means the shared static instance
            // keeps no Activity reference.
            Context appContext = MyApplication.getInstance().getApplicationContext();
            sToast = new Toast(appContext);
            view = LayoutInflater.from(appContext).inflate(R.layout.toast_view, null);
            sToast.setView(view);
            TextView tvMessage = view.findViewById(R.id.tv_message);
            tvMessage.setText(msg);
        } else {
            view = sToast.getView();
            TextView tvMessage = view.findViewById(R.id.tv_message);
            tvMessage.setText(msg);
        }
        sToast.setGravity(Gravity.CENTER_HORIZONTAL,0,100);
        sToast.setDuration(Toast.LENGTH_SHORT);
        sToast.show();
    }
    /**
     * Does nothing when no toast exists; otherwise it hides the toast and drops the reference so
     * the next message builds a new one.
     */
    public static void cancel(){
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }
}
