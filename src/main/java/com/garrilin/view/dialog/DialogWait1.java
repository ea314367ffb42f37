/*
 * Shows a waiting dialog with a title and an info line from its own layout. The Builder makes the
 * dialog and inflates the view once, in its constructor. setInfo and setTitle write into those
 * views immediately. create() attaches the view and returns that same dialog, so one Builder
 * yields one dialog no matter how often create() is called.
 */
package com.garrilin.view.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import zaltafen.yt.R;

public class DialogWait1 extends AlertDialog {

    public DialogWait1(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Fits the window to three quarters of the screen width using width/4*3 with integer division,
     * so 1081 px becomes 810 px. Throws AssertionError if no window or window service is
     * available.
     */
    public void setSize(Context mContext) {
        Window dialogWindow = getWindow();
        if (dialogWindow == null){
            throw  new AssertionError();
        }
        WindowManager m = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics d = new DisplayMetrics();
        if (m == null)
            throw new AssertionError();
        m.getDefaultDisplay().getMetrics(d);
        int width = d.widthPixels;
        dialogWindow.setLayout(width/4 *3, WindowManager.LayoutParams.WRAP_CONTENT);//高度自适应
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    public interface clickCallBack {
    }

    public static class Builder {
        private final DialogWait1 dialog;
        private final View view;
        private final TextView tv_info;
        private final TextView tv_title;

        public Builder(Context context) {
            this.dialog = new DialogWait1(context, R.style.DialogTheme2);
            view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_wait1, null);
            tv_info = view.findViewById(R.id.tv_info);
            tv_title = view.findViewById(R.id.tv_title);
        }

        public Builder setInfo(String info) {
            if (info != null) {
                tv_info.setText(info);
            }
            return this;
        }

        /**
         * Null leaves the layout's title unchanged.
         */
        public Builder setTitle(String parts) {
            if (parts != null) {
                tv_title.setText(parts);
            }
            return this;
        }

        public DialogWait1 create() {
            dialog.setView(view);
            return dialog;
        }
    }
}
