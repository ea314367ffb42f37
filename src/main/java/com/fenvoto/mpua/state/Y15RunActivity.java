/*
 * Shows the travel record read from the device and reveals a reset button for user group "4". A
 * Timer started in initEvents reads the Mode01 block every 800 ms while ifrun is true, stores the
 * hex reply in BData1 and posts message 0. On the main thread, FunRunRecorder then slices that
 * reply at fixed offsets into the text fields. The initial read, the swipe refresh and the reset
 * each run on worker threads and clear ifrun while they use the device, so polling pauses. Errors
 * reach the handler as alert dialogs or toasts.
 */
package com.fenvoto.mpua.state;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y12Deal;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;

/**
 * 走行状态
 */

public class Y15RunActivity extends LocalY15Activity {

    //读走行资料
    private TextView etruntimeh;
    private TextView etruntimem;
    private TextView etruntimes;
    private TextView etruntimems;
    private TextView etruntimestart;
    private TextView etrunstoptime;
    private TextView etruntimeerr;
    private TextView etruntimeend;

    private TextView etrunlength;
    private TextView et10tcount;
    private TextView et15bcount;

    private Button bt_reset;

    /**
     * Gates the polling task. It starts true, is cleared during device sequences and on pause, and
     * is set again on resume and after each sequence.
     */
    private boolean ifrun = true;
    /**
     * Latest raw hex travel record; message 0 ignores it while it is empty.
     */
    private String BData1 = "";
    /**
     * Created and scheduled in initEvents, then cancelled and cleared in onDestroy.
     */
    private Timer timer;
    private DialogList dialogList;
    private List itemList3;

    @Override
    protected int getContentViewId() {
        return R.layout.y12_formrunt;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initSwipe();
            disposeTitle();
        } catch (Exception e) {
            // Setup errors are shown through the message 80 dialog.
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        timer = new Timer();
        // The first read runs after 1 s, then every 800 ms on the timer thread.
        timer.schedule(task, 1000, 800);
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);//设置下拉到最大距离
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread() {
                    @Override
                    public void run() {
                        // prepare pauses polling around startRead, off the main thread.
                        prepare();
                        //延时后停止刷新动画
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();

            }
        });
    }

    private void disposeTitle() {
        initTitle(getString(R.string.run));
        setTitle(null, this.handler);
        initMore(new TCallback() {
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
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                // Back in the title bar opens the status screen and closes this one, matching the
                // hardware back key.
                Y15StateActivity.jump(mContext);
                finish();
            }
        });
        new Thread() {
            @Override
            public void run() {
                super.run();
                prepare();
            }
        }.start();
    }

    /**
     * Polling is paused while startRead runs, so the timer does not read at the same time, and is
     * resumed afterwards.
     */
    private void prepare() {
        ifrun = false;
        startRead(handler);
        ifrun = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15StateActivity.jump(mContext);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /*菜单功能处理*/
    private void disposeMore() {
        try {
            // The list is loaded on the worker thread; the dialog is built inside handler.post
            // because views need the main thread.
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    // Entries use kind 2. A chosen entry is logged and opened, any open dialog is
                    // cancelled, and this screen closes.
                    dialogList = new DialogList.Builder(mContext).setMessage(getString(R.string.Status_15))
                            .setList(y15Dialog.getListItem(2, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    RecordLog.record(mContext, new RecordLog("Y15RunA", name, LOG_TAG));
                                    y15Dialog.jump(name);
                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }
                                    finish();
                                }
                            }).create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            // Failures here are only logged; no dialog is shown.
            LogModel.printEx("YT**Y15RunActivity", e);
        }
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15RunActivity.class);
        context.startActivity(intent);
    }

    private void initView() {
        //运行时间
        etruntimeh = (TextView) findViewById(R.id.y12runtimeh);
        etruntimem = (TextView) findViewById(R.id.y12runtimem);
        etruntimes = (TextView) findViewById(R.id.y12runtimes);
        etruntimems = (TextView) findViewById(R.id.y12runtimesx);

        etruntimestart = (TextView) findViewById(R.id.y12runtimestarte);
        etrunstoptime = (TextView) findViewById(R.id.y12runstoptimee);
        etruntimeerr = (TextView) findViewById(R.id.y12runtimeerre);
        etruntimeend = (TextView) findViewById(R.id.y12runtimeende);
        etrunlength = (TextView) findViewById(R.id.y12runlengthe);
        et10tcount = (TextView) findViewById(R.id.y12count10te);
        et15bcount = (TextView) findViewById(R.id.y12count15be);

        bt_reset = findViewById(R.id.bt_reset);
        bt_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is logged before the reset thread starts.
                RecordLog.record(mContext, new RecordLog("Y15RunA", bt_reset.getText().toString(), LOG_TAG));
                reset();
            }
        });
    }

    private void reset() {
        new Thread() {
            @Override
            public void run() {//行走资料复归
                super.run();
                // Polling pauses for the whole reset and is restored in finally, whatever the
                // outcome.
                ifrun = false;
                try {
                    startRead(handler);
                    // When Y15Model.isDeliver() is true, nothing is written and only a message 80
                    // dialog is shown.
                    if (Y15Model.isDeliver()) {
                        handler.sendMessage(handler.obtainMessage(80, "\u5df2\u4ea4\u8f66\u73b0\u573a\uff0c\u65e0\u6cd5\u590d\u5f52\u6e05\u96f6"));
                    } else {
                        // Four writes to one address, 100 ms apart. The length counts bytes at two
                        // hex characters each, so 10 matches the 20-character string and 6 matches
                        // the 12-character ones.
                        Y15RW.writeAddr(0x407190L, 10, "80000000000000000000");
                        Thread.sleep(100);
                        Y15RW.writeAddr(0x407190L, 6, "800100000000");
                        Thread.sleep(100);
                        Y15RW.writeAddr(0x407190L, 6, "800200000000");
                        Thread.sleep(100);
                        Y15RW.writeAddr(0x407190L, 6, "800300000000");

                        // Each completed clear is logged under code 0010 with the device number
                        // from Y15Model and the current time.
                        String mfg = Y15Model.getNumY15();
                        LogCollect.collect(Y15RunActivity.this, "0010", mfg, "\u8d70\u884c\u8d44\u6599\u6e05\u96f6 " +
                                TimeModel.getCurrentTime(10));

                        // Waits 1 s before posting the success dialog.
                        Thread.sleep(1000);
                        handler.sendMessage(handler.obtainMessage(80, "\u8d70\u884c\u8d44\u6599\u6e05\u96f6\u6210\u529f"));
                    }
                } catch (Exception e) {
                    // If a read or write fails, an alert is shown and the success message is not
                    // sent.
                    handler.sendMessage(handler.obtainMessage(9, e.toString()));
                } finally {
                    ifrun = true;
                }
            }
        }.start();
    }

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after finish() are dropped.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 0://行走数据
                        if (BData1.length() != 0) {
                            FunRunRecorder(BData1);
                        }
                        break;
                    case 9:
                        // Removes the exception class prefix, so only the message text appears in
                        // the alert.
                        new AlertDialog.Builder(Y15RunActivity.this).setTitle(R.string.info_tip)
                                .setMessage(msg.obj.toString().replaceAll("java.lang.Exception:", "").trim())
                                .setPositiveButton(R.string.OK, new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                        break;
                    case 80:
                        // Message 80 is shown as a dialog through DialogUtils.
                        DialogUtils.showDialog(Y15RunActivity.this, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(Y15RunActivity.this, msg);
                        break;
                }
            } catch (Exception e) {
                // Handling errors are logged and also shown as a toast through message 90.
                LogModel.printEx("YT**Y15RunActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    //(1)行走记录仪
    private void FunRunRecorder(String BData) {
        // Offsets are character positions in the hex reply, with fields placed back to back. The
        // three date fields and the total time at 22, 38, 54 and 70 are 16 characters each
        // (22+16=38). The length and the two counters at 86, 94 and 102 are 8 characters each.
        etruntimestart.setText(Y12Deal.GetDateTime(BData, 22, 16));
        etrunstoptime.setText(Y12Deal.GetDateTime(BData, 38, 16));
        etruntimeerr.setText(Y12Deal.GetTotalTime(BData, 54, 16));
        etruntimeend.setText(Y12Deal.GetDateTime(BData, 70, 16));

        // The length value is shown with an mm suffix.
        etrunlength.setText(Y12Deal.S2LongS(BData, 86, 8) + "mm");
        et10tcount.setText(Y12Deal.S2LongS(BData, 94, 8));
        et15bcount.setText(Y12Deal.S2LongS(BData, 102, 8));

        // The run time occupies characters 6 to 19: 8 for hours, then 2 each for minutes, seconds
        // and the last field.
        etruntimeh.setText(Y12Deal.S2LongS(BData, 6, 8));
        etruntimem.setText(Y12Deal.S2LongS(BData, 14, 2));
        etruntimes.setText(Y12Deal.S2LongS(BData, 16, 2));
        etruntimems.setText(Y12Deal.S2LongS(BData, 18, 2));
    }

    //定时读取数据
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                // While paused, the read is skipped, but the timer keeps firing every 800 ms.
                if (ifrun) {
                    BData1 = Y15RW.readAddr(Y15INFO.Mode01.AddrR, Y15INFO.Mode01.LenR);
                    Message msg = handler.obtainMessage(0, "flush");
                    handler.sendMessage(msg);
                }
            } catch (Exception err) {
                // A read failure stops polling until the next resume or the end of another
                // sequence.
                ifrun = false;
                handler.sendMessage(handler.obtainMessage(9, err.toString()));
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Polling is cleared before the timer is cancelled.
        ifrun = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Polling resumes on each return to the screen. The reset button is made visible only for
        // group "4", and nothing here hides it again.
        ifrun = true;
        super.onResume();

        SharedUser user = new SharedUser(mContext);
        String group = user.getGroup();
        try {
            if ("4".equals(group)) {
                bt_reset.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while the screen is not in the foreground.
        ifrun = false;
    }
}
