/*
 * Runs a two-step remedy on a board, one step per button, and keeps board access off the main
 * thread. Each click queues a job on a background HandlerThread. The job reads registers to
 * confirm the board type and that the SWS1 switch setting matches the step, then runs the remedy
 * and collects logs. All UI work goes through the main-thread handler by message code: 61 shows
 * progress, 62 hides it, 80 shows a dialog and 90 shows a toast. initView must run before
 * initData, which writes the step text into the views, and initThread creates the worker that
 * onClick posts to.
 */
package zaltafen.yt.ytyesann.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomProgress;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytcallback.ResultCallBack;
import zaltafen.yt.ytyesann.model.EsParamApi;
import zaltafen.yt.ytyesann.model.EsRFG;
import zaltafen.yt.ytyesann.model.EsRemedyModel;

/**
 * @标题：维修业务-YES ANN-rfg板对策界面
 * @描述：把通式样件的改为技通式样件
 */
public class EsRfgRemedyActivity extends BaseEsActivity implements View.OnClickListener {

    /**
     * Read from the intent extra "mfg" and null if the extra is absent; it goes into the title,
     * both bundles and every log line.
     */
    private String mfg_no;
    /**
     * Jobs run one at a time on the worker looper, so a second click waits for the first job to
     * end instead of overlapping it.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    /**
     * Written by onResult and read by onData, so the log line is only right if the model calls
     * onResult before onData.
     */
    boolean isResult;
    private TextView tv_step1;
    private Button bt_mcu1;
    private TextView tv_step2;
    private Button bt_mcu2;
    /**
     * Every UI change in this screen goes through this handler; messages that arrive once the
     * activity is finishing are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (isFinishing()) {
                return;
            }
            switch (message.what) {
                case 61:
                    // The dialog is kept in pd so that a later 62 can cancel it; its negative
                    // button does nothing.
                    pd = CustomProgress.showAlertDialog(EsRfgRemedyActivity.this, getString(R.string.please_wait), new CustomProgress.CustomClickListener() {
                        @Override
                        public void clickNegative() {

                        }
                    });
                    break;
                case 62:
                    // Guards against a 62 that arrives before any 61 has set pd.
                    if (pd != null) {
                        pd.cancel();
                    }
                    break;
                case 80:
                    DialogUtils.showDialog(EsRfgRemedyActivity.this, message);
                    break;
                case 90:
                    ToastUtils.showLong(mContext, message);
                    break;
            }
        }

    };
    private AlertDialog pd;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_rfg_remedy;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // If any step throws, the exception is only logged and the steps after it are skipped.
        try {
            initView();
            initData();
            initThread();
        } catch (Exception e) {
            LogModel.printEx("YT**EsRfgRemedyActivity", e);
        }
    }

    private void initView() {

        tv_step1 = findViewById(R.id.tv_step1);
        bt_mcu1 = findViewById(R.id.bt_mcu1);

        tv_step2 = findViewById(R.id.tv_step2);
        bt_mcu2 = findViewById(R.id.bt_mcu2);

        bt_mcu1.setOnClickListener(this);
        bt_mcu2.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mfg_no = intent.getStringExtra("mfg");
        }
        setTitle("ESSRFG技通式样修改", mfg_no, handler);

        // The instructions are numbered 1–3 for the first step and 4–5 for the second, and both
        // refer to the same button label string.
        tv_step1.setText("1、请将蓝牙插到ESSRFG板\n2、请将SWS1 拨码开关拨至位置 1-2在ON，3-4 在OFF\n3、请点击" + getString(R.string.mcu1_param_modify) + "按钮");
        tv_step2.setText("4、请将SWS1 拨码开关拨至位置 1-2在OFF，3-4 在ON\n5、请" + getString(R.string.mcu1_param_modify) + "按钮");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Looper.quit drops any jobs still queued, so a remedy that has not started will not run
        // after the screen closes.
        handlerThread.quit();
    }

    private void initThread() {
        handlerThread = new HandlerThread("Remedy");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Skips jobs that were queued before the activity began finishing.
                if (isFinishing()) {
                    return false;
                }
                switch (message.what) {
                    case 1:
                        disposeRFG(EsRfgRemedyActivity.this, "RFG1");
                        break;
                    case 2:
                        disposeRFG(EsRfgRemedyActivity.this, "RFG2");
                        break;
                }

                return false;
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_mcu1:
                StyleUtils.changeButton(bt_mcu1, 1);
                // Message 1 runs the "RFG1" step and message 2 runs the "RFG2" step.
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_mcu2:
                StyleUtils.changeButton(bt_mcu2, 1);
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
        }
    }


    /**
     * Runs on the worker thread. It sends 61 first, and the outer finally sends 62 on every path,
     * including thrown errors.
     */
    private void disposeRFG(Context context, String kind) {
        handler.sendMessage(handler.obtainMessage(61));
        try {
            boolean is_Rfg = false;
            try {
                String d0A = EsRFG.read("000A", 1);
                LogModel.i("YT**EsRfgRemedyActivity", "d0A:" + d0A);
                // The register text is parsed as hex, so "0005" gives 5 and counts as the board,
                // while "0004" does not. Any read or parse failure also counts as not the board.
                if (Integer.parseInt(d0A, 16) > 4) {//大于4时为rfg板
                    is_Rfg = true;
                }
            } catch (Exception e) {
                is_Rfg = false;
            }
            try {
                if (!is_Rfg) {
                    throw new Exception("请连接ESSRFG板后重试");
                }
                int i = 0;
                String d0B;
                // The register is read three times, and only the last value is kept and checked.
                do {
                    d0B = EsRFG.read("000B", 1);
                    i++;
                } while (i < 3);
                LogModel.i("YT**EsRfgRemedyActivity", "d0B:" + d0B);
                //校验小拨码
                switch (kind) {
                    case "RFG1":
                        if (!"0001".equals(d0B))
                            throw new Exception("请将SWS1 拨码开关拨至位置 1-2在ON，3-4 在OFF");
                        break;
                    case "RFG2":
                        if (!"0002".equals(d0B))
                            throw new Exception("请将SWS1 拨码开关拨至位置 1-2在OFF，3-4 在ON");
                        break;
                }
                Bundle b = new Bundle();
                b.putString("mfg", mfg_no);
                b.putString("kind", kind);

                // The success dialog below is sent once this call returns without throwing. The
                // callback's result only changes which line is collected.
                EsRemedyModel.onSrfRemedy(this, b, new ResultCallBack() {
                    @Override
                    public void onResult(boolean b) {
                        isResult = b;
                    }

                    @Override
                    public void onData(String s) {
                        if (isResult)
                            LogCollect.collect(context, "0016", mfg_no, kind + " 技通对策" + "," + "true");
                        else
                            LogCollect.collect(context, "0016", mfg_no, kind + " 技通对策" + "," + "false" + "," + s);

                    }
                });
                // A separate bundle with different keys ("mfg_no", "node", "tag", "tag1") is
                // passed to collectBase.
                Bundle b2 = new Bundle();
                b2.putString("mfg_no", mfg_no);
                b2.putString("node", "4");
                b2.putString("tag", kind);
                b2.putString("tag1", "0");
                EsParamApi.collectBase(context, b2);
                handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully) + kind));
            } catch (Exception e) {
                LogModel.printEx("YT**EsRfgRemedyActivity", e);
                // e.toString() puts the exception class name before the message, so the dialog
                // reads "java.lang.Exception: " followed by the Chinese text.
                handler.sendMessage(handler.obtainMessage(80, e.toString()));
            }

        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }

    }


}
