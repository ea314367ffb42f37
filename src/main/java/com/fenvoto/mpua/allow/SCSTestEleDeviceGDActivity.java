/*
 * Runs the electrical safety device test screen. It shows the test steps, prepares the controller
 * through Y15RW and polls a status block every 200 ms, showing it as lamps, state cells and car
 * readings. The user can also call the car to a floor. Polling runs on the timer's thread.
 * Preparation, pull-to-refresh reads and floor calls run in order on a HandlerThread. The
 * main-looper handler applies results to the views through numbered messages. The shared isStop
 * flag pauses polling while the worker or another screen is using the device.
 */
package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.adapter.Info11Adapter;
import com.fenvoto.mpua.adapter.Light0Adapter;
import com.fenvoto.mpua.entity.Info11Entity;
import com.fenvoto.mpua.entity.Light0Entity;
import com.fenvoto.mpua.models.Y15RW;
import com.fenvoto.mpua.run.Y15OverhaulActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.UserGridView;

/**
 * description：电气安全装置试验
 */
public class SCSTestEleDeviceGDActivity extends LocalY15Activity implements View.OnClickListener {

    private TextView tv_info;
    /**
     * Three grids: gv_state holds load, run code and fault code, gv_lamp holds nine switch lamps,
     * and gv_car holds speed and a timestamp.
     */
    private UserGridView gv_state, gv_lamp, gv_car;
    private TextView tv_floor;
    private EditText et_floor;
    private Button bt_call;
    private LinearLayout ll_call;
    private Button bt_test;

    /**
     * Worker thread and its handler. The prepare step, the refresh read and floor calls are queued
     * here and handled one at a time, so they never overlap each other.
     */
    private HandlerThread thread;
    private Handler childHandler;

    /**
     * rData is the hex string from the latest poll, written on the timer thread and read by the
     * show methods by character offset. overHaul is compared with "FFFF" to choose both the
     * overhaul write and the test button style.
     */
    private String rData, overHaul;
    /**
     * Holds the first nonzero speed reading seen by showCar.
     */
    private long sSpeed;
    private Light0Adapter lampAdapter;
    private Info11Adapter stateAdapter, carAdapter;
    /**
     * Filled from the 0x407120 block in prepare and callCar. showState also refreshes currentFloor
     * from every poll.
     */
    private int currentFloor, totalFloor;

    /**
     * While isStop is true the timer task skips its read. isCallCar is set only after a floor call
     * has been written.
     */
    private boolean isStop = false, isCallCar, isOverHaul = false;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_scstest_electric;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // A failure while binding views or setting up refresh is logged, not thrown, so the screen
        // still opens.
        try {
            initView();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**SCSTestEleDeviceGDActivity", e);
        }
    }

    /**
     * 初始化刷新控件
     */
    private void initSwipe() {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        // startRead does device I/O, so the refresh runs on the worker thread, after any queued
        // step, with polling paused for the duration.
        srl.setOnRefreshListener(() -> childHandler.post(new Runnable() {
            @Override
            public void run() {
                isStop = true;
                try {
                    startRead(handler);
                } finally {
                    isStop = false;
                }
                // The spinner is reset through the main handler because setRefreshing touches a
                // view and this runnable runs on the worker.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        srl.setRefreshing(false);
                    }
                }, 100);
            }
        }));
        ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                // Swipe-to-refresh is enabled only when the scroll view is at its top, so
                // scrolling back up inside the content does not start a refresh.
                srl.setEnabled(scrollView.getScrollY() == 0);
            }
        });
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        try {
            disposeTitle();
        } catch (Exception e) {
            LogModel.printEx("YT**SCSTestEleDeviceGDActivity", e);
        }
        // The worker must exist before message 1 is queued. prepare then runs once at startup, and
        // the timer starts polling 500 ms later, every 200 ms.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
        timer = new Timer();
        timer.schedule(task, 500, 200);
    }

    /**
     * Opens this screen with no extras.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, SCSTestEleDeviceGDActivity.class);
        context.startActivity(intent);
    }

    private void initView() {
        gv_state = findViewById(R.id.gv_state);
        gv_lamp = findViewById(R.id.gv_lamp);
        gv_car = findViewById(R.id.gv_car);
        tv_info = findViewById(R.id.tv_info);
        tv_floor = findViewById(R.id.tv_floor);
        et_floor = findViewById(R.id.et_floor);
        bt_call = findViewById(R.id.bt_call);
        bt_call.setOnClickListener(this);
        ll_call = findViewById(R.id.ll_call);
        bt_test = findViewById(R.id.bt_test);
        bt_test.setOnClickListener(this);
    }


    /**
     * description：标题
     */
    private void disposeTitle() {
        initTitle("电气安全装置");
        setTitle(null, handler);
        String info = "1、检查限速器电气安全开关\n" +
                "电梯空载停在次高阶,试验运行切入，慢车上行移动1米左右，动作限速器电气安全开关，限速器应显示断开。\n" +
                "2、检查安全钳电气安全开关\n" +
                "项1测试有效、未恢复时，操作限速器机械动作，紧急电动下行至电梯停止，切离紧急电动，限速器和安全钳开关应断开。\n" +
                "3、测试结束，紧急电动上行，使安全钳复位。断电，恢复限速器和安全钳电气开关。\n" +
                "4、送电，切离紧急电动，电梯自动救出至平层，恢复正常。";
        tv_info.setText(info);
        // The title back button and the hardware back key in onKeyDown do the same thing: return
        // to SCSTestMainActivity and finish this screen.
        initBack(v -> {
            SCSTestMainActivity.jump(mContext);
            finish();
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SCSTestMainActivity.jump(mContext);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * description：准备
     */
    private void prepare() {
        // Polling is paused for the whole sequence. The finally clause resumes it even when a read
        // or parse throws.
        isStop = true;
        try {
            // Shows the call row and the three grids. This is posted because prepare runs on the
            // worker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ll_call.setVisibility(View.VISIBLE);
                    gv_state.setVisibility(View.VISIBLE);
                    gv_lamp.setVisibility(View.VISIBLE);
                    gv_car.setVisibility(View.VISIBLE);
                }
            });
            startRead(handler);
            Y15RW.initPDA();
            String d120 = Y15RW.readAddr(0x407120L, 0xc3);
            // The block is a hex string with two characters per byte. Characters 12-14 hold the
            // current floor and 68-70 the total floor, so "0A" parses to 10.
            currentFloor = Integer.parseInt(d120.substring(12, 14), 16);//当前楼层
            totalFloor = Integer.parseInt(d120.substring(68, 70), 16);//总楼层
            handler.sendMessage(handler.obtainMessage(15));
            // A fixed command word is written last. An exception at any earlier step skips the
            // rest and shows a toast through message 90.
            Y15RW.writeAddr(0x4072A0L, 0x04, "CCCC8105");
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
        }
    }

    private void initThread() {
        thread = new HandlerThread("thread");
        thread.start();
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    // Code 1 prepares, 13 calls the car and 21 writes the overhaul word. Any other
                    // code falls through the switch without action.
                    switch (message.what) {
                        case 1://准备
                            prepare();
                            break;
                        case 13://呼梯
                            isStop = true;
                            // After pausing polling, the worker waits 100 ms before starting its
                            // own reads.
                            Thread.sleep(100);
                            try {
                                startRead(handler);
                                callCar();
                            } catch (Exception e) {
                                LogModel.printEx("YT**SCSTestEleDeviceGDActivity", e);
                                handler.sendMessage(handler.obtainMessage(80, e.toString()));
                            } finally {
                                isStop = false;
                            }
                            break;
                        case 21://检修
                            // Writes "80000000" to 0x4071D0 when overHaul is "FFFF" and "8000FFFF"
                            // otherwise, passing 0x4071B0 and 0x12 to overhaulRW as well.
                            if (overHaul.equals("FFFF")) {
                                Y15RW.overhaulRW(0x4071D0L, "80000000", 0x4071B0L, 0x12);
                            } else {
                                Y15RW.overhaulRW(0x4071D0L, "8000FFFF", 0x4071B0L, 0x12);
                            }
                            break;
                    }

                } catch (Exception e) {
                    LogModel.printEx("YT**SCSTestEleDeviceGDActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets Handler fall back to its own handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_call://呼梯
                // The keyboard is hidden on the main thread. The call itself is handed to the
                // worker as message 13.
                SoftKeyboardUtils.hideSoftKeyboard((Activity) mContext);
                childHandler.sendMessage(childHandler.obtainMessage(13));
                break;
            case R.id.bt_test://检修页
                // Polling stays paused while the overhaul screen is open, and onResume clears the
                // flag when the user comes back. The extra callPage is set to 3.
                isStop = true;
                Intent intent = new Intent(this, Y15OverhaulActivity.class);
                intent.putExtra("callPage", 3);
                startActivity(intent);
                break;
        }
    }

    /**
     * description：呼梯
     */
    private void callCar() {
        try {
            // Message 31 switches the call button to style 10. The finally clause always sends 32
            // to restore style 11 and resumes polling, whether the call was written or rejected.
            isStop = true;
            handler.sendMessage(handler.obtainMessage(31));
            String fs = et_floor.getText().toString();
            // The floors are read again right before validation, so the checks use the car's
            // position at the moment of the call.
            String d120 = Y15RW.readAddr(0x407120L, 0xc3);
            currentFloor = Integer.parseInt(d120.substring(12, 14), 16);//当前楼层
            totalFloor = Integer.parseInt(d120.substring(68, 70), 16);//总楼层
            // Rejects empty input, a floor above the total and the current floor. A non-numeric
            // entry makes parseInt throw. Each of these reaches the catch and shows as a dialog
            // through message 80.
            if (fs.isEmpty()) {
                throw new Exception("请输入楼层后，重试");
            } else if (Integer.parseInt(fs) > totalFloor) {
                throw new Exception("输入楼层数异常（>总楼层数），请确认后重试");
            } else if (Integer.parseInt(fs) == currentFloor) {
                throw new Exception("输入楼层数异常（=当前层数），请确认后重试");
            }
            // The floor is sent as four uppercase hex digits after the 8000 prefix. For example,
            // input 12 gives 000C and the written word 8000000C.
            String target = String.format("%04X", Integer.parseInt(fs));
            Y15RW.writeAddr(0x407230L, 0x04, "8000" + target);
            isCallCar = true;
        } catch (Exception e) {
            LogModel.printEx("YT**SCSTestEleDeviceGDActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            isStop = false;
            handler.sendMessage(handler.obtainMessage(32));
        }
    }

    /**
     * description：状态
     */
    private void initLampAdapter1() {
        // Builds nine lamps in a fixed order, each starting with image resource -1. showLamp1
        // addresses lamps by these list positions, so reordering here changes which bit drives
        // which lamp.
        try {
            List<Light0Entity> list = new ArrayList<>();
            Light0Entity entity = new Light0Entity();
            entity.setName("FML");
            entity.setIvResource(-1);
            list.add(entity);
            entity = new Light0Entity();
            entity.setName("15B");
            entity.setIvResource(-1);
            list.add(entity);
            entity = new Light0Entity();
            entity.setName("BKSW2");
            entity.setIvResource(-1);
            list.add(entity);
            entity = new Light0Entity();
            entity.setName("BKSW1");
            entity.setIvResource(-1);
            list.add(entity);
            entity = new Light0Entity();
            entity.setName("50BC");
            entity.setIvResource(-1);
            list.add(entity);
            entity = new Light0Entity();
            entity.setName("X99G");
            entity.setIvResource(-1);
            list.add(entity);
            entity = new Light0Entity();
            entity.setName("GOV");
            entity.setIvResource(-1);
            list.add(entity);
            entity = new Light0Entity();
            entity.setName("SCS");
            entity.setIvResource(-1);
            list.add(entity);
            entity = new Light0Entity();
            entity.setName("ERO");
            entity.setIvResource(-1);
            list.add(entity);
            // The adapter is created on the calling thread but attached to the grid through a post
            // on the main handler.
            lampAdapter = new Light0Adapter(SCSTestEleDeviceGDActivity.this, list);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_lamp.setAdapter(lampAdapter);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**SCSTestEleDeviceGDActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Runs from message 11 on the main looper. It builds the lamp adapter on first use, then reads
     * characters 8-12 of rData as a 16-bit word. setAdapter is posted before the update runnable,
     * so the main queue attaches the adapter first.
     */
    private void showLamp1() {
        try {
            if (lampAdapter == null) {
                initLampAdapter1();
            }
            Thread.sleep(100);
            int temp = Integer.parseInt(rData.substring(8, 12), 16);
            LogModel.i("YT**SCSTestEleDeviceGDActivity", "lamp," + temp);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Bit 0 drives index 0 (FML), bit 8 index 1 (15B), bit 10 index 2 (BKSW2),
                        // bit 9 index 3 (BKSW1), and bits 11-15 indexes 4-8. Each lamp gets 1 or 0
                        // from isBitV1. For example, temp 0x0301 has bits 0, 8 and 9 set, which
                        // are the FML, 15B and BKSW1 lamps.
                        if (NumberUtils.isBitV1(temp, 0)) {
                            lampAdapter.notifyLight(gv_lamp, 0, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 0, 0);
                        }
                        if (NumberUtils.isBitV1(temp, 8)) {
                            lampAdapter.notifyLight(gv_lamp, 1, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 1, 0);
                        }
                        if (NumberUtils.isBitV1(temp, 10)) {
                            lampAdapter.notifyLight(gv_lamp, 2, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 2, 0);
                        }
                        if (NumberUtils.isBitV1(temp, 9)) {
                            lampAdapter.notifyLight(gv_lamp, 3, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 3, 0);
                        }
                        if (NumberUtils.isBitV1(temp, 11)) {
                            lampAdapter.notifyLight(gv_lamp, 4, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 4, 0);
                        }
                        if (NumberUtils.isBitV1(temp, 12)) {
                            lampAdapter.notifyLight(gv_lamp, 5, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 5, 0);
                        }
                        if (NumberUtils.isBitV1(temp, 13)) {
                            lampAdapter.notifyLight(gv_lamp, 6, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 6, 0);
                        }
                        if (NumberUtils.isBitV1(temp, 14)) {
                            lampAdapter.notifyLight(gv_lamp, 7, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 7, 0);
                        }
                        if (NumberUtils.isBitV1(temp, 15)) {
                            lampAdapter.notifyLight(gv_lamp, 8, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 8, 0);
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**SCSTestEleDeviceGDActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**SCSTestEleDeviceGDActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }


    /**
     * description：状态
     */
    private void initStateAdapter() {
        // Three cells at indexes 0-2 (load, run code, fault code), each starting with "-" until
        // the first poll.
        List<Info11Entity> list = new ArrayList<>();
        Info11Entity entity = new Info11Entity();
        entity.setName("负载");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("运转码");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("故障码");
        entity.setContent("-");
        list.add(entity);
        stateAdapter = new Info11Adapter(mContext, list);
        handler.post(() -> gv_state.setAdapter(stateAdapter));
    }

    private void showState() {
        if (stateAdapter == null) {
            initStateAdapter();
        }
        // Character pairs of rData: 22-24 is the current floor, and 24-26 is the load in hex shown
        // as a percent ("32" becomes 50%). 26-28 is the run code and 28-30 the fault code, both
        // shown as raw hex text.
        String sLoad = Integer.parseInt(rData.substring(24, 26), 16) + "%";
        String acd = rData.substring(26, 28);//运转码
        String tcd = rData.substring(28, 30);//故障码
        currentFloor = Integer.parseInt(rData.substring(22, 24), 16);//当前楼层
        // The floor label update is queued behind the current message on the same main looper.
        handler.sendMessage(handler.obtainMessage(15));
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateAdapter.notifyContent(gv_state, 0, sLoad);
                stateAdapter.notifyContent(gv_state, 1, acd);
                stateAdapter.notifyContent(gv_state, 2, tcd);
            }
        });
    }

    /**
     * description：车况
     */
    private void initCarAdapter() {
        // Two cells: speed, and a cell whose name is a timestamp taken when the adapter is built
        // and whose content is replaced with a new timestamp on every poll.
        List<Info11Entity> list = new ArrayList<>();
        Info11Entity entity = new Info11Entity();
        entity.setName("溜车速度");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName(TimeModel.getCurrentTime(11));
        entity.setContent("-");
        list.add(entity);
        carAdapter = new Info11Adapter(mContext, list);
        handler.post(new Runnable() {
            @Override
            public void run() {
                gv_car.setAdapter(carAdapter);
            }
        });
    }

    private void showCar() {
        if (carAdapter == null) {
            initCarAdapter();
        }
        // Characters 30-34 hold the speed in hex, shown in mm/s, so "01F4" is 500. sSpeed keeps
        // the first nonzero reading, and a zero reading leaves it open for the next one.
        String speed = rData.substring(30, 34);
        long tempSpeed = Long.parseLong(speed, 16);
        if (sSpeed == 0) {
            sSpeed = tempSpeed;
        }
        handler.post(() -> {
            carAdapter.notifyContent(gv_car, 0, Long.parseLong(speed, 16) + " mm/s");
            carAdapter.notifyContent(gv_car, 1, TimeModel.getCurrentTime(30));
        });
    }

    /**
     * Applies view updates by message code. Once the activity is finishing, messages are dropped
     * without touching any view or dialog. An exception in any case is turned into a toast through
     * message 90.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 11://读取数据
                        showLamp1();
                        showState();
                        showCar();
                        break;
                    case 12://读取超时
                        // On a read timeout, code 12 is forwarded to the worker and "失败" is shown
                        // in the info text.
                        childHandler.sendMessage(childHandler.obtainMessage(12));
                        handler.sendMessage(handler.obtainMessage(13, "失败"));
                        break;
                    case 13://显示
                        tv_info.setText(LogModel.getMsg(msg));
                        break;
                    case 14://提示
                        tv_info.setText(LogModel.getMsg(msg));
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 15://楼层赋值
                        tv_floor.setText("楼层：" + currentFloor + "/" + totalFloor);
                        break;
                    case 21://显示检修
                        // The test button style follows overHaul: 12 when it is "FFFF", 11
                        // otherwise.
                        if (overHaul.equals("FFFF")) {
                            StyleUtils.changeButton(bt_test, 12);
                        } else {
                            StyleUtils.changeButton(bt_test, 11);
                        }
                        break;
                    case 31://呼梯开始
                        StyleUtils.changeButton(bt_call, 10);
                        break;
                    case 32://呼梯结束
                        StyleUtils.changeButton(bt_call, 11);
                        break;
                    case 61://弹窗显示
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62://弹窗取消
                        hideProgressDialog();
                        break;
                    case 80://错误提示
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 81://确认提示框
                        // Confirm sends message 11 to the worker, and the back button only closes
                        // the dialog.
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm),
                                getString(R.string.back), new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        childHandler.sendMessage(childHandler.obtainMessage(11));
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    case 90://常规模块提示
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**SCSTestEleDeviceGDActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    // 定时器对象
    private Timer timer;
    // 定时读取数据
    private final TimerTask task = new TimerTask() {
        // Runs on the Timer's own thread. When not paused, it reads the status block into rData
        // and hands parsing to the main handler through message 11. A failed read shows a toast,
        // and the next tick tries again.
        public void run() {
            if (!isStop) {
                try {
                    rData = Y15RW.readAddr(0x407290L, 0x10);
                    handler.sendMessage(handler.obtainMessage(11));
                } catch (Exception e) {
                    LogModel.printEx("YT**SCSTestEleDeviceGDActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set first so any later tick skips its read. quit discards the worker's
        // pending messages, and cancel stops further ticks.
        isStop = true;
        if (thread != null) {
            thread.quit();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen, including opening the overhaul screen, pauses polling. The timer
        // keeps ticking but skips its reads.
        isStop = true;
    }

    @Override
    protected void onResume() {
        // Polling starts again when the screen returns to the foreground.
        super.onResume();
        isStop = false;
    }
}
