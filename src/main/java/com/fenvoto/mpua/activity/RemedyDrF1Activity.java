/*
 * Runs a fault-remedy procedure on a connected controller from a single screen. A background
 * HandlerThread runs the device and network steps one at a time, and a main-looper Handler turns
 * message codes into progress, text, toast and dialog updates. Opening the screen queues a read.
 * The start button fetches remedy data for the controller's number and version and then writes it,
 * while the sync and set buttons rerun only the fetch or only the write after a network failure.
 * The fields bundle, msg_content and isNetError carry state between these steps, and
 * checkRemedyFunc parses the fetched JSON, writes each entry, checks the byte and records the
 * change.
 */
package com.fenvoto.mpua.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.https.HttpApi;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.RemedyModel;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;

import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.model.ParamModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;

public class RemedyDrF1Activity extends LocalY15Activity implements View.OnClickListener {

    private TextView tv_info;
    private Button bt_start, bt_sync, bt_set;
    /**
     * Request parameters built by stepRead and read by getData, so a fetch needs stepRead to have
     * run earlier in this activity.
     */
    private Bundle bundle;
    /**
     * Raw JSON text from the last successful fetch; setParam throws while it is null or empty.
     */
    private String msg_content;
    private LinearLayout ll_factory;
    private TextView tv_msg;
    /**
     * Set when the token request in stepRead fails; a later fetch then points the user to the set
     * button instead of writing on its own.
     */
    private boolean isNetError;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_f1_remedy;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initListener();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyDrF1Activity", e);
        }
    }

    /**
     * 初始化刷新控件
     */
    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh runs prepare on childHandler's queue, in order with the other steps. The
                // spinner is cleared 100 ms after prepare returns.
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
        try {
            initTitle(getString(R.string.remedy_dr_fault));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyDrF1Activity", e);
        }
        initThread();
        // The first queued message runs prepare on the worker thread, so the first read starts as
        // soon as the screen is set up.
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

    /**
     * Starts this screen with no extras, since it reads nothing from its Intent.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, RemedyDrF1Activity.class);
        context.startActivity(intent);
    }

    /**
     * 事件初始化
     */
    private void initListener() {
        bt_start.setOnClickListener(this);
        bt_sync.setOnClickListener(this);
        bt_set.setOnClickListener(this);
    }

    /**
     * 点击事件我们这里统一处理了
     *
     * @param view
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // The cast holds because only the three buttons register this listener; the pressed
        // button's label is logged as the action.
        Button bt = (Button) view;
        RecordLog.record(mContext, new RecordLog("RemedyDrF1", bt.getText().toString(), LOG_TAG));
        switch (view.getId()) {
            case R.id.bt_start:
                // Start clears old output and hides both fallback buttons; they are shown again
                // only through messages 11 and 12 after a network failure.
                tv_info.setText("");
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

    private HandlerThread handlerThread;
    private Handler childHandler;

    /**
     * Messages 0 to 3 and refresh runnables share this one queue, so a refresh and a button step
     * never run their device work at the same time.
     */
    private void initThread() {
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();// 开启一个线程
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Returning early once the activity is finishing drops queued work instead of
                // touching the device.
                if (isFinishing()) return false;
                try {
                    switch (msg.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            // Each button code first shows a wait dialog tagged R, G or S, so the
                            // user can see which step is running.
                            handler.sendMessage(handler.obtainMessage(61,
                                    getString(R.string.remedy_dr_fault) + " (R)" + "\n"
                                            + getString(R.string.please_wait) + "\n\n" + "请勿退出此页面，直至提示成功"));
                            stepRead();
                            break;
                        case 2:
                            handler.sendMessage(handler.obtainMessage(61,
                                    getString(R.string.remedy_dr_fault) + " (G)" + "\n"
                                            + getString(R.string.please_wait) + "\n\n" + "请勿退出此页面，直至提示成功"));
                            getData();
                            break;
                        case 3:
                            handler.sendMessage(handler.obtainMessage(61,
                                    getString(R.string.remedy_dr_fault) + " (S)" + "\n"
                                            + getString(R.string.please_wait) + "\n\n" + "请勿退出此页面，直至提示成功"));
                            setParam();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**RemedyDrF1Activity", e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(62));
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper stops the worker thread and discards any messages still queued.
        if (handlerThread != null) handlerThread.quit();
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
     * Shows a wait dialog and then runs startRead, passing the main handler for its UI messages;
     * unlike the button steps, a failure here is shown as a toast (90) rather than a dialog.
     */
    private void prepare() {
        try {
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
            startRead(handler);
        } catch (Exception e) {
            LogModel.printEx("YT**RemedyDrF1Activity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * 61 shows and 62 hides progress, 80 shows an error dialog, 90 a long toast, 21 and 1 set the
     * info and message text, 11 and 12 set the info text and reveal the sync or set button, and 81
     * shows a confirm-only dialog whose button closes the screen.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() are ignored, so no widget or dialog is touched
            // on a closing activity.
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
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
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 1:
                        tv_msg.setText(LogModel.getMsg(msg));
                        break;
                    case 81:
                        DialogInfo dialog = new DialogInfo.Builder(mContext)
                                .setMessage(msg.obj.toString())
                                .setPositive(getString(R.string.confirm)).setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                        finish();
                                    }

                                    @Override
                                    public void clickNegative(View view) {

                                    }
                                }).create();
                        dialog.show();
                        dialog.setSize(mContext);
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
                LogModel.printEx("YT**RemedyDrF1Activity", e);
                // A failure while updating the UI is itself reported as a toast.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    /**
     * Builds the fetch parameters from the controller's number and version plus fixed function and
     * remark codes, checks the network with a token request, then fetches and writes in one pass.
     */
    private void stepRead() throws Exception {
        isNetError = false;
        String mfg = Y15Model.getNumY15();
        String mpu_version = Y15Model.getU8(false).getString("name");
        bundle = new Bundle();
        bundle.putString("mfg",mfg);
        bundle.putString("mpu_version",mpu_version);
        bundle.putString("func","F004");
        bundle.putString("remark","00402B1801");
        try {
            HttpApi.getToken(mContext);
        } catch (Exception e) {
            // On token failure the sync button is shown with a hint, and the exception reaches the
            // worker's catch, which shows it in a dialog; getData and setParam do not run.
            isNetError = true;
            String msg = "请至网络好的地方,点击 " + bt_sync.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(11, msg));
            throw new Exception(msg);
        }
        getData();
        setParam();
    }

    private void getData() throws Exception {
        Bundle resultBundle = RemedyModel.getDataFunc(mContext, bundle);
        int code = resultBundle.getInt("code");
        // A nonzero code aborts with the server message and the code appended, and the previous
        // msg_content is kept unchanged.
        if (code != 0) {
            String message = resultBundle.getString("message");
            throw new Exception(message + getString(R.string.work_error1) + code);
        }
        msg_content = resultBundle.getString("msg_content");
        // After a network failure the fetch was run alone by the sync button, so the user is sent
        // to the set button through both the info text and a dialog.
        if(isNetError){
            String msg = "请点击 " + bt_set.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(12, msg));
            handler.sendMessage(handler.obtainMessage(80, msg));
        }
    }

    /**
     * Reads the controller first and then applies the remedy; the success dialog ends in (10) when
     * some address held a different value before the write, and in (11) otherwise.
     */
    private void setParam() throws Exception {
        if (msg_content == null || msg_content.isEmpty())
            throw new Exception("请点击 " + bt_sync.getText().toString() + " 按钮");
        startRead(handler);
        // Only after a change does it wait, re-read the controller number and collect base data; a
        // failed re-read is logged and waited out rather than stopping the step.
        if (checkRemedyFunc(mContext, msg_content, "04")) {
            Thread.sleep(200);
            try {
                Y15Model.getNumY15();
            } catch (Exception e) {
                LogModel.printEx("YT**RemedyDrF1Activity", e);
                Thread.sleep(200);
            }
            Thread.sleep(200);
            new Addr15API(mContext).collectBase("4",0);
            handler.sendMessage(handler.obtainMessage(81,
                    getString(R.string.successful) + " (10)"));
        } else {
            handler.sendMessage(handler.obtainMessage(81,
                    getString(R.string.successful) + " (11)"));
        }
    }

    /**
     * 作番对策
     *
     * @param msg_content
     * @throws Exception
     */
    public static boolean checkRemedyFunc(Context context, String msg_content, String tag) throws Exception {
        // Requires DIP switch SW1, as reported by isSW1, before any write. Returns true when at
        // least one addressed entry read back a value other than its target before it was written.
        String mfg = Y15Model.getNumY15();
        int model;
        model = Y15Model.getType(context);
        if (!Y15Model.isSW1())
            throw new Exception(context.getString(R.string.dip_sw1_on));
        JSONObject dataJson = JSON.parseObject(msg_content);
        JSONArray array = dataJson.getJSONArray("msg_content");
        // A missing or empty array is reported as data error (01) before anything is written.
        if (array == null || array.isEmpty())
            throw new Exception(YTConstants.PLEASE_CONTACT + "\n" + context.getString(R.string.data_error)
                    + " (01)");
        boolean isRemedy = false;
        for (int i = 0; i < array.size(); i++) {
            String msg_content_item = array.getString(i);
            //id
            String id = msg_content_item.substring(22, 26);
            //地址
            String ad = msg_content_item.substring(30, 38);
            //要修改到的值
            String value = msg_content_item.substring(38, 40);
            /*
            不同机种所对应的参数组
             */

            /*
            以20202020200146557500037C20为分界
             */
            int index15 = msg_content_item.indexOf("20202020200146557500037C20");
            /*
            以2020202020014655752001CC20为分界
             */
            int index32 = msg_content_item.indexOf("2020202020014655752001CC20");
            // Each entry is a hex string with fixed fields: characters 22–26 hold an id, 30–38 a
            // hex address and 38–40 the target byte. The first marker is required; if the second
            // marker is missing, it is placed four characters before the end.
            if (index15 == -1) {
                throw new Exception(YTConstants.PLEASE_CONTACT + "\n" + context.getString(R.string.data_error)
                        + " (02)");
            }
            if (index32 == -1) {
                index32 = msg_content_item.length() - 4;
            }
            String msg_content_item_real = "";
            // The segment to write depends on controller type. Type 15 takes characters 42 up to
            // the first marker, type 20 takes from 10 past the first marker up to the second, and
            // type 32 takes from 10 past the second up to four before the end; any other type
            // writes an empty string. For example, with the first marker at 120, no second marker
            // and length 200, type 20 writes characters 130–195.
            switch (model) {
                case 15:
                    msg_content_item_real = msg_content_item.substring(42, index15);
                    break;
                case 20:
                    msg_content_item_real = msg_content_item.substring(index15 + 10, index32);
                    break;
                case 32:
                    msg_content_item_real = msg_content_item.substring(index32 + 10, msg_content_item.length() - 4);
                    break;
            }
            // Entries with id 0000 are written with no read-back and no record.
            if ("0000".equals(id)) {
                Y15RW.wRemedy(msg_content_item_real);
                TimeUnit.MILLISECONDS.sleep(100);
            } else {
                LogModel.i("YT**RemedyDrF1Activity", "value:" + value);
                long adl;
                try {
                    adl = Long.parseLong(ad, 16);
                } catch (Exception e) {
                    // An address that is not valid hex skips the whole entry, so nothing is
                    // written for it.
                    continue;
                }
                // Characters 6–8 of the read reply are compared with the target byte, both before
                // and after the write.
                String ym1 = Y15RW.readAddr(adl, 2);
                String ffValue = ym1.substring(6, 8);
                LogModel.i("YT**RemedyDrF1Activity", ad + ",1," + ffValue);
                if (!value.equals(ffValue)) {
                    isRemedy = true;
                }
                Y15RW.wRemedy(msg_content_item_real);
                TimeUnit.MILLISECONDS.sleep(100);
                ym1 = Y15RW.readAddr(Long.parseLong(ad, 16), 1);
                String ff = ym1.substring(6, 8);
                LogModel.i("YT**RemedyDrF1Activity", ad + ",2," + ff);
                // A mismatch after writing gets exactly one more write and read; that result is
                // not checked again and is only logged and saved.
                if (!value.equals(ff)) {
                    Y15RW.wRemedy(msg_content_item_real);
                    TimeUnit.MILLISECONDS.sleep(100);
                    ym1 = Y15RW.readAddr(Long.parseLong(ad, 16), 1);
                    ff = ym1.substring(6, 8);
                    LogModel.i("YT**RemedyDrF1Activity", ad + ",3," + ff);
                }
                // Each addressed entry is saved with the value read before, the value read after
                // and the target, tagged "M3" plus the caller's tag, for example "M304" when
                // called from setParam.
                ContentValues cv = new ContentValues();
                cv.put("mfg", mfg);
                cv.put("chip", "mpu");
                cv.put("ad", ad);
                cv.put("old_value", ffValue);
                cv.put("new_value", ff);
                cv.put("modify_value", value);
                cv.put("tag", "M3" + tag);
                ParamModel.saveParamModify(context, cv);
            }
        }
        return isRemedy;
    }
}
