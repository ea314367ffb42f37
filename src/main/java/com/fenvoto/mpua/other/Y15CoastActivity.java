/*
 * Shows a live distance measured from a baseline that is taken when the place button is pressed. A
 * worker HandlerThread runs the device reads. Its message 0, sent at start and on pull-to-refresh,
 * calls prepare, which leaves polling off; its message 11 calls startRead, stores the baseline and
 * turns polling on by clearing isStop. A Timer task then reads every 100 ms while isStop is false
 * and sends the hex text to the main-thread handler, which converts it and shows the difference
 * from the baseline in mm. Read failures stop polling and are shown as a toast through message 90.
 */
package com.fenvoto.mpua.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;

public class Y15CoastActivity extends LocalY15Activity implements View.OnClickListener {
    private TextView tv_current;
    private Button bt_place;
    /**
     * Package-private so AdjustDialogTask and AdjustItemClick can cancel and replace this dialog;
     * itemList3 supplies that dialog's items.
     */
    DialogList dialogList;
    List itemList3;
    private String dBA;
    /**
     * Baseline in the same units as the displayed distance: the hex reading parsed as a long and
     * divided by 8192. It is written on the worker thread in message 11 and read on the main
     * thread.
     */
    private long initialValue;
    private boolean isEnter = false;
    private long startTime = 0;
    /**
     * The timer task reads only while this is false. Only message 11 on the worker thread clears
     * it; prepare, pause, resume, destroy and any timer read failure set it.
     */
    private boolean isStop=true; // 记录是否停止变量
    private String bData;
    private Timer timer;
    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_coast;
    }
   @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();//初始化页面
            initSwipe();

        } catch (Exception e) {
            LogModel.printEx("YT**Y15CoastActivity", e);
        }

    }
    private void initSwipe() {

        final SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);

        //监听下拉刷新事件
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare runs on the worker thread, keeping its device reads off the UI thread.
                // The spinner is stopped from the main handler 100 ms after prepare has returned.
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
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The toolbar back action and the hardware back key in onKeyDown both open
        // Y15OtherActivity before finishing, so both exits lead to the same screen.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15OtherActivity.jump(mContext);
                finish();
            }
        });
        initTitle(getString(R.string.coast_distance));
        setTitle(null, handler);
        timer = new Timer();
        // Starts after 1 s and fires every 100 ms until onDestroy cancels it; each tick does
        // nothing until isStop is cleared.
        timer.schedule(timerTask, 1000, 100);

        // The worker thread must exist before the message below and before any refresh or button
        // press, because all of these use childHandler.
        initThread();

        childHandler.sendMessage(childHandler.obtainMessage(0));

    }

    // Polls the current position every 100 ms while reading is active
    final TimerTask timerTask = new TimerTask() {

        @Override
        public void run() {
                if(!isStop){
                    try {
                        bData = Y15RW.readAddr(0x407900, 10);
                        // This runs on the Timer's own thread. Only dBA, which is characters 6 to
                        // 13 of the second read, is passed to the main handler as message 11.
                        dBA = Y15RW.readAddr(0x4071BA, 4).substring(6, 14);
                        handler.sendMessage(handler.obtainMessage(11,dBA));
                    } catch (Exception e) {
                        // A failed read turns polling off, so a lost connection gives one toast
                        // rather than one every 100 ms. Pressing the place button again restarts
                        // polling.
                        isStop=true;
                        handler.sendMessage(handler.obtainMessage(90,e.toString()));

                    }
                }
        }
    };

    private void prepare() {

        try {
            // Polling stays off while startRead runs, and the finally block keeps it off after
            // startRead returns or throws, so only message 11 starts the live readout.
            isStop=true;

            startRead(handler);

        } catch (Exception e) {
            LogModel.printEx("YT**Y15CoastActivity", e);

        }finally {
            isStop=true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15OtherActivity.jump(mContext);
           finish();

            // Returning true consumes the back key, so the default back handling does not also
            // run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15CoastActivity.class);
        context.startActivity(intent);

    }

    private void initView() {
        tv_current= (TextView) findViewById(R.id.tv_current);
        bt_place= (Button) findViewById(R.id.bt_place);
        bt_place.setOnClickListener(this);

    }
    private Handler childHandler;
    private HandlerThread thread;

    private void initThread() {
        thread = new HandlerThread("thread");
        thread.start();
        // The messages handled here run one at a time on this single looper thread, so a refresh
        // prepare and a place-button baseline read never overlap.
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try{

                    switch (message.what) {

                        case 0:
                            LogModel.i("YT**Y15CoastActivity","0");
                            prepare();
                            break;
                        case 11:
                            try{
                                isStop=false;
                                startRead(handler);
                                String dBA = Y15RW.readAddr(0x4071BA, 4).substring(6, 14);
                                LogModel.i("YT**Y15CoastActivity","2dBA:"+dBA);
                                // For example, if the eight characters are 00004000, they parse to
                                // 16384, and 16384 / 8192 gives a baseline of 2. Integer division
                                // drops any remainder.
                                initialValue = Long.parseLong(dBA, 16) / 8192;

                            }catch (Exception e){
                                LogModel.printEx("YT**Y15CoastActivity", e);
                                handler.sendMessage(handler.obtainMessage(80,e.toString()));
                            }

                            break;

                    }

                }catch(Exception e){
                    handler.sendMessage(handler.obtainMessage(90,e.toString()));
                }
                return false;
            }
        });
    }
    @Override
    protected void onDestroy() {
        if (thread != null) {
            // Quitting the looper ends the worker thread. The timer is cancelled as well, so no
            // further ticks post results for a destroyed activity.
            thread.quit();
        }
        isStop=true;

        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        super.onDestroy();
    }



    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        Button bt = (Button) v;
        // Each press is logged with the button's label before it is dispatched, and the cast
        // requires that only Buttons use this listener.
        RecordLog.record(mContext, new RecordLog("Y15CoastA", bt.getText().toString(), LOG_TAG));

        switch (v.getId()) {
            case R.id.bt_place:

                // The baseline read is handed to the worker thread rather than done here, which
                // keeps device I/O off the UI thread.
                childHandler.sendMessage(childHandler.obtainMessage(11));

                break;

        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops whenever the screen leaves the foreground, and onResume does not restart
        // it, so the place button must be pressed again.
        isStop=true;
    }
    @Override
    public void onResume() {

        isStop=true;
        super.onResume();

    }

    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() are dropped, so no views or dialogs are touched
            // on a closing activity.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 1:
                        showProgressDialog(getString(R.string.brake_wait));
                        break;
                    case 2:
                        hideProgressDialog();
                        break;
                    case 3:
                        showProgressDialog(getString(R.string.please_wait));
                        break;

                    case 11 :
                        // Same conversion as the baseline. For example, a live value of 0000A000
                        // is 40960 / 8192 = 5, and with a baseline of 2 the text shows 3 mm; the
                        // result goes negative if the value falls below the baseline.
                        long ba=Long.parseLong(msg.obj.toString(),16)/8192;
                        String c =(ba-initialValue) + " mm";
                        tv_current.setText("实时滑移距离：" + c);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;


                }
            } catch (Exception e) {
                // A failure while updating the UI is reported as a toast by posting message 90
                // back to this same handler.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };
}
