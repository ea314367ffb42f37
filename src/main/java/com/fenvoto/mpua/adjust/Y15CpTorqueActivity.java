/*
 * Shows and edits one signed 16-bit register value, given in percent, in a dialog. The bundle's
 * position and type choose the register address, its default value and the sign the value must
 * have. Reads and writes run in order on a background HandlerThread, driven by message 1 (build
 * the table and read) and message 2 (write the hex value carried in obj). UI work goes back to the
 * main-thread handler by message code: 11 closes, 61/62 show and hide progress, 80 shows a dialog
 * and 90 a toast.
 */
package com.fenvoto.mpua.adjust;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.mpua.models.InvModel;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.part.Info01Adapter;
import com.garrilin.view.dialog.part.Info01Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.model.ParamModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.zaltafen.BaseDialogActivity;

public class Y15CpTorqueActivity extends BaseDialogActivity implements View.OnClickListener {
    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * Register address as four hex digits, set only by initGv, so no read or write can target the
     * right register until message 1 has run.
     */
    private String inv;
    private GridView gv_info;
    private Info01Adapter adapter;
    private Bundle getBundle;
    private String mfg;
    private String name;
    private String position;
    /**
     * Default value as four hex digits; the reset button writes it unchanged.
     */
    private String system;
    private String unit;
    private EditText et_set;
    private String max;
    private String min;
    /**
     * Sign the entered value must have: true needs a non-negative value, false needs a leading
     * minus.
     */
    private boolean isPlus;
    private String type;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_cp_torque;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initData();
            initThread();
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CpTorqueActivity", e);
        }
    }

    private void initData() {
        // The bundle is kept whole so that closing can hand it back unchanged as the activity
        // result.
        Intent getIntent = getIntent();
        if (getIntent != null) {
            getBundle = getIntent.getBundleExtra("info");
            name = getBundle.getString("name");
            position = getBundle.getString("position");
            type = getBundle.getString("type");
            mfg = getBundle.getString("mfg");
        }
        initTitle(name, handler);
        // Refresh goes through the worker thread because reading the register blocks.
        initRefresh(new TCallback() {
            @Override
            public void click(View v) {
                childHandler.sendMessage(childHandler.obtainMessage(1));
            }
        });
    }

    private void initView() {
        setWindow(0.8f);
        gv_info = findViewById(R.id.gv_info);
        TextView tv_ok = findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(this);
        TextView tv_back = findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        TextView tv_reset = findViewById(R.id.tv_reset);
        tv_reset.setOnClickListener(this);
        et_set = findViewById(R.id.et_set);
        et_set.setRawInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void initThread() {
        // One looper handles every register access, so reads and writes never overlap and run in
        // the order they are queued.
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 1:
                            // initGv must run first because it sets inv; the 100 ms pause gives
                            // the read set-up time before readModel.
                            initGv();
                            Y15RW.initReadY15();
                            TimeUnit.MILLISECONDS.sleep(100);
                            String valueNew = InvModel.readModel(inv);
                            refreshGv(valueNew);
                            break;
                        case 2:
                            // The progress dialog is shown before any blocking work starts, and
                            // the finally block always hides it, even when the write fails.
                            handler.sendMessage(handler.obtainMessage(61));
                            try {
                                String value = "" + message.obj.toString();
                                Y15RW.initReadY15();
                                TimeUnit.MILLISECONDS.sleep(100);
                                // The old value is read before writing so the change record holds
                                // the before value, the requested value and the value read back.
                                String valueOld = InvModel.readModel(inv);
                                InvModel.writeModel(inv, value);
                                // The one-second wait lets the write settle, so the read-back
                                // shows the stored value rather than the old one.
                                TimeUnit.SECONDS.sleep(1);
                                String valueNew1 = InvModel.readModel(inv);

                                ContentValues cv = new ContentValues();
                                cv.put("mfg", mfg);
                                cv.put("chip", "inv");
                                cv.put("ad", inv);
                                cv.put("old_value", valueOld);
                                cv.put("new_value", valueNew1);
                                cv.put("modify_value", value);
                                cv.put("tag", "I6");
                                ParamModel.saveParamModify(mContext, cv);

                                refreshGv(valueNew1);

                                // Success is reported only after the write, the record and the
                                // table refresh all finish without an exception; any failure shows
                                // a dialog instead.
                                handler.sendMessage(handler.obtainMessage(90,
                                        getString(R.string.successfully)));
                            } catch (Exception e) {
                                handler.sendMessage(handler.obtainMessage(80,
                                        e.toString()));
                            } finally {
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15CpTorqueActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
        // The first read is queued here. Any write message queued later is handled after it on the
        // same looper, so inv is already set by then.
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // Quitting drops any messages still queued, so a pending read or write is skipped when
            // the dialog closes.
            handlerThread.quit();
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        try {
            // The cast holds because only the three TextView buttons use this listener; their
            // label text is logged with mfg.
            TextView bt = (TextView) v;
            RecordLog.record(mContext, new RecordLog("Y15CpTorqueA", bt.getText().toString(), mfg));
            switch (v.getId()) {
                case R.id.tv_back:
                    handler.sendMessage(handler.obtainMessage(11));
                    break;
                case R.id.tv_ok:
                    SoftKeyboardUtils.hideSoftKeyboard(this);
                    // Checks run in order: number format, empty text, sign and then range. Each
                    // failure throws, and the outer catch shows the message in a dialog.
                    String temp = et_set.getText().toString();
                    try {
                        Double.parseDouble(temp);
                    } catch (NumberFormatException e) {
                        throw new Exception("设定值异常，请确认后重试");
                    }
                    if (temp.isEmpty()) {
                        throw new Exception("请输入设定值");
                    }
                    temp = temp.replace("—", "-");
                    if (isPlus && temp.startsWith("-")) {
                        throw new Exception("设定值应为正值");
                    }
                    if (!isPlus && !temp.startsWith("-")) {
                        throw new Exception("设定值应为负值");
                    }
                    // Example: with isPlus false, "-75.1" passes the sign check, lies inside -150
                    // to 150, and decToHex turns it into "FD11".
                    if (Double.parseDouble(temp) < Double.parseDouble(min) ||
                            Double.parseDouble(temp) > Double.parseDouble(max)) {
                        throw new Exception(getString(R.string.out_range) + "\n" + getString(R.string.range_value1) + min + " - " + max);
                    }
                    String value = decToHex(temp);
                    LogModel.i("YT**Y15CpTorqueActivity", "value," + value);
                    childHandler.sendMessage(childHandler.obtainMessage(2, value));
                    break;
                case R.id.tv_reset:
                    LogModel.i("YT**Y15CpTorqueActivity", "system," + system);
                    try {
                        // Parsing only checks that system is valid hex; if it is not, the write is
                        // never queued.
                        Long.parseLong(system, 16);
                    } catch (Exception e) {
                        throw new Exception("默认值异常，请确认后重试");
                    }
                    childHandler.sendMessage(childHandler.obtainMessage(2, system));
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CpTorqueActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * 初始化刷新表格
     */
    private void initGv() {
        try {
            // Positions "0" and "2" are positive when type is "81" and negative otherwise; "1" and
            // "3" are the other way round. Any other position leaves inv, system and isPlus as
            // they were.
            switch (position) {
                case "0":
                    inv = "072B";
                    if ("81".equals(type)) {
                        // "0384" is shown as 90.0 and "FD11" as -75.1 in the default row.
                        system = "0384";
                        isPlus = true;
                    } else {
                        system = "FD11";
                        isPlus = false;
                    }
                    break;
                case "1":
                    inv = "072C";
                    if ("81".equals(type)) {
                        system = "FD11";
                        isPlus = false;
                    } else {
                        system = "0384";
                        isPlus = true;
                    }
                    break;
                case "2":
                    inv = "072D";
                    if ("81".equals(type)) {
                        system = "0384";
                        isPlus = true;
                    } else {
                        system = "FD11";
                        isPlus = false;
                    }
                    break;
                case "3":
                    inv = "072E";
                    if ("81".equals(type)) {
                        system = "FD11";
                        isPlus = false;
                    } else {
                        system = "0384";
                        isPlus = true;
                    }
                    break;
            }
            unit = "%";
            min = "-150";
            max = "150";
            List<Info01Entity> list = new ArrayList<>();
            list.add(new Info01Entity(getString(R.string.system_value1), hexToDec(system)));
            // Row order matters: refreshGv updates index 1, the current value, which shows "-"
            // until the first read.
            list.add(new Info01Entity(getString(R.string.current_value1), "-"));
            list.add(new Info01Entity(getString(R.string.unit1), "" + unit));
            list.add(new Info01Entity(getString(R.string.range_value1), min + " - " + max));
            adapter = new Info01Adapter(this, list);
            // initGv runs on the worker thread, so the adapter is attached through the main
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_info.setAdapter(adapter);
                }
            });
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * 刷新表格
     *
     * @param valueNew valueNew
     */
    private void refreshGv(String valueNew) {
        try {
            LogModel.i("YT**Y15CpTorqueActivity", inv + "," + valueNew);
            String value = hexToDec(valueNew);
            // If no table exists yet, one is built first so the update posted below has an
            // adapter.
            if (adapter == null) {
                initGv();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The value read is also put into the input field, so editing starts from the
                    // current register value.
                    adapter.notifyContent(gv_info, 1, value);
                    et_set.setText(value);
                }
            });
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Register values are 16-bit two's complement in tenths of a unit, and the tenths are kept.
     * Example: "FD11" = 64785, minus 65536 gives -751, shown as -75.1; "0384" = 900, shown as
     * 90.0.
     */
    private String hexToDec(String temp) {
        // A null or non-hex string throws here; both callers catch it and show it in a dialog.
        int i_temp = Integer.valueOf(temp, 16);
        if (i_temp > Short.MAX_VALUE) {
            return String.valueOf((i_temp - 65536) / 10.0);
        } else {
            return String.valueOf(i_temp / 10.0);
        }
    }

    /**
     * Inverse of hexToDec: units times ten, rounded to whole tenths, negatives wrapped into 16
     * bits. Example: "-75.1" gives -751, 65536 - 751 = 64785 = "FD11"; "90" gives 900 = "0384".
     */
    private String decToHex(String temp) {
        // Inputs checked to -150..150 give -1500..1500 tenths, which always fits in four hex
        // digits once a negative value is wrapped.
        int i_temp = (int) Math.round(Double.parseDouble(temp) * 10);
        if (i_temp < 0)
            return "" + String.format("%04x", (65536 + i_temp)).toUpperCase();
        else
            return "" + String.format("%04x", i_temp).toUpperCase();
    }

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() has begun are dropped, so no dialog or toast
            // opens on a closing activity.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 11:
                        Intent back01 = new Intent();
                        // The result carries the same bundle received in initData, with RESULT_OK
                        // whether or not a value was written.
                        back01.putExtra("bundle", getBundle);
                        LogModel.i("YT**Y15CpTorqueActivity", "getBundle:" + getBundle);
                        setResult(RESULT_OK, back01);
                        finish();
                        break;
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(Y15CpTorqueActivity.this, msg);
                        break;
                    case 90:
                        Toast.makeText(Y15CpTorqueActivity.this, LogModel.getMsg(msg), Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15CpTorqueActivity", e);
            }
        }
    };
}
