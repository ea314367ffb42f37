/*
 * Screen that runs a parameter remedy for the table named in the "tab" extra. On start a
 * background thread reads the unit through Y15Model, then posts message 3, whose confirm dialog
 * calls remedyParameter, as the button also does. remedyParameter checks the e-stop and SW1 states
 * on a worker thread, runs RemedyModel.remedyStandard while collecting its data in sb, then reset
 * restarts the unit, reports remedyResult through LogCollect and calls remedyDelete. Worker
 * threads change the UI only by posting numbered messages to the main-looper handler, which
 * ignores them once the activity is finishing.
 */
package com.fenvoto.mpua;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.RemedyModel;
import com.fenvoto.mpua.models.Y15RW;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.util.UserException;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytcallback.ResultCallBack;

/**
 * 参数一致化
 */
public class RemedyAdActivity extends LocalY15Activity implements View.OnClickListener {
    private Button bt_make;
    private String tab;
    /**
     * Set true only after reset returns without throwing, and handed back to the caller in the
     * result intent.
     */
    private boolean remedyFlag = false;
    /**
     * Filled by remedyStandard's onData and logged by reset's callback when the result is false.
     */
    private StringBuilder sb;
    /**
     * Written by remedyResult's onResult and read by its onData, so the branch logged depends on
     * onResult having come first.
     */
    private boolean isResult;

    /**
     * Codes: 1 success dialog that finishes with RESULT_OK; 2 plain dialog; 3 prompt whose confirm
     * reruns remedyParameter; 11 error that shows the button again; 61 and 62 show and hide
     * progress; 90 toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    // The title joins the button's label with the success text.
                    case 1:
                        CustomDialog.showAlertDialog(mContext, bt_make.getText().toString() + getString(R.string.successfully), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                Intent intent = new Intent();
                                intent.putExtra("remedyFlag", remedyFlag);
                                // remedyFlag tells the caller whether the remedy reached the restart step.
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
                        //告诉师傅提示信息
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                RecordLog.record(mContext, new RecordLog("RemedyAdA", getString(R.string.confirm), LOG_TAG));
                                remedyParameter();
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    // The button is made visible here so that the failed step can be retried from
                    // it.
                    case 11:
                        bt_make.setVisibility(View.VISIBLE);
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 61:
                        showProgressDialog(getString(R.string.param_remedy) + getString(R.string.enter) + getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog("YT**RemedyAdActivity", e);
            }
        }
    };


    @Override
    protected int getContentViewId() {
        return R.layout.activity_remedy_auto;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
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
            initTitle(getString(R.string.param_remedy));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printLog("YT**RemedyAdActivity", e);
        }
        // Runs after the title is set up with the handler, so the reads start once the screen is
        // ready.
        initData();
    }

    private void initView() {
        bt_make = findViewById(R.id.bt_make);
    }

    private void initListener() {
        bt_make.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        tab = intent.getStringExtra("tab");
        LogModel.i("YT**RemedyAdActivity", "tab," + tab);
        handler.sendMessage(handler.obtainMessage(90, tab));
        new Thread() {
            @Override
            public void run() {
                try {
                    Y15Model.getNumY15();
                    startRead(handler);
                    // This local builder shadows the field sb.
                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(R.string.param_remedy));
                    // Example: e-stop false and SW1 true adds one extra line, estop_confirm.
                    // Message 3 is sent whatever the states are, so its confirm always leads to
                    // remedyParameter, which checks them again.
                    if (!Y15Model.isEStop()) {
                        sb.append("\n").append(getString(R.string.estop_confirm));
                    }
                    if (!Y15Model.isSW1()) {
                        sb.append("\n").append(getString(R.string.dip_sw1_on));
                    }
                    handler.sendMessage(handler.obtainMessage(3, "" + sb.toString()));
                } catch (Exception e) {
                    LogModel.printLog("YT**RemedyAdActivity", e);
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_make:
                RecordLog.record(mContext, new RecordLog("RemedyAdA", bt_make.getText().toString(), LOG_TAG));
                remedyParameter();
                break;
        }
    }

    private void remedyParameter() {
        try {
            // Decrements only while positive, so the counter does not go below zero from here.
            if (YTConstants.atomicInteger.get() > 0) {
                YTConstants.atomicInteger.decrementAndGet();
            }
        } catch (Exception e) {
            LogModel.printLog("YT**RemedyAdActivity", e);
        }
        new Thread() {
            @Override
            public void run() {
                // Progress is shown at the start and hidden by message 62 in the finally block,
                // which also covers the early returns.
                handler.sendMessage(handler.obtainMessage(61));
                try {
                    Y15RW.initReadY15();
                    Y15Model.getNumY15();
                    if (!Y15Model.isEStop()) {
                        // The prompt's confirm calls remedyParameter again, so the user can repeat
                        // until the e-stop state passes.
                        handler.sendMessage(handler.obtainMessage(3, getString(R.string.estop_confirm)));
                        return;
                    }
                    if (Y15Model.isSW1()) {
                        Thread.sleep(10);
                        String mfg_no = Y15Model.getNumY15();
                        Thread.sleep(10);

                        sb = new StringBuilder();
                        handler.sendMessage(handler.obtainMessage(88, "remedy"));
                        RemedyModel.remedyStandard(mContext, mfg_no, tab, new ResultCallBack() {
                            @Override
                            public void onResult(boolean result) {

                            }

                            @Override
                            public void onData(String s) {
                                if (s != null && s.length() > 0) {
                                    sb.append(s);
                                    LogModel.i("YT**RemedyAdActivity", "参数一致化," + s);
                                }
                            }
                        });
                        //参数一致化结果
                        LogCollect.collectLog(mContext, "0015", mfg_no, "2 参数一致化");
                        reset(RemedyAdActivity.this);
                        // Reached only after reset completes; any exception from reset skips it
                        // and goes to a catch.
                        remedyFlag = true;
                        handler.sendMessage(handler.obtainMessage(1));
                    } else {
                        handler.sendMessage(handler.obtainMessage(3, getString(R.string.dip_sw1_on)));
                    }
                } catch (UserException ex) {
                    // UserException text is shown as it is; other errors are logged, collected and
                    // shown with a retry hint plus the exception.
                    handler.sendMessage(handler.obtainMessage(11, ex.getMessage()));
                } catch (Exception e) {
                    LogModel.printLog("YT**RemedyAdActivity", e);
                    LogCollect.collectLog(mContext, "0015", LOG_TAG, LogModel.getError(e));
                    handler.sendMessage(handler.obtainMessage(11, "失败了，请点击" + bt_make.getText().toString() + "按钮重试\n" + e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(62));
                }
            }
        }.start();
    }

    /**
     * A read value containing "*" counts as not ready and throws retry_later, which
     * remedyParameter turns into message 11.
     */
    private void reset(Context context) throws Exception {
        handler.sendMessage(handler.obtainMessage(90, "电梯重启中"));
        Y15Model.restartMpu();
        String presetValue = Y15Model.getNumY15();
        if (presetValue.contains("*")) {
            throw new Exception(getString(R.string.retry_later));
        }
        String mfg_no = Y15Model.getNumY15();
        Thread.sleep(1000); //这里要等一下
        Addr15API addr15API = new Addr15API(context);
        addr15API.collectBase("4", 0);
        // Keeps characters 6 and 7 of the reply, e.g. "ABCDEFGH" gives "GH"; a reply shorter than
        // 8 characters throws here.
        String acd = Y15RW.readAddr(4223279L, 1).substring(6, 8);
        RemedyModel.remedyResult(context, mfg_no, tab, new ResultCallBack() {
            @Override
            public void onResult(boolean result) {
                isResult = result;
            }

            @Override
            public void onData(String data) {
                LogModel.i("YT**RemedyAdActivity", "isResult:" + isResult);
                if (isResult) {
                    LogCollect.collectLog(context, "0016", mfg_no, "参数一致化,true");
                } else {
                    LogModel.i("YT**RemedyAdActivity", "参数一致化,false," + data);
                    LogCollect.collectLog(context, "0016", mfg_no, "参数一致化,false");
                    LogCollect.collectLog(context, "0016", mfg_no, "01," + sb.toString());
                    LogModel.i("YT**RemedyAdActivity", "data:" + data);
                    if (data != null && data.length() > 0) {
                        LogCollect.collectLog(context, "0016", mfg_no, "02," + data);
                    }
                    LogCollect.collectLog(context, "0016", mfg_no, "03,acd," + acd);
                }
            }
        });
        LogCollect.collectLog(context, "0015", mfg_no, "3 参数一致化");
        //相关记录清零表
        RemedyModel.remedyDelete(context, mfg_no, tab);
    }

    /**
     * Adds nothing; messages that arrive after finishing are dropped by the handler's isFinishing
     * check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
