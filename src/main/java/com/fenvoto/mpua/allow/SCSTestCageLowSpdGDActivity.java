/*
 * Runs the car safety-gear low-speed test screen: it reads and writes fixed device addresses
 * through Y15RW and shows the result as lamps, floor, load and button states. A Timer polls a
 * 16-byte block into data every 100 ms, and the main-thread handler turns each read into a
 * refreshView call. All other device I/O (prepare, setTest and the button commands) runs in order
 * on one HandlerThread through childHandler. The isRun flag is shared by these threads; prepare
 * and setTest clear it while they work, which pauses polling. emergencyMode and headFlr are set by
 * refreshView and prepare and are checked again before a test starts.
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

//轿厢安全钳低速试验
public class SCSTestCageLowSpdGDActivity extends LocalY15Activity implements View.OnClickListener {

    private UserGridView gv_lamp;
    private TextView tv_info;//测试说明
    private TextView tv_msg;
    private TextView acceleration;
    private TextView load;
    private TextView floorText;
    private ImageView allow;

    private Button bt_cancel;
    private Button bt_up;
    private Button bt_down;
    private Button bt_start;
    private Button bt_test;

    /**
     * Single worker thread, so device commands queued from clicks run strictly one after another
     * and never on the UI thread.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;

    /**
     * Hex string of the last 16-byte read. The timer thread and setTest write it, and refreshView
     * parses it by character offsets.
     */
    private String data;
    /**
     * When false, the polling task skips its read, so the reads and writes of prepare or setTest
     * are not interleaved with a poll.
     */
    private boolean isRun;
    private int speed;
    private String statusCode;
    private LinearLayout lnTest;

    /**
     * Main-thread message codes: 1 refreshes the view, 61 and 62 show and hide the progress
     * dialog, 80 shows a dialog and 90 a long toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages still queued after finish() are dropped so that no view or dialog is
            // touched on a closing activity.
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
     * Pull-to-refresh reruns prepare on the worker thread.
     */
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh runs prepare through childHandler, after any queued work. The
                // spinner is stopped 100 ms after prepare returns.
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
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Refresh is enabled only when the scroll view is at the top, so an upward drag
                // inside the content scrolls instead of refreshing.
                srl.setEnabled(scrollView.getScrollY() == 0);
            }
        });
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        tv_msg = findViewById(R.id.tv_msg);
        acceleration = findViewById(R.id.tv_acd);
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

        // Cancel starts enabled; the first refreshView then sets its state from the status bits.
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

    /**
     * Copied from bit 7 of the byte at characters 8–9 of data on each refresh; setTest refuses to
     * run while it is false.
     */
    private boolean emergencyMode = false;
    /**
     * Top-floor value read once in prepare; refreshView and setTest compare the displayed floor
     * against it.
     */
    private int headFlr = 0;

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Clicks only enqueue message codes on childHandler, so a quick double tap queues two
        // commands that run in order.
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
                // Opens the overhaul screen with callPage 2 and leaves this activity running.
                Intent intent = new Intent(this, Y15OverhaulActivity.class);
                intent.putExtra("callPage",2);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // Polling begins after a 1 s delay and then repeats every 100 ms, while message 0 queues
        // the first prepare on the worker thread.
        timer = new Timer();
        timer.schedule(task, 1000, 100);
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void disposeTitle() {
        initTitle("轿厢安全钳低速试验");
        setTitle(null, handler);

        initBack(new TCallback() {
            @Override
            public void click(View v) {
                // The title-bar back action goes to Y15AllowActivity, while the hardware back key
                // in onKeyDown goes to SCSTestMainActivity.
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });
    }

    private void initThread() {
        handlerThread = new HandlerThread("brake");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                // Work that is still queued is skipped once the activity is finishing.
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
                            // Codes 21 and 22 write the same address and length and differ only in
                            // the command string.
                            Y15RW.writeAddr(4223536, 4, "8004FFFF");
                            break;
                        case 22:
                            Y15RW.writeAddr(4223536, 4, "8002FFFF");
                            break;
                        case 23:
                            Y15RW.writeAddr(536986272, 6, "810500030000");
                            // The pause keeps the next queued command from reaching the device
                            // right after this write.
                            Thread.sleep(100);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15SingleBrakeGDActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Runs on the worker thread; the progress dialog is shown first and is always hidden in
     * finally, even when a read throws.
     */
    private void prepare() {
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
        try {
            isRun = false;
            startRead(handler);
            Thread.sleep(100);
            // Each readAddr reply is cut by offset, skipping its first six characters; the
            // one-byte read keeps characters 6–7.
            statusCode = Y15RW.readAddr(8389837, 1).substring(6, 8); //d4CD
            LogModel.i("YT**Y15SingleBrakeGDActivity", "d4CD," + statusCode);
            // Four hex characters are parsed as an unsigned value, for example "0032" gives 50.
            speed = Integer.parseInt(Y15RW.readAddr(8389280, 2).substring(6, 10), 16);
            headFlr = Integer.parseInt(Y15RW.readAddr(4223294, 3).substring(6, 10), 16);
            Y15Model.getNumY15();
            Y15RW.writeAddr(536986272, 4, "CCCC8004");
            // The instruction text is set on the main thread because prepare runs on the worker
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15SingleBrakeGDActivity", e);
        } finally {
            // Polling resumes even if prepare failed part way.
            isRun = true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }
    /**
     * Checks preconditions before it writes the test commands; a failed check throws, and the
     * catch shows the message as a dialog with code 80.
     */
    private void setTest() {
        try {
            isRun = false;
            // Uses the emergencyMode value from the last refreshView, so the check is only as
            // fresh as the latest poll.
            if (!emergencyMode) {
                throw new Exception("请切入紧急电动模式");
            }
            Y15RW.initReadY15();
            Thread.sleep(100);

            Y15RW.initPDA();
            // The floor shown by the last refresh must equal headFlr read in prepare; parseInt
            // throws if the floor text is not a number.
            if (headFlr != Integer.parseInt(floorText.getText().toString())) {
                throw new Exception("请将电梯呼叫到最上阶");
            }
            // Two writes to the same address, with 100 ms pauses, then a read-back of the status
            // block.
            Y15RW.writeAddr(536986272, 6, "800000000000");
            Thread.sleep(100);
            Y15RW.writeAddr(536986272, 4, "CCCC8105");
            Thread.sleep(100);
            data = Y15RW.readAddr(536986256, 16);
            LogModel.i("YT**Y15SingleBrakeGDActivity", "002 temp:" + data);
            // The read-back is shown at once instead of waiting for the next poll.
            handler.sendMessage(handler.obtainMessage(1));
            Thread.sleep(200);
        } catch (Exception e) {
            // The exception text, for example the emergency-mode message, becomes a dialog on the
            // main thread.
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            isRun = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling is turned on when the screen returns to the foreground.
        isRun = true;
    }

    //物理键监听 - 返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SCSTestMainActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private Timer timer;

    // 周期读取状态数据并刷新界面
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer's own thread, so data can be replaced between messages;
            // refreshView parses whatever value data holds when it runs.
            if (isRun) {
                try {
                    data = Y15RW.readAddr(536986256, 16);
                    LogModel.i("YT**Y15SingleBrakeGDActivity", "data:" + data);
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15SingleBrakeGDActivity", e);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling is stopped and the worker looper quit; messages still queued on childHandler are
        // not processed.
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
     * Five numbered steps for the operator; the text is set after each prepare.
     */
    private void show() {
        String info = "1、确认限速器、安全钳电气安全开关有效，电梯空载（瞬时式监督检为满载）位于最上阶，切入紧急电动；\n"
                + "2、点击“测定开始”后，请按MPU ERORUN+ERODN按钮，电梯以“紧急电动”模式下行，到达检修速度5s后，请动作限速器机械装置。\n"
                + "3、轿厢停止后，请持续按压，直到打滑。\n"
                + "4、查看限速器、安全钳开关断开，抱闸处于打开状态，点击“测试完成”，系统退出测试模式。\n"
                + "5、切离紧急电动，电梯自动救出至平层，电梯恢复正常。";
        tv_info.setText(info);
    }

    private boolean isEroRun = false;
    private long eroTime = 0;
    private boolean isToast = false;

    /**
     * Expects data to hold at least 34 hex characters; every field is taken by a fixed character
     * offset.
     */
    private void refreshView() {
        emergencyMode = StringUtils.isBitV1(Integer.parseInt(data.substring(8, 10), 16), 7);

        if (emergencyMode) {
            allow.setImageResource(R.drawable.check_right);
        } else {
            allow.setImageResource(R.drawable.check_wrong);
        }
        acceleration.setText(data.substring(26, 28));
        // Load (characters 24–25) and floor (22–23) are single hex bytes, for example "6E" gives
        // 110; acceleration is shown as raw hex.
        load.setText(String.valueOf(Integer.parseInt(data.substring(24, 26), 16)));
        floorText.setText(String.valueOf(Integer.parseInt(data.substring(22, 24), 16)));

        List<Map<String, Object>> list = new ArrayList<>();
        // Characters 8–11 form a 16-bit value whose high byte is the byte that emergencyMode uses;
        // for example "8C01" gives 35841.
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
        // Each lamp takes its own bit of ls, and the list order, not the bit order, sets the grid
        // order, so BKSW2 (bit 10) comes before BKSW1 (bit 9).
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
        // A new adapter is built on every refresh, which is every 100 ms while polling.
        SimpleAdapter simpleAdapter = new SimpleAdapter(mContext, list, R.layout.list_item_light, new String[]{"txt", "img"}, new int[]{R.id.tv, R.id.iv});
        gv_lamp.setAdapter(simpleAdapter);

        // Start is enabled only at the top floor, in emergency mode, with a load of at least 110
        // or at most 50; a load of 80 disables it.
        if (headFlr == Integer.parseInt(floorText.getText().toString()) //顶层
                && (Integer.parseInt(load.getText().toString()) >= 110 || Integer.parseInt(load.getText().toString()) <= 50)
                && emergencyMode)
        {
            bt_start.setEnabled(true);
            // Bit 6 of the byte at characters 6–7 only changes the style of the start button.
            if (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 6)) {
                StyleUtils.changeButton(bt_start, 12);
            } else {
                StyleUtils.changeButton(bt_start, 11);
            }
        } else {
            bt_start.setEnabled(false);
            StyleUtils.changeButton(bt_start, 0);
        }
        // 速度持续达到阈值5秒后提示动作限速器
        if (Integer.parseInt(data.substring(30, 34), 16) >= 3.6666666666666665) {
            if (!isEroRun) {
                isEroRun = true;
                eroTime = System.currentTimeMillis();
            } else {
                // Integer division means 4999 ms counts as 4 s, so the toast needs a full 5000 ms
                // above the threshold, and it is shown once per such stretch.
                if ((System.currentTimeMillis() - eroTime) / 1000 >= 5 && !isToast) {
                    Toast.makeText(mContext, "请动作限速器机械装置", Toast.LENGTH_LONG).show();
                    isToast = true;
                }
            }
        } else {
            // Dropping below the threshold resets the timer and allows the toast again.
            isEroRun = false;
            eroTime = 0;
            isToast = false;
        }

        // Bit 5 or 6 of that same status byte turns cancel into an enabled "测试完成" button;
        // otherwise it is disabled and reads "取消".
        if (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 5) || StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 6)) {
            bt_cancel.setEnabled(true);
            StyleUtils.changeButton(bt_cancel, 11);
            bt_cancel.setText("测试完成");
        } else {
            bt_cancel.setEnabled(false);
            StyleUtils.changeButton(bt_cancel, 0);
            bt_cancel.setText("取消");
        }
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, SCSTestCageLowSpdGDActivity.class);
        context.startActivity(intent);
    }

}
