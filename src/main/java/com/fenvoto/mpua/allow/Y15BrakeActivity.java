/*
 * Runs a brake test on a Y15 controller. It reads and writes controller addresses through Y15RW
 * and shows slide distances and fault text on screen. At start, a HandlerThread runs prepare once
 * to read the brake-group count; swipe-to-refresh runs prepare again. A Timer polls every 100 ms
 * on its own thread but skips its work while isStop is true. Pressing the test button checks the
 * controller state, records the start position, writes the detection control word and clears
 * isStop, so each poll feeds disposeBrake, which moves through step1, step2 and step3 and decides
 * when the run ends. Worker threads hand their view updates to the main-thread handler by message
 * code.
 */
package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.adjust.BrakeSetActivity;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.ytapp.RecordLog;

/**
 * Y15 抱闸检测
 */
public class Y15BrakeActivity extends LocalY15Activity implements View.OnClickListener {
    /**
     * Set when a poll sees "81" after the run starts. It gates reading brakeFlag and switches
     * disposeBrake from the 7 s entry timeout to the 8 s test timeout.
     */
    private boolean isEnter = false;
    private UserGridView gv_lamp;
    private TextView tv_info;
    private TextView tv_result;
    private TextView tv_tip;
    private Button brake_set;

    private StringBuilder infoSb;
    /**
     * Both are recomputed on every poll while brakeFlag is "00", as midValue minus initialValue
     * and as the current position minus midValue.
     */
    private long slideDistance1;  //第1次滑移距离
    private long slideDistance2; //第2次滑移距离

    /**
     * Raw hex reply from 0x407900, refreshed on each poll; disposeBrake compares two-character
     * codes at offsets 8, 14 and 16.
     */
    private String bData;
    private String liftType;
    private String brakePosition;
    private String switchStatus;
    private String brakeFlag;
    /**
     * Start position as parsed hex divided by 8192 with integer truncation; e.g. "00040000" gives
     * 262144 / 8192 = 32.
     */
    private long initialValue;
    /**
     * Reference point for both timeouts; reset when the run starts and on every poll that sees
     * "81" before step3 is set.
     */
    private long startTime = 0L;

    /**
     * Volatile because it is written from the timer, worker threads and lifecycle callbacks and
     * read on the timer thread; true pauses polling.
     */
    private volatile boolean isStop = true;
    private Timer timer;
    private HandlerThread thread;
    private Handler childHandler;

    /**
     * Cleared only when a run starts; within a run they are only set, in the order step1, step2,
     * step3.
     */
    private boolean step1;//检测第一次抱闸状态
    private boolean step2;//中间位置
    private boolean step3;//检测第二次抱闸状态

    /**
     * Main-thread dispatcher keyed by msg.what. It drops messages once the activity is finishing
     * and turns any exception raised while handling into a code-90 toast.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 1:
                        showProgressDialog(getString(R.string.brake_wait));
                        break;
                    case 2:
                        hideProgressDialog();
                        break;
                    case 3:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    // Code 8 is the error path used by the poller and the test thread; the text
                    // goes to tv_info and to a dialog.
                    case 8: {
                        hideProgressDialog();
                        String show = LogModel.getMsg(msg);
                        tv_info.setText(show);
                        DialogUtils.showDialog(mContext, show);
                        break;
                    }
                    case 11: {
                        String sba = msg.obj.toString();
                        long ba = Long.parseLong(sba, 16) / 8192;
                        String s = (ba - initialValue) + " mm";
                        break;
                    }
                    // Code 12 ends a completed run. It appends the run record to infoSb (final
                    // state, step3, initial position, first slide, mid position, second slide),
                    // refreshes the tip via code 15 and shows the result dialog.
                    case 12: {
                        hideProgressDialog();
                        tv_info.setText(LogModel.getMsg(msg));
                        long ba1 = Long.parseLong(brakePosition, 16) / 8192;
                        LogModel.i("YT**Y15BrakeActivity", "12ba:" + ba1);
                        infoSb.append("\nE,").append(bData.substring(8, 18));
                        infoSb.append(",").append(step3);
                        infoSb.append("\n").append("0,").append(initialValue);
                        infoSb.append("\n").append("1,").append(slideDistance1);
                        infoSb.append("\n").append("m,").append(midValue);
                        infoSb.append("\n").append("2,").append(slideDistance2);
                        handler.sendMessage(handler.obtainMessage(15));
                        // Only positive distances are shown. With step3, slide1 = 3 and slide2 =
                        // 0, only the first distance appears; with slide1 = 0 nothing is written
                        // and tv_result stays as cleared at run start.
                        if (step3) {
                            if (slideDistance1 > 0) {
                                if (slideDistance2 > 0) {
                                    tv_result.setText("滑移距离：第一次结果 " + slideDistance1
                                            + " mm，第二次结果 " + slideDistance2 + " mm");
                                } else {
                                    tv_result.setText("滑移距离：" + slideDistance1 + " mm");
                                }
                            }
                        } else if (slideDistance1 > 0) {
                            tv_result.setText("滑移距离：" + slideDistance1 + " mm");
                        }
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    }
                    case 13:
                        hideProgressDialog();
                        tv_info.setText(LogModel.getMsg(msg));
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 15:
                        // tv_tip mirrors the whole infoSb log each time code 15 arrives.
                        tv_tip.setText("info : \n" + infoSb.toString());
                        break;
                    case 21:
                        brake_set.setVisibility(View.VISIBLE);
                        break;
                    case 22:
                        brake_set.setVisibility(View.GONE);
                        break;
                    case 30:
                        // Every poll posts code 30, so the lamp grid is rebuilt about ten times a
                        // second while polling.
                        refreshLamp();
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };


    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_brake;
    }

    @Override
    protected void initViews() {
        // Setup errors from the two init calls are only logged, so the screen can open partly
        // wired.
        super.initViews();
        try {
            initView();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**Y15BrakeActivity", e);
        }
    }

    /**
     * Pull-to-refresh reruns prepare on a new thread, then asks the main handler to stop the
     * spinner 100 ms later.
     */
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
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

    @Override
    protected void initEvents() {
        super.initEvents();
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });
        initTitle(getString(R.string.brake_test));
        setTitle(null, handler);
        // Starts after 1 s and fires every 100 ms for the life of the activity; the task checks
        // isStop itself, so it idles until a run starts.
        timer = new Timer();
        timer.schedule(timerTask, 1000, 100);
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                disposeMore();
            }
        });

        // initThread must run before the next line, which sends code 0 to childHandler so that
        // prepare runs off the main thread.
        initThread();
        //启动子线程并执行准备
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    /**
     * Hides the brake-set button, keeps polling paused, calls startRead and selectItem4, then
     * keeps characters 6–8 of the 0x8004CD reply as liftType, which refreshLamp uses to choose how
     * many BKSW lamps to draw. Errors are only logged, and isStop ends true in every case.
     */
    private void prepare() {
        handler.sendMessage(handler.obtainMessage(22));
        try {
            isStop = true;
            startRead(handler);

            FunctionModel.selectItem4(mContext);
            // d4CD：81-两组抱闸；82-三组抱闸；83-四组抱闸
            liftType = Y15RW.readAddr(0x8004CD, 1);
            liftType = liftType.substring(6, 8);
            LogModel.i("YT**Y15BrakeActivity", "d4CD," + liftType);
        } catch (Exception e) {
            LogModel.printEx("YT**Y15BrakeActivity", e);
        } finally {
            isStop = true;
        }
    }


    /**
     * While a run is active, each tick reads bData plus the eight-character position and
     * switch-status fields. It then asks the main thread to redraw the lamps and runs disposeBrake
     * on the timer thread. A read error stops polling and is reported with code 8.
     */
    final TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (!isStop) {
                try {
                    bData = Y15RW.readAddr(0x407900, 10);
                    brakePosition = Y15RW.readAddr(0x4071BA, 4).substring(6, 14);

                    // 每个字节对应一组 BKSW，01 表示动作
                    switchStatus = Y15RW.readAddr(0x402426, 5).substring(6, 14);
                    handler.sendMessage(handler.obtainMessage(30));

                    disposeBrake();
                } catch (Exception e) {
                    isStop = true;
                    handler.sendMessage(handler.obtainMessage(8, e.toString()));
                }
            }
        }
    };

    private int index = 0;

    /**
     * Taken on the first "00" poll after step1, and only if brakeFlag is "00" on that poll;
     * otherwise it keeps its earlier value, since nothing resets it between runs.
     */
    private long midValue;  //第二次抱闸动作

    /**
     * Per-poll state machine on bData offset 8. "81" first sets step1 and isEnter. "00" after
     * step1 sets step2 and may capture midValue. A later "81" sets step3. For example, the
     * sequence 81, 81, 00, 81, 00 gives step1 on the first poll, step2 on the third and step3 on
     * the fourth. The end check runs on "00" polls once the timeout has passed.
     */
    private void disposeBrake() {
        try {
            LogModel.i("YT**Y15BrakeActivity", "7901:" + bData.substring(8, 18));
            // brakeFlag is only refreshed after entry; before that it keeps whatever value it last
            // had, which can come from an earlier run.
            if (isEnter) {
                brakeFlag = Y15RW.readAddr(0x4039B4, 2);
                brakeFlag = brakeFlag.substring(6, 8);
                LogModel.i("YT**Y15BrakeActivity", "db4," + brakeFlag);
                LogModel.i("YT**Y15BrakeActivity", "dBA," + brakePosition);
            }
            if (bData.startsWith("00", 8)) {
                LogModel.i("YT**Y15BrakeActivity", "00:" + step1 + step2 + step3);
                if (step1) {
                    if (step2) {
                        LogModel.i("YT**Y15BrakeActivity", "a2:" + bData.substring(8, 18));
                    } else {
                        LogModel.i("YT**Y15BrakeActivity", "a1:" + bData.substring(8, 18));
                        if ("00".equals(brakeFlag)) {
                            midValue = Long.parseLong(brakePosition, 16) / 8192;
                            infoSb.append("\nM," + bData.substring(8, 18));
                            String info = (midValue - initialValue) + " mm";
                            infoSb.append("\n" + brakePosition);
                            infoSb.append("," + midValue);
                            handler.sendMessage(handler.obtainMessage(15));

                            LogModel.i("YT**Y15BrakeActivity", "a12ba:" + midValue);
                        }

                        step2 = true;
                    }
                }
                if (isEnter) {
                    // The 8 s window counts from the last startTime reset, and this check only
                    // runs on polls that report "00".
                    if (System.currentTimeMillis() - startTime > 8000) {
                        isStop = true;
                        LogModel.i("YT**Y15BrakeActivity", "bData," + bData);
                        // A non-"00" code at offset 14 ends the run with brake_lowest. Otherwise
                        // "00" at offset 16 is a pass, and any other value leads to the code read
                        // at 0x40399F.
                        if (!bData.startsWith("00", 14)) {
                            handler.sendMessage(handler.obtainMessage(12, getString(R.string.brake_lowest)));
                            return;
                        }
                        if (bData.startsWith("00", 16)) {
                            handler.sendMessage(handler.obtainMessage(12, getString(R.string.brake_test) + " - OK"));
                        } else {
                            String ra = Y15RW.readAddr(0x40399F, 3);
                            ra = ra.substring(6, 8);
                            LogModel.i("YT**Y15BrakeActivity", "d9F," + ra);
                            int code;
                            // Characters 6–8 of that reply pick the message: "2A" gives the
                            // brake-not-released text, "1A" the micro-switch text, and anything
                            // else reports OK.
                            switch (ra) {
                                case "2A":
                                    code = 1;
                                    break;
                                case "1A":
                                    code = 0;
                                    break;
                                default:
                                    code = -1;
                            }
                            String msg;
                            switch (code) {
                                case 0:
                                    msg = "抱闸侦测时微动开关动作异常：查看每组抱闸接线是否单独分开，每组的抱闸电源线是否和BKSW对应";
                                    break;
                                case 1:
                                    msg = "抱闸侦测时闸未松开：查看每组抱闸接线是否正常，每次侦测时是否有一组抱闸打开";
                                    break;
                                default:
                                    msg = getString(R.string.brake_test) + " -- OK";
                            }
                            handler.sendMessage(handler.obtainMessage(12, msg));
                        }
                    }
                } else {
                    // Before entry, the controller has 7 s from the button press to report "81" at
                    // offset 8; otherwise polling stops and code 13 shows the entry-failure text.
                    long MAX_TIME_PREPARE = 7000L;
                    if (System.currentTimeMillis() - startTime > MAX_TIME_PREPARE) {
                        isStop = true;
                        handler.sendMessage(handler.obtainMessage(13, getString(R.string.brake_test) + "进入失败" + getString(R.string.check_retry)));
                    }
                }
            } else if (bData.startsWith("81", 8)) {
                LogModel.i("YT**Y15BrakeActivity", "81:" + step1 + step2 + step3);
                // A second "81" after the return to "00" marks the second brake action. Once step3
                // is true, the block below no longer resets startTime, so the end-of-test clock
                // stops being pushed back.
                if (step1 && step2) {
                    index = 0;
                    step3 = true;
                    LogModel.i("YT**Y15BrakeActivity", "3:" + bData.substring(8, 18));
                }
                // While step3 is false, every "81" poll restarts startTime, so the 8 s window
                // counts from the last such poll.
                if (!step3) {
                    LogModel.i("YT**Y15BrakeActivity", "1:" + bData.substring(8, 18));
                    step1 = true;
                    isEnter = true;
                    startTime = System.currentTimeMillis();
                }
            }
            // Distances are differences of truncated positions. For example, initialValue 30,
            // midValue 33 and current 35 give slideDistance1 = 3 and slideDistance2 = 2. Without
            // step3, only the first distance is updated.
            if ("00".equals(brakeFlag)) {
                long ba = Long.parseLong(brakePosition, 16) / 8192;
                LogModel.i("YT**Y15BrakeActivity", "12ba:" + ba);
                if (step3) {
                    slideDistance1 = midValue - initialValue;
                    slideDistance2 = ba - midValue;
                } else {
                    slideDistance1 = midValue - initialValue;
                }
            }
        } catch (Exception e) {
            // Any read or parse error, such as a bData too short for substring, stops polling and
            // is reported with code 8.
            isStop = true;
            handler.sendMessage(handler.obtainMessage(8, e.toString()));
        }
    }

    /**
     * Records the tapped button's text with RecordLog, then dispatches by view id. The cast relies
     * on this listener being set only on the two Buttons in initView.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        Button bt = (Button) v;
        RecordLog.record(mContext, new RecordLog("Y15BrakeA", bt.getText().toString(), LOG_TAG));
        switch (v.getId()) {
            case R.id.brake_test:
                // Each run starts a fresh log and clears the old result on the main thread before
                // the controller work moves to a background thread.
                infoSb = new StringBuilder();
                tv_result.setText("");
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            step1 = false;
                            step2 = false;
                            step3 = false;
                            startRead(handler);

                            String ra = Y15RW.readAddr(0x407900, 10);
                            // The run only starts if characters 6–8 of the 0x407900 reply are
                            // "81"; otherwise brake_error_01 is shown and polling stays off.
                            if (!ra.startsWith("81", 6)) {
                                handler.sendMessage(handler.obtainMessage(8, getString(R.string.brake_error_01)));
                                return;
                            }

                            handler.sendMessage(handler.obtainMessage(1));

                            // Start position: characters 6–14 of the 0x4071BA reply, parsed as hex
                            // and divided by 8192, the same scale used for midValue and the
                            // current position.
                            ra = Y15RW.readAddr(0x4071BA, 4);
                            String t = ra.substring(6, 14);
                            LogModel.i("YT**Y15BrakeActivity", "1dBA:" + t);
                            initialValue = Long.parseLong(t, 16) / 8192;

                            // 写入抱闸侦测控制字
                            Y15RW.writeAddr(0x407910, 4, "8000FFFF");
                            infoSb.append("S," + t);
                            infoSb.append("," + initialValue);
                            handler.sendMessage(handler.obtainMessage(15));

                            // isStop is cleared last, after isEnter and startTime are set, so the
                            // first poll starts from the entry phase with a fresh clock.
                            isEnter = false;
                            index = 0;
                            startTime = System.currentTimeMillis();
                            isStop = false;
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(8, e.toString()));
                        }
                    }
                }.start();
                break;
            case R.id.brake_set:
                Bundle bundle = new Bundle();
                bundle.putString("tag", "1");
                BrakeSetActivity.jump(mContext, bundle);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // Returning to this screen pauses polling; a new press of the test button is needed to
        // poll again.
        isStop = true;
        super.onResume();
    }

    private DialogList dialogList;
    private List itemList3;

    /**
     * Reads the item list on the calling thread, then on the main thread replaces any list dialog
     * already open. Choosing an item passes its name to Y15Dialog.jumpA and closes this screen.
     */
    private void disposeMore() {
        try {
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.adjustment_y15))
                            .setList(y15Dialog.getListItemA(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    y15Dialog.jumpA(name);
                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }
                                    finish();
                                }
                            }).create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15BrakeActivity", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key behaves like the toolbar back: it opens Y15AllowActivity, finishes
        // this screen and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15AllowActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the Y15 brake test activity.
     *
     * @param context The context to start the activity from.
     */
    public static void jump(Context context) {
        final Intent intent = new Intent(context, Y15BrakeActivity.class);
        context.startActivity(intent);
    }

    /**
     * Wires both buttons to this listener. brake_set starts hidden, and only codes 21 and 22
     * change its visibility. tv_hint is filled with the operator's steps.
     */
    private void initView() {
        Button brake_test = findViewById(R.id.brake_test);
        brake_test.setOnClickListener(this);

        tv_info = findViewById(R.id.tv_info);
        tv_result = findViewById(R.id.tv_result);
        tv_tip = findViewById(R.id.tv_tip);

        brake_set = findViewById(R.id.brake_set);
        brake_set.setVisibility(View.GONE);
        brake_set.setOnClickListener(this);
        gv_lamp = findViewById(R.id.gv_lamp);

        TextView tv_hint = findViewById(R.id.tv_hint);
        StringBuilder hint = new StringBuilder();
        hint.append("1、电梯停于非最高阶，确认轿厢无人，层轿门已关闭。");
        hint.append("\n");
        hint.append("2、点击").append(getString(R.string.brake_test)).append("按钮，开始自动侦测。");
        hint.append("\n3、测试成功后恢复电梯。");
        tv_hint.setText(hint.toString());
    }

    /**
     * Background looper that serves code 0 by running prepare. Returning false lets Handler's own
     * handleMessage run as well, and Handler's base handleMessage is empty.
     */
    private void initThread() {
        //子线程
        thread = new HandlerThread("thread");
        thread.start();
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            LogModel.i("YT**Y15BrakeActivity", "0");
                            prepare();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * liftType "81" shows BKSW1–2, "82" adds BKSW3 and "83" adds BKSW4; any other value gives an
     * empty grid. Each lamp reads the next two characters of switchStatus, green for "01" and grey
     * otherwise. For example, "01000100" with "83" gives green, grey, green, grey.
     */
    private void refreshLamp() {
        List<Map<String, Object>> data1 = new ArrayList<>();
//        d4CD：81-两组抱闸；82-三组抱闸；83-四组抱闸
        if ("81".equals(liftType) || "82".equals(liftType) || ("83".equals(liftType))) {
            Map<String, Object> map = new HashMap<>();
            map.put("txt", "BKSW1");
            switch (switchStatus.substring(0, 2)) {
                case "01":
                    map.put("img", R.drawable.green);
                    break;
                default:
                    map.put("img", R.drawable.grey);

            }
            data1.add(map);

            map = new HashMap<>();
            map.put("txt", "BKSW2");
            switch (switchStatus.substring(2, 4)) {
                case "01":
                    map.put("img", R.drawable.green);
                    break;
                default:
                    map.put("img", R.drawable.grey);

            }
            data1.add(map);
        }
        if ("82".equals(liftType) || ("83".equals(liftType))) {
            Map<String, Object> map = new HashMap<>();
            map.put("txt", "BKSW3");
            switch (switchStatus.substring(4, 6)) {
                case "01":
                    map.put("img", R.drawable.green);
                    break;
                default:
                    map.put("img", R.drawable.grey);

            }
            data1.add(map);
        }
        if ("83".equals(liftType)) {
            Map<String, Object> map = new HashMap<>();
            map.put("txt", "BKSW4");
            switch (switchStatus.substring(6, 8)) {
                case "01":
                    map.put("img", R.drawable.green);
                    break;
                default:
                    map.put("img", R.drawable.grey);

            }
            data1.add(map);
        }

        SimpleAdapter sa_power = new SimpleAdapter(mContext, data1, R.layout.list_item_light,
                new String[]{"txt", "img"},
                new int[]{R.id.tv, R.id.iv});
        gv_lamp.setAdapter(sa_power);
    }

    /**
     * Quits the background looper, pauses polling and cancels the timer, then nulls the timer
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (thread != null) {
            thread.quit();
        }
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

}
