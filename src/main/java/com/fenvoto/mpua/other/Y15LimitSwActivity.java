/*
 * Runs an elevator limit-switch test screen that talks to a controller through Y15RW reads and
 * writes of hex strings. Two timers start in initEvents. One polls an 18-unit status block into
 * `data` and has the main-thread `handler` redraw the floor, position, doors, direction and lamp
 * list. The other counts seconds while a test runs. All controller work that can block runs on the
 * `childHandler` thread, which takes integer message codes. Starting a test calls limitDn or
 * limitUp, which drive the car in maintenance mode through several phases, then read the measured
 * switch value and show how far it is from the target range. The UI thread and the worker share
 * `data`, `canRead`, `isStart`, `runWay` and `proMax`.
 */
package com.fenvoto.mpua.other;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.ACDInfo;
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CircleProgressBar;
import zaltafen.yt.widget.CustomDialog;

/**
 * The screen has two handlers. `handler` runs on the main looper and only touches views.
 * `childHandler` runs on a HandlerThread and does every blocking controller call, so a test
 * sequence never stalls the UI.
 */
public class Y15LimitSwActivity extends LocalY15Activity implements View.OnClickListener {

    private static final String TAG = "YT**Y15LimitSwActivity";

    /**
     * Guards the poll task so it skips a tick while an earlier read is still running. The finally
     * block clears it even when the read throws. Because the field is static, every instance of
     * this screen shares it.
     */
    private static volatile boolean _running = false;

    private ImageView dir;
    private ImageView iv_f;
    private ImageView iv_b;
    private LinearLayout ll_test;

    private TextView tv_floor;
    private TextView tv_position;
    private TextView tv_acd;
    private ListView lv_lamp;
    private Button bt_overhaul;

    private HandlerThread handlerThread;

    private Button bt_start, bt_stop;

    private TextView tv_info;
    private TextView tv_adjust;

    private CircleProgressBar cp_bar;
    private TextView tv_time;
    private TextView tv_tip;
    /**
     * Whole seconds since the current run started, counted by timerTask while isTime is true.
     * limitDn and limitUp reset it to 0.
     */
    private int timeWait;
    private Timer timer;
    private Timer timer1;
    /**
     * Set true when a test run starts and false when it ends or fails. It gates the seconds
     * counter shown in tv_time.
     */
    private boolean isTime = false;
    /**
     * Time limits in seconds that are copied into proMax. shortWait covers leaving the first
     * slowdown switch, and longWait covers reaching the direction limit and hitting the final
     * limit.
     */
    private final int shortWait = 20;
    private final int longWait = 50;

    /**
     * Current time limit that checkTime compares elapsed seconds against. It is also the maximum
     * of the progress ring, set through message 31.
     */
    private int proMax;

    /**
     * Target range for the measured switch value, filled in by prepare. A zero in value, valueMax
     * or valueMin means prepare has not matched a case, so limitDn and limitUp call prepare again
     * before running.
     */
    private int valueMax, valueMin;
    private int value;
    private LinearLayout ll_call;
    private Button bt_callD;
    private Button bt_callU;
    private TextView tv_show;

    //计时
    final TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (isTime) {
                timeWait++;
                handler.sendMessage(handler.obtainMessage(11, timeWait));
            }
        }
    };

    //定时读取状态
    final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                if (!_running) {
                    _running = true;
                    if (canRead) {
                        // Writes the same `data` field the test loops write, so refreshView shows
                        // whichever read finished last.
                        data = Y15RW.readAddr(statusAddr, statusLen);
                        handler.sendMessage(handler.obtainMessage(1));
                    }
                }
            } catch (Exception e) {
                LogModel.i(TAG, e.toString() + System.currentTimeMillis());
            } finally {
                // Cleared in finally so that one failed read does not block every later poll.
                _running = false;
            }
        }
    };


    @Override
    protected int getContentViewId() {
        return R.layout.activity_limit_sw;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initListener();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15OtherActivity.jump(mContext);
                Y15LimitSwActivity.this.finish();
            }
        });
        try {
            initTitle(getString(R.string.limit_switch_test));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        // Clears the FLS flag. setLamp sets it to 1 or 2 later when the first up or down slowdown
        // lamp lights.
        new SharedFlag(this).setFLS(0);
        initThread();
        String s = "电梯自动运行中，如发生未知异常或感知危险，请立即拍急停制停电梯！！！";
        tv_info.setText(s);
        // Code 10 runs prepare on the worker thread, which loads the SDS count and the target
        // range.
        childHandler.sendMessage(childHandler.obtainMessage(10));
        timer = new Timer();
        timer.schedule(task, 500, 10);
        timer1 = new Timer();
        timer1.schedule(timerTask, 1000, 1000);
    }

    /**
     * 物理按键回调---返回键响应
     *
     * @param keyCode
     * @param event
     * @return true上层allview不再响应这次点击
     * false 上层全部可以响应这次点击
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15OtherActivity.jump(mContext);
            Y15LimitSwActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads `data` as a hex string at fixed character offsets: 6-10 maintenance flag, 12-14 ACD
     * code, 16-18 direction, 20-22 floor, 22-24 and 24-26 door states, 26-34 position and 34-42
     * lamp bytes. A string shorter than 46 characters leaves the views unchanged. For example,
     * "0A" at 20-22 is shown as floor 10.
     */
    private void refreshView() {
        try {
            String getall = data;
            if (getall == null || getall.length() < 46) return;
            String floor = String.valueOf(Integer.parseInt(getall.substring(20, 22), 16));
            String pos = getall.substring(26, 34);
            lamp = getall.substring(34, 42);
            // Created lazily in case a poll result arrives before prepare has built it.
            if (acdInfo == null) acdInfo = new ACDInfo(this);
            String ACDC = acdInfo.getACD(getall.substring(12, 14));
            // When the ACD lookup returns null, the previous text stays on screen.
            if (ACDC != null)
                acd_info = ACDC;
            tv_floor.setText(floor + "");
            tv_position.setText(pos + "");
            Y15Model.GetDoorImg(getall.substring(22, 24), iv_f);
            Y15Model.GetDoorImg(getall.substring(24, 26), iv_b);
            Y15Model.GetDirectImg(getall.substring(16, 18), dir);
            setLamp();
            tv_acd.setText(acd_info);
            String over = getall.substring(6, 10);
            // Status characters 6-10 equal to "FFFF" are shown as maintenance on, and any other
            // value as off.
            if (over.equals("FFFF")) bt_overhaul.setText(getString(R.string.maintain_on));
            else bt_overhaul.setText(getString(R.string.maintain_off));
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    private String acd_info;
    /**
     * d48 and d9f hold the raw byte text read in prepare. They are echoed into tv_tip and are null
     * until they have been read.
     */
    private String lamp, d48, d9f;

    /**
     * The radio group picks the test direction. rb_dn sets runWay 1 (lower limit) and rb_up sets
     * runWay 2 (upper limit), and each shows the test panel. Any other id leaves the panel and the
     * adjust text hidden and runWay unchanged.
     */
    private void initListener() {
        RadioGroup rg = findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                LogModel.i(TAG, "size" + i);
                ll_test.setVisibility(View.GONE);
                tv_adjust.setVisibility(View.GONE);
                switch (i) {
                    case R.id.rb_dn:
                        runWay = 1;
                        ll_test.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rb_up:
                        runWay = 2;
                        ll_test.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * 初始化子线程
     */
    private void initThread() {
        handlerThread = new HandlerThread("brake");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Once the activity is finishing, queued work other than stop (2) is dropped
                // rather than sent to the controller.
                if (Y15LimitSwActivity.this.isFinishing() && message.what != 2)
                    return false;
                try {
                    switch (message.what) {
                        case 1:
                            // doDrc(1) runs before each test and doDrc(0) runs on stop, so the
                            // 0x407280 write is switched on and off around a run.
                            doDrc(1);
                            switch (runWay) {
                                case 1:
                                    limitDn();
                                    break;
                                case 2:
                                    limitUp();
                                    break;
                            }
                            break;
                        case 2:
                            doDrc(0);
                            stop();
                            break;
                        case 10:
                            prepare();
                            break;
                        case 11:
                            disposeOverHaul();
                            break;
                        case 3:
                            readFLS();
                            break;
                        case 21:
                            // Codes 21 and 22 come from bt_up1 and bt_down1 and write fixed 4-unit
                            // values to 0x407230.
                            Y15RW.writeAddr(0x407230L, 4, "8004FFFF");
                            break;
                        case 22:
                            Y15RW.writeAddr(0x407230L, 4, "8002FFFF");
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    // Any exception from a step, including the precondition messages thrown by
                    // step1, reaches the user as an alert dialog through message 80.
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }
                return false;
            }
        });
    }

    private void initView() {
        tv_floor = findViewById(R.id.tv_floor);
        tv_position = findViewById(R.id.tv_position);
        tv_acd = findViewById(R.id.tv_acd);
        dir = findViewById(R.id.y12crtdir);
        iv_f = findViewById(R.id.y12crtfordoor);
        iv_b = findViewById(R.id.y12crtbackdoor);
        lv_lamp = findViewById(R.id.lv_lamp);
        bt_overhaul = findViewById(R.id.bt_overhaul);
        bt_overhaul.setOnClickListener(this);
        bt_start = findViewById(R.id.bt_start);
        bt_start.setOnClickListener(this);
        bt_stop = findViewById(R.id.bt_stop);
        bt_stop.setOnClickListener(this);
        tv_adjust = findViewById(R.id.tv_adjust);
        tv_info = findViewById(R.id.tv_info);
        Button bt_read = findViewById(R.id.bt_read);
        bt_read.setOnClickListener(this);
        ll_test = findViewById(R.id.ll_test);
        ll_test.setVisibility(View.GONE);
        ll_call = findViewById(R.id.ll_call);
        // The call-button row is always shown, regardless of the selected test direction.
        ll_call.setVisibility(View.VISIBLE);
        bt_callU = findViewById(R.id.bt_up1);
        bt_callD = findViewById(R.id.bt_down1);
        bt_callU.setOnClickListener(this);
        bt_callD.setOnClickListener(this);
        tv_time = findViewById(R.id.tv_time);
        tv_tip = findViewById(R.id.tv_tip);
        tv_show = findViewById(R.id.tv_show);
        cp_bar = findViewById(R.id.cp_bar);
    }

    /**
     * Defaults to 1, the lower-limit test, until the radio group picks a direction.
     */
    private int runWay = 1;

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_overhaul:
                childHandler.sendMessage(childHandler.obtainMessage(11));
                break;
            case R.id.bt_read:
                childHandler.sendMessage(childHandler.obtainMessage(3));
                break;
            case R.id.bt_up1:
                childHandler.sendMessage(childHandler.obtainMessage(21));
                break;
            case R.id.bt_down1:
                childHandler.sendMessage(childHandler.obtainMessage(22));
                break;
            case R.id.bt_start:
                tv_adjust.setVisibility(View.GONE);
                // Message 15 restyles the start button, and message 13 with an empty string clears
                // the phase text before the run is queued.
                handler.sendMessage(handler.obtainMessage(15, ""));
                handler.sendMessage(handler.obtainMessage(13, ""));
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_stop:
                // Clearing isStart on the UI thread ends the running test loop at its next
                // condition check. It does not interrupt a controller call that is already in
                // progress.
                isStart = false;
                canRead = true;
                handler.sendMessage(handler.obtainMessage(13, ""));
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
        }
    }

    /**
     * Waits 1 s, then writes "80000000" to overhaulAddr and stores the status block read back in
     * `data`. This is the same value disposeOverHaul writes to turn maintenance off.
     */
    private void stop() throws Exception {
        LogModel.i(TAG, "isStart:" + isStart);
        TimeUnit.SECONDS.sleep(1);
        data = Y15RW.overhaulRW(overhaulAddr, "80000000", statusAddr, 18);
    }

    /**
     * Latest status hex string. It is written by the poll task and the worker thread and read by
     * refreshView on the main thread.
     */
    private String data = "";

    //维修操作
    private void disposeOverHaul() throws Exception {
        data = Y15RW.readAddr(statusAddr, 18);
        if ("FFFF".equals(data.substring(6, 10))) {
            String order = "80000000";
            Y15RW.overhaulRW(overhaulAddr, order, statusAddr, 18);
            Thread.sleep(200);
        } else {
            String order = "8000FFFF";
            Y15RW.overhaulRW(overhaulAddr, order, statusAddr, 18);
            Thread.sleep(200);
        }
        handler.sendMessage(handler.obtainMessage(1));
    }


    private final long overhaulAddr = 0x4071D0L;
    private final long statusAddr = 0x4071B0L;
    private final int statusLen = 18;

    /**
     * Loads the per-controller settings. The SDS count comes from characters 6-10 of the 0x407142
     * read, parsed as hex. If bit 0 of the 0x407148 byte is set, the target is 120 (115..125).
     * Otherwise the 0x80109F byte picks 30 (20..40), 80 (70..90) or 130 (120..140). Any other byte
     * leaves the range unchanged, which is zero on first use. The values are echoed to tv_tip
     * through message 12.
     */
    private void prepare() throws Exception {
        String mfg = Y15Model.getNumY15();
        setTitle(mfg, handler);
        acdInfo = new ACDInfo(this);
        String data = Y15RW.readAddr(0x407142L, 2);
        sdsAmount = Integer.parseInt(data.substring(6, 10), 16);
        LogModel.i(TAG, "sdsAmount:" + sdsAmount);
        d48 = Y15RW.readAddr(0x407148L, 1).substring(6, 8);
        int temp48 = Integer.parseInt(d48, 16);
        LogModel.i(TAG, "48:" + temp48);
        // d9f is read only in the else branch, so when bit 0 is set the tip text shows "null" for
        // it.
        if (Y15Model.isBitV1(temp48, 0)) {
            value = 120;
            valueMax = 125;
            valueMin = 115;
        } else {
            d9f = Y15RW.readAddr(0x80109FL, 1).substring(6, 8);
            int tempV = Integer.parseInt(d9f, 16);
            switch (tempV) {
                case 0x0A:
                    value = 30;
                    valueMax = 40;
                    valueMin = 20;
                    break;
                case 0x1E:
                    value = 80;
                    valueMax = 90;
                    valueMin = 70;
                    break;
                case 0x28:
                    value = 130;
                    valueMax = 140;
                    valueMin = 120;
                    break;
            }
        }
        LogModel.i(TAG, value + "," + valueMax + "," + valueMin);
        handler.sendMessage(handler.obtainMessage(12, d48 + "," + d9f + "," + valueMax + "," + valueMin));
    }

    /**
     * Preconditions for a run, where any failure throws a message for the user. Flag 1 requires
     * the floor byte to be "01". Flag 2 requires it to equal the total-floor byte at 68-70 of the
     * 195-unit block. The ACD code must be "33" or "37". Maintenance is switched on if it is not
     * already. After 1 s the ACD must read "05".
     */
    private void step1(int flag) throws Exception {
        String d20 = Y15RW.readAddr(0x407120L, 195);
        String floor = d20.substring(12, 14);
        String total_floor = d20.substring(68, 70);
        switch (flag) {
            case 1:
                if (!floor.equals("01"))
                    throw new Exception("请确认电梯停于最低阶后，重试");
                break;
            case 2:
                if (!floor.equals(total_floor))
                    throw new Exception("请确认电梯停于最高阶后，重试");
                break;
        }
        data = Y15RW.readAddr(statusAddr, statusLen);
        String acd = data.substring(12, 14);
        LogModel.i(TAG, "acd:" + acd);
        if (!("33".equals(acd) || "37".equals(acd)))
            throw new Exception("ACD " + acd + "，请确认电梯正常后，重试-01");
        //维护
        data = Y15RW.readAddr(statusAddr, statusLen);
        LogModel.i(TAG, "data:" + data);
        if (!"FFFF".equals(data.substring(6, 10))) {
            data = Y15RW.overhaulRW(overhaulAddr, "8000FFFF", statusAddr, 18);
        }
        // The 1 s wait gives the maintenance write time to take effect before the ACD is checked
        // for "05".
        TimeUnit.SECONDS.sleep(1);
        data = Y15RW.readAddr(statusAddr, statusLen);
        String acd1 = data.substring(12, 14);
        if (!"05".equals(acd1))
            throw new Exception("ACD " + acd1 + "，请确认电梯正常后，重试-02");
    }

    /**
     * Elapsed whole seconds are sent as message 32 to fill the progress ring. The method throws
     * once they exceed proMax. Because of integer division, with proMax 20 a run at 20.9 s gives
     * 20 and continues, and the run fails only from 21 s.
     */
    private void checkTime(long startTime, int flag) throws Exception {
        int v = (int) ((System.currentTimeMillis() - startTime) / 1000);
        handler.sendMessage(handler.obtainMessage(32, v));
        if (v > proMax) {
            switch (flag) {
                case 1:
                    // Flag 1 is the phase of leaving the first slowdown switch, so the message
                    // names the D or U switch according to runWay.
                    if (runWay == 1) throw new Exception("未脱离SDS1D");
                    else throw new Exception("未脱离SDS1U");
                case 2:
                    throw new Exception("未撞极限");
            }
        }
    }

    /**
     * Lower-limit test on the worker thread. It confirms the car is at the lowest floor, drives up
     * until SDS1D clears, drives down until DLS sets, runs a verification write, then keeps
     * driving down until the 0x402C52 byte reads "00". canRead is false throughout so only this
     * loop talks to the controller. Both the normal path and the Throwable path restore polling,
     * stop the counter and reset the button, and the Throwable path rethrows to the handler.
     */
    private void limitDn() throws Exception {
        canRead = false;
        try {
            if (value == 0 || valueMax == 0 || valueMin == 0)
                prepare();
            step1(1);
            isTime = true;
            timeWait = 0;
            // Alternates by iteration. One pass sends the move command and reads the 2-unit block
            // at 0x402C52, and the next sends it and reads the status block. Each reading
            // therefore updates every second pass.
            boolean d = false;
            isStart = true;
            data = Y15RW.readAddr(statusAddr, statusLen);
            String temp = data.substring(40, 42);
            int sds_d = Integer.parseInt(temp, 16);
            proMax = shortWait;
            handler.sendMessage(handler.obtainMessage(31));
            long start = System.currentTimeMillis();
            //上行脱离SDS1D
            if (Y15Model.isBitV1(sds_d, 0))
                do {
                    handler.sendMessage(handler.obtainMessage(13, "up"));
                    checkTime(start, 1);
                    String temp1 = null;
                    try {
                        if (d) {
                            d = false;
                            String d52 = Y15RW.overhaulW(overhaulAddr, "8001FFFF", 0x402C52L, 2);
                            if (d52 != null) {
                                LogModel.i(TAG, "d52：" + d52.substring(6, 10));
                                temp1 = d52.substring(6, 8);
                            }
                        } else {
                            d = true;
                            data = Y15RW.overhaulW(overhaulAddr, "8001FFFF", statusAddr, statusLen);
                            handler.sendMessage(handler.obtainMessage(1));
                            temp = data.substring(40, 42);
                            sds_d = Integer.parseInt(temp, 16);
                            boolean d1 = Y15Model.isBitV1(sds_d, 0);
                            LogModel.i(TAG, isStart + ",d1:" + d1);
                        }
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                    }
                    // In the first two phases a "00" reading from 0x402C52 is treated as a
                    // safety-circuit fault and ends the run.
                    if ("00".equals(temp1)) {
                        throw new Exception(info + "（000）");
                    }
                } while (Y15Model.isBitV1(sds_d, 0) && isStart);
            //下行至DLS
            proMax = longWait;
            handler.sendMessage(handler.obtainMessage(31));
            start = System.currentTimeMillis();
            // Seeded from the last status read. Because the loop is do-while, at least one down
            // command is sent even if DLS is already lit.
            int ls = Integer.parseInt(data.substring(36, 38), 16);
            if (isStart) do {
                handler.sendMessage(handler.obtainMessage(13, "dn"));
                checkTime(start, 2);
                String temp1 = null;
                if (d) {
                    d = false;
                    try {
                        String d52 = Y15RW.overhaulW(overhaulAddr, "8002FFFF", 0x402C52L, 2);
                        if (d52 != null) {
                            LogModel.i(TAG, "d52：" + d52.substring(6, 10));
                            temp1 = d52.substring(6, 8);
                        }
                    } catch (Exception ignored) {
                        // 下一轮重新读取
                    }
                } else {
                    d = true;
                    try {
                        data = Y15RW.overhaulW(overhaulAddr, "8002FFFF", statusAddr, statusLen);
                        handler.sendMessage(handler.obtainMessage(1));
                        String ls_temp = data.substring(36, 38);
                        ls = Integer.parseInt(ls_temp, 16);
                        boolean dls = Y15Model.isBitV1(ls, 1);
                        LogModel.i(TAG, isStart + ",dls:" + dls);
                    } catch (Exception ignored) {
                        // 下一轮重新读取
                    }
                }
                if ("00".equals(temp1)) {
                    throw new Exception(info + "（001）");
                }
            } while (!Y15Model.isBitV1(ls, 1) && isStart);
            //dls验证
            int iRetry = 0;
            String acdTemp;
            // Verification: write the fixed command, wait 1 s and expect "01" at 0x40729C. A
            // failed attempt, including one that throws, increments iRetry, and the second failure
            // throws. At most two attempts run: fail, iRetry becomes 1 and the loop repeats; fail
            // again, iRetry becomes 2 and the method throws.
            if (isStart) do {
                handler.sendMessage(handler.obtainMessage(13, "set"));
                acdTemp = null;
                try {
                    Y15RW.writeAddr(0x4072A0L, 6, "8005FFFFA585");
                    TimeUnit.SECONDS.sleep(1);
                    acdTemp = Y15RW.readAddr(0x40729CL, 2).substring(6, 8);
                    LogModel.i(TAG, "9c:" + acdTemp);
                    data = Y15RW.readAddr(statusAddr, statusLen);
                    handler.sendMessage(handler.obtainMessage(1));
                    if ("01".equals(acdTemp)) break;
                    iRetry++;
                } catch (Exception e) {
                    iRetry++;
                }
                if (2 == iRetry) {
                    if (!"01".equals(acdTemp))
                        throw new Exception("切入失败，请稍后重试（002）");
                }
            } while (iRetry < 3 && isStart);
            //继续下行直至撞极限
            String temp1;
            // Here "00" from 0x402C52 is the exit condition, meaning the limit was reached,
            // whereas earlier phases treat it as a fault. Errors inside a pass are only logged,
            // and checkTime still bounds the loop.
            if (isStart) do {
                handler.sendMessage(handler.obtainMessage(13, "dn"));
                checkTime(start, 2);
                temp1 = null;
                try {
                    if (d) {
                        d = false;
                        String d52 = Y15RW.overhaulW(overhaulAddr, "8002FFFF", 0x402C52L, 2);
                        if (d52 != null) {
                            LogModel.i(TAG, "d52：" + d52.substring(6, 10));
                            temp1 = d52.substring(6, 8);
                        }
                    } else {
                        d = true;
                        data = Y15RW.overhaulW(overhaulAddr, "8002FFFF", statusAddr, statusLen);
                        handler.sendMessage(handler.obtainMessage(1));
                        String pos = data.substring(26, 34);
                        String acd = data.substring(12, 14);
                        LogModel.i(TAG, isStart + ",pos:" + pos + ",acd:" + acd);
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                }
            } while (!"00".equals(temp1) && isStart);
            // The measurement is read only if the run was not stopped.
            if (isStart) {
                readFLS();
            }
            canRead = true;
            isTime = false;
            handler.sendMessage(handler.obtainMessage(16));
        } catch (Throwable e) {
            canRead = true;
            isTime = false;
            handler.sendMessage(handler.obtainMessage(16));
            throw e;
        }
    }


    /**
     * Upper-limit mirror of limitDn. It requires the top floor, drives down while bit 7 of
     * characters 38-40 (SDS1U) is set, drives up ("8001FFFF") until bit 2 of characters 36-38
     * (ULS) sets, runs the same verification, then drives up until 0x402C52 reads "00". The
     * timing, cleanup and rethrow rules match limitDn.
     */
    private void limitUp() throws Exception {
        canRead = false;
        try {
            if (value == 0 || valueMax == 0 || valueMin == 0) prepare();
            step1(2);
            isTime = true;
            timeWait = 0;
            boolean u = false;
            isStart = true;
            data = Y15RW.readAddr(statusAddr, statusLen);
            String temp = data.substring(38, 40);
            int sds_u = Integer.parseInt(temp, 16);
            proMax = shortWait;
            handler.sendMessage(handler.obtainMessage(31));
            long start = System.currentTimeMillis();
            //下行脱离SDS1U
            if (Y15Model.isBitV1(sds_u, 7))
                do {
                    handler.sendMessage(handler.obtainMessage(13, "dn"));
                    checkTime(start, 1);
                    String temp1 = null;
                    try {
                        if (u) {
                            u = false;
                            String d52 = Y15RW.overhaulW(overhaulAddr, "8002FFFF", 0x402C52L, 2);
                            if (d52 != null) {
                                LogModel.i(TAG, "d52：" + d52.substring(6, 10));
                                temp1 = d52.substring(6, 8);
                            }
                        } else {
                            u = true;
                            data = Y15RW.overhaulW(overhaulAddr, "8002FFFF", statusAddr, statusLen);
                            handler.sendMessage(handler.obtainMessage(1));
                            temp = data.substring(38, 40);
                            sds_u = Integer.parseInt(temp, 16);
                            boolean u1 = Y15Model.isBitV1(sds_u, 7);
                            LogModel.i(TAG, isStart + ",u1:" + u1);
                        }
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                    }
                    if ("00".equals(temp1)) {
                        throw new Exception(info + "（000）");
                    }
                } while (Y15Model.isBitV1(sds_u, 7) && isStart);
            //上行至ULS
            proMax = longWait;
            handler.sendMessage(handler.obtainMessage(31));
            start = System.currentTimeMillis();
            // Seeded from the last status read, so at least one up command is sent before the ULS
            // bit is checked.
            int ls = Integer.parseInt(data.substring(36, 38), 16);
            if (isStart) do {
                handler.sendMessage(handler.obtainMessage(13, "up"));
                checkTime(start, 2);
                String temp1 = null;
                if (u) {
                    u = false;
                    try {
                        String u52 = Y15RW.overhaulW(overhaulAddr, "8001FFFF", 0x402C52L, 2);
                        if (u52 != null) {
                            LogModel.i(TAG, "d52：" + u52.substring(6, 10));
                            temp1 = u52.substring(6, 8);
                        }
                    } catch (Exception ignored) {
                        // 下一轮重新读取
                    }
                } else {
                    u = true;
                    try {
                        data = Y15RW.overhaulW(overhaulAddr, "8001FFFF", statusAddr, statusLen);
                        handler.sendMessage(handler.obtainMessage(1));
                        String ls_temp1 = data.substring(36, 38);
                        ls = Integer.parseInt(ls_temp1, 16);
                        boolean uls = Y15Model.isBitV1(ls, 2);
                        LogModel.i(TAG, isStart + ",uls:" + uls);
                    } catch (Exception ignored) {
                        // 下一轮重新读取
                    }
                }
                if ("00".equals(temp1)) {
                    throw new Exception(info + "（001）");
                }
            } while (!Y15Model.isBitV1(ls, 2) && isStart);
            //uls验证
            int iRetry = 0;
            String acdTemp;
            // Same two-attempt verification as the lower test, but a failure here reports the
            // shared safety-circuit text with code 002.
            if (isStart) do {
                handler.sendMessage(handler.obtainMessage(13, "set"));
                acdTemp = null;
                try {
                    Y15RW.writeAddr(0x4072A0L, 6, "8005FFFFA585");
                    TimeUnit.SECONDS.sleep(1);
                    acdTemp = Y15RW.readAddr(0x40729CL, 2).substring(6, 8);
                    LogModel.i(TAG, "9c:" + acdTemp);
                    data = Y15RW.readAddr(statusAddr, statusLen);
                    handler.sendMessage(handler.obtainMessage(1));
                    if ("01".equals(acdTemp)) break;
                    iRetry++;
                } catch (Exception e) {
                    iRetry++;
                }
                if (2 == iRetry) {
                    if (!"01".equals(acdTemp))
                        throw new Exception(info + "（002）");
                }
            } while (iRetry < 3 && isStart);
            //继续上行直至撞极限
            String temp1;
            if (isStart) do {
                handler.sendMessage(handler.obtainMessage(13, "up"));
                checkTime(start, 2);
                temp1 = null;
                try {
                    if (u) {
                        u = false;
                        String u52 = Y15RW.overhaulW(overhaulAddr, "8001FFFF", 0x402C52L, 2);
                        if (u52 != null) {
                            LogModel.i(TAG, "d52：" + u52.substring(6, 10));
                            temp1 = u52.substring(6, 8);
                        }
                    } else {
                        u = true;
                        data = Y15RW.overhaulW(overhaulAddr, "8001FFFF", statusAddr, statusLen);
                        handler.sendMessage(handler.obtainMessage(1));
                        String pos = data.substring(26, 34);
                        String acd = data.substring(12, 14);
                        LogModel.i(TAG, isStart + ",pos:" + pos + ",acd:" + acd);
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                }
            } while (!"00".equals(temp1) && isStart);
            if (isStart) {
                readFLS();
            }
            canRead = true;
            isTime = false;
            handler.sendMessage(handler.obtainMessage(16));
        } catch (Throwable e) {
            canRead = true;
            isTime = false;
            handler.sendMessage(handler.obtainMessage(16));
            throw e;
        }
    }

    /**
     * Shared error text for the "00" fault cases in both tests. Each thrown exception appends its
     * own phase code, such as 000 or 001.
     */
    private String info = "安全回路异常，请稍后重试";

    /**
     * Waits 2 s, then reads 4 units at 0x407D84. Characters 6-14 hold two 4-hex-digit values, the
     * first for the up switch and the second for the down switch. It is also reached from the read
     * button without a run, in which case it uses whatever runWay is selected.
     */
    private void readFLS() throws Exception {
        handler.sendMessage(handler.obtainMessage(13, ""));
        Thread.sleep(2000);
        String fls = Y15RW.readAddr(0x407D84L, 4).substring(6, 14);
        LogModel.i(TAG, "fls:" + fls);
        int up = Integer.parseInt(fls.substring(0, 4), 16);
        int down = Integer.parseInt(fls.substring(4, 8), 16);
        // Posted to the main thread because it changes views. runWay is read when the runnable
        // runs, not when it is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String adjust;
                tv_adjust.setVisibility(View.VISIBLE);
                StyleUtils.changeButton(bt_start, 11);
                LogModel.i(TAG, "runWay:" + runWay);
                switch (runWay) {
                    case 1:
                        // The value is compared with the range but the amount is measured from the
                        // centre. With value 80 and range 70..90, down 65 gives "adjust down 15
                        // mm" and down 95 gives "adjust up 15 mm". Values from 70 to 90 need no
                        // change.
                        if (down < valueMin) {
                            adjust = "需下调\t" + (value - down) + "\tmm";
                        } else if (down > valueMax) {
                            adjust = "需上调\t" + (down - value) + "\tmm";
                        } else {
                            adjust = "无需调整";
                        }
                        tv_adjust.setText("下部极限开关FLSD\n实际安装值：" + down + "\tmm\n" + adjust);
                        handler.sendMessage(handler.obtainMessage(12, "D," + d48 + "," + d9f + "," + valueMax + "," + valueMin + "," + fls));
                        handler.sendMessage(handler.obtainMessage(90, adjust));
                        break;
                    case 2:
                        // The up switch uses the opposite wording. A value below the range asks to
                        // move it up and a value above the range asks to move it down, again
                        // measured from the centre.
                        if (up < valueMin) {
                            adjust = "需上调\t" + (value - up) + "\tmm";
                        } else if (up > valueMax) {
                            adjust = "需下调\t" + (up - value) + "\tmm";
                        } else {
                            adjust = "无需调整";
                        }
                        tv_adjust.setText("上部极限开关FLSU\n实际安装值：" + up + "\tmm\n" + adjust);
                        handler.sendMessage(handler.obtainMessage(12, "U," + d48 + "," + d9f + "," + valueMax + "," + valueMin + "," + fls));
                        handler.sendMessage(handler.obtainMessage(90, adjust));
                        break;
                }
            }
        });
    }

    /**
     * Number of slowdown switch pairs, read in prepare. It is zero until then, so setLamp shows
     * only ULS, FML and DLS.
     */
    private int sdsAmount;

    /**
     * Builds the lamp list from top to bottom out of `lamp`, the 8 hex characters taken from
     * status 34-42. Characters 2-4 give ULS bit 2, FML bit 0 and DLS bit 1. Characters 4-6 give
     * the up SDS lamps from bit 7 downward, and characters 6-8 give the down SDS lamps. With
     * sdsAmount 2 the order is ULS, SDS1U (bit 7), SDS2U (bit 6), FML, SDS2D (bit 1), SDS1D (bit
     * 0), DLS. A new adapter is set on every refresh.
     */
    private void setLamp() {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map;
        int ls = Integer.parseInt(lamp.substring(2, 4), 16);
        map = new HashMap<>();
        map.put("txt", "ULS");
        if (Y15Model.isBitV1(ls, 2))
            map.put("img", R.drawable.green);
        else map.put("img", R.drawable.grey);
        list.add(map);
        int sds_u = Integer.parseInt(lamp.substring(4, 6), 16);
        for (int i = 0; i < sdsAmount; i++) {
            map = new HashMap<>();
            map.put("txt", "SDS" + (i + 1) + "U");
            if (Y15Model.isBitV1(sds_u, 7 - i)) {
                map.put("img", R.drawable.green);
                // If SDS1U and SDS1D are both lit in one call, the later write of 2 wins.
                if (i == 0) new SharedFlag(this).setFLS(1);
            } else map.put("img", R.drawable.grey);
            list.add(map);
        }
        map = new HashMap<>();
        map.put("txt", "FML");
        if (Y15Model.isBitV1(ls, 0))
            map.put("img", R.drawable.green);
        else map.put("img", R.drawable.grey);
        list.add(map);
        int sds_d = Integer.parseInt(lamp.substring(6, 8), 16);
        for (int i = sdsAmount; i > 0; i--) {
            map = new HashMap<>();
            map.put("txt", "SDS" + i + "D");
            if (Y15Model.isBitV1(sds_d, i - 1)) {
                map.put("img", R.drawable.green);
                if (i == 1) new SharedFlag(this).setFLS(2);
            } else map.put("img", R.drawable.grey);
            list.add(map);
        }
        map = new HashMap<>();
        map.put("txt", "DLS");
        if (Y15Model.isBitV1(ls, 1))
            map.put("img", R.drawable.green);
        else map.put("img", R.drawable.grey);
        list.add(map);
        SimpleAdapter simpleAdapter = new SimpleAdapter(this,
                list, R.layout.list_item_light,
                new String[]{"txt", "img"},
                new int[]{R.id.tv, R.id.iv}
        );
        lv_lamp.setAdapter(simpleAdapter);
    }

    /**
     * Stops polling and ends any running loop, cancels both timers and queues a stop. The worker
     * callback lets code 2 through even while finishing. quitSafely still delivers messages
     * already due, so the queued stop runs before the thread ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        canRead = false;
        isStart = false;
        timer.cancel();
        timer1.cancel();
        childHandler.sendMessage(childHandler.obtainMessage(2));
        handlerThread.quitSafely();
    }

    @Override
    public void onResume() {
        super.onResume();
        canRead = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        canRead = false;
    }

    private ACDInfo acdInfo;

    /**
     * Flag 1 writes "8000FFFF" and flag 0 writes "80000000" to 0x407280. It then waits 1 s and
     * logs characters 6-10 of an 8-unit read at 0x407270. Any other flag does nothing. Errors
     * become a dialog and are not rethrown, so the caller carries on.
     */
    private void doDrc(int flag) {
        String add = null;
        try {
            switch (flag) {
                case 0:
                    add = "80000000";
                    break;
                case 1:
                    add = "8000FFFF";
                    break;
            }
            if (add == null) return;
            Y15RW.writeAddr(0x407280L, 4, add);
            TimeUnit.MILLISECONDS.sleep(1000);
            String BData = Y15RW.readAddr(0x407270L, 8);
            LogModel.i(TAG, "dr," + BData.substring(6, 10));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * 子线程handler
     */
    private Handler childHandler;
    /**
     * canRead and isStart are set on the UI thread and read by the timer and worker threads.
     * canRead gates polling, and isStart keeps the test loops running.
     */
    private boolean canRead = true;
    private boolean isStart = false;

    /**
     * Main-thread receiver for the view updates: 1 refresh, 11 seconds, 12 tip, 13 phase text, 15
     * and 16 button style, 31 and 32 progress ring, 80 dialog, 90 toast. Messages that arrive
     * after finishing starts are dropped so no view is touched.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 1:
                        refreshView();
                        break;
                    case 2:
                        ll_test.setVisibility(View.VISIBLE);
                        break;
                    case 11:
                        tv_time.setText(msg.obj.toString() + " s");
                        break;
                    case 12:
                        tv_tip.setText("info - " + msg.obj.toString());
                        break;
                    case 13:
                        tv_show.setText("" + msg.obj.toString());
                        break;
                    case 15:
                        StyleUtils.changeButton(bt_start, 10);
                        break;
                    case 16:
                        StyleUtils.changeButton(bt_start, 11);
                        cp_bar.setVisibility(View.GONE);
                        break;
                    case 31:
                        cp_bar.setVisibility(View.VISIBLE);
                        cp_bar.setMax(proMax);
                        break;
                    case 32:
                        cp_bar.setProgressFormatter(new CircleProgressBar.ProgressFormatter() {
                            @Override
                            public CharSequence format(int progress, int max) {
                                // The ring counts down. With proMax 50 and 12 s elapsed it shows
                                // "38s".
                                progress = max - progress;
                                return progress + "s";
                            }
                        });
                        cp_bar.setProgress(Integer.parseInt(msg.obj.toString()));
                        break;
                    case 80:
                        // Both dialog buttons only dismiss it. No action follows either choice.
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg),
                                getString(R.string.confirm),
                                getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
    };

}
