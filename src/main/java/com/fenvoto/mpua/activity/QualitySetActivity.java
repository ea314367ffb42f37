/*
 * Lets the user read and write quality settings for four channels on the device, each an ID plus a
 * period in minutes, hours, days or months. Device I/O runs on a background HandlerThread through
 * childHandler, where what 0 loads and what 1 saves, while progress, results and errors go back to
 * the main-thread handler as message codes. Loading reads a hex string from Y15RW, decodes each
 * channel's two bytes with showTB, and fills the fields and spinners. Saving encodes the filled
 * channels with setTB, writes them, waits, then reloads. The sp1..sp4 fields mirror the spinner
 * choices so that set() can read them.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvoto.mpua.models.Y15RW;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

/**
 * 检测仪质量参数设置
 *
 */
public class QualitySetActivity extends LocalY15Activity implements View.OnClickListener {
    /**
     * ID inputs, one per channel; an empty field marks the channel as unset on both load and save.
     */
    private EditText et_id1, et_id2, et_id3, et_id4;
    /**
     * Period amounts per channel, read in the unit chosen on the matching spinner.
     */
    private EditText et_tb1, et_tb2, et_tb3, et_tb4;
    private Spinner sp_tb1, sp_tb2, sp_tb3, sp_tb4;
    /**
     * The listeners in initListener keep these equal to the spinner positions, and set() passes
     * them to setTB as the tag; they start at 0, which matches the initial selection.
     */
    private int sp1, sp2, sp3, sp4;//(0~3)(分时日月)

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_quality_set;
    }

    @Override
    protected void initViews() {
        super.initViews();
        Button bt_set = (Button) findViewById(R.id.bt_set);
        bt_set.setOnClickListener(this);
        Button bt_read = (Button) findViewById(R.id.bt_read);
        bt_read.setOnClickListener(this);
        et_id1 = (EditText) findViewById(R.id.et_id1);
        et_id2 = (EditText) findViewById(R.id.et_id2);
        et_id3 = (EditText) findViewById(R.id.et_id3);
        et_id4 = (EditText) findViewById(R.id.et_id4);
        et_tb1 = (EditText) findViewById(R.id.et_tb1);
        et_tb2 = (EditText) findViewById(R.id.et_tb2);
        et_tb3 = (EditText) findViewById(R.id.et_tb3);
        et_tb4 = (EditText) findViewById(R.id.et_tb4);
        initListener();
    }

    private void initListener() {
        // Array order fixes the unit code: positions 0 to 3 are the tags that setTB and showTB
        // use, so reordering this array changes what is written to the device.
        String[] tbs = new String[]{"分", "时", "日", "月"};
        TextView tv_index4 = (TextView) findViewById(R.id.tv_index4);
        tv_index4.setText(getString(R.string.channel4));
        sp_tb4 = (Spinner) findViewById(R.id.sp_tb4);
        ArrayAdapter<String> adapter4 = new ArrayAdapter<>(mContext, R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp_tb4.setAdapter(adapter4);
        sp_tb4.setSelection(0, true);
        TextView tv_index3 = (TextView) findViewById(R.id.tv_index3);
        tv_index3.setText(getString(R.string.channel3));
        sp_tb3 = (Spinner) findViewById(R.id.sp_tb3);
        ArrayAdapter<String> adapter3 = new ArrayAdapter<>(mContext, R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp_tb3.setAdapter(adapter3);
        sp_tb3.setSelection(0, true);
        TextView tv_index2 = (TextView) findViewById(R.id.tv_index2);
        tv_index2.setText(getString(R.string.channel2));
        sp_tb2 = (Spinner) findViewById(R.id.sp_tb2);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(mContext, R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp_tb2.setAdapter(adapter2);
        sp_tb2.setSelection(0, true);
        TextView tv_index1 = (TextView) findViewById(R.id.tv_index1);
        tv_index1.setText(getString(R.string.channel1));
        sp_tb1 = (Spinner) findViewById(R.id.sp_tb1);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp_tb1.setAdapter(adapter);
        sp_tb1.setSelection(0, true);

        // Each listener copies its spinner's position into the matching sp field; selections that
        // prepare() makes in code also pass through here.
        sp_tb4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sp4 = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sp4 = 0;
            }
        });
        sp_tb3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sp3 = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sp3 = 0;
            }
        });
        sp_tb2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sp2 = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sp2 = 0;
            }
        });
        sp_tb1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sp1 = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sp1 = 0;
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Reading opens a separate activity instead of refreshing this screen.
            case R.id.bt_read:
                QualityReadActivity.jump(mContext);
                break;
            case R.id.bt_set: {
                // Saving is queued on the worker thread because set() does device I/O and sleeps.
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            }
        }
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
        // A failure while setting the title is only logged, so the thread start and the first load
        // below still run.
        try {
            initTitle(getString(R.string.quality_connect) + getString(R.string.set));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
        }
        // childHandler is created in initThread, so the thread must exist before the message below
        // is sent; what 0 triggers the first load.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    /**
     * No extras are passed; the screen loads its values from the device when it starts.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, QualitySetActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit() drops any load or save still queued; the null check covers an activity destroyed
        // before initEvents ran.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private HandlerThread handlerThread;
    private Handler childHandler;

    /**
     * Creates the worker Looper and childHandler. Any exception from prepare() or set() becomes a
     * long toast (what 90) on the main thread. Returning false hands the message on to the
     * Handler's own handleMessage, which does nothing here.
     */
    private void initThread() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            set();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**QualitySetActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Runs on the worker thread. It reads from the device and posts the parsing to the main
     * thread, since only that thread may touch the views. In the reply, channel data starts at
     * index 6 with two hex digits for the ID and two for the period, so channel n uses characters
     * 6+4(n-1) up to 10+4(n-1).
     */
    private void prepare() {
        try {
            startRead(handler);
            final String r = Y15RW.readAddr(0x407680L, 12);
            // Builds a summary used only for logging; substring throws if the reply is shorter
            // than 22 characters, and the outer catch turns that into a toast.
            String info = r.substring(6, 10) + ","
                    + r.substring(10, 14) + ","
                    + r.substring(14, 18) + ","
                    + r.substring(18, 22);
            LogModel.i("YT**QualitySetActivity", "info," + info);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each channel has its own try block, so a bad value in one channel still lets
                    // the others be shown.
                    try {
                        int id1 = Integer.parseInt(r.substring(6, 8), 16);
                        // An ID of 0 is shown as an empty field with a hint, the same state that
                        // set() treats as unset; otherwise the hex is shown in decimal, e.g. "0C"
                        // becomes 12.
                        if (id1 != 0) {
                            et_id1.setText("" + id1);
                        } else {
                            et_id1.setText("");
                            et_id1.setHint(getString(R.string.input_ids));
                        }
                        // showTB splits the raw byte into unit and amount; e.g. 0x41 (65) is at
                        // least 0x3C and below 0x5A, which gives tag 1 (hours) and show 5.
                        Bundle bundle = showTB(Integer.parseInt(r.substring(8, 10), 16));
                        int tag = bundle.getInt("tag");
                        int show = bundle.getInt("show");
                        if (show != 0) {
                            et_tb1.setText("" + show);
                            // A selection made in code also fires the spinner listener, which
                            // keeps sp1 in line with what is shown.
                            sp_tb1.setSelection(tag, true);
                        } else {
                            et_tb1.setText("");
                            et_tb1.setHint(getString(R.string.input_tbs));
                            // A zero amount resets the unit to minutes, so a raw byte of 0x3C (0
                            // hours) is shown as unset.
                            sp_tb1.setSelection(0);
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**QualitySetActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                    try {
                        // Same decoding as channel 1, on characters 10 to 14.
                        int id2 = Integer.parseInt(r.substring(10, 12), 16);
                        if (id2 != 0) {
                            et_id2.setText("" + id2);
                        } else {
                            et_id2.setText("");
                            et_id2.setHint(getString(R.string.input_ids));
                        }
                        Bundle bundle = showTB(Integer.parseInt(r.substring(12, 14), 16));
                        int tag = bundle.getInt("tag");
                        int show = bundle.getInt("show");
                        if (show != 0) {
                            et_tb2.setText("" + show);
                            sp_tb2.setSelection(tag, true);
                        } else {
                            et_tb2.setText("");
                            et_tb2.setHint(getString(R.string.input_tbs));
                            sp_tb2.setSelection(0);
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**QualitySetActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                    try {
                        // Channel 3 uses characters 14 to 18, and its ID and amount are also
                        // logged.
                        int id3 = Integer.parseInt(r.substring(14, 16), 16);
                        LogModel.i("YT**QualitySetActivity", "id3," + id3);
                        if (id3 != 0) {
                            et_id3.setText("" + id3);
                        } else {
                            et_id3.setText("");
                            et_id3.setHint(getString(R.string.input_ids));
                        }
                        Bundle bundle = showTB(Integer.parseInt(r.substring(16, 18), 16));
                        int tag = bundle.getInt("tag");
                        int show = bundle.getInt("show");
                        LogModel.i("YT**QualitySetActivity", "tb3," + show);
                        if (show != 0) {
                            et_tb3.setText("" + show);
                            sp_tb3.setSelection(tag, true);
                        } else {
                            et_tb3.setText("");
                            et_tb3.setHint(getString(R.string.input_tbs));
                            sp_tb3.setSelection(0);
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**QualitySetActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                    try {
                        // Channel 4 uses characters 18 to 22, the last part the reply must
                        // contain.
                        int id4 = Integer.parseInt(r.substring(18, 20), 16);
                        if (id4 != 0) {
                            et_id4.setText("" + id4);
                        } else {
                            et_id4.setText("");
                            et_id4.setHint(getString(R.string.input_ids));
                        }
                        Bundle bundle = showTB(Integer.parseInt(r.substring(20, 22), 16));
                        int tag = bundle.getInt("tag");
                        int show = bundle.getInt("show");
                        if (show != 0) {
                            et_tb4.setText("" + show);
                            sp_tb4.setSelection(tag, true);
                        } else {
                            et_tb4.setText("");
                            et_tb4.setHint(getString(R.string.input_tbs));
                            sp_tb4.setSelection(0);
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**QualitySetActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Runs on the worker thread between showing progress (61) and hiding it (62). The hide is in
     * finally, so the dialog closes on every path. Each channel with both an amount and an ID adds
     * an 8-hex-digit record: its channel number as four digits, the ID byte and the encoded period
     * byte. pass counts these records. The success text or the exception text is shown in a dialog
     * (what 80).
     */
    private void set() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            int pass = 0;
            String s1 = "";
            String tb1 = et_tb1.getText().toString();
            // A channel with an empty amount or empty ID is skipped. An out-of-range amount throws
            // from setTB before the ID is checked, which aborts the whole save.
            if (!tb1.isEmpty()) {
                // E.g. with hours selected (sp1 = 1) and 5 typed, setTB returns 0x41, formatted as
                // "41".
                String tb01 = String.format("%02X", setTB(sp1, Integer.parseInt(tb1)));
                LogModel.i("YT**QualitySetActivity", "sp1," + sp1);
                LogModel.i("YT**QualitySetActivity", "tb01," + tb01);
                String id1 = et_id1.getText().toString();
                if (!id1.isEmpty()) {
                    // An ID above 255 formats to three or more hex digits and a negative one to
                    // eight, so the length check below rejects either.
                    String id01 = String.format("%02X", Integer.parseInt(id1));
                    pass++;
                    // E.g. ID 12 with the period above gives "0001" + "0C" + "41" = "00010C41".
                    s1 = "0001" + id01 + tb01;
                }
            }
            String s2 = "";
            String tb2 = et_tb2.getText().toString();
            if (!tb2.isEmpty()) {
                String tb02 = String.format("%02X", setTB(sp2, Integer.parseInt(tb2)));
                String id2 = et_id2.getText().toString();
                if (!id2.isEmpty()) {
                    String id02 = String.format("%02X", Integer.parseInt(id2));
                    pass++;
                    s2 = "0002" + id02 + tb02;
                }
            }
            String s3 = "";
            String tb3 = et_tb3.getText().toString();
            if (!tb3.isEmpty()) {
                String tb03 = String.format("%02X", setTB(sp3, Integer.parseInt(tb3)));
                String id3 = et_id3.getText().toString();
                if (!id3.isEmpty()) {
                    String id03 = String.format("%02X", Integer.parseInt(id3));
                    pass++;
                    s3 = "0003" + id03 + tb03;
                }
            }
            String s4 = "";
            String tb4 = et_tb4.getText().toString();
            if (!tb4.isEmpty()) {
                String tb04 = String.format("%02X", setTB(sp4, Integer.parseInt(tb4)));
                String id4 = et_id4.getText().toString();
                if (!id4.isEmpty()) {
                    String id04 = String.format("%02X", Integer.parseInt(id4));
                    pass++;
                    s4 = "0004" + id04 + tb04;
                }
            }

            // Past the check below pass is 1 to 4, so ids is four digits, e.g. "0002".
            String ids = "000" + pass;
            String value = s1 + s2 + s3 + s4;
            LogModel.i("YT**QualitySetActivity", "pass," + pass);
            if (pass == 0) {
                throw new Exception("无设定项");
            }
            LogModel.i("YT**QualitySetActivity", "value," + value);
            LogModel.i("YT**QualitySetActivity", "value l," + value.length());
            // The total is pass * 8 characters only when every byte fit in two hex digits. The
            // length given to writeAddr is half the hex length: for two records, "8000" + "0002" +
            // 16 characters makes 24 hex digits, and 2 * 4 + 4 = 12.
            if (value.length() == pass * 8) {
                Y15RW.writeAddr(0x40768CL, pass * 4 + 4, "8000" + ids + value);
            } else {
                throw new Exception("error");
            }

            // Waits before reading back. The worker thread is blocked meanwhile, so a queued load
            // waits too.
            Thread.sleep(2000);

            // This read-back is only logged; prepare() just after refreshes the fields.
            final String r = Y15RW.readAddr(0x407680L, 8);
            String info = r.substring(6, 10) + ","
                    + r.substring(10, 14) + ","
                    + r.substring(14, 18) + ","
                    + r.substring(18, 22);
            LogModel.i("YT**QualitySetActivity", "info," + info);
            prepare();

            handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully)));
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Encodes an amount and a unit into one byte, with a separate range per unit: minutes 0 to 59
     * as they are, hours from 0x3C (60), days from 0x5A (90), months from 0x82 (130). E.g. day 3
     * gives 0x5D. Only upper bounds are checked here. An out-of-range amount or an unknown tag
     * throws, and set()'s catch shows the message to the user.
     */
    private int setTB(int tag, int value) throws Exception {
        switch (tag) {
            case 0: {
                if (value < 60) {
                    return value;
                } else {
                    throw new Exception("设定超出范围(分)" + value);
                }
            }
            case 1: {
                if (value < 24) {
                    return value + 0x3C;
                } else {
                    throw new Exception("设定超出范围(时)" + value);
                }
            }
            case 2: {
                if (value < 31) {
                    return value + 0x5A;
                } else {
                    throw new Exception("设定超出范围(日)" + value);
                }
            }
            case 3: {
                if (value < 12) {
                    return value + 0x82;
                } else {
                    throw new Exception("设定超出范围(月)" + value);
                }
            }
            default: {
                throw new Exception("设定异常" + tag + "," + value);
            }
        }
    }

    /**
     * Reverses setTB by finding the range the byte falls in and subtracting that range's start.
     * The bundle holds tag (the spinner position) and show (the amount). Every byte from 0x82 up
     * counts as months, e.g. 0x83 gives tag 3 and show 1.
     */
    private Bundle showTB(int value) {
        Bundle bundle = new Bundle();
        try {
            if (value < 0x3C) {
                bundle.putInt("tag", 0);
                bundle.putInt("show", value);
            } else if (value < 0x5A) {
                bundle.putInt("tag", 1);
                bundle.putInt("show", value - 0x3C);
            } else if (value < 0x82) {
                bundle.putInt("tag", 2);
                bundle.putInt("show", value - 0x5A);
            } else {
                bundle.putInt("tag", 3);
                bundle.putInt("show", value - 0x82);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**QualitySetActivity", e);
        }
        return bundle;
    }

    private void showView() {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Main-thread handler for messages from the worker: 61 and 62 show and hide the progress
     * dialog, 80 shows msg in a dialog, 90 shows it as a long toast, and 1 calls showView.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() are dropped, so no dialog or toast is shown on a
            // closing screen.
            if (isFinishing()) {
                return;
            }
            try {
                int what = msg.what;
                switch (what) {
                    case 1: {
                        showView();
                        break;
                    }
                    case 61: {
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    }
                    case 62: {
                        hideProgressDialog();
                        break;
                    }
                    case 80: {
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    }
                    case 90: {
                        ToastUtils.showLong(mContext, msg);
                        break;
                    }
                }
            } catch (Exception e) {
                LogModel.printEx("YT**QualitySetActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

}
