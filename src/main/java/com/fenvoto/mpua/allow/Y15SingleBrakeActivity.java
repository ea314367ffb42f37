/*
 * Runs a single-brake braking test screen for a Y15 unit: it shows step-by-step instruction text
 * and a grid of brake-switch lamps, and lets the user toggle the test or send up/down commands.
 * Device I/O runs on a background HandlerThread through childHandler message codes 0, 1, 21 and
 * 22. Results return to the main-thread handler as codes 61/62 (progress), 1 (refresh), 80
 * (dialog) and 90 (toast). A Timer polls address 0x40729A into the shared field data whenever
 * isRun is true. prepare must fill brakeType and spec before refreshView and show can pick the
 * right lamps and text.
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
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15Db;
import com.fenvoto.mpua.models.Y15RW;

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
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.UserGridView;

/**
 * Y15 单抱闸制动测试
 */
public class Y15SingleBrakeActivity extends LocalY15Activity implements View.OnClickListener {
    private static final String TAG = "YT**Y15SingleBrakeActivity";
    private UserGridView gv_lamp;
    private Button bt_up, bt_down, bt_test;
    private TextView tv_info;
    private RadioGroup rg;
    /**
     * Value looked up by Y15Db.get189 for this unit's number; show compares it with "T" to choose
     * between the two machine-room-less instruction texts.
     */
    private String spec;
    /**
     * Two hex characters read from 0x8004CD in prepare; refreshView shows two, three or four lamps
     * for "81", "82" or "83" and none for any other value.
     */
    private String brakeType;

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15SingleBrakeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_brake_single_y15;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        disposeTitle();
        initSwipe();
    }

    /**
     * Pull-to-refresh reruns prepare on the background thread, then clears the spinner on the main
     * thread 100 ms after prepare returns.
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
                        // This post runs only after prepare has finished, because prepare runs
                        // synchronously on the childHandler thread.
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
        // 解决 srl 和 sv的冲突
        final ScrollView scrollView = findViewById(R.id.scrollView);
        // Refresh stays enabled only while the scroll view is at its top, so a downward drag
        // inside scrolled content scrolls the content back up instead of starting a refresh.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                srl.setEnabled(scrollView.getScrollY() == 0);
            }
        });
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        rg = findViewById(R.id.rg);
        bt_up = findViewById(R.id.bt_up);
        bt_down = findViewById(R.id.bt_down);
        bt_test = findViewById(R.id.bt_test);
        gv_lamp = findViewById(R.id.gv_lamp);
        initListener();
    }

    private void initListener() {
        bt_test.setOnClickListener(this);
        bt_up.setOnClickListener(this);
        bt_down.setOnClickListener(this);
        // Checking rb_little shows text variant 0 (small machine room), and rb_null shows variant
        // 1 (machine-room-less); any other id leaves the text unchanged.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                LogModel.i(TAG, "size" + i);
                switch (i) {
                    case R.id.rb_little:
                        show(0);
                        break;
                    case R.id.rb_null:
                        show(1);
                        break;
                }
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Buttons only enqueue message codes, so every read and write to the unit runs on the
        // background thread, never the UI thread.
        switch (v.getId()) {
            case R.id.bt_test:
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_up:
                childHandler.sendMessage(childHandler.obtainMessage(21));
                break;
            case R.id.bt_down:
                childHandler.sendMessage(childHandler.obtainMessage(22));
                break;
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The first poll fires 1000 ms after scheduling and then every 100 ms on the Timer's own
        // thread, but each tick does nothing until isRun becomes true.
        timer = new Timer();
        timer.schedule(task, 1000, 100);
        initThread();
        // initThread must run first, because childHandler is null until it does; message 0
        // triggers the initial prepare.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    /**
     * Main-thread receiver for the background code: 61/62 show and hide the progress dialog, 1
     * rebuilds the status views, 80 shows a dialog and 90 shows a long toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the activity is finishing, late messages from the poller or worker are dropped
            // rather than touching the UI.
            if (isFinishing()) return;
            switch (msg.what) {
                case 61:
                    showProgressDialog(LogModel.getMsg(msg));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 1:
                    refreshView();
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

    private void disposeTitle() {
        initTitle(getString(R.string.brake_alone_test));
        setTitle(null, handler);
        // The title back action behaves like the hardware back key: it opens Y15AllowActivity and
        // closes this screen.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });
    }

    private HandlerThread handlerThread;
    private Handler childHandler;

    private void initThread() {
        handlerThread = new HandlerThread("brake");
        handlerThread.start();
        // The callback always returns false. Any exception from a device call is logged and shown
        // as a toast through code 90.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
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
                            // Codes 21 and 22 each write 4 bytes to 0x407230 and differ only in
                            // the value written.
                            Y15RW.writeAddr(0x407230, 4, "8004FFFF");
                            break;
                        case 22:
                            Y15RW.writeAddr(0x407230, 4, "8002FFFF");
                            break;
                    }
                } catch (Exception ex) {
                    LogModel.printEx(TAG, ex);
                    handler.sendMessage(handler.obtainMessage(90, ex.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Pauses polling, runs the base class's startRead, waits 100 ms, reads the brake type, then
     * looks up spec from the unit number. It always resets the text to variant 0, whatever radio
     * button is checked. The finally block re-enables polling and hides the progress dialog even
     * when a step fails.
     */
    private void prepare() {
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
        try {
            isRun = false;
            startRead(handler);
            Thread.sleep(100);
            // The reply is a hex string; characters 6–7 hold the byte used, so a reply ending in
            // "82" gives three lamps. If the read fails, brakeType keeps its previous value.
            brakeType = Y15RW.readAddr(0x8004CD, 1).substring(6, 8);
            LogModel.i(TAG, "d4CD," + brakeType);
            String mfg = Y15Model.getNumY15();
            spec = Y15Db.get189(mContext, mfg);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show(0);
                }
            });
        } catch (Exception ex) {
            LogModel.printEx(TAG, ex);
        } finally {
            isRun = true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Toggles the test. Polling is paused, the current state byte at 0x40729A is read, and one of
     * two 6-byte commands is written to 0x4072A0. The state is then read back so the button
     * updates without waiting for the timer. Failures go to a dialog (code 80), and no progress
     * dialog is shown.
     */
    private void setTest() {
        try {
            isRun = false;
            Y15RW.initReadY15();
            Thread.sleep(100);

            // 读取当前测试状态，再切换开关
            String temp = Y15RW.readAddr(0x40729A, 1).substring(6, 8);
            LogModel.i(TAG, "001 temp:" + temp);
            Y15RW.initPDA();
            // "01" is the same state value that refreshView shows as the test running, so a
            // running test gets the first command and any other state gets the second.
            if ("01".equals(temp)) {
                Y15RW.writeAddr(0x4072A0, 6, "80040000A584");
            } else {
                Y15RW.writeAddr(0x4072A0, 6, "8004FFFFA584");
            }
            data = Y15RW.readAddr(0x40729A, 2);
            LogModel.i(TAG, "002 temp:" + data);
            handler.sendMessage(handler.obtainMessage(1));
            // Polling stays paused for a further 200 ms after the refresh request before the
            // finally block resumes it.
            Thread.sleep(200);
        } catch (Exception ex) {
            handler.sendMessage(handler.obtainMessage(80, ex.toString()));
        } finally {
            isRun = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isRun starts out false, so this is what first lets the timer poll the unit.
        isRun = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15AllowActivity.jump(mContext);
            Y15SingleBrakeActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling, quits the worker looper so queued requests are dropped, and cancels the
        // timer so no further ticks run.
        isRun = false;
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Variant 0 gives the small-machine-room steps. For any other value, spec decides the
     * machine-room-less steps: "T" inserts only the BKTEST plug, and any other value inserts BKES
     * rescue and then BKTEST1. Each text includes the test button's label.
     */
    private void show(int check) {
        String info;
        if (check == 0) {
            info = "小机房：\n" +
                    "1、电梯0%时停止于最下阶，电梯100%时停止于最上阶。\n" +
                    "2、点击 " + getString(R.string.brake_alone_test) + " 按钮。\n" +
                    "3、手动持续释放一个抱闸（左),PDA确认是否仅有一个BKSW（左）动作，如有且仅有一个BKSW动作（手机端根据旗标提醒操作）手机点击运行（停止于最下阶时最上阶呼梯）→MCTT/吸合→达到额定速度（根据PDA速度提示）→按下ESTOP（务必电梯处于中间阶按下，确保电梯有足够的制停距离使电梯停下）→MCTT/BCTT断开→单抱闸（右）制停→单抱闸（右）制动力（测试合格）结束→如单抱闸（右）无法制停→立刻人工复位抱闸（左）→电梯双抱闸制停（测试失败）\n" +
                    "4、测试单抱闸（左）制动力方案同上，将手动持续释放一个抱闸变更为（右）。";
        } else {
            //无机房
            if ("T".equals(spec)) {
                info = "无机房：\n" +
                        "1、电梯0%时停止于最下阶，电梯100%时停止于最上阶。\n" +
                        "2、BKTEST/动态测左闸插入BKTEST插件。\n" +
                        "3、打开释放电源开关，持续按压释放按钮，点击 " + getString(R.string.brake_alone_test) + " 按钮\n" +
                        "4、EBRD释放一个抱闸（右），查看软件确认是否仅有一个 BKSW（右）动作，如只有一个BKSW动作（手机端根据旗标提醒）→手机点击运行（停止于最下阶时最上阶呼梯，停止于最上阶时最下阶呼梯）→电梯达到额定速度（根据PDA速度提示）→按下ESTOP（务必电梯处于中间阶按下，确保电梯有足够的制停距离使电梯停下）→单抱闸（左）制停→单抱闸（左）制动力（测试合格）结束→如单抱闸（左）无法制停→立刻人工复位抱闸（右）（EBRD复归）→电梯双抱闸制停（测试失败）\n" +
                        "5、测试单抱闸（右）制动力方案同2－4项，将手动持续释放一个抱闸变更为（左）。";
            } else {
                info = "无机房：\n" +
                        "1、电梯0%时停止于最下阶，电梯100%时停止于最上阶。\n" +
                        "2、BKES测试（左）插入BKES救援，再将BKTEST1左抱闸测试插入BKTEST插件。\n" +
                        "3、打开释放电源开关，持续按压释放按钮，点击 " + getString(R.string.brake_alone_test) + " 按钮\n" +
                        "4、EBRD释放一个抱闸（右），查看软件确认是否仅有一个 BKSW（右）动作，如只有一个BKSW动作（手机端根据旗标提醒）→手机点击运行（停止于最下阶时最上阶呼梯，停止于最上阶时最下阶呼梯）→电梯达到额定速度（根据PDA速度提示）→按下ESTOP（务必电梯处于中间阶按下，确保电梯有足够的制停距离使电梯停下）→单抱闸（左）制停→单抱闸（左）制动力（测试合格）结束→如单抱闸（左）无法制停→立刻人工复位抱闸（右）（EBRD复归）→电梯双抱闸制停（测试失败）\n" +
                        "5、测试单抱闸（右）制动力方案同2－4项，将手动持续释放一个抱闸变更为（左）。";
            }
        }
        tv_info.setText(info);
    }


    /**
     * Gate shared by the timer thread, the worker thread and onResume/onDestroy; prepare and
     * setTest clear it while they use the device so the poller does not interleave reads.
     */
    private boolean isRun;
    /**
     * Latest 2-byte hex reply from 0x40729A, written by the timer and by setTest and parsed by
     * refreshView on the main thread.
     */
    private String data;
    private Timer timer;
    /**
     * Each tick reads the status and asks the main thread to redraw; a failed read is only logged,
     * so the screen keeps its last state.
     */
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!isRun) return;
            try {
                data = Y15RW.readAddr(0x40729A, 2);
                LogModel.i(TAG, "data:" + data);
                handler.sendMessage(handler.obtainMessage(1));
            } catch (Exception ex) {
                LogModel.printEx(TAG, ex);
            }
        }
    };

    /**
     * Rebuilds the button label and the lamp grid from data on every call. Characters 6–7 give the
     * test state, and characters 8–9 give the switch bits.
     */
    private void refreshView() {
        List<Map<String, Object>> list = new ArrayList<>();

        String state = data.substring(6, 8);
        if ("01".equals(state)) {
            bt_test.setText(getString(R.string.brake_alone_test) + "中");
            StyleUtils.changeButton(bt_test, 12);
        } else {
            bt_test.setText(getString(R.string.brake_alone_test));
            StyleUtils.changeButton(bt_test, 11);
        }

        // Parsed as a hex byte: for example, "0C" becomes 12. Bits 3, 2, 1 and 0 are checked for
        // BKSW1 through BKSW4 in turn.
        int ls = Integer.parseInt(data.substring(8, 10), 16);
        // The brake-type checks are cumulative: "81" adds BKSW1–2, "82" also adds BKSW3, and "83"
        // adds all four, each lamp green or grey by its bit.
        if ("81".equals(brakeType) || "82".equals(brakeType) || "83".equals(brakeType)) {
            Map<String, Object> map = new HashMap<>();
            map.put("txt", "BKSW1");
            if (NumberUtils.isBitV1(ls, 3)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);
            map = new HashMap<>();
            map.put("txt", "BKSW2");
            if (NumberUtils.isBitV1(ls, 2)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);
        }
        if ("82".equals(brakeType) || "83".equals(brakeType)) {
            Map<String, Object> map = new HashMap<>();
            map.put("txt", "BKSW3");
            if (NumberUtils.isBitV1(ls, 1)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);
        }
        if ("83".equals(brakeType)) {
            Map<String, Object> map = new HashMap<>();
            map.put("txt", "BKSW4");
            if (NumberUtils.isBitV1(ls, 0)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);
        }

        // Binds each map's "txt" to the item's tv and "img" to its iv in list_item_light; a new
        // adapter replaces the old one on every refresh.
        SimpleAdapter simpleAdapter = new SimpleAdapter(mContext,
                list,
                R.layout.list_item_light,
                new String[]{"txt", "img"},
                new int[]{R.id.tv, R.id.iv});
        gv_lamp.setAdapter(simpleAdapter);
    }

}
