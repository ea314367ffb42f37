/*
 * Reads a data block from the controller when the screen opens, lets the user pick one of two
 * radio options, fetches a remedy plan from the server for that choice and, if the plan calls for
 * it, writes two derived values to the controller and restarts it. Button clicks and
 * pull-to-refresh post numbered messages to a worker HandlerThread: 0 runs prepare, 1 runs the
 * full read, fetch and write, 2 only fetches, and 3 only writes. The worker does the blocking I/O
 * and reports back to the main-thread handler with codes that update the text, buttons, progress
 * dialog, info dialog and toasts. The fields remark, bundle, msg_content and isNetError carry
 * state between steps, so message 2 relies on the bundle built by an earlier message 1, and
 * message 3 needs msg_content from a successful fetch.
 */
package com.fenvoto.mpua.adjust;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.model.https.HttpApi;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.RemedyModel;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;
import com.garrilin.view.dialog.DialogList;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;

public class Y15Level1Activity extends LocalY15Activity implements View.OnClickListener {
    private static final String TAG = "YT**Y15Level1Activity";
    /**
     * Both are parsed from the block read in prepare; only i48 is tested, for bit 8.
     */
    private int i48, fl;
    /**
     * Set when the token request in stepRead fails; getData checks it to decide whether to prompt
     * for the separate write step.
     */
    private boolean isNetError;
    /**
     * Becomes "1" or "2" from the radio selection; stays empty until a choice is made, and
     * stepRead refuses to run while it is empty.
     */
    private String remark = "";
    private Button bt_start, bt_sync, bt_set;
    private TextView tv_info;
    private LinearLayout ll_factory;
    private RadioGroup rg;

    /**
     * Runs on handlerThread's looper, so controller reads and writes, network calls and sleeps all
     * stay off the main thread.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    private List itemList3;
    private DialogList dialogList;
    /**
     * Plan text from the last successful getData; setParam only writes when it is non-empty.
     */
    private String msg_content;
    /**
     * Request parameters built by stepRead and reused when the sync button fetches again without
     * rebuilding them.
     */
    private Bundle bundle;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_level1;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Setup errors are logged and swallowed, so the screen still opens if a view lookup fails.
        try {
            initView();
            initListener();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner-clearing runnable is posted only after prepare returns, so the
                // spinner stays up for the whole read plus 100 ms.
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
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });

        initMore(new TCallback() {
            @Override
            public void click(View v) {
                disposeMore();
            }
        });

        try {
            initTitle(getString(R.string.level_factory));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }

        // childHandler is assigned here, so the thread must exist before the startup message below
        // is sent.
        initThread();
        // Message 0 makes the worker run prepare once when the screen opens.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        bt_start = findViewById(R.id.bt_start);
        bt_sync = findViewById(R.id.bt_sync);
        bt_set = findViewById(R.id.bt_set);
        ll_factory = findViewById(R.id.ll_factory);
        rg = findViewById(R.id.rg_f);
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15Level1Activity.class);
        context.startActivity(intent);
    }

    private void initListener() {
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                LogModel.i(TAG, "i," + i);
                switch (i) {
                    case R.id.rb_fb:
                        RecordLog.record(mContext, new RecordLog("Y15Level1A", "rg-FB", LOG_TAG));
                        remark = "1";
                        break;
                    case R.id.rb_02:
                        RecordLog.record(mContext, new RecordLog("Y15Level1A", "rg-02", LOG_TAG));
                        remark = "2";
                        break;
                }
            }
        });
        bt_start.setOnClickListener(this);
        bt_sync.setOnClickListener(this);
        bt_set.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // The cast holds only because the three buttons are the only views registered with this
        // listener.
        Button bt = ((Button) view);
        RecordLog.record(mContext, new RecordLog("Y15Level1A", bt.getText().toString(), LOG_TAG));
        switch (view.getId()) {
            case R.id.bt_start:
                tv_info.setText("");
                // The retry buttons are hidden before a new run and come back only through codes
                // 11 and 12.
                bt_sync.setVisibility(View.GONE);
                bt_set.setVisibility(View.GONE);
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_sync:
                LogCollect.collectLog(mContext, "0035", LOG_TAG, "作番对策手动同步");
                tv_info.setText("");
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            case R.id.bt_set:
                tv_info.setText("");
                childHandler.sendMessage(childHandler.obtainMessage(3));
                break;
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages that arrive after finish() are dropped, so no I/O starts for a closing
                // screen.
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            // The letter R, G or S is put in front of the wait text, so the
                            // progress dialog shows which step is running.
                            handler.sendMessage(handler.obtainMessage(61, "R" + getString(R.string.please_wait)));
                            stepRead();
                            break;
                        case 2:
                            handler.sendMessage(handler.obtainMessage(61, "G" + getString(R.string.please_wait)));
                            getData();
                            break;
                        case 3:
                            handler.sendMessage(handler.obtainMessage(61, "S" + getString(R.string.please_wait)));
                            setParam();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(62));
                }
                // Returning false passes the message on to the Handler's own handleMessage, which
                // does nothing for a plain Handler.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // quit() drops pending messages; a step that is already running finishes, and the
            // isFinishing checks keep it from touching the UI.
            handlerThread.quit();
        }
    }

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    // Sent when the token request fails: shows the hint and the sync button, so
                    // the fetch can be retried on its own.
                    case 11:
                        tv_info.setText(LogModel.getMsg(msg));
                        bt_sync.setVisibility(View.VISIBLE);
                        break;
                    // Sent after a fetch that follows a network error: shows the set button, so
                    // the write can be run on its own.
                    case 12:
                        tv_info.setText(LogModel.getMsg(msg));
                        bt_set.setVisibility(View.VISIBLE);
                        break;
                    // Sent by prepare when bit 8 of i48 is set; the option group is hidden, so no
                    // choice can be made.
                    case 21:
                        tv_info.setText("APS电梯，无需执行操作");
                        ll_factory.setVisibility(View.GONE);
                        break;
                    case 61:
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        // Both click handlers are empty, so the dialog only shows the message.
                        DialogInfo dialogInfo = new DialogInfo.Builder(mContext).setMessage(LogModel.getMsg(msg)).setPositive(getString(R.string.confirm)).setNegative(getString(R.string.cancel)).addClick(new DialogInfo.ClickListener() {
                            @Override
                            public void clickPositive(View v) {
                            }

                            @Override
                            public void clickNegative(View v) {
                            }
                        }).create();
                        dialogInfo.show();
                        dialogInfo.setSize(mContext);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
    };

    private void disposeMore() {
        try {
            // The item list is read on the calling thread; the dialog itself is built in the
            // posted runnable.
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any dialog that is still open is cancelled, so repeated taps on More don't
                    // stack dialogs.
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext).setMessage(getString(R.string.adjustment_y15)).setList(y15Dialog.getListItemA(0, itemList3)).setOnClickCallBack(new DialogList.ItemClick() {
                        @Override
                        public void click(String name) {
                            y15Dialog.jumpA(name);
                            if (dialogList != null) {
                                dialogList.cancel();
                            }
                            // Choosing an entry jumps to the chosen screen and closes this one.
                            Y15Level1Activity.this.finish();
                        }
                    }).create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes the screen instead of being passed to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on the worker thread, for message 0 and for a pull-to-refresh, never on the main
     * thread. The progress dialog is always closed in `finally`, even if the read fails.
     */
    private void prepare() {
        try {
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
            startRead(handler);
            // Reads a block of 0xc3 units at this address as a hex string; the fixed character
            // offsets below assume the reply is long enough, otherwise substring throws and the
            // catch shows a toast.
            String data0117 = Y15RW.readAddr(0x407120L, 0xc3);
            // Characters 86–89 are read as a 4-digit hex number, e.g. "0100" gives 256; characters
            // 68–69 give a 2-digit value.
            i48 = Integer.parseInt(data0117.substring(86, 90), 16);
            fl = Integer.parseInt(data0117.substring(68, 70), 16);
            if (Y15Model.isBitV1(i48, 8)) {
                handler.sendMessage(handler.obtainMessage(21));
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            // Read errors here are shown as a toast rather than the info dialog used by the worker
            // steps.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * 获取对策方案
     */
    private void stepRead() throws Exception {
        // Cleared first, so a network error from an earlier run doesn't trigger the write-step
        // prompt.
        isNetError = false;
        if (remark == null || remark.isEmpty()) {
            throw new Exception("请选择厂商重试");
        }

        String mfg = Y15Model.getNumY15();
        String ver = Y15Model.getU8(false).getString("name");
        LogModel.i(TAG, remark + "," + mfg + "," + ver);

        bundle = new Bundle();
        bundle.putString("mfg", mfg);
        bundle.putString("mpu_version", ver);
        bundle.putString("func", "F002");
        bundle.putString("remark", remark);
        try {
            // If the token request fails, the network error is recorded, the sync hint is shown
            // and the run stops before getData and setParam.
            HttpApi.getToken(mContext);
        } catch (Exception e) {
            isNetError = true;
            String msg = "请至网络好的地方," + "点击 " + bt_sync.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(11, msg));
            throw new Exception(msg);
        }
        // On the normal path, fetch and write run back to back; isNetError is false here, so
        // getData shows no extra prompt.
        getData();
        setParam();
    }

    private void getData() throws Exception {
        Bundle bundle2 = RemedyModel.getDataFunc(mContext,bundle);
        int code = bundle2.getInt("code");
        // A non-zero code becomes an exception carrying the server message and the code, which the
        // worker shows as an info dialog.
        if (code != 0) {
            String message = bundle2.getString("message");
            throw new Exception(message + getString(R.string.work_error1) + code);
        } else {
            msg_content = bundle2.getString("msg_content");
            // True only when this fetch comes after a failed token request in an earlier run; the
            // user is then told to press the set button.
            if (isNetError) {
                String msg = "请点击 " + bt_set.getText().toString() + " 按钮";
                handler.sendMessage(handler.obtainMessage(12, msg));
                handler.sendMessage(handler.obtainMessage(80, msg));
            }
        }
    }

    private void setParam() throws Exception {
        if (msg_content != null && !msg_content.isEmpty()) {
            startRead(handler);
            // The plan text is checked with the key "02" to decide whether the controller values
            // need to be written.
            boolean needRemedy = RemedyModel.checkRemedyFunc(mContext,msg_content, "02");
            if (needRemedy) {
                String data00 = Y15RW.readAddr(0x801100L, 2);
                // Characters 6–9 of the reply are read as hex and halved with integer division,
                // e.g. "0C81" is 3201, which gives 1600.
                int referenceValue = Integer.parseInt(data00.substring(6, 10), 16) / 2;
                // The value is padded to four upper-case hex digits (1600 becomes "0640"), and the
                // same address is written twice, first with prefix "8000" and then with "8001".
                Y15RW.writeAddr(0x407320L, 4, "8000" + String.format("%04X", referenceValue));
                Y15RW.writeAddr(0x407320L, 4, "8001" + String.format("%04X", referenceValue));
                handler.sendMessage(handler.obtainMessage(90, "电梯重启中"));
                // After the restart the code waits 200 ms and probes the controller; if the probe
                // fails, another 200 ms is added, so 400 or 600 ms pass before the data collection
                // below.
                Y15Model.restartMpu();
                Thread.sleep(200);
                try {
                    Y15Model.getNumY15();
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    Thread.sleep(200);
                }
                Thread.sleep(200);
                new Addr15API(mContext).collectBase("4", 0);
                handler.sendMessage(handler.obtainMessage(80, "厂商选择成功，请做阶高后确认电梯平层是否正常"));
            } else {
                // No write is needed, so only a hint is shown and the controller is not restarted.
                handler.sendMessage(handler.obtainMessage(80, "平层感应器参数正确，若仍存在平层不良\n请\n   ① 确认安装位置\n   ② 至平层微调页面"));
            }
        } else {
            // If there is no plan yet, the user is told to run the sync step first.
            throw new Exception("请点击 " + bt_sync.getText().toString() + " 按钮");
        }
    }
}
