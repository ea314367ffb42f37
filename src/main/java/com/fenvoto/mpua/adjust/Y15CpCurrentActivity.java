/*
 * Shows one inverter setting in a dialog, reads its current raw value from the device, and lets
 * the user write a new value or restore the system default. The UI thread handles input and checks
 * it against the min to max range. A HandlerThread does every device read and write. The two sides
 * exchange Message codes on handler and childHandler, plus Runnables posted back to the UI thread.
 * Each write reads the old value, writes the new hex string, rereads it and saves a change record
 * before the grid is refreshed. Values move between the device and the screen as hex strings
 * scaled by the parse factor.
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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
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

//I5
public class Y15CpCurrentActivity extends BaseDialogActivity implements View.OnClickListener {

    private GridView gv_info;
    /**
     * Built on the worker thread by initGv and set on the grid from the UI thread; refreshGv
     * rebuilds it when it is still null.
     */
    private Info01Adapter adapter;
    private EditText et_set;
    /**
     * Worker-thread handler: what 1 reloads the grid and rereads the device, what 2 writes
     * message.obj as the new hex value.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;

    private String name, system, mfg;
    /**
     * Filled by initGv from InvModel.getCurrent and null until the first refresh has run. Pressing
     * OK before that fails in parsing, and the error dialog is shown.
     */
    private String inv, parse, min, max;
    /**
     * The "info" extras received on launch, handed back unchanged as "bundle" when the user
     * presses back.
     */
    private Bundle getBundle;

    /**
     * UI-thread dispatcher: 90 shows a toast, 80 an error dialog, 61 and 62 show and hide the
     * progress dialog, and 11 returns the result and finishes.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive once the activity is finishing, such as a worker write
            // that completes after back was pressed.
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 90:
                        Toast.makeText(Y15CpCurrentActivity.this, LogModel.getMsg(msg), Toast.LENGTH_LONG).show();
                        break;
                    case 80:
                        DialogUtils.showDialog(Y15CpCurrentActivity.this, msg);
                        break;
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 11:
                        Intent intent = new Intent();
                        intent.putExtra("bundle", getBundle);
                        LogModel.i("YT**Y15CpCurrentActivity", "getBundle:" + getBundle);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15CpCurrentActivity", e);
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_cp_current;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            // The order matters because initTitle needs name from initData and initThread starts
            // the first refresh that uses name and mfg; an exception in any step skips the steps
            // after it.
            initView();
            initData();
            initTitle();
            initThread();
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CpCurrentActivity", e);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (null != intent) {
            getBundle = intent.getBundleExtra("info");
            // name is both the dialog title and the key initGv uses to look up the setting.
            name = getBundle.getString("name");
            system = getBundle.getString("system");
            mfg = getBundle.getString("mfg");
        }
    }

    private void initTitle() {
        initTitle(name, handler);
        initRefresh(new TCallback() {
            @Override
            public void click(View v) {
                // A refresh rebuilds the whole grid, so the range and unit are reloaded as well as
                // the current value.
                childHandler.sendMessage(childHandler.obtainMessage(1));
            }
        });
    }

    private void initView() {
        setWindow(0.8F);
        gv_info = (GridView) findViewById(R.id.gv_info);
        TextView bt_ok = (TextView) findViewById(R.id.bt_ok);
        TextView bt_back = (TextView) findViewById(R.id.bt_back);
        bt_ok.setOnClickListener(this);
        bt_back.setOnClickListener(this);
        TextView bt_reset = (TextView) findViewById(R.id.bt_reset);
        bt_reset.setOnClickListener(this);

        et_set = (EditText) findViewById(R.id.et_set);
        // Only the keyboard type changes; the text is not filtered, so onClick still parses it.
        et_set.setRawInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void initThread() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 1://刷新
                            // initGv must run before the read because it sets inv, the address
                            // that readModel uses.
                            initGv();
                            Y15RW.initReadY15();
                            TimeUnit.MILLISECONDS.sleep(100);
                            String valueNew = InvModel.readModel(inv);
                            refreshGv(valueNew);
                            break;
                        case 2:
                            // obj is the hex string produced by getValue in onClick.
                            String value = "" + message.obj.toString();
                            // The progress dialog is shown here and hidden in the finally block,
                            // so it closes even when the write throws.
                            handler.sendMessage(handler.obtainMessage(61));
                            try {
                                Y15RW.initReadY15();
                                TimeUnit.MILLISECONDS.sleep(100);
                                String oldValue = InvModel.readModel(inv);
                                InvModel.writeModel(inv, value);
                                // newValue is read one second after the write, so the record and
                                // the grid show what the device reports rather than the requested
                                // value.
                                TimeUnit.SECONDS.sleep(1);
                                String newValue = InvModel.readModel(inv);
                                // The change record keeps the value before, the value requested
                                // and the value read back, all as hex strings.
                                ContentValues cv = new ContentValues();
                                cv.put("mfg", mfg);
                                cv.put("chip", "inv");
                                cv.put("ad", inv);
                                cv.put("old_value", oldValue);
                                cv.put("new_value", newValue);
                                cv.put("modify_value", value);
                                cv.put("tag", "I5");
                                ParamModel.saveParamModify(mContext, cv);
                                refreshGv(newValue);
                                handler.sendMessage(handler.obtainMessage(90, getString(R.string.successfully)));
                            } catch (Exception e) {
                                handler.sendMessage(handler.obtainMessage(80, e.toString()));
                            } finally {
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15CpCurrentActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
        // Loads the setting and reads the device once when the dialog opens.
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != handlerThread) {
            // Quitting the looper discards any refresh or write messages still queued.
            handlerThread.quit();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        try {
            TextView bt = (TextView) v;
            // Every button press is logged with its label before it runs, so failed attempts are
            // recorded too.
            RecordLog.record(mContext, new RecordLog("Y15CpCurrentA", bt.getText().toString(), mfg));
            switch (v.getId()) {
                case R.id.bt_ok:
                    SoftKeyboardUtils.hideSoftKeyboard(this);
                    String temp = et_set.getText().toString();
                    try {
                        // Non-numeric input, empty text included, is rejected here before the
                        // range check.
                        Double.parseDouble(temp);
                    } catch (NumberFormatException e) {
                        throw new Exception("设定值异常，请确认后重试");
                    }
                    if (temp.length() == 0) {
                        throw new Exception(getString(R.string.out_range) + "\n" + getString(R.string.range_value1) + min + " - " + max);
                    }
                    // Both bounds are inclusive: with min 0 and max 50, 50 is accepted and 50.1 is
                    // rejected.
                    if (Double.parseDouble(temp) < Double.parseDouble(min) || Double.parseDouble(temp) > Double.parseDouble(max)) {
                        throw new Exception(getString(R.string.out_range) + "\n" + getString(R.string.range_value1) + min + " - " + max);
                    }
                    String value = getValue(temp, parse);
                    LogModel.i("YT**Y15CpCurrentActivity", temp + "," + value);
                    childHandler.sendMessage(childHandler.obtainMessage(2, value));
                    break;
                case R.id.bt_reset:
                    // A system value of "-" means no default exists, so reset is refused.
                    if ("-".equals(system)) {
                        throw new Exception("暂无默认值，无法复归");
                    } else {
                        // Reset takes the same write path as OK but skips the range check.
                        String value1 = getValue(system, parse);
                        LogModel.i("YT**Y15CpCurrentActivity", system + "," + value1);
                        childHandler.sendMessage(childHandler.obtainMessage(2, value1));
                    }
                    break;
                case R.id.bt_back:
                    handler.sendMessage(handler.obtainMessage(11));
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CpCurrentActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void initGv() {
        try {
            // Supplies inv, parse, unit, min and max for this setting name.
            Bundle bundle = InvModel.getCurrent(this, name);
            bundle.putString("name", name);
            bundle.getString("mpu");
            inv = bundle.getString("inv");
            parse = bundle.getString("parse");
            String unit = bundle.getString("unit");
            min = bundle.getString("min");
            max = bundle.getString("max");
            LogModel.i("YT**Y15CpCurrentActivity", bundle.toString());
            List<Info01Entity> list = new ArrayList<>();
            list.add(new Info01Entity(getString(R.string.system_value1), "" + system));
            // Position 1 holds "-" until refreshGv replaces it with the value read from the
            // device.
            list.add(new Info01Entity(getString(R.string.current_value1), "-"));
            list.add(new Info01Entity(getString(R.string.unit1), "" + unit));
            list.add(new Info01Entity(getString(R.string.range_value1), min + " - " + max));
            adapter = new Info01Adapter(this, list);
            // The adapter is built on the worker thread, so it is attached on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_info.setAdapter(adapter);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CpCurrentActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void refreshGv(final String valueNew) {
        try {
            LogModel.i("YT**Y15CpCurrentActivity", inv + "," + valueNew);
            // If no adapter exists yet, initGv builds one first so that notifyContent has a
            // target.
            if (null == adapter) initGv();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // et_set is filled with the scaled current value, so pressing OK without
                    // editing writes back that same value.
                    String value = "" + getDecimal(valueNew, parse);
                    adapter.notifyContent(gv_info, 1, value);
                    et_set.setText(value);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CpCurrentActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Converts a raw hex reading to a display value by multiplying by parse and formatting with
     * parse as the DecimalFormat pattern, rounding half up. Example: "00C8" is 200, and with parse
     * "0.1" it becomes 20.0 before formatting. Null or empty input is returned unchanged.
     */
    public static String getDecimal(String value, String parse) {
        if (null == value || value.isEmpty()) return value;
        // Without a factor the raw value is shown unscaled, with "1" as both the multiplier and
        // the pattern.
        if (null == parse || parse.isEmpty()) parse = "1";
        BigDecimal parseD = new BigDecimal(parse);
        // value must be hex text that fits an int; anything else throws NumberFormatException.
        BigDecimal valueD = new BigDecimal(Integer.valueOf(value, 16));
        @SuppressLint("DefaultLocale")
        DecimalFormat df = new DecimalFormat(parse);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(parseD.multiply(valueD));
    }

    @SuppressLint("DefaultLocale")
    private String getValue(String value, String parse) {
        BigDecimal n = new BigDecimal(value);
        BigDecimal par = new BigDecimal(parse);
        // Divides by the factor at one decimal place, and intValue then drops that decimal.
        // Example: "20.5" with parse "0.1" gives 205.0, so 205; "20.55" gives 205.5, which also
        // becomes 205.
        int ret = n.divide(par, 1, RoundingMode.HALF_UP).intValue();
        // Pads to at least four uppercase hex digits, so 205 becomes "00CD".
        return String.format("%04X", ret);
    }
}
