/*
 * Screen for reading and writing one hex address on the device. Clicks on the UI thread only edit
 * fields and post codes to `childHandler`. Its `HandlerThread` runs `prepare` (0), `read` (1) and
 * `write` (2) one at a time, which keeps device I/O off the main thread. Results return through
 * `handler.post`, or as coded messages to the main-thread `handler`, which shows toasts, progress
 * dialogs or retry dialogs. The worker thread is started in `initEvents`, after `initViews`, and
 * quit in `onDestroy`.
 */
package com.garrilin.syi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garrilin.syi.model.SyiModel;
import com.garrilin.syi.model.SyiRw;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;

public class RwBcbActivity extends LocalSyiActivity implements View.OnClickListener {

    private EditText et_address, et_value, et_new;
    private TextView tv_show;
    /**
     * Written both by `onClick` on the UI thread and by `read`/`write` on the worker thread.
     */
    private String address, value_new;
    private HandlerThread handlerThread;
    private Handler childHandler;

    public static void jump(Context context) {
        Intent intent = new Intent(context, RwBcbActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_syi_rw;
    }

    /**
     * The base call starts the periodic read timer. `initThread` must come before `sendMessage`
     * because it creates `childHandler`; message 0 makes the worker run `prepare` once.
     */
    @Override
    protected void initEvents() {
        super.initEvents();
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    @Override
    protected void initViews() {
        super.initViews();
        // A failure while wiring views is logged rather than thrown, so the screen still opens.
        try {
            initView();
            initTitle();
        } catch (Exception e) {
            LogModel.printEx("YT**RwBcbActivity", e);
        }
    }

    private void initView() {
        LinearLayout ll_new = (LinearLayout) findViewById(R.id.ll_new);

        Button bt_plus = (Button) findViewById(R.id.bt_plus);
        bt_plus.setOnClickListener(this);
        Button bt_minus = (Button) findViewById(R.id.bt_minus);
        bt_minus.setOnClickListener(this);
        Button bt_confirm = (Button) findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(this);
        Button bt_read = (Button) findViewById(R.id.bt_read);
        bt_read.setOnClickListener(this);
        RadioGroup rg_rw = (RadioGroup) findViewById(R.id.rg_rw);

        et_address = (EditText) findViewById(R.id.et_address);
        et_value = (EditText) findViewById(R.id.et_value);
        et_new = (EditText) findViewById(R.id.et_new);

        // Hidden at start; only choosing the write radio button shows the new-value row.
        ll_new.setVisibility(View.GONE);
        tv_show = (TextView) findViewById(R.id.tv_show);

        rg_rw.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_read:
                        ll_new.setVisibility(View.GONE);
                        break;
                    case R.id.rb_write:
                        ll_new.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    private void initTitle() {
        initBaseTitle(getString(R.string.brake_rw));
        // Works this early because `handler` is a field initializer, so it already exists before
        // `onCreate` runs.
        startRead(handler);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // Plus parses the field as hex, adds one and formats it back as at least four
                // uppercase digits. For example, "00ff" is 255, plus one is 256, which gives
                // "0100"; then a read of the new address is queued. Non-hex text throws
                // `NumberFormatException`, which the catch below logs.
                case R.id.bt_plus:
                    et_value.setText("");
                    address = et_address.getText().toString();
                    if (TextUtils.isEmpty(address)) return;
                    int temp1 = Integer.parseInt(address, 16);
                    address = String.format("%04X", temp1 + 1);
                    et_address.setText(address);
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
                case R.id.bt_minus:
                    et_value.setText("");
                    address = et_address.getText().toString();
                    if (TextUtils.isEmpty(address)) return;
                    int temp2 = Integer.parseInt(address, 16);
                    // Zero cannot be decremented: "0001" becomes "0000", but "0000" shows the
                    // out-of-range toast through code 90 instead of reading.
                    if (temp2 > 0) {
                        address = String.format("%04X", temp2 - 1);
                        et_address.setText(address);
                        childHandler.sendMessage(childHandler.obtainMessage(1));
                    } else {
                        handler.sendMessage(handler.obtainMessage(90,
                                getString(R.string.address_out_range)));
                    }
                    break;
                case R.id.bt_confirm:
                    // The old value is cleared first so the field is blank until the worker posts
                    // the read-back result.
                    et_value.setText("");
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                    break;
                case R.id.bt_read:
                    et_value.setText("");
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**RwBcbActivity", e);
        }
    }

    /**
     * Runs on the worker thread and reads the address `EditText` from there. An empty address
     * raises code 71, the dialog whose retry queues another read.
     */
    private void read() {
        address = et_address.getText().toString();
        if (address.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(
                    71, getString(R.string.address_input_error)));
            return;
        }

        if (TextUtils.isEmpty(address)) {
            return;
        }
        try {
            // Normalizes the address to at least four uppercase hex digits, for example "1a"
            // becomes "001A", so `readB` always receives the same format the plus and minus
            // buttons produce.
            address = String.format("%04X", Long.parseLong(address, 16));
            String re = SyiRw.readB(address,1);
            // View updates are posted to the main looper because this method runs on the worker
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    et_value.setText(re);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**RwBcbActivity", e);
            handler.sendMessage(handler.obtainMessage(71, e.toString()));
        }
    }

    private void write() {
        address = et_address.getText().toString();
        // An empty or non-hex new value makes `Integer.parseInt` throw, which ends in the code 72
        // retry dialog below.
        value_new = et_new.getText().toString();
        if (address.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(
                    72, getString(R.string.address_input_error)));
            return;
        }

        if (TextUtils.isEmpty(address)) {
            return;
        }
        try {
            address = String.format("%04X", Long.parseLong(address, 16));
            // The new value is normalized like the address, for example "5" becomes "0005".
            String value = String.format("%04X",Integer.parseInt(value_new,16));
            SyiRw.writeB(address,value);
            // The one-second pause blocks only the worker thread. Any read or write messages
            // queued meanwhile wait, and then the address is read back so the field shows what the
            // device now holds.
            Thread.sleep(1000);
            String re = SyiRw.readB(address, 1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    et_value.setText(re);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**RwBcbActivity", e);
            handler.sendMessage(handler.obtainMessage(72, e.toString()));
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // The `Handler` is built on the started thread's `Looper`, so every coded message runs in
        // order on that single thread.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 0:
                        prepare();
                        break;
                    case 1:
                        read();
                        break;
                    case 2:
                        write();
                        break;
                    default:
                        break;
                }
                // Returning false lets the `Handler`'s own `handleMessage` run as well; this
                // `Handler` does not override it.
                return false;
            }
        });
    }

    private void prepare() {
        try {
            // The handshake runs before the version query, and both happen on the worker; if
            // either throws, `tv_show` keeps its old text.
            SyiModel.shakeHand(1);
            final String v = SyiModel.versionDsp();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tv_show.setText(v);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**RwBcbActivity", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // Quitting stops the looper and drops any read or write messages still queued.
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Bound to the main `Looper`, so its cases may touch views and show dialogs whichever thread
     * sent the message.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive while the activity is finishing are ignored, so no toast or
            // dialog is shown for a closing screen.
            if (isFinishing()) return;
            switch (msg.what) {
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
                // Codes 61 and 62 show and hide the progress dialog.
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 71:
                    // Code 71 reports a failed read: retry queues message 1 on the worker again,
                    // and the negative button does nothing in this listener.
                    CustomDialog.showAlertDialog(RwBcbActivity.this, LogModel.getMsg(msg),
                            getString(R.string.retry), getString(R.string.back),
                            new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                    childHandler.sendMessage(
                                            childHandler.obtainMessage(1));
                                }
                                @Override
                                public void clickNegative() {
                                }
                            });
                    break;
                case 72:
                    // Code 72 reports a failed write: retry queues message 2, which re-reads both
                    // input fields and writes again.
                    CustomDialog.showAlertDialog(RwBcbActivity.this, LogModel.getMsg(msg),
                            getString(R.string.retry), getString(R.string.back),
                            new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                    childHandler.sendMessage(
                                            childHandler.obtainMessage(2));
                                }
                                @Override
                                public void clickNegative() {
                                }
                            });
                    break;
            }
        }
    };
}
