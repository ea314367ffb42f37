/*
 * Reads a device's fire-control setting and lets the user apply a server-supplied remedy to it. UI
 * clicks post numbered messages to childHandler, which runs on a background HandlerThread. The
 * blocking device reads and network calls run there and report back through numbered messages to
 * the main-thread handler. That handler shows progress, dialogs and toasts, and reveals the sync
 * and set buttons. The three steps share bundle, msg_content and isNetError, so disposeFire must
 * fill bundle before getData runs, and getData must fill msg_content before setParam runs. A Timer
 * polls one device address each second while isStop is false.
 */
package com.fenvoto.mpua.state;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;

public class Y15FireActivity extends LocalY15Activity implements View.OnClickListener {
    private TextView tv_info;
    private Button bt_start;
    private Button bt_sync;
    private Button bt_set;
    private DialogInfo dialog;
    private HandlerThread thread;
    private Handler childHandler;
    /**
     * True while a background step runs, and also after onPause, onDestroy or a failed poll. The
     * timer task skips its read while this is true, and each step's finally block sets it back to
     * false.
     */
    private boolean isStop = false;
    private CheckBox cb_fire;
    /**
     * Mirrors the checkbox; the bt_start confirmation queues the fire routine only when this is
     * true.
     */
    private boolean isFire;
    /**
     * Built by disposeFire with mfg, mpu_version, remark and func, then handed to
     * RemedyModel.getDataFunc by getData.
     */
    private Bundle bundle;
    private DialogList dialogList;
    private List itemList3;
    /**
     * Payload returned by a successful getData; setParam refuses to run while it is null or empty.
     */
    private String msg_content;
    private Timer timer;
    private String rData;
    /**
     * Set only when the token fetch in disposeFire fails, and nothing here clears it, so every
     * later successful sync also prompts for the set button.
     */
    private boolean isNetError;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_fire;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            // initView must run before initListener, which uses cb_fire. initThread must succeed
            // before initEvents posts to childHandler; otherwise the try block in initEvents
            // catches the failure.
            initView();
            initListener();
            initThread();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**Y15FireActivity", e);
        }
    }

    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // Sets the spinner's resting offset to 400 pixels from the top, with scaling enabled.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare blocks on device reads, so it runs on childHandler, queued behind any
                // running step. The spinner is cleared 100 ms after prepare returns.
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
        try {
            disposeTitle();
            // Message 0 runs prepare on the background thread, giving the first device read when
            // the screen opens.
            childHandler.sendMessage(childHandler.obtainMessage(0));
        } catch (Exception e) {
            LogModel.printEx("YT**Y15FireActivity", e);
        }
        timer = new Timer();
        // Polling starts 2000 ms later and repeats every 1000 ms on the Timer's own thread,
        // separate from childHandler.
        timer.schedule(task, 2000, 1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns explicitly to Y15StateActivity and finishes this screen, matching the title
        // bar's back action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15StateActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15FireActivity.class);
        context.startActivity(intent);
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        bt_start = findViewById(R.id.bt_start);
        bt_sync = findViewById(R.id.bt_sync);
        bt_set = findViewById(R.id.bt_set);
        cb_fire = findViewById(R.id.cb_fire);

        bt_start.setOnClickListener(this);
        bt_sync.setOnClickListener(this);
        bt_set.setOnClickListener(this);
    }

    private void disposeTitle() {
        initBack(new LocalY15Activity.TCallback() {
            @Override
            public void click(View v) {
                Y15StateActivity.jump(mContext);
                finish();
            }
        });

        initMore(new LocalY15Activity.TCallback() {
            @Override
            public void click(View v) {
                // disposeMore does the item lookup on a plain new thread and builds the dialog on
                // the main thread through handler.post.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        disposeMore();
                    }
                }.start();
            }
        });

        initTitle(getString(R.string.fire_state));
        setTitle(null, handler);
    }

    private void disposeMore() {
        try {
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancels any earlier list dialog so repeated taps do not stack dialogs.
                    if (dialogList != null) dialogList.cancel();
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext).setMessage(getString(R.string.Status_15))
                            .setList(y15Dialog.getListItem(6, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String s) {
                                    RecordLog.record(mContext, new RecordLog("Y15FireA", s, LOG_TAG));
                                    y15Dialog.jump(s);
                                    if (dialogList != null) dialogList.cancel();
                                    // After jumping to the chosen screen, this activity finishes
                                    // so it does not stay underneath.
                                    finish();
                                }
                            }).create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });

        } catch (Exception e) {
            LogModel.printEx("YT**Y15FireActivity", e);
        }
    }

    private void initListener() {
        cb_fire.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only checking is logged; both states update isFire.
                if (b){
                    RecordLog.record(mContext, new RecordLog("Y15FireA", "fire", LOG_TAG));
                    isFire = true;
                }else{
                    isFire = false;
                }
            }
        });
    }

    private void initThread() {
        thread = new HandlerThread("thread");
        thread.start();
        // Each message runs to completion before the next one starts, so steps queued from clicks
        // or refresh run one at a time.
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    // Codes: 0 reads the device, 1 runs the full fire routine, 2 only syncs from
                    // the server, and 3 only writes the parameter. The "G" and "S" prefixes mark
                    // the sync and set waits.
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
                            isStop = true;
                            disposeFire();
                            break;
                        case 2:
                            handler.sendMessage(handler.obtainMessage(61, "G"+getString(R.string.please_wait)));
                            isStop = true;
                            getData();
                            break;
                        case 3:
                            handler.sendMessage(handler.obtainMessage(61, "S"+getString(R.string.please_wait)));
                            isStop = true;
                            setParam();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15FireActivity", e);
                    // Step failures, including the network message thrown by disposeFire, end up
                    // here and are shown as a modal dialog.
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    // Runs after success or failure, so the progress dialog is always hidden and
                    // polling may resume.
                    isStop = false;
                    handler.sendMessage(handler.obtainMessage(62));
                }
                // Returning false also lets the Handler's own handleMessage run, which does
                // nothing here.
                return false;
            }
        });
    }

    /**
     * Called from message 0 or from pull-to-refresh. Unlike the steps, it reports failures as a
     * toast through code 90.
     */
    private void prepare() {
        try {
            isStop = true;
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
            startRead(handler);
        } catch (Exception e) {
            LogModel.printEx("YT**Y15FireActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_start:
                RecordLog.record(mContext, new RecordLog("Y15FireA", bt_start.getText().toString(), LOG_TAG));
                // These buttons reappear only through codes 11 and 12, after a failure that calls
                // for them.
                bt_set.setVisibility(View.GONE);
                bt_sync.setVisibility(View.GONE);
                String info;
                if (isFire) info ="已选择消防控制室";
                else info = "未选择消防控制室,参数无需调整";
                dialog = new DialogInfo.Builder(mContext).setMessage(info)
                        .setPositive(getString(R.string.confirm)).setNegative(null)
                        .addClick(new DialogInfo.ClickListener() {
                            @Override
                            public void clickPositive(View v) {
                                // The dialog has no negative button. When the checkbox is
                                // unchecked, confirming only closes the message.
                                if (isFire)childHandler.sendMessage(childHandler.obtainMessage(1));
                            }

                            @Override
                            public void clickNegative(View v) {

                            }
                        }).create();
                dialog.show();
                dialog.setSize(mContext);
                break;
            case R.id.bt_sync:
                LogCollect.collectLog(mContext, "0035", LOG_TAG, "作番对策手动同步");
                RecordLog.record(mContext, new RecordLog("Y15FireA", bt_sync.getText().toString(), LOG_TAG));
                // Clears the earlier instruction text before the step reports again.
                tv_info.setText("");
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            case R.id.bt_set:
                RecordLog.record(mContext, new RecordLog("Y15FireA", bt_set.getText().toString(), LOG_TAG));
                tv_info.setText("");
                childHandler.sendMessage(childHandler.obtainMessage(3));
                break;
        }
    }

    /**
     * Full routine: read the current flag bytes and decide whether a change is needed. If so, get
     * a token, fetch the payload and apply it; otherwise show result (01).
     */
    private void disposeFire() throws Exception {
        String mfg = Y15Model.getNumY15();
        bundle = new Bundle();
        bundle.putString("mfg", mfg);
        String data;
        data = Y15RW.readAddr(0x800558L, 3);
        // readAddr returns a string; characters 6–8 and 8–10 are taken as two-character codes. For
        // example, "xxxxxx8105" gives s1 "81" and s2 "05".
        String s1 = data.substring(6, 8);
        String s2 = data.substring(8, 10);
        String modelName;
        boolean isSet = false;
        // An s1 of "00", or a null model name, leaves isSet false and leads to result (01).
        if (!"00".equals(s1)) {
            modelName = Y15Model.getU8(false).getString("name");
            if (null != modelName) {
                bundle.putString("mpu_version", modelName);
                // This comparison is lexicographic, not numeric. "MPBSF3R15.00.0" differs at the
                // '6' versus '5', so result > 0 and the first branch runs. "MPBSF3R9.0" differs at
                // '1' versus '9', so result < 0 and the second branch runs.
                int result = "MPBSF3R16.00.0".compareToIgnoreCase(modelName);
                if (result > 0) {
                    bundle.putString("remark", "00800559" + s2);
                    // On this branch a change is needed only when s1 is "81" and s2 is not "00".
                    // The remark carries s2 after a fixed prefix.
                    if ("81".equals(s1) && !"00".equals(s2)) isSet = true;
                } else {
                    bundle.putString("remark", "");
                    // On this branch any s1 other than "82" needs a change.
                    if (!"82".equals(s1)) isSet = true;
                }
            }
        }
        if (isSet) {
            bundle.putString("func", "F001");
            LogModel.i("YT**Y15FireActivity", s1 + "," + s2);
            try {
                HttpApi.getToken(mContext);
            } catch (Exception e) {
                isNetError = true;
                String error = "请至网络好的地方,点击 " + bt_sync.getText().toString() + " 按钮";
                handler.sendMessage(handler.obtainMessage(11, error));
                throw new Exception(error);
            }
            getData();
            setParam();
        } else handler.sendMessage(handler.obtainMessage(80, getString(R.string.fire_control_on) + "(01)"));
    }

    private void getData() throws Exception {
        // The returned bundle holds code, message and msg_content. Any nonzero code becomes an
        // exception whose text ends with that code.
        Bundle bundle1 = RemedyModel.getDataFunc(mContext, bundle);
        int code = bundle1.getInt("code");
        if (code != 0) {
            String message = bundle1.getString("message");
            throw new Exception(message + getString(R.string.work_error1) + code);
        }
        msg_content = bundle1.getString("msg_content");

        // Only after an earlier network failure: tells the user to press the set button, both as
        // text with the button revealed (code 12) and as a dialog.
        if (isNetError) {
            String info = "请点击 " + bt_set.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(12, info));
            handler.sendMessage(handler.obtainMessage(80, info));
        }
    }

    private void setParam() throws Exception {
        // Refuses to run until a sync has stored a payload, and tells the user to press the sync
        // button.
        if (null == msg_content || msg_content.isEmpty()) {
            throw new Exception("请点击 " + bt_sync.getText().toString() + " 按钮");
        }
        startRead(handler);
        // When the remedy check with "01" passes, the device is restarted and the result is (10);
        // otherwise the result is (11).
        if (RemedyModel.checkRemedyFunc(mContext, msg_content, "01")) {
            handler.sendMessage(handler.obtainMessage(90, "电梯重启中"));
            Y15Model.restartMpu();
            // The first getNumY15 after the restart may fail while the device comes back, so its
            // error is logged and another 200 ms wait follows. An error from the second call
            // propagates to the background catch.
            Thread.sleep(200);
            try {
                Y15Model.getNumY15();
            } catch (Exception e) {
                LogModel.printEx("YT**Y15FireActivity", e);
                Thread.sleep(200);
            }
            Y15Model.getNumY15();
            new Addr15API(this.mContext).collectBase("4", 0);
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.fire_control_on) + "(10)"));
        } else handler.sendMessage(handler.obtainMessage(80, getString(R.string.fire_control_on) + "(11)"));
    }

    /**
     * Runs on the Timer thread. A failed read sets isStop, which halts polling until a later step
     * or prepare clears it in its finally block.
     */
    final private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!isStop) {
                try {
                    rData = Y15RW.readAddr(0x407A60L, 0x10);
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15FireActivity", e);
                    isStop = true;
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }
    };

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish are dropped so no dialog is shown on a closing
            // activity.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    // Codes: 61 shows progress with the message text, 62 hides it, 80 shows a
                    // modal info dialog, 90 shows a toast, and 11 and 12 set the info text and
                    // reveal the sync or set button.
                    case 61:
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        // Shares the dialog field with the bt_start confirmation, so a new result
                        // dialog also closes that one if it is open.
                        if (dialog != null) dialog.cancel();
                        dialog = new DialogInfo.Builder(mContext).setMessage(LogModel.getMsg(msg))
                                .setPositive(getString(R.string.confirm)).setNegative(null).addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View v) { }

                                    @Override
                                    public void clickNegative(View v) { }
                                }).create();
                        dialog.show();
                        dialog.setSize(mContext);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                        break;
                    case 11:
                        tv_info.setText(LogModel.getMsg(msg));
                        bt_sync.setVisibility(View.VISIBLE);
                        break;
                    case 12:
                        tv_info.setText(LogModel.getMsg(msg));
                        bt_set.setVisibility(View.VISIBLE);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15FireActivity", e);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling. thread.quit discards any steps still queued on childHandler, and the
        // Timer is cancelled and dropped.
        isStop = true;
        if (thread != null) thread.quit();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses polling while the screen is in the background; a step or prepare finishing later
        // sets the flag back to false.
        isStop =true;
    }
}
