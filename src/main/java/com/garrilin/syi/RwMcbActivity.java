/*
 * Screen that reads and writes single values at hex addresses through SyiRw.readM and
 * SyiRw.writeM, and shows each result in the value field. All link work runs on a HandlerThread:
 * childHandler takes code 0 for prepare, 1 for read and 2 for write, and runs them one at a time.
 * The main-looper handler shows dialogs and toasts. initEvents starts the thread and queues
 * prepare, which does a handshake and shows SyiModel.versionMcb in tv_show. Button clicks and the
 * retry buttons of the failure dialogs send codes 1 and 2 back to the worker. The address and
 * value_new fields are written from both the UI thread and the worker.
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

public class RwMcbActivity extends LocalSyiActivity implements View.OnClickListener {
    /**
     * Set by initThread. Because every prepare, read and write goes through this one looper, link
     * calls never overlap.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    private TextView tv_show;
    private EditText et_address, et_value, et_new;

    /**
     * Shared between the UI thread (plus and minus) and the worker (read and write). read and
     * write reload address from et_address before using it, so an earlier value is never carried
     * over.
     */
    private String address, value_new;

    // 61/62: progress dialog, 71/72: read/write failure with retry, 90: toast
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages that arrive once the activity is finishing are dropped, so no dialog or
            // toast is shown on a closing window.
            if (isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 71:
                    // Read failure: the positive button queues code 1 again, so read repeats with
                    // whatever the address field holds at that moment. The negative button does
                    // nothing here.
                    CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg),
                            getString(R.string.retry), getString(R.string.back),
                            new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                    childHandler.sendMessage(childHandler.obtainMessage(1));
                                }

                                @Override
                                public void clickNegative() {}
                            });
                    break;
                case 72:
                    // Write failure: the positive button queues code 2, so write repeats with the
                    // current address and new-value fields.
                    CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg),
                            getString(R.string.retry), getString(R.string.back),
                            new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                    childHandler.sendMessage(childHandler.obtainMessage(2));
                                }

                                @Override
                                public void clickNegative() {}
                            });
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
            }
        }
    };

    /**
     * Opens this screen from any Context; no extras are passed.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, RwMcbActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_syi_rw;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // A failure in view setup or in the title is logged and swallowed, so the screen still
        // opens with whatever views were bound.
        try {
            initView();
            initTitle();
        } catch (Exception e) {
            LogModel.printEx("YT**RwMcbActivity", e);
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        // The thread must exist before the first message is sent. Code 0 then runs prepare on the
        // worker.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initView() {
        LinearLayout ll_new = findViewById(R.id.ll_new);

        Button bt_plus = findViewById(R.id.bt_plus);
        bt_plus.setOnClickListener(this);

        Button bt_minus = findViewById(R.id.bt_minus);
        bt_minus.setOnClickListener(this);

        Button bt_confirm = findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(this);

        Button bt_read = findViewById(R.id.bt_read);
        bt_read.setOnClickListener(this);

        RadioGroup rg_rw = findViewById(R.id.rg_rw);

        et_address = findViewById(R.id.et_address);
        et_value = findViewById(R.id.et_value);
        et_new = findViewById(R.id.et_new);

        // The screen starts in read mode: the new-value row stays hidden until the write radio
        // button is checked.
        ll_new.setVisibility(View.GONE);

        tv_show = findViewById(R.id.tv_show);

        rg_rw.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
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
        initBaseTitle(getString(R.string.mcb_rw));
        startRead(handler);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.bt_plus:
                    et_value.setText("");
                    address = et_address.getText().toString();
                    if (TextUtils.isEmpty(address)) {
                        return;
                    }

                    // Example: "00FF" parses to 255, plus one gives 256, and the field becomes
                    // "0100". "%04X" pads to four digits but does not cut, so "FFFF" becomes
                    // "10000". A non-hex entry throws NumberFormatException, which the catch below
                    // logs.
                    int temp = Integer.parseInt(address, 16);
                    address = String.format("%04X", temp + 1);
                    et_address.setText(address);
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
                case R.id.bt_minus:
                    et_value.setText("");
                    address = et_address.getText().toString();
                    if (TextUtils.isEmpty(address)) {
                        return;
                    }

                    int temp2 = Integer.parseInt(address, 16);
                    // Zero is the floor. "0000" shows the out-of-range toast and sends no read,
                    // while "0001" becomes "0000" and is read.
                    if (temp2 > 0) {
                        address = String.format("%04X", temp2 - 1);
                        et_address.setText(address);
                        childHandler.sendMessage(childHandler.obtainMessage(1));
                    } else {
                        handler.sendMessage(handler.obtainMessage(90, getString(R.string.address_out_range)));
                    }
                    break;
                case R.id.bt_confirm:
                    et_value.setText("");
                    // The old value is cleared first, so the field shows only the read-back from
                    // this write.
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                    break;
                case R.id.bt_read:
                    et_value.setText("");
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**RwMcbActivity", e);
        }
    }

    /**
     * Runs on the worker thread. An empty address gives a code 71 retry dialog. Otherwise one unit
     * is read, and setText is posted to the main looper.
     */
    private void read() {
        address = et_address.getText().toString();
        if (address.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(71, getString(R.string.address_input_error)));
        } else {
            try {
                // Normalizes the address to at least four uppercase hex digits, e.g. "ff" becomes
                // "00FF". A bad entry throws here and ends in the catch as a code 71 dialog.
                address = String.format("%04X", Long.parseLong(address, 16));
                String re = SyiRw.readM(address, 1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        et_value.setText(re);
                    }
                });
            } catch (Exception e) {
                LogModel.printEx("YT**RwMcbActivity", e);
                handler.sendMessage(handler.obtainMessage(71, e.toString()));
            }
        }
    }

    /**
     * Runs on the worker thread. It writes the new value, then reads the same address back, so the
     * value field shows what readM returns after the write.
     */
    private void write() {
        address = et_address.getText().toString();
        value_new = et_new.getText().toString();
        if (address.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(72, getString(R.string.address_input_error)));
        } else {
            try {
                address = String.format("%04X", Long.parseLong(address, 16));
                // An empty or non-hex new value throws NumberFormatException here, before writeM
                // is called, and becomes a code 72 dialog. For example, "a" becomes "000A".
                String value = String.format("%04X", Integer.parseInt(value_new, 16));
                SyiRw.writeM(address, value);

                // Pauses the worker for one second between the write and the read-back. The UI
                // thread is not blocked.
                Thread.sleep(1000);

                String re = SyiRw.readM(address, 1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        et_value.setText(re);
                    }
                });
            } catch (Exception e) {
                LogModel.printEx("YT**RwMcbActivity", e);
                handler.sendMessage(handler.obtainMessage(72, e.toString()));
            }
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // Returning false lets the Handler's own handleMessage run as well, and here that method
        // is the empty default.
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
                }
                return false;
            }
        });
    }

    /**
     * Failures here are only logged: no dialog is shown and tv_show stays unset.
     */
    private void prepare() {
        try {
            SyiModel.shakeHand(1);
            String v = SyiModel.versionMcb();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tv_show.setText(v);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**RwMcbActivity", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // quit stops the worker looper and discards messages still queued. Clearing the field
        // keeps a second onDestroy pass from calling quit again.
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }
}
