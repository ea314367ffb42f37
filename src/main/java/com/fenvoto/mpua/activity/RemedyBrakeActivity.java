/*
 * Drives a three-step controller update from an Android screen: it reads identifiers from the
 * controller, fetches encrypted parameter records from a server, then writes those records to the
 * controller where they differ. Button clicks and the swipe refresh post numbered messages to a
 * worker Handler on its own HandlerThread, so steps run one at a time and never overlap. The
 * worker reports back by posting numbered messages to the main-thread handler, which updates the
 * text, buttons, progress dialog, toasts and info dialogs. Steps share state through the bundle
 * field: stepRead fills mfg and mpu_version, stepSync adds msg_content, and stepSet consumes it,
 * so each step refuses to run until the earlier one has filled its keys.
 */
package com.fenvoto.mpua.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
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
import com.fenvoto.model.base.AESModel;
import com.fenvoto.model.https.HttpApi;
import com.fenvoto.model.https.HttpModel;
import com.fenvoto.model.https.HttpSettings;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.model.ParamModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ythttps.OkHttpModel;

public class RemedyBrakeActivity extends LocalY15Activity implements View.OnClickListener {

    private TextView tv_info;
    private Button bt_start, bt_sync, bt_set;
    private LinearLayout ll_factory;
    /**
     * Worker handler; it stays null until initThread runs from initEvents.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    /**
     * Carries results between steps; each read replaces it with a fresh Bundle, which drops any
     * msg_content left by an earlier sync.
     */
    private Bundle bundle;
    /**
     * Cleared only by stepRead and set only when the token request fails. After a failed sync
     * inside a read, a later successful sync from bt_sync finds it true and reveals bt_set with a
     * prompt.
     */
    private boolean isNetError;

    /**
     * Main-thread receiver for the codes the worker posts: 11 and 12 show text and reveal the sync
     * or set button, 21 only shows text, 61 and 62 show and hide the progress dialog, 80 opens a
     * confirm/cancel dialog, and 90 shows a long toast. Any other code is ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The worker posts from its own thread and can still do so after finish, so late
            // messages are dropped here instead of touching a closing screen.
            if (isFinishing()) return;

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
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogInfo dialogInfo = new DialogInfo.Builder(mContext)
                                .setMessage(LogModel.getMsg(msg))
                                .setPositive(getString(R.string.confirm))
                                .setNegative(getString(R.string.cancel))
                                .addClick(new DialogInfo.ClickListener() {
                                    // Both click callbacks are empty, so the dialog only informs.
                                    @Override
                                    public void clickPositive(View view) {
                                    }

                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                })
                                .create();
                        dialogInfo.show();
                        dialogInfo.setSize(mContext);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog("YT**RemedyBrakeActivity", e);
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_brake_remedy;
    }

    @Override
    protected void initViews() {
        super.initViews();

        try {
            initView();
            initListener();
            initSwipe();
        } catch (Exception e) {
            LogModel.printLog("YT**RemedyBrakeActivity", e);
        }
    }

    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh runs prepare on childHandler, queued behind a read, sync or set
                // already in progress.
                childHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        prepare();

                        // The spinner must be stopped on the main thread, so this is posted to
                        // handler; the 100 ms delay keeps it visible briefly even when prepare
                        // returns at once.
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

        initBack(new LocalY15Activity.TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });

        try {
            initTitle(getString(R.string.new_rule_remedy));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printLog("YT**RemedyBrakeActivity", e);
        }

        // The worker must exist before the first message. Code 0 then runs prepare as soon as the
        // screen is set up.
        initThread();

        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initView() {
        tv_info = (TextView) findViewById(R.id.tv_info);
        bt_start = (Button) findViewById(R.id.bt_start);
        bt_sync = (Button) findViewById(R.id.bt_sync);
        bt_set = (Button) findViewById(R.id.bt_set);
        ll_factory = (LinearLayout) findViewById(R.id.ll_factory);
    }

    private void initListener() {
        bt_start.setOnClickListener(this);
        bt_sync.setOnClickListener(this);
        bt_set.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        Button bt = (Button) view;
        // Each press is recorded with the button's visible label.
        RecordLog.record(mContext, new RecordLog("Y15Level1A", bt.getText().toString(), LOG_TAG));

        switch (view.getId()) {
            case R.id.bt_start:
                // Starting a read hides the sync and set buttons; they reappear only through codes
                // 11 and 12 when a retry is offered.
                tv_info.setText("");
                bt_sync.setVisibility(View.GONE);
                bt_set.setVisibility(View.GONE);
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_sync:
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
                // Work already queued is skipped once the activity is finishing.
                if (isFinishing()) return false;

                try {
                    switch (msg.what) {
                        case 0:
                            prepare();
                            break;
                        case 1: // read
                            // Each step shows the progress dialog first, and the finally block
                            // hides it, so a failed step still clears it. Any exception becomes a
                            // code 80 dialog carrying the exception text.
                            handler.sendMessage(handler.obtainMessage(61));
                            stepRead();
                            break;
                        case 2: // sync
                            handler.sendMessage(handler.obtainMessage(61));
                            stepSync(mContext);
                            break;
                        case 3: // set
                            handler.sendMessage(handler.obtainMessage(61));
                            stepSet(mContext);
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**RemedyBrakeActivity", e);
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

        if (handlerThread != null) {
            // quit drops messages still queued; a step already running finishes on the worker
            // thread.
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
     * Loads controller data before any step. Errors here appear as a toast (90) rather than a
     * dialog. Its own 61/62 pair also covers the refresh path, which calls it outside the worker's
     * switch.
     */
    private void prepare() {
        try {
            handler.sendMessage(handler.obtainMessage(61));

            startRead(handler);

            Y15RW.readAddr(0x407120L, 0xC3);
            Y15Model.getU8(false).getString("name");
            Y15Model.getU40(false).getString("neme");

            handler.sendMessage(handler.obtainMessage(1));
        } catch (Exception e) {
            LogModel.printLog("YT**RemedyBrakeActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Sent to the server with each sync; stepRead refuses to start while it is null or empty.
     */
    private String remark = "";

    /**
     * Snapshots the manufacturer number and MPU version into a new bundle, then runs sync and set
     * back to back, so one press does the whole job. If either step throws, the bundle keeps what
     * was filled, so bt_sync or bt_set can resume from there.
     */
    private void stepRead() throws Exception {
        isNetError = false;

        if (remark == null || remark.length() == 0) {
            throw new Exception("请选择厂商重试");
        }

        String mfg = Y15Model.getNumY15();
        String mpu_version = Y15Model.getU8(false).getString("name");

        LogModel.i("YT**RemedyBrakeActivity", remark + "," + mfg + "," + mpu_version);

        bundle = new Bundle();
        bundle.putString("mfg", mfg);
        bundle.putString("mpu_version", mpu_version);

        stepSync(mContext);
        stepSet(mContext);
    }

    private void stepSync(Context context) throws Exception {
        // Both checks send the user back to the start button, since only stepRead fills mfg.
        if (bundle == null) {
            throw new Exception("请点击 " + bt_start.getText().toString() + " 重试");
        }

        String mfg = bundle.getString("mfg");
        if (mfg == null || mfg.length() == 0) {
            throw new Exception("请点击 " + bt_start.getText().toString() + " 重试");
        }

        List<HashMap<String, String>> mapList = new ArrayList<>();
        HashMap<String, String> parm = new HashMap<>();
        parm.put("mfg", mfg);
        parm.put("mpu_version", bundle.getString("mpu_version"));
        parm.put("func", "F002");
        parm.put("remark", remark);
        mapList.add(parm);

        String get;
        try {
            // A token failure is the one network error that reveals bt_sync; failures later in the
            // exchange only reach the error dialog through the worker.
            get = HttpApi.getToken(context);
        } catch (Exception e) {
            isNetError = true;
            String info = "请至网络好的地方,点击 " + bt_sync.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(11, info));
            throw new Exception(info);
        }

        // The token reply carries a bearer token and an encrypted key. The key is decrypted
        // natively and then used as the AES key for both the request and the reply.
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        String tempKey = jsonObject.getString("key");
        String key = NativeHandler.DecryptServerData(context, tempKey);

        // The list is round-tripped through JSON to get a JSONArray, so msg_content goes out as an
        // array holding one object with mfg, mpu_version, func and remark.
        JSONArray array = JSON.parseArray(JSON.toJSONString(mapList));

        HashMap<String, Object> map = new HashMap<>();
        map.put("user", new SharedUser(context).getUser());
        map.put("msg_content", array);

        String json = JSON.toJSONString(map);
        LogModel.i("YT**RemedyBrakeActivity", "json:" + json);

        // The whole payload is encrypted with the shared IV and sent as a single data field, with
        // the token passed alongside.
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", "" + encryptJson);
        String bodyJson = JSON.toJSONString(hashMap);
        String getData = OkHttpModel.init().postSync(HttpSettings.YT_MSG_CONTENT, bodyJson, token);

        if (!HttpModel.isJson(getData)) {
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        }

        JSONObject object = JSON.parseObject(getData);
        // A reply without code fails on unboxing, and any nonzero code throws with the server
        // message; either way the worker shows the error dialog.
        int code = object.getInteger("code");
        String message = object.getString("message");
        if (code != 0) {
            throw new Exception("数据异常，" + code + "，" + message);
        }
        String data = object.getString("data");

        String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
        // The decrypted reply must be a JSON object whose msg_content array holds strings, because
        // stepSet parses it that way.
        bundle.putString("msg_content", decryptData);
        LogModel.i("YT**RemedyBrakeActivity", "decryptData:" + decryptData);

        if (isNetError) {
            String info = "请点击 " + bt_set.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(12, info));
            handler.sendMessage(handler.obtainMessage(80, info));
        }
    }

    private void stepSet(Context context) throws Exception {
        if (bundle == null) {
            throw new Exception("请点击" + bt_start.getText().toString() + " 按钮");
        }

        String msg_content = bundle.getString("msg_content");
        if (msg_content == null || msg_content.length() == 0) {
            throw new Exception("请点击 " + bt_sync.getText().toString() + " 按钮");
        }

        startRead(handler);

        // If either check fails, a dialog explains why and the method returns without writing.
        // msg_content stays in the bundle, so bt_set can be pressed again.
        if (!Y15Model.isEStop()) {
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.estop_confirm)));
            return;
        }

        if (!Y15Model.isSW1()) {
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.dip_sw1_on)));
            return;
        }

        String mfg = Y15Model.getNumY15();
        int type = Y15Model.getType(context);
        JSONObject object = JSON.parseObject(msg_content);
        JSONArray array = object.getJSONArray("msg_content");
        boolean isRemedy = false;
        // Each entry is a hex string sliced at fixed offsets: chars 22-25 are a selector, 30-37 an
        // eight-digit address and 38-39 the target byte. For example, an address field of 00407120
        // parses to 0x407120.
        for (int i = 0; i < array.size(); i++) {
            String content = array.getString(i);

            String temp = content.substring(22, 26);
            LogModel.i("YT**RemedyBrakeActivity", temp + "," + content);

            String address = content.substring(30, 38); // address
            String value = content.substring(38, 40); // value

            // The record to write is cut out relative to a fixed marker. Type 15 takes from index
            // 42 up to the marker, type 20 takes from ten past the marker to four chars before the
            // end, and any other type leaves data empty. For type 15 the marker must occur at or
            // after index 42, or substring throws and the whole step aborts.
            int tempIndex = content.indexOf("2020202020014655");
            String data = "";
            switch (type) {
                case 15:
                    int start = 42;
                    data = content.substring(start, tempIndex);
                    break;
                case 20:
                    int start2 = tempIndex + 10;
                    int end = content.length() - 4;
                    data = content.substring(start2, end);
                    break;
            }

            LogModel.i("YT**RemedyBrakeActivity", temp + "," + data + "," + address + "," + value);

            // Selector 0000 writes at once, with no read-back, no record and no change to
            // isRemedy.
            if ("0000".equals(temp)) {
                Y15RW.wRemedy(data);
                TimeUnit.MILLISECONDS.sleep(100);
            } else {
                LogModel.i("YT**RemedyBrakeActivity", "value:" + value);
                long ad;
                try {
                    // An address that is not valid hex skips only that entry.
                    ad = Long.parseLong(address, 16);
                } catch (Exception e) {
                    continue;
                }
                String valueOld = Y15RW.readAddr(ad, 0x02);
                // Chars 6-7 of the read reply are taken as the current byte and compared as text
                // with the target.
                valueOld = valueOld.substring(0x06, 0x08);

                LogModel.i("YT**RemedyBrakeActivity", address + ",1," + valueOld);

                if (!value.equals(valueOld)) {
                    // Only a real difference sets isRemedy. After the write and a 100 ms pause,
                    // the byte is read back and saved together with the old and target values as
                    // one modification row.
                    isRemedy = true;
                    Y15RW.wRemedy(data);
                    TimeUnit.MILLISECONDS.sleep(100);
                    String valueNew = Y15RW.readAddr(Long.parseLong(address, 16), 0x01);
                    valueNew = valueNew.substring(0x06, 0x08);

                    LogModel.i("YT**RemedyBrakeActivity", address + ",2," + valueNew);

                    ContentValues cv = new ContentValues();
                    cv.put("mfg", mfg);
                    cv.put("chip", "mpu");
                    cv.put("ad", address);
                    cv.put("old_value", valueOld);
                    cv.put("new_value", valueNew);
                    cv.put("modify_value", value);
                    cv.put("tag", "M3");
                    ParamModel.saveParamModify(context, cv);
                }
            }
        }

        // Runs only if at least one addressed byte was changed. Example: if chars 6-9 of the reply
        // are 0C80 (3200), ss is 1600, so the two writes send 80000640 and 80010640 before the
        // controller restarts.
        if (isRemedy) {
            String data00 = Y15RW.readAddr(0x801100L, 0x02);
            String substring0 = data00.substring(0x06, 0x0A);
            int s = Integer.parseInt(substring0, 16);
            int ss = s / 2; // 减半

            String data_8000 = "8000" + String.format("%04X", ss);
            Y15RW.writeAddr(0x407320L, 0x04, data_8000);

            String data_8001 = "8001" + String.format("%04X", ss);
            Y15RW.writeAddr(0x407320L, 0x04, data_8001);

            handler.sendMessage(handler.obtainMessage(90, "电梯重启中"));

            Y15Model.restartMpu();

            Thread.sleep(100);

            handler.sendMessage(handler.obtainMessage(80, "厂商选择成功，请做阶高后确认电梯平层是否正常"));
        } else {
            handler.sendMessage(handler.obtainMessage(80,
                    "平层感应器参数正确，若仍存在平层不良" +
                            "\n" +
                            "请" +
                            "\n   ① 确认安装位置" +
                            "\n   ② 至平层微调页面"));
        }
    }
}
