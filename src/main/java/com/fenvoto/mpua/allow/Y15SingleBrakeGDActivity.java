/*
 * Runs a single-brake test screen. A background "brake" thread does each read and write through
 * Y15RW in answer to numbered messages. A Timer polls a 16-unit block every 100 ms, and a
 * main-looper Handler turns the results into view updates, dialogs and toasts. The shared data
 * string is written by the poller and by setTest, and it is parsed by refreshView on the main
 * thread. The isRun flag pauses polling while prepare or setTest use the device, and their finally
 * blocks restore it.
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
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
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
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.UserGridView;

/**
 * 单闸测试
 */
public class Y15SingleBrakeGDActivity extends LocalY15Activity implements View.OnClickListener {
    private static final String TAG = "YT**Y15SingleBrakeGDActivity";
    /**
     * Set only by refreshView, from index 7 of the byte at chars 8-10 of data. setTest refuses
     * every mode while it is false, so no test can start until a processed poll has shown it.
     */
    private boolean emergencyDriveOn = false;  //紧急电动操作
    private TextView tv_info, acdText, load, floorView;
    private Button bt_up, bt_down, bt_test_left, bt_test_right, bt_test_stop, bt_cancel;
    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * Read once in prepare and compared with the floor shown in floorView, both in refreshView and
     * before a left or right test.
     */
    private int headFlr = 0;
    private UserGridView gv_lamp;
    /**
     * brakeType holds the two hex chars read in prepare and decides how many switch lamps
     * refreshView builds. data holds the latest hex block, from either the poller or setTest.
     */
    private String brakeType, data;
    /**
     * Gate for the polling TimerTask. prepare and setTest set it false while they use the device
     * and true in their finally blocks; onResume sets it true and onDestroy sets it false.
     */
    private boolean isRun;
    private ImageView allow;
    private Timer timer;
    private int speed;


    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15SingleBrakeGDActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_brake_single_gd;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        disposeTitle();
        initSwipe();
    }

    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);

        //刷新圆圈的尺寸
        srl.setSize(SwipeRefreshLayout.LARGE);
        //下拉刷新圆圈的结束位置
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe runs prepare on the brake thread, after the commands queued there. The
                // spinner is cleared 100 ms after prepare returns.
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
        // Swipe-to-refresh stays enabled only while the scroll view is at its top, so a pull
        // inside scrolled content scrolls instead of rerunning prepare.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                srl.setEnabled(scrollView.getScrollY() == 0);
            }
        });
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        acdText = findViewById(R.id.tv_acd);
        load = findViewById(R.id.tv_load);
        floorView = findViewById(R.id.tv_fl);
        bt_up = findViewById(R.id.bt_up);
        bt_down = findViewById(R.id.bt_down);
        bt_test_left = findViewById(R.id.bt_brake_left);
        bt_test_right = findViewById(R.id.bt_brake_right);
        bt_test_stop = findViewById(R.id.bt_brake_stop);
        bt_cancel = findViewById(R.id.bt_cancel);
        gv_lamp = findViewById(R.id.gv_lamp);
        allow = findViewById(R.id.iv_ero);
        initListener();
        // Down starts disabled and cancel starts enabled; every later refreshView sets both from
        // bits 5 and 6 of the status byte.
        bt_down.setEnabled(false);
        StyleUtils.changeButton(bt_down, 0);
        bt_cancel.setEnabled(true);
        StyleUtils.changeButton(bt_cancel, 0);
    }

    private void initListener() {
        bt_test_left.setOnClickListener(this);
        bt_test_right.setOnClickListener(this);
        bt_test_stop.setOnClickListener(this);
        bt_up.setOnClickListener(this);
        bt_down.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Each button only queues a code on the brake thread. Device I/O therefore stays off the
        // UI thread, and clicks run in the order they were made.
        switch (v.getId()) {
            case R.id.bt_brake_left://左闸
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            case R.id.bt_brake_right://右闸
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_up://向上
                childHandler.sendMessage(childHandler.obtainMessage(21));
                break;
            case R.id.bt_down://向下
                childHandler.sendMessage(childHandler.obtainMessage(22));
                break;
            case R.id.bt_brake_stop://单闸制动
                childHandler.sendMessage(childHandler.obtainMessage(3));
                break;
            case R.id.bt_cancel://测试结束
                childHandler.sendMessage(childHandler.obtainMessage(23));
                break;
            default:
                break;
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        // The first poll runs 1000 ms after scheduling and then every 100 ms; each tick does
        // nothing while isRun is false.
        timer = new Timer();
        timer.schedule(task, 1000, 100);

        initThread();
        // Code 0 runs prepare on the brake thread ahead of any command clicked later, because the
        // looper handles messages in order.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void disposeTitle() {
        initTitle(getString(R.string.brake_alone_test));
        setTitle(null, handler);
        // The title back button and the hardware back key both open Y15AllowActivity and finish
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
        // Commands run one at a time on this looper and are skipped once the activity is
        // finishing. An exception from a write or a sleep is logged and shown as a long toast
        // through main-handler code 90.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (isFinishing()) {
                    return false;
                }

                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            //右闸
                            setTest(1);
                            break;
                        case 2:
                            //左闸
                            setTest(2);
                            break;
                        case 3:
                            //单闸
                            setTest(3);
                            break;
                        case 21://向上
                            Y15RW.writeAddr(4223536L, 4, "8004FFFF");
                            break;
                        case 22://向下
                            Y15RW.writeAddr(4223536L, 4, "8002FFFF");
                            break;
                        case 23://测试结束
                            // The two end-test writes go out 100 ms apart. The sleep blocks this
                            // thread, so commands queued behind them wait.
                            Y15RW.writeAddr(536986272L, 6, "81040000424C");
                            Thread.sleep(100);
                            Y15RW.writeAddr(536986272L, 6, "820400004252");
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * 准备工作
     */
    private void prepare() {
        // Code 61 shows the wait dialog first. The finally block always sends 62, so the dialog is
        // hidden even when a read fails; read errors here are only logged.
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
        try {
            // Polling is paused so the timer's reads do not interleave with these, and the 100 ms
            // sleep separates startRead from the first read.
            isRun = false;
            startRead(handler);
            Thread.sleep(100);
            // 读取闸类型 81/82/83
            brakeType = Y15RW.readAddr(8389837L, 1).substring(6, 8);
            LogModel.i(TAG, "d4CD," + brakeType);

            // Chars 6-10 parse as a four-digit hex number; for example, "000A" gives 10. headFlr
            // is parsed the same way.
            speed = Integer.parseInt(Y15RW.readAddr(8389280L, 2).substring(6, 10), 16);
            headFlr = Integer.parseInt(Y15RW.readAddr(4223294L, 3).substring(6, 10), 16);
            Y15Model.getNumY15();
            Y15RW.writeAddr(536986272L, 4, "CCCC8004");

            // show touches views, so it is posted to the main looper instead of being called on
            // the brake thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        } finally {
            isRun = true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * 闸测试
     *
     * @param mode 1 右闸 2 左闸 3 单闸制动
     */
    private void setTest(int mode) {
        // Runs on the brake thread with polling paused. Every failure, including both guard
        // exceptions, goes to main-handler code 80 as e.toString(), so the dialog text starts with
        // the exception class name.
        try {
            isRun = false;
            if (!emergencyDriveOn)//没进入紧急电动模式
            {
                throw new Exception("\u8bf7\u5207\u5165\u7d27\u6025\u7535\u52a8\u6a21\u5f0f");
            }

            Y15RW.initReadY15();
            Thread.sleep(100);
            Y15RW.initPDA();
            // 左闸或右闸测试
            if (mode < 3) {
                //判断是否在最上阶
                if (headFlr != Integer.parseInt(floorView.getText().toString())) {
                    throw new Exception("\u8bf7\u5c06\u7535\u68af\u547c\u53eb\u5230\u6700\u4e0a\u9636");
                } else {
                    Integer.parseInt(load.getText().toString());
                    // Only the left and right tests send these two writes, 100 ms apart, before
                    // the mode write; mode 3 skips both them and the floor check.
                    Y15RW.writeAddr(536986272L, 6, "8004FFFFA584");
                    Thread.sleep(100);
                    Y15RW.writeAddr(536986272L, 6, "8016FFFF6040");
                }
            }
            Thread.sleep(100);

            switch (mode) {
                case 1:// 右闸
                    Y15RW.writeAddr(536986272L, 6, "8204FFFF4252");
                    break;
                case 2://左闸
                    Y15RW.writeAddr(536986272L, 6, "8104FFFF424C");
                    break;
                case 3://单闸
                    Y15RW.writeAddr(536986272L, 6, "8304FFFF4554");
                    break;
            }

            // The block is read right after the mode write and posted as code 1, so the screen
            // shows the new state without waiting for a timer tick. The 200 ms sleep keeps polling
            // paused a little longer before finally re-enables it.
            data = Y15RW.readAddr(536986256L, 16);
            LogModel.i(TAG, "002 temp:" + data);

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
        // Re-enables polling each time the screen returns to the foreground.
        isRun = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Y15AllowActivity.jump(mContext);
                finish();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRun = false;
        // quit drops the commands still queued on the brake thread. Timer.cancel stops future
        // polls, though a tick already running may still post code 1, which the handler ignores
        // once the activity is finishing.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void show() {
        String info = "1、电梯100%时停止于最上阶。\n" +
                "2、操作“紧急电动”开关动作，点选“测试右闸”/“测试左闸”。\n" +
                "3、点击“最下阶呼梯”，电梯额定速度向最下阶运行。\n" +
                "4、电梯匀速时，点击“单闸制动”按钮，观察轿厢是否减速、停止并且保持停止状态。\n" +
                "5、测试结束（自动进入紧急电动模式），将ERO 旋到正常位置，电梯自动救出至平层，电梯恢复正常。\n";
        tv_info.setText(info);
    }

    /**
     * Main-looper dispatcher for worker results: code 1 refreshes the views from data, 61 and 62
     * show and hide the progress dialog, 80 opens a dialog and 90 a long toast. Every code is
     * dropped once the activity is finishing.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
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
                default:
                    break;
            }
        }
    };

    /**
     * Reads data at fixed char offsets. Chars 8-10 feed emergencyDriveOn, 22-24 the floor and
     * 24-26 the load, with both hex values shown as decimal. Chars 26-28 are shown unchanged. For
     * example, a load of "64" displays 100 and a floor of "0C" displays 12.
     */
    private void refreshView() {
        emergencyDriveOn = StringUtils.isBitV1(Integer.parseInt(data.substring(8, 10), 16), 7);
        if (emergencyDriveOn) {
            allow.setImageResource(R.drawable.check_right);
        } else {
            allow.setImageResource(R.drawable.check_wrong);
        }
        acdText.setText(data.substring(26, 28));
        load.setText(String.valueOf(Integer.parseInt(data.substring(24, 26), 16)));
        floorView.setText(String.valueOf(Integer.parseInt(data.substring(22, 24), 16)));

        List<Map<String, Object>> list = new ArrayList<>();
        // ls is the status byte at chars 6-8. Indexes 0-3 pick each lamp's green or grey image,
        // and indexes 5 and 6 drive the buttons below.
        int ls = Integer.parseInt(data.substring(6, 8), 16);
        // Lamps build up by type: 81 gives BKSW1 and BKSW2, 82 adds BKSW3, and 83 adds BKSW4. Any
        // other type, including a null one left by a failed prepare, leaves the grid empty.
        if ("81".equals(brakeType) || "82".equals(brakeType) || "83".equals(brakeType)) {
            // 81、82、83 都显示 BKSW1、BKSW2
            Map<String, Object> map = new HashMap<>();
            map.put("txt", "BKSW1");
            if (NumberUtils.isBitV1(ls, 0)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }

            list.add(map);
            map = new HashMap<>();
            map.put("txt", "BKSW2");
            if (NumberUtils.isBitV1(ls, 1)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }

            list.add(map);
        }
        // 82、83 还需要处理的
        if ("82".equals(brakeType) || "83".equals(brakeType)) {
            Map<String, Object> map = new HashMap<>();
            map.put("txt", "BKSW3");
            if (NumberUtils.isBitV1(ls, 2)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }

            list.add(map);
        }
        // 83 还需要处理的
        if ("83".equals(brakeType)) {
            Map<String, Object> map = new HashMap<>();
            map.put("txt", "BKSW4");
            if (NumberUtils.isBitV1(ls, 3)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }

            list.add(map);
        }
        // 创建一个simpleAdapter
        SimpleAdapter simpleAdapter = new SimpleAdapter(mContext, list, R.layout.list_item_light, new String[]{"txt", "img"},
                new int[]{R.id.tv, R.id.iv});
        // Keys txt and img bind to R.id.tv and R.id.iv in each list_item_light cell, and a new
        // adapter replaces the old one on every refresh.
        gv_lamp.setAdapter(simpleAdapter);
        // Left and right tests are offered only when the shown floor equals headFlr and the
        // emergency flag is on. Each button gets style 12 when its bit is set (6 for left, 5 for
        // right) and 11 otherwise; for example, ls 0x40 (64) gives left style 12 and right style
        // 11.
        if (headFlr == Integer.parseInt(floorView.getText().toString()) && emergencyDriveOn) {//最上阶
            bt_test_left.setEnabled(true);
            if (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 6)) {
                StyleUtils.changeButton(bt_test_left, 12);
            } else {
                StyleUtils.changeButton(bt_test_left, 11);
            }

            bt_test_right.setEnabled(true);
            if (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 5)) {
                StyleUtils.changeButton(bt_test_right, 12);
            } else {
                StyleUtils.changeButton(bt_test_right, 11);
            }
        } else {
            bt_test_left.setEnabled(false);
            StyleUtils.changeButton(bt_test_left, 0);

            bt_test_right.setEnabled(false);
            StyleUtils.changeButton(bt_test_right, 0);
        }
        // Stop, down and cancel share one condition: bit 5 or bit 6 of ls. With ls 0x20 (32) all
        // three are enabled; with 0x00 all three are disabled with style 0, including cancel.
        if (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 5)
                || StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 6))
        {
            bt_test_stop.setEnabled(true);
            StyleUtils.changeButton(bt_test_stop, 1);
        } else {
            bt_test_stop.setEnabled(false);
            StyleUtils.changeButton(bt_test_stop, 0);
        }
        if (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 5)
                || StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 6))
        {
            bt_down.setEnabled(true);
            StyleUtils.changeButton(bt_down, 11);

            bt_cancel.setEnabled(true);
            StyleUtils.changeButton(bt_cancel, 11);
        } else {
            bt_down.setEnabled(false);
            StyleUtils.changeButton(bt_down, 0);
            bt_cancel.setEnabled(false);
            StyleUtils.changeButton(bt_cancel, 0);
        }
    }

    /*============================== 接收数据部分 ==============================*/


    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer's own thread and hands the new block to refreshView through code 1
            // on the main looper. A failed read is only logged, and the next tick 100 ms later
            // tries again.
            if (isRun) {
                try {
                    data = Y15RW.readAddr(536986256L, 16);
                    LogModel.i(TAG, "data:" + data);
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                }
            }
        }
    };
}
