/*
 * Runs a remedy routine on a connected controller: it reads the controller's identity, asks a
 * server for remedy content, applies it, and then records the task as done. Buttons and
 * swipe-refresh post numbered messages to the worker Handler on a HandlerThread. The worker
 * methods report back through the main-looper handler by message code: 61/62 show and hide
 * progress, 1/11/12/21 set text, 80/81/90 show dialogs or toasts. The fields bundle and
 * msg_content carry state from stepRead to getData to setParam. So getData uses the bundle that
 * stepRead built, and setParam needs the msg_content that getData stored.
 */
package com.fenvoto.mpua.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.model.https.HttpApi;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.RemedyModel;
import com.fenvoto.mpua.models.Y15RW;
import com.fenvoto.task.TaskEntity;
import com.fenvoto.task.TaskModel;
import com.garrilin.view.dialog.DialogInfo;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;

public class RemedyGtActivity extends LocalY15Activity implements View.OnClickListener {
    private TextView tv_info, tv_msg, tv_content;
    private Button bt_start, bt_sync, bt_set;
    /**
     * These come from intent extras in initEvents. data is split on '#': index 0 is the function
     * sent to the server, and index 3 is the confirmation text shown before starting. mfg starts
     * as the tMfg extra.
     */
    private String code, name, data, tCode, tSeq;
    private String msg_content;
    private String mfg;
    /**
     * Set only when the token request in stepRead fails. A later manual sync then sees it in
     * getData and shows the set button instead of applying parameters automatically.
     */
    private boolean isNetError;
    /**
     * The server request parameters, built only in stepRead and reused by getData, including when
     * getData runs alone from the sync button.
     */
    private Bundle bundle;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_gt_remedy;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initListener();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyGtActivity", e);
        }
    }

    private void initSwipe() {
        // The onRefresh callback below re-runs prepare, the same read that message 0 runs when the
        // screen opens.
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare runs on childHandler, queued behind any worker task. The spinner is
                // cleared 100 ms after prepare returns.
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
        Intent it = getIntent();
        code = it.getStringExtra("code");
        name = it.getStringExtra("name");
        data = it.getStringExtra("data");
        tCode = it.getStringExtra("tCode");
        tSeq = it.getStringExtra("tSeq");
        mfg = it.getStringExtra("tMfg");
        LogModel.i("YT**RemedyGtActivity", "data," + data);

        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });

        try {
            initTitle(getString(R.string.GT_remedy));
            setTitle(null, handler);
            // If the views are not bound yet, the exception is caught and only logged, so the
            // screen still starts its worker thread below.
            tv_content.setText(code + "-" + name);
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyGtActivity", e);
        }
        // The worker thread must exist before the message is sent. Message 0 runs prepare, which
        // reads the controller once on entry.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        bt_start = findViewById(R.id.bt_start);
        bt_sync = findViewById(R.id.bt_sync);
        bt_set = findViewById(R.id.bt_set);
        tv_msg = findViewById(R.id.tv_msg);
        tv_content = findViewById(R.id.tv_content);
    }

    private void initListener() {
        bt_start.setOnClickListener(this);
        bt_sync.setOnClickListener(this);
        bt_set.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // The cast holds because initListener registers this listener on the three buttons only.
        Button bt = (Button) v;
        RecordLog.record(mContext, new RecordLog("RemedyGtA", bt.getText().toString(), LOG_TAG));
        try {
            switch (v.getId()) {
                case R.id.bt_sync:
                    LogCollect.collectLog(mContext, "0035", LOG_TAG, "作番对策手动同步");
                    tv_info.setText("");
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                    break;
                case R.id.bt_start:
                    tv_info.setText("");
                    // Both buttons stay hidden unless a failure brings them back: code 11 re-shows
                    // sync after a token failure, and code 12 re-shows set after a sync that
                    // followed it.
                    bt_sync.setVisibility(View.GONE);
                    bt_set.setVisibility(View.GONE);
                    if (data == null || data.isEmpty()) {
                        throw new Exception(YTConstants.PLEASE_CONTACT + "-data-" + data);
                    }
                    // For example, "F1#x#y#Confirm?" gives func "F1" in stepRead and the dialog
                    // text "Confirm?". A string with fewer than four parts throws
                    // ArrayIndexOutOfBoundsException, which the catch below shows as a message-80
                    // dialog.
                    String[] datas = data.split("#");
                    String info = datas[3];
                    if (info == null || info.isEmpty()) {
                        throw new Exception(YTConstants.PLEASE_CONTACT + "-info-" + info);
                    }

                    // Only the positive answer queues message 1 (stepRead). Declining leaves the
                    // screen idle, with both buttons still hidden.
                    CustomDialog.showAlertDialog(mContext, info, getString(R.string.yes), getString(R.string.no), new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            childHandler.sendMessage(childHandler.obtainMessage(1));
                        }

                        @Override
                        public void clickNegative() {

                        }
                    });
                    break;
                case R.id.bt_set:
                    tv_info.setText("");
                    childHandler.sendMessage(childHandler.obtainMessage(3));
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyGtActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Main-thread side of the message protocol. Every view change made on the worker thread's
     * behalf goes through here by its what code.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive while the activity is finishing, so a worker task still
            // running cannot touch dismissed views.
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 1:
                        tv_msg.setText(LogModel.getMsg(msg));
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 81:
                        // Success dialog shown by setParam. Confirming closes the screen, and it
                        // has no negative button.
                        DialogInfo dialog = new DialogInfo.Builder(mContext)
                                .setMessage(msg.obj.toString()).setPositive(getString(R.string.confirm)).setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View v) {
                                        finish();
                                    }

                                    @Override
                                    public void clickNegative(View v) {

                                    }
                                }).create();
                        dialog.show();
                        dialog.setSize(mContext);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 11:
                        tv_info.setText(LogModel.getMsg(msg));
                        bt_sync.setVisibility(View.VISIBLE);
                        break;
                    case 12:
                        tv_info.setText(LogModel.getMsg(msg));
                        bt_set.setVisibility(View.VISIBLE);
                        break;
                    case 21:
                        tv_info.setText(LogModel.getMsg(msg));
                        break;
                    case 61:
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**RemedyGtActivity", e);
                // A failure while updating the UI is reported as a toast instead of a dialog,
                // which avoids repeating the dialog path.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    private HandlerThread handlerThread;
    private Handler childHandler;

    private void initThread() {
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        // Runs tasks one at a time in arrival order, so a refresh or button press queued behind a
        // running remedy waits for it.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) return false;
                try {
                    switch (msg.what) {
                        case 1:
                            // Codes 1, 2 and 3 open a progress dialog whose (R), (G) or (S) tag
                            // tells which path is running. Case 0 skips this because prepare shows
                            // its own.
                            handler.sendMessage(handler.obtainMessage(61, getString(R.string.GT_remedy) + " (R)\n" + getString(R.string.please_wait) + "\n\n请勿退出此页面，直至提示成功"));
                            stepRead();
                            break;
                        case 2:
                            handler.sendMessage(handler.obtainMessage(61, getString(R.string.GT_remedy) + " (G)\n" + getString(R.string.please_wait) + "\n\n请勿退出此页面，直至提示成功"));
                            getData();
                            break;
                        case 3:
                            handler.sendMessage(handler.obtainMessage(61, getString(R.string.GT_remedy) + " (S)\n" + getString(R.string.please_wait) + "\n\n请勿退出此页面，直至提示成功"));
                            setParam();
                            break;
                        case 0:
                            prepare();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**RemedyGtActivity", e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    // The progress dialog is hidden after every message, including failed ones,
                    // whose exception text was already sent as message 80.
                    handler.sendMessage(handler.obtainMessage(62));
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // Stops the worker looper, so messages still queued are not run. A task already
            // running continues, guarded by the isFinishing checks.
            handlerThread.quit();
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

    private void prepare() {
        try {
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
            // Inherited read that reports through this activity's handler. Failures become a
            // toast, and the finally always hides the progress dialog.
            startRead(handler);
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyGtActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Full remedy chain: show controller identity and switch warnings, build the request, get a
     * token, fetch content, then apply it. Each step throws to stop the chain, and the worker
     * reports the exception text.
     */
    private void stepRead() throws Exception {
        isNetError = false;
        String numY15 = Y15Model.getNumY15();

        StringBuilder info = new StringBuilder();
        String mpu8 = Y15Model.getU8(false).getString("name");
        info.append(" U8 : ").append(mpu8);
        String mpu40 = Y15Model.getU40(false).getString("name");
        info.append("\n" + "U40 : ").append(mpu40);
        // Characters 6 to 9 of the returned hex text, four hex digits, become two ASCII characters
        // for the marker. A reply shorter than ten characters throws here.
        String buffer = Y15RW.readAddr(0x80042E, 2);
        buffer = buffer.substring(6, 10);
        String spCode = StringUtils.hexToAscii(buffer);
        info.append("\n" + "标识 : ").append(spCode);
        // The E-stop and DIP switch states only add warning lines to the display; they do not stop
        // the remedy.
        if (!Y15Model.isEStop()) {
            info.append("\n").append(getString(R.string.estop_confirm));
        }
        if (!Y15Model.isSW1()) {
            info.append("\n").append(getString(R.string.dip_sw1_on));
        }
        handler.sendMessage(handler.obtainMessage(1, info.toString()));

        String remark;
        // For example, U40 name "V2" and marker "AB" give remark "V2,AB".
        remark = mpu40 + "," + spCode;
        if (data == null || data.isEmpty()) {
            throw new Exception(YTConstants.PLEASE_CONTACT + "-data-" + data);
        }
        String[] datas = data.split("#");
        String func = datas[0];
        if (func == null || func.isEmpty()) {
            throw new Exception(YTConstants.PLEASE_CONTACT + "-func-" + func);
        }

        bundle = new Bundle();
        bundle.putString("mfg", numY15);
        bundle.putString("mpu_version", mpu8);
        bundle.putString("func", func);
        bundle.putString("remark", remark);

        // If the token cannot be obtained, the sync button is shown with advice to move to a
        // better network, and throwing keeps getData and setParam from running in this pass.
        try {
            HttpApi.getToken(mContext);
        } catch (Exception e) {
            isNetError = true;
            String letter = "请至网络好的地方,点击 " + bt_sync.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(11, letter));
            throw new Exception(letter);
        }
        getData();
        setParam();
    }

    /**
     * Fetches remedy content using the bundle from stepRead. A non-zero code throws with the
     * server message and code, so msg_content keeps its earlier value.
     */
    private void getData() throws Exception {
        Bundle bd = RemedyModel.getDataFunc(mContext, bundle);
        int code = bd.getInt("code");
        if (code != 0) {
            String msg = bd.getString("message");
            throw new Exception(msg + getString(R.string.work_error1) + code);
        }
        msg_content = bd.getString("msg_content");
        // After an earlier network failure, the content is only stored. The user is told to press
        // the set button, which queues message 3 to apply it.
        if (isNetError) {
            String letter = "请点击 " + bt_set.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(12, letter));
            handler.sendMessage(handler.obtainMessage(80, letter));
        }
    }

    private void setParam() throws Exception {
        // setParam cannot run before a successful getData, because the remedy content comes only
        // from there.
        if (msg_content == null || msg_content.isEmpty()) {
            throw new Exception("请点击 " + bt_sync.getText().toString() + " 按钮");
        }
        // Refreshes the controller state before deciding which apply path to take.
        startRead(handler);
        // When the check with "06" passes, the controller is restarted. After a short wait it
        // reads the number once to probe it, and a failed read is only logged before another wait.
        if (RemedyModel.checkRemedyFunc(mContext, msg_content, "06")) {
            handler.sendMessage(handler.obtainMessage(90, "电梯重启中"));
            Y15Model.restartMpu();
            Thread.sleep(200);

            try {
                Y15Model.getNumY15();
            } catch (Exception e) {
                LogModel.printEx("YT**RemedyGtActivity", e);
                Thread.sleep(200);
            }

            // In this branch mfg keeps its intent value; only the else branch re-reads it from the
            // controller. The (10) and (11) suffixes tell which branch succeeded.
            save();
            Thread.sleep(100);
            // Runs Addr15API's collectBase with "4" and 0, but only on the restart path.
            new Addr15API(mContext).collectBase("4", 0);
            String msg = getString(R.string.successful) + " (10)";
            handler.sendMessage(handler.obtainMessage(81, msg));
        } else {
            mfg = Y15Model.getNumY15();
            save();
            String msg = getString(R.string.successful) + " (11)";
            handler.sendMessage(handler.obtainMessage(81, msg));
        }
    }

    /**
     * Updates the task for mfg with "1" and "B3", then stores a result row. For example, code "A1"
     * and name "Door" give data_up "A1,Door,OK".
     */
    private void save() {
        TaskModel.updateTask(mContext, mfg, "1", "B3");
        TaskEntity temp = new TaskEntity();
        temp.setMfg(mfg);
        temp.setSeq(tSeq);
        temp.setCode(tCode);
        temp.setData_up(code + "," + name + "," + "OK");
        TaskModel.saveTaskData(mContext, temp);
    }

}
