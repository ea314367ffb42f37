/*
 * Shows a clock value read from the device through Y15RW and lets the user write a new time to it.
 * A Timer reads the clock every 800 ms and hands the raw text to a main-thread handler, which
 * formats it into tv_time. The shared isStop flag pauses those reads while prepare or correctTime
 * uses the device, or while the screen is paused. The first load and the button clicks are queued
 * as codes 0, 1 and 2 to one background HandlerThread, so device and network work runs one job at
 * a time and off the UI thread. Results come back through the main handler as codes 0, 11, 61, 62,
 * 80 and 90.
 */
package com.fenvoto.mpua.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytoffline.read.ReadModel;

public class Y15TimeSetActivity extends LocalY15Activity implements View.OnClickListener {

    private TextView tv_time;
    private Button bt_correct;
    private Button bt_set;

    /**
     * Drives task. It is cancelled and cleared in onDestroy.
     */
    private Timer time;
    /**
     * Read by the timer thread, the record thread and the main thread. While true, task skips the
     * device read but still posts a redraw. It is set by onPause, onDestroy, prepare, correctTime
     * and a failed read. It is cleared by onResume and by the finally blocks of prepare and
     * correctTime.
     */
    private boolean isStop = false;

    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's single looper, so prepare, correctTime and getServerTime never run
     * at the same time as each other when queued here.
     */
    private Handler childHandler;

    /**
     * Last 14-character slice of the clock block. task writes it and case 0 of the main handler
     * reads it.
     */
    private String getTime;
    private DialogList dialogList;
    private List itemList3;

    /**
     * Keeps characters 6 to 19 of an 8-unit read. On any exception it sets isStop, so polling
     * stays off until something clears the flag, and it shows the error text as a toast.
     */
    TimerTask task = new TimerTask() {

        @Override
        public void run() {
            try {
                if (!isStop) {
                    String BData = Y15RW.readAddr(0x407132L, 8);
                    getTime = BData.substring(6, 20);
                }
                // Posted even when the read was skipped, so the display just shows the previous
                // getTime again.
                handler.sendMessage(handler.obtainMessage(0));
            } catch (Exception e) {
                isStop = true;
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_settime;
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15TimeSetActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initSwipe();
        disposeTitle();
    }

    private void initView() {
        tv_time = (TextView) findViewById(R.id.tv_time);
        bt_correct = (Button) findViewById(R.id.bt_correct);
        bt_set = (Button) findViewById(R.id.bt_set);
        bt_set.setOnClickListener(this);
        bt_correct.setOnClickListener(this);
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        //计时器。执行案计时任务
        time = new Timer();
        // The first poll runs 100 ms after scheduling and then repeats every 800 ms.
        time.schedule(task, 100L, 800L);
        // Must run before childHandler is used on the next line. Clicks also depend on
        // childHandler, so they only work after initEvents has run.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initSwipe() {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        // A pull-to-refresh runs prepare on a new thread, not through childHandler. The spinner is
        // cleared 100 ms after prepare returns.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //手动设置为false才取消小球
                new Thread() {
                    @Override
                    public void run() {
                        prepare();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100L);
                    }
                }.start();
            }
        });
    }

    /*标题区----------------------------------------------*/
    private void disposeTitle() {
        initTitle(getString(R.string.elevator_time));
        setTitle(null, handler);
        // The more menu starts a new thread because disposeMore looks up its item list before it
        // touches any view.
        initMore(new LocalY15Activity.TCallback() {

            @Override
            public void click(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        disposeMore();
                    }
                }.start();
            }
        });
        initBack(new LocalY15Activity.TCallback() {

            @Override
            public void click(View v) {
                finish();
            }
        });
    }

    /**
     * Loads the menu items on the calling thread, then builds and shows the list dialog on the
     * main thread. Lookup errors are only logged.
     */
    private void disposeMore() {
        try {
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses a menu left open by an earlier tap, so only one menu is shown.
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.system_y15))
                            .setList(y15Dialog.getItemSystem(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    RecordLog.record(mContext,
                                            new RecordLog("Y15TimeSetA", name, LOG_TAG));

                                    y15Dialog.jumpSystem(name);
                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }
                                    // After any entry is picked and jumpSystem is called, this
                                    // screen closes.
                                    finish();
                                }
                            }).create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15TimeSetActivity", e);
        }
    }

    /**
     * Maps codes to jobs on the record thread: 0 is prepare, 1 is correctTime, 2 is getServerTime.
     * Any exception they throw is logged and shown as a toast.
     */
    private void initThread() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            correctTime(Y15TimeSetActivity.this);
                            break;
                        case 2:
                            getServerTime();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15TimeSetActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false also lets the Handler's own handleMessage run, and that method
                // is empty for this plain Handler.
                return false;
            }
        });
    }

    /**
     * Holds polling off while startRead runs. It turns polling back on in finally, even if
     * startRead throws, and the error is shown as a toast.
     */
    private void prepare() {
        try {
            isStop = true;
            startRead(handler);
        } catch (Exception e) {
            LogModel.printEx("YT**Y15TimeSetActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
        }

    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // The cast is safe only because this listener is registered on bt_set and bt_correct
        // alone.
        Button bt = (Button) v;
        RecordLog.record(mContext, new RecordLog("Y15TimeSetA", bt.getText()
                .toString(), LOG_TAG));
        switch (v.getId()) {
            case R.id.bt_set:
                // bt_set queues code 1, which writes the device clock. bt_correct queues code 2,
                // which only fetches and caches the server time.
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_correct:
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
        }
    }

    /**
     * Shows progress, fetches the server time and caches it. The result dialog uses bt_correct's
     * label plus the success text, or the exception text on failure.
     */
    private void getServerTime() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            String server_time = ReadModel.getServiceTime(this);
            // Cached so correctTime has a fallback when there is no network or the fetch returns
            // null.
            new SharedFlag(this).setServerTime(server_time);
            handler.sendMessage(handler.obtainMessage(80,
                    bt_correct.getText().toString() + getString(R.string.successfully)));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            // Runs on success and on failure, so the progress dialog is always hidden.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }


    /**
     * Picks a time and writes it to the device. It uses live server time when the network is up
     * and returns one. Otherwise it uses the phone's time, but only if a cached server time exists
     * and lies within TIME_TOLERANCE of the phone. It then writes the time, reads the clock back
     * and logs old against new.
     */
    private void correctTime(final Context context) throws Exception {
        isStop = true;
        try {
            handler.sendMessage(handler.obtainMessage(61));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateNow;
            String server_time = null;
            if (YTModel.isNetWorkConnected(context)) {
                server_time = ReadModel.getServiceTime(context);
                LogModel.i("YT**Y15TimeSetActivity", "1server_time:" + server_time);
            }
            // A null here means there was no network or the fetch returned nothing, so the cached
            // value decides the outcome.
            if (server_time == null) {
                server_time = new SharedFlag(this).getServerTime();
                LogModel.i("YT**Y15TimeSetActivity", "2server_time:" + server_time);
                if (server_time == null || server_time.isEmpty()) {
                    handler.sendMessage(handler.obtainMessage(11, "001"));
                    return;
                }
                dateNow = sdf.parse(server_time);
                if (dateNow != null) {
                    // The gap is in milliseconds and counts in either direction. For example, a
                    // cached time 5 minutes off the phone gives 300000, and this rejects it with
                    // code 002 if TIME_TOLERANCE is smaller. Within tolerance the phone's current
                    // time is used, not the cached one.
                    long timeDifference = Math.abs(dateNow.getTime() - new Date().getTime());
                    LogModel.i("YT**Y15TimeSetActivity", "timeDifference:" + timeDifference);
                    if (timeDifference > YTConstants.TIME_TOLERANCE) {
                        handler.sendMessage(handler.obtainMessage(11, "002"));
                        return;
                    }
                    //误差不大的情况下，根据手机时间校对
                    dateNow = new Date();
                }
            } else {
                dateNow = sdf.parse(server_time);
            }
            if (dateNow == null) {
                // Code 003 covers a parse that gives no date.
                handler.sendMessage(handler.obtainMessage(11, "003"));
                return;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateNow);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is padded to two digits, so a
            // Thursday gives "05".
            String weekNow = String.format("%02d", calendar.get(Calendar.DAY_OF_WEEK));
            // The clock value from before the write, kept only for the log entry below.
            String BData = Y15RW.readAddr(0x407132L, 7);
            sdf = new SimpleDateFormat("yyMMddHHmmss");
            String timeNow = sdf.format(dateNow);
            // temp is only logged. sendDate below adds a trailing "00".
            String temp = timeNow.substring(0, 6) + weekNow + timeNow.substring(6, 12);
            LogModel.i("YT**Y15TimeSetActivity", "time:" + temp);
            // The layout is yyMMdd, the weekday, HHmmss, then 00, which is 16 characters. For
            // 14:30:05 on a Thursday it ends in "05" + "143005" + "00". With the "8000" prefix the
            // written string is 20 characters.
            String sendDate = timeNow.substring(0, 6) + weekNow + timeNow.substring(6, 12) + "00";
            Y15RW.writeAddr(0x407540L, 10, "8000" + sendDate);
            // Waits two seconds before the clock is read back for the log.
            Thread.sleep(2000L);
            String mfg = Y15Model.getNumY15();

            String newData = Y15RW.readAddr(0x407132L, 8);
            // Logs under code 0019 with the device number, followed by the 14-character slices
            // from before and after the write.
            LogCollect.collect(context, "0019", mfg, "152," + BData.substring(6, 20) + "," + newData.substring(6, 20));
            handler.sendMessage(handler.obtainMessage(80, bt_set.getText().toString() + getString(R.string.successfully)));
        } finally {
            isStop = false;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }


    /*方法------------------------------------------------------------------------------*/
    @Override
    public void onResume() {
        super.onResume();
        isStop = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer keeps firing while paused, but it only redraws the last value and does not
        // read.
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quits the record thread, then stops polling and cancels the timer. A new Timer would be
        // needed to poll again, because task cannot be scheduled twice.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        isStop = true;
        if (time != null) {
            time.cancel();
            time = null;
        }
    }

    /*主线程更新UI-----------------------------------------------------------*/
    final Handler handler = new Handler(Looper.getMainLooper()) {

        // Every UI update arrives here on the main looper. Messages that arrive while the activity
        // is finishing are dropped.
        @Override
        public void handleMessage(Message msg) {

            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {

                    case 0:
                        // Only a 14-character slice is shown. Characters 6 and 7 are skipped, so a
                        // slice yyMMddWWHHmmss becomes "20yy-MM-dd HH:mm:ss".
                        if (getTime != null && getTime.length() == 14) {
                            String time = "20" + getTime.substring(0, 2) + "-" +
                                    getTime.substring(2, 4) + "-" + getTime.substring(4, 6) +
                                    " " + getTime.substring(8, 10) + ":" +
                                    getTime.substring(10, 12) + ":" + getTime.substring(12, 14);
                            tv_time.setText(time);
                        }
                        break;
                    case 11:
                        // Reveals bt_correct and asks the user to get online and press it. The
                        // code from correctTime (001, 002 or 003) is added to the end of the
                        // message.
                        bt_correct.setVisibility(View.VISIBLE);
                        CustomDialog.showAlertDialog(Y15TimeSetActivity.this,
                                "请打开网络、至网络好的地方，点击 "+ bt_correct.getText().toString()+ " 按钮，获取服务器时间-" + LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    case 61:
                        //显示进度条
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        //隐藏进度条
                        hideProgressDialog();
                        break;
                    case 80:
                        //显示警告
                        DialogUtils.showDialog(Y15TimeSetActivity.this, msg);
                        break;
                    case 90:
                        Toast.makeText(Y15TimeSetActivity.this, "" + YTModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15TimeSetActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };
}
