/*
 * Shows a live current and voltage reading and lets the user trigger a fresh read. A Timer thread
 * polls the Mode15 read block every 100 ms while the shared ifRun flag is true, stores the hex
 * reply in BData and posts message 0. The main-thread handler then parses that reply in showVI and
 * fills the two fields. The initial read, the swipe refresh and the read button each run on worker
 * threads and clear ifRun around their device access, so polling pauses meanwhile. Errors from all
 * of them go to the handler as message 9 alerts.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Messages;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * 中层电流和中层电压
 */
public class Y15MidVIActivity extends LocalY15Activity {

    private EditText circuit;
    private EditText voltage;
    private TextView message;
    private Button bt_read;//读取按钮
    /**
     * Created with the activity, scheduled in initViews, and cancelled and cleared in onDestroy.
     */
    Timer timer = new Timer();
    /**
     * Gates the polling task: false while another sequence runs or after resume and pause, true
     * once a read sequence ends. It is written from worker threads, the timer thread and the main
     * thread.
     */
    boolean ifRun = false;
    /**
     * Latest raw hex reply from the poll; it stays empty until the first read, and message 0 skips
     * parsing while it is empty.
     */
    String BData = "";//返回数据
    private DialogList dialogList;
    /**
     * Menu items loaded on a worker thread in disposeMore and then handed to the dialog builder on
     * the main thread.
     */
    private List itemList3;

    @Override
    protected int getContentViewId() {
        return R.layout.y12_formvi;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initSwipe();
            disposeTitle();
            // The first poll runs after 1 s, then every 100 ms on the Timer's own thread; the task
            // reads only when ifRun is true.
            timer.schedule(task, 1000, 100);
        } catch (Exception e) {
            // A setup failure is shown as the message 9 alert instead of propagating.
            handler.sendMessage(handler.obtainMessage(9, e.toString()));
        }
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
                        // Polling is paused while startRead runs, so the timer thread does not
                        // read at the same time, and is resumed afterwards.
                        ifRun = false;
                        startRead(handler);
                        ifRun = true;
                        //延时后停止刷新动画
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs through the main-thread handler because the refresh view
                                // may only be changed on the UI thread.
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }

    private void disposeTitle() {
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                // Runs on a worker thread because disposeMore loads the item list before posting
                // the dialog to the main thread.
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
                // Back in the title bar opens the status screen and closes this one, the same as
                // the hardware back key.
                Y15StateActivity.jump(mContext);
                finish();
            }
        });
        initTitle(getString(R.string.mid_floor_electricity));
        setTitle(null, this.handler);
        // Initial read when the screen opens, using the same pause-read-resume steps as the swipe
        // refresh.
        new Thread() {
            @Override
            public void run() {
                super.run();
                ifRun = false;
                startRead(handler);
                ifRun = true;
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default back handling does not also run.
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
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancels the dialog from an earlier tap, so repeated taps do not stack
                    // dialogs.
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    // Entries are built with kind 3 through Y15Dialog.getListItem. A chosen entry
                    // is logged and opened through y15Dialog.jump, and then this screen closes.
                    dialogList = new DialogList.Builder(mContext).setMessage(getString(R.string.Status_15))
                            .setList(y15Dialog.getListItem(3, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    RecordLog.record(mContext, new RecordLog("Y15MidVIA", name, LOG_TAG));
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
            LogModel.printEx("YT**Y15MidVIActivity", e);
        }
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15MidVIActivity.class);
        context.startActivity(intent);
    }

    private void initView() {
        circuit = (EditText) findViewById(R.id.y12circuite);
        voltage = (EditText) findViewById(R.id.y12voltagee);
        bt_read = findViewById(R.id.bt_read);//读取按钮
        message = findViewById(R.id.message);//提示文字
        message.setText("");//清空
        bt_read.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RecordLog.record(mContext, new RecordLog("Y15MidVIA", bt_read.getText().toString(),
                        LOG_TAG));
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // Message 10 stops polling and restyles the button before the write.
                        // Message 11 from finally resumes polling and restores the button, even
                        // when the write failed.
                        handler.sendMessage(handler.obtainMessage(10));
                        try {
                            // The write target depends on the chip type: type 32 uses a fixed
                            // address with length 2, and any other type uses the Mode15 write
                            // block.
                            if (MyApplication.getInstance().getChipType() == 32) {
                                Y15RW.writeAddr(0x2001CA50L, 2, "8001");
                            } else {
                                Y15RW.writeAddr(Y15INFO.Mode15.AddrW, Y15INFO.Mode15.LenW, "8001");
                            }
                        } catch (Exception e) {
                            // Message 11 from finally is queued after this message 9, so ifRun is
                            // set back to true after the alert is queued.
                            ifRun = false;
                            handler.sendMessage(handler.obtainMessage(9, e.toString()));
                        } finally {
                            handler.sendMessage(handler.obtainMessage(11));
                        }
                    }
                }.start();

            }
        });
    }

    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                // While paused, the device read is skipped, but the timer keeps firing every 100
                // ms.
                if (ifRun) {
                    BData = Y15RW.readAddr(Y15INFO.Mode15.AddrR, Y15INFO.Mode15.LenR);
                    handler.sendMessage(handler.obtainMessage(0, "flush"));
                }
            } catch (Exception err) {
                // A read failure stops polling and shows the error; polling resumes only when a
                // later sequence sets ifRun again.
                ifRun = false;
                handler.sendMessage(handler.obtainMessage(9, err.toString()));
            }
        }
    };

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after finish() are dropped, so nothing is shown on a closing
            // activity.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 0://显示电流电压
                        if (BData.length() != 0) {
                            showVI(BData);
                        }
                        break;
                    case 9:
                        // Removes the exception class prefix, so only the message text appears in
                        // the alert.
                        new AlertDialog.Builder(Y15MidVIActivity.this).setTitle(getString(R.string.info_tip)).setMessage(
                                msg.obj.toString().replaceAll("java.lang.Exception:", "").trim()).setPositiveButton(getString(R.string.OK),
                                new AlertDialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                        break;
                    case 10://点击读取开始
                        ifRun = false;
                        StyleUtils.changeButton(bt_read, 10);
                        break;
                    case 11://点击读取完成
                        ifRun = true;
                        StyleUtils.changeButton(bt_read, 11);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                // An error while handling a message is reported as a toast through message 90.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    private void showVI(String BData) {
        try {
            String i_value, v_value;
            long i_temp, v_temp;
            // Characters 10 to 13 of the hex reply hold the current as a 16-bit value. Values
            // above 32767 are negative in two's complement and are shown by magnitude only: FF38
            // is 65336, so 65536-65336=200, which is shown as 2.00.
            i_temp = Long.parseLong(BData.substring(10, 14), 16);
            if (i_temp > 32767) {
                i_value = getValue(((65536 - i_temp) + ""), 2);
            } else {
                i_value = getValue(String.valueOf(i_temp), 2);
            }
            // Characters 14 to 17 hold the voltage in tenths; for example, 0898 is 2200, which is
            // shown as 220.0.
            v_temp = Long.parseLong(BData.substring(14, 18), 16);
            v_value = getValue(String.valueOf(v_temp), 1);
            message.setText("");
            // Characters 6 to 9 choose the status text: FFFF selects one message and any other
            // value selects the other.
            if (BData.substring(6, 10).equals("FFFF")) {
                message.setText(Messages.getString("FormVI.11"));
            } else {
                message.setText(Messages.getString("FormVI.12"));
            }
            circuit.setText(i_value + " A");
            voltage.setText(v_value + " V");
        } catch (Exception e) {
            // A reply that is too short makes substring throw, and that error ends up as the
            // message 9 alert.
            handler.sendMessage(handler.obtainMessage(9, e.toString()));
        }
    }

    @Override
    public void onResume() {
        // Polling stops on resume and restarts only when a read sequence or the read button
        // completes.
        ifRun = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        ifRun = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The reference is cleared after cancelling, so a later destroy skips the cancel.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        ifRun = false;
        super.onDestroy();
    }

    /**
     * Turns a decimal count string into a scaled reading. Type 1 divides by 10 and keeps one
     * decimal, type 2 divides by 100 and keeps two, both rounded half up; any other type returns
     * an empty string. For example, "1234" with type 2 gives 12.34.
     */
    private String getValue(String value, int type) {
        String fl = "";
        if (type == 1) {//电压
            double d = Double.parseDouble(value) / 10;
            BigDecimal bg = new BigDecimal(d);
            fl = String.valueOf(bg.setScale(1, RoundingMode.HALF_UP));
        } else if (type == 2) {//电流
            double d = Double.parseDouble(value) / 100;
            BigDecimal bg = new BigDecimal(d);
            fl = String.valueOf(bg.setScale(2, RoundingMode.HALF_UP));
        }
        return fl;
    }
}
