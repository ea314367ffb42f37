/*
 * Provides a screen for reading and writing one value on a connected controller through Ft3xSend,
 * with the address typed in decimal and the value shown in hexadecimal. Button clicks and dialog
 * retries post numbered messages to a background HandlerThread, where 0 checks the version, 1
 * reads and 2 writes. The worker posts results back to the main-thread handler, which shows
 * toasts, retry dialogs and a wait dialog. Ft3Model.checkAd decides whether an address may be
 * read, and only addresses whose tag is "1" may be written or show the new-value row. initThread
 * must run before any message is sent to childHandler.
 */
package zaltafen.yt.group;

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

import androidx.annotation.NonNull;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.MyProgressDialog;

public class Ft3RWActivity extends BaseFt3Activity implements View.OnClickListener {
    private LinearLayout ll_param;
    private TextView tv_show, tv_info;
    private EditText et_address, et_value, et_new;
    /**
     * address holds the decimal address text taken from et_address and value_new the hexadecimal
     * text from et_new; both are set by click handlers on the main thread and by read and write on
     * the worker.
     */
    private String address, value_new;
    private HandlerThread handlerThread;
    /**
     * Created in initThread; prepare, read and write are called only from its callback, so they
     * always run off the main thread.
     */
    private Handler childHandler;
    private int iMax = 1036;
    private LinearLayout ll_new;
    // 定义一个AlertDialog对象
    private AlertDialog dialog = null;
    /**
     * Main-thread handler for worker results: 71 and 72 show an error dialog whose retry resends
     * read (1) or write (2) and whose back button closes the screen, 90 shows msg as a long toast,
     * 21 opens the wait dialog and 22 closes it. Messages that arrive once the activity is
     * finishing are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            switch (msg.what) {
                case 71:
                    CustomDialog.showAlertDialog(Ft3RWActivity.this, LogModel.getMsg(msg), getString(R.string.retry),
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
                    CustomDialog.showAlertDialog(Ft3RWActivity.this, LogModel.getMsg(msg), getString(R.string.retry),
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
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
                case 21:
                    // 创建一个提示框
                    dialog = MyProgressDialog.showAlertDialog(Ft3RWActivity.this,
                            getString(R.string.please_wait), new MyProgressDialog.CustomClickListener() {
                                @Override
                                public void clickNegative() {
                                    // dialog is read when the button is tapped, after case 21 has
                                    // assigned it.
                                    dialog.cancel();
                                }
                            });
                    break;
                case 22:
                    // The null check covers a 22 that arrives with no wait dialog shown yet.
                    if (dialog != null) dialog.cancel();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts this activity from any Context; no extras are passed.
     */
    public static void jump(Context mContext) {
        Intent intent = new Intent(mContext, Ft3RWActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ft3_rw;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // A failure while finding views or setting the title is only logged, so the screen still
        // opens.
        try {
            initView();
            initTitle();
        } catch (Exception e) {
            LogModel.printLog("YT**Ft3ParamActivity", e);
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The worker must exist before message 0 is sent; 0 runs prepare, which decides whether
        // the parameter area is shown.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    /**
     * Runs on the worker. Opens the wait dialog, then asks for the version while the reply is
     * "00", at most three times: retry becomes 1 and 2 and the loop stops once it reaches 3. If
     * the reply is still "00", the main thread hides the parameter area and shows a notice;
     * otherwise the area is made visible. The finally block closes the wait dialog even when
     * getVersion throws.
     */
    private void prepare() {
        handler.sendMessage(handler.obtainMessage(21));
        try {
            // 读取版本
            String ver;
            int retry = 0;
            do {
                ver = Ft3xSend.getVersion();
            } while ("00".equals(ver) && ++retry < 3);

            final String finalVer = ver;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if ("00".equals(finalVer)) {
                        ll_param.setVisibility(View.GONE);
                        tv_show.setText("暂无此功能，请升级群控程序后使用");
                    } else {
                        ll_param.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            // An exception from getVersion becomes a toast, not the retry dialog.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(22));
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
        setTitle(getString(R.string.addr_rw), handler);
        tv_info.setText("注：值为十六进制");
    }

    /**
     * Plus and minus read the address as a decimal integer, step it by one, write it back and
     * queue a read; for example, "12" becomes "13" or "11". A blank address does nothing. Every
     * branch clears et_value first so an old value is not shown while the worker runs. A
     * non-numeric address makes parseInt throw, which is caught here and only logged.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.bt_plus:
                    et_value.setText("");
                    address = et_address.getText().toString();
                    if (TextUtils.isEmpty(address)) return;
                    address = String.valueOf(Integer.parseInt(address) + 1);
                    et_address.setText(address);
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
                case R.id.bt_minus:
                    et_value.setText("");
                    address = et_address.getText().toString();
                    if (TextUtils.isEmpty(address)) return;
                    address = String.valueOf(Integer.parseInt(address) - 1);
                    et_address.setText(address);
                    // Minus, like Plus and Read, queues the read on the worker thread.
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
                case R.id.bt_read:
                    et_value.setText("");
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
                case R.id.bt_confirm:
                    et_value.setText("");
                    // Confirm queues a write; write reads the address and et_new itself on the
                    // worker.
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogModel.printLog("YT**Ft3ParamActivity", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper stops the worker, and messages still queued are dropped.
        if (handlerThread != null) handlerThread.quit();
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // Handles messages one at a time in order, so a read and a write never overlap. An
        // exception that read or write does not catch, such as a NumberFormatException from a bad
        // address, is logged here and shown as a toast (90).
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                try {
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
                } catch (Exception e) {
                    LogModel.printLog("YT**Ft3ParamActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Pads the decimal address to four digits for the checkAd lookup, so "12" becomes "0012", but
     * passes the unpadded text to Ft3xSend.read. The value is taken from characters 8 and 9 of the
     * reply; a reply shorter than ten characters throws and opens the retry dialog (71). The
     * new-value row is shown only when the tag is "1", which is the same rule write uses.
     */
    private void read() {
        address = et_address.getText().toString();
        if (TextUtils.isEmpty(address)) return;

        String ad = String.format("%04d", Integer.parseInt(address));
        Bundle bundle = Ft3Model.checkAd(mContext, ad);
        boolean check = bundle.getBoolean("check", false);
        final String tag = bundle.getString("tag");
        final String re;
        if (check) {
            try {
                re = Ft3xSend.read(address).substring(8, 10);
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
                LogModel.printLog("YT**Ft3ParamActivity", e);
                handler.sendMessage(handler.obtainMessage(71, e.toString()));
            }
        } else {
            // An address that checkAd rejects gets a toast, and no request is sent.
            handler.sendMessage(handler.obtainMessage(90, "该地址暂不支持读取"));
        }
    }

    /**
     * Writes only when the address passes checkAd and its tag is "1". A blank address or a blank
     * new value does nothing and shows no message. The new value is parsed as hexadecimal and
     * formatted as uppercase hex of at least two digits, so "a" becomes "0A" and "1f" becomes
     * "1F". Characters 8 and 9 of the reply are shown in et_value. Any failure, including a value
     * that is not hex, opens the retry dialog (72).
     */
    private void write() {
        address = et_address.getText().toString();
        value_new = et_new.getText().toString();
        if (!TextUtils.isEmpty(address)) {
            String ad = String.format("%04d", Integer.parseInt(address));
            Bundle bundle = Ft3Model.checkAd(mContext, ad);
            boolean check = bundle.getBoolean("check", false);
            String tag = bundle.getString("tag");

            // 检查该地址是否可写
            if (check && "1".equals(tag)) {
                if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(value_new)) {
                    try {
                        final String re = Ft3xSend.write(address,
                                String.format("%02X", Integer.parseInt(value_new, 16))).substring(8, 10);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                et_value.setText(re);
                            }
                        });
                    } catch (Exception e) {
                        LogModel.printLog("YT**Ft3ParamActivity", e);
                        handler.sendMessage(handler.obtainMessage(72, e.toString()));
                    }
                }
            } else {
                handler.sendMessage(handler.obtainMessage(90, "该地址暂不支持写入"));
            }
        }
    }
}
