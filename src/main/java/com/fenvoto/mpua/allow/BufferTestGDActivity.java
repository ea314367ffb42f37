/*
 * Runs a buffer test screen that talks to a controller through Y15RW address reads and writes. A
 * Timer task polls the current floor and load every 5 ms, posts them to the main-thread handler,
 * and queues a status read on a background HandlerThread. That read extracts the limit-bypass byte
 * and the emergency-electric byte and sends them back to the main handler, which updates the views
 * and sets eroOn. eroOn must be true before the start command is written. Click handlers write
 * command strings directly, and onDestroy writes the stop command, cancels the task and quits the
 * background thread.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;

/**
 * 缓冲器
 */
public class BufferTestGDActivity extends LocalY15Activity implements View.OnClickListener {


    private TextView tv_empty_cage;
    private TextView tv_overhaul;
    private LinearLayout ll_run;
    private Button bt_up;
    private Button bt_down;
    private Button btstart;
    private Button btflr1;
    private Button btflrU;
    private Button btcancel;
    /**
     * Two hex characters taken from the status block; the main handler tests bit 5 of their value
     * to decide eroOn.
     */
    private String ero;
    /**
     * Two hex characters from the status block; only the exact value "01" makes the view show that
     * limits are being ignored.
     */
    private String emptyCage;
    private ImageView allow;
    private TextView tv_adjust;


    /**
     * Bound to the looper of thread, so every message sent here runs one at a time, in order, off
     * the UI thread.
     */
    private Handler childHandler;
    private HandlerThread thread;
    private boolean isStop = false;
    /**
     * Written only by the main handler's case 3. Read by childHandler case 1 and by the start
     * button to refuse the start command until emergency electric mode is reported.
     */
    private boolean eroOn = false;
    private boolean canRead;
    /**
     * Set by the hold-to-run touch listeners: the pressed and released forms differ only in their
     * last four hex digits, FFFF versus 0000.
     */
    private String order;
    private int currentFlr;
    private int headFlr;
    private int load;
    private String hint;

    private final long addr1 = 0x4071D0;
    private final long addr2 = 0x4071B0;
    private final int len = 18;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_emptycage_gd;
    }

    public static void jump(Context mContext) {
        Intent intent = new Intent(mContext, BufferTestGDActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Views must be looked up before listeners and the refresh layout use them. disposeTitle runs
     * last so the title setup gets the already-built handler.
     */
    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
        initSwipe();
        disposeTitle();
    }


    /**
     * 下拉刷新
     */
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // The spinner stops 400 px below the top, scaled for screen density because the first
        // argument is true.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                tv_overhaul.setVisibility(View.VISIBLE);
                // prepare does blocking reads and writes and sleeps 100 ms, so it runs on a plain
                // thread. The spinner is then hidden by posting to the main handler, because view
                // calls must happen on the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        prepare();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }

    private void initView() {
        tv_empty_cage = findViewById(R.id.tv_empty_cage);
        tv_overhaul = findViewById(R.id.tv_overhaul);
        tv_empty_cage.setOnClickListener(this);
        tv_overhaul.setOnClickListener(this);

        ll_run = findViewById(R.id.ll_run);
        ll_run.setVisibility(View.GONE);
        bt_up = findViewById(R.id.bt_up);
        bt_down = findViewById(R.id.bt_down);
        btflr1  =findViewById(R.id.bt_down1);
        btflrU  =findViewById(R.id.bt_up1);
        // The secondary up and down buttons start hidden; only their click handlers are set here.
        btflr1.setVisibility(View.GONE);
        btflrU.setVisibility(View.GONE);
        btcancel = findViewById(R.id.bt_cancel);
        btstart  = findViewById(R.id.bt_start);

        btflr1.setOnClickListener(this);
        btflrU.setOnClickListener(this);
        btcancel.setOnClickListener(this);
        btstart.setOnClickListener(this);

        tv_adjust = findViewById(R.id.tv_adjust);
        allow = findViewById(R.id.iv_ero);
        Button bt_retry = findViewById(R.id.bt_retry);
        bt_retry.setOnClickListener(this);
        // Retry starts hidden; when clicked it shows tv_overhaul and queues message 1 on the
        // background thread.
        bt_retry.setVisibility(View.GONE);

        // Kept in a field because case 12 of the main handler shows the same text in a dialog.
        hint = "1、电梯空载，操作“紧急电动运行开关”旋到紧急电动位置；\n2、点击“测定开始”按钮,电梯忽略限位开关；\n3、操作“紧急电动运行”+“方向按钮”。\n4、钢丝绳打滑、或绳头开关松开、或故障时松开“紧急电动运行”+“方向按钮”。\n5、将电梯开离端阶，观察缓冲器状况。\n6、点击“结束”按钮，退出测试模式，紧急电动恢复，电梯自动返平层、恢复正常。\n";
        TextView tv_hint = findViewById(R.id.tv_hint);
        tv_hint.setText(hint);
    }

    private void initListener() {
        bt_up.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogModel.i("YT**EmptyCageGDActivity", "Action:" + event.getAction());
                // ACTION_MOVE keeps the pressed state while the finger stays down. ACTION_UP or
                // ACTION_CANCEL clears it. Returning false lets the button's normal click handling still see the
                // event.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    LogModel.i("YT**EmptyCageGDActivity", "01");
                    canRead = true;
                    order = "8001FFFF";
                    bt_up.setBackgroundResource(R.drawable.btnup);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    LogModel.i("YT**EmptyCageGDActivity", "02");
                    canRead = false;
                    order = "80010000";
                    bt_up.setBackgroundResource(R.drawable.btnup2);
                }
                return false;
            }
        });
        bt_down.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogModel.i("YT**EmptyCageGDActivity", "Action:" + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    LogModel.i("YT**EmptyCageGDActivity", "03");
                    canRead = true;
                    order = "8002FFFF";
                    bt_down.setBackgroundResource(R.drawable.btndn);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    LogModel.i("YT**EmptyCageGDActivity", "04");
                    canRead = false;
                    order = "80020000";
                    bt_down.setBackgroundResource(R.drawable.btndn2);
                }
                return false;
            }
        });

    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The task first runs after 1000 ms and then every 5 ms on the Timer's own thread.
        // initThread runs right after this in the same call, so it creates childHandler well
        // before that first delay ends.
        Timer timer = new Timer();
        timer.schedule(task, 1000, 5);
        initThread();//用后台线程处理额外的操作
        // Message 0 makes the background thread run prepare once at startup.
        childHandler.sendMessage(childHandler.obtainMessage(0));//准备基础指令
    }

    private void disposeTitle() {
        // The title back button and the hardware back key both do the same thing: open
        // Y15AllowActivity and finish this screen.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });
        initTitle(getString(R.string.buffer_test));//设置标题
        setTitle(null, handler);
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

    /**
     * 初始化后台线程
     */
    private void initThread() {
        thread = new HandlerThread("thread");
        thread.start();
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    // Each case below runs on the background thread. Any exception becomes a
                    // message 80 error dialog on the UI thread.
                    LogModel.v("YT**EmptyCageGDActivity", String.valueOf(message.what));
                    switch (message.what) {
                        case 3:
                            disposeEmptyCage();
                            break;
                        case 0:
                            prepare();
                            break;
                        case 1:
                            // Refuses the start command until the status poll has reported
                            // emergency electric mode; the thrown message is shown through case
                            // 80.
                            if (!eroOn) {
                                throw new Exception("请先切入紧急电动");
                            }
                            Y15RW.writeAddr(0x4072A0, 6, "8005FFFFA585");
                            break;
                        case 22://停止
                            // Stop goes to 0x2001C2A0, the same address prepare writes, and not to
                            // 0x4072A0, where the start command is written.
                            Y15RW.writeAddr(0x2001C2A0, 6, "80050000A585");
                            break;
                        case 23:
                            Y15RW.writeAddr(0x407230, 4, "8004FFFF");
                            break;
                        case 24:
                            Y15RW.writeAddr(0x407230, 4, "8002FFFF");
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**EmptyCageGDActivity", e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    isStop = false;
                    handler.sendMessage(handler.obtainMessage(62));
                }
                // Returning false makes the Handler also call its own handleMessage, which is the
                // default empty one here.
                return false;
            }
        });
    }

    /**
     * 做启动前处理
     */
    private void prepare() {
        try {
            // Runs on the background thread for message 0 and on the refresh thread, so it may run
            // on either. Any failure, including the parse, is shown as a long toast through 90.
            startRead(handler);
            // readAddr returns a hex string, and characters 6 to 9 are parsed base 16. For
            // example, "0014" there gives headFlr 20.
            headFlr = Integer.parseInt(Y15RW.readAddr(0x40713E, 3).substring(6, 10), 16);//头层
            Y15RW.writeAddr(0x2001C2A0, 4, "CCCC8005");
            Thread.sleep(100);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // These writes run on the UI thread, not through childHandler, and any exception is
        // silently dropped. Only the eroOn refusal gives feedback, through a long toast.
        try {
            switch (v.getId()) {
                case R.id.tv_empty_cage:
                    childHandler.sendMessage(childHandler.obtainMessage(3));
                    break;
                case R.id.tv_overhaul:
                    childHandler.sendMessage(childHandler.obtainMessage(5));
                    break;
                case R.id.bt_retry:
                    tv_overhaul.setVisibility(View.VISIBLE);
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
                case R.id.bt_start: //启动
                    if(eroOn)
                    {
                        Y15RW.writeAddr(0x4072A0, 6, "8005FFFFA585");
                    }
                    else {
                        handler.sendMessage(handler.obtainMessage(90, "请先切入紧急电动"));
                    }
                    break;
                case R.id.bt_cancel:
                    // Cancel writes the same stop command that onDestroy writes.
                    Y15RW.writeAddr(0x4072A0, 6, "80050000A585");
                    break;
                case R.id.bt_down1:
                    Y15RW.writeAddr(0x407230, 4, "8002FFFF");
                    break;
                case R.id.bt_up1:
                    Y15RW.writeAddr(0x407230, 4, "8004FFFF");
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 读取忽略限位及紧急电动状态
     */
    private void disposeEmptyCage() {
        try {
            // The read setup is repeated before every status read; the timer triggers this about
            // every 5 ms.
            Y15RW.initReadY15();
            // temp is a hex string where two characters make one byte. Characters 30 and 31 give
            // the limit-bypass byte, and characters 14 and 15 give the emergency-electric byte.
            String temp = Y15RW.readAddr(0x407290L, 16);
            emptyCage = temp.substring(30, 32);//忽略限位状态
            ero = temp.substring(14, 16);//紧急电动状态
            // Sent as what 2 and what 3 so the main handler can update tv_empty_cage and the ero
            // image separately.
            handler.sendMessage(handler.obtainMessage(2, emptyCage));
            handler.sendMessage(handler.obtainMessage(3, ero));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
    }

    /**
     * Set when a polling run starts and cleared in finally, so a read exception never leaves it
     * stuck at true.
     */
    private volatile boolean _running = false;

    final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                if (!_running) {
                    _running = true;
                    // A one-byte read: characters 6 and 7 are parsed base 16, so "0C" gives floor
                    // 12. The load comes from characters 6 to 9 of a two-unit read, so the text
                    // reads, for example, "当前阶：12,载重：45%".
                    currentFlr = Integer.parseInt(Y15RW.readAddr(0x407123, 1).substring(6, 8), 16);//现阶
                    load = Integer.parseInt(Y15RW.readAddr(0x40713A, 2).substring(6, 10), 16);//负载%
                    handler.sendMessage(handler.obtainMessage(0, "当前阶：" + currentFlr + ",载重：" + load + "%"));
                    // Each tick also queues a status read on the background thread, which keeps
                    // eroOn and the limit text current.
                    childHandler.sendMessage(childHandler.obtainMessage(3));//读状态
                }
            } catch (Exception e) {
                // Poll failures are only logged with a timestamp; nothing is shown to the user,
                // and the next tick tries again.
                LogModel.i("YT**EmptyCageGDActivity", e.toString() + new Date());
            } finally {
                _running = false;
            }
        }
    };

    /**
     * 接收处理
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() are dropped so views and dialogs are not touched
            // on a closing screen.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 0://当前阶
                        tv_adjust.setText("" + LogModel.getMsg(msg));
                        break;
                    case 2://忽略限位
                        String luu = msg.obj.toString();
                        if ("01".equals(luu)) {
                            tv_empty_cage.setText("MPU忽略ULS/DLS中");
                        } else {
                            tv_empty_cage.setText("");
                        }
                        break;
                    case 3://紧急电动
                        // The two hex characters are parsed base 16, so "20" gives 32. Bit 5 of
                        // that value is then tested with StringUtils.isBitV1.
                        int po = Integer.parseInt(msg.obj.toString(), 16);
                        if (StringUtils.isBitV1(po, 5)) {
                            allow.setImageResource(R.drawable.check_right);
                            eroOn = true;
                        } else {
                            allow.setImageResource(R.drawable.check_wrong);
                            eroOn = false;
                        }
                        break;
                    case 11://提示
                        // Both dialog callbacks here and in case 12 are empty, so the dialog only
                        // shows information.
                        CustomDialog.showAlertDialog(mContext, "请电梯运行至最低/最高阶后，重试", getString(R.string.confirm), null,
                                new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    case 12:
                        CustomDialog.showAlertDialog(mContext, hint, getString(R.string.confirm), null,
                                new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    // Case 80 receives exceptions from the background thread as dialogs; cases 90
                    // and 91 show toasts for simpler messages.
                    case 80://异常
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90://长Toast
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 91://短Toast
                        ToastUtils.showShort(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**EmptyCageGDActivity", e);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Writes the stop command on the way out, ignoring any failure, so a running test is
            // told to end even if this screen is closed without pressing cancel.
            Y15RW.writeAddr(0x4072A0, 6, "80050000A585");
        } catch (Exception e) {
        }
        if (task != null) {
            // Cancelling the task stops new status reads from being queued. quit then ends the
            // background looper, and any messages still pending there are discarded.
            task.cancel();
        }
        isStop = true;
        if (thread != null) {
            thread.quit();
            thread = null;
        }
    }

}
