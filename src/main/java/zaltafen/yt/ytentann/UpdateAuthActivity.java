/*
 * Runs a two-step authorization update: apply fetches an auth code from a server using the device
 * data passed in the launching intent, and input writes that code to the device over a serial
 * port. Both steps run on worker threads and report back only through the handler, which shows a
 * progress dialog (21), hides it (22) or shows a message dialog (80). authCode is the state the
 * two steps share, and input refuses to run until apply has stored one. When no port is connected
 * and discovery yields no USB port, a device list opens and the write resumes in onActivityResult.
 */
package zaltafen.yt.ytentann;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrilin.local.LocalActivity;

import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.authkey.KeyModel;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytoffline.DeviceListActivity;

public class UpdateAuthActivity extends LocalActivity implements View.OnClickListener {

    private String mfg, authcrc, mpuver;
    private String jsonData;
    private String authCode;
    /**
     * The activity is built on the main thread, so this handler runs there; worker threads only
     * send it messages.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 21:
                        showProgressDialog(getString(R.string.please_wait)); break;
                    case 22:
                        hideProgressDialog(); break;
                    // Code 80 expects msg.obj to hold the text, and DialogUtils receives the whole
                    // message.
                    case 80: DialogUtils.showDialog(mContext, msg); break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**UpdateAuthActivity", e);
            }
        }
    };

    /**
     * Time of the last click that passed the one-second guard in onClick; the start value of 0
     * lets the first click through.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_auth);

        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Extras missing from the intent leave these fields null, and they go to
            // KeyModel.refresh09 as they are.
            mfg = intent.getStringExtra("mfg");
            authcrc = intent.getStringExtra("authcrc");
            mpuver = intent.getStringExtra("mpuver");
            jsonData = intent.getStringExtra("jsonData");
        }

        ((TextView) findViewById(R.id.tv_show))
                .setText("\t ACMELIFT字样丢失调查\n"
                        + " 操作提示：\n"
                        + " 1、请至网络好的地方，点击申请按钮\n"
                        + " 2、申请成功后，点击输入按钮\n"
                        + " 3、如需返回，请点击返回按钮");

        Button bt_apply = (Button) findViewById(R.id.bt_apply);
        bt_apply.setOnClickListener(this);
        Button bt_input = (Button) findViewById(R.id.bt_input);
        bt_input.setOnClickListener(this);
        Button bt_cancel = (Button) findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        long nowTime = System.currentTimeMillis();
        // Clicks less than 1000 ms after the last accepted click are rejected, and they return
        // before the try, so they do not restart the window. Example: accepted at 0 ms, rejected
        // at 600 ms, accepted at 1100 ms.
        if (nowTime - mLastClickTime < 1000) {
            Toast.makeText(this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            switch (v.getId()) {
                case R.id.bt_apply:
                    // request a new auth code from the server
                    if (YTModel.isNetWorkConnected(this)) {
                        new Thread() {
                            @Override
                            public void run() {
                                // Progress is shown before the request and hidden in finally, so
                                // the dialog closes on success, failure and exception alike.
                                handler.sendMessage(handler.obtainMessage(21));

                                try {
                                    Map<String, Object> map = KeyModel.refresh09(
                                            UpdateAuthActivity.this, mfg, authcrc, mpuver, jsonData);
                                    // "result" must map to a Boolean, since a missing value fails
                                    // on unboxing and the catch below shows that as a dialog.
                                    // "info" holds the code on success and the reason on failure.
                                    if ((Boolean) map.get("result")) {
                                        // Written from this worker thread and read later by the
                                        // input button and by onActivityResult.
                                        authCode = (String) map.get("info");
                                        handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully)));
                                    } else {
                                        handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_failed)+"\n"+map.get("info")));
                                    }
                                } catch (Exception e) {
                                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                                } finally {
                                    handler.sendMessage(handler.obtainMessage(22));
                                }
                            }
                        }.start();
                    } else {
                        handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_network_error)));
                    }
                    break;
                case R.id.bt_input:
                    // A null or empty authCode means no apply has succeeded yet.
                    if (TextUtils.isEmpty(authCode)) {
                        handler.sendMessage(handler.obtainMessage(80, "请先点击申请按钮"));
                    } else {
                        new Thread() {
                            @Override
                            public void run() {
                                handler.sendMessage(handler.obtainMessage(21));
                                try {
                                    // write the auth code to the device
                                    SerialModel serialModel = new SerialModel(UpdateAuthActivity.this);
                                    ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                                    // A port that is already connected is switched with change(9)
                                    // and written to at once.
                                    if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                                        //change
                                        serialModel.change(9);
                                        input(authCode);
                                    } else {
                                        //find
                                        serialModel.findSerialPort(9, false, handler);
                                        mISerialPort = MyApplication.getInstance().getSerialPort();
                                        //input
                                        if (mISerialPort instanceof UsbSerialPort) {
                                            input(authCode);
                                        } else {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = DeviceListActivity.initIntent(mContext, 9);
                                                    startActivityForResult(intent, 1);
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                                } finally {
                                    // This hide runs right after the device list is posted, so no
                                    // progress dialog stays up while a device is picked.
                                    handler.sendMessage(handler.obtainMessage(22));
                                }
                            }
                        }.start();
                    }
                    break;
                case R.id.bt_cancel:
                    finish();
                    break;
            }
        } finally {
            mLastClickTime = nowTime;
        }
    }

    /**
     * Sends the code through KeyModel.input09 and reports the outcome as a code-80 dialog; only
     * the exact reply "OK" counts as success, and any other reply is shown after the failure text.
     * It catches every exception itself, so its callers on worker threads need no catch.
     */
    private void input(String authCode) {
        try {
            String result = KeyModel.input09(authCode);
            if (!"OK".equals(result)) {
                handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_failed)+"\n"+result));
            } else {
                handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully)));
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Resumes the write after the device list closes, whatever the resultCode is, using
            // the authCode stored by apply.
            case 1:
                //input
                new Thread() {
                    @Override
                    public void run() {
                        handler.sendMessage(handler.obtainMessage(21));
                        try {
                            input(authCode);
                        } finally {
                            handler.sendMessage(handler.obtainMessage(22));
                        }
                    }
                }.start();
                break;
        }
    }
}
