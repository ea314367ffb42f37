/*
 * Lets the user switch remote rescue on or off by writing fixed values to controller memory
 * through Y15RW, with every Y15RW call running on a worker thread. initViews binds the two buttons
 * and the info text, then starts a one-second timer and a HandlerThread; message 0 is queued at
 * once to prime the controller, and the start and stop buttons queue messages 1 and 2. Errors come
 * back to the main-looper handler, which shows long toasts for codes 80 and 90 and puts text into
 * tv_info for code 11. onDestroy cancels the timer and quits the worker thread.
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
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class Y15RemoteRescueActivity extends LocalY15Activity implements View.OnClickListener {
    private TextView tv_info;
    private HandlerThread handlerThread;
    private Handler childHandler;
    private Button bt_start;
    private Button bt_stop;
    private boolean isStop;
    private Timer timer;

    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (isStop){

            }else {

            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_remote_reacue;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // initView runs before initData so the button listeners are in place once the worker
        // exists; an exception from either is logged and shown as a long toast through code 80
        // instead of escaping initViews.
        try {
            initView();
            initData();
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CancelBkswActivity",e);
            handler.sendMessage(handler.obtainMessage(80,e.toString()));
        }
    }


    /**
     * Bound to the main looper so results from the worker can touch views; messages that arrive
     * after finish() has begun are dropped by the isFinishing check.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 80:
                    case 90:
                        // Codes 80 and 90 both carry an error string in obj.
                        ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                        break;
                    case 11:
                        // Code 11 needs a non-null obj; a null obj throws here, and the catch
                        // below only logs it.
                        tv_info.setText(msg.obj.toString());
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15CancelBkswActivity",e);
            }
        }
    };

    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.remote_rescue));
        setTitle(null, handler);
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15RemoteRescueActivity.class);
        context.startActivity(intent);
    }

    private void initView() {
        bt_start = findViewById(R.id.bt_start);
        bt_stop = findViewById(R.id.bt_stop);

        bt_start.setOnClickListener(this);
        bt_stop.setOnClickListener(this);

        tv_info = findViewById(R.id.tv_info);
    }

    private void initData() {
        // The timer fires task after 1 s and then every 1 s until onDestroy cancels it.
        timer = new Timer();
        timer.schedule(task, 1000, 1000);
        // childHandler only exists after initThread, so the send below must come after it; message
        // 0 then does the start-up write on the worker.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Both buttons only queue work, and the single worker runs messages in order, so a stop
        // pressed after start is applied after it.
        switch (view.getId()) {
            case R.id.bt_start:
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_stop:
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // The handler is bound to the HandlerThread's looper, so the cases below run one at a time
        // off the UI thread.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            // Case 0 runs once at start-up and its errors are not caught here;
                            // they reach the outer catch and become a code 90 toast.
                            Y15RW.initPDA();
                            Y15RW.writeAddr(4223648L,4,"CCCC8004");
                            break;
                        case 1:
                            handler.sendMessage(handler.obtainMessage(61));
                            try {
                                Y15RW.initPDA();
                                // Start and stop write to the same 8-byte address and differ only
                                // in the data; each calls initPDA first, reports a failure as code
                                // 80, and sends 62 from finally on every path.
                                Y15RW.writeAddr(4224208L,8,"8000FFFF59434A59");
                            } catch (Exception e) {
                                handler.sendMessage(handler.obtainMessage(80,e.toString()));
                            } finally {
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                        case 2:
                            handler.sendMessage(handler.obtainMessage(61));
                            try {
                                Y15RW.initPDA();
                                Y15RW.writeAddr(4224208L,8,"8000000000000000");
                            } catch (Exception e) {
                                handler.sendMessage(handler.obtainMessage(80,e.toString()));
                            } finally {
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15CancelBkswActivity",e);
                    handler.sendMessage(handler.obtainMessage(90,e.toString()));
                }
                // Returning false lets the Handler go on to its own handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            // Cancelling the timer stops the task from firing after the screen is gone.
            timer.cancel();
        }
        if (handlerThread != null) {
            // quit() discards messages still queued, so pending writes are dropped; the field is
            // cleared so the stopped thread is not used again.
            handlerThread.quit();
            handlerThread = null;
        }

    }

}
