/*
 * A screen for reading and writing single values at hexadecimal addresses through DspRw. Slow work
 * runs on a background HandlerThread, and results come back on the main thread. Setup queues a
 * handshake and version fetch as the first message to the worker; the buttons then queue read (1)
 * or write (2) messages behind it, so the operations run one at a time and in order. The worker
 * posts values to the main-thread handler and reports failures as messages 71 or 72, whose dialogs
 * can queue the same operation again. The worker thread is stopped in onDestroy.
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

import androidx.annotation.NonNull;

import com.garrilin.syi.model.DspRw;
import com.garrilin.syi.model.SyiModel;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;

public class RwDspActivity extends LocalSyiActivity implements View.OnClickListener {
    private EditText et_address;
    private EditText et_value;

    /**
     * Bound to handlerThread's looper and null until initThread runs; every handshake, read and
     * write request goes through it.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    /**
     * Holds the new value for a write; write() parses it as hex on the worker.
     */
    private EditText et_new;
    /**
     * Holds the last address. Plus and minus clicks write it on the main thread, and read() and
     * write() overwrite it on the worker with four uppercase hex digits.
     */
    private String address;
    private String value_new;
    /**
     * Shows the version string fetched in prepare().
     */
    private TextView tv_show;

    /**
     * Starts this screen from any Context with a plain explicit Intent and no extras.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, RwDspActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected int getContentViewId() {
        return R.layout.activity_syi_rw;
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // initThread has to run before the sendMessage call below, because it creates
        // childHandler. Message 0 runs prepare() and is queued first, so the handshake comes
        // before any read or write queued after it.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Any exception while binding views or setting the title is logged and swallowed, which
        // leaves the screen partly set up.
        try {
            initView();
            initTitle();
        } catch (Exception e) {
            LogModel.printLog("YT**RwDspActivity",e);
        }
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
        // ll_new is hidden at the start. The listener below shows it for rb_write and hides it for
        // rb_read, and any other id leaves it unchanged.
        ll_new.setVisibility(View.GONE);
        tv_show=findViewById(R.id.tv_show);
        rg_rw.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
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
        //初始化标题
        initBaseTitle(getString(R.string.brake_rw));
        startRead(handler);
    }



    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Each branch first clears et_value so that no stale value stays next to a changed
        // address. A non-hex address throws NumberFormatException, which is only logged in the
        // catch below.
        try {
            switch (v.getId()) {
                case R.id.bt_plus:
                    et_value.setText("");
                    address = et_address.getText().toString();
                    if (TextUtils.isEmpty(address)) return;
                    int temp1 = Integer.parseInt(address, 16);
                    // Steps the address up by one and pads it to at least four uppercase hex
                    // digits, e.g. 00FF → 255 → 256 → 0100. FFFF becomes 10000, because %04X only
                    // sets a minimum width.
                    address = String.format("%04X", temp1 + 1);
                    et_address.setText(address);
                    // read() takes the address from et_address again on the worker, and that field
                    // has already been updated above.
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
                case R.id.bt_minus:
                    et_value.setText("");
                    address = et_address.getText().toString();
                    if (TextUtils.isEmpty(address)) return;
                    int temp2 = Integer.parseInt(address, 16);
                    // Zero cannot be decremented, so instead of a read, message 90 shows the
                    // out-of-range text as a toast; 0001 → 0000 is still allowed.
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
                    // Queues write(), which reads both the address and the new value from their
                    // fields on the worker.
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                    break;
                case R.id.bt_read:
                    et_value.setText("");
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
            }
        } catch (Exception e) {
            LogModel.printLog("YT**RwDspActivity",e);
        }
    }

    private void read() {
        //读取
        String re;
        address = et_address.getText().toString();
        // Runs on the worker. An empty address reports message 71, whose Retry queues this read
        // again.
        if (address.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(71, getString(R.string.address_input_error)));
            return;
        }
        if (!TextUtils.isEmpty(address)) {
            try {
                // Normalises the input, e.g. ff → 255 → 00FF, so DspRw gets the same string
                // whatever case or padding was typed; non-hex input throws and lands in the catch
                // below.
                address = String.format("%04X", Long.parseLong(address, 16));
                // Keeps characters 8 to 11 of the reply as the four-digit value. A reply shorter
                // than 12 characters throws and is reported through message 71 like any other
                // failure.
                re = DspRw.readDsp(address, 1).substring(8, 12);
                // The result is set on the main thread through handler.post, not from the worker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        et_value.setText(re);
                    }
                });
            } catch (Exception e) {
                LogModel.printLog("YT**RwDspActivity",e);
                handler.sendMessage(handler.obtainMessage(71, e.toString()));
            }
        }
    }

    private void write() {
        //写入
        String re;
        address = et_address.getText().toString();
        value_new = et_new.getText().toString();
        // Runs on the worker. Failures report message 72, whose Retry queues the write again with
        // whatever the fields hold at that time.
        if (address.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(72, getString(R.string.address_input_error)));
            return;
        }
        if (!TextUtils.isEmpty(address)) {
            try {
                address = String.format("%04X", Long.parseLong(address, 16));
                // The new value is padded the same way, e.g. a → 10 → 000A. An empty or non-hex
                // value throws NumberFormatException and shows the 72 dialog.
                String value = String.format("%04X", Integer.parseInt(value_new, 16));
                DspRw.writeDsp(address, value);
                // Pauses the worker for one second before reading the same address back, so
                // et_value shows what readDsp returns after the write; messages queued during the
                // pause wait behind it.
                Thread.sleep(1000);
                re = DspRw.readDsp(address, 1).substring(8, 12);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        et_value.setText(re);
                    }
                });
            } catch (Exception e) {
                LogModel.printLog("YT**RwDspActivity",e);
                handler.sendMessage(handler.obtainMessage(72, e.toString()));
            }
        }
    }


    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // A single looper thread handles messages 0, 1 and 2 one at a time in queue order, so
        // reads and writes never overlap. Unknown codes are ignored, and returning false lets
        // Handler also call its own handleMessage, which does nothing here.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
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
     * Does the handshake and then fetches the version, both on the worker. If either call throws,
     * the error is only logged and tv_show keeps its previous text, with no dialog and no retry.
     */
    private void prepare() {
        //和DSP握手
        try {
            SyiModel.shakeHand();
            //软件版本 tv_show
            String v = SyiModel.getDspVersion();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tv_show.setText(v);
                }
            });
        } catch (Exception e) {
            LogModel.printLog("YT**RwDspActivity",e);
        }

    }



    /**
     * Main-thread handler for results and errors. The isFinishing check drops messages that arrive
     * after finish(), so no dialog opens on a closing screen.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                // Messages 71 and 72 show the text from LogModel.getMsg with Retry and Back
                // buttons. Retry queues a read (1) or a write (2) again, and Back only closes the
                // dialog.
                case 71:

                    CustomDialog.showAlertDialog(RwDspActivity.this, LogModel.getMsg(msg),
                            getString(R.string.retry),
                            getString(R.string.back),
                            new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {

                                    childHandler.sendMessage(childHandler.obtainMessage(1));

                                }

                                @Override
                                public void clickNegative() {

                                }
                            });

                    break;
                case 72:
                    CustomDialog.showAlertDialog(RwDspActivity.this, LogModel.getMsg(msg),
                            getString(R.string.retry),
                            getString(R.string.back),
                            new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {

                                    childHandler.sendMessage(childHandler.obtainMessage(2));

                                }

                                @Override
                                public void clickNegative() {

                                }
                            });
                    break;
                case 90:
                    // Passes the whole Message to ToastUtils.
                    ToastUtils.showLong(mContext, msg);
                    break;
                // Messages 61 and 62 show and hide the please-wait progress dialog.
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
            }


        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops queued requests that have not started yet. A request already
        // running, such as a write in its one-second sleep, still finishes. Setting the field to
        // null makes a repeat call do nothing.
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread=null;
        }
    }
}
