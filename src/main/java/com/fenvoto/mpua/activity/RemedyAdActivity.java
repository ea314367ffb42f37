/*
 * Runs a parameter remedy on a connected device from an Android screen. Work is split between two
 * handlers: the main-thread `handler` only updates views and dialogs, and `childHandler` on a
 * HandlerThread does blocking device reads, data sync and the remedy itself. At start the worker
 * runs prepare to report unmet preconditions. The button queues message 11, which runs
 * remedyParameter; its success path restarts the device in reset and ends by returning RESULT_OK
 * with a remedyFlag extra. A Timer ticking every 100 ms shares isRetry, timerTag and timerRetry
 * with the worker to move a simulated progress value and to report a timeout while no real
 * progress arrives.
 */
package com.fenvoto.mpua.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.https.HttpApi;
import com.fenvoto.model.https.UpApi2;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.RemedyModel;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.model.VersionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CircleProgressBar;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTInstance;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.YTModel;

/**
 * Gets its layout and setup hooks (getContentViewId, initViews, initEvents) from LocalY15Activity,
 * and acts as click listener only for the remedy button.
 */
public class RemedyAdActivity extends LocalY15Activity implements View.OnClickListener {
    private Button bt_make;
    private TextView tv_info, tv_show;
    private CircleProgressBar circle_pb;
    private LinearLayout ll_pb;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_remedy_auto;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
        initSwipe();
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initBack(new TCallback() {
            @Override
            public void click(View view) {
                finish();
            }
        });
        initMore(new TCallback() {
            @Override
            public void click(View view) {
                disposeMore(mContext);
            }
        });
        // Title setup failures are logged and swallowed, so data setup, the worker thread and the
        // first device read below still run.
        try {
            initTitle(getString(R.string.param_remedy));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyAdActivity", e);
        }
        initData();
        // childHandler is null until initThread runs, so it must come before the next line; the
        // what=1 message then runs prepare on the worker.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    private DialogList dialogList;

    /**
     * Builds the overflow menu on the main thread and cancels any earlier dialog first, so
     * repeated taps leave only one open. Its single entry, data sync, queues message 12 on the
     * worker, which runs getRemedyData and then cancels this dialog.
     */
    private void disposeMore(final Context context) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    List<String> list = new ArrayList<>();
                    list.add(getString(R.string.data_sync));
                    dialogList = new DialogList.Builder(context)
                            .setMessage(getString(R.string.param_remedy))
                            .setList(list)
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String data) {
                                    RecordLog.record(mContext, new RecordLog("RemedyAdA", data, LOG_TAG));
                                    if (getString(R.string.data_sync).equals(data)) {
                                        childHandler.sendMessage(childHandler.obtainMessage(12));
                                    }
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(context);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyAdActivity", e);
        }
    }

    private void initView() {
        bt_make = findViewById(R.id.bt_make);
        tv_info = findViewById(R.id.tv_info);
        tv_show = findViewById(R.id.tv_show);
        circle_pb = findViewById(R.id.circle_pb);
        // With max 100 the ring shows ticker stage 1 as 0–4 and stage 2 as 35–64, plus whatever
        // values RemedyModel reports through onProgress.
        circle_pb.setMax(100);
        ll_pb = findViewById(R.id.ll_pb);
    }

    private void initListener() {
        // Chip type 0x20 shows only the e-stop hint; any other chip type also gets the DIP SW1
        // hint, matching the checks in prepare.
        if (MyApplication.getInstance().getChipType() == 0x20) {
            tv_info.setText(getString(R.string.estop_confirm));
        } else {
            tv_info.setText(getString(R.string.estop_confirm) + "\n" + getString(R.string.dip_sw1_on));
        }
        bt_make.setOnClickListener(this);
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare does blocking device reads, so the swipe refresh runs it on the worker
                // looper. Only the indicator reset is posted back to the main thread.
                childHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        prepare();
                        // prepare catches its own exceptions, so this indicator reset is reached
                        // even when the device read fails.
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

    private HandlerThread handlerThread;
    private Handler childHandler;

    /**
     * Every job on this looper runs one after another, so a refresh, a remedy and a sync never
     * overlap on the worker. An exception leaves the loop running and is shown as a toast through
     * main message 90.
     */
    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 1://进入
                            prepare();
                            break;
                        case 11://正常修复
                            // isFirst is re-armed on each user-started run, so a failing remedy
                            // can trigger at most one automatic download and retry.
                            isFirst = true;
                            remedyParameter();
                            break;
                        case 12://同步数据
                            getRemedyData();
                            if (dialogList != null) {
                                dialogList.cancel();
                            }
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**RemedyAdActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets Handler.handleMessage run as well; it is not overridden on
                // this handler, so nothing more happens.
                return false;
            }
        });
    }

    /**
     * Builds one status text that starts with the remedy title, adds the e-stop hint when isEStop
     * is false, and adds the SW1 hint when the chip type is not 0x20 and isSW1 is false. For
     * example, a chip other than 0x20 with e-stop set and SW1 off gets the title plus the SW1
     * line. It also saves the mfg number and U8 name as version data.
     */
    private void prepare() {
        try {
            startRead(handler);
            String mfg_no = Y15Model.getNumY15();
            final StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.param_remedy));
            if (!Y15Model.isEStop()) {
                sb.append("\n");
                sb.append(getString(R.string.estop_confirm));
            }
            if (MyApplication.getInstance().getChipType() != 0x20 && !Y15Model.isSW1()) {
                sb.append("\n");
                sb.append(getString(R.string.dip_sw1_on));
            }
            final String u8Name = Y15Model.getU8(false).getString("name");
            //存块版本
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg_no);
            bundle.putString("version_code", u8Name);
            bundle.putString("chip_name", "MPUA/U8");
            VersionModel.saveVersionData(mContext, bundle);
            // tv_show may only be touched on the main thread, so the label update is posted there
            // from the worker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tv_show.setText(u8Name);
                }
            });
            // Message 80 is sent even when no hint was added; the dialog then shows only the
            // title.
            handler.sendMessage(handler.obtainMessage(80, sb.toString()));
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyAdActivity", e);
        }
    }

    /**
     * Syncs data on the worker. It shows a progress dialog, uploads the burn_result table with a
     * fresh token, waits, then downloads content into the local database. The inner finally closes
     * the DB link even if the download throws, and the outer finally always posts 62 to hide the
     * dialog. Exceptions still reach the caller.
     */
    private void getRemedyData() throws Exception {
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.data_sync)));
        try {
            LogModel.i("YT**RemedyAdActivity", "getRemedyData");
            String[] tab1 = new String[]{"burn_result"};
            String token = HttpApi.getToken(mContext);
            UpApi2.upData(mContext, token, tab1);
            // Fixed 2 s pause between upload and download; the worker is blocked for the whole
            // pause.
            TimeUnit.MILLISECONDS.sleep(2000);
            try {
                SQLiteDatabase sqLiteDatabase = DnHelper.getDBHelper(mContext).openLink();
                Addr15API.downloadContent(sqLiteDatabase);
            } finally {
                DnHelper.getDBHelper(mContext).closeLink();
            }
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private String tab;

    private void initData() {
        // tab is null when the extra is absent. It is passed unchanged to every RemedyModel call
        // and shown as a toast.
        tab = getIntent().getStringExtra("tab");
        LogModel.i("YT**RemedyAdActivity", "tab," + tab);
        timer = new Timer();
        // Starts the progress ticker after 1 s with a 100 ms period. It does nothing until isRetry
        // is set, and keeps running until onDestroy cancels it.
        timer.schedule(task, 1000, 100);
        handler.sendMessage(handler.obtainMessage(90, tab));
    }

    //正常修复按钮点击
    @Override
    public void onClick(View v) {
        // Only the remedy button is handled; the work is queued on the worker so the click returns
        // at once.
        switch (v.getId()) {
            case R.id.bt_make:
                RecordLog.record(mContext, new RecordLog("RemedyAdA", bt_make.getText().toString(), LOG_TAG));
                childHandler.sendMessage(childHandler.obtainMessage(11));
                break;
        }
    }

    private boolean remedyFlag = false;

    /**
     * Runs on the worker. If e-stop or SW1 is not set, it shows message 3, whose confirm button
     * queues message 11 again, so the user can fix the device and retry. Otherwise it arms ticker
     * stage 1 and calls remedyStandard, whose callbacks drive the rest of the run.
     */
    private void remedyParameter() {
        LogModel.i("YT**RemedyAdActivity", "remedyParameter");
        try {
            // The shared counter is decremented only when it is above zero; any exception here is
            // logged and the remedy continues.
            if (YTInstance.getInstance().atomicInteger.get() > 0) {
                YTInstance.getInstance().atomicInteger.decrementAndGet();
            }
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyAdActivity", e);
        }
        try {
            Y15RW.initReadY15();
            Y15Model.getNumY15();
            if (!Y15Model.isEStop()) {
                handler.sendMessage(handler.obtainMessage(3, getString(R.string.estop_confirm)));
                return;
            }
            if (!Y15Model.isSW1()) {
                handler.sendMessage(handler.obtainMessage(3, getString(R.string.dip_sw1_on)));
                return;
            }
            // Shows the ring at 0 and starts ticker stage 1 from timerRetry 0; the first
            // onProgress call disarms it.
            handler.sendMessage(handler.obtainMessage(63, 0));
            isRetry = true;
            timerRetry = 0;
            timerTag = 1;
            Thread.sleep(10);
            final String mfg = Y15Model.getNumY15();
            Thread.sleep(10);
            sb = new StringBuilder();
            handler.sendMessage(handler.obtainMessage(88, "remedy"));
            LogModel.i("YT**RemedyAdActivity", "002");
            RemedyModel.remedyStandard(mContext, mfg, tab, new RemedyModel.RMCallBack() {
                @Override
                public void onResult(int tag, String data) {
                    try {
                        LogModel.i("YT**RemedyAdActivity", "tag," + tag);
                        switch (tag) {
                            // Any returned data is kept in sb for the failure log written in
                            // reset. remedyFlag is set only if reset returns without throwing, and
                            // message 1 then shows the success dialog.
                            case 1://参数一致化成功
                                if (!data.isEmpty()) {
                                    sb.append(data);
                                    LogModel.i("YT**RemedyAdActivity", "参数一致化," + data);
                                }
                                LogCollect.collectLog(mContext, "0015", mfg, "2 参数一致化");
                                reset(RemedyAdActivity.this);
                                remedyFlag = true;
                                handler.sendMessage(handler.obtainMessage(1));
                                break;
                            case -10:
                                handler.sendMessage(handler.obtainMessage(80, data));
                                break;
                            // Empty data is ignored. Otherwise, on the first failure of a
                            // user-started run with a network connection, it downloads fresh data
                            // and reruns remedyParameter nested in this callback. isFirst is
                            // cleared first, so a second failure goes to message 80 instead of
                            // looping.
                            case -1://错误
                                if (data.isEmpty()) {

                                } else {
                                    LogModel.i("YT**RemedyAdActivity", "isFirst," + isFirst);
                                    if (isFirst && YTModel.isNetWorkConnected(mContext)) {
                                        LogModel.i("YT**RemedyAdActivity", "auto download");
                                        handler.sendMessage(handler.obtainMessage(90, data));
                                        isFirst = false;
                                        getRemedyData();
                                        remedyParameter();
                                    } else {
                                        handler.sendMessage(handler.obtainMessage(80, data));
                                    }
                                }
                                break;
                            case -2://错误
                                // Prefixes the retry_later text to whatever detail the model
                                // returned.
                                handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_later) + "\n" + data));
                                break;
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**RemedyAdActivity", e);
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    }
                }

                @Override
                public void onProgress(int tag, int progress) {
                    // Real progress disarms the ticker, so its simulated steps stop overwriting
                    // the ring and no timeout is reported.
                    isRetry = false;
                    timerTag = 0;
                    handler.sendMessage(handler.obtainMessage(63, progress));
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyAdActivity", e);
            LogCollect.collectLog(mContext, "0015", LOG_TAG, LogModel.getError(e));
            // On failure, message 11 makes the button visible again and shows the error, naming
            // the button to tap for a retry.
            handler.sendMessage(handler.obtainMessage(11, "失败了，请点击" + bt_make.getText().toString() + "按钮重试\n" + e.toString()));
        }
    }

    /**
     * Restarts the device and checks that it came back. It arms ticker stage 2, restarts, waits 2
     * s more on chip 0x20, then reads the number twice. A '*' in the first read throws
     * retry_later; the caller shows that through message 80, and remedyFlag stays unset.
     */
    private void reset(final Context context) throws Exception {
        handler.sendMessage(handler.obtainMessage(90, "电梯重启中"));
        isRetry = true;
        timerRetry = 0;
        timerTag = 2;
        Y15Model.restartMpu();
        if (MyApplication.getInstance().getChipType() == 0x20) {
            TimeUnit.SECONDS.sleep(2);
        }
        //重启后读取作番号，含*表示读取不正确
        String mfg_no = Y15Model.getNumY15();
        LogModel.i("YT**RemedyAdActivity", "参数一致化重启后作番号读取：," + mfg_no);
        if (mfg_no.contains("*")) {
            throw new Exception(getString(R.string.retry_later));
        }
        //再次读取作番号
        mfg_no = Y15Model.getNumY15();
        LogModel.i("YT**RemedyAdActivity", "参数一致化重启后作番号读取2：," + mfg_no);
        Thread.sleep(1000);
        new Addr15API(context).collectBase("4", 0);
        LogModel.i("YT**RemedyAdActivity", "参数一致化重启后参数读取完毕：," + mfg_no);
        // Reads one unit at this address and keeps characters 6 and 7 of the result for the
        // failure log; a result shorter than eight characters makes substring throw.
        String acd = Y15RW.readAddr(0x40712FL, 1);
        acd = acd.substring(6, 8);
        LogModel.i("YT**RemedyAdActivity", "参数一致化重启后参数读取ACD：," + acd);
        final String finalMfg_no = mfg_no;
        final String finalAcd = acd;
        // The result here is only logged. Tag 1 logs success; tag 2 logs the sb text, any returned
        // data and the acd value. Neither tag changes remedyFlag or the flow.
        RemedyModel.remedyResult(context, mfg_no, tab, new RemedyModel.RMCallBack() {
            @Override
            public void onResult(int tag, String data) {
                switch (tag) {
                    case 1://参数一致化true
                        LogCollect.collectLog(context, "0016", finalMfg_no, "参数一致化,true");
                        break;
                    case 2://参数一致化false
                        LogModel.i("YT**RemedyAdActivity", "参数一致化,false," + data);
                        LogCollect.collectLog(context, "0016", finalMfg_no, "参数一致化,false");
                        LogCollect.collectLog(context, "0016", finalMfg_no, "01," + sb.toString());
                        LogModel.i("YT**RemedyAdActivity", "data:" + data);
                        if (data != null && !data.isEmpty()) {
                            LogCollect.collectLog(context, "0016", finalMfg_no, "02," + data);
                        }
                        LogCollect.collectLog(context, "0016", finalMfg_no, "03,acd," + finalAcd);
                        break;
                }
            }

            @Override
            public void onProgress(int tag, int progress) {
                isRetry = false;
                timerTag = 0;
                handler.sendMessage(handler.obtainMessage(63, progress));
            }
        });
        LogCollect.collectLog(context, "0015", mfg_no, "3 参数一致化");
        // remedyDelete runs once remedyResult returns, whatever result tag was reported.
        RemedyModel.remedyDelete(context, mfg_no, tab);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        isRetry = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private boolean isRetry = false;
    private int timerRetry = 0, timerTag = 0;
    /**
     * Runs on the Timer thread every 100 ms. Stage 1 covers the wait for the first real progress;
     * stage 2 covers the device restart. Each stage ends by setting timerTag to 0 and sending a
     * timeout through message 11.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            if (isRetry) {
                if (timerTag == 1) {
                    timerRetry++;
                    // Stage 1: step = timerRetry*5/100, which rises by one every 20 ticks (2 s)
                    // and reaches 5 after 100 ticks (10 s). For example, timerRetry 47 gives 2.35,
                    // truncated to 2.
                    int step = (int) (timerRetry * 1.0F / 100 * 5);
                    if (step < 5) {
                        handler.sendMessage(handler.obtainMessage(63, step));
                    } else {
                        timerTag = 0;
                        handler.sendMessage(handler.obtainMessage(11, "失败了，请点击" + bt_make.getText().toString() + "按钮重试(-t1)"));
                    }
                } else if (timerTag == 2) {
                    timerRetry++;
                    int step;
                    if (MyApplication.getInstance().getChipType() == 0x20) {
                        // Stage 2 maps restart time onto 35–64. Chip 0x20 takes 500 ticks (50 s)
                        // to reach 65; other chips take 300 ticks (30 s). For example, 150 ticks
                        // on another chip gives 35 + 15 = 50.
                        step = 35 + (int) (timerRetry * 1.0F / 500 * 30);
                    } else {
                        step = 35 + (int) (timerRetry * 1.0F / 300 * 30);
                    }
                    if (step < 65) {
                        handler.sendMessage(handler.obtainMessage(63, step));
                    } else {
                        timerTag = 0;
                        handler.sendMessage(handler.obtainMessage(11, "失败了，请点击" + bt_make.getText().toString() + "按钮重试(-t2)"));
                    }
                }
            }
        }
    };
    /**
     * Collects data from a successful remedyStandard call. It is recreated for each run and
     * written to the failure log in reset.
     */
    private StringBuilder sb;

    /**
     * Volatile because it is set on click-driven worker runs and read inside the remedy callback.
     */
    private volatile boolean isFirst = false;
    private Timer timer;

    /**
     * Main-thread sink for every message code. Messages that arrive after finish() are dropped,
     * and UI exceptions are logged instead of crashing the screen.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 1:
                        CustomDialog.showAlertDialog(mContext, bt_make.getText().toString() + getString(R.string.successfully), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {

                            @Override
                            public void clickPositive() {
                                Intent intent = new Intent();
                                // Message 1 is only sent after reset succeeds, so the extra
                                // carries true here.
                                intent.putExtra("remedyFlag", remedyFlag);
                                setResult(RESULT_OK, intent);
                                LogCollect.collectLog(mContext, "0015", LOG_TAG, "RESULT_OK 0");
                                finish();
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case 2:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 3:
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {

                            @Override
                            public void clickPositive() {
                                RecordLog.record(mContext, new RecordLog("RemedyAdA", getString(R.string.confirm), LOG_TAG));
                                // Confirming a precondition hint queues a fresh remedy run, which
                                // checks e-stop and SW1 again.
                                childHandler.sendMessage(childHandler.obtainMessage(11));
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case 11:
                        bt_make.setVisibility(View.VISIBLE);
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 61:
                        showProgressDialog(msg.obj.toString() + "\n" + getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 63:
                        ll_pb.setVisibility(View.VISIBLE);
                        // A new formatter is set on every update and renders the value against the
                        // max, for example 40/100.
                        circle_pb.setProgressFormatter(new CircleProgressBar.ProgressFormatter() {
                            @Override
                            public CharSequence format(int progress, int max) {
                                return progress + "/" + max;
                            }
                        });
                        // obj is an Integer from the worker or the ticker; its string form is
                        // parsed back to an int.
                        circle_pb.setProgress(Integer.parseInt(msg.obj.toString()));
                        break;
                    case 64:
                        ll_pb.setVisibility(View.INVISIBLE);
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**RemedyAdActivity", e);
            }
        }
    };
}
