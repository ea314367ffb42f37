/*
 * Shows a safety-gear test screen: a fixed checklist, live controller readings and indicator
 * icons, plus two buttons, one toggling a controller value and one moving on to the rope-gripper
 * screen. A timer thread reads values into string fields and posts message 1; the main-thread
 * handler then turns them into text and icons. Background reads and writes coordinate only through
 * the volatile flags isStop and isReading, and any failure is posted as message 80, which shows a
 * dialog.
 */
package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;

/**
 * Polls car state from the controller once a second and lets the user toggle the value at 4223616
 * between "80000000" and "8000FFFF". Polling runs only while isStop and isReading are false.
 */
public class SafetyGearActivity extends LocalY15Activity implements View.OnClickListener {
    private TextView tv_show, tv_acd, tv_load, tv_fl;
    private ImageView iv_lev, iv_cdr, iv_hdr, iv_drc, iv_stop;
    private Button bt_drc, bt_step;
    /**
     * Raw hex text from the latest tick, written on the timer thread and read by the handler only
     * after message 1 is posted.
     */
    private String acd, load, fl, lev, cdr, hdr, drc, stop;
    /**
     * Set by onPause, onDestroy, the step button, the toggle and any error; cleared only by
     * onResume and by a toggle whose write succeeds.
     */
    private boolean isStop = false;
    /**
     * Volatile because prepare's thread writes it while the timer thread reads it.
     */
    private volatile boolean isReading = false;
    private Timer timer;
    /**
     * Cleared in onClick's finally right after the thread starts or the activity launches, so it
     * never spans dealDrc's own work.
     */
    private volatile boolean isClick = false;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_safety_gear;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
    }

    private void initView() {
        tv_show = findViewById(R.id.tv_show);
        tv_acd = findViewById(R.id.tv_acd);
        tv_load = findViewById(R.id.tv_load);
        tv_fl = findViewById(R.id.tv_fl);
        iv_lev = findViewById(R.id.iv_lev);
        iv_cdr = findViewById(R.id.iv_cdr);
        iv_hdr = findViewById(R.id.iv_hdr);
        iv_drc = findViewById(R.id.iv_drc);
        iv_stop = findViewById(R.id.iv_stop);
        bt_drc = findViewById(R.id.bt_drc);
        bt_step = findViewById(R.id.bt_step);
    }

    private void initListener() {
        bt_drc.setOnClickListener(this);
        bt_step.setOnClickListener(this);
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // Checklist of preparation and test steps for the manual test, shown in tv_show.
        String hint = "慢车测试前准备：\n" +
                "1、电梯轿厢内无人 \n" +
                "2、各安全开关、门锁开关无短接\n" +
                "3、门止开关切入\n" +
                "4、层轿门均完全闭合\n" +
                "5、无关人员不得靠近出入口附近 \n" +
                "测试步骤：\n" +
                "1、电梯停于次高阶。 \n" +
                "2、人为将限速器棘爪动作，检修慢车下行。\n" +
                "3、确认限速器电气开关动作，电梯安全回路断开，在控制柜短接GOV插件继续检修下行。\n" +
                "4、确认安全钳电气开关动作，Y15有机房短接EIO的1-10，Y20短接Y2的6-8号线，无机房利用紧急电动运行使电梯继续下行，此时安全钳卡住导轨，电梯无法下行。\n" +
                "5、电梯检修上行，确认限速器棘爪、安全钳开关、限速器开关复位，拔除短接线，恢复电梯。";
        tv_show.setText(hint);
        disposeTitle();
        timer = new Timer();
        // First run after 1 s, then every 1 s. The timer keeps firing until onDestroy cancels it,
        // and isStop only makes a tick do nothing.
        timer.schedule(task, 1000, 1000);
        // Runs after the timer is scheduled; ticks that land while startRead is still running see
        // isReading true and skip.
        prepare();
    }

    private void disposeTitle() {
        initTitle(getString(R.string.safety_test));
        setTitle(null, handler);
        // The title back button and the hardware back key both return to Y15AllowActivity and
        // finish this screen.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15AllowActivity.jump(mContext);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void prepare() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Held true for the whole of startRead so ticks cannot read at the same time; the
                // finally block clears it even if startRead throws.
                isReading = true;
                try {
                    startRead(handler);
                } finally {
                    isReading = false;
                }
            }
        }.start();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        if (isClick) return;
        isClick = true;
        try {
            switch (v.getId()) {
                case R.id.bt_drc:
                    new Thread() {
                        @Override
                        public void run() {
                            dealDrc();
                        }
                    }.start();
                    break;
                case R.id.bt_step:
                    // Pauses polling before the next screen opens; onResume clears it again when
                    // the user returns.
                    isStop = true;
                    Intent intent = new Intent(this, RopeGripperActivity.class);
                    startActivity(intent);
                    break;
            }
        } finally {
            isClick = false;
        }
    }

    private void dealDrc() {
        try {
            // Pauses ticks so no poll runs between this read and the write below.
            isStop = true;
            String temp;
            // Characters 6 to 9 of the read result; "FFFF" makes temp "80000000", and any other
            // text, such as "0000", makes it "8000FFFF".
            String drc = Y15RW.readAddr(4223600L, 8).substring(6, 10);
            if ("FFFF".equals(drc)) {
                temp = "80000000";
            } else {
                temp = "8000FFFF";
            }
            Y15RW.writeAddr(4223616L, 4, temp);
            isStop = false;
        } catch (Exception e) {
            // isStop is not reset on this path, so polling stays paused until onResume runs or the
            // dialog closes the screen.
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    TimerTask task = new TimerTask() {
        public void run() {
            // Skips the tick while paused or while prepare's read is running; the timer itself
            // keeps firing.
            if (!isStop && !isReading) {
                try {
                    String[] strings = new String[]{"407123", "40712F", "40713B"};
                    // Each returned map pairs a "key" from strings with its "value", and the
                    // switch sends each value to its field by that key.
                    List<Map<String, String>> mapList = Y15Model.getValue(64, 4223264L, strings, 1);
                    for (int i = 0, size = mapList.size(); i < size; i++) {
                        Map<String, String> map = mapList.get(i);
                        String key = map.get("key");
                        if (null == key) {
                            throw new AssertionError();
                        }
                        switch (key) {
                            case "407123":
                                fl = map.get("value");
                                break;
                            case "40712F":
                                acd = map.get("value");
                                break;
                            case "40713B":
                                load = map.get("value");
                                break;
                        }
                    }
                    // The same 4223600 read with substring(6, 10) as in dealDrc feeds drc, so the
                    // icon reflects the toggled value.
                    lev = Y15RW.readAddr(4205648L, 1).substring(6, 8);
                    String temp = Y15RW.readAddr(4205579L, 2);
                    // Both flags come from one two-unit read: characters 8 to 9 go to cdr and
                    // characters 6 to 7 to hdr.
                    cdr = temp.substring(8, 10);
                    hdr = temp.substring(6, 8);
                    drc = Y15RW.readAddr(4223600L, 3).substring(6, 10);
                    stop = Y15RW.readAddr(4225312L, 1).substring(6, 8);
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    // The first failure pauses polling, so the error dialog is not posted again on
                    // every later tick.
                    isStop = true;
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }
            }
        }
    };

    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops late messages from the timer or background threads once the activity is
            // finishing.
            if (isFinishing()) return;
            switch (msg.what) {
                case 80:
                    CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            // Confirming the error stops polling and closes the screen.
                            isStop = true;
                            finish();
                        }

                        @Override
                        public void clickNegative() {
                        }
                    });
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
                case 1:
                    tv_acd.setText(acd);
                    // load and fl arrive as hex text; for example "64" shows as "100 %" and "0A"
                    // as "10".
                    tv_load.setText(Long.parseLong(load, 16) + " %");
                    tv_fl.setText(Long.parseLong(fl, 16) + "");
                    // Each icon is marked met only on an exact text match: "01" for lev, cdr and
                    // hdr, "FFFF" for drc, and "00" for stop.
                    Y15Model.setMeet("01".equals(lev), iv_lev);
                    Y15Model.setMeet("01".equals(cdr), iv_cdr);
                    Y15Model.setMeet("01".equals(hdr), iv_hdr);
                    Y15Model.setMeet("FFFF".equals(drc), iv_drc);
                    Y15Model.setMeet("00".equals(stop), iv_stop);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before cancelling so a tick that is already running does nothing more once it checks
        // the flag.
        isStop = true;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes polling on each return to the foreground, including after a failed read or
        // toggle left isStop true.
        isStop = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isStop = true;
    }
}
