/*
 * Shows a waiting dialog whose content is one text line from the wait layout. The Builder creates
 * the dialog and inflates its view in the constructor, and setMessage writes into that view at
 * once. create() attaches the view and returns the same dialog on every call, and setSize can then
 * fit it to three quarters of the screen width.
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

public class DialogWait extends AlertDialog {

    public DialogWait(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The width is (screen width / 4) * 3 in integer steps, so 1000 px gives 750 px; the height
     * wraps the content.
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
        private final DialogWait dialog;
        private final View view;
        private final TextView tv_info;

        public Builder(Context context) {
            this.dialog = new DialogWait(context, R.style.DialogTheme2);
            view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_wait, null);
            tv_info = view.findViewById(R.id.tv_info);
        }

        /**
         * A null message keeps the layout's default text.
         */
        public Builder setMessage(String info) {
            if (info != null) {
                tv_info.setText(info);
            }
            return this;
        }

        public DialogWait create() {
            dialog.setView(view);
            return dialog;
        }
    }
}
