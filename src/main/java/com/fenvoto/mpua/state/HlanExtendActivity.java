/*
 * Reads a unit count and two status records from the device through Y15RW on a background
 * HandlerThread. It builds one HlanEntity per unit for a front grid and a back grid, then
 * repeatedly toggles the cells those records flag. initEvents creates the thread, sends message 0
 * so prepare runs off the main thread, and schedules a Timer task that flips tag and posts
 * per-cell repaint calls. prepare and the timer share listFront/listBack and the adapters, and all
 * UI work goes through the main-looper handler. onDestroy quits the thread, sets isStop and
 * cancels the timer.
 */
package com.fenvoto.mpua.state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.adapter.HlanExtendAdapter;
import com.fenvoto.mpua.entity.HlanEntity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.UserGridView;

@SuppressLint("NonConstantResourceId")
public class HlanExtendActivity extends LocalY15Activity implements View.OnClickListener {


    /**
     * Bound to handlerThread's looper, so the device reads in prepare never run on the main
     * thread. It is null until initThread runs.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    private UserGridView gv_front, gv_back;
    private HlanExtendAdapter adapterFront, adapterBack;
    /**
     * Set false at the start of prepare and true in onDestroy; the timer task does nothing while
     * it is true.
     */
    private boolean isStop;
    /**
     * Drives the blink task: first run after 1000 ms, then every 500 ms. It is cancelled and
     * nulled in onDestroy.
     */
    private Timer timer;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_hlan_extend;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // View lookup failures are logged and not rethrown, so the activity keeps running.
        try {
            initView();
        } catch (Exception e) {
            LogModel.printEx("YT**HlanExtendActivity", e);
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.hlan_extend));
        setTitle(null, handler);
        // childHandler is created inside initThread, so this call must come before the message is
        // sent.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
        timer = new Timer();
        // schedule is fixed-delay. Each run sleeps 50 ms per flagged cell, so a run with many
        // cells can outlast 500 ms and push later runs back.
        timer.schedule(task, 1000, 500);
    }

    private void initView() {
        gv_front = findViewById(R.id.gv_front);
        gv_back = findViewById(R.id.gv_back);
    }

    /**
     * Starts this screen from the given Context; the Intent carries no extras.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, HlanExtendActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops pending messages, so a prepare that has not started yet never
        // runs.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        // Makes any later timer run skip its body, even if one fires before cancel takes effect.
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        // Only message 0 is handled. Returning false lets the Handler's own handleMessage run as
        // well, and that method is not overridden here.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**HlanExtendActivity", e);
                    // Device or parse failures reach the user as a toast through message 90, with
                    // the exception text as obj.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }


    /**
     * Main-looper handler: what 80 shows an alert with a confirm button and no actions, and 90
     * shows a toast. Both are skipped once the activity is finishing.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing())
                return;
            try {
                switch (msg.what) {
                    case 80:
                        CustomDialog.showAlertDialog(HlanExtendActivity.this, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {

                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case 90:
                        Toast.makeText(HlanExtendActivity.this, LogModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**HlanExtendActivity", e);
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    /**
     * Codes of flagged units, written by prepare on the worker thread and read by the timer
     * thread. A code is added twice if two fields name the same unit.
     */
    private List listFront, listBack;
    /**
     * Unit count from the device; each grid gets exactly this many cells.
     */
    int fl;

    private void prepare() throws Exception {
        isStop = false;
        // The reply is read from character 6. The two hex characters there give fl, e.g. "0A"
        // gives 10 units.
        fl = Integer.parseInt(Y15RW.readAddr(0x800421, 1).substring(6, 8), 16);
        String dSds = Y15RW.readAddr(0x800567, 4);
        String dFire = Y15RW.readAddr(0x800558, 3);
        LogModel.i("YT**HlanExtendActivity", "sds," + dSds.substring(6, 12));
        LogModel.i("YT**HlanExtendActivity", "fire," + dFire.substring(6, 12));
        List<HlanEntity> listEntityFront = new ArrayList<>();
        listFront = new ArrayList();
        for (int i = 1; i <= fl; i++) {
            HlanEntity entity = new HlanEntity();
            entity.setName(i + "号机");
            String info = "";
            // The SDS codes count only when characters 6–7 are "81". Characters 8–9 and 10–11 then
            // give two unit codes in hex.
            if ("81".equals(dSds.substring(6, 8))) {
                int s1 = Integer.parseInt(dSds.substring(8, 10), 16);
                int s2 = Integer.parseInt(dSds.substring(10, 12), 16);
                // The front grid matches a code to unit i directly, e.g. code 0x03 flags unit 3. A
                // later match overwrites info, so a unit named by both SDS and fire codes shows
                // the fire label.
                if (i == s1) {
                    listFront.add(s1);
                    info = "SDS1D";
                }
                if (i == s2) {
                    listFront.add(s2);
                    info = "SDS2D";
                }
            }
            // Fire codes are accepted when the marker is "81" or "82".
            String temp = dFire.substring(6, 8);
            if ("81".equals(temp) || "82".equals(temp)) {
                int f1 = Integer.parseInt(dFire.substring(8, 10), 16);
                int f2 = Integer.parseInt(dFire.substring(10, 12), 16);
                if (i == f1) {
                    listFront.add(f1);
                    info = "Fire1";
                }
                if (i == f2) {
                    listFront.add(f2);
                    info = "Fire2";
                }
            }

            entity.setInfo(info);
            entity.setTag(0);
            listEntityFront.add(entity);
        }
        // The adapter must be set on the main thread. listEntityFront is not touched again after
        // this post, so handing it over is enough.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapterFront = new HlanExtendAdapter(mContext, listEntityFront);
                gv_front.setAdapter(adapterFront);
            }
        });
        List<HlanEntity> listEntityBack = new ArrayList<>();
        listBack = new ArrayList();
        for (int i = 1; i <= fl; i++) {
            HlanEntity entity = new HlanEntity();
            entity.setName(i + "号机");
            String info = "";
            if ("81".equals(dSds.substring(6, 8))) {
                int s1 = Integer.parseInt(dSds.substring(8, 10), 16);
                int s2 = Integer.parseInt(dSds.substring(10, 12), 16);
                // The back grid uses the same codes minus 64: code 0x43 (67) flags back unit 3.
                // Codes of 64 or less never match, since i starts at 1.
                if (i == (s1 - 64)) {
                    listBack.add(s1);
                    info = "SDS1D";
                }
                if (i == (s2 - 64)) {
                    listBack.add(s2);
                    info = "SDS2D";
                }
            }
            String temp = dFire.substring(6, 8);
            if ("81".equals(temp) || "82".equals(temp)) {
                int f1 = Integer.parseInt(dFire.substring(8, 10), 16);
                int f2 = Integer.parseInt(dFire.substring(10, 12), 16);
                if (i == (f1 - 64)) {
                    listBack.add(f1);
                    info = "Fire1";
                }
                if (i == (f2 - 64)) {
                    listBack.add(f2);
                    info = "Fire2";
                }
            }
            entity.setInfo(info);
            entity.setTag(0);
            listEntityBack.add(entity);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapterBack = new HlanExtendAdapter(mContext, listEntityBack);
                gv_back.setAdapter(adapterBack);
            }
        });
    }

    /**
     * Blink phase, flipped once per timer run. Posted runnables read it when they run, so they may
     * see the phase of a newer run.
     */
    int tag = 0;


    final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!isStop) {
                try {
                    if (tag == 0)
                        tag = 1;
                    else
                        tag = 0;
                    for (int i = 0; i < listFront.size(); i++) {
                        // getFF turns a front code into a zero-based grid position: code 3 gives
                        // position 2.
                        int finalI = getFF(i);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Phase 0 passes 1 to notifyBg and phase 1 passes 0, so flagged
                                // cells alternate on every run.
                                if (tag == 0)
                                    adapterFront.notifyBg(gv_front, finalI, 1);
                                else
                                    adapterFront.notifyBg(gv_front, finalI, 0);
                            }
                        });
                        // Sleeping 50 ms between posts staggers the updates across cells instead
                        // of sending them all at once.
                        TimeUnit.MILLISECONDS.sleep(50);
                    }
                    for (int i = 0; i < listBack.size(); i++) {
                        int finalI = getFB(i);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (tag == 0)
                                    adapterBack.notifyBg(gv_back, finalI, 1);
                                else
                                    adapterBack.notifyBg(gv_back, finalI, 0);
                            }
                        });
                        TimeUnit.MILLISECONDS.sleep(50);
                    }
                } catch (Exception e) {
                    // Interruptions and parse or index errors end only this run; the next run
                    // starts again from the first list entry.
                    LogModel.printEx("YT**HlanExtendActivity", e);
                }
            }
        }

        private int getFF(int i) {
            return (int) listFront.get(i) - 1;
        }

        private int getFB(int i) {
            // Back codes drop 64 before the zero-based shift: code 67 gives position 2.
            return (int) listBack.get(i) - 64 - 1;
        }
    };
}
