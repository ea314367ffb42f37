/*
 * Runs a guided test screen for an elevator controller. A background HandlerThread does the
 * blocking Y15RW register reads and writes. A Timer polls one 16-byte block every 100 ms, and a
 * main-looper Handler turns the hex reply into indicators, a lamp grid and button states. prepare
 * runs first (message 0) to load the rated speed and top floor, and button taps become worker
 * messages 1, 21, 22 and 23, handled one at a time in arrival order. The shared isRun flag pauses
 * polling while prepare or setTest talk to the device, and isStart records that the setTest write
 * sequence completed.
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
    轿厢安全钳高速试验
 */
public class SCSTestCageHighSpdGDActivity extends LocalY15Activity implements View.OnClickListener {
    private static final String TAG = "YT**Y15SingleBrakeGDActivity";

    private TextView tv_info;
    private Button bt_start;
    private Button bt_up;
    private Button bt_down;
    private TextView tv_msg;
    private Button bt_cancel;

    private UserGridView gv_lamp;
    private TextView acdView;
    private TextView floorView;
    private TextView load;
    private ImageView allow;

    /**
     * Recomputed by every refreshView from the polled data; setTest refuses to run while it is
     * false.
     */
    private boolean emergencyPower = false;
    /**
     * Top floor loaded by prepare; stays 0 if prepare fails, and the start button needs the
     * displayed floor to equal it.
     */
    private int headFlr = 0;

    /**
     * Latest hex reply for the 16-byte block at 0x2001C290. The timer thread and setTest write it,
     * and refreshView reads it on the main thread. It stays null until the first successful read,
     * and message 1 is only sent after one.
     */
    private String data;
    /**
     * Rated speed from prepare, used only for the prompt threshold in refreshView; while it is 0
     * the prompt never appears.
     */
    private int speed;
    private Handler childHandler;
    /**
     * False while prepare or setTest use the device, and after onDestroy; the timer task skips its
     * poll then.
     */
    private boolean isRun;
    private Timer timer;

    /**
     * 切换此Activity
     *
     * @param context context
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, SCSTestCageHighSpdGDActivity.class);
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

    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare runs on childHandler's thread, after any queued work. The spinner is
                // stopped 100 ms after prepare returns.
                childHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        prepare();
                        handler.postDelayed(new Runnable() {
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
                // Refresh is allowed only at the top of the scroll view, so a downward drag inside
                // scrolled content scrolls instead of rerunning prepare.
                srl.setEnabled(scrollView.getScrollY() == 0);
            }
        });
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        tv_msg = findViewById(R.id.tv_msg);

        acdView = findViewById(R.id.tv_acd);
        load = findViewById(R.id.tv_load);
        floorView = findViewById(R.id.tv_fl);

        bt_up = findViewById(R.id.bt_up);
        bt_down = findViewById(R.id.bt_down);
        bt_start = findViewById(R.id.bt_start);
        bt_cancel = findViewById(R.id.bt_cancel);
        gv_lamp = findViewById(R.id.gv_lamp);

        allow = findViewById(R.id.iv_ero);
        initListener();

        // bt_down stays disabled until refreshView sees bit 5 of the byte at characters 6 to 8.
        bt_down.setEnabled(false);
        StyleUtils.changeButton(bt_down, 0);
        bt_cancel.setEnabled(true);
        StyleUtils.changeButton(bt_cancel, 0);
    }

    private void initListener() {
        bt_start.setOnClickListener(this);
        bt_up.setOnClickListener(this);
        bt_down.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Each button only queues a message on childHandler, so the blocking device I/O runs off
        // the main thread and taps are processed strictly in order.
        switch (v.getId()) {
            case R.id.bt_cancel:
                childHandler.sendMessage(childHandler.obtainMessage(23));
                break;
            case R.id.bt_down:
                childHandler.sendMessage(childHandler.obtainMessage(22));
                break;
            case R.id.bt_start:
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_up:
                childHandler.sendMessage(childHandler.obtainMessage(21));
                break;
            default:
                break;
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The first poll is after 1 s and then every 100 ms on the Timer's own thread; each poll
        // does nothing while isRun is false.
        timer = new Timer();
        timer.schedule(task, 1000, 100);

        initThread();
        // Queued first, so prepare runs before any button message on the worker thread.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void disposeTitle() {
        initTitle("轿厢安全钳高速试验");
        setTitle(null, handler);
        // The title-bar back returns to Y15AllowActivity, while the hardware back key in onKeyDown
        // goes to SCSTestMainActivity.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });
    }

    private HandlerThread handlerThread;

    private void initThread() {
        handlerThread = new HandlerThread("brake");
        handlerThread.start();
        // Runs on the "brake" thread. Exceptions from the write cases are logged and shown as a
        // toast (message 90). prepare and setTest catch their own exceptions and report them
        // through a dialog instead.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Messages still queued when the activity is finishing are dropped without
                // touching the device.
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            setTest();
                            break;
                        case 21:
                            Y15RW.writeAddr(0x407230L, 4, "8004FFFF");
                            break;
                        case 22:
                            Y15RW.writeAddr(0x407230L, 4, "8002FFFF");
                            break;
                        case 23:
                            Y15RW.writeAddr(0x2001C2A0L, 6, "810500030000");
                            // Clearing isStart hides the tv_msg prompt on the next refresh. The
                            // sleep keeps the next queued message from following this write at
                            // once.
                            isStart = false;
                            Thread.sleep(100);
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

    private String d4Status;

    /**
     * Loads the rated speed and the top floor used by refreshView and setTest. Failures are shown
     * in a dialog and leave both at their previous values. The progress dialog is still closed in
     * finally.
     */
    private void prepare() {
        // Message 61 shows the progress dialog; the finally block always sends 62, so it closes on
        // failure too.
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
        try {
            // Pausing the poller keeps its reads from interleaving with the reads below.
            isRun = false;
            startRead(handler);
            Thread.sleep(100);

            d4Status = Y15RW.readAddr(0x8004CDL, 1).substring(6, 8); //readD4
            LogModel.i(TAG, "d4CD," + d4Status);

            // Each reply is cut to the four hex digits after its first six characters and parsed
            // base 16; for example, "0078" gives 120.
            speed = Integer.parseInt(Y15RW.readAddr(0x8002A0L, 2).substring(6, 10), 16);
            headFlr = Integer.parseInt(Y15RW.readAddr(0x40713EL, 3).substring(6, 10), 16);

            Y15Model.getNumY15();
            Y15RW.writeAddr(0x2001C2A0L, 4, "CCCC8004");
            // show touches a TextView, so it is posted to the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });

        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            isRun = true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private boolean isStart = false;

    /**
     * Checks the preconditions, then writes a fixed sequence to 0x2001C2A0 with 100 ms gaps, sets
     * isStart and refreshes from one fresh read. A failed check throws an Exception whose text
     * appears in a dialog (message 80), and isStart keeps its old value.
     */
    private void setTest() {
        try {
            isRun = false;
            // emergencyPower comes from the last refreshView, so the check uses what the screen
            // showed, not a new read.
            if (!emergencyPower) {
                throw new Exception("请切入紧急电动模式");
            }

            Y15RW.initReadY15();
            Thread.sleep(100);
            Y15RW.initPDA();

            // Compares with the floor TextView text. That text must have been filled by
            // refreshView, and non-numeric text throws NumberFormatException, which ends in the
            // dialog.
            if (headFlr != Integer.parseInt(floorView.getText().toString())) {
                throw new Exception("请将电梯呼叫到最上阶");
            }

            // The result is discarded; the call only makes setTest stop with a dialog when the
            // load text is not a whole number.
            Integer.parseInt(load.getText().toString());

            Y15RW.writeAddr(0x2001C2A0L, 6, "800000000000");
            Thread.sleep(100);
            Y15RW.writeAddr(0x2001C2A0L, 4, "CCCC8105");
            Thread.sleep(100);
            Y15RW.writeAddr(0x2001C2A0L, 6, "810500015300");
            Thread.sleep(100);
            Y15RW.writeAddr(0x2001C2A0L, 6, "810500024700");
            Thread.sleep(100);
            Y15RW.writeAddr(0x2001C2A0L, 6, "81050003FFFF");
            // Reached only if every write above succeeded; refreshView needs it to show the
            // prompt, and message 23 clears it.
            isStart = true;

            data = Y15RW.readAddr(0x2001C290L, 16);
            LogModel.i(TAG, "002 temp:" + data);

            handler.sendMessage(handler.obtainMessage(1));

            // Holds the worker 200 ms before the next queued message runs.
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
        // Polling is enabled on resume; prepare and setTest turn it off only while they run.
        isRun = true;
    }

    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // isRun is checked only here, so a poll already under way when it turns false still
            // finishes and posts a refresh.
            if (!isRun) {
                return;
            }
            try {
                data = Y15RW.readAddr(0x2001C290L, 16);

                LogModel.i(TAG, "data:" + data);

                // Sent only after a successful read, so refreshView never gets a null data string
                // from here.
                handler.sendMessage(handler.obtainMessage(1));

            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Refreshes and dialogs that arrive after finish() are ignored.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 80:
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
                case 61:
                    showProgressDialog(LogModel.getMsg(msg));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 1:
                    refreshView();
                    break;
            }
        }
    };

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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the HandlerThread discards its pending messages; cancelling the Timer stops
        // later polls.
        isRun = false;
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void show() {
        String info = "1、确认限速器、安全钳电气安全开关有效，电梯装载125%位于最上阶，切入紧急电动；\n" +
                "2、点击“测定开始”后，最下阶呼梯，电梯以额定速度向最下阶运行，到达额定速度后操作限速器机械开关动作。\n" +
                "3、查看限速器、安全钳开关断开，抱闸处于打开状态，点击“测试完成”，系统退出测试模式。\n" +
                "4、切离紧急电动，电梯自动救出至平层，电梯恢复正常。";
        tv_info.setText(info);
    }

    /**
     * Decodes data by fixed character positions, each field two hex digits (one byte) parsed base
     * 16. data must hold at least 34 hex characters, since the furthest field ends at index 34.
     */
    private void refreshView() {
        // Bit 7 of the byte at characters 8 to 10 decides the emergency indicator and, through
        // emergencyPower, the start button and setTest.
        emergencyPower = StringUtils.isBitV1(Integer.parseInt(data.substring(8, 10), 16), 7);
        if (emergencyPower) {
            allow.setImageResource(R.drawable.check_right);
        } else {
            allow.setImageResource(R.drawable.check_wrong);
        }

        if (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 5)) {
            bt_down.setEnabled(true);
            StyleUtils.changeButton(bt_down, 11);
        } else {
            bt_down.setEnabled(false);
            StyleUtils.changeButton(bt_down, 0);
        }

        // acd is shown as the raw two hex digits, while load and floor are converted to decimal:
        // "1E" in those positions would show as 30.
        acdView.setText(data.substring(26, 28));
        load.setText(String.valueOf(Integer.parseInt(data.substring(24, 26), 16)));
        floorView.setText(String.valueOf(Integer.parseInt(data.substring(22, 24), 16)));

        List<Map<String, Object>> list = new ArrayList<>();

        // Combines the bytes at characters 8 to 10 and 10 to 12 into one 16-bit value. Its upper
        // byte is the one emergencyPower reads. The lamps test bit 0 and bits 8 to 14.
        int ls = Integer.parseInt(data.substring(8, 12), 16);
        Map<String, Object> map = new HashMap<>();
        map.put("txt", "FML");
        if (NumberUtils.isBitV1(ls, 0)) {
            map.put("img", R.drawable.green);
        } else {
            map.put("img", R.drawable.grey);
        }
        list.add(map);

        map = new HashMap<>();
        map.put("txt", "15B");
        if (NumberUtils.isBitV1(ls, 8)) {
            map.put("img", R.drawable.green);
        } else {
            map.put("img", R.drawable.grey);
        }
        list.add(map);

        map = new HashMap<>();
        map.put("txt", "BKSW2");
        if (NumberUtils.isBitV1(ls, 10)) {
            map.put("img", R.drawable.green);
        } else {
            map.put("img", R.drawable.grey);
        }
        list.add(map);

        Map<String, Object> map1 = new HashMap<>();
        map1.put("txt", "BKSW1");
        if (NumberUtils.isBitV1(ls, 9)) {
            map1.put("img", R.drawable.green);
        } else {
            map1.put("img", R.drawable.grey);
        }
        list.add(map1);

        map1 = new HashMap<>();
        map1.put("txt", "50BC");
        if (NumberUtils.isBitV1(ls, 11)) {
            map1.put("img", R.drawable.green);
        } else {
            map1.put("img", R.drawable.grey);
        }
        list.add(map1);

        map1 = new HashMap<>();
        map1.put("txt", "99G");
        if (NumberUtils.isBitV1(ls, 12)) {
            map1.put("img", R.drawable.green);
        } else {
            map1.put("img", R.drawable.grey);
        }
        list.add(map1);

        map1 = new HashMap<>();
        map1.put("txt", "GOV");
        if (NumberUtils.isBitV1(ls, 13)) {
            map1.put("img", R.drawable.green);
        } else {
            map1.put("img", R.drawable.grey);
        }
        list.add(map1);

        map1 = new HashMap<>();
        map1.put("txt", "SCS");
        if (NumberUtils.isBitV1(ls, 14)) {
            map1.put("img", R.drawable.green);
        } else {
            map1.put("img", R.drawable.grey);
        }
        list.add(map1);

        // Grid order follows the list order above. The adapter is rebuilt on every refresh, up to
        // ten times a second while polling.
        SimpleAdapter simpleAdapter = new SimpleAdapter(mContext, list, R.layout.list_item_light, new String[]{
                "txt", "img"}, new int[]{R.id.tv, R.id.iv});
        gv_lamp.setAdapter(simpleAdapter);

        //判断是否达到最上层
        if (headFlr == Integer.parseInt(floorView.getText().toString()) && emergencyPower) {
            // Start is enabled only at the top floor from prepare with emergency power on. Bit 6
            // of the byte at characters 6 to 8 picks style 12 over 11.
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

        //取消按钮显示
        if (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 5) || StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 6)) {
            // Bit 5 or bit 6 of the byte at characters 6 to 8 turns cancel into the enabled
            // completion button. Otherwise it is disabled and relabelled as cancel.
            bt_cancel.setEnabled(true);
            StyleUtils.changeButton(bt_cancel, 11);
            bt_cancel.setText("测试完成");
            // The threshold uses integer division: speed 120 gives 120*1000/60 - 200 = 1800, so
            // the four hex digits at characters 30 to 34 must reach 0x0708. The prompt also needs
            // speed above 0 and isStart set by setTest.
            if (speed > 0 && Integer.parseInt(data.substring(30, 34), 16) >= (speed * 1000 / 60) - 200 && isStart) {
                tv_msg.setText("请动作限速器机械装置");
                tv_msg.setVisibility(View.VISIBLE);
            } else {
                tv_msg.setText("");
                tv_msg.setVisibility(View.GONE);
            }
        } else {
            bt_cancel.setEnabled(false);
            StyleUtils.changeButton(bt_cancel, 0);
            bt_cancel.setText("取消");
        }
    }
}
