/*
 * Runs a low-speed test screen against a controller reached through Y15RW. A Timer thread reads a
 * 16-byte block every 100 ms and passes it to the main-thread handler, which redraws the lamps,
 * floor, load and buttons from it. Button presses become message codes for a background
 * HandlerThread, which does the controller writes so the UI thread never blocks on I/O. The shared
 * flag isRun pauses polling while prepare or setTest run their own sequences. initEvents starts
 * the timer, creates the worker thread and queues the first prepare step; onDestroy quits the
 * thread and cancels the timer.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;
import com.fenvoto.mpua.run.Y15OverhaulActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.UserGridView;

/**
 * scs对重安全钳低速试验
 */
public class SCSTestWeightLowSpdGDActivity extends LocalY15Activity implements View.OnClickListener {
    private Button bt_up, bt_down, bt_start, bt_cancel, bt_test;
    private UserGridView gv_lamp;
    private ImageView allow;//紧急电动操作许可
    private TextView tv_info, floorText, load, acd;//轿厢位置，轿厢负载，ACD模拟量
    private TextView tv_msg;
    private LinearLayout lnTest;
    //Handler
    private Handler childHandler;
    //定时器
    private Timer timer;
    //HandlerThread
    private HandlerThread handlerThread;
    /**
     * Filled by prepare from the hex characters at positions 6 to 10 of its reply, so "0032" there
     * gives 50.
     */
    private int speed;
    //是否继续运行标志
    private boolean isStop, isRun;
    /**
     * Latest reply as a hex string, written by the timer thread and by setTest and parsed by
     * character position in refreshView on the main thread.
     */
    private String data;
    /**
     * Set in refreshView from bit 7 of the byte at characters 8 to 10; setTest refuses to start
     * while it is false.
     */
    private boolean emergencyDriveOn = false;
    private String d4Code;
    private int headFlr = 0;
    /**
     * Main-thread dispatcher: 1 redraws from data, 61 and 62 show and hide the progress dialog, 80
     * shows a dialog and 90 a long toast; the isFinishing check drops messages that arrive after
     * the screen is closing.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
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
    //定时读取数据
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (isRun) {
                try {
                    data = Y15RW.readAddr(0x2001C290L, 0x10);
                    LogModel.i("YT**Y15SingleBrakeGDActivity", "data:" + data);
                    // Views may only be touched on the main thread, so the redraw is requested
                    // through handler rather than done here.
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15SingleBrakeGDActivity", e);
                }
            }
        }
    };

    public static void jump(Context context) {
        Intent intent = new Intent(context, SCSTestWeightLowSpdGDActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_scs_cagehigh_gd;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        disposeTitle();
        initSwipe();
    }

    /**
     * Pull-to-refresh reruns prepare on the worker thread; the spinner is stopped 100 ms later
     * through the main-looper handler, because the worker may not touch views.
     */
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                childHandler.post(new Runnable() {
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
                });
            }
        });
        final ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Refresh is allowed only at the top of the scroll view, so scrolling back
                        // up inside it is not taken as a pull-to-refresh.
                        srl.setEnabled(scrollView.getScrollY() == 0);
                    }
                });
    }

    private void initView() {//控件
        tv_info = findViewById(R.id.tv_info);
        tv_msg = findViewById(R.id.tv_msg);
        acd = findViewById(R.id.tv_acd);
        load = findViewById(R.id.tv_load);
        floorText = findViewById(R.id.tv_fl);
        bt_up = findViewById(R.id.bt_up);
        bt_down = findViewById(R.id.bt_down);
        bt_start = findViewById(R.id.bt_start);
        bt_cancel = findViewById(R.id.bt_cancel);
        gv_lamp = findViewById(R.id.gv_lamp);
        allow = findViewById(R.id.iv_ero);
        lnTest = findViewById(R.id.lnTest);

        bt_test = findViewById(R.id.bt_test);
        initListener();
        // The cancel button starts enabled; later redraws switch it on or off from the status
        // bits.
        bt_cancel.setEnabled(true);
        StyleUtils.changeButton(bt_cancel, 0);
    }

    private void initListener() {
        bt_start.setOnClickListener(this);
        bt_up.setOnClickListener(this);
        bt_down.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
        bt_test.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // The four controller buttons only queue a code for the worker thread (1 start, 21, 22 and
        // 23 writes), so clicks never block the UI; the test button is handled right here.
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
            case R.id.bt_test:
                isStop = true;
                Intent intent = new Intent(this, Y15OverhaulActivity.class);
                // Passes 0x04 as the callPage extra to the next screen.
                intent.putExtra("callPage", 0x04);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        timer = new Timer();
        // First run after 1000 ms, then every 100 ms.
        timer.schedule(task, 1000, 100);
        initThread();
        // Must follow initThread, which creates childHandler; code 0 runs prepare once at startup.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    //标题
    private void disposeTitle() {
        initTitle("对重安全钳低速试验");
        setTitle(null, handler);
        // The title-bar back button opens Y15AllowActivity, while the hardware back key in
        // onKeyDown opens SCSTestMainActivity.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });
    }

    /**
     * A single HandlerThread runs every controller request one at a time, in the order it was
     * queued, so start, up, down and cancel never overlap.
     */
    private void initThread() {
        handlerThread = new HandlerThread("brake");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Queued messages are skipped once the activity is finishing.
                if (isFinishing()) return false;
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            setTest();
                            break;
                        case 21:
                            // Up and down write different 4-byte values to the same address.
                            Y15RW.writeAddr(0x407230L, 0x04, "8004FFFF");
                            break;
                        case 22:
                            Y15RW.writeAddr(0x407230L, 0x04, "8002FFFF");
                            break;
                        case 23:
                            Y15RW.writeAddr(0x2001C2A0L, 0x06, "810500030000");
                            // Holds the worker for 100 ms before the next queued message runs.
                            Thread.sleep(100);
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15SingleBrakeGDActivity", e);
                    // Any controller failure is logged and shown to the user as a long toast.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }
    
    //准备数据
    private void prepare() {
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
        try {
            // Pausing the timer keeps its reads from interleaving with this sequence; the finally
            // block turns polling back on and hides the dialog even if a read throws.
            isRun = false;
            startRead(handler);
            Thread.sleep(100);
            // Each reply is parsed from character 6 onward; here the two characters at 6 to 8 are
            // kept as text.
            d4Code = Y15RW.readAddr(0x8004CDL, 0x1).substring(6, 8);
            LogModel.i("YT**Y15SingleBrakeGDActivity", "d4CD," + d4Code);
            speed = Integer.parseInt(Y15RW.readAddr(0x8002A0L, 0x2).substring(6, 10), 16);
            // Four hex characters from position 6 become an int, so "0010" gives 16.
            headFlr = Integer.parseInt(Y15RW.readAddr(0x40713EL, 0x03).substring(6, 10), 16);
            Y15Model.getNumY15();
            Y15RW.writeAddr(0x2001C2A0L, 0x04, "CCCC8004");
            // show sets a TextView, so it is posted to the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15SingleBrakeGDActivity", e);
        } finally {
            isRun = true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    //开始测试
    private void setTest() {
        // Runs on the worker thread when start is pressed. A thrown Exception carries its message
        // into a dialog through code 80, where e.toString() prefixes it with the exception class
        // name.
        try {
            isRun = false;
            // Checked first, so nothing is written unless emergency drive mode was on at the last
            // redraw.
            if (!emergencyDriveOn) {
                throw new Exception("请切入紧急电动模式");
            }
            Y15RW.initReadY15();
            Thread.sleep(100);
            Y15RW.initPDA();
            // Reads the floor shown on screen; if it is empty or not a number, parseInt throws and
            // that error ends up in the dialog too.
            if (1 != Integer.parseInt(floorText.getText().toString())) {
                throw new Exception("请将电梯呼叫到最下阶");
            }
            // Two writes, each followed by a 100 ms pause.
            Y15RW.writeAddr(0x2001C2A0L, 0x06, "800000000000");
            Thread.sleep(100);
            Y15RW.writeAddr(0x2001C2A0L, 0x04, "CCCC8105");
            Thread.sleep(100);
            // One immediate read and redraw, so the screen reflects the new state without waiting
            // for the next timer tick.
            data = Y15RW.readAddr(0x2001C290L, 0x10);
            LogModel.i("YT**Y15SingleBrakeGDActivity", "002 temp:" + data);
            handler.sendMessage(handler.obtainMessage(1));
            Thread.sleep(200);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            isRun = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes polling when the screen comes back to the foreground.
        isRun = true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key is consumed here, so the default back behaviour never runs.
            SCSTestMainActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRun = false;
        if (handlerThread != null) {
            // quit drops any messages still queued for the worker.
            handlerThread.quit();
        }
        if (timer != null) {
            timer.cancel();
            // Nulled after cancel, since a cancelled Timer cannot schedule again.
            timer = null;
        }
    }

    /**
     * Sets the fixed step-by-step instructions for the operator.
     */
    private void show() {
        String info;
        info = "1、确认限速器、安全钳电气安全开关有效，电梯空载位于最下阶，切入紧急电动；\n"
                + "2、点击“测定开始”后，请按MPU ERORUN+EROUP按钮，电梯以“紧急电动”模式上行，到达检修速度5s后，请动作对重限速器机械装置;\n"
                + "3、轿厢停止后，请持续按压，直到打滑。\n"
                + "4、查看限速器、安全钳开关断开，抱闸处于打开状态，点击“测试完成”，系统退出测试模式。\n"
                + "5、切离紧急电动，电梯自动救出至平层，电梯恢复正常。";
        tv_info.setText(info);
    }

    /**
     * Track how long the value read at characters 30 to 34 has stayed at or above the threshold,
     * so the reminder toast appears once per stretch.
     */
    private boolean isEroRun = false;
    private long eroTime = 0;
    private boolean isToast = false;

    /**
     * Redraws everything from data by fixed hex positions: characters 8 to 10 give the emergency
     * bit, 22 to 24 the floor, 24 to 26 the load, 26 to 28 the raw ACD text and 30 to 34 the
     * running value.
     */
    private void refreshView() {
        emergencyDriveOn = StringUtils.isBitV1(Integer.parseInt(data.substring(8, 10), 16), 7);
        if (emergencyDriveOn) {
            allow.setImageResource(R.drawable.check_right);
        } else {
            allow.setImageResource(R.drawable.check_wrong);
        }
        acd.setText(data.substring(26, 28));
        load.setText(String.valueOf(Integer.parseInt(data.substring(24, 26), 16)));
        floorText.setText(String.valueOf(Integer.parseInt(data.substring(22, 24), 16)));
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;
        // Characters 8 to 12 form a 16-bit lamp word: "0301" gives 0x0301, with bits 0, 8 and 9
        // set, so FML, 15B and BKSW1 show green and the rest grey.
        int ls = Integer.parseInt(data.substring(8, 12), 16);
        map = new HashMap<String, Object>();
        map.put("txt", "FML");
        if (NumberUtils.isBitV1(ls, 0))//判断位数
            map.put("img", R.drawable.green);
        else
            map.put("img", R.drawable.grey);
        list.add(map);//添加进list
        map = new HashMap<String, Object>();
        map.put("txt", "15B");
        if (NumberUtils.isBitV1(ls, 8))//判断位数
            map.put("img", R.drawable.green);
        else
            map.put("img", R.drawable.grey);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("txt", "BKSW2");
        if (NumberUtils.isBitV1(ls, 10))//判断位数
            map.put("img", R.drawable.green);
        else
            map.put("img", R.drawable.grey);
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("txt", "BKSW1");
        if (NumberUtils.isBitV1(ls, 9))//判断位数
            map.put("img", R.drawable.green);
        else
            map.put("img", R.drawable.grey);
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("txt", "50BC");
        if (NumberUtils.isBitV1(ls, 11))//判断位数
            map.put("img", R.drawable.green);
        else
            map.put("img", R.drawable.grey);
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("txt", "99G");
        if (NumberUtils.isBitV1(ls, 12))//判断位数
            map.put("img", R.drawable.green);
        else
            map.put("img", R.drawable.grey);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("txt", "GOV");
        if (NumberUtils.isBitV1(ls, 13))//判断位数
            map.put("img", R.drawable.green);
        else
            map.put("img", R.drawable.grey);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("txt", "SCS");
        if (NumberUtils.isBitV1(ls, 14))//判断位数
            map.put("img", R.drawable.green);
        else
            map.put("img", R.drawable.grey);
        list.add(map);
        // A new adapter is built on every redraw, about every 100 ms, with each map's txt and img
        // bound to R.id.tv and R.id.iv.
        SimpleAdapter simpleAdapter = new SimpleAdapter(mContext, list, R.layout.list_item_light,
                new String[]{"txt", "img"},
                new int[]{R.id.tv, R.id.iv});
        gv_lamp.setAdapter(simpleAdapter);
        // Start is enabled only on floor 1 with emergency drive on; bit 6 of the byte at
        // characters 6 to 8 picks style 12 over 11.
        if (1 == Integer.parseInt(floorText.getText().toString()) && emergencyDriveOn) {
            bt_start.setEnabled(true);
            if (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 6)) {
                StyleUtils.changeButton(bt_start, 12);
            } else {
                StyleUtils.changeButton(bt_start, 11);
            }
        } else {
            bt_start.setEnabled(false);
            StyleUtils.changeButton(bt_start, 0);
        }
        // The int is compared with 55.0/15, about 3.67, so any value of 4 or more counts: the
        // first such read sets eroTime, and once 5 s have passed the reminder toast is shown once.
        if (Integer.parseInt(data.substring(30, 34), 16) >= 55.0 / 15) {
            if (!isEroRun) {
                isEroRun = true;
                eroTime = System.currentTimeMillis();
            } else if ((System.currentTimeMillis() - eroTime) / 1000 >= 5 && !isToast) {
                Toast.makeText(mContext, "请动作限速器机械装置", Toast.LENGTH_LONG).show();
                isToast = true;
            }
        } else {
            // Falling below the threshold resets the timer and the toast flag, so the next stretch
            // can show the toast again.
            isEroRun = false;
            eroTime = 0;
            isToast = false;
        }
        // Bit 5 or bit 6 of the byte at characters 6 to 8 turns cancel into an enabled "测试完成"
        // button; otherwise it is disabled and labelled "取消".
        if (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 5) || (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 6))) {
            bt_cancel.setEnabled(true);
            StyleUtils.changeButton(bt_cancel, 11);
            bt_cancel.setText("测试完成");
        } else {
            bt_cancel.setEnabled(false);
            StyleUtils.changeButton(bt_cancel, 0);
            bt_cancel.setText("取消");
        }
    }
}
