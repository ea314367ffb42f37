/*
 * Provides a confirm dialog with a message, a positive button and an optional negative button. The
 * Builder creates the dialog and inflates its layout in its constructor, and each setter writes
 * straight into the views. One Builder therefore yields exactly one dialog instance. create wires
 * both buttons to call the optional listener and then dismiss. It also makes the dialog cancelable
 * by the back key or an outside touch. setSize gives the window three quarters of the screen width
 * and content height.
 */
package com.garrilin.view.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class DialogInfo extends AlertDialog {

    public DialogInfo(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setSize(Context context) {
        Window dialogWindow = getWindow();
        if (dialogWindow == null) throw new AssertionError();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (windowManager == null) throw new AssertionError();

        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels; // 屏幕宽度
        dialogWindow.setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);      //宽高可设置具体大小
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    public interface ClickListener{
        void clickNegative(View view);
        void clickPositive(View view);
    }

    public static class Builder {
        private ClickListener clickListener;
        private final DialogInfo dialog;
        private final View view;
        /**
         * tv_m is made visible together with the negative button, so both appear only when
         * setNegative gets a non-null text.
         */
        private final TextView tv_message, tv_negative, tv_positive, tv_m;
        public Builder(Context context) {
            //加载自定义弹框.xml布局文件
            dialog = new DialogInfo(context, R.style.DialogTheme2);
            view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_info, null);
            tv_message = view.findViewById(R.id.tv_message);
            tv_negative = view.findViewById(R.id.tv_negative);
            tv_positive = view.findViewById(R.id.tv_positive);
            tv_m = view.findViewById(R.id.tv_m);
        }
        public Builder setMessage(String message) {
            tv_message.setText(message);
            return this;
        }

        public Builder setNegative(String negative) {
            if (negative != null) {
                tv_negative.setVisibility(View.VISIBLE);
                tv_m.setVisibility(View.VISIBLE);
                tv_negative.setText(negative);
            }
            return this;
        }

        /**
         * A null positive text keeps the layout's default label.
         */
        public Builder setPositive(String positive){
            if (positive != null) {
                tv_positive.setText(positive);
            }
            return this;
        }

        public Builder addClick(ClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        /**
         * Calling create again re-attaches the listeners and returns the same dialog object.
         */
        public DialogInfo create() {
            tv_negative.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LogModel.i("YT**DialogInfo", "11");
                    // The listener is optional; the dialog dismisses either way, after the
                    // callback has run.
                    if (clickListener != null) {
                        clickListener.clickNegative(tv_negative);
                    }
                    dialog.dismiss();
                }
            });
            tv_positive.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LogModel.i("YT**DialogInfo", "12");
                    if (clickListener != null) {
                        clickListener.clickPositive(tv_positive);
                    }
                    dialog.dismiss();
                }
            });

            // The back key and outside taps close the dialog without calling either listener
            // method.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setView(view);
            return dialog;
        }
    }
}
