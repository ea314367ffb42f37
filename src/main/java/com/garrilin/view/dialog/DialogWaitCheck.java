/*
 * Shows a notice dialog that cannot be dismissed until a five-second countdown ends. Building it
 * starts a java.util.Timer that ticks once a second on a background thread and posts message 1 to
 * a main-looper Handler. The Handler shows the remaining seconds on the confirm button, and on the
 * fifth tick it enables the button and makes the dialog cancelable. The countdown begins when the
 * Builder is constructed, not when the dialog is shown. The newest Timer is kept in a static field
 * shared by all instances.
 */
package com.garrilin.view.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;

public class DialogWaitCheck extends AlertDialog {
    private static Timer timer;
    public DialogWaitCheck(Context context, int theme) {
        super(context, theme);
    }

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
        private final DialogWaitCheck dialog;
        private final View view;
        private final TextView tv_info;
        private final TextView tv_title;
        private final Button btConfirm;
        /**
         * Tick counter, incremented on the timer thread and read by the handler on the main
         * thread; the 5 used in both places is the countdown length.
         */
        private int round = 0;

        public Builder(Context context) {
            this.dialog = new DialogWaitCheck(context, R.style.DialogTheme2);
            view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_waitcheck, null);
            tv_info = view.findViewById(R.id.tv_info);
            tv_title = view.findViewById(R.id.tv_title);
            btConfirm = view.findViewById(R.id.btn_confirm);
            btConfirm.setEnabled(false);
            btConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Back presses and outside touches are ignored until the handler re-enables them at
            // round 5.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            round = 0;
            timer = new Timer();
            // Captures this builder's timer so the task cancels its own Timer even if a later
            // Builder replaces the static field.
            final Timer countdown = timer;
            // one tick per second; the UI update is posted to the main thread
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    round++;
                    handler.sendMessage(handler.obtainMessage(1));
                    // The first run comes after 10 ms and each later one a second apart. The fifth
                    // tick, about 4 s in, cancels the timer. The posted messages show 4s, 3s, 2s,
                    // 1s and then the unlocked state.
                    if (round >= 5) {
                        countdown.cancel();
                    }
                }
            },10,1000);

        }

        public Builder setInfo(String info) {
            if (info != null) {
                tv_info.setText(info);
            }
            return this;
        }

        public Builder setTitle(String parts) {
            if (parts != null) {
                tv_title.setText(parts);
            }
            return this;
        }

        /**
         * Declared as a field initializer, so it exists before the constructor body schedules the
         * timer that uses it. For rounds 1 to 4 it shows 5 - round, so round 2 gives "3s".
         * Exceptions while updating views are swallowed.
         */
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    switch (msg.what) {
                        case 1:
                            if (round < 5){
                                btConfirm.setText((5 - round) + "s");
                            }else{
                                // Reached on the last tick, after which the timer is cancelled.
                                btConfirm.setEnabled(true);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.setCancelable(true);
                                btConfirm.setText("点击任意位置退出");

                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception ignored) {
                }
            }

        };

        public DialogWaitCheck create() {
            dialog.setView(view);
            return dialog;
        }
    }
}
