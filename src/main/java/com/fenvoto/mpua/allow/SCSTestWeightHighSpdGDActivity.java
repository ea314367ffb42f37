/*
 * Runs an interactive elevator test screen: it polls a controller through Y15RW, shows the state
 * as lamps, numbers and button states, and sends fixed write sequences when buttons are pressed.
 * Three threads work together. A Timer thread reads the status block every 100 ms into data, a
 * HandlerThread worker runs the blocking write and read sequences, and a main-looper handler
 * applies the results to the views. The isRun flag pauses polling while prepare or setTest talk to
 * the controller, and their finally blocks set it back. initEvents creates the worker handler that
 * onClick posts to.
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
 * Started through jump; the back key and the title back button leave to different screens
 * (SCSTestMainActivity and Y15AllowActivity).
 */
public class SCSTestWeightHighSpdGDActivity extends LocalY15Activity implements View.OnClickListener {

    private Button bt_up, bt_down, bt_start, bt_cancel;
    private TextView load, tv_info, floorView, acdText, tv_msg;
    private UserGridView gv_lamp;
    private ImageView allow;
    private Timer timer;
    /**
     * data holds the last status hex string. The timer thread and setTest on the worker write it,
     * and refreshView parses it on the main thread, reading characters up to index 34.
     */
    private String data, statusCode;
    /**
     * speed is set only by prepare and stays 0 until a read succeeds; refreshView shows the hint
     * only when it is above zero.
     */
    private int speed;
    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * isRun gates the timer task. It is false while prepare or setTest own the link, true again in
     * their finally blocks and in onResume, and false in onDestroy.
     */
    private boolean isRun;
    /**
     * Only refreshView sets this, from polled data, and setTest checks it before any write, so the
     * start test is refused until a poll has shown the mode.
     */
    private boolean emergencyMode = false;
    private int headFlr = 0;

    /**
     * Starts this screen with a plain explicit intent and no extras.
     */
    public static void jump(Context cxt) {
        Intent intent = new Intent(cxt, SCSTestWeightHighSpdGDActivity.class);
        cxt.startActivity(intent);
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
     * 下拉刷新
     */
    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // Scales the spinner in and stops it 400 px from the top.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare() sleeps and does I/O, so it runs on the worker thread. setRefreshing must
                // go back through the main-looper handler.
                childHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 准备并读取状态
                        prepare();
                        // 加载完数据设置为不刷新状态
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
        ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Pull-to-refresh is allowed only when the scroll view is at its top, so
                        // dragging down inside scrolled content scrolls instead of starting a new
                        // prepare.
                        srl.setEnabled(scrollView.getScrollY() == 0);
                    }
                });
    }

    private void initView() {

        tv_info = findViewById(R.id.tv_info);
        tv_msg = findViewById(R.id.tv_msg);
        acdText = findViewById(R.id.tv_acd);
        load = findViewById(R.id.tv_load);
        floorView = findViewById(R.id.tv_fl);
        bt_up = findViewById(R.id.bt_up);
        bt_down = findViewById(R.id.bt_down);
        bt_start = findViewById(R.id.bt_start);
        bt_cancel = findViewById(R.id.bt_cancel);
        gv_lamp = findViewById(R.id.gv_lamp);
        allow = findViewById(R.id.iv_ero);

        initListener();
        // Up and cancel start enabled with style 0; refreshView resets both from the first polled
        // data.
        bt_up.setEnabled(true);
        StyleUtils.changeButton(bt_up, 0);
        bt_cancel.setEnabled(true);
        StyleUtils.changeButton(bt_cancel, 0);
    }

    private void initListener() {

        // 事件点击
        bt_start.setOnClickListener(this);
        bt_up.setOnClickListener(this);
        bt_down.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // Each button only queues a message on the worker handler, so no controller I/O runs on
        // the UI thread; the codes match the switch in initThread.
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
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        // 主动采集
        timer = new Timer();
        // First poll after 1 s, then every 100 ms on the Timer's own thread; the task skips its
        // work while isRun is false.
        timer.schedule(task, 1000, 100);
        // The worker must exist before the message below is sent to it.
        initThread();

        // 准备状态并持续加载数据
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void disposeTitle() {
        initTitle("对重安全钳高速试验"); // 初始化title上内容
        setTitle(null, handler);
        // The title back button goes to Y15AllowActivity and finishes this screen, unlike the back
        // key in onKeyDown.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                SCSTestWeightHighSpdGDActivity.this.finish();
            }
        });
    }

    // 子线程，防止输入输出阻塞UI线程
    private void initThread() {
        // One looper thread runs every controller command in turn, so a jog write never
        // interleaves with the prepare or start sequence.
        handlerThread = new HandlerThread("brake");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Messages still queued after finish are dropped without touching the controller.
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (message.what) {
                        // 准备并读取数据
                        case 0:
                            prepare();
                            break;
                        // 开始测试
                        case 1:
                            setTest();
                            break;
                        // 点动-向上
                        case 21:
                            // Jog commands are single writes with no pause and no isRun change, so
                            // polling keeps running around them.
                            Y15RW.writeAddr(4223536, 4, "8004FFFF");
                            break;
                        // 点动-向下
                        case 22:
                            Y15RW.writeAddr(4223536, 4, "8002FFFF");
                            break;
                        // 结束测试
                        case 23:
                            // Ends the test with one write and a 100 ms pause before the worker
                            // takes the next message.
                            Y15RW.writeAddr(536986272, 6, "810500030000");
                            Thread.sleep(100);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Failures here become a long toast (main handler case 90), not a dialog.
                    LogModel.printEx("YT**Y15SingleBrakeGDActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets the Handler go on to its own handleMessage, which is not
                // overridden here.
                return false;
            }
        });
    }

    // 准备状态并做初始化操作
    private void prepare() {
        // Message 62 in finally closes the progress dialog opened here, so it closes even when a
        // read throws.
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
        try {
            // Pausing the timer poll keeps its reads from interleaving with the ones below.
            isRun = false;

            startRead(handler);

            Thread.sleep(100);

            // 读取状态(速度、头层、电梯状态)
            statusCode = Y15RW.readAddr(8389837, 1).substring(6, 8);
            LogModel.i("YT**Y15SingleBrakeGDActivity", "d4CD," + statusCode);
            // Each read here takes its value from character 6 on; four hex digits are parsed base
            // 16, so a tail of "0069" gives speed 105.
            speed = Integer.parseInt(Y15RW.readAddr(8389280, 2).substring(6, 10), 16);
            headFlr = Integer.parseInt(Y15RW.readAddr(4223294, 3).substring(6, 10), 16);
            Y15Model.getNumY15();
            Y15RW.writeAddr(536986272, 4, "CCCC8105");

            // show sets view text, so it is posted to the main looper instead of being called on
            // this worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 显示测试提示
                    show();
                }
            });

        } catch (Exception e) {
            LogModel.printEx("YT**Y15SingleBrakeGDActivity", e);
            // A failure shows a dialog (case 80) and leaves speed, statusCode and headFlr at their
            // previous values.
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            // Polling resumes whatever happened, so the screen keeps updating after an error.
            isRun = true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    // 开始测试
    private void setTest() {

        try {
            isRun = false;

            // The checks run in order: emergency mode, then floor 1, then load at most 5. The
            // first failing check throws, and its text appears in a dialog through case 80.
            if (!emergencyMode) {
                throw new Exception("请切入紧急电动模式");
            }

            Y15RW.initReadY15(); // 读取状态
            Thread.sleep(100);
            Y15RW.initPDA();

            // Floor and load come from the text refreshView last wrote, not from a fresh read;
            // text that is not a number throws NumberFormatException and ends in the same dialog.
            if ( 1 != Integer.parseInt(floorView.getText().toString())) {
                throw new Exception("请将电梯呼叫到最下阶");
            }

            if (Integer.parseInt(load.getText().toString()) > 5) {
                throw new Exception("请确认电梯空载");
            }

            // Five writes with 100 ms pauses, then one read of the status block; the last write
            // has no pause before that read.
            Y15RW.writeAddr(536986272, 6, "800000000000");
            Thread.sleep(100);
            Y15RW.writeAddr(536986272, 4, "CCCC8105");
            Thread.sleep(100);
            Y15RW.writeAddr(536986272, 6, "810500015300");
            Thread.sleep(100);
            Y15RW.writeAddr(536986272, 6, "810500024700");
            Thread.sleep(100);
            Y15RW.writeAddr(536986272, 6, "81050003FFFF");
            data = Y15RW.readAddr(536986256, 16);
            LogModel.i("YT**Y15SingleBrakeGDActivity", "002 temp:" + data);
            // Redraws the screen from the block just read, as the timer task would.
            handler.sendMessage(handler.obtainMessage(1));
            Thread.sleep(200);
        } catch (Exception e) {
            // Errors here only show a dialog; unlike prepare, nothing is logged.
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            isRun = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Turns polling back on each time the screen returns to the foreground.
        isRun = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to SCSTestMainActivity and is consumed; other keys fall through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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
            // quit drops any commands still queued for the worker.
            handlerThread.quit();
        }
        if (timer != null) {
            // Cancelling stops future task runs; the field is cleared so the null check above
            // skips a second cancel.
            timer.cancel();
            timer = null;
        }
    }

    // 测试提示
    private void show() {

        // Four numbered steps shown as one multi-line text.
        String info = "1、确认限速器、安全钳电气安全开关有效，轿厢空载停在最下阶，切入紧急电动；\n"
                + "2、点击“测定开始”后，最上阶呼梯，电梯以额定速度向最上阶运行，到达额定速度后操作对重限速器机械开关动作。\n"
                + "3、查看限速器、安全钳开关断开，抱闸处于打开状态，点击“测试完成”，系统退出测试模式。\n"
                + "4、切离紧急电动，电梯自动救出至平层，电梯恢复正常。";
        tv_info.setText(info);
    }

    // 刷新状态界面信息
    private void refreshView() {

        // The status block is a hex string with two characters per byte. The byte at characters
        // 8–10 gives emergencyMode through isBitV1 index 7, and the tick or cross image follows
        // it.
        emergencyMode = StringUtils.isBitV1(Integer.parseInt(data.substring(8, 10), 16), 7);
        if (emergencyMode) {
            allow.setImageResource(R.drawable.check_right);
        } else {
            allow.setImageResource(R.drawable.check_wrong);
        }

        // bt_up is enabled and given style 11 only when StringUtils.isBitV1 reports index 5 of the
        // byte at characters 6–8.
        if (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 5)) {
            bt_up.setEnabled(true);
            StyleUtils.changeButton(bt_up, 11);
        } else {
            bt_up.setEnabled(false);
            StyleUtils.changeButton(bt_up, 0);
        }

        // acd is shown as its raw two hex characters, while load and floor are converted to
        // decimal, so "0A" shows as 10.
        acdText.setText(data.substring(26, 28));
        load.setText(String.valueOf(Integer.parseInt(data.substring(24, 26), 16)));
        floorView.setText(String.valueOf(Integer.parseInt(data.substring(22, 24), 16)));

        // Eight lamps in fixed order, each green when its bit test passes and grey otherwise.
        List<Map<String, Object>> list = new ArrayList<>();
        // ls is four hex digits covering the emergency-mode byte (characters 8–10) and the byte
        // after it, so "8001" gives 32769; each lamp below tests a different index of it.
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
        map = new HashMap<>();
        map.put("txt", "BKSW1");
        if (NumberUtils.isBitV1(ls, 9)) {
            map.put("img", R.drawable.green);
        } else {
            map.put("img", R.drawable.grey);
        }
        list.add(map);
        map = new HashMap<>();
        map.put("txt", "50BC");
        if (NumberUtils.isBitV1(ls, 11)) {
            map.put("img", R.drawable.green);
        } else {
            map.put("img", R.drawable.grey);
        }
        list.add(map);
        map = new HashMap<>();
        map.put("txt", "99G");
        if (NumberUtils.isBitV1(ls, 12)) {
            map.put("img", R.drawable.green);
        } else {
            map.put("img", R.drawable.grey);
        }
        list.add(map);
        map = new HashMap<>();
        map.put("txt", "GOV");
        if (NumberUtils.isBitV1(ls, 13)) {
            map.put("img", R.drawable.green);
        } else {
            map.put("img", R.drawable.grey);
        }
        list.add(map);
        map = new HashMap<>();
        map.put("txt", "SCS");
        if (NumberUtils.isBitV1(ls, 14)) {
            map.put("img", R.drawable.green);
        } else {
            map.put("img", R.drawable.grey);
        }
        list.add(map);
        // A new adapter is built on every poll, about ten times a second, and replaces the
        // previous one.
        SimpleAdapter simpleAdapter = new SimpleAdapter(mContext, list, R.layout.list_item_light,
                new String[]{"txt", "img"}, new int[]{R.id.tv, R.id.iv}
        );
        gv_lamp.setAdapter(simpleAdapter);

        // These are the same three conditions setTest checks, so the button is enabled only when
        // its checks would pass; index 6 of the byte at characters 6–8 changes only its style.
        if (1 == Integer.parseInt(floorView.getText().toString()) && Integer.parseInt(load.getText().toString()) <= 5 && emergencyMode) {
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

        // Either of those two flags turns cancel into test complete; otherwise it is disabled and
        // reads cancel.
        if (StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 5) || StringUtils.isBitV1(Integer.parseInt(data.substring(6, 8), 16), 6)) {
            bt_cancel.setEnabled(true);
            StyleUtils.changeButton(bt_cancel, 11);
            bt_cancel.setText("测试完成");
            // The threshold is speed*1000/60 minus 200 in integer arithmetic: speed 105 gives
            // 105000/60 = 1750, less 200 = 1550, compared with the four hex digits at characters
            // 30–34.
            if (speed > 0 && Integer.parseInt(data.substring(30, 34), 16) >= (speed * 1000) / 60 - 200) {
                tv_msg.setText("请动作对重限速器机械装置");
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

    /**
     * Built on the main looper when the activity is constructed, so the worker and timer threads
     * can post view updates: 1 redraws, 61/62 open and close the progress dialog, 80 shows a
     * dialog, 90 a toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Late messages after finish are ignored.
            if (isFinishing()) {
                return;
            }
            int what = msg.what;
            switch (what) {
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
     * 主动采集
     */
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Skipped while prepare or setTest hold the link, and after onDestroy.
            if (isRun) {
                try {
                    data = Y15RW.readAddr(536986256, 16);
                    LogModel.i("YT**Y15SingleBrakeGDActivity", "data:" + data);
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    // Read failures are only logged; the views keep the last data until the next
                    // good poll.
                    LogModel.printEx("YT**Y15SingleBrakeGDActivity", e);
                }
            }
        }
    };

}
