/*
 * Screen with the same two-handler layout as the MCB screen. It uses SyiRw.readB and SyiRw.writeB
 * for values and shows SyiModel.versionDsp in tv_show. A HandlerThread runs prepare, read and
 * write for codes 0, 1 and 2. The main-looper handler turns read and write failures into retry
 * dialogs that send those codes back. initEvents starts the thread and queues code 0. initView
 * binds only tv_show.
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
import android.widget.EditText;
import android.widget.TextView;

import com.garrilin.syi.model.SyiModel;
import com.garrilin.syi.model.SyiRw;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;

public class SyiBrakeActivity extends LocalSyiActivity implements View.OnClickListener {
    /**
     * Set by initThread. Link calls queued here run one at a time on handlerThread.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    private TextView tv_show;
    private EditText et_address, et_value, et_new;

    /**
     * Written by read and write on the worker thread; each call reloads address from the address
     * field first.
     */
    private String address, value_new;

    // 61/62: progress dialog, 71/72: read/write failure with retry, 90: toast
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages arriving once the activity is finishing are ignored, so no dialog opens on
            // a closing window.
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
                    // The positive button re-queues read (code 1) on the worker. The dialog is
                    // built with the activity itself as its context.
                    CustomDialog.showAlertDialog(SyiBrakeActivity.this, LogModel.getMsg(msg),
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
                    // The positive button re-queues write (code 2) using the current fields.
                    CustomDialog.showAlertDialog(SyiBrakeActivity.this, LogModel.getMsg(msg),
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
     * Opens this screen from any Context without extras.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, SyiBrakeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_syi_brake;
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The worker thread must exist before code 0 is sent. Code 0 runs prepare on that thread.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Errors while binding views or setting the title are logged and do not stop the screen
        // from opening.
        try {
            initView();
            initTitle();
        } catch (Exception e) {
            LogModel.printEx("YT**RwDspActivity", e);
        }
    }

    private void initView() {
        tv_show = findViewById(R.id.tv_show);
    }

    private void initTitle() {
        initBaseTitle(getString(R.string.brake_rw));
        // Passes the main-looper handler to the base class's startRead.
        startRead(handler);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        try {
            v.getId();
        } catch (Exception e) {
            LogModel.printEx("YT**RwDspActivity", e);
        }
    }

    /**
     * Runs on the worker thread. An empty address gives a code 71 retry dialog. Otherwise one unit
     * is read with readB and posted to the value field on the main looper.
     */
    private void read() {
        address = et_address.getText().toString();
        if (address.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(71, getString(R.string.address_input_error)));
        } else {
            if (TextUtils.isEmpty(address)) {
                return;
            }

            try {
                // Pads to at least four uppercase hex digits, e.g. "1a" becomes "001A". A parse
                // failure becomes a code 71 dialog.
                address = String.format("%04X", Long.parseLong(address, 16));
                String re = SyiRw.readB(address, 1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        et_value.setText(re);
                    }
                });
            } catch (Exception e) {
                LogModel.printEx("YT**RwDspActivity", e);
                handler.sendMessage(handler.obtainMessage(71, e.toString()));
            }
        }
    }

    /**
     * Runs on the worker thread. It writes with writeB, then reads the same address back into the
     * value field.
     */
    private void write() {
        address = et_address.getText().toString();
        value_new = et_new.getText().toString();
        if (address.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(72, getString(R.string.address_input_error)));
        } else {
            if (TextUtils.isEmpty(address)) {
                return;
            }

            try {
                address = String.format("%04X", Long.parseLong(address, 16));
                // A non-hex or empty new value throws here, before writeB, and becomes a code 72
                // dialog.
                String value = String.format("%04X", Integer.parseInt(value_new, 16));
                SyiRw.writeB(address, value);

                // Waits one second between the write and the read-back. Only the worker sleeps.
                Thread.sleep(1000);

                String re = SyiRw.readB(address, 1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        et_value.setText(re);
                    }
                });
            } catch (Exception e) {
                LogModel.printEx("YT**RwDspActivity", e);
                handler.sendMessage(handler.obtainMessage(72, e.toString()));
            }
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // Codes: 0 prepare, 1 read, 2 write. Returning false also runs the Handler's empty default
        // handleMessage.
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
     * Handshake, then the version read. The version is shown through a post, because tv_show
     * belongs to the main thread.
     */
    private void prepare() {
        try {
            SyiModel.shakeHand(1);
            String v = SyiModel.versionDsp();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tv_show.setText(v);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**RwDspActivity", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // quit ends the looper and drops queued work, and the field is cleared afterwards.
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }
}
