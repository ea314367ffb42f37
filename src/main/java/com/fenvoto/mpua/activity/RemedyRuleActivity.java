/*
 * Runs a remedy procedure against the connected unit in three stages: stepRead reads identifiers,
 * getData fetches remedy data from a server, and setParam applies it. Button clicks and
 * pull-to-refresh post message codes to childHandler, whose HandlerThread runs the blocking reads
 * and network calls one at a time in arrival order. That thread reports back through the
 * main-thread handler, whose codes update text, button visibility, the progress dialog, dialogs
 * and toasts. The stages share state: stepRead fills bundle, getData reads bundle and fills
 * msg_content, and setParam refuses to run without msg_content.
 */
package com.fenvoto.mpua.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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

import com.fenvoto.model.https.HttpApi;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.RemedyModel;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;

//新的规则
public class RemedyRuleActivity extends LocalY15Activity implements View.OnClickListener {
    private Button bt_start;
    private Button bt_sync;
    private Button bt_set;
    private TextView tv_msg;
    private TextView tv_info;
    private LinearLayout ll_factory;
    private HandlerThread handlerThread;//开辟新线程
    /**
     * Every work request goes through this handler, so a refresh or a second click waits until the
     * running step returns.
     */
    private Handler childHandler;//控制新线程中的子handler

    /**
     * Request parameters for getData; only stepRead assigns them, so sync before any start sends a
     * null bundle.
     */
    private Bundle bundle;
    /**
     * Payload kept by getData and consumed by setParam; it survives between clicks, so set can be
     * retried without fetching again.
     */
    private String msg_content;
    /**
     * True after a token failure in stepRead; a later manual sync then stops after fetching and
     * asks for set instead of applying automatically.
     */
    private boolean isNetError;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_rule_remedy;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Failures here are only logged, so the screen still opens with whatever views and
        // listeners were bound before the exception.
        try {
            initView();
            initListener();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyRuleActivity", e);
        }
    }

    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);//设置进度条颜色
        srl.setSize(SwipeRefreshLayout.LARGE);
        // The spinner scales in and comes to rest 400 pixels from the top.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare runs through childHandler, so it is queued behind operations already on
                // the child thread.
                childHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        prepare();
                        // The indicator is cleared on the main thread 100 ms after prepare
                        // returns, because srl must not be touched from the child thread.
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
        try {
            initTitle(getString(R.string.new_rule_remedy));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyRuleActivity", e);
        }
        // Must run before the first send below and before any click or refresh, since childHandler
        // is null until initThread creates it.
        initThread();
        //用Handler发送消息，进入准备
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        bt_start = findViewById(R.id.bt_start);
        bt_sync = findViewById(R.id.bt_sync);
        bt_set = findViewById(R.id.bt_set);
        ll_factory = findViewById(R.id.ll_factory);
        tv_msg = findViewById(R.id.tv_msg);
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, RemedyRuleActivity.class);
        context.startActivity(intent);
    }

    private void initListener() {
        bt_start.setOnClickListener(this);
        bt_sync.setOnClickListener(this);
        bt_set.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // The cast holds because initListener registers only the three buttons; their label is
        // what gets logged.
        Button bt = (Button) view;
        RecordLog.record(mContext, new RecordLog("RemedyRuleA", bt.getText().toString(), LOG_TAG));
        switch (view.getId()) {
            case R.id.bt_start:
                tv_info.setText("");
                // Sync and set are hidden so they reappear only when a step asks for them through
                // codes 11 or 12.
                bt_sync.setVisibility(View.GONE);
                bt_set.setVisibility(View.GONE);
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_sync:
                LogCollect.collectLog(mContext, "0035", LOG_TAG,"作番对策手动同步");
                tv_info.setText("");
                // Code 2 fetches only; it relies on bundle from an earlier start.
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            case R.id.bt_set:
                tv_info.setText("");
                // Code 3 applies only; setParam throws unless an earlier fetch stored msg_content.
                childHandler.sendMessage(childHandler.obtainMessage(3));
                break;
        }
    }

    // Activity --> 子线程Handler --> 主线程Handler --> 主Activity
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages arriving after finish() are dropped so no dialog is shown on a closing
            // screen.
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 1:
                        // Shows the identifier readout produced by stepRead.
                        tv_msg.setText(LogModel.getMsg(msg));
                        break;
                    case 11:
                        // Network hint; revealing sync lets the user retry the fetch once back
                        // online.
                        tv_info.setText(LogModel.getMsg(msg));
                        bt_sync.setVisibility(View.VISIBLE);
                        break;

                    case 12:
                        // Reveals set so the fetched data can be applied in a separate step.
                        tv_info.setText(LogModel.getMsg(msg));
                        bt_set.setVisibility(View.VISIBLE);
                        break;
                    case 21:
                        tv_info.setText(LogModel.getMsg(msg));
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;

                    case 62://结束动画
                        hideProgressDialog();
                        break;
                    case 61://开启动画
                        showProgressDialog(LogModel.getMsg(msg));
                        break;

                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    // Final result dialog; confirming it closes the screen.
                    case 81://成功
                        DialogInfo dialog = new DialogInfo.Builder(mContext)
                                .setMessage(msg.obj.toString())
                                .setPositive(getString(R.string.confirm))
                                .setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                        finish();
                                    }

                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                })
                                .create();
                        dialog.show();
                        dialog.setSize(mContext);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**RemedyRuleActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    //开线程，并new了一个子Handler
    private void initThread() {
        // 实例化一个HandlerThread对象，并设置线程名称
        handlerThread = new HandlerThread("feedback");
        // 开启任务线程
        handlerThread.start();
        // 通过任务线程的Looper实例化子线程所需的Handler对象，用于接收Activity传来的消息，进行相应操作
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Work is skipped once the screen is finishing, so no progress dialog is opened
                // for it.
                if (isFinishing()) return false;
                // 子线程的消息处理入口。通过handleMessage()接收activity发送来的消息
                try {
                    // 0 prepares, 1 runs the whole sequence, 2 fetches only, 3 applies only.
                    switch (msg.what) {
                        case 0://准备
                            prepare();
                            break;
                        case 1://执行操作1
                            // The R, G and S suffixes tell the user which stage the progress
                            // dialog belongs to.
                            handler.sendMessage(handler.obtainMessage(61,
                                    getString(R.string.new_rule_remedy) + " (R)\n" +
                                            getString(R.string.please_wait) + "\n\n大约需要2分钟，请勿退出此页面，直至提示成功"));
                            stepRead();
                            break;
                        case 2://执行操作2
                            handler.sendMessage(handler.obtainMessage(61,
                                    getString(R.string.new_rule_remedy) + " (G)\n" +
                                            getString(R.string.please_wait) + "\n\n大约需要2分钟，请勿退出此页面，直至提示成功"));
                            getData();
                            break;
                        case 3://执行操作3
                            handler.sendMessage(handler.obtainMessage(61,
                                    getString(R.string.new_rule_remedy) + " (S)\n" +
                                            getString(R.string.please_wait) + "\n\n大约需要2分钟，请勿退出此页面，直至提示成功"));
                            setParam();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**RemedyRuleActivity", e);
                    // Any step failure, including the token failure thrown by stepRead, is shown
                    // as a dialog with the exception text.
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    // Sent on success and failure alike, so the progress dialog always closes when
                    // a step ends.
                    handler.sendMessage(handler.obtainMessage(62));
                }
                // Returning false lets the Handler's own handleMessage run, which does nothing for
                // a plain Handler.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 当Activity执行onDestroy方法时，同时退出子线程
        if (handlerThread != null)
            handlerThread.quit();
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
            // Unlike the step codes, a failure here is reported as a toast, not a dialog, because
            // it is caught locally.
            startRead(handler);//准备
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyRuleActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    //第一步 获取本机的u8 和 u40
    private void stepRead() throws Exception {
        // Reset on each start so a token failure from an earlier attempt does not change this run.
        isNetError = false;
        String mfg = Y15Model.getNumY15();//序列号
        String u8 = Y15Model.getU8(false).getString("name");
        String u40 = Y15Model.getU40(false).getString("name");

        // Two bytes are read and the four hex characters after the first six are kept; hexToAscii
        // turns them into two characters, for example "4142" becomes "AB".
        String d2E = Y15RW.readAddr(0x80042E, 2).substring(6, 10);
        String type = StringUtils.hexToAscii(d2E);

        // One byte read, so two hex characters after the same six-character prefix; they stay in
        // hex.
        String db8 = Y15RW.readAddr(0x8004B8, 1).substring(6, 8);//单闸门
        handler.sendMessage(handler.obtainMessage(1, " U8 : " + u8 + "\n" + "U40 : " + u40 + "\n标识 : " + type + "\n单闸 : " + db8));

        // Joined with commas, for example "X,AB,01".
        String remark = u40 + "," + type + "," + db8;
        bundle = new Bundle();
        bundle.putString("mfg", mfg);
        bundle.putString("mpu_version", u8);
        bundle.putString("func", "F005");
        bundle.putString("remark", remark);

        //获取token
        try {
            // A failed token fetch marks the network error, shows the sync hint through code 11
            // and throws, so neither fetching nor applying is attempted.
            HttpApi.getToken(mContext);
        } catch (Exception e) {
            isNetError = true;
            String info = "请至网络好的地方," + "点击 " + bt_sync.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(11, info));
            throw new Exception(info);
        }
        // With the token in hand, fetching and applying run back to back with isNetError false, so
        // getData does not stop to ask for set.
        getData();
        setParam();
    }

    private void getData() throws Exception {
        Bundle bundle1 = RemedyModel.getDataFunc(mContext, bundle);
        int code = bundle1.getInt("code");
        // Any non-zero code aborts with the server message and the code appended, leaving
        // msg_content unchanged.
        if (code != 0) {
            String message = bundle1.getString("message");
            throw new Exception(message + getString(R.string.work_error1) + code);
        }
        msg_content = bundle1.getString("msg_content");
        // Only a manual sync after a token failure reaches this branch: the user is told to press
        // set instead of the data being applied here.
        if (isNetError) {
            String info = "请点击 " + bt_set.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(12, info));
            handler.sendMessage(handler.obtainMessage(80, info));
        }
    }

    private void setParam() throws Exception {
        // Guards the apply step when nothing has been fetched yet.
        if (msg_content == null || msg_content.isEmpty()) {
            throw new Exception("请点击 " + bt_sync.getText().toString() + " 按钮");
        }
        //分析数据并下发数据包
        startRead(handler);
        // A true result leads to the restart path; both outcomes are reported as success.
        boolean isFinish = RemedyModel.checkRemedyFunc(mContext, msg_content, "05");
        if (isFinish) {//成功了
            handler.sendMessage(handler.obtainMessage(90, "电梯重启中"));
            // After the restart, the serial read may fail while the unit is rebooting; that
            // failure is logged and adds another 200 ms, giving 400 to 600 ms of waiting before
            // collectBase.
            Y15Model.restartMpu();
            Thread.sleep(200);
            try {
                Y15Model.getNumY15();
            } catch (Exception e) {//这个可能会报错
                LogModel.printEx("YT**RemedyRuleActivity", e);
                Thread.sleep(200);
            }
            Thread.sleep(200);
            new Addr15API(mContext).collectBase("4",0);
            // Suffix 10 marks the restart path and 11 the path without restart; confirming either
            // dialog closes the screen.
            handler.sendMessage(handler.obtainMessage(81, getString(R.string.successful) + " (10)"));
        } else {
            handler.sendMessage(handler.obtainMessage(81, getString(R.string.successful) + " (11)"));
        }
    }


}
