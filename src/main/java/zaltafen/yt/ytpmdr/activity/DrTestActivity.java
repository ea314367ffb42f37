/*
 * Drives the door controller on the 开关门 screen. A Timer reads sixteen words from register 2100
 * every 100 ms, and user actions become command words written to register 2000. The timer thread
 * stores the snapshot in data, along with the op and fault nibbles, then posts message 1 so the
 * main-thread handler redraws the status grids. One-shot commands go as message codes to
 * childHandler on the door HandlerThread, which maps each code to a write. Errors from any thread
 * reach the user as message 90 toasts, and isStop pauses polling during lifecycle pauses, the base
 * read and the MPU clear.
 */
package zaltafen.yt.ytpmdr.activity;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.ACDInfo;
import com.fenvoto.mpua.models.MFCInfo;
import com.garrilin.local.LocalActivity;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.ytpmdr.StatusModel;
import zaltafen.yt.ytpmdr.adapter.DrInfoAdapter;
import zaltafen.yt.ytpmdr.adapter.DrLightAdapter;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrRwModel;

/**
 * Implements OnClickListener itself, so onClick serves the open, close, stop and clear buttons,
 * while touch and radio events use anonymous listeners.
 */
public class DrTestActivity extends LocalActivity implements OnClickListener {
    private static final String TAG = "YT**DrTestActivity";
    private Button bt_open;
    private Button bt_close;
    private GridView gv_state;
    private GridView gv_dip;
    private GridView gv_led;
    private GridView gv_mpu;
    private TextView tv_base;
    private TextView tv_show;
    private TextView tv_dr_type;
    private TextView tv_dr_state;
    private TextView tv_dr_fault;
    private TextView tv_dr_warn;
    private Button bt_clear;
    private UserGridView gv_model;
    private RadioGroup rg;
    private RadioButton rb_click;
    private Button bt_stop;
    /**
     * Runs every register write that comes from a button or a touch-up on the door HandlerThread,
     * keeping that I/O off the main thread.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    private ACDInfo acdInfo;
    private MFCInfo mfcInfo;

    /**
     * Read by every timer tick: 1 sends the open word 000E, 2 sends the close word 000F, and any
     * other value only polls. It is set only by the touch listeners in model 0 and is reset to 0
     * on touch-up and in onResume.
     */
    private int drOrder = 0;//开关门 命令
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dr_door);
        initView();
        initListener();
        initTitle();
        initData();
        initSwipe();
    }

    /**
     * 刷新
     */
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);//加载颜色
        srl.setSize(SwipeRefreshLayout.LARGE);//ProgressDrawable的大小 LARGE
        srl.setProgressViewEndTarget(true, 400);

        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The worker thread only schedules a 100 ms delayed post on the main handler to
                // hide the spinner; no read happens here, because the timer already refreshes data
                // on every tick.
                new Thread() {
                    @Override
                    public void run() {

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {//刷新完成
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }

    /**
     * 主线程消息处理
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages still queued after finish() are dropped, so no view is touched on a closing
            // screen.
            if (isFinishing())return;
            switch (msg.what) {
                case 1://刷新页面
                    // data holds 16 words as hex, four characters each, so any other length is
                    // rejected; a 60-character string, for example, gives the data 异常 toast
                    // instead of a redraw.
                    if (data.length() == 64) {
                        try {
                            refreshPage();
                        } catch (Exception e) {
                            LogModel.printEx(TAG,e);
                            // A parseInt failure on a malformed word becomes a toast instead of an
                            // exception thrown on the main thread.
                            handler.sendMessage(handler.obtainMessage(90,e.toString()));
                        }
                    } else {
                        handler.sendMessage(handler.obtainMessage(90,"data 异常"));
                    }
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
                case 80:
                    DialogUtils.showDialog(mContext, msg);
                    break;
            }
        }
    };

    private void initData() {
        // One background looper runs the one-shot commands one at a time, in the order they were
        // queued.
        handlerThread = new HandlerThread("door");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 1://获取基本数据
                            initBase();
                            break;
                        // Codes 528, 522, 515, 516 and 512 each write one fixed command word to
                        // register 2000, and onClick picks the code from model and button.
                        case 528:
                            DrRwModel.write1("2000", "0010");
                            break;
                        case 522:
                            DrRwModel.write1("2000", "000A");
                            break;
                        case 515:
                            DrRwModel.write1("2000", "0003");
                            break;
                        case 516:
                            DrRwModel.write1("2000", "0004");
                            break;
                        case 512:
                            DrRwModel.write1("2000", "0000");
                            break;
                        // Code 11 is the touch-up stop. It goes through the synchronized
                        // clearOrder, so its write waits for a running tick to finish its own
                        // writes and read.
                        case 11:
                            clearOrder();
                            break;
                        case 12:
                            clearMpu();
                            break;
                        case 2:
                            clear();
                            break;
                    }
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90,e.toString()));
                    LogModel.printEx(TAG,e);
                }
                // Returning false passes the message on to Handler.handleMessage, which does
                // nothing for this plain Handler.
                return false;
            }
        });

        // initBase raises isStop while it reads, so any tick that fires during the base read skips
        // its poll.
        childHandler.sendMessage(childHandler.obtainMessage(1));

        acdInfo = new ACDInfo(this);
        mfcInfo = new MFCInfo(this);

        timer = new Timer();
        // The first poll comes after 1000 ms, then one every 100 ms, on the Timer's own thread,
        // which is separate from the door HandlerThread.
        timer.schedule(task, 1000, 100);
    }

    private void initTitle() {
        ImageView iv_left = findViewById(R.id.iv_left);
        // Kept in a field because it is the anchor the popup drops down from.
        iv_more = findViewById(R.id.iv_right);
        iv_left.setVisibility(View.VISIBLE);
        TextView tv_centre = findViewById(R.id.title);
        tv_centre.setText("开关门");

        iv_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        iv_more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                initPopWindow();
            }
        });
    }

    private ImageView iv_more;
    private PopupWindow mPopWindow;

    /**
     * Builds a new PopupWindow on every tap of the right title icon; each of its three buttons
     * opens another screen and then dismisses the window.
     */
    private void initPopWindow() {
        try {
            View myView = LayoutInflater.from(this).inflate(R.layout.layout_pop_door, null);
            Button bt_state2 = myView.findViewById(R.id.bt_state2);
            bt_state2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DrTestActivity.this, DrState2Activity.class);
                    startActivity(intent);
                    mPopWindow.dismiss();
                }
            });

            Button bt_fault = myView.findViewById(R.id.bt_fault);
            bt_fault.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DrTestActivity.this, DrRecordActivity.class);
                    startActivity(intent);
                    mPopWindow.dismiss();
                }
            });

            Button bt_base = myView.findViewById(R.id.bt_base);
            bt_base.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DrTestActivity.this, DrBaseActivity.class);
                    startActivity(intent);
                    mPopWindow.dismiss();
                }
            });

            mPopWindow = new PopupWindow(myView, WRAP_CONTENT, WRAP_CONTENT);
            mPopWindow.setFocusable(true);
            mPopWindow.setTouchable(true);
            mPopWindow.setOutsideTouchable(true);//设置点击PopupWindow其他地方的时候PopupWindow是否消失
            // 0x3F51B5 has a zero alpha byte, so this ColorDrawable draws transparent while still
            // giving the window a background.
            mPopWindow.setBackgroundDrawable(new ColorDrawable(0x3F51B5));
            mPopWindow.showAsDropDown(iv_more);
        } catch (Exception e) {
            LogModel.printEx(TAG,e);
        }
    }

    private void initView() {
        bt_open = findViewById(R.id.bt_open);
        bt_close = findViewById(R.id.bt_close);
        gv_state = findViewById(R.id.gv_state);
        gv_dip = findViewById(R.id.gv_dip);
        gv_led = findViewById(R.id.gv_led);
        gv_mpu = findViewById(R.id.gv_mpu);
        tv_base = findViewById(R.id.tv_base);
        tv_show = findViewById(R.id.tv_show);
        tv_dr_type = findViewById(R.id.tv_dr_type);
        tv_dr_state = findViewById(R.id.tv_dr_state);
        tv_dr_fault = findViewById(R.id.tv_dr_fault);
        tv_dr_warn = findViewById(R.id.tv_dr_warn);

        bt_clear = findViewById(R.id.bt_clear);
        gv_model = findViewById(R.id.gv_model);

        rg = findViewById(R.id.rg);
        rb_click = findViewById(R.id.rb_click);
        bt_stop = findViewById(R.id.bt_stop);
    }

    private void initListener() {
        // Hold to move, click mode only (model 0). DOWN or MOVE keeps drOrder at 1 so every tick
        // resends open, unless a fault, remote control or opState 1 would make isGoon refuse.
        // UP or CANCEL clears it and queues message 11 to write the stop word. Returning false
        // lets onClick still fire, and onClick does nothing for this button in model 0.
        bt_open.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LogModel.i(TAG,"Action:" + motionEvent.getAction());
                if (model == 0) {
                    // Same conditions as isGoon, but as a silent check: a refused press leaves
                    // drOrder unchanged and shows no toast.
                    if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) && 12 != faultState && isLocal && 1 != opState) {
                        LogModel.i(TAG,"001");
                        drOrder = 1;
                        bt_open.setBackgroundResource(R.drawable.btn_shape_open);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        LogModel.i(TAG,"002");
                        drOrder = 0;
                        bt_open.setBackgroundResource(R.drawable.btn_shape_close);
                        childHandler.sendMessage(childHandler.obtainMessage(11));
                    }
                }
                return false;
            }
        });

        // Mirrors the open listener: holding sets drOrder 2, so each tick sends 000F twice, and
        // release clears it and queues message 11.
        bt_close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LogModel.i(TAG,"Action:" + motionEvent.getAction());
                if (model == 0) {
                    if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) && 12 != faultState && isLocal && 1 != opState) {
                        LogModel.i(TAG,"011");
                        drOrder = 2;
                        bt_close.setBackgroundResource(R.drawable.btn_shape_open);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

                        LogModel.i(TAG,"012");
                        drOrder = 0;
                        bt_close.setBackgroundResource(R.drawable.btn_shape_close);
                        childHandler.sendMessage(childHandler.obtainMessage(11));
                    }
                }
                return false;
            }
        });

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The mode may change only when opState is 7 and faultState is 11, the
                // door-disabled state. Otherwise the group and model are forced back to click
                // mode.
                if (7 == opState && 11 == faultState) {
                    switch (i) {
                        case R.id.rb_click:
                            model = 0;
                            break;
                        case R.id.rb_continue:
                            model = 1;
                            break;
                        case R.id.rb_auto:
                            model = 2;
                            break;
                    }
                    LogModel.i(TAG,"model:" + model);
                } else {
                    // Checking rb_click calls this listener again with the click id. That pass
                    // also lands in this branch, and there setChecked makes no change, so the
                    // recursion stops.
                    rb_click.setChecked(true);
                    model = 0;
                    // Each unmet condition posts its own toast, so opState 3 with faultState 12
                    // shows both.
                    if (7 != opState)
                        handler.sendMessage(handler.obtainMessage(90,DrModel.getMode(opState) + "，不可选择"));

                    if (11 != faultState)
                        handler.sendMessage(handler.obtainMessage(90,"门未禁止，不可选择"));
                }
            }
        });

        //监听
        bt_open.setOnClickListener(this);
        bt_close.setOnClickListener(this);
        bt_stop.setOnClickListener(this);
        bt_clear.setOnClickListener(this);
    }
    /**
     * Low nibble of word 2100 (character 3 of data), written by the timer thread on each idle
     * poll. 1 blocks local control, 7 allows a mode change, and 3 or 4 block auto mode.
     */
    private int opState;
    /**
     * Low nibble of word 2101 (character 7 of data). 12 blocks every action, and 11 is required
     * before the mode can change.
     */
    private int faultState;
    /**
     * Never returns false: a refused action throws, and the catch in onClick turns the message
     * into a toast, so a caller's if always passes once reached.
     */
    private boolean isGoon() throws Exception {
        if (12 == faultState) {//有故障
            throw new Exception("当前有故障");
        } else if (!isLocal) {//上位机控制
            throw new Exception("当前为上位机控制中，本地不能操作");
        } else if (1 == opState) {
            throw new Exception("当前为上位机控制中，本地不能操作");
        } else {
            return true;
        }
    }

    @SuppressLint({"SetTextI18n", "NonConstantResourceId"})
    @Override
    public void onClick(View view) {
        // Every refusal, including the auto-mode checks, is thrown as an Exception, so one catch
        // logs it and toasts e.toString(), which puts the class name before the text.
        try {
            switch (view.getId()) {
                // Model 0 has no case here, because in click mode open and close are driven only
                // by the touch listeners.
                case R.id.bt_open:
                    if (isGoon()) {
                        switch (model){
                            case 1://点送
                                childHandler.sendMessage(childHandler.obtainMessage(515));
                                break;
                            case 2://自动
                                // In auto mode, opState 3 or 4 blocks the command. Open and close
                                // both send 522, which is the same word, 000A.
                                if (3 == opState || 4 == opState) {
                                    throw new Exception("请先进行行程测试");
                                } else {
                                    childHandler.sendMessage(childHandler.obtainMessage(522));
                                }
                                break;
                        }
                    }
                    break;
                case R.id.bt_close:
                    if (isGoon()) {
                        switch (model){
                            case 1://点送
                                childHandler.sendMessage(childHandler.obtainMessage(516));
                                break;
                            case 2://自动
                                if (3 == opState || 4 == opState) {
                                    throw new Exception("请先进行行程测试");
                                } else {
                                    childHandler.sendMessage(childHandler.obtainMessage(522));
                                }
                                break;
                        }
                    }
                    break;
                case R.id.bt_stop:
                    if (isGoon()) {
                        // Stop writes 0010 in click mode (the same word as the touch-up stop) and
                        // 0000 in continuous mode. Auto mode never writes and always throws.
                        switch (model){
                            case 0://长按
                                childHandler.sendMessage(childHandler.obtainMessage(528));
                                break;
                            case 1:
                                childHandler.sendMessage(childHandler.obtainMessage(512));
                                break;
                            case 2:
                                if (3 == opState || 4 == opState)
                                    throw new Exception("请先进行行程测试");
                                else
                                    throw new Exception("请按XDR板上RESET或关送电 来停止");
                        }
                    }
                    break;
                // Clear skips the isGoon check, so it is queued even during a fault or remote
                // control.
                case R.id.bt_clear:
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx(TAG,e);
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }
    }
    /**
     * Eight hex characters covering words 2120 and 2121, read only by a tick that saw faultState
     * 12, and kept afterwards.
     */
    String data2120;
    private boolean isCheck;
    /**
     * Runs on the main thread from message 1 and parses the shared data string. For example, a
     * first word 0007 gives d2100_2 = 07, so getMode receives 7.
     */
    private void refreshPage() {
        String d2100_2 = data.substring(2, 4);
        tv_dr_type.setText("门机模式：" + DrModel.getMode(Integer.parseInt(d2100_2, 16)));


        // The fault and warning codes appear only once a 2120 read exists, and they stay on screen
        // after the fault clears, since nothing resets data2120.
        if (data2120 != null && data2120.length() == 8) {
            String d2120 = data2120.substring(0, 4);
            tv_dr_fault.setText("故障码：E" + d2120);
            String d2121 = data2120.substring(4, 8);
            tv_dr_warn.setText("警告码：A" + d2121);
        }

        isCheck = faultState == 11;//门禁止状态

        String d2101 = data.substring(4, 8);
        // Word 2101 is characters 4 to 7, the same word whose low nibble gives faultState. isLocal
        // turns false when isBitV1 reports bit 8 or bit 9, and it feeds both the touch gate and
        // isGoon.
        isLocal = !(Y15Model.isBitV1(Integer.parseInt(d2101, 16), 8) || Y15Model.isBitV1(Integer.parseInt(d2101, 16), 9));

        String d2103 = data.substring(12, 16);//门板位状态
        Y15Model.isBitV1(Integer.parseInt(d2103, 16), 3);
        // The state text comes from faultState, not from word 2103.
        tv_dr_state.setText("门机状态：" + DrModel.getState(faultState));

        // The same bundle of raw data, base word 0000 and version feeds the state and LED grids.
        // New adapters are built on every redraw, which can be up to ten times a second while
        // polling.
        Bundle bundle = new Bundle();
        bundle.putString("value", data);
        bundle.putString("d00", baseData);
        bundle.putString("version", version);
        DrInfoAdapter drInfoAdapter = new DrInfoAdapter(this, StatusModel.getXdrState(mContext, bundle));
        gv_state.setAdapter(drInfoAdapter);
        DrLightAdapter dipAdapter = new DrLightAdapter(this, StatusModel.getDip(data));
        gv_dip.setAdapter(dipAdapter);
        DrLightAdapter ledAdapter = new DrLightAdapter(this, StatusModel.getLed(bundle));
        gv_led.setAdapter(ledAdapter);
        DrLightAdapter modelAdapter = new DrLightAdapter(this, StatusModel.getModel(data));
        gv_model.setAdapter(modelAdapter);
    }

    /**
     * Sent through message 2 on the door thread; it writes the clear word 0006.
     */
    private void clear() {
        LogModel.i(TAG,"clear");
        try {
            DrRwModel.write1("2000", "0006");
        } catch (Exception e) {
            LogModel.printEx(TAG,e);
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }
    }

    /**
     * Clear Order
     */
    private synchronized void clearOrder() {
        // The method's lock is the activity, the same monitor the timer task holds around its
        // writes, so this 0010 write waits for a tick in progress and lands between ticks.
        try {
            DrRwModel.write1("2000", "0010");
        } catch (Exception e) {
            LogModel.printEx(TAG,e);
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }
    }

    /**
     * Checked at the start of every timer tick; while it is true, ticks skip both commands and
     * polling.
     */
    private boolean isStop = false;
    /**
     * Uses the last polled data instead of a fresh read: bit 3 of word 2103 decides between
     * sending 000D and reporting the MPU as disconnected.
     */
    private void clearMpu() {
        try {
            String d_2103 = data.substring(12, 16);
            LogModel.i(TAG,"2103:" + d_2103);
            if (Y15Model.isBitV1(Integer.parseInt(d_2103, 16), 3)) {
                // Polling pauses for a second on each side of the 000D write, about two seconds in
                // all, and the finally block resumes it even if the write throws.
                isStop = true;
                try {
                    Thread.sleep(1000);
                    DrRwModel.write1("2000", "000D");
                    Thread.sleep(1000);
                } catch (Exception e) {
                    LogModel.printEx(TAG,e);
                    handler.sendMessage(handler.obtainMessage(90,e.toString()));
                } finally {
                    isStop = false;
                }
            } else {
                try {
                    // This read is only logged. If it fails, the error is printed, and the
                    // disconnect toast shows either way.
                    String tmp = DrRwModel.read1("2103", 1);
                    LogModel.i(TAG,"2103==" + tmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(handler.obtainMessage(90,"MPU断开"));
            }
        } catch (Exception e) {
            LogModel.printEx(TAG,e);
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }
    }

    /**
     * 0 is click (hold), 1 continuous and 2 auto, mapped from the radio buttons. It can change
     * only in the 11/7 state and is forced back to 0 otherwise.
     */
    private int model = 0;
    /**
     * Starts true, so touches are accepted before the first redraw computes it.
     */
    private boolean isLocal = true;
    /**
     * Empty until initBase fills them, so redraws before then put empty strings in the bundle.
     */
    private String baseData = "";
    private String version = "";

    /**
     * Runs once on the door thread and raises isStop, so no poll interleaves with these reads.
     */
    private void initBase() {
        try {
            isStop = true;
            String devCode = null;
            try {
                devCode = DrModel.getMFG();
            } catch (Exception e) {
                LogModel.printEx(TAG,e);
            }
            LogModel.i(TAG,"mfg:" + devCode);
            // A missing, empty or starred code is reported, and finish() is called after a
            // two-second sleep on this thread.
            if (devCode == null || devCode.length() == 0 || devCode.contains("*")) {
                handler.sendMessage(handler.obtainMessage(90,"作番异常，" + devCode));
                Thread.sleep(2000);
                isStop = true;
                finish();
            }
            StringBuilder sb = new StringBuilder();
            sb.append("作番 - " + devCode + " ");
            // Register 0000 is read once and kept for the state and LED bundles.
            baseData = DrRwModel.read1("0000", 1);
            // A failed type or version lookup still leaves the partial text built so far for
            // display.
            try {
                devCode = DrModel.getInfo(this, devCode).getString("TYPE");
                sb.append("门机类型 - " + devCode + "\n");
                version = DrModel.showVersion();
                sb.append("版本 - " + version);
            } catch (Exception e) {
                handler.sendMessage(handler.obtainMessage(90,e.toString()));
            }
            // Posted to the main handler because views may be touched only on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tv_base.setText("" + sb);
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG,e);
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        } finally {
            isStop = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isStop = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing drOrder on resume keeps a hold that was cut off by leaving the screen from
        // restarting the open or close stream.
        drOrder = 0;
        isStop = false;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer and quitting the looper end both worker threads; quit also discards
        // any messages still queued on childHandler.
        super.onDestroy();
        isStop = true;
        timer.cancel();
        handlerThread.quit();
    }

    private Timer timer;
    /**
     * Latest 64-character snapshot of words 2100 to 210F. The timer thread writes it, and
     * refreshPage and clearMpu read it.
     */
    private String data;
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!isStop) {
                try {
                    // The whole tick holds the activity monitor, which clearOrder shares.
                    synchronized (DrTestActivity.this) {
                    switch (drOrder) {
                        case 1://开门
                            // Open and close ticks write their word twice and then poll, but they
                            // do not update opState or faultState, which keep their values from
                            // the last idle tick.
                            DrRwModel.write1("2000", "000E");
                            DrRwModel.write1("2000", "000E");//写2次
                            data = DrRwModel.read1("2100", 16);
                            handler.sendMessage(handler.obtainMessage(1));
                            break;
                        case 2://关门
                            DrRwModel.write1("2000", "000F");
                            DrRwModel.write1("2000", "000F");//写2次
                            data = DrRwModel.read1("2100", 16);
                            handler.sendMessage(handler.obtainMessage(1));
                            break;
                        default:
                            data = DrRwModel.read1("2100", 16);
                            // Only a full 64-character read updates the state nibbles. For
                            // example, a first word 0007 gives opState 7, and a second word 000C
                            // gives faultState 12, which triggers the extra 2120 read.
                            if (data.length() == 64) {
                                opState = Integer.parseInt(data.substring(3, 4), 16);
                                faultState = Integer.parseInt(data.substring(7, 8), 16);
                                if (12 == faultState)
                                    data2120 = DrRwModel.read1("2120", 2);
                            }
                            // Posted even after a short read, so the main handler can report it.
                            handler.sendMessage(handler.obtainMessage(1));
                            break;
                    }
                    }
                } catch (Exception e) {
                    // Tick errors are only logged, with no toast, and the next tick tries again.
                    LogModel.printEx(TAG,e);
                }
            }
        }
    };
}
