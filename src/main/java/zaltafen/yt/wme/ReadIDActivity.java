/*
 * Reads the module's GPRS ID over the serial port and offers to open BurnDataActivity with that
 * ID. The read button runs the same port-finding steps as the burn screen on a background thread.
 * read() then asks WmeModel for the ID on another worker thread. Results come back through the
 * main-looper handler: messages 1 and 2 bracket the read, 3 carries the ID, and 80 shows an error.
 */
package zaltafen.yt.wme;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrilin.local.LocalActivity;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;

public class ReadIDActivity extends LocalActivity {

    private TextView tv_info;
    private Button bt_read;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive once the activity is finishing are dropped, so no dialog opens
            // on a closing window.
            if (ReadIDActivity.this.isFinishing()) {
                super.handleMessage(msg);
                return;
            }

            switch (msg.what) {
                case 1:
                    ReadIDActivity.this.
                            showProgressDialog(getString(R.string.please_wait));
                    bt_read.setEnabled(false);
                    break;
                case 2:
                    ReadIDActivity.this.hideProgressDialog();
                    bt_read.setEnabled(true);
                    break;
                // Hides the wait dialog and asks whether to continue. The positive button passes
                // the ID under GPRS_ID, the key that BurnDataActivity reads; the negative button
                // does nothing.
                case 3:
                    ReadIDActivity.this.hideProgressDialog();
                    final String data = msg.obj.toString();
                    CustomDialog.showAlertDialog(mContext
                            , "读取ID成功，跳转“烧录作番资料”页面吗?", "跳转", getString(R.string.cancel)
                            , new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                    Intent intent = new Intent(mContext, BurnDataActivity.class);
                                    intent.putExtra("GPRS_ID", data);
                                    ReadIDActivity.this.startActivity(intent);
                                }

                                @Override
                                public void clickNegative() {

                                }
                            });
                    break;
                case 80:
                    ReadIDActivity.this.hideProgressDialog();
                    DialogUtils.showDialog(mContext, msg);
                    break;
            }
        }
    };
    private long mExitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wme_read);
        // initView must run first because initData writes into tv_info.
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        bt_read = findViewById(R.id.bt_read);
    }

    private void initData() {
        String wme_info_1 = getString(R.string.wme_info_1);
        tv_info.setText(wme_info_1);
    }

    private void initListener() {
        bt_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            SerialModel serialModel = new SerialModel(ReadIDActivity.this);
                            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                            // A connected port is switched with change(9). Otherwise a search runs
                            // and the port is fetched again. A non-USB result opens the device
                            // list, and its OK result calls read() through onActivityResult.
                            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                                serialModel.change(9);
                                read();
                            } else {
                                serialModel.findSerialPort(9, false, handler);
                                mISerialPort = MyApplication.getInstance().getSerialPort();
                                if (mISerialPort instanceof UsbSerialPort) {
                                    read();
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
                            // Any failure clears the application's serial port, so the next tap
                            // starts a fresh search instead of reusing that port.
                            MyApplication.getInstance().setSerialPort(null);
                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Message 3 is queued before the finally's message 2, so the confirm dialog appears first and
     * the button is re-enabled after it. On failure, message 80 comes before 2 in the same way.
     */
    private synchronized void read() {
        new Thread() {
            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage(1, ""));
                try {
                    String _id = WmeModel.getGprsId();
                    LogModel.d("**ReadIDActivity", "ID:" + _id);
                    handler.sendMessage(handler.obtainMessage(3, _id));
                } catch (Exception e) {
                    LogModel.printEx("**ReadIDActivity", e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(2, ""));
                }
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with an OK result retries the read.
        if (resultCode == RESULT_OK && requestCode == 1) {
            read();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second back press within 2000 ms of the toast finishes the activity; a later press
            // shows the toast again. The key is consumed either way.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, getString(R.string.back_info), Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
