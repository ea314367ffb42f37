/*
 * Provides a screen that writes fixed hex commands through Y15RW and, once the cancel button is
 * pressed, checks a polled status byte each second to report success or failure. A HandlerThread
 * runs every write in order: message 0 at startup, 1 from the cancel button and 2 from the stop
 * button. A java.util.Timer thread reads address 0x407290 and stores one parsed byte in
 * statusByte, and it posts code 11 only while isTest is true. Both background threads reach the UI
 * only through codes 11, 61, 62, 80 and 90 sent to the main-looper handler.
 */
package com.fenvoto.mpua.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.ToastUtils;

public class Y15CancelSealingActivity extends LocalY15Activity implements View.OnClickListener {
    private HandlerThread handlerThread;
    private Handler childHandler;
    private TextView tv_info;
    /**
     * Holds the timer's latest reply and is used only inside the task.
     */
    private String date;

    private boolean isStop;
    /**
     * The cancel button sets this and the stop button clears it. While it is set, each timer tick
     * triggers refreshView, so the result line updates every second after cancel and stays empty
     * after stop.
     */
    private boolean isTest;
    private Timer timer;

    /**
     * Ranges from 0 to 255 because it comes from two hex digits. The timer thread writes it,
     * refreshView reads it on the main thread, and it keeps its last value when a read fails.
     */
    private int statusByte;

    /**
     * Runs on the Timer's thread, so it leaves all view updates to the main handler.
     */
    private final TimerTask task = new TimerTask() {
        public void run() {
            if (!isStop) {
                try {
                    date = Y15RW.readAddr(0x407290L, 0x10);
                    // Keeps characters 6 to 37, which is 32 characters. A reply shorter than 38
                    // characters throws StringIndexOutOfBoundsException, which is caught and
                    // logged below.
                    date = date.substring(6, 38);
                    // Parses two hex digits: "3C" gives 60 and "FF" gives 255. Non-hex input
                    // throws NumberFormatException into the same catch.
                    statusByte = Integer.parseInt(date.substring(0, 2), 16);
                    if (isTest) {
                        handler.sendMessage(handler.obtainMessage(11));
                    }
                } catch (Exception ex) {
                    LogModel.printEx("YT**Y15CancelSealingActivity", ex);
                }
            }
        }
    };

    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Posts from the background threads can outlive finish(), and this return stops them
            // from updating views or opening dialogs on a closing screen.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 11:
                        refreshView();
                        break;
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception ex) {
                LogModel.printEx("YT**Y15CancelSealingActivity", ex);
            }
        }
    };

    private void refreshView() {
        // The success text appears when NumberUtils.isBitV1 returns true for statusByte and 7,
        // otherwise the failure text appears, based on the last successful read.
        if (NumberUtils.isBitV1(statusByte, 7)) {
            tv_info.setText("临时取消 成功");
        } else {
            tv_info.setText("临时取消 失败");
        }
    }

    @Override
    protected int getContentViewId() {
        // Reuses the BKSW layout, so the bt_cancel, bt_stop and tv_info ids looked up in initView
        // must exist there.
        return R.layout.activity_y15_cancel_bksw;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initData();
        } catch (Exception ex) {
            LogModel.printEx("YT**Y15CancelSealingActivity", ex);
            // A setup failure is logged and its text is shown in a dialog through code 80.
            handler.sendMessage(handler.obtainMessage(80, ex.toString()));
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.seal_cancel));
        setTitle(null, handler);
        // The back control only finishes the activity, and onDestroy then stops both background
        // threads.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
    }

    /**
     * Starts this screen from the given Context with an explicit Intent that carries no extras.
     */
    public static void jump(Context pContext) {
        Intent intent = new Intent(pContext, Y15CancelSealingActivity.class);
        pContext.startActivity(intent);
    }

    private void initView() {
        Button bt_cancel = findViewById(R.id.bt_cancel);
        Button bt_stop = findViewById(R.id.bt_stop);
        bt_cancel.setOnClickListener(this);
        bt_stop.setOnClickListener(this);
        tv_info = findViewById(R.id.tv_info);
    }

    private void initData() {
        timer = new Timer();
        // The first read comes one second after setup and then repeats every second. It is not
        // ordered against the message 0 write on the worker thread.
        timer.schedule(task, 1000, 1000);
        initThread();
        // Because this is queued before any click, the startup write always runs before the cancel
        // or stop write on the single worker thread.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_cancel:
                isTest = true;
                // Clearing the line means it stays blank until a fresh timer read posts code 11.
                tv_info.setText("");
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_stop:
                isTest = false;
                tv_info.setText("");
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
        }
    }

    /**
     * 创建自己的线程，不要和UI线程混用
     */
    @SuppressLint("HandlerLeak")
    private void initThread() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        // The callback returns false, so Handler then calls its own handleMessage, which this
        // anonymous Handler leaves as the default.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            Y15RW.initPDA();
                            // The startup write to 0x4072A0. Every write here is preceded by
                            // Y15RW.initPDA().
                            Y15RW.writeAddr(0x4072A0L, 4, "CCCC8016");
                            break;
                        case 1:
                            // Shows the progress dialog first. The finally block always posts 62,
                            // so the dialog closes whether the write succeeds or throws, and a
                            // failure's text opens a dialog through code 80.
                            handler.sendMessage(handler.obtainMessage(61));
                            try {
                                Y15RW.initPDA();
                                // The cancel and stop commands differ only in their middle four
                                // hex digits, FFFF here and 0000 for stop.
                                Y15RW.writeAddr(0x4072A0L, 6, "8016FFFF6040");
                            } catch (Exception ex) {
                                handler.sendMessage(handler.obtainMessage(80, ex.toString()));
                            } finally {
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                        case 2:
                            handler.sendMessage(handler.obtainMessage(61));
                            try {
                                Y15RW.initPDA();
                                Y15RW.writeAddr(0x4072A0L, 6, "801600006040");
                            } catch (Exception ex) {
                                handler.sendMessage(handler.obtainMessage(80, ex.toString()));
                            } finally {
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                    }
                } catch (Exception ex) {
                    // Failures in the message 0 steps, which have no inner catch, are logged here
                    // and shown as a toast through code 90.
                    LogModel.printEx("YT**Y15CancelSealingActivity", ex);
                    handler.sendMessage(handler.obtainMessage(90, ex.toString()));
                }
                return false;
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            // Cancelling stops further timer runs, and a run already in progress still finishes.
            timer.cancel();
        }
        if (handlerThread != null) {
            // Quitting drops worker messages not yet handled, while a write already running
            // completes.
            handlerThread.quit();
        }
    }
}
