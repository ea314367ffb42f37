/*
 * Runs a brake test screen for a Y15 device. A background "brake" HandlerThread carries out every
 * device read and write in order: button clicks and swipe-to-refresh post work to it, and it
 * reports back through a main-thread handler. Codes 61 and 62 show and hide a progress dialog, 1
 * refreshes the status text, 80 shows a dialog and 90 shows a toast. A Timer reads a 16-byte
 * status block every 100 ms into the shared `data` field, but only while `isRun` is true.
 * `prepare` and `setTest` clear `isRun` so polling pauses during their write sequences.
 */
package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;

/**
 * 125%制动力测试
 */
public class Y15BrakeTest125GDActivity extends LocalY15Activity implements View.OnClickListener {

    private static final String TAG = "YT**Y15BrakeTest125GDActivity";

    private Button bt_start;
    private Button bt_up;
    private Button bt_cancel;
    private Button bt_down;
    private TextView tv_msg;
    /**
     * Gate for the polling task. It is cleared while `prepare` or `setTest` runs and in onDestroy,
     * and set again in their finally blocks and in onResume.
     */
    private boolean isRun;
    private TextView tv_info;
    /**
     * Polls the device status and is cancelled and nulled in onDestroy.
     */
    private Timer timer;
    private HandlerThread handlerThread;
    /**
     * Created in initThread, so clicks and swipes depend on initEvents having run first.
     */
    private Handler childHandler;
    /**
     * Hex string from the latest status read. The timer thread and `setTest` write it, and
     * `refreshView` reads it on the main thread.
     */
    private String data;

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15BrakeTest125GDActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_braketest125_gd;
    }

    /**
     * Views are looked up before the title and swipe setup, because `initListener` needs the
     * buttons to exist.
     */
    @Override
    protected void initViews() {
        super.initViews();
        initView();
        disposeTitle();
        initSwipe();

    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe runs prepare() on childHandler, so it is queued behind button actions
                // and never overlaps them.
                childHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        prepare();
                        // setRefreshing touches a view, so clearing the spinner is posted to the
                        // main handler 100 ms after prepare returns.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                });
            }
        });
        final ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Refresh is enabled only when the ScrollView is at the top, so dragging down
                // inside scrolled content scrolls the ScrollView instead of starting a refresh.
                srl.setEnabled(scrollView.getScrollY() == 0);
            }
        });
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        tv_msg = findViewById(R.id.tv_msg);
        bt_up = findViewById(R.id.bt_up);
        bt_down = findViewById(R.id.bt_down);
        bt_start = findViewById(R.id.bt_start);
        bt_cancel = findViewById(R.id.bt_cancel);
        initListener();
    }

    private void initListener() {
        bt_start.setOnClickListener(this);
        bt_up.setOnClickListener(this);
        bt_down.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Each button maps to a message code handled in initThread's callback; clicks from other
        // view ids are ignored.
        switch (v.getId()) {
            case R.id.bt_start:
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_up:
                childHandler.sendMessage(childHandler.obtainMessage(21));
                break;
            case R.id.bt_down:
                childHandler.sendMessage(childHandler.obtainMessage(22));
                break;
            case R.id.bt_cancel:
                childHandler.sendMessage(childHandler.obtainMessage(23));
                break;
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The first poll runs after 1000 ms, then every 100 ms.
        timer = new Timer();
        timer.schedule(task, 1000, 100);
        // The thread must exist before code 0 is sent; that message runs `prepare` once when the
        // screen opens.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void disposeTitle() {
        initTitle(getString(R.string.test125));
        setTitle(null, handler);
        // The title back action and the hardware back key both open Y15AllowActivity and finish
        // this screen.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });
    }


    private void initThread() {
        handlerThread = new HandlerThread("brake");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Messages still queued after the activity starts finishing are dropped without
                // touching the device.
                if (isFinishing()) {
                    return false;
                }
                try {
                    // Each write passes an address, a byte count and a hex payload whose length is
                    // twice the count, so 4 bytes take 8 hex characters and 6 bytes take 12.
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            setTest();
                            break;
                        case 21:
                            //向上调速
                            Y15RW.writeAddr(0x407230, 4, "8004FFFF");
                            break;
                        case 22:
                            //向下调速
                            Y15RW.writeAddr(0x407230, 4, "8002FFFF");
                            break;
                        case 23:
                            //结束
                            Y15RW.writeAddr(0x2001C2A0, 6, "801600006040");
                            break;
                    }
                } catch (Exception e) {
                    // Any failure from a button action is logged and shown as a long toast through
                    // code 90.
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Both values are parsed from hex characters 6 to 10 of a read reply. These four digits give a
     * range of 0 to 65535.
     */
    private int speed;
    private int headFlr = 0;

    private void prepare() {
        // The progress dialog shown here is always hidden by code 62 in the finally block, even
        // when a read fails.
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
        try {
            // Polling is paused so the timer does not read the device in the middle of this
            // sequence.
            isRun = false;
            startRead(handler);
            Thread.sleep(100);
            //获取电梯运行速度
            String data = Y15RW.readAddr(0x8002A0, 2);
            // A reply shorter than 10 characters or with non-hex digits throws. The catch then
            // only logs, and show() is skipped.
            speed = Integer.parseInt(data.substring(6, 10), 16);
            //获取电梯位置
            data = Y15RW.readAddr(0x40713E, 3);
            headFlr = Integer.parseInt(data.substring(6, 10), 16);
            Y15Model.getNumY15();
            //旁路开关
            Y15RW.writeAddr(0x2001C2A0, 4, "CCCC0000");
            Thread.sleep(100);
            // show() sets view text, so it is posted to the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        } finally {
            // Polling resumes even if a step above failed.
            isRun = true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private void setTest() {
        try {
            // Polling stays paused while the init calls and the three writes run in sequence, with
            // 100 ms sleeps between steps.
            isRun = false;
            //初始化测试
            Y15RW.initReadY15();
            Thread.sleep(100);
            Y15RW.initPDA();
            Thread.sleep(100);
            Y15RW.writeAddr(0x2001C2A0, 6, "800000000000");
            Thread.sleep(100);
            //上行发送
            Y15RW.writeAddr(0x2001C2A0, 6, "8016FFFF6040");
            //旁路
            Thread.sleep(100);
            Y15RW.writeAddr(0x2001C2A0, 4, "CCCC8016");
            //获取测试状态
            Thread.sleep(100);
            data = Y15RW.readAddr(0x2001C290, 16);
            LogModel.i(TAG, "002 temp:" + data);
            // The status just read is displayed at once instead of waiting for the next timer
            // tick; polling resumes after a further 200 ms.
            handler.sendMessage(handler.obtainMessage(1));
            Thread.sleep(200);
        } catch (Exception e) {
            // Failures here are shown as a dialog through code 80, whereas prepare only logs them.
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            isRun = true;
        }
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finishing are ignored.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    refreshView();
                    break;
                case 61:
                    showProgressDialog(LogModel.getMsg(msg));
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
        }
    };

    // 周期读取测试状态
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer's own thread, so the result is handed to the main handler instead
            // of updating views here.
            if (isRun) {
                try {
                    data = Y15RW.readAddr(0x2001C290, 16);
                    LogModel.i(TAG, "data:" + data);
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming the screen re-enables polling.
        isRun = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15AllowActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling stops before the final write, so the timer does not read alongside teardown.
        isRun = false;
        try {
            // This sends the same write as the cancel button. It runs on the main thread, and any
            // failure is logged so teardown still completes.
            Y15RW.writeAddr(0x2001C2A0, 6, "801600006040");
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        if (handlerThread != null) {
            // Quitting the looper discards brake-thread messages that have not run yet.
            handlerThread.quit();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void show() {
        // The fixed four-step instruction text is filled in after prepare finishes its reads.
        String info = "1、电梯125%位于最上阶；\n" +
                "2、点击“测定开始”按钮，显示“电子封星侦测功能临时取消中”，最下阶呼梯；\n" +
                "3、电梯以额定速度向最下阶运行，到达额定速度后，请按下急停按钮。\n" +
                "4、观察制动器是否能够使驱动主机停止运转，并且轿厢及其附联部件和导轨等无明显变形和损坏。\n";
        tv_info.setText(info);
    }

    private void refreshView() {
        // Characters 6 to 8 are one status byte parsed as hex; for example "A0" gives 160. The
        // notice shows only while `isBitV1` returns true for that byte with argument 7, and the
        // text is cleared otherwise.
        if (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 7)) {
            tv_msg.setText("电子封星侦测功能临时取消中");
        } else {
            tv_msg.setText("");
        }
    }
}
