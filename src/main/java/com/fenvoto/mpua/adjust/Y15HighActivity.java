/*
 * Drives the floor-height learning screen for a Y15 controller. A background HandlerThread does
 * the blocking register reads and writes, and a Timer polls the status block every 500 ms. Results
 * go to the main-looper handler, which updates views and dialogs. The shared ifRun flag pauses the
 * poller while prepare() or a learning step owns the link. Learning runs in this order:
 * learnHigh() checks preconditions, learnHigh1() issues the start commands and sets isMode, and
 * disposeHigh() on each poll watches the run-mode code until it sets isOver.
 */
package com.fenvoto.mpua.adjust;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.SurveyHighActivity;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.ets.ETSGuideActivity;
import com.fenvoto.mpua.fault.FaultCurrentActivity;
import com.fenvoto.mpua.models.ACDInfo;
import com.fenvoto.mpua.models.HighModel;
import com.fenvoto.mpua.models.MFCInfo;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;
import com.garrilin.view.dialog.DialogList;
import com.garrilin.view.dialog.DialogWait;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.activity.PhotoActivity;

/**
 * Besides the views, the fields hold the values prepare() reads (sdsAmount, configWord,
 * floorIndex, sdsHlan, hSds1, hSds2) and the learning state shared between the worker thread, the
 * timer thread and the main thread.
 */
public class Y15HighActivity extends LocalY15Activity implements View.OnClickListener {
    private static final String TAG = "YT**Y15HighActivity";
    private String acd_info, title, floor, position, way;
    private TextView currentf, currentposition;
    private ImageView iv_way;
    private TextView mfctitle, runmode, tv_show;
    private Timer timer;
    private Handler childHandler;
    private HandlerThread handlerThread;
    private MFCInfo mfcInfo;
    private ACDInfo acdInfo;
    private ImageView iv_sw1, iv_sds, iv_fire, iv_dls, iv_cls;
    // 阶高
    private Button bt_adjust, bt_test, bt_ets_guide, bt_survey;
    private boolean dip_sw, sds_sw, fire_sw, cls_sw, dls_sw;
    private boolean isMode, isOver;
    private int hSds1, hSds2, sdsAmount, floorIndex, configWord;
    private boolean b_sds1, b_sds2;
    private LinearLayout linearDip, ll_led, ll_sds_hlan, ll_sds1, ll_sds2;
    private ImageView iv_sds_hlan, iv_sds1, iv_sds2;
    private DialogWait pd;
    private List itemList3;
    private DialogList dialogList;
    private String sdsHlan, lamp;
    private ListView lv_lamp;
    /**
     * True lets the timer task poll. It is cleared while prepare(), a learning step, the pause
     * state or an open sub-screen needs the link left alone, and set again when they finish.
     */
    private boolean ifRun = true;// 是否在获取数据

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_high;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            // Keeps the screen on so the display is not switched off during a long learning run.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            initView();
            initListener();
            // If any view lookup throws, the exception is only logged, and the later set-up steps
            // in this block are skipped.
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    private void initSwipe() {
        // 下拉刷新
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        // 设置刷新显示的颜色
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);// 设置圆圈的大小，SwipeRefreshLayout为我们提供了两种尺寸供我们选择，一种是DEFAULT,另一种是DEFAULT_LARGE
        srl.setProgressViewEndTarget(true, 400);// 设置圆圈第一次出现的位置
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The re-read runs on the worker thread so the blocking reads in prepare() stay
                // off the UI thread. The spinner is stopped 100 ms after prepare() returns.
                childHandler.post(new Runnable() {
                    public void run() {
                        prepare();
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
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                disposeMore();
            }
        });
        initTitle(getString(R.string.floor_high));
        setTitle(null, handler);
        // The worker thread must exist before message 1 is sent and before the swipe or button
        // listeners post to childHandler.
        initThread();
        // Message 1 on the worker runs prepare(), which loads the configuration that the later
        // steps depend on.
        childHandler.sendMessage(childHandler.obtainMessage(1));
        // 定时
        timer = new Timer();
        // The first poll comes 2 s after start, then one every 500 ms. Each poll does nothing
        // while ifRun is false.
        timer.schedule(task, 2000, 500);// 定时读取数据
    }

    /**
     * Builds the lamp list from the 8-hex-char lamp string that the timer fills. Characters 2–4
     * hold the ULS and DLS bits, 4–6 the SDS up bits and 6–8 the SDS down bits. sdsAmount must
     * already be set by prepare().
     */
    private void setLamp() {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map;

        // Parses one hex byte; for example "06" gives 6, so bits 1 and 2 are set and both ULS and
        // DLS show green.
        int ls = Integer.parseInt(lamp.substring(2, 4), 16);
        // uls
        map = new HashMap<>();
        map.put("txt", "ULS");
        if (Y15Model.isBitV1(ls, 2)) {
            map.put("img", R.drawable.green);
        } else {
            map.put("img", R.drawable.grey);
        }
        list.add(map);
        // sds up
        int sds_u = Integer.parseInt(lamp.substring(4, 6), 16);
        // Up switches are read from the top bit downward. With sdsAmount 2 and a byte of 0xC0,
        // bits 7 and 6 are set, so SDS1U and SDS2U are green.
        for (int i = 0; i < sdsAmount; i++) {
            map = new HashMap<>();
            map.put("txt", "SDS" + (i + 1) + "U");
            if (Y15Model.isBitV1(sds_u, 7 - i)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);
        }
        // sds dn
        int sds_d = Integer.parseInt(lamp.substring(6, 8), 16);
        // Down switches are listed from the highest number down. SDS i reads bit i−1, so with
        // sdsAmount 2 the rows are SDS2D (bit 1) and then SDS1D (bit 0).
        for (int i = sdsAmount; i > 0; i--) {
            map = new HashMap<>();
            map.put("txt", "SDS" + i + "D");
            if (Y15Model.isBitV1(sds_d, i - 1)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);
        }
        // dls
        map = new HashMap<>();
        map.put("txt", "DLS");
        if (Y15Model.isBitV1(ls, 1)) {
            map.put("img", R.drawable.green);
        } else {
            map.put("img", R.drawable.grey);
        }
        list.add(map);

        SimpleAdapter simpleAdapter = new SimpleAdapter(this, list, R.layout.list_item_light,
                new String[]{"txt", "img"}, new int[]{R.id.tv, R.id.iv});
        // A new adapter is built on each call, so the list is rebuilt on every poll.
        lv_lamp.setAdapter(simpleAdapter);
    }

    /**
     * 更多 *
     */
    private void disposeMore() {
        try {
            // The item list is read on the calling thread. Only the dialog work is posted to the
            // main looper.
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any dialog already showing is closed first, so repeated taps on "more" leave
                    // just one list open.
                    if (dialogList != null) dialogList.cancel();
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.adjustment_y15))
                            .setList(y15Dialog.getListItemA(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    RecordLog.record(mContext, new RecordLog("Y15HighA", name, LOG_TAG));
                                    y15Dialog.jumpA(name);
                                    if (dialogList != null) dialogList.cancel();
                                    // After jumping to the chosen screen, this activity finishes
                                    // itself.
                                    finish();
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always finishes the activity; it does not step back through any dialog or
            // learning state.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 跳转到 *
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15HighActivity.class);
        context.startActivity(intent);
    }

    private void initThread() {
        // Single worker thread. Messages are handled one at a time, so two learning requests
        // cannot overlap on this thread.
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // 创建工作线程Handler
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 1:
                            prepare();
                            break;
                        case 11:
                            /* 学习阶高 */
                            ifRun = false;
                            handler.sendMessage(handler.obtainMessage(31));
                            try {
                                learnHigh();
                            } catch (Exception e) {
                                LogModel.printEx(TAG, e);
                                handler.sendMessage(handler.obtainMessage(80, e.toString()));
                            } finally {
                                ifRun = true;
                            }
                            break;
                        case 12:
                            // Message 12 skips the precondition checks in learnHigh() and goes
                            // straight to the command sequence.
                            ifRun = false;
                            handler.sendMessage(handler.obtainMessage(31));
                            try {
                                learnHigh1();
                            } catch (Exception e) {
                                LogModel.printEx(TAG, e);
                                handler.sendMessage(handler.obtainMessage(80, e.toString()));
                            } finally {
                                ifRun = true;
                            }
                            break;
                        case 13:
                            // 阶高修改
                            ifRun = false;
                            handler.sendMessage(handler.obtainMessage(31));
                            try {
                                sdsSet();
                                learnHigh1();//阶高2
                            } catch (Exception e) {
                                LogModel.printEx(TAG, e);
                                handler.sendMessage(handler.obtainMessage(80, e.toString()));
                            } finally {
                                ifRun = true;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets the message fall through to Handler's default handling,
                // which does nothing here.
                return false;
            }
        });
    }

    private void prepare() {
        // Message 1 refreshes the views with whatever values the fields hold before the reads
        // below.
        handler.sendMessage(handler.obtainMessage(1));
        String rData;
        try {
            ifRun = false;
            acdInfo = new ACDInfo(mContext);
            mfcInfo = new MFCInfo(mContext);
            // New ACDInfo and MFCInfo lookups are built on each prepare. disposeHigh() uses them
            // to turn codes into text, so a poll that comes before this point throws inside those
            // lookups and shows the exception text instead.
            startRead(handler);
            // In each reply the first six characters are skipped and the next two are taken as one
            // hex byte; "03" would set sdsAmount to 3.
            sdsAmount = Integer.parseInt(Y15RW.readAddr(4223299L, 1).substring(6, 8), 16);//数量
            rData = Y15RW.readAddr(4223264L, 195);
            // configWord is the four hex characters at offset 86. Bit 8 is read as the APS case
            // and bit 11 shows the ETS guide button.
            configWord = Integer.parseInt(rData.substring(86, 90), 16);
            floorIndex = Integer.parseInt(rData.substring(68, 70), 16);
            //魔兰 SDS 配置
            String data1 = Y15RW.readAddr(8389991L, 3);
            // sdsHlan is kept as the raw two-character string and compared with "81" elsewhere.
            // hSds1 and hSds2 are the unit numbers shown in the wiring screens; 0 means the row
            // stays hidden.
            sdsHlan = data1.substring(6, 8);
            LogModel.i(TAG, "sdsHlan," + sdsHlan);
            hSds1 = Integer.parseInt(data1.substring(8, 10), 16);
            hSds2 = Integer.parseInt(data1.substring(10, 12), 16);
            TimeUnit.MILLISECONDS.sleep(100);//100ms停顿
            // Message 23 applies the configuration just read to the ETS button and the SDS rows.
            handler.sendMessage(handler.obtainMessage(23));//检查魔兰模式显示
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            ifRun = true;
        }
    }

    private void initView() {
        tv_show = findViewById(R.id.tv_show);
        bt_adjust = findViewById(R.id.bt_adjust);
        bt_test = findViewById(R.id.bt_test);
        bt_ets_guide = findViewById(R.id.bt_ets_guide);
        runmode = findViewById(R.id.y12runmodee);
        mfctitle = findViewById(R.id.y12mfctitle);
        currentf = findViewById(R.id.y12currentfloor);
        currentposition = findViewById(R.id.y12currentposition);
        iv_way = findViewById(R.id.iv_way);
        iv_sw1 = findViewById(R.id.iv_sw1);
        iv_sds = findViewById(R.id.iv_sds);
        iv_fire = findViewById(R.id.iv_fire);
        iv_dls = findViewById(R.id.iv_dls);
        iv_cls = findViewById(R.id.iv_cls);
        bt_survey = findViewById(R.id.bt_survey);
        ll_led = findViewById(R.id.ll_led);
        linearDip = findViewById(R.id.linearDip);
        // Chip type 0x20 hides the DIP switch row. The same check changes the test-button dialog
        // in onClick.
        if (MyApplication.getInstance().getChipType() == 0x20) {
            linearDip.setVisibility(View.GONE);
        }
        // 魔兰 SDS
        iv_sds_hlan = findViewById(R.id.iv_sds_hlan);
        iv_sds1 = findViewById(R.id.iv_sds1);
        iv_sds2 = findViewById(R.id.iv_sds2);
        lv_lamp = findViewById(R.id.lv_lamp);
        ll_sds_hlan = findViewById(R.id.ll_sds_hlan);
        ll_sds1 = findViewById(R.id.ll_sds1);
        ll_sds2 = findViewById(R.id.ll_sds2);
        //接线 显示  PhotoActivity
        ll_sds1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PhotoActivity.class);
                intent.putExtra("title", "SDS 1接线图面");
                intent.putExtra("info", "下减速开关1接在外呼" + hSds1 + "号机");
                intent.putExtra("imageResource", R.drawable.hlan_sds);
                startActivity(intent);
            }
        });
        ll_sds2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PhotoActivity.class);
                intent.putExtra("title", "SDS 2接线图面");
                intent.putExtra("info", "下减速开关2接在外呼" + hSds2 + "号机");
                intent.putExtra("imageResource", R.drawable.hlan_sds);
                startActivity(intent);
            }
        });
    }

    private void initListener() {
        bt_adjust.setOnClickListener(this); //校正
        bt_test.setOnClickListener(this); //调试
        bt_ets_guide.setOnClickListener(this);
        bt_survey.setOnClickListener(this);
    }

    /**
     * Set on entry to onClick and cleared in its finally block. A second click that comes in while
     * it is set only shows a "retry later" toast.
     */
    private volatile boolean running = false;
    private boolean isNormalFloor = false;

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        if (running) {
            Toast.makeText(mContext, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
            return;
        }
        running = true;
        try {
            // Each view wired to this listener is a Button, so the cast gets its label for the log
            // record.
            Button bt = (Button) v;
            String msg = bt.getText().toString();
            RecordLog.record(mContext, new RecordLog("Y15HighA", msg, LOG_TAG));
            switch (v.getId()) {
                case R.id.bt_adjust:
                    // Polling stops while the fault screen is open. onResume() turns it back on
                    // when this screen comes back.
                    ifRun = false;
                    Intent it = new Intent(mContext, FaultCurrentActivity.class);
                    startActivity(it);
                    break;
                case R.id.bt_survey:
                    startActivity(new Intent(mContext, SurveyHighActivity.class));
                    break;
                case R.id.bt_test:
                    String t1, i1;
                    boolean isAps = false;
                    // When configWord bit 8 is set (APS), the dialog offers only cancel.
                    // Otherwise, except on chip 0x20, the negative button opens the sensor-brand
                    // selection screen instead of cancelling.
                    if (Y15Model.isBitV1(configWord, 8)) {
                        t1 = "确定要阶高测定吗？";
                        i1 = getString(R.string.cancel);
                        isAps = true;
                    } else {
                        if (MyApplication.getInstance().getChipType() == 0x20) {
                            t1 = "确定要阶高测定吗？";
                            i1 = getString(R.string.cancel);
                        } else {
                            t1 = "平层感应器厂商品牌已选择\n确定要阶高测定吗？";
                            i1 = "选择厂商";
                        }
                    }

                    // A copy of isAps that the anonymous listener can capture.
                    boolean finalIsAps = isAps;
                    DialogInfo dialogInfo = new DialogInfo.Builder(mContext)
                            .setMessage(t1)
                            .setPositive(getString(R.string.confirm))
                            .setNegative(i1)
                            .addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View view) {
                                    // Confirming queues message 11 on the worker, which runs
                                    // learnHigh() with its precondition checks.
                                    childHandler.sendMessage(childHandler.obtainMessage(11));//阶高测定
                                }

                                @Override
                                public void clickNegative(View view) {
                                    if (!finalIsAps && MyApplication.getInstance().getChipType() != 0x20) {
                                        Y15Level1Activity.jump(mContext);
                                    }
                                }
                            })
                            .create();
                    dialogInfo.show();
                    dialogInfo.setSize(mContext);
                    break;
                case R.id.bt_ets_guide:
                    ifRun = false;
                    bt_ets_guide.setBackgroundResource(R.drawable.btn_shape_open);
                    Intent intent = new Intent(mContext, ETSGuideActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            running = false;
        }
    }

    private long sTime;
    private boolean is04 = false;

    /**
     * Checks the elevator's state before learning. Each failed check sends message 32 with a
     * reason and returns without writing anything. If every check passes, it calls learnHigh1().
     */
    private void learnHigh() throws Exception {
        // Clears the flags from any earlier run, so disposeHigh() does not act on stale completion
        // or 04-timing state.
        isMode = false;
        isOver = false;
        is04 = false;
        startRead(handler);
        // The per-unit link check runs only when the SDS configuration read in prepare() equals
        // "81".
        if ("81".equals(sdsHlan)) {
            try {
                String d8C = Y15RW.readAddr(4200332L, 4).substring(6, 14);
                // Eight hex characters are parsed as an int. A value above 7FFFFFFF throws, which
                // ends in the catch below and reports the exception text.
                long temp8C = Integer.parseInt(d8C, 16);

                // hSds1 is 1-based, so unit 1 tests bit 0 and unit 5 tests bit 4. A value of 0
                // skips the check.
                if (hSds1 != 0 && NumberUtils.isBitV1(temp8C, hSds1 - 1)) {
                    b_sds1 = false;
                    handler.sendMessage(handler.obtainMessage(32, getString(R.string.cannot_learn_high) + "\nSDS 1设定号机与MPU间通讯异常"));
                    return;
                }
                b_sds1 = true;

                if (hSds2 != 0 && NumberUtils.isBitV1(temp8C, hSds2 - 1)) {
                    b_sds2 = false;
                    handler.sendMessage(handler.obtainMessage(32, getString(R.string.cannot_learn_high) + "\nSDS 2设定号机与MPU间通讯异常"));
                    return;
                }
                b_sds2 = true;

            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(32, getString(R.string.cannot_learn_high) + "\n" + e.toString()));
                return;
            } finally {
                // Message 41 runs in every case here, including the early returns, so the SDS
                // status icons are refreshed after any attempt.
                handler.sendMessage(handler.obtainMessage(41));
            }
        }

        String bE6 = Y15RW.readAddr(4223718L, 2).substring(6, 8);
        int e6 = Integer.parseInt(bE6, 16);
        LogModel.i(TAG, "e6:" + e6);

        String data48 = Y15RW.readAddr(4223304L, 1);
        int temp48 = Integer.parseInt(data48.substring(6, 8), 16);
        LogModel.i(TAG, "48:" + temp48);

        // The D48 low bit picks which meaning bits 5 and 6 of e6 carry, so the same bit gives
        // different failure texts on APS and non-APS installs.
        if (NumberUtils.isBitV1(temp48, 0)) {// D48最低位为1 APS
            if (NumberUtils.isBitV1(e6, 5)) {
                handler.sendMessage(handler.obtainMessage(32, getString(R.string.cannot_learn_high) + "\nAPS通讯断线"));
                return;
            } else if (NumberUtils.isBitV1(e6, 6)) {
                handler.sendMessage(handler.obtainMessage(32, getString(R.string.cannot_learn_high) + "\n请离开平层位置后再操作"));
                return;
            }
        } else {
            if (NumberUtils.isBitV1(e6, 5)) {
                handler.sendMessage(handler.obtainMessage(32, getString(R.string.cannot_learn_high) + "\n请慢车运行，驶离SDS1D后重试"));
                return;
            } else if (NumberUtils.isBitV1(e6, 6)) {
                handler.sendMessage(handler.obtainMessage(32, getString(R.string.cannot_learn_high) + "\n下面的SDS异常入力，请排查后重试"));
                return;
            }
        }

        // Bit 7 of e6 blocks learning in both branches.
        if (NumberUtils.isBitV1(e6, 7)) {
            handler.sendMessage(handler.obtainMessage(32, getString(R.string.cannot_learn_high) + "\nFML不入力"));
            return;
        }

        int D6;
        String bData = Y15RW.readAddr(4223696L, 32);
        // This read's result is not used; it is issued here just as it is after every status-block
        // read in this class.
        Y15RW.readAddr(4225635L, 1);
        D6 = Integer.parseInt(bData.substring(18, 20), 16);

        String acd = bData.substring(8, 10);
        String[] strings = new String[]{"01", "02", "03", "04", "05", "06"};
        // Learning is refused while the run-mode code is any of 01 to 06.
        if (Arrays.asList(strings).contains(acd)) {
            handler.sendMessage(handler.obtainMessage(32, "ACD " + acd + getString(R.string.cannot_learn_high)));
            return;
        }

        LogModel.i(TAG, "4:" + NumberUtils.isBitV1(D6, 4) + "7:" + Y15Model.isBitV1(D6, 7));

        // Fire-signal bit set means learning cannot start. The raw status byte is shown in
        // brackets in decimal.
        if (NumberUtils.isBitV1(D6, 4)) {
            // 消防信号
            handler.sendMessage(handler.obtainMessage(32, getString(R.string.fire_sw_failed) + "\t（" + D6 + "）"));
            return;
        }

        // Unlike the fire bit, bit 7 must be set, which refreshView() shows as the DIP switch
        // state.
        if (!NumberUtils.isBitV1(D6, 7)) {
            // 调试开关
            handler.sendMessage(handler.obtainMessage(32, getString(R.string.dip_sw1_failed) + "\t（" + D6 + "）"));
            return;
        }
        // 正式学习
        learnHigh1();
    }

    /**
     * Writes the start command, checks the status bits that would block learning, then writes the
     * learning command and sets isMode, which hands monitoring to disposeHigh() on the poller.
     * Each step waits after its write so the controller can update the status block before it is
     * read.
     */
    private void learnHigh1() throws Exception {
        String value = "FFFF";
        Thread.sleep(100);
        // First command, "8000" followed by FFFF. The 1 s pause afterwards lets the status bits
        // settle before D6 is read.
        Y15RW.writeAddr(4223712L, 4, "8000" + value);
        Thread.sleep(1000);
        String DC;
        int D6;
        String bData = Y15RW.readAddr(4223696L, 32);
        Y15RW.readAddr(4225635L, 1);
        D6 = Integer.parseInt(bData.substring(18, 20), 16);
        // 3:多段SDS下限不入力  ,5:多段SDS上端不入力
        LogModel.i(TAG, "3:" + Y15Model.isBitV1(D6, 3) + "5:" + Y15Model.isBitV1(D6, 5));

        if (Y15Model.isBitV1(D6, 3)) {
            // 提示下减速D信号号机不发出：
            DC = Y15RW.readAddr(4228119L, 3).substring(6, 8);
            int i17 = Integer.valueOf(DC, 16);
            DC = Y15RW.readAddr(4223425L, 2).substring(6, 8);
            int ic0 = Integer.valueOf(DC, 16);

            LogModel.i(TAG, "i17:" + i17 + ",ic0:" + ic0);
            int ix = 0;
            // ix ends up as one more than the highest set bit among the lowest i17 bits. With i17
            // = 4 and ic0 = 0x05, bits 0 and 2 are set, giving "SDS 3 D". If no bit is set, it
            // reports SDS 0.
            for (int j = 0; j < i17; j++) {
                if (Y15Model.isBitV1(ic0, j)) {
                    // SDS WchDown
                    ix = j + 1;
                }
            }
            handler.sendMessage(handler.obtainMessage(32, "SDS " + ix + " D 异常入力"));
            return;
        }
        if (Y15Model.isBitV1(D6, 5)) {
            // 提示下减速U信号号机不发出：
            DC = Y15RW.readAddr(4228119L, 3).substring(6, 8);
            int i17 = Integer.valueOf(DC, 16);
            DC = Y15RW.readAddr(4223424L, 2).substring(6, 8);
            int ic0 = Integer.valueOf(DC, 16);

            LogModel.i(TAG, "i17:" + i17 + ",ic0:" + ic0);
            int ix = 0;
            for (int j = 0; j < i17; j++) {
                if (Y15Model.isBitV1(ic0, j)) {
                    // SDS WchUp
                    ix = j + 1;
                }
            }
            handler.sendMessage(handler.obtainMessage(32, "SDS " + ix + " U 异常入力"));
            return;
        }

        // 学习阶高
        Thread.sleep(5000);
        bData = Y15RW.readAddr(4223696L, 32);
        Y15RW.readAddr(4225635L, 1);
        D6 = Integer.parseInt(bData.substring(18, 20), 16);
        // 1:DLU信号不入力    6:CLU信号不入
        LogModel.i(TAG, "1:" + Y15Model.isBitV1(D6, 1) + "6:" + Y15Model.isBitV1(D6, 6));
        // The LED panel stays visible when a DLS or CLS check below fails, and is hidden again
        // only when both pass.
        handler.sendMessage(handler.obtainMessage(21));//显示阶高
        // DLS
        if (Y15Model.isBitV1(D6, 1)) {
            // These flags are shared with disposeHigh(), which overwrites them on the next poll.
            dls_sw = true;
            // DLS提前信号未打开
            handler.sendMessage(handler.obtainMessage(32, getString(R.string.dls_off) + "\t（" + D6 + "）"));
            return;
        } else {
            dls_sw = false;
        }

        // CLS
        if (!Y15Model.isBitV1(D6, 6)) {
            cls_sw = true;
            // 停靠开关未打开
            handler.sendMessage(handler.obtainMessage(32, getString(R.string.cls_off) + "\t（" + D6 + "）"));
            return;
        } else {
            cls_sw = false;
        }
        handler.sendMessage(handler.obtainMessage(22));//隐藏阶高

        // Learning goes on only when the four characters at offset 30 read "FFFF". Any other value
        // is reported as a learning failure, which offers the survey screen.
        String mode_1 = bData.substring(30, 34);
        LogModel.i(TAG, "mode_1:" + mode_1);
        if ("FFFF".equals(mode_1)) {
            Thread.sleep(100);
            // Second command, "8001" followed by FFFF. From here the poller's disposeHigh()
            // decides success or failure.
            Y15RW.writeAddr(4223712L, 4, "8001" + value);
            isMode = true;
            // Message 35 swaps the wait dialog for a "measuring" one and turns polling back on, so
            // disposeHigh() can follow the run.
            handler.sendMessage(handler.obtainMessage(35));
        } else {
            // 阶高学习异常
            handler.sendMessage(handler.obtainMessage(33, getString(R.string.high_learn) + getString(R.string.failed)));
        }
    }

    /**
     * 下减速开关插/拔
     * 主键显示
     *
     * @throws Exception 异常
     */
    private void sdsSet() throws Exception {
        // FC is the byte at character offset 50 of the status block. Bits 3 and 4 each trigger
        // their own two-write sequence, and both run when both bits are set.
        String data = Y15RW.readAddr(4223696L, 32);
        int FC = Integer.parseInt(data.substring(50, 52), 16);
        String d92 = Y15RW.readAddr(4226450L, 4);
        if (Y15Model.isBitV1(FC, 3)) {
            //sds3S
            LogCollect.collectLog(MyApplication.getContext(), "0038", LOG_TAG, "sds3S," + FC + "," + data + "," + d92);
            String d4 = d92.substring(10, 14);
            // Each sequence writes a mode word, waits 1 s, then writes a value taken from d92:
            // characters 10–14 for bit 3 and 6–10 for bit 4.
            Y15RW.writeAddr(4223712L, 4, "80130002");
            Thread.sleep(1000);
            Y15RW.writeAddr(4223712L, 4, "8011" + d4);
        }
        if (Y15Model.isBitV1(FC, 4)) {
            //sds4S
            LogCollect.collectLog(MyApplication.getContext(), "0038", LOG_TAG, "sds4S," + FC + "," + data + "," + d92);
            String d2 = d92.substring(6, 10);
            Y15RW.writeAddr(4223712L, 4, "80120002");
            Thread.sleep(1000);
            Y15RW.writeAddr(4223712L, 4, "8010" + d2);
        }
    }

    /**
     * 读取数据
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                if (ifRun) {
                    String bData = Y15RW.readAddr(4223696L, 32);
                    Y15RW.readAddr(4225635L, 2);
                    try {
                        disposeHigh(bData);
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    }
                    // The lamp field is shared with setLamp() on the main thread. Message 13
                    // rebuilds the lamp list from it.
                    lamp = Y15RW.readAddr(4223408L, 18).substring(34, 42);
                    handler.sendMessage(handler.obtainMessage(13));
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                // A read failure turns polling off. It stays off until a learning step's finally,
                // message 32 or 35, or onResume() sets ifRun again.
                ifRun = false;
                handler.sendMessage(handler.obtainMessage(80, e.toString()));
            }
        }
    };

    /**
     * Handler
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() are dropped, so no dialog is shown on a closing
            // activity.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 1:
                        refreshView();
                        break;
                    case 2:
                        // Message 2 marks all three switch flags and sets the test button to style
                        // 12, the same style used after failure or error.
                        dip_sw = true;
                        sds_sw = true;
                        fire_sw = true;
                        StyleUtils.changeButton(bt_test, 12);
                        break;
                    case 13:
                        setLamp();
                        break;
                    case 21:
                        ll_led.setVisibility(View.VISIBLE);
                        break;
                    case 22:
                        ll_led.setVisibility(View.INVISIBLE);
                        break;
                    case 23:
                        if (Y15Model.isBitV1(configWord, 11)) {
                            bt_ets_guide.setVisibility(View.VISIBLE);
                        } else {
                            bt_ets_guide.setVisibility(View.GONE);
                        }
                        //获取判定魔兰型号判定
                        if (sdsHlan != null && "81".equals(sdsHlan)) {
                            ll_sds_hlan.setVisibility(View.VISIBLE);
                            if (hSds1 != 0) ll_sds1.setVisibility(View.VISIBLE);
                            if (hSds2 != 0) ll_sds2.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 31:
                        // 请等待
                        ifRun = false;
                        // The test button changes style, and the wait dialog is placed at
                        // tv_show's window position with 0.7 alpha, over the screen.
                        StyleUtils.changeButton(bt_test, 10);
                        pd = new DialogWait.Builder(mContext)
                                .setMessage(getString(R.string.please_wait)).create();
                        pd.show();
                        pd.setSize(mContext); // 设置保存数据框位置
                        Window window = pd.getWindow();
                        if (window == null) throw new AssertionError();
                        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        WindowManager.LayoutParams lp1 = window.getAttributes();
                        int[] pos1 = new int[2];
                        tv_show.getLocationInWindow(pos1);
                        lp1.x = pos1[0];
                        lp1.y = pos1[1];
                        lp1.alpha = 0.7f; // 设置透明度
                        window.setAttributes(lp1);
                        break;
                    case 32:
                        // 阶高测定失败
                        if (pd != null) pd.cancel();
                        // A failure turns polling back on so the live values keep updating after
                        // the dialog shows.
                        ifRun = true;
                        StyleUtils.changeButton(bt_test, 12);
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 33:
                        // 阶高学习异常
                        if (pd != null) pd.cancel();
                        StyleUtils.changeButton(bt_test, 12);
                        // Learning errors offer the survey screen as the positive action; cancel
                        // does nothing.
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), "调查", getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                Intent intent = new Intent(mContext, SurveyHighActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case 34:
                        // 阶高测定完了
                        if (pd != null) {
                            pd.cancel();
                        }
                        // Style 11 is used only for the completed state.
                        StyleUtils.changeButton(bt_test, 11);
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 35:
                        // 阶高测定中,请等待
                        if (pd != null) pd.cancel();
                        ifRun = true;
                        pd = new DialogWait.Builder(mContext)
                                .setMessage("阶高测定中,请等待...").create();
                        pd.show();
                        pd.setSize(mContext); // 设置保存数据框位置
                        Window window1 = pd.getWindow();
                        if (window1 == null) throw new AssertionError();
                        window1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        WindowManager.LayoutParams lp2 = window1.getAttributes();
                        int[] pos2 = new int[2];
                        // The measuring dialog is placed at the test button's position, unlike the
                        // first wait dialog, which uses tv_show.
                        bt_test.getLocationInWindow(pos2);
                        lp2.x = pos2[0];
                        lp2.y = pos2[1];
                        lp2.alpha = 0.7f; // 设置透明度
                        window1.setAttributes(lp2);
                        break;
                    case 36:
                        // 平层/微动确认
                        if (pd != null) pd.cancel();
                        StyleUtils.changeButton(bt_test, 12);
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), "否", "是", new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                // Positive ("否") reruns the command sequence only; negative ("是")
                                // first applies sdsSet(). Both run on the worker thread.
                                isNormalFloor = true;
                                childHandler.sendMessage(childHandler.obtainMessage(12));
                            }

                            @Override
                            public void clickNegative() {
                                childHandler.sendMessage(childHandler.obtainMessage(13));
                            }
                        });
                        break;
                    case 41:
                        refreshSds();
                        break;
                    case 80:
                        // 未知异常
                        if (pd != null) pd.cancel();
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    /**
     * Splits the status block by character offsets: 8 run mode, 12 unit, 16 direction, 18 status
     * bits, 20 floor, 22 position. It updates the display fields, and while learning is active it
     * also decides the outcome.
     */
    private void disposeHigh(String bData) throws Exception {
        // The floor byte is shown in decimal; "0A" becomes "10".
        floor = String.valueOf(Integer.valueOf(bData.substring(20, 22), 16));// 当前楼层
        position = bData.substring(22, 30);
        way = bData.substring(16, 18);
        String mfc = bData.substring(12, 14);// 设定号机
        String acd = bData.substring(8, 10);// 运行模式

        // Unit code "00" means no unit, so the title is cleared. A failed lookup shows the
        // exception text in place of the title.
        if (!"00".equals(mfc)) {
            try {
                title = mfcInfo.getUtil(mfc).getTitle();
            } catch (Exception e) {
                title = e.toString();
            }
        } else {
            title = "";
        }

        try {
            acd_info = acdInfo.getACD(acd);
        } catch (Exception e) {
            acd_info = e.toString();
        }

        int DC = Integer.parseInt(bData.substring(18, 20), 16);
        // Some bits are inverted here so that true means the condition in the state refreshView()
        // shows: bit 7 and bit 6 are clear, bit 4 and bit 1 are set, or bit 3 or bit 5 is set.
        boolean is_write_protect = Y15Model.isBitV1(DC, 0);
        fire_sw = Y15Model.isBitV1(DC, 4);
        dip_sw = !Y15Model.isBitV1(DC, 7);//位置开关
        sds_sw = Y15Model.isBitV1(DC, 3) || Y15Model.isBitV1(DC, 5);
        cls_sw = !Y15Model.isBitV1(DC, 6);
        dls_sw = Y15Model.isBitV1(DC, 1);

        String D17 = bData.substring(30, 34);
        String D18 = bData.substring(34, 38);

        LogModel.i(TAG, "mfc:" + mfc + ",acd:" + acd);
        // Outcome handling runs only between the second command (isMode) and the first final
        // result (isOver), so each result is reported once.
        if (isMode && !isOver) {
            //学习中
            LogModel.i(TAG, "is_write_protect:" + is_write_protect);
            if (is_write_protect) {
                // When bit 0 is set during learning, writeProtectAddr() is called on every poll in
                // which it stays set.
                Y15RW.writeProtectAddr();//保存至FlashROM
            }

            switch (acd) {
                case "33":
                    isOver = true;
                    // 阶高学习异常
                    handler.sendMessage(handler.obtainMessage(33, getString(R.string.high_learn) + getString(R.string.failed)));
                    break;
                case "37":
                    //阶高学习完了
                    String d = Y15RW.readAddr(8389661L, 2).substring(6, 8);
                    handler.sendMessage(handler.obtainMessage(90, getString(R.string.high_learn) + "--" + d));
                    if ("81".equals(d)) {
                        isOver = true;
                        if (Y15Model.isBitV1(configWord, 8)) {
                            //需要APS呼梯
                            clearAps();//异步处理
                        } else {
                            handler.sendMessage(handler.obtainMessage(34, getString(R.string.high_learn)
                                    + getString(R.string.successful)));
                        }
                    }
                    break;
                case "04":
                    //下减速开关 异常检查，不能只检测一次就判断异常
                    if (is04) {
                        if ((System.currentTimeMillis() - sTime) > 10 * 1000) {//10S
                            isOver = true;
                            handler.sendMessage(handler.obtainMessage(33, getString(R.string.high_learn) + getString(R.string.failed)));
                        }
                    } else {
                        sTime = System.currentTimeMillis();
                    }
                    is04 = true;
                    break;
                case "0F":
                case "34":
                case "35":
                    isOver = true;
                    handler.sendMessage(handler.obtainMessage(34, acd_info));
                    break;
                case "0D":
                case "0E":
                    // Codes 0D and 0E reset the 04 timer, so a later 04 starts a new 10 s window.
                    is04 = false;
                    break;
                default:
                    // For any other run-mode code, unit code 56 ends learning as failed.
                    if ("56".equals(mfc)) {
                        isOver = true;
                        handler.sendMessage(handler.obtainMessage(33, getString(R.string.high_learn) + getString(R.string.failed)));
                    }
                    break;
            }
        }
        // Every poll ends with a view refresh, whether or not learning is active.
        handler.sendMessage(handler.obtainMessage(1));
    }

    /**
     * 显示
     */
    private void refreshView() {
        LogModel.i(TAG, "floor," + floor);
        currentf.setText(floor);
        currentposition.setText(position);
        Y15Model.GetDirectImg(way, iv_way);
        mfctitle.setText(title);
        runmode.setText(acd_info);
        // The flags are negated before setMeet, so each icon shows whether its condition is met
        // rather than the raw bit.
        Y15Model.setMeet(!dip_sw, iv_sw1);
        Y15Model.setMeet(!sds_sw, iv_sds);
        Y15Model.setMeet(!fire_sw, iv_fire);
        Y15Model.setMeet(!cls_sw, iv_cls);
        Y15Model.setMeet(!dls_sw, iv_dls);
    }

    private void refreshSds() {
        // Shows all three SDS icons as met without reading any status. It is called after the
        // per-unit link check.
        Y15Model.setMeet(true, iv_sds_hlan);
        Y15Model.setMeet(true, iv_sds1);
        Y15Model.setMeet(true, iv_sds2);
    }

    /**
     * 生命
     */
    @Override
    public void onStart() {
        super.onStart();
        LogModel.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogModel.d(TAG, "onResume");
        // Resuming turns polling back on, including after returning from the fault or ETS screens
        // that turned it off.
        ifRun = true;
    }

    @Override
    public void onPause() {
        ifRun = false;
        super.onPause();
        LogModel.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogModel.d(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        // Polling is stopped and the timer cancelled before the worker thread quits, so no new
        // poll or message should follow. quit() drops messages still waiting on the worker.
        ifRun = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        super.onDestroy();
        LogModel.d(TAG, "onDestroy");
    }

    /**
     * Runs the APS scope clear on a new thread so the timer thread in disposeHigh() is not
     * blocked. Success (message 34) is reported only after this finishes.
     */
    private void clearAps() {

        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Gets the APS entries for the floor index read in prepare(), then clears
                    // them.
                    List<String> list = HighModel.getApsScope(floorIndex);
                    HighModel.clearApsScope(list);
                    if (!list.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //这里弹窗提示
                                String s = String.join(",", list);
                                DialogInfo dialog = new DialogInfo.Builder(mContext)
                                        .setMessage("APS电梯，" + s + " 阶调整值异常，已清零")
                                        .setPositive(getString(R.string.confirm))
                                        .setNegative(null)
                                        .addClick(new DialogInfo.ClickListener() {
                                            @Override
                                            public void clickPositive(View view) {
                                                // Success is shown only after the user confirms the
                                                // notice, so the two dialogs never appear together.
                                                handler.sendMessage(handler.obtainMessage(34, getString(R.string.high_learn)
                                                        + getString(R.string.successful)));
                                            }

                                            @Override
                                            public void clickNegative(View view) {

                                            }
                                        })
                                        .create();
                                dialog.show();  //弹出需要的dialog
                                dialog.setSize(mContext);  //显示弹出对话框的size，当有按钮时需要设置
                            }
                        });
                    } else {
                        handler.sendMessage(handler.obtainMessage(34, getString(R.string.high_learn)
                                + getString(R.string.successful)));
                    }
                } catch (Exception e) {
                    // A failure here shows only a toast. No message 34 is sent, so the measuring
                    // dialog stays open.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }.start();

    }
}
