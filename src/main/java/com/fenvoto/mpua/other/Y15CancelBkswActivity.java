/*
 * Provides a screen that writes fixed hex commands through Y15RW. After the cancel button is
 * pressed, it polls a status byte once a second and reports whether the change took. A
 * HandlerThread performs every write: message 0 at startup, 1 for the cancel button and 2 for the
 * stop button. A java.util.Timer thread reads address 0x407290 and parses one byte into
 * statusByte. The background threads reach the UI only by posting codes 11, 61, 62, 80 and 90 to
 * the main-looper handler, and the isTest flag set by the buttons decides whether the timer posts
 * code 11.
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

public class Y15CancelBkswActivity extends LocalY15Activity implements View.OnClickListener {
    private HandlerThread handlerThread;
    private Timer timer;
    private Handler childHandler;
    private TextView tv_info;
    /**
     * Holds the timer's latest reply and is used only inside the task.
     */
    private String date;

    private boolean isStop;
    /**
     * True after the cancel button and false after the stop button. Only while it is true does the
     * timer post code 11, so the result line refreshes every second after cancel and stays blank
     * after stop.
     */
    private boolean isTest;

    /**
     * Byte parsed from the first two hex digits of the kept reply, so it ranges from 0 to 255. It
     * is written on the timer thread and read on the main thread by refreshView.
     */
    private int statusByte;

    /**
     * Runs on the Timer's own thread, so it cannot touch tv_info and asks the main handler to
     * refresh instead.
     */
    private final TimerTask task = new TimerTask() {
        public void run() {
            if (!isStop) {
                try {
                    date = Y15RW.readAddr(0x407290L, 0x10);
                    // Keeps characters 6 to 37, which is 32 characters. A reply shorter than 38
                    // characters throws StringIndexOutOfBoundsException, which the catch below
                    // logs, and statusByte keeps its previous value.
                    date = date.substring(6, 38);
                    // Parses two characters as hex: "3C" gives 60 and "FF" gives 255. A non-hex
                    // pair throws NumberFormatException into the same catch.
                    statusByte = Integer.parseInt(date.substring(0, 2), 16);
                    if (isTest) {
                        handler.sendMessage(handler.obtainMessage(11));
                    }
                } catch (Exception ex) {
                    LogModel.printEx("YT**Y15CancelBkswActivity", ex);
                }
            }
        }
    };

    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The timer and the worker can still post after finish(), so returning here keeps
            // their messages from touching views or opening dialogs on a closing screen.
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
                LogModel.printEx("YT**Y15CancelBkswActivity", ex);
            }
        }
    };

    private void refreshView() {
        // Shows the success text when NumberUtils.isBitV1 returns true for statusByte and 7, and
        // the failure text otherwise. The byte comes from the last timer read that succeeded.
        if (NumberUtils.isBitV1(statusByte, 7)) {
            tv_info.setText("BKSW侦测临时取消 成功");
        } else {
            tv_info.setText("BKSW侦测临时取消 失败");
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_cancel_bksw;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initData();
        } catch (Exception ex) {
            LogModel.printEx("YT**Y15CancelBkswActivity", ex);
            // If setup throws, the exception text is shown in a dialog through code 80.
            handler.sendMessage(handler.obtainMessage(80, ex.toString()));
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.bksw_cancel));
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
        Intent intent = new Intent(pContext, Y15CancelBkswActivity.class);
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
        // The first read comes one second after setup and then repeats every second. It runs on
        // another thread than the message 0 write, and this class does not order the two.
        timer.schedule(task, 1000, 1000);
        initThread();
        // Message 0 is queued before any click can queue 1 or 2, and the worker handles its
        // messages one at a time, so the startup write always runs before either button's write.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_cancel:
                isTest = true;
                // Clearing the line first means it stays empty until the next timer tick posts
                // code 11 from a fresh read.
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
                            // The startup write to 0x4072A0. Each write in this class is preceded
                            // by Y15RW.initPDA().
                            Y15RW.writeAddr(0x4072A0L, 4, "CCCC8004");
                            break;
                        case 1:
                            // Shows the progress dialog first. The finally block always posts 62,
                            // so the dialog closes whether the write succeeds or throws, and a
                            // failure's text is shown through code 80.
                            handler.sendMessage(handler.obtainMessage(61));
                            try {
                                Y15RW.initPDA();
                                // The cancel and stop commands differ only in their middle four
                                // hex digits, FFFF here and 0000 for stop.
                                Y15RW.writeAddr(0x4072A0L, 6, "8004FFFFA584");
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
                                Y15RW.writeAddr(0x4072A0L, 6, "80040000A584");
                            } catch (Exception ex) {
                                handler.sendMessage(handler.obtainMessage(80, ex.toString()));
                            } finally {
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                    }
                } catch (Exception ex) {
                    // Failures in the message 0 steps, which have no inner catch, land here and
                    // are logged, then shown as a toast through code 90.
                    LogModel.printEx("YT**Y15CancelBkswActivity", ex);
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
            // Cancelling stops further runs but lets a run already in progress finish.
            timer.cancel();
        }
        if (handlerThread != null) {
            // Quitting drops worker messages not yet handled, so a queued button write is lost,
            // while a write already running completes.
            handlerThread.quit();
        }
    }
}
