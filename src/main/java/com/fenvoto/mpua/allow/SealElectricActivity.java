/*
 * Runs an electrical braking test on the lift controller and shows live controller data while it
 * runs. A Timer thread reads a 16-byte status block every 200 ms into rData and posts message 11
 * to the main-thread handler. That handler redraws the lamp, state, inverter and car grids, then
 * either updates the readiness checklist or, once isTest is set, reads the test progress bits.
 * Slower controller work runs as messages on a HandlerThread: first setup, writing the selected
 * inverter address, starting and cancelling the test, and calling the car to a floor. Those steps
 * set isStop so timer ticks do nothing while they use the controller, and rData, isTest, the
 * floors and the recorded peak values are shared by all three threads.
 */
package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.adapter.Info11Adapter;
import com.fenvoto.mpua.adapter.Info23Adapter;
import com.fenvoto.mpua.adapter.Light0Adapter;
import com.fenvoto.mpua.adapter.Light2Adapter;
import com.fenvoto.mpua.entity.Info11Entity;
import com.fenvoto.mpua.entity.Info23Entity;
import com.fenvoto.mpua.entity.Light0Entity;
import com.fenvoto.mpua.entity.Light2Entity;
import com.fenvoto.mpua.models.InvModel;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.adapter.CustomSpinnerAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * 电气性能检测——封星
 */
public class SealElectricActivity extends LocalY15Activity implements View.OnClickListener {

    /**
     * Grids filled by adapters that are built on first use: gv_base holds the base data rows,
     * gv_state holds load and codes, gv_car holds motion values, and gv_lamp holds the lamp bits
     * taken from the status word.
     */
    private UserGridView gv_base;
    private UserGridView gv_state;
    private UserGridView gv_car;
    private UserGridView gv_lamp;
    private Spinner sp;
    private TextView tv_inv;
    private TextView tv_info;
    private TextView tv_data;
    private Info11Adapter carAdapter;
    /**
     * One adapter per inverter bit layout, all shown in gv_inv. Each is created on first use, and
     * only at that moment is it set as gv_inv's adapter.
     */
    private Light0Adapter lightAdapter, lightAdapter2, lightAdapter3;
    private Light0Adapter lampAdapter;
    private Info11Adapter stateAdapter;
    private LinearLayout ll_inv, ll_prepare, ll_call;
    /**
     * Gate for the polling task: a tick that finds it true returns at once. Worker steps, the
     * swipe refresh, onPause and onDestroy set it so the timer does not read the controller at the
     * same moment.
     */
    private boolean isStop = false;
    private UserGridView gv_inv;
    private HandlerThread thread;
    private Handler childHandler;
    /**
     * Settings of the inverter item picked in the spinner, read by key ("inv", "name", "parse",
     * "unit"). It is null until a selection has been handled, and setInvState and the worker's
     * address write both throw while it is null.
     */
    private Bundle bundle;
    /**
     * Main-thread dispatcher for every UI change: other threads send message codes here instead of
     * touching views. It ignores messages once the activity is finishing, and an exception in any
     * case is logged and turned into a toast through code 90.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 12:
                        // Code 12 forwards a cancel to the worker, which writes the stop sequence,
                        // and shows a failure text at once.
                        childHandler.sendMessage(childHandler.obtainMessage(12));
                        handler.sendMessage(handler.obtainMessage(13, "失败"));
                        break;
                    case 11://刷新ui
                        // Every grid here reads rData as the latest timer tick left it. The
                        // inverter value is the four hex characters at positions 22 to 25 of that
                        // reply.
                        showLamp1();
                        showState();
                        setInvState(rData.substring(22, 26));
                        showCar();
                        // The test flag picks the second step. Before a test the readiness
                        // checklist is refreshed. During a test the status word is checked for
                        // start, running and result bits.
                        if (isTest) {
                            refreshView();
                        } else {
                            showPrepare(rData);
                        }
                        break;
                    case 13://状态提示
                        tv_info.setText(LogModel.getMsg(msg));
                        break;
                    case 14://信息提示
                        tv_info.setText(LogModel.getMsg(msg));
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 15://显示呼梯布局
                        ll_call.setVisibility(View.VISIBLE);
                        // currentFloor and totalFloor were stored by the timer tick just before it
                        // sent code 15, so the label matches that read.
                        tv_floor.setText("楼层：" + currentFloor + "/" + totalFloor);
                        break;
                    case 16://隐藏呼梯布局
                        ll_call.setVisibility(View.GONE);
                        break;
                    case 21://显示准备检测布局
                        ll_prepare.setVisibility(View.VISIBLE);
                        break;
                    case 22://隐藏准备检测布局
                        ll_prepare.setVisibility(View.GONE);
                        break;
                    case 31://刷新按钮
                        // Codes 31 and 32 bracket a floor call in callCar, switching the call
                        // button to one style while the call is written and back afterwards.
                        StyleUtils.changeButton(bt_call, 10);
                        break;
                    case 32:
                        StyleUtils.changeButton(bt_call, 11);
                        break;
                    case 61:
                        showProgressDialog(LogModel.getMsg(msg));//进度提示
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 81:
                        // Confirmation shown before a test. Only the positive button acts: it
                        // queues worker message 11, which runs the readiness checks and then
                        // starts the test.
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), getString(R.string.back), new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                childHandler.sendMessage(childHandler.obtainMessage(11));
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
                LogModel.printEx("YT**SealElectricActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };
    private Timer timer;
    /**
     * Polling task run by the Timer on its own thread. It reads the status block, updates the
     * floor fields when no test is running, and asks the main thread to redraw.
     */
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (isStop) return;
            try {
                // The reply is handled as a hex string whose payload starts at character 6. The
                // 0x10 bytes give 32 characters, 6 to 37. The code uses 6–9 as the status word,
                // 10–13 as speed, 14–17 as displacement, 18–21 as raw torque current, 22–25 as the
                // inverter value, 26–27 as floor, 28–29 as load, 30–31 as ACD and 32–33 as TCD.
                rData = Y15RW.readAddr(0x407290, 0x10);//获取数据
                handler.sendMessage(handler.obtainMessage(10, rData.substring(6, 38)));
                int b01 = Integer.parseInt(rData.substring(6, 10), 16);

                // During a test the floor-call layout is hidden. Otherwise the floor block is read
                // so the call layout can show the current and total floor.
                if (isTest) {//测试中
                    LogModel.i("YT**SealElectricActivity", "测试中，" + isTesting);
                    handler.sendMessage(handler.obtainMessage(16));
                } else {
                    String d120 = Y15RW.readAddr(0x407120, 0xC3);
                    // Each floor is one byte taken as two hex characters, at characters 12–13 and
                    // 68–69 of the reply. For example "0C" gives floor 12.
                    currentFloor = Integer.parseInt(d120.substring(0xC, 0xE), 16);
                    totalFloor = Integer.parseInt(d120.substring(0x44, 0x46), 16);
                    handler.sendMessage(handler.obtainMessage(15));
                }

                // Sent last, so the redraw sees both the new rData and the floor values stored
                // above.
                handler.sendMessage(handler.obtainMessage(11));
            } catch (Exception e) {
                LogModel.printEx("YT**SealElectricActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };
    private TextView tv_floor;
    private Button bt_call;
    private EditText et_floor;
    private String rData;
    /**
     * Rated motor current as text, in amps. It starts as "1" and is replaced by refreshBase.
     * showCar and getCurrent divide by it to give torque current as a percent of rated current.
     */
    private String in_motor = "1";
    /**
     * Set when a test starts, and subtracted in saveResult to give the elapsed milliseconds.
     */
    private long startTime;
    /**
     * True from a successful start until the status word reports an end or a result, or until a
     * cancel. The timer and the handler use it to choose between test view and readiness view.
     */
    private boolean isTest;
    /**
     * Set once callCar has written a floor call. The checklist's last row and checkPrepare both
     * need it before a test may start.
     */
    private boolean isCallCar;
    private int currentFloor, totalFloor;
    /**
     * Load as a percent string, e.g. "50%", kept from the latest showState for the result record.
     */
    private String sLoad;
    /**
     * Set at the end of a refreshBase run in which every read succeeded. The swipe refresh skips
     * refreshBase once it is true.
     */
    private boolean isPrepare = false;
    /**
     * Two hex characters of the seal setting byte. "00" counts as not enabled in the checklist and
     * in checkPrepare.
     */
    private String sealStatus;
    /**
     * Door-open-forbidden flag, true only when the door word read as "FFFF".
     */
    private boolean door1;
    /**
     * Hall-call-forbidden flag, from bit 0 of a one-byte read in refreshBase.
     */
    private boolean call1;
    /**
     * Peak speed in mm/s during a test, with sTorque holding the torque text from the sample that
     * set it. sDisplace holds the latest displacement in mm.
     */
    private long sSpeed;
    private String sTorque;
    private long sDisplace;
    /**
     * isTesting is set when the status word reports the test is running and is only logged.
     * emergencyDrive records whether the emergency-drive check in checkPrepare passed.
     */
    private boolean isTesting, emergencyDrive = false;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_seal_electric;
    }

    @Override
    protected void initViews() {
        // Set-up steps share one catch, so a failure in one is only logged and skips the steps
        // after it.
        super.initViews();
        try {
            initView();//初始化控件
            initSwipe();//初始化下拉刷新
            initListener();//初始化监听器
        } catch (Exception e) {
            LogModel.printEx("YT**SealElectricActivity", e);
        }
    }

    /**
     * Pull-to-refresh reloads the controller data off the main thread.
     */
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh runs on the worker looper, so it queues behind any test step already
                // running there.
                childHandler.post(new Runnable() {
                    public void run() {//需要耗时的操作
                        isStop = true;//防止读取干扰
                        try {
                            startRead(handler);
                            // Base data is reloaded only if it has never loaded completely,
                            // because refreshBase sets isPrepare only after all its reads succeed.
                            if (!isPrepare) refreshBase();//获取基础数据
                        } finally {
                            isStop = false;//防止读取干扰
                        }
                        //刷新完数据后取消动画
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
                // Pull is allowed only while the scroll view is at its top, so a downward scroll
                // inside the content is not taken as a refresh.
                srl.setEnabled(scrollView.getScrollY() == 0);//设置什么条件下可以下拉，这里表示scrollView到达顶部
            }
        });
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        try {
            disposeTitle();
            // The spinner is filled before the worker thread exists. Message 1 then runs prepare
            // as the worker's first job.
            initData();//初始化数据
        } catch (Exception e) {
            LogModel.printEx("YT**SealElectricActivity", e);
        }
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
        //打开定时器
        timer = new Timer();
        // The first tick comes 2000 ms after scheduling, then one every 200 ms. Any tick that
        // finds isStop set is skipped, not delayed.
        timer.schedule(task, 2000, 200);//2000ms后开始，每200ms读取一次
    }

    private void initView() {
        gv_base = findViewById(R.id.gv_base);
        gv_state = findViewById(R.id.gv_state);
        gv_lamp = findViewById(R.id.gv_lamp);
        gv_car = findViewById(R.id.gv_car);
        sp = findViewById(R.id.sp);
        tv_inv = findViewById(R.id.tv_inv);
        gv_prepare = findViewById(R.id.gv_prepare);
        gv_inv = findViewById(R.id.gv_inv);
        ll_inv = findViewById(R.id.ll_inv);
        Button bt_seal = findViewById(R.id.bt_seal);
        bt_seal.setOnClickListener(this);
        Button bt_stop = findViewById(R.id.bt_stop);
        bt_stop.setOnClickListener(this);
        tv_info = findViewById(R.id.tv_info);
        tv_floor = findViewById(R.id.tv_floor);
        et_floor = findViewById(R.id.et_floor);
        bt_call = findViewById(R.id.bt_call);
        bt_call.setOnClickListener(this);
        tv_data = findViewById(R.id.tv_data);
        ll_prepare = findViewById(R.id.ll_prepare);
        ll_call = findViewById(R.id.ll_call);
    }

    private void disposeTitle() {
        initTitle(getString(R.string.seal_electric));
        setTitle(null, handler);
        // Back in the title bar leaves for the seal star screen and closes this one, the same as
        // the hardware back key below.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15SealStarActivity.jump(mContext);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here: returning true stops the default back handling after the
        // jump.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15SealStarActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initListener() {
        // Choosing an inverter item loads its settings into bundle and asks the worker to write
        // that inverter address to the controller.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The key is the text in the row's tv_sp label, which is the "name" value put
                    // into the spinner by initData.
                    TextView textView = view.findViewById(R.id.tv_sp);
                    String invKey = textView.getText().toString();
                    LogModel.i("YT**SealElectricActivity", "key:" + invKey);
                    RecordLog.record(mContext, new RecordLog("SealElectricA", invKey, LOG_TAG));//日志记录

                    bundle = InvModel.getInvState(mContext, invKey);

                    childHandler.sendMessage(childHandler.obtainMessage(2));
                } catch (Exception e) {
                    LogModel.printEx("YT**SealElectricActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * First setup on the worker. It reveals the sections the feature list allows, reads start data
     * and the base grid, then writes a fixed command word to the controller.
     */
    private void prepare() {
        isStop = true;
        try {
            // The list holds feature codes. Each E_8_11_n code found reveals its sections, and
            // sections whose code is absent keep the visibility set in the layout.
            List<String> list = FunctionModel.selectItem4(mContext);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (list.contains("E_8_11_1")) {
                        ll_call.setVisibility(View.VISIBLE);
                        ll_prepare.setVisibility(View.VISIBLE);
                    }

                    if (list.contains("E_8_11_2")) {
                        gv_base.setVisibility(View.VISIBLE);
                    }

                    if (list.contains("E_8_11_3")) {
                        gv_state.setVisibility(View.VISIBLE);
                        ll_inv.setVisibility(View.VISIBLE);
                        gv_inv.setVisibility(View.VISIBLE);
                    }

                    if (list.contains("E_8_11_4")) {
                        gv_lamp.setVisibility(View.VISIBLE);
                        gv_car.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Order matters: refreshBase runs before the controller is initialised and written.
            // refreshBase clears isStop when it succeeds, so the timer may run again during the
            // last two calls.
            startRead(handler);

            refreshBase();//获取基础数据
            Y15RW.initPDA();//初始化
            Y15RW.writeAddr(0x4072A0, 0x4, "CCCC8015");
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // Cleared here too, so polling resumes even when a read above threw.
            isStop = false;
        }
    }

    private void initThread() {
        thread = new HandlerThread("thread");
        thread.start();
        // Worker messages: 1 setup, 2 write inverter address, 11 check and start test, 12 cancel,
        // 13 floor call. Each runs in turn on this one thread, and returning false lets the
        // Handler's own handleMessage run after the callback.
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 1://准备
                            prepare();
                            break;
                        case 2://写入变频器地址
                            // The timer is held off for the whole address write, including the
                            // one-second wait before it.
                            isStop = true;//防止读取干扰
                            try {
                                if (bundle == null) {
                                    throw new Exception(getString(R.string.pull_refresh) + "-bundle error");
                                }
                                Thread.sleep(1000);
                                LogModel.i("YT**SealElectricActivity", "2bundle," + bundle);
                                writeInvAddress();
                            } catch (Exception e) {
                                LogModel.printEx("YT**SealElectricActivity", e);
                                handler.sendMessage(handler.obtainMessage(90, e.toString()));
                            } finally {
                                isStop = false;//防止读取干扰
                            }
                            break;
                        case 11://开始测试
                            isStop = true;//防止读取干扰
                            // Clearing isTest first makes ticks during the checks update the
                            // readiness view, not the test view.
                            isTest = false;
                            handler.sendMessage(handler.obtainMessage(21));//显示检测初始状态界面
                            try {
                                handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
                                Thread.sleep(1000);
                                String msg = checkPrepare();
                                // A non-empty result lists every failed condition. DC was
                                // forbidden inside checkPrepare, so it is allowed again before the
                                // list is shown in a dialog.
                                if (!msg.isEmpty()) {//有错误
                                    allowDC();
                                    handler.sendMessage(handler.obtainMessage(80, msg));
                                } else {
                                    handler.sendMessage(handler.obtainMessage(22));//隐藏检测初始状态界面
                                    // Zeroing the peak makes showCar take the first sample of the
                                    // new test as its starting peak.
                                    sSpeed = 0;//最大速度
                                    Thread.sleep(2000);
                                    handler.sendMessage(handler.obtainMessage(61, "侦测中"));

                                    Y15RW.initPDA();//初始化
                                    Y15RW.writeAddr(0x4072A0, 0x6, "8015FFFF6040");
                                    // Polling resumes before isTest is set, so the next tick may
                                    // still take the readiness path. Ticks after this go to
                                    // refreshView.
                                    isStop = false;
                                    startTime = System.currentTimeMillis();//开始时间
                                    isTest = true;
                                    // Read back only to log the controller's view of the start
                                    // command.
                                    String s = Y15RW.readAddr(0x4072A0, 0x6);//观察状态
                                    LogModel.i("YT**SealElectricActivity", "2s," + s.substring(6));
                                }
                            } catch (Exception e) {
                                LogModel.printEx("YT**SealElectricActivity", e);
                                handler.sendMessage(handler.obtainMessage(80, e.toString()));
                            } finally {
                                isStop = false;//防止读取干扰
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                        case 12://取消
                            isStop = true;//防止读取干扰
                            // Cancel clears isTest first, so ticks after this step go back to the
                            // readiness view, then it allows DC and writes the stop word.
                            isTest = false;
                            handler.sendMessage(handler.obtainMessage(61, "主动结束"));
                            try {
                                Thread.sleep(100);
                                allowDC();
                                Thread.sleep(100);
                                Y15RW.writeAddr(0x4072A0, 0x6, "8015" + "00006040");
                                Thread.sleep(100);
                                String s = Y15RW.readAddr(0x4072A0, 0x6);//观察状态
                                LogModel.i("YT**SealElectricActivity", "3s," + s.substring(6));
                            } catch (Exception e) {
                                LogModel.printEx("YT**SealElectricActivity", e);
                                handler.sendMessage(handler.obtainMessage(80, e.toString()));
                            } finally {
                                isStop = false;//防止读取干扰
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                        case 13://多功能呼梯
                            isStop = true;//防止读取干扰
                            // The sleep sits outside the inner try, so an interrupt here is caught
                            // by the outer catch and shown as a toast instead of a dialog.
                            Thread.sleep(100);
                            try {
                                startRead(handler);
                                // callCar sets and clears isStop itself, and the finally below
                                // clears it again.
                                callCar();//多功能呼梯
                            } catch (Exception e) {
                                LogModel.printEx("YT**SealElectricActivity", e);
                                handler.sendMessage(handler.obtainMessage(80, e.toString()));
                            } finally {
                                isStop = false;//防止读取干扰
                            }
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**SealElectricActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    private void initData() {
        try {
            // One spinner entry per object in the inverter array, taken from its "name" field.
            // Selecting the first one animated lets the spinner's listener load that item's
            // settings.
            JSONArray array = InvModel.getInvState(mContext);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i).getString("name"));
            }
            CustomSpinnerAdapter adapter1 = new CustomSpinnerAdapter(mContext, list);
            adapter1.setDropDownViewResource(R.layout.custom_spinner_item);
            sp.setAdapter(adapter1);
            sp.setSelection(0, true);
        } catch (Exception e) {
            LogModel.printEx("YT**SealElectricActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_seal:
                tv_info.setText("");
                // The test button only shows the description and confirmation. Nothing is sent to
                // the controller until the dialog's positive button is pressed.
                handler.sendMessage(handler.obtainMessage(81, "1、本测试参考TSG/T 7001—2023 中A1.3.12.3中要求的“在驱动主机制动器失效的情况下进行其制动性能试验，观察、测量其是否能够使停靠在任何层站的发生意外移动的轿厢在 1.2m 的移动距离范围内运行速度不大于 0.3m/s。”\n2、测试开始后，电梯将自动松闸溜车1.2m以上或15s后自动抱闸停止，以确认溜车速度是否大于0.3m/s。\n3、测试中如有异常请拍急停或点结束退出测试。\n4、测试结束，电梯将自动救出至平层位置。"));
                break;
            case R.id.bt_call:
                // The keyboard is hidden first so the floor typed into et_floor is final before
                // the worker reads it.
                SoftKeyboardUtils.hideSoftKeyboard((Activity) mContext);
                childHandler.sendMessage(childHandler.obtainMessage(13));
                break;
            case R.id.bt_stop:
                tv_info.setText("");
                childHandler.sendMessage(childHandler.obtainMessage(12));
                break;
        }
    }

    /**
     * Sends a floor call for the number typed in et_floor, after reading fresh floor values and
     * checking the input against them.
     */
    private void callCar() {
        try {
            isStop = true;
            handler.sendMessage(handler.obtainMessage(31));

            // The text is read off the main thread. A non-numeric entry makes parseInt throw,
            // which ends up in the error dialog.
            String a = et_floor.getText().toString();

            String d120 = Y15RW.readAddr(0x407120, 0xC3);
            currentFloor = Integer.parseInt(d120.substring(0xC, 0xE), 16);
            totalFloor = Integer.parseInt(d120.substring(0x44, 0x46), 16);

            // Checks in order: an empty entry, a floor above the total, a floor equal to the
            // current one. Each throws with a message that is shown in the dialog.
            if (a.isEmpty()) throw new Exception("请输入楼层后，重试");

            if (Integer.parseInt(a) > totalFloor)
                throw new Exception("输入楼层数异常（>总楼层数），请确认后重试");

            if (Integer.parseInt(a) == currentFloor)
                throw new Exception("输入楼层数异常（=当前层数），请确认后重试");

            // The floor becomes four upper-case hex digits. For example "12" gives "000C", so the
            // word written is "8000000C".
            String value = String.format("%04X", Integer.parseInt(a));//要写入的数，转换成16进制

            Y15RW.writeAddr(0x407230, 0x4, "8000" + value);//多功能呼梯
            // Set only after the write returned without error.
            isCallCar = true;
        } catch (Exception e) {
            LogModel.printEx("YT**SealElectricActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            isStop = false;
            handler.sendMessage(handler.obtainMessage(32));
        }
    }

    /**
     * Reads the eight base values and related flags from the controller and fills gv_base row by
     * row.
     */
    private void refreshBase() {
        try {
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
            isStop = true;//防止读取干扰
            // The rows start as "-", and their order fixes the index each notifyContent call below
            // uses: 0 U8, 1 U40, 2 motor current, 3 inverter current, 4 load, 5 speed, 6 mark, 7
            // Npulse.
            List<Info23Entity> list = new ArrayList<>();
            Info23Entity entity = new Info23Entity();
            entity.setName("U8");
            entity.setContent("-");
            list.add(entity);
            entity = new Info23Entity();
            entity.setName("U40");
            entity.setContent("-");
            list.add(entity);
            entity = new Info23Entity();
            entity.setName("I<font><small>N_Motor</small></font>");
            entity.setContent("-");
            list.add(entity);
            entity = new Info23Entity();
            entity.setName("I<font><small>N_INV</small></font>");
            entity.setContent("-");
            list.add(entity);
            entity = new Info23Entity();
            entity.setName("额定载重");
            entity.setContent("-");
            list.add(entity);
            entity = new Info23Entity();
            entity.setName("额定速度");
            entity.setContent("-");
            list.add(entity);
            entity = new Info23Entity();
            entity.setName("标识");
            entity.setContent("-");
            list.add(entity);
            entity = new Info23Entity();
            entity.setName("Npulse");
            entity.setContent("-");
            list.add(entity);
            final Info23Adapter adapter = new Info23Adapter(SealElectricActivity.this, list);
            // Each value is posted to the main thread as soon as it is read, so rows fill in one
            // at a time. A failed read leaves the later rows showing "-".
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_base.setAdapter(adapter);
                }
            });

            //u8
            Thread.sleep(100);//适当延迟
            final String u8 = Y15Model.getU8(false).getString("name");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_base, 0, u8);
                }
            });

            //u40
            final String u40 = Y15Model.getU40(true).getString("name");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_base, 1, u40);
                }
            });

            //I<font><small>N_Motor</small></font>
            in_motor = getDecimal(InvModel.readModel("0501"), "0.01");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_base, 2, in_motor + " A");
                }
            });

            //I<font><small>N_INV</small></font>
            final String data1 = InvModel.readModel("0001");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_base, 3, getDecimal(data1, "0.01") + " A");
                }
            });

            //额定载重
            final String dd4 = Y15RW.readAddr(0x8015D4, 0x3);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Characters 6 to 9 are parsed as unsigned hex with factor 1. For example
                    // "03E8" is shown as 1000 Kg.
                    adapter.notifyContent(gv_base, 4, getDecimal(dd4.substring(6, 10), "1") + " Kg");
                }
            });

            //额定速度
            String d21 = Y15RW.readAddr(0x800412, 0x2);
            int i21 = Integer.parseInt(d21.substring(6, 10), 16);
            // Converting to double makes the text carry a decimal part, e.g. "003C" → 60 → "60.0
            // m/min".
            double d = i21;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_base, 5, d + " m/min");
                }
            });

            //标识
            final String d2e = Y15RW.readAddr(0x80042E, 0x3);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The two payload bytes are shown as text characters.
                    adapter.notifyContent(gv_base, 6, StringUtils.hexToAscii(d2e.substring(6, 10)));
                }
            });

            //Npulse
            final String data2 = InvModel.readModel("0A00");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_base, 7, getDecimal(data2, "1"));
                }
            });

            //电子封星状态
            sealStatus = Y15RW.readAddr(0x800562, 0x1).substring(6, 8);

            //开门状态1
            String s1 = Y15RW.readAddr(0x407270, 0x02).substring(6, 10);
            // Both bytes of the door word must be FF for this flag to be true.
            door1 = "FFFF".equals(s1);

            //呼梯1
            String s2 = Y15RW.readAddr(0x4071E6, 0x01).substring(6, 8);
            // Only the lowest bit of the call byte is used.
            call1 = NumberUtils.isBitV1(Integer.parseInt(s2, 16), 0);

            // Reached only if every read above succeeded. If one throws, isPrepare stays false and
            // isStop is left as set, until the caller's finally clears it.
            isPrepare = true;
            isStop = false;
        } catch (Exception e) {
            LogModel.printEx("YT**SealElectricActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Writes the selected inverter address and waits for the controller to echo it. It throws if
     * the echo never matches, which the worker shows as a toast.
     */
    private void writeInvAddress() throws Exception {
        Thread.sleep(100);
        String inv = bundle.getString("inv");
        LogModel.i("YT**SealElectricActivity", "inv," + inv);
        Y15RW.writeAddr(0x4078E0, 0x4, "8002" + inv);//变频器地址
        Thread.sleep(100);
        int i = 0;
        // Up to ten polls, each after a 10 ms pause, stopping early once characters 6 to 9 of the
        // echo block equal the written address.
        do {
            Thread.sleep(10);
            String d0 = Y15RW.readAddr(0x4078D0, 0x4);
            LogModel.i("YT**SealElectricActivity", i + ":" + d0.substring(6, 14));

            if (inv != null && inv.equals(d0.substring(6, 10))) {
                break;
            }
            i++;
        } while (i < 10);
        // One more read after the loop decides the outcome. A null inv ends in an exception every
        // time.
        String d0 = Y15RW.readAddr(0x4078D0, 0x4);
        LogModel.i("YT**SealElectricActivity", inv + "," + d0.substring(6, 14));

        if (inv == null || !inv.equals(d0.substring(6, 10))) {
            throw new Exception("地址处理异常，请稍后重试");
        }
    }

    /**
     * Runs on the main thread every tick and shows the selected inverter item's four-hex-digit
     * value in the format chosen by the item's name.
     */
    private void setInvState(String value) {
        try {
            if (bundle == null) {//参数异常
                throw new Exception(getString(R.string.pull_refresh) + "-bundle error");
            }
            // The bit grid is hidden first, and only the three bit-field items below make it
            // visible again.
            gv_inv.setVisibility(View.GONE);
            LogModel.i("YT**SealElectricActivity", "1bundle," + bundle);
            String name = bundle.getString("name");
            String parse = bundle.getString("parse");
            String unit = bundle.getString("unit");
            String inv = bundle.getString("inv");
            LogModel.i("YT**SealElectricActivity", inv + "," + name);

            // An item without a name shows nothing for this tick.
            if (name == null) return;

            String tv;

            switch (name) {
                case "变频器状态1":
                    tv_inv.setText(value);
                    gv_inv.setVisibility(View.VISIBLE);
                    showLight1(value, gv_inv);
                    break;
                case "变频器状态2":
                    tv_inv.setText(value);
                    gv_inv.setVisibility(View.VISIBLE);
                    showLight2(value, gv_inv);
                    break;
                case "通讯指令":
                    tv_inv.setText(value);
                    gv_inv.setVisibility(View.VISIBLE);
                    showLight3(value, gv_inv);
                    break;
                case "Pout":
                case "速度反馈":
                    // Signed display: "FF38" becomes -200, and with parse "0.1" that is -20 before
                    // formatting with the parse pattern.
                    tv = getDecimal1(getSign(value), parse) + " " + unit;

                    LogModel.i("YT**SealElectricActivity", "tv1," + tv);
                    tv_inv.setText(tv);
                    break;
                case "变频器故障码":
                    // Only the first byte is the code. "00" is shown alone, and any other code is
                    // followed by the text looked up for it.
                    String s0 = value.substring(0, 2);
                    String s1 = "";
                    if (!"00".equals(s0)) {
                        Map<String, String> map = InvModel.getContent(mContext, s0);
                        s1 = " " + map.get("content");
                    }
                    LogModel.i("YT**SealElectricActivity", "tv3," + s0);
                    tv_inv.setText(s0 + s1);
                    break;
                case "Q轴电流指令":
                case "Q轴反馈电流":
                case "D轴电流指令":
                case "D轴反馈电流":
                    tv = getCurrent(value);
                    LogModel.i("YT**SealElectricActivity", "tv2," + tv);
                    tv_inv.setText(tv);
                    break;
                default:
                    // Other items are unsigned hex times the parse factor, with the unit appended.
                    tv = getDecimal(value, parse) + " " + unit;
                    LogModel.i("YT**SealElectricActivity", "tv," + tv);
                    tv_inv.setText(tv);
                    break;
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initLightAdapter1() {
        try {
            List<Light0Entity> list = new ArrayList<>();
            // The list order sets each lamp's index in showLight1. An icon resource of -1 is the
            // initial state before the first update.
            Light0Entity e = new Light0Entity();
            e.setName("RUN");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("STOP");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("REV");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("FWD");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("15B");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("10T");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("Ins");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("I_OFF");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("ERROR");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("Warning");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("YS10T");
            e.setIvResource(-1);
            list.add(e);
            lightAdapter = new Light0Adapter(mContext, list);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_inv.setAdapter(lightAdapter);
                }
            });
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Parses the inverter value as a 16-bit bit field and lights the first bit grid. RUN and STOP
     * share bit 0, and REV and FWD share bit 1, so one of each pair is always lit.
     */
    private void showLight1(String value, final AbsListView absListView) {
        try {
            if (lightAdapter == null) {
                initLightAdapter1();
            }
            Thread.sleep(100);
            // For example "0001" gives b = 1: RUN on, STOP off, REV off, FWD on, and every other
            // lamp off.
            final int b = Integer.parseInt(value, 16);
            LogModel.i("YT**SealElectricActivity", value + "," + b);
/*
RUN
STOP
REV
FWD
15B
10T
Ins
I_OFF
ERROR
Warning
YS10T
*/
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        //RUN
                        if (NumberUtils.isBitV1(b, 0)) {
                            lightAdapter.notifyLight(absListView, 0, 1);
                        } else {
                            lightAdapter.notifyLight(absListView, 0, 0);
                        }

                        //STOP
                        if (!NumberUtils.isBitV1(b, 0)) {
                            lightAdapter.notifyLight(absListView, 1, 1);
                        } else {
                            lightAdapter.notifyLight(absListView, 1, 0);
                        }

                        //REV
                        if (NumberUtils.isBitV1(b, 1)) {
                            lightAdapter.notifyLight(absListView, 2, 1);
                        } else {
                            lightAdapter.notifyLight(absListView, 2, 0);
                        }

                        //FWD
                        if (!NumberUtils.isBitV1(b, 1)) {
                            lightAdapter.notifyLight(absListView, 3, 1);
                        } else {
                            lightAdapter.notifyLight(absListView, 3, 0);
                        }

                        //15B
                        if (NumberUtils.isBitV1(b, 5)) {
                            lightAdapter.notifyLight(absListView, 4, 1);
                        } else {
                            lightAdapter.notifyLight(absListView, 4, 0);
                        }

                        //10T
                        if (NumberUtils.isBitV1(b, 6)) {
                            lightAdapter.notifyLight(absListView, 5, 1);
                        } else {
                            lightAdapter.notifyLight(absListView, 5, 0);
                        }

                        //Ins
                        if (NumberUtils.isBitV1(b, 7)) {
                            lightAdapter.notifyLight(absListView, 6, 1);
                        } else {
                            lightAdapter.notifyLight(absListView, 6, 0);
                        }

                        //I_OFF
                        if (NumberUtils.isBitV1(b, 12)) {
                            lightAdapter.notifyLight(absListView, 7, 1);
                        } else {
                            lightAdapter.notifyLight(absListView, 7, 0);
                        }

                        //ERROR
                        if (NumberUtils.isBitV1(b, 8)) {
                            lightAdapter.notifyLight(absListView, 8, 1);
                        } else {
                            lightAdapter.notifyLight(absListView, 8, 0);
                        }

                        //Warning
                        if (NumberUtils.isBitV1(b, 9)) {
                            lightAdapter.notifyLight(absListView, 9, 1);
                        } else {
                            lightAdapter.notifyLight(absListView, 9, 0);
                        }

                        //YS10T
                        if (NumberUtils.isBitV1(b, 15)) {
                            lightAdapter.notifyLight(absListView, 10, 1);
                        } else {
                            lightAdapter.notifyLight(absListView, 10, 0);
                        }

                    } catch (Exception e) {
                        LogModel.printEx("YT**SealElectricActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**SealElectricActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initLightAdapter2() {
        try {
            List<Light0Entity> list = new ArrayList<>();
            // Nine lamps, and their order sets the index used in showLight2.
            Light0Entity e = new Light0Entity();
            e.setName("RUN");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("STOP");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("REV");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("FWD");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("y15B");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("y10T");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("I_OFF");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("ERROR");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("INV_T");
            e.setIvResource(-1);
            list.add(e);
            lightAdapter2 = new Light0Adapter(mContext, list);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_inv.setAdapter(lightAdapter2);
                }
            });
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Same idea as showLight1 with a different bit layout: the RUN/STOP pair uses bit 8 and the
     * REV/FWD pair uses bit 9, then bits 10, 14, 11, 15 and 13.
     */
    private void showLight2(String value, final AbsListView absListView) {
        try {
            if (lightAdapter2 == null) {
                initLightAdapter2();
            }
            Thread.sleep(100);
            // For example "0300" gives b = 768, with bits 8 and 9 set: RUN on and REV on, while
            // STOP and FWD are off.
            final int b = Integer.parseInt(value, 16);
            LogModel.i("YT**SealElectricActivity", value + "," + b);
/*
RUN
STOP
REV
FWD
y15B
y10T
I_OFF
ERROR
INV_T
*/
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        //RUN
                        if (NumberUtils.isBitV1(b, 8)) {
                            lightAdapter2.notifyLight(absListView, 0, 1);
                        } else {
                            lightAdapter2.notifyLight(absListView, 0, 0);
                        }

                        //STOP
                        if (!NumberUtils.isBitV1(b, 8)) {
                            lightAdapter2.notifyLight(absListView, 1, 1);
                        } else {
                            lightAdapter2.notifyLight(absListView, 1, 0);
                        }

                        //REV
                        if (NumberUtils.isBitV1(b, 9)) {
                            lightAdapter2.notifyLight(absListView, 2, 1);
                        } else {
                            lightAdapter2.notifyLight(absListView, 2, 0);
                        }

                        //FWD
                        if (!NumberUtils.isBitV1(b, 9)) {
                            lightAdapter2.notifyLight(absListView, 3, 1);
                        } else {
                            lightAdapter2.notifyLight(absListView, 3, 0);
                        }

                        //y15B
                        if (NumberUtils.isBitV1(b, 10)) {
                            lightAdapter2.notifyLight(absListView, 4, 1);
                        } else {
                            lightAdapter2.notifyLight(absListView, 4, 0);
                        }

                        //y10T
                        if (NumberUtils.isBitV1(b, 14)) {
                            lightAdapter2.notifyLight(absListView, 5, 1);
                        } else {
                            lightAdapter2.notifyLight(absListView, 5, 0);
                        }

                        //I_OFF
                        if (NumberUtils.isBitV1(b, 11)) {
                            lightAdapter2.notifyLight(absListView, 6, 1);
                        } else {
                            lightAdapter2.notifyLight(absListView, 6, 0);
                        }

                        //ERROR
                        if (NumberUtils.isBitV1(b, 15)) {
                            lightAdapter2.notifyLight(absListView, 7, 1);
                        } else {
                            lightAdapter2.notifyLight(absListView, 7, 0);
                        }

                        //INV_T
                        if (NumberUtils.isBitV1(b, 13)) {
                            lightAdapter2.notifyLight(absListView, 8, 1);
                        } else {
                            lightAdapter2.notifyLight(absListView, 8, 0);
                        }

                    } catch (Exception e) {
                        LogModel.printEx("YT**SealElectricActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**SealElectricActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initLightAdapter3() {
        try {
            List<Light0Entity> list = new ArrayList<>();
            // Ten lamps, and their order sets the index used in showLight3.
            Light0Entity e = new Light0Entity();
            e.setName("RUN");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("STOP");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("REV");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("FWD");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("ENA");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("ALP");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("RCTT");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("INV_T");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("AOCP");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("Brk_T");
            e.setIvResource(-1);
            list.add(e);
            lightAdapter3 = new Light0Adapter(mContext, list);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_inv.setAdapter(lightAdapter3);
                }
            });
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Third bit layout. RUN and STOP share bit 10, but REV (bit 9) and FWD (bit 8) are read on
     * their own, so both or neither may be lit.
     */
    private void showLight3(String value, final AbsListView absListView) {
        try {
            if (lightAdapter3 == null) {
                initLightAdapter3();
            }
            Thread.sleep(100);
            // For example "0500" sets bits 8 and 10: RUN on and FWD on, while REV is off.
            final int b = Integer.parseInt(value, 16);
            LogModel.i("YT**SealElectricActivity", value + "," + b);
/*
RUN
STOP
REV
FWD
ENA
ALP
RCTT
INV_T
AOCP
Brk_T
*/
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        //RUN
                        if (NumberUtils.isBitV1(b, 10)) {
                            lightAdapter3.notifyLight(absListView, 0, 1);
                        } else {
                            lightAdapter3.notifyLight(absListView, 0, 0);
                        }

                        //STOP
                        if (!NumberUtils.isBitV1(b, 10)) {
                            lightAdapter3.notifyLight(absListView, 1, 1);
                        } else {
                            lightAdapter3.notifyLight(absListView, 1, 0);
                        }

                        //REV
                        if (NumberUtils.isBitV1(b, 9)) {
                            lightAdapter3.notifyLight(absListView, 2, 1);
                        } else {
                            lightAdapter3.notifyLight(absListView, 2, 0);
                        }

                        //FWD
                        if (NumberUtils.isBitV1(b, 8)) {
                            lightAdapter3.notifyLight(absListView, 3, 1);
                        } else {
                            lightAdapter3.notifyLight(absListView, 3, 0);
                        }

                        //ENA
                        if (NumberUtils.isBitV1(b, 11)) {
                            lightAdapter3.notifyLight(absListView, 4, 1);
                        } else {
                            lightAdapter3.notifyLight(absListView, 4, 0);
                        }

                        //ALP
                        if (NumberUtils.isBitV1(b, 13)) {
                            lightAdapter3.notifyLight(absListView, 5, 1);
                        } else {
                            lightAdapter3.notifyLight(absListView, 5, 0);
                        }

                        //RCTT
                        if (NumberUtils.isBitV1(b, 5)) {
                            lightAdapter3.notifyLight(absListView, 6, 1);
                        } else {
                            lightAdapter3.notifyLight(absListView, 6, 0);
                        }

                        //INV_T
                        if (NumberUtils.isBitV1(b, 4)) {
                            lightAdapter3.notifyLight(absListView, 7, 1);
                        } else {
                            lightAdapter3.notifyLight(absListView, 7, 0);
                        }

                        //AOCP
                        if (NumberUtils.isBitV1(b, 3)) {
                            lightAdapter3.notifyLight(absListView, 8, 1);
                        } else {
                            lightAdapter3.notifyLight(absListView, 8, 0);
                        }

                        //Brk_T
                        if (NumberUtils.isBitV1(b, 2)) {
                            lightAdapter3.notifyLight(absListView, 9, 1);
                        } else {
                            lightAdapter3.notifyLight(absListView, 9, 0);
                        }

                    } catch (Exception e) {
                        LogModel.printEx("YT**SealElectricActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**SealElectricActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initLampAdapter1() {
        try {
            List<Light0Entity> list = new ArrayList<>();
            // Eight lamps, and their order sets the index used in showLamp1.
            Light0Entity e = new Light0Entity();
            e.setName("FML");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("15B");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("10TA");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("10T");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("BKSW2");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("BKSW1");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("RCTT");
            e.setIvResource(-1);
            list.add(e);
            e = new Light0Entity();
            e.setName("WS");
            e.setIvResource(-1);
            list.add(e);
            lampAdapter = new Light0Adapter(SealElectricActivity.this, list);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_lamp.setAdapter(lampAdapter);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**SealElectricActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Lights gv_lamp from the status word at characters 6 to 9 of rData, the same word refreshView
     * checks for test progress.
     */
    private void showLamp1() {
        try {
            if (lampAdapter == null) {
                initLampAdapter1();
            }
            Thread.sleep(100);
            // Bits used: FML 6, 15B 1, 10TA 2, 10T 0, BKSW2 5, BKSW1 4, RCTT 3, WS 10.
            final int b = Integer.parseInt(rData.substring(6, 10), 16);
            LogModel.i("YT**SealElectricActivity", "lamp," + b);
/*
FML
15B
10TA
10T
BKSW2
BKSW1
RCTT
WS
*/
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        //FML
                        if (NumberUtils.isBitV1(b, 6)) {
                            lampAdapter.notifyLight(gv_lamp, 0, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 0, 0);
                        }

                        //15B
                        if (NumberUtils.isBitV1(b, 1)) {
                            lampAdapter.notifyLight(gv_lamp, 1, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 1, 0);
                        }

                        //10TA
                        if (NumberUtils.isBitV1(b, 2)) {
                            lampAdapter.notifyLight(gv_lamp, 2, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 2, 0);
                        }

                        //10T
                        if (NumberUtils.isBitV1(b, 0)) {
                            lampAdapter.notifyLight(gv_lamp, 3, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 3, 0);
                        }

                        //BKSW2
                        if (NumberUtils.isBitV1(b, 5)) {
                            lampAdapter.notifyLight(gv_lamp, 4, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 4, 0);
                        }

                        //BKSW1
                        if (NumberUtils.isBitV1(b, 4)) {
                            lampAdapter.notifyLight(gv_lamp, 5, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 5, 0);
                        }

                        //RCTT
                        if (NumberUtils.isBitV1(b, 3)) {
                            lampAdapter.notifyLight(gv_lamp, 6, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 6, 0);
                        }

                        //WS
                        if (NumberUtils.isBitV1(b, 10)) {
                            lampAdapter.notifyLight(gv_lamp, 7, 1);
                        } else {
                            lampAdapter.notifyLight(gv_lamp, 7, 0);
                        }

                    } catch (Exception e) {
                        LogModel.printEx("YT**SealElectricActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**SealElectricActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Three rows whose order sets the indexes in showState: load, run code, fault code.
     */
    private void initStateAdapter() {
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
        handler.post(new Runnable() {
            @Override
            public void run() {
                gv_state.setAdapter(stateAdapter);
            }
        });
    }

    private void showState() {
        if (stateAdapter == null) {
            initStateAdapter();
        }
        // The load byte is hex percent, e.g. "32" → 50, stored as "50%" for the result record.
        String load = rData.substring(28, 30);
        sLoad = Integer.parseInt(load, 16) + "%";
        // The run and fault codes are shown as raw hex, not decoded.
        final String acd = rData.substring(30, 32);
        final String tcd = rData.substring(32, 34);

        handler.post(new Runnable() {
            @Override
            public void run() {
                stateAdapter.notifyContent(gv_state, 0, Integer.parseInt(load, 16) + " %");
                stateAdapter.notifyContent(gv_state, 1, acd);
                stateAdapter.notifyContent(gv_state, 2, tcd);
            }
        });
    }

    private void initCarAdapter() {
        List<Info11Entity> list = new ArrayList<>();
        Info11Entity entity = new Info11Entity();
        entity.setName("电梯速度");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("溜车位移");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("转矩电流");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        // The fourth row's title is a timestamp taken when the adapter is built. Its content gets
        // a fresh timestamp on every tick.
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

    /**
     * Turns the motion fields of rData into the car grid and, during a test, keeps the peak speed
     * with its torque text.
     */
    private void showCar() {
        if (carAdapter == null) {
            initCarAdapter();
        }
        final String speed = rData.substring(10, 14);
        final String displace = rData.substring(14, 18);
        String s = rData.substring(18, 22);
        final StringBuilder info = new StringBuilder();
        double v;//电流
        // Raw torque is signed, then divided by 1.414 and by 100. For example "FC18" → -1000 →
        // -7.07 A, and with in_motor "20" that is -35.4 %.
        v = Double.parseDouble(getSign(s)) / 1.414 / 100;
        BigDecimal bd1 = new BigDecimal(v);
        String temp = String.valueOf(bd1.setScale(2, RoundingMode.HALF_UP));
        info.append(temp).append(" A").append("/ ");
        v = v / Double.parseDouble(in_motor) * 100;
        BigDecimal bd2 = new BigDecimal(v);
        info.append(bd2.setScale(1, RoundingMode.HALF_UP)).append(" %");
        long tempSpeed = Long.parseLong(speed, 16);
        if (isTest) {
            // The first sample of a test seeds the peak. After that, only a strictly higher speed
            // replaces sSpeed and sTorque.
            if (sSpeed == 0) sSpeed = tempSpeed;
            if (sTorque == null) sTorque = info.toString();
            if (tempSpeed > sSpeed) {
                sSpeed = tempSpeed;
                sTorque = info.toString();
            }
        }
        // Kept for the result record as the latest displacement, not a maximum.
        sDisplace = Long.parseLong(displace, 16);
        handler.post(new Runnable() {
            @Override
            public void run() {
                carAdapter.notifyContent(gv_car, 0, Long.parseLong(speed, 16) + " mm/s");
                carAdapter.notifyContent(gv_car, 1, Long.parseLong(displace, 16) + " mm");
                carAdapter.notifyContent(gv_car, 2, info.toString());
                carAdapter.notifyContent(gv_car, 3, TimeModel.getCurrentTime(30));
            }
        });
    }

    private void initPrepareAdapter() {
        // Six readiness conditions in the order of their indexes in showPrepare. A light of 1
        // means the condition is met.
        List<Light2Entity> list = new ArrayList<>();
        Light2Entity entity = new Light2Entity();
        entity.setName("ACD为自动运转");
        entity.setLight(-1);
        list.add(entity);
        entity = new Light2Entity();
        entity.setName("电子封星功能正常");
        entity.setLight(-1);
        list.add(entity);
        entity = new Light2Entity();
        entity.setName("载重和楼层合适");
        entity.setLight(-1);
        list.add(entity);
        entity = new Light2Entity();
        entity.setName("平层停止状态");
        entity.setLight(-1);
        list.add(entity);
        entity = new Light2Entity();
        entity.setName("开门以及外呼禁止");
        entity.setLight(-1);
        list.add(entity);
        entity = new Light2Entity();
        entity.setName("本画面已叫车一次");
        entity.setLight(-1);
        list.add(entity);
        prepareAdapter = new Light2Adapter(mContext, list);
        handler.post(new Runnable() {
            @Override
            public void run() {
                gv_prepare.setAdapter(prepareAdapter);
            }
        });
    }

    private Light2Adapter prepareAdapter;
    private UserGridView gv_prepare;//准备界面

    /**
     * Lights each readiness condition from the tick's data. The parameter rData hides the field of
     * the same name. checkPrepare applies close to the same rules and also lists the failures as
     * text.
     */
    private void showPrepare(String rData) {
        if (prepareAdapter == null) {
            initPrepareAdapter();
        }
        final String acd = rData.substring(30, 32);
        final String d290 = rData.substring(6, 10);
        final String floor = rData.substring(26, 28);
        final String load = rData.substring(28, 30);
        final String d291 = rData.substring(8, 10);
        // With an eight-digit binary string, dropping the first digit clears the top bit before
        // reparsing. For example both "48" and "C8" give 72.
        final int i291 = Integer.parseInt("0" + NumberUtils.hexByte2Binary(d291).substring(1, 8), 2);
        final String speed = rData.substring(10, 14);
        Runnable prepareTask;
        handler.post(prepareTask = new Runnable() {
            @Override
            public void run() {
                //ACD为自动运转
                if ("37".equals(acd)) {
                    // Condition 0 holds only when the ACD byte is exactly "37".
                    prepareAdapter.notifyLight(gv_prepare, 0, 1);
                } else {
                    prepareAdapter.notifyLight(gv_prepare, 0, 0);
                }

                int b1 = Integer.parseInt(d290, 16);

                //电子封星功能正常
                if ("00".equals(sealStatus) || NumberUtils.isBitV1(b1, 8)) {
                    prepareAdapter.notifyLight(gv_prepare, 1, 0);
                } else {
                    prepareAdapter.notifyLight(gv_prepare, 1, 1);
                }
                //载重和楼层合适
                int l1 = Integer.parseInt(load, 16);
                int f1 = Integer.parseInt(floor, 16);
                // Load and floor fail for light load at the top floor, heavy load at floor 1, or
                // load over 110. For example load 0x14 = 20 on the top floor fails, and 0x50 = 80
                // on floor 1 fails.
                if ((l1 < 25 && totalFloor == f1) || (l1 > 75 && 1 == f1) || (l1 > 110)) {
                    prepareAdapter.notifyLight(gv_prepare, 2, 0);
                } else {
                    prepareAdapter.notifyLight(gv_prepare, 2, 1);
                }

                //平层停止状态
                LogModel.i("YT**SealElectricActivity", speed + "," + i291 + "," + d291);
                // Level-stop holds for state 72 with zero speed, or state 76 at any speed.
                // checkPrepare is stricter and needs zero speed in both cases.
                if (("0000".equals(speed) && i291 == 72) || i291 == 76) {
                    prepareAdapter.notifyLight(gv_prepare, 3, 1);
                } else {
                    prepareAdapter.notifyLight(gv_prepare, 3, 0);
                }

                //开门以及外呼禁止
                if (door1 && call1) {
                    prepareAdapter.notifyLight(gv_prepare, 4, 1);
                } else {
                    prepareAdapter.notifyLight(gv_prepare, 4, 0);
                }

                //叫车到达
                if (isCallCar) {
                    String s = et_floor.getText().toString();
                    int i = 0;
                    if (!s.isEmpty()) {
                        i = Integer.parseInt(s);
                    }
                    if (i == currentFloor) {
                        prepareAdapter.notifyLight(gv_prepare, 5, 1);
                    } else {
                        prepareAdapter.notifyLight(gv_prepare, 5, 0);
                    }
                } else {
                    prepareAdapter.notifyLight(gv_prepare, 5, 0);
                }
            }
        });
    }

    /**
     * Worker-side readiness check run just before a test. It throws for a door or emergency-drive
     * problem. Otherwise it returns a numbered list of failed conditions, such as "1、…\n2、…\n", or
     * an empty string when all pass.
     */
    private String checkPrepare() throws Exception {
        int i = 0;
        StringBuilder sb = new StringBuilder();
        String rData = Y15RW.readAddr(0x407290, 0x10);
        handler.sendMessage(handler.obtainMessage(10, rData.substring(6, 38)));
        int b01 = Integer.parseInt(rData.substring(6, 10), 16);
        // The door lock bit (9) is checked before anything is written, so failing here leaves DC
        // as it was.
        if (!NumberUtils.isBitV1(b01, 9)) {//门锁非动作
            throw new Exception("请门关妥后重试 - " + rData.substring(6, 10));
        }
        // DC is forbidden from here on. The caller allows it again if the returned list is not
        // empty, and a test that starts keeps it forbidden until a result bit or a cancel.
        forbidDC();//禁止DC
        // Controllers reporting chip type 32 must also be in emergency drive (bit 3). If not, DC
        // is allowed again before throwing.
        if (MyApplication.getInstance().getChipType() == 32) {
            if (!NumberUtils.isBitV1(b01, 3)) {//紧急电动非动作
                emergencyDrive = false;
                allowDC();
                throw new Exception("请切入紧急电动模式后重试 - " + rData.substring(8, 10));
            }
            emergencyDrive = true;
        }

        Thread.sleep(100);

        // Read again after the forbid writes and the pause, so the checks below see the
        // controller's state after DC was forbidden.
        rData = Y15RW.readAddr(0x407290, 0x10);
        handler.sendMessage(handler.obtainMessage(10, rData.substring(6, 38)));
        String acd = rData.substring(30, 32);
        String d290 = rData.substring(6, 10);
        String floor = rData.substring(26, 28);
        String load = rData.substring(28, 30);
        String d291 = rData.substring(8, 10);
        int i291 = Integer.parseInt("0" + NumberUtils.hexByte2Binary(d291).substring(1, 8), 2);
        String speed = rData.substring(10, 14);

        int b1 = Integer.parseInt(d290, 16);

        //ACD为自动运转
        if (!"37".equals(acd)) {//ACD非自动运转
            i++;
            sb.append(i).append("、ACD非自动运转- ").append(acd).append("\n");
        }

        // Refreshes the seal byte field that showPrepare reads on later ticks.
        sealStatus = Y15RW.readAddr(0x800562, 0x1).substring(6, 8);

        //电子封星功能正常
        if ("00".equals(sealStatus)) {
            i++;
            sb.append(i).append("、电子封星未开启 - ").append(sealStatus).append("\n");
        }

        if (NumberUtils.isBitV1(b1, 8)) {
            i++;
            sb.append(i).append("、电子封星临时取消中 - ").append(b1).append("\n");
        }

        int l1 = Integer.parseInt(load, 16);
        int f1 = Integer.parseInt(floor, 16);
        // Same load and floor limits as the checklist, but each broken limit gets its own numbered
        // line.
        if (l1 < 25 && totalFloor == f1) {
            i++;
            sb.append(i).append("、载重小于25%且在最高阶 - ").append(l1).append(",").append(f1).append("\n");
        }
        if (l1 > 75 && 1 == f1) {
            i++;
            sb.append(i).append("、载重大于75%且在最低阶 - ").append(l1).append(",").append(currentFloor).append("\n");
        }
        if (l1 > 110) {
            i++;
            sb.append(i).append("、载重大于110% - ").append(l1).append("\n");
        }

        //平层停止状态
        if (!"0000".equals(speed)) {//速度非0
            i++;
            sb.append(i).append("、速度非0 - ").append(speed).append("\n");
        }
        // The top-bit-cleared state must be 72 or 76.
        if (!(i291 == 72 || i291 == 76)) {//非禁止
            i++;
            sb.append(i).append("、非禁止 - ").append(i291).append("\n");
        }

        //开门以及外呼禁止
        String s1 = Y15RW.readAddr(0x407270, 0x02).substring(6, 10);
        // A passing check sets door1 and call1 to true, but a failing one does not clear them.
        if (!"FFFF".equals(s1)) {//开门非禁止
            i++;
            sb.append(i).append("、开门非禁止 - ").append(s1).append("\n");
        } else {
            door1 = true;
        }
        // Here the hall-call condition is bit 7 of the status word, while refreshBase takes call1
        // from a separate call byte.
        if (!NumberUtils.isBitV1(b1, 7)) {//外呼非禁止
            i++;
            sb.append(i).append("、外呼非禁止 - ").append(b1).append("\n");
        } else {
            call1 = true;
        }

        //本画面已叫车一次
        if (!isCallCar) {
            i++;
            sb.append(i).append("、本画面叫车一次未完成 - ").append("\n");
        }
        return sb.toString();
    }

    /**
     * allowDC and forbidDC write the same two addresses with different payloads, with 100 ms gaps
     * around each write. Callers run them on the worker thread because of the sleeps.
     */
    private void allowDC() throws Exception {
        Thread.sleep(100);
        Y15RW.writeAddr(0x407280, 0x4, "80000000");//打开DC
        Thread.sleep(100);
        Y15RW.writeAddr(0x407230, 0x4, "80100000");
        Thread.sleep(100);
    }

    private void forbidDC() throws Exception {
        Thread.sleep(100);
        Y15RW.writeAddr(0x407280, 0x4, "8000FFFF");//DCFFFF
        Thread.sleep(100);
        Y15RW.writeAddr(0x407230, 0x4, "8010FFFF");
        Thread.sleep(100);
    }

    /**
     * Lets main-thread code queue an allowDC behind the worker's other jobs, with polling held off
     * while it runs.
     */
    private void allowDCOnWorker() {
        childHandler.post(new Runnable() {
            @Override
            public void run() {
                isStop = true;//防止读取干扰
                try {
                    allowDC();
                } catch (Exception e) {
                    LogModel.printEx("YT**SealElectricActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                } finally {
                    isStop = false;//防止读取干扰
                }
            }
        });
    }

    /**
     * Handles the status word during a test. Each bit from 15 down to 11 is checked on its own, so
     * several messages can come from one tick.
     */
    private void refreshView() throws Exception {
        int b0 = Integer.parseInt(rData.substring(6, 10), 16);
        LogModel.i("YT**SealElectricActivity", "b0," + b0);
        // Bits 15 and 14 only update the status text, and bit 14 also sets isTesting. Bit 13 ends
        // the test without saving a result or allowing DC.
        if (NumberUtils.isBitV1(b0, 15)) {
            handler.sendMessage(handler.obtainMessage(13, getString(R.string.seal_electric) + "启动"));
        }
        if (NumberUtils.isBitV1(b0, 14)) {
            isTesting = true;
            handler.sendMessage(handler.obtainMessage(13, getString(R.string.seal_electric) + "中"));
        }
        if (NumberUtils.isBitV1(b0, 13)) {
            isTest = false;
            handler.sendMessage(handler.obtainMessage(90, getString(R.string.seal_electric) + "结束"));
        }
        // Bit 12 (normal) and bit 11 (abnormal) are result bits. Clearing isTest sends the next
        // tick to showPrepare instead of here, so each result is saved once. DC is re-allowed
        // on the worker thread.
        if (NumberUtils.isBitV1(b0, 12)) {
            isTest = false;
            allowDCOnWorker();
            handler.sendMessage(handler.obtainMessage(13, getString(R.string.seal_electric) + "正常"));
            saveResult("正常", System.currentTimeMillis() - startTime);
        }
        if (NumberUtils.isBitV1(b0, 11)) {
            isTest = false;
            allowDCOnWorker();
            handler.sendMessage(handler.obtainMessage(13, getString(R.string.seal_electric) + "异常" + getString(R.string.check_retry)));
            saveResult("异常", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Shows the test result in a dialog and sends a comma-joined record to LogCollect under a
     * fixed code. It reads bundle and rData, so a result needs an inverter item to be selected.
     */
    private void saveResult(String s1, long ms) {
        final String show = "电气制动性能测试" + "\n" +
                "作番：" + LOG_TAG + "\n" +
                "结果：" + s1 + "\n" +
                "楼层：" + currentFloor + "/" + totalFloor + "\n" +
                "负载：" + sLoad + "\n" +
                "溜车距离：" + sDisplace + "mm" + "\n" +
                "最大速度：" + sSpeed + "mm/s" + "\n" +
                "转矩电流：" + sTorque + "\n" +
                "当前时间：" + TimeModel.getCurrentTime(20);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A single-button dialog whose click does nothing beyond closing it.
                CustomDialog.showAlertDialog(mContext, show, getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                    @Override
                    public void clickPositive() {
                    }

                    @Override
                    public void clickNegative() {
                    }
                });
            }
        });
        // The record carries the result, the elapsed ms, the floors, load, displacement, peak
        // speed and torque, the inverter address with its current value, and the whole
        // 32-character payload.
        final String s = s1 + "," + ms + currentFloor + "/" + totalFloor + "," + sLoad + "," + sDisplace + "mm," +
                sSpeed + "mm/s," + sTorque + "," + bundle.getString("inv") + rData.substring(22, 26) + "," + rData.substring(6, 38);
        LogCollect.collectLog(mContext, "0036", LOG_TAG, s);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set first so a tick already queued does nothing. Quitting the looper drops worker
        // messages not yet handled, and cancelling the timer stops later ticks.
        isStop = true;//防止读取干扰
        if (thread != null) {
            thread.quit();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reads four hex digits as a signed 16-bit number. For example "FFFE" → 65534, which is over
     * 32767, so 65534 − 65536 = -2. "7FFF" stays 32767.
     */
    private String getSign(String temp) {
        int i_temp = Integer.valueOf(temp, 16);
        if (i_temp > Short.MAX_VALUE) {
            return String.valueOf(i_temp - 0x10000);
        }
        return String.valueOf(i_temp);
    }

    /**
     * Same formula as in showCar. For example "0FA0" → 4000 / 1.414 / 100 = 28.29 A, and with
     * in_motor "20" that is 141.4 %.
     */
    private String getCurrent(String value) {
        double v;
        v = Double.parseDouble(getSign(value)) / 1.414 / 100;
        BigDecimal bd1 = new BigDecimal(v);
        String temp = String.valueOf(bd1.setScale(2, RoundingMode.HALF_UP));
        v = v / Double.parseDouble(in_motor) * 100;
        BigDecimal bd2 = new BigDecimal(v);
        return temp + " A" + "/ " + bd2.setScale(1, RoundingMode.HALF_UP) + " %";
    }

    /**
     * Scales an unsigned hex value by parse and formats it with parse as the pattern. For example
     * "01F4" with "0.01" is 500 × 0.01 = 5 before formatting. Null or empty input is returned as
     * it is, and an empty parse means factor 1.
     */
    public static String getDecimal(String value, String parse) {
        if (value == null || value.length() == 0) return value;
        if (parse == null || parse.length() == 0) {
            parse = "1";
        }
        double power = Double.parseDouble(parse);
        double i = Long.parseLong(value, 16) * power;
        DecimalFormat df = new DecimalFormat(parse);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(i);
    }

    /**
     * Decimal twin of getDecimal for values already converted by getSign. For example "-250" with
     * "0.1" is -25 before formatting.
     */
    public static String getDecimal1(String value, String parse) {
        if (value == null || value.length() == 0) return value;
        if (parse == null || parse.length() == 0) {
            parse = "1";
        }
        double power = Double.parseDouble(parse);
        double i = Long.parseLong(value) * power;
        DecimalFormat df = new DecimalFormat(parse);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while the screen is not in front and resumes in onResume.
        isStop = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
    }

}
