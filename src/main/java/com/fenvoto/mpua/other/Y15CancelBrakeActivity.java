/*
 * Shows a live status hex string and lets the user send fixed hex commands through Y15RW. A
 * java.util.Timer thread reads address 0x407290 every second and posts the trimmed reply with code
 * 11, and the main-looper handler writes that text into tv_info without parsing it. Writes run one
 * at a time on a HandlerThread: message 0 at startup, then 1 or 2 from the two buttons, each
 * wrapped in progress codes 61 and 62. onDestroy raises isStop, cancels the timer and quits the
 * worker.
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
import zaltafen.yt.util.ToastUtils;

public class Y15CancelBrakeActivity extends LocalY15Activity implements View.OnClickListener {
    private HandlerThread handlerThread;
    private Handler childHandler;
    private Button bt_cancel;
    private Button bt_stop;
    private TextView tv_info;

    /**
     * Set only in onDestroy. The timer checks it before each read, so a run that starts after
     * destroy skips the device access.
     */
    private boolean isStop;
    private Timer timer;

    private final TimerTask task = new TimerTask() {
        public void run() {
            if(!isStop){
                try {
                    // Runs on the Timer thread. The read and the trim happen here, and only the
                    // resulting string crosses to the main thread as the message object.
                    String date = Y15RW.readAddr(0x407290L, 0x10);
                    // Keeps characters 6 to 37, which is 32 characters. A shorter reply throws
                    // StringIndexOutOfBoundsException, which is printed, and that tick posts
                    // nothing, so the screen keeps its previous text.
                    String date2 = date.substring(6, 38);
                    handler.sendMessage(handler.obtainMessage(11, date2));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles code 11 (show the raw status hex), 61/62 (show/hide the progress), 80 (error dialog)
     * and 90 (toast). Other codes are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages from the timer or the worker may arrive after finish(), and this return
            // keeps them off the closing screen's views.
            if(isFinishing()){return;}
            try {
                switch (msg.what) {
                    case 11:
                        // The obj is the 32-character string posted by the timer, shown unchanged
                        // each second.
                        tv_info.setText(msg.obj.toString());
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
                        // Toast text for code 90 is taken through LogModel.getMsg rather than
                        // passing the Message itself.
                        ToastUtils.showLong(mContext,  LogModel.getMsg(msg));
                        break;
                }
            }catch (Exception ex) {
                LogModel.printEx("YT**Y15CancelBkswActivity", ex);
            }
        }
    };

    @Override
    protected int getContentViewId() {
        // This screen uses the same layout resource as Y15CancelBkswActivity, so the bt_cancel,
        // bt_stop and tv_info ids that initView looks up must exist there.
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
        initTitle(getString(R.string.brake_cancel));
        setTitle(null, handler);
        // The back control only finishes the activity, and onDestroy does the cleanup.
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
        Intent intent = new Intent(pContext, Y15CancelBrakeActivity.class);
        pContext.startActivity(intent);
    }

    private void initView() {
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_stop = findViewById(R.id.bt_stop);
        bt_cancel.setOnClickListener(this);
        bt_stop.setOnClickListener(this);
        tv_info = findViewById(R.id.tv_info);
    }

    private void initData() {
        timer = new Timer();
        // The first read comes one second after setup and then repeats every second, on a thread
        // separate from the worker.
        timer.schedule(task, 1000, 1000);
        initThread();
        // The code 0 write is the first message queued on the worker thread.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Clicks only queue work on the worker. tv_info is not cleared because the timer replaces
        // its text every second anyway.
        switch (view.getId()) {
            case R.id.bt_cancel:
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_stop:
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
                            // The startup write to 0x4072A0, preceded by Y15RW.initPDA() like
                            // every write here. It uses the same string as Y15CancelBkswActivity.
                            Y15RW.writeAddr(0x4072A0L, 4, "CCCC8004");
                            break;
                        case 1:
                            // Shows the progress dialog first. The finally block always posts 62,
                            // so the dialog closes on success or failure, and a failure's text
                            // opens a dialog through code 80.
                            handler.sendMessage(handler.obtainMessage(61));
                            try {
                                Y15RW.initPDA();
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
                                // Matches the cancel command except for the middle four hex
                                // digits, 0000 instead of FFFF.
                                Y15RW.writeAddr(0x4072A0L, 6, "80040000A584");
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
        // Raised before the timer is cancelled, so a run that starts between the two steps skips
        // the read.
        isStop = true;
        if (timer != null) {
            timer.cancel();
        }
        if (handlerThread != null) {
            // Quitting drops queued worker messages, while a write already running completes.
            handlerThread.quit();
        }
    }
}
