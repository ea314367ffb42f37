/*
 * Fetches remedy data for the connected unit from a server and writes it into the unit, then
 * reports the outcome. Button clicks on the main thread post codes 1, 2 or 3 to a background
 * HandlerThread, which runs the full flow (token, fetch, write), a fetch only, or a write only.
 * The background thread posts codes back to the main-thread handler, which updates the text,
 * reveals the sync or set button, and shows the progress dialog, error dialogs, toasts or the
 * final dialog. The fields bundle, msg_content and isNetError carry state between those steps. A
 * write alone therefore relies on an earlier successful fetch, and a fetch alone reuses the bundle
 * built by the last full run.
 */
package com.fenvoto.mpua.rw;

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
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.zaltafen.Dialog1Activity;

public class RemedyRwActivity extends Dialog1Activity implements View.OnClickListener {

    private static final String TAG = "YT**RemedyRwActivity";

    public String LOG_TAG;

    private TextView tv_info;
    /**
     * Bound to handlerThread's looper; it exists only after initThread, which runs last in
     * onCreate.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    private Button bt_start;
    private Button bt_set;
    private Button bt_sync;

    String remark;
    private Bundle bundle;
    /**
     * Set when the token request of the last full run failed, so a later manual fetch also prompts
     * the user to press the set button.
     */
    private boolean isNetError;
    /**
     * Raw JSON text from the last successful fetch; setData refuses to run while it is null or
     * empty.
     */
    private String msg_content;

    /**
     * Main-thread handler: 11 and 12 show text and reveal the sync or set button, 21 shows text
     * only, 61/62 show and hide progress, 80 shows an error dialog, 81 shows the final dialog and
     * 90 a toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The background thread can still post after finishing starts, so UI work is dropped
            // from then on.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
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
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 81:
                        // The negative button is passed as null; confirming returns RESULT_OK with
                        // Flag=true to the caller and closes the screen.
                        DialogInfo dialog = new DialogInfo.Builder(mContext)
                                .setMessage(msg.obj.toString())
                                .setPositive(getString(R.string.confirm)).setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View v) {
                                        Intent intent = new Intent();
                                        intent.putExtra("Flag", true);
                                        setResult(RESULT_OK, intent);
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
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remedy_rw);
        // The result is set up front, so the caller gets RESULT_OK with Flag=true even if the
        // screen is closed before the final dialog.
        Intent intent = new Intent();
        intent.putExtra("Flag", true);
        setResult(RESULT_OK, intent);
        try {
            initView();
            initListener();
            initData();
            // The background thread is started last, after the views and listeners it posts to are
            // ready.
            initThread();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    private void initData() {
        remark = getIntent().getStringExtra("remark");
        LogModel.i(TAG, " remark," + remark);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.param_rw));
    }

    private void initView() {
        setWindow(0.8f);
        tv_info = findViewById(R.id.tv_info);
        bt_start = findViewById(R.id.bt_start);
        bt_sync = findViewById(R.id.bt_sync);
        bt_set = findViewById(R.id.bt_set);
    }

    private void initListener() {
        bt_start.setOnClickListener(this);
        bt_sync.setOnClickListener(this);
        bt_set.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        Button b = (Button) v;
        // Every press is logged with the button's visible label.
        RecordLog.record(mContext, new RecordLog("RemedyRwA", b.getText().toString(), LOG_TAG));
        switch (v.getId()) {
            case R.id.bt_start:
                tv_info.setText("");
                // Both follow-up buttons are hidden so that only the one the new run asks for
                // reappears.
                bt_sync.setVisibility(View.GONE);
                bt_set.setVisibility(View.GONE);
                // Network and device I/O run on the background thread, never on the main thread.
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

    /**
     * A HandlerThread handles one message at a time, so quick repeated clicks queue up instead of
     * running at the same time.
     */
    private void initThread() {
        //用于子线程与UI主线程交互
        handlerThread = new HandlerThread("feedback");//创建一个HandlerThread并启动它，用于后台工作
        handlerThread.start();
        //使用HandlerThread的looper对象创建Handler
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {//创建Handler对象，将Handler绑定到handlerThread线程的Looper对象上，这里的回调方法是调用线程的回调方法，即工作子线程
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 1:
                            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait) + " (R)"));
                            handle();
                            break;
                        case 2:
                            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait) + " (G)"));
                            getData();
                            break;
                        case 3:
                            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait) + " (S)"));
                            setData();
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    // Progress is hidden even after a failure; the error dialog (80) is queued
                    // before this 62, so it is posted first.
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
            // quit drops queued messages but lets the one in progress finish; the isFinishing
            // checks keep it from touching the UI.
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

    /**
     * Builds the request bundle from the unit number, the version name, function code F004 and the
     * caller's remark, then gets a token, fetches and writes.
     */
    private void handle() throws Exception {
        isNetError = false;
        String mfg = Y15Model.getNumY15();
        String u8 = Y15Model.getU8(false).getString("name");
        bundle = new Bundle();
        bundle.putString("mfg", mfg);
        bundle.putString("mpu_version", u8);
        bundle.putString("func", "F004");
        bundle.putString("remark", remark);
        try {
            //获取token
            HttpApi.getToken(mContext);
        } catch (Exception e) {
            // Flags the failure and tells the user to press sync; the throw stops the fetch and
            // write, and the background catch shows the same text in a dialog.
            isNetError = true;
            //如果异常，通过tv_info提示并显示同步按钮
            String info = "请至网络好的地方,点击 " + bt_sync.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(11, info));
            throw new Exception(info);
        }
        getData();
        setData();
    }

    /**
     * A non-zero code becomes an exception whose text is the server message, the work_error1 text
     * and the code, e.g. code 3 ends in "3". msg_content is stored before the isNetError check, so
     * after a failed full run a successful sync both keeps the data and prompts for set.
     */
    private void getData() throws Exception {
        Bundle nBundle = RemedyModel.getDataFunc(mContext, bundle);
        int code = nBundle.getInt("code");
        if (code != 0) {
            String message = nBundle.getString("message");
            throw new Exception(message + getString(R.string.work_error1) + code);
        }
        msg_content = nBundle.getString("msg_content");
        if (isNetError) {
            String info = "请点击 " + bt_set.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(12, info));
            handler.sendMessage(handler.obtainMessage(80, info));
        }
    }

    private void setData() throws Exception {
        // Nothing fetched yet, or an empty fetch: the user is asked to sync first.
        if (msg_content == null || msg_content.isEmpty()) {
            throw new Exception("请点击 " + bt_sync.getText().toString() + " 按钮");
        }
        // Both branches report success. Suffix 10 means at least one address held a value other
        // than its target before writing, and 11 means none did. The unit-number read between the
        // pauses may fail without stopping the flow.
        if (checkRemedyFunc(mContext, msg_content, "04")) {
            Thread.sleep(200);
            try {
                Y15Model.getNumY15();
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                Thread.sleep(200);
            }
            Thread.sleep(200);
            handler.sendMessage(handler.obtainMessage(81, getString(R.string.successful) + " (10)"));
        } else {
            handler.sendMessage(handler.obtainMessage(81, getString(R.string.successful) + " (11)"));
        }
    }

    /**
     * Parses msg_content as a JSON object holding a string array with the same key. Each entry is
     * read by fixed character offsets: 22–26 is a selector, 30–38 a hex address, 38–40 the target
     * value, and the payload is cut out around two marker strings. Returns true if any addressed
     * entry differed from its target before being written.
     */
    public boolean checkRemedyFunc(Context context, String msg_content, String flag) throws Exception {
        // 获取新mfg
        String mfg = Y15Model.getNumY15();
        //判断当前为U15 or U20 or U32
        int type = Y15Model.getType(context);
        // A failed SW1 check only raises a toast; writing still goes ahead.
        if (!Y15Model.isSW1()) {
            handler.sendMessage(handler.obtainMessage(90, context.getString(R.string.dip_sw1_on)));
        }
        JSONArray array = JSON.parseObject(msg_content).getJSONArray("msg_content");
        if (array == null || array.isEmpty()) {
            throw new Exception(YTConstants.PLEASE_CONTACT + "\n" + context.getString(R.string.data_error) + " (01)");
        }
        boolean isRemedy = false;
        for (int i = 0; i < array.size(); i++) {
            String content = array.getString(i);
            // These fixed offsets assume each entry has at least 40 characters. A shorter one
            // throws, and the background handler shows the exception in a dialog.
            String temp = content.substring(22, 26);
            String address = content.substring(30, 38);
            String value = content.substring(38, 40);
            // The first marker is required (error 02). A missing second marker defaults to
            // length-4, so the last four characters are never part of the payload.
            int tempIndex = content.indexOf("20202020200146557500037C20");
            int tempIndex1 = content.indexOf("2020202020014655752001CC20");
            if (tempIndex == -1) {
                throw new Exception(YTConstants.PLEASE_CONTACT + "\n" + context.getString(R.string.data_error) + " (02)");
            }
            if (tempIndex1 == -1) {
                tempIndex1 = content.length() - 4;
            }
            String data = "";
            // Payload by unit type. For 15 it runs from 42 up to the first marker. For 20 it runs
            // from 10 past the first marker to the second, e.g. length 200 with the first marker
            // at 120 and no second gives 130..196. For 32 it runs from 10 past the second marker
            // to length-4. Any other type leaves data empty.
            switch (type) {
                case 15:
                    data = content.substring(42, tempIndex);
                    break;
                case 20:
                    data = content.substring(tempIndex + 10, tempIndex1);
                    break;
                case 32:
                    data = content.substring(tempIndex1 + 10, content.length() - 4);
                    break;
            }
            // Selector "0000" entries are written directly, with no read-back and no change
            // record.
            boolean isFlag = "0000".equals(temp);
            if (isFlag) {
                Y15RW.wRemedy(data);
                TimeUnit.MILLISECONDS.sleep(100);
            } else {
                LogModel.i(TAG, "value:" + value);
                long ad;
                try {
                    // An address that is not valid hex skips the whole entry, so it is neither
                    // written nor recorded.
                    ad = Long.parseLong(address, 16);
                } catch (Exception e) {
                    continue;
                }
                // Characters 6–8 of the read reply are compared with the two-character target; a
                // difference before writing marks the run as a real remedy.
                String valueOld = Y15RW.readAddr(ad, 2).substring(6, 8);
                LogModel.i(TAG, address + ",1," + valueOld);
                if (!value.equals(valueOld)) {
                    isRemedy = true;
                }

                Y15RW.wRemedy(data);

                TimeUnit.MILLISECONDS.sleep(100);
                String valueNew = Y15RW.readAddr(Long.parseLong(address, 16), 1).substring(6, 8);
                LogModel.i(TAG, address + ",2," + valueNew);
                // One retry only; no error is raised if the value still differs after it.
                if (!value.equals(valueNew)) {
                    Y15RW.wRemedy(data);//try again
                    TimeUnit.MILLISECONDS.sleep(100);
                    valueNew = Y15RW.readAddr(Long.parseLong(address, 16), 1).substring(6, 8);
                    LogModel.i(TAG, address + ",3," + valueNew);
                }
                //保存修改记录
                ContentValues cv = new ContentValues();
                cv.put("mfg", mfg);
                cv.put("chip", "mpu");
                cv.put("ad", address);
                cv.put("old_value", valueOld);
                cv.put("new_value", valueNew);
                cv.put("modify_value", value);
                cv.put("tag", "M1");
                ParamModel.saveParamModify(context, cv);
            }
        }
        // Pre-write mismatches decide the result; whether a write was confirmed does not.
        return isRemedy;
    }
}
