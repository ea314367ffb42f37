/*
 * Demonstrates a two-stage progress display driven from a background HandlerThread. onCreate binds
 * the views, starts the thread and posts message 1; the worker runs dispose1, which on normal
 * completion queues message 2 to run dispose2. Each stage posts 71 to show and name the bar, a run
 * of 72 messages carrying percentages, and 73 from a finally block to hide it, all handled on the
 * main looper. Exceptions on either side become message 90, shown as a long toast.
 */
package com.garrilin.demo;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garrilin.local.LocalActivity;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class PbDemoActivity extends LocalActivity {
    private LinearLayout pb_ll;// 显示进度,名称
    private TextView pb_name;
    private TextView pb_value;
    private ProgressBar pb_bar;
    private HandlerThread handlerThread;
    private Handler childHandler;

    /**
     * Only this main-looper handler touches the views; case 72 casts msg.obj to Integer, so
     * senders must pass a boxed int.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 71:
                        pb_ll.setVisibility(View.VISIBLE);// 显示进度条
                        pb_name.setText(LogModel.getMsg(msg));
                        pb_bar.setMax(100);
                        pb_bar.setProgress(0);
                        pb_value.setText("0 %");
                        break;
                    case 72:
                        int progress = (Integer) msg.obj;
                        pb_bar.setProgress(progress);
                        pb_value.setText(progress + " %");
                        break;
                    case 73:
                        pb_ll.setVisibility(View.GONE);// 隐藏进度条
                        pb_name.setText("");
                        pb_bar.setProgress(0);
                        pb_value.setText("0 %");
                        break;
                    case 90:// 弹Toast
                        ToastUtils.showLong(PbDemoActivity.this, LogModel.getMsg(msg));
                        break;
                }
            } catch (Exception e) {
                // A failure while updating the views is reported by posting message 90 back to
                // this same handler.
                LogModel.printEx("YT**BaseY15Fragment", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pb_demo);

        initView();
    }

    private void initView() {
        pb_ll = findViewById(R.id.pb_ll);// 显示进度,名称
        pb_name = findViewById(R.id.pb_name);
        pb_value = findViewById(R.id.pb_value);
        pb_bar = findViewById(R.id.pb_bar);

        // initThread must run first, because childHandler is null until it has been created.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quit drops queued messages, so a pending dispose2 never starts; a stage already running
        // keeps going on the thread, and its posts are ignored by the main handler's isFinishing
        // check.
        handlerThread.quit();
    }

    private void initThread() {
        handlerThread = new HandlerThread("base");
        handlerThread.start();
        // getLooper blocks until the new thread has prepared its looper, so the handler is bound
        // before any message is sent.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            public boolean handleMessage(@NonNull Message msg) {
                if (isFinishing()) return false;
                try {
                    switch (msg.what) {
                        case 1:
                            dispose1();
                            break;
                        case 2:
                            dispose2();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**BaseY15Fragment", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Two loops of 64 ticks at 100 ms, about 12.8 seconds in all. The first maps curr/64 onto 0 to
     * 70, for example curr 32 gives 35 and curr 63 gives 68. The second adds curr/64 of 30 on top
     * of 70, so curr 63 gives 70 + 29 = 99, which is the last value shown before the bar hides.
     */
    private void dispose1() throws InterruptedException {
        try {
            handler.sendMessage(handler.obtainMessage(71, "step1"));
            int max = 64;
            int per = 70;
            int curr = 0;
            for (int i = 0; i < max; i++) {
                Thread.sleep(100);
                int progress = (int) (curr * 1.0f / max * per);
                handler.sendMessage(handler.obtainMessage(72, progress));
                curr++;
            }
            max = 64;
            per = 30;
            curr = 0;
            for (int i = 0; i < max; i++) {
                Thread.sleep(100);
                int progress = (int) (curr * 1.0f / max * per);
                handler.sendMessage(handler.obtainMessage(72, progress + 70));
                curr++;
            }
        } finally {
            handler.sendMessage(handler.obtainMessage(73));
        }
        // Queuing the next stage on the same thread makes the stages run strictly one after the
        // other.
        childHandler.sendMessage(childHandler.obtainMessage(2));
    }

    /**
     * Same schedule as dispose1 under the label "step2"; it queues nothing afterwards, so the
     * sequence ends here.
     */
    private void dispose2() throws InterruptedException {
        try {
            handler.sendMessage(handler.obtainMessage(71, "step2"));
            int max = 64;
            int per = 70;
            int curr = 0;
            for (int i = 0; i < max; i++) {
                Thread.sleep(100);
                int progress = (int) (curr * 1.0f / max * per);
                handler.sendMessage(handler.obtainMessage(72, progress));
                curr++;
            }
            max = 64;
            per = 30;
            curr = 0;
            for (int i = 0; i < max; i++) {
                Thread.sleep(100);
                int progress = (int) (curr * 1.0f / max * per);
                handler.sendMessage(handler.obtainMessage(72, progress + 70));
                curr++;
            }
        } finally {
            handler.sendMessage(handler.obtainMessage(73));
        }
    }
}
