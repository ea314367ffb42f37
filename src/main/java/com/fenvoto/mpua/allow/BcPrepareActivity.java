/*
 * Polls device values and shows them on screen: after a 1 s delay, a java.util.Timer tick runs
 * every 500 ms, fills the string fields, and posts message 1 to a main-looper Handler that writes
 * them into text views and status icons. The shared isStop flag gates polling. Pausing, opening
 * BcTestActivity, a toggle write or any read failure sets it; resuming or a successful toggle
 * clears it. The drc button runs dealDrc on a new thread to flip a device word based on the
 * current drc value. Read or write failures become message 80, shown through DialogUtils.
 * Exceptions while handling a message become message 90, shown as a long toast.
 */
package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.content.Context;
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
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class BcPrepareActivity extends LocalY15Activity implements View.OnClickListener {

    /**
     * Checked at the start of each tick; while true the tick does nothing, but the timer keeps
     * firing until onDestroy cancels it.
     */
    private boolean isStop = false;
    /**
     * True only while onClick runs; the finally block clears it before any started thread does its
     * work.
     */
    private volatile boolean isClick = false;
    private Timer timer;

    private TextView tv_show, tv_acd, tv_load, tv_fl;
    private ImageView iv_lev, iv_cdr, iv_hdr, iv_drc, iv_stop;
    private Button bt_drc, bt_test;

    /**
     * Raw strings written by the timer thread and read on the main thread by message 1; they stay
     * null until a tick assigns them.
     */
    private String acd, load, fl, lev, cdr, hdr, drc, stop;

    TimerTask task = new TimerTask() {
        public void run() {
            if (!isStop) {
                try {
                    String[] alNumStr = {"407123", "40712F", "40713B"};
                    // Each returned map holds a "key" and a "value"; keys other than the three
                    // requested fall through the switch unused.
                    List<Map<String, String>> mapList = Y15Model.getValue(0x40, 4223264L, alNumStr, 1);
                    for (int m = 0, size = mapList.size(); m < size; m++) {
                        Map<String, String> map = mapList.get(m);
                        String key = map.get("key");
                        if (key == null) {
                            throw new AssertionError();
                        }
                        switch (key) {
                            case "407123": {
                                fl = map.get("value");
                                break;
                            }
                            case "40712F": {
                                acd = map.get("value");
                                break;
                            }
                            case "40713B": {
                                load = map.get("value");
                                break;
                            }
                        }
                    }
                    lev = Y15RW.readAddr(4205648L, 1).substring(6, 8);
                    String temp = Y15RW.readAddr(4205579L, 2);
                    // One reply holds two values: for a reply "xxxxxxAABB", hdr is "AA" and cdr is
                    // "BB".
                    cdr = temp.substring(8, 10);
                    hdr = temp.substring(6, 8);
                    // drc is the four characters at indexes 6 to 9; the handler and dealDrc
                    // compare this span with "FFFF".
                    drc = Y15RW.readAddr(4223600L, 3).substring(6, 10);
                    stop = Y15RW.readAddr(4225312L, 1).substring(6, 8);
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    // After a failure the flag stays set until onResume, so the screen stops
                    // refreshing.
                    isStop = true;
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));    // 错误提示
                }
            }
        }
    };

    /**
     * Bound to the main looper, so view updates run on the UI thread whether the timer thread or
     * the dealDrc thread sends the message.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive after finish() so nothing is shown on a closing screen.
            if (BcPrepareActivity.this.isFinishing()) return;
            try {
                switch (msg.what) {
                    case 1: {
                        tv_acd.setText(acd);
                        // load and fl are parsed as hex, so a load of "3C" shows "60 %". A null or
                        // non-hex value throws here, and the catch below turns it into message 90.
                        tv_load.setText(Long.parseLong(load, 16) + " %");
                        tv_fl.setText(Long.parseLong(fl, 16) + "");
                        // Each icon gets true when its code matches: "01" for lev, cdr and hdr,
                        // "FFFF" for drc, and "00" for stop.
                        Y15Model.setMeet("01".equals(lev), iv_lev);
                        Y15Model.setMeet("01".equals(cdr), iv_cdr);
                        Y15Model.setMeet("01".equals(hdr), iv_hdr);
                        Y15Model.setMeet("FFFF".equals(drc), iv_drc);
                        Y15Model.setMeet("00".equals(stop), iv_stop);
                        break;
                    }
                    case 80: {  // 错误提示
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    }
                    case 90: {  // 错误提示
                        ToastUtils.showLong(mContext, msg);
                        break;
                    }
                }
            } catch (Exception e) {
                LogModel.printEx("YT**BcPrepareActivity", e);    // 错误捕获
                // A failure while handling a message is logged and then reported to the user as a
                // toast through message 90.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));     // 错误捕获
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_balance_current;
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, BcPrepareActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        // Views are looked up before listeners are attached, and initData runs last because it
        // starts the timer whose messages touch those views.
        super.initViews();
        initView();
        initListener();
        initData();
    }

    private void initView() {
        tv_show = (TextView) findViewById(R.id.tv_show);
        tv_acd = (TextView) findViewById(R.id.tv_acd);
        tv_load = (TextView) findViewById(R.id.tv_load);
        tv_fl = (TextView) findViewById(R.id.tv_fl);
        iv_lev = (ImageView) findViewById(R.id.iv_lev);
        iv_cdr = (ImageView) findViewById(R.id.iv_cdr);
        iv_hdr = (ImageView) findViewById(R.id.iv_hdr);
        iv_drc = (ImageView) findViewById(R.id.iv_drc);
        iv_stop = (ImageView) findViewById(R.id.iv_stop);
        bt_drc = (Button) findViewById(R.id.bt_drc);
        bt_test = (Button) findViewById(R.id.bt_test);
    }

    private void initListener() {
        bt_drc.setOnClickListener(this);
        bt_test.setOnClickListener(this);
    }

    private void initData() {
        final String show = getString(R.string.bc_test_info);
        tv_show.setText(show);
        disposeTitle();

        timer = new Timer();
        // Timer.schedule with a period is fixed-delay: each tick starts 500 ms after the previous
        // one was due, on the timer's own thread.
        timer.schedule(task, 1000, 500);
    }

    private void disposeTitle() {
        initTitle(getString(R.string.bc_test));
        setTitle(null, handler);
        // The title-bar back action and the hardware back key both open Y15AllowActivity and
        // finish this screen, rather than only popping it.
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
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        if (isClick) return;
        isClick = true;
        try {
            switch (v.getId()) {
                case R.id.bt_drc: {
                    // dealDrc does blocking device reads and writes, so it runs off the UI thread.
                    new Thread() {
                        @Override
                        public void run() {
                            dealDrc();
                        }
                    }.start();
                    break;
                }
                case R.id.bt_test: {
                    // Polling pauses before BcTestActivity opens; onResume clears the flag on
                    // return.
                    isStop = true;
                    Intent intent = new Intent(this, BcTestActivity.class);
                    startActivity(intent);
                    break;
                }
            }
        } finally {
            isClick = false;
        }
    }

    /**
     * Pauses polling, then reads indexes 6 to 9 from the same address the tick uses for drc. If
     * they are "FFFF" it writes "80000000", otherwise "8000FFFF". Polling resumes only if the
     * write succeeds; on failure the flag stays set and message 80 reports the error.
     */
    private void dealDrc() {
        try {
            isStop = true;
            final String value = Y15RW.readAddr(4223600L, 8).substring(6, 10);
            String temp;
            if ("FFFF".equals(value)) {
                temp = "80000000";
            } else {
                temp = "8000FFFF";
            }
            Y15RW.writeAddr(4223616L, 4, temp);
            isStop = false;
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));    // 错误提示
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isStop = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the flag makes any tick that has not yet passed its check do nothing. cancel()
        // then stops future ticks.
        isStop = true;
        if (timer != null) {
            timer.cancel();
        }
    }
}
