/*
 * Reads and writes single byte values at hexadecimal addresses of a connected unit, through
 * Ft3xSend. initEvents starts a background HandlerThread and posts message 0, which runs
 * prepare(): it queries the version, hides the parameter panel when the answer stays "00", and
 * loads base data to set the title. Button clicks post message 1 (read) or 2 (write) to that
 * worker thread. Plus and minus step the address by one and then read. Results and errors travel
 * back to the main-thread handler as message codes: 21/22 open and close a progress dialog, 90
 * shows a toast, and 71/72 open retry dialogs that re-post the read or the write.
 */
package zaltafen.yt.group.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import zaltafen.yt.R;
import zaltafen.yt.group.Ft3Model;
import zaltafen.yt.group.Ft3xSend;
import zaltafen.yt.group.LocalFt3Activity;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.MyProgressDialog;
import zaltafen.yt.zaltafen.YTModel;

public class Ft3RWActivity extends LocalFt3Activity implements View.OnClickListener {

    /**
     * Worker thread and its handler. prepare, read and write run only here, dispatched by message
     * codes 0, 1 and 2, so device I/O stays off the main thread.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;
    private AlertDialog dialog;

    private EditText et_address;
    private EditText et_value;
    private EditText et_new;
    private TextView tv_show;
    private LinearLayout ll_new;
    private LinearLayout ll_param;
    private TextView tv_info;
    /**
     * Current address text. It is rewritten by the plus and minus buttons on the main thread and
     * by read() and write() on the worker thread, which both re-read et_address each time.
     */
    private String address;
    private String value_new;

    private int iMax = 1036;

    public static void jump(Context context) {
        Intent intent = new Intent(context, Ft3RWActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ft3_rw;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initTitle();
        } catch (Exception e) {
            LogModel.printEx("YT**Ft3RWActivity", e);
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // initThread must run before the message is sent, because childHandler is created there.
        // Message 0 makes the worker run prepare().
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void prepare() {
        // Message 21 opens the progress dialog. The finally block always sends 22, so the dialog
        // is closed even when the version query or readBase throws.
        handler.sendMessage(handler.obtainMessage(21));
        int retry = 0;
        try {
            String ver;
            // getVersion is called at most three times while it answers "00". With retry starting
            // at 0, the first "00" makes ++retry 1 and the second makes it 2, so the loop
            // continues. The third makes it 3, the test 3 < 3 fails, and the loop stops with ver
            // still "00".
            do {
                ver = Ft3xSend.getVersion();
            } while ("00".equals(ver) && ++retry < 3);

            final String finalVer = ver;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread. A version still "00" after the retries hides the
                    // parameter panel and puts a notice in tv_show; any other value shows the
                    // panel.
                    if ("00".equals(finalVer)) {
                        ll_param.setVisibility(View.GONE);
                        tv_show.setText("暂无此功能，请升级群控程序后使用");
                    } else {
                        ll_param.setVisibility(View.VISIBLE);
                    }
                }
            });
            // readBase is given the version string, and characters 2000 to 2013 of its result
            // become the title via getASCII. A shorter result throws
            // StringIndexOutOfBoundsException, which is caught below and shown as toast 90.
            String mfg = YTModel.getASCII(Ft3Model.readBase(mContext, ver).substring(2000, 2014));
            setTitle(mfg, this.handler);
        } catch (Exception e) {
            this.handler.sendMessage(this.handler.obtainMessage(90, e.toString()));
        } finally {
            this.handler.sendMessage(this.handler.obtainMessage(22));
        }
    }

    private void initView() {
        ll_new = findViewById(R.id.ll_new);
        Button bt_plus = findViewById(R.id.bt_plus);
        bt_plus.setOnClickListener(this);
        Button bt_minus = findViewById(R.id.bt_minus);
        bt_minus.setOnClickListener(this);
        Button bt_confirm = findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(this);
        Button bt_read = findViewById(R.id.bt_read);
        bt_read.setOnClickListener(this);
        et_address = findViewById(R.id.et_address);
        et_value = findViewById(R.id.et_value);
        et_new = findViewById(R.id.et_new);
        ll_new.setVisibility(View.GONE);
        tv_show = findViewById(R.id.tv_show);
        ll_param = findViewById(R.id.ll_param);
        tv_info = findViewById(R.id.tv_info);
    }

    private void initTitle() {
        initTitle(getString(R.string.addr_rw));
        tv_info.setText("注：值为十六进制");
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        try {
            // Read posts 1 and confirm posts 2. Both clear et_value first, so a stale value is not
            // left on screen while the worker runs.
            switch (v.getId()) {
                case R.id.bt_read:
                    et_value.setText("");
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
                case R.id.bt_confirm:
                    et_value.setText("");
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                    break;
                case R.id.bt_plus:
                    et_value.setText("");
                    address = et_address.getText().toString();
                    if(TextUtils.isEmpty(address)){
                        return;
                    }
                    // The address field is hex. A non-hex entry throws and is only logged by the
                    // catch below.
                    int temp1 = Integer.parseInt(address, 16);
                    // Steps the parsed value up by one and re-pads it to four uppercase hex
                    // digits. For example, "0a21" parses to 2593, becomes 2594 and is shown as
                    // "0A22", after which message 1 reads the new address.
                    address = String.format("%04X", temp1 + 1);
                    et_address.setText(address);
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
                case R.id.bt_minus:
                    et_value.setText("");
                    address = et_address.getText().toString();
                    if(TextUtils.isEmpty(address)){
                        return;
                    }
                    int temp2 = Integer.parseInt(address, 16);
                    // Steps down by one. For example, "0A22" becomes "0A21". From "0000" the value
                    // is -1, which %04X prints as "FFFFFFFF".
                    address = String.format("%04X", temp2 - 1);
                    et_address.setText(address);
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Ft3RWActivity", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit() stops the worker's looper, so messages still queued for it are not processed
        // after the activity is destroyed.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // Dispatches worker messages. Any exception is logged and also sent as toast 90. Returning
        // false lets the Handler's own handleMessage run too, and that adds nothing here.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            Ft3RWActivity.this.read();
                            break;
                        case 2:
                            Ft3RWActivity.this.write();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Ft3RWActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    private void read() {
        address = et_address.getText().toString();
        if(TextUtils.isEmpty(address)){
            return;
        }
        // Zero-pads to four hex digits for the checkAd lookup only, e.g. "a21" becomes "0A21".
        // Ft3xSend.read still receives the unpadded text.
        String ad = String.format("%04X", Integer.parseInt(address, 16));
        // checkAd returns a Bundle: "check" says whether the padded address may be accessed, and
        // "tag" is read as a string. Tag "1" is the only case that reveals the new-value row, and
        // write() requires it.
        Bundle bundle = Ft3Model.checkAd(mContext, ad);
        boolean check = bundle.getBoolean("check", false);
        final String tag = bundle.getString("tag");
        if (check) {
            try {
                // Only characters 8 and 9 of the reply are shown, as the two-digit value. A
                // failing call or a reply shorter than ten characters lands in the catch and
                // raises retry dialog 71.
                final String re = Ft3xSend.read(address).substring(8, 10);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        et_value.setText(re);
                        if ("1".equals(tag)) {
                            ll_new.setVisibility(View.VISIBLE);
                        } else {
                            ll_new.setVisibility(View.GONE);
                        }
                    }
                });
            } catch (Exception e) {
                LogModel.printEx("YT**Ft3RWActivity", e);
                handler.sendMessage(handler.obtainMessage(71, e.toString()));
            }
        } else {
            // Addresses rejected by checkAd are not sent to the device; a toast is shown instead.
            handler.sendMessage(handler.obtainMessage(90, "该地址暂不支持读取"));
        }
    }

    private void write() {
        address = et_address.getText().toString();
        value_new = et_new.getText().toString();
        if(TextUtils.isEmpty(address)){
            return;
        }
        String ad = String.format("%04X", Integer.parseInt(address, 16));
        Bundle bundle = Ft3Model.checkAd(mContext, ad);
        boolean check = bundle.getBoolean("check", false);
        final String tag = bundle.getString("tag");
        // Writing needs both check and tag "1". If the new-value field is empty, the inner test
        // skips the write without any message.
        if (check && "1".equals(tag)) {
            if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(value_new)) {
                try {
                    // The new value is parsed as hex and sent as at least two uppercase digits.
                    // For example, "a" is sent as "0A" and "1ff" is sent as "1FF". Characters 8
                    // and 9 of the reply are then shown in et_value.
                    final String re = Ft3xSend.write(address, String.format("%02X", Integer.parseInt(value_new, 16))).substring(8, 10);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            et_value.setText(re);
                        }
                    });
                } catch (Exception e) {
                    LogModel.printEx("YT**Ft3RWActivity", e);
                    // Message 72 opens a dialog whose retry button posts message 2 again, so the
                    // write is repeated with the current field contents.
                    handler.sendMessage(handler.obtainMessage(72, e.toString()));
                }
            }

        } else {
            handler.sendMessage(handler.obtainMessage(90, "该地址暂不支持写入"));
        }
    }

    /**
     * Main-thread receiver for all worker results. Messages that arrive after finish() has been
     * called are dropped, so no dialog or toast opens on a closing screen.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 21:
                    // The dialog is kept in a field so that message 22 can cancel it later. Its
                    // negative button also cancels it.
                    dialog = MyProgressDialog.showAlertDialog(Ft3RWActivity.this, getString(R.string.please_wait),
                            new MyProgressDialog.CustomClickListener() {
                                @Override
                                public void clickNegative() {
                                    dialog.cancel();
                                }
                            });
                    break;
                case 22:
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
                // Retry posts message 1 to repeat the read, and back closes the activity.
                case 71:
                    CustomDialog.showAlertDialog(Ft3RWActivity.this, LogModel.getMsg(msg),
                            getString(R.string.retry),
                            getString(R.string.back), new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                    childHandler.sendMessage(childHandler.obtainMessage(1));
                                }

                                @Override
                                public void clickNegative() {
                                    finish();
                                }
                            });
                    break;
                case 72:
                    CustomDialog.showAlertDialog(Ft3RWActivity.this, LogModel.getMsg(msg),
                            getString(R.string.retry),
                            getString(R.string.back), new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                    childHandler.sendMessage(childHandler.obtainMessage(2));
                                }

                                @Override
                                public void clickNegative() {
                                    finish();
                                }
                            });
                    break;
            }
        }
    };
}
