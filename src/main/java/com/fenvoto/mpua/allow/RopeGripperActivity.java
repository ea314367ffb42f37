package com.fenvoto.mpua.allow;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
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
import zaltafen.yt.widget.CustomDialog;

/**
 * 夹绳器试验: the step after the safety gear test (SafetyGearActivity bt_step). Shows the test
 * note (R.string.rope_clamp_note) and, once a second, the same car state as the safety gear
 * screen: floor, ACD, load, levelling zone, car/hall door closed and stop state. Back returns to
 * the safety gear screen, which resumes its own polling.
 */
public class RopeGripperActivity extends LocalY15Activity {
    private static final String TAG = "YT**RopeGripperActivity";
    private TextView tv_acd, tv_load, tv_fl;
    private ImageView iv_lev, iv_cdr, iv_hdr, iv_stop;
    private String acd, load, fl, lev, cdr, hdr, stop;
    private volatile boolean isStop = false;
    private Timer timer;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_rope_gripper;
    }

    @Override
    protected void initViews() {
        super.initViews();
        TextView tv_show = findViewById(R.id.tv_show);
        tv_show.setText(getString(R.string.rope_clamp_note));
        tv_acd = findViewById(R.id.tv_acd);
        tv_load = findViewById(R.id.tv_load);
        tv_fl = findViewById(R.id.tv_fl);
        iv_lev = findViewById(R.id.iv_lev);
        iv_cdr = findViewById(R.id.iv_cdr);
        iv_hdr = findViewById(R.id.iv_hdr);
        iv_stop = findViewById(R.id.iv_stop);
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.rope_clamp));
        setTitle(null, handler);
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        timer = new Timer();
        timer.schedule(task, 1000, 1000);
    }

    final TimerTask task = new TimerTask() {
        public void run() {
            if (isStop) {
                return;
            }
            try {
                String[] strings = new String[]{"407123", "40712F", "40713B"};
                List<Map<String, String>> mapList = Y15Model.getValue(64, 0x407120L, strings, 1);
                for (Map<String, String> map : mapList) {
                    String key = map.get("key");
                    if ("407123".equals(key)) {
                        fl = map.get("value");
                    } else if ("40712F".equals(key)) {
                        acd = map.get("value");
                    } else if ("40713B".equals(key)) {
                        load = map.get("value");
                    }
                }
                lev = Y15RW.readAddr(0x402C50L, 1).substring(6, 8);
                // 2-byte read: chars 6-7 hall door, chars 8-9 car door.
                String temp = Y15RW.readAddr(0x402C0BL, 2);
                hdr = temp.substring(6, 8);
                cdr = temp.substring(8, 10);
                stop = Y15RW.readAddr(0x407920L, 1).substring(6, 8);
                handler.sendMessage(handler.obtainMessage(1));
            } catch (Exception e) {
                // A read error stops polling, so the dialog is shown once.
                isStop = true;
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(80, e.toString()));
            }
        }
    };

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 1:
                        tv_acd.setText(acd);
                        tv_load.setText(Long.parseLong(load, 16) + " %");
                        tv_fl.setText(Long.parseLong(fl, 16) + "");
                        Y15Model.setMeet("01".equals(lev), iv_lev);
                        Y15Model.setMeet("01".equals(cdr), iv_cdr);
                        Y15Model.setMeet("01".equals(hdr), iv_hdr);
                        Y15Model.setMeet("00".equals(stop), iv_stop);
                        break;
                    case 80:
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                finish();
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
