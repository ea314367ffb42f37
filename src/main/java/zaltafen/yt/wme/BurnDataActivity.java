/*
 * Reads a stored data record for a GPRS ID from the local wme30 table, writes it to the module
 * over the serial port, then reads it back to confirm the write. A tap on the burn button first
 * makes sure a serial port is connected. It either switches the current port or searches for one,
 * and falls back to a device list whose result is handled in onActivityResult. write() then runs
 * the database lookup, the version-based choice of record, the write and the read-back on a worker
 * thread. Worker threads reach the screen only through the main-looper handler.
 */
package zaltafen.yt.wme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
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
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;

public class BurnDataActivity extends LocalActivity {

    private TextView tv_info;
    private Button bt_burn;
    private String _id;

    /**
     * Runs on the main looper so worker threads can update views. Message 1 shows the wait dialog
     * and disables the button, 2 hides the dialog and re-enables the button, and 80 hides the
     * dialog and shows msg in a dialog. Messages that arrive while the activity is finishing are
     * dropped, so no dialog is shown on a closing window.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (BurnDataActivity.this.isFinishing()) {
                super.handleMessage(msg);
                return;
            }

            try {
                switch (msg.what) {
                    case 1:
                        BurnDataActivity.this.
                                showProgressDialog(getString(R.string.please_wait));
                        bt_burn.setEnabled(false);
                        break;
                    case 2:
                        BurnDataActivity.this.hideProgressDialog();
                        bt_burn.setEnabled(true);
                        break;
                    case 80:
                        BurnDataActivity.this.hideProgressDialog();
                        DialogUtils.showDialog(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**BurnDataActivity", e);
            }
        }
    };
    /**
     * Time of the last back press that showed the exit toast. Because it starts at 0, the first
     * press always shows the toast.
     */
    private long mExitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wme_burn);
        initView();
        initListener();
        // A failure while filling the text or reading the intent is shown in the error dialog
        // instead of escaping onCreate.
        try {
            initData();
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        bt_burn = findViewById(R.id.bt_burn);
    }

    private void initData() {
        String wme_info_2 = getString(R.string.wme_info_2);
        tv_info.setText(wme_info_2);
        // The ID handed over by ReadIDActivity under GPRS_ID. write() binds it into the wme30
        // query and appends it to its warning texts.
        _id = getIntent().getStringExtra("GPRS_ID");
    }

    private void initListener() {
        bt_burn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Port discovery may block, so it runs on its own thread rather than the main
                // thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            SerialModel serialModel = new SerialModel(BurnDataActivity.this);
                            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                            // A connected port only needs switching with change(9). Otherwise
                            // findSerialPort searches, and the port is fetched again from
                            // MyApplication because the search may have set a new one.
                            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                                serialModel.change(9);
                                write();
                            } else {
                                serialModel.findSerialPort(9, false, handler);
                                mISerialPort = MyApplication.getInstance().getSerialPort();
                                // Only a USB port from the search is used at once. Any other
                                // result opens the device list, and an OK result with request code
                                // 1 comes back through onActivityResult, which calls write().
                                if (mISerialPort instanceof UsbSerialPort) {
                                    write();
                                } else {
                                    // Posted to the main-looper handler so the activity is started
                                    // from the UI thread.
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
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Each call starts a new worker thread. The outer finally always sends message 2, so the
     * button comes back after an early return or an exception too. By then any message 80 has
     * already hidden the wait dialog.
     */
    private synchronized void write() {
        new Thread() {
            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage(1, ""));

                try {
                    SQLiteDatabase sql = MyDBHelper.getDBHelper(BurnDataActivity.this).openLink();
                    Cursor cursor = null;
                    String data20 = null, data30 = null;
                    try {
                        String sel = "select * from wme30 where gprsid =? ";
                        cursor = sql.rawQuery(sel, new String[]{_id});
                        // No rows: the warning, and nothing is sent to the module.
                        if (cursor.getCount() == 0) {
                            handler.sendMessage(handler.obtainMessage(80
                                    , getString(R.string.wme_id_warn) + _id
                                            + getString(R.string.enter)
                                            + YTConstants.PLEASE_CONTACT));
                            return;
                        }

                        int index_flag = cursor.getColumnIndex("flag");
                        int index_txt = cursor.getColumnIndex("text");
                        // Rows with an empty flag, or with a flag other than 20 or 30, are
                        // skipped. If several rows share a flag, the text of the last row read is
                        // kept.
                        while (cursor.moveToNext()) {
                            String flag = cursor.getString(index_flag);
                            if (!TextUtils.isEmpty(flag)) {
                                switch (flag) {
                                    case "20":
                                        data20 = cursor.getString(index_txt);
                                        break;
                                    case "30":
                                        data30 = cursor.getString(index_txt);
                                        break;
                                }
                            }
                        }
                    } finally {
                        // Runs on the early return as well, so the cursor and the database link
                        // are closed on every path.
                        if (cursor != null) cursor.close();
                        MyDBHelper.getDBHelper(BurnDataActivity.this).closeLink();
                    }

                    String version = WmeModel.getVersion();
                    String getData;
                    // compareToIgnoreCase compares lexicographically. A version that sorts before
                    // WMESA2R0, such as WMESA1R9, gives a positive result and selects the flag 20
                    // text; WMESA2R0 itself, or anything after it, selects flag 30. The -1 and -2
                    // suffixes show which text was missing.
                    if ("WMESA2R0".compareToIgnoreCase(version) > 0) {
                        if (TextUtils.isEmpty(data20)) {
                            handler.sendMessage(handler.obtainMessage(80
                                    , getString(R.string.wme_id_warn) + _id
                                            + getString(R.string.enter)
                                            + YTConstants.PLEASE_CONTACT + "-1"));
                            return;
                        }
                        getData = data20;
                    } else {
                        if (TextUtils.isEmpty(data30)) {
                            handler.sendMessage(handler.obtainMessage(80
                                    , getString(R.string.wme_id_warn) + _id
                                            + getString(R.string.enter)
                                            + YTConstants.PLEASE_CONTACT + "-2"));
                            return;
                        }
                        getData = data30;
                    }

                    WMERW.write(getData);

                    // Characters 16 to 19 and 20 to 23 of the hex text just written become the two
                    // arguments of readData.
                    String data = WMERW.readData(getData.substring(16, 20)
                            , getData.substring(20, 24));

                    String data1, data2;
                    // Compares the written text from index 24, minus its last 4 characters, with
                    // the read-back text from index 28, minus its last 8. For a 40-character
                    // written text, data1 is characters 24 to 35. A text too short for these
                    // bounds throws, and the exception is re-thrown with the data_error prefix.
                    try {
                        data1 = getData.substring(24, getData.length() - 4);
                        data2 = data.substring(28, data.length() - 8);
                    } catch (Exception e) {
                        throw new Exception(getString(R.string.data_error) + getString(R.string.enter) + e.toString());
                    }
                    if (data1.equals(data2)) {
                        handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully)));
                    } else {
                        handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_failed)));
                    }

                } catch (Exception e) {
                    LogModel.printEx("YT**BurnDataActivity", e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(2, ""));
                }
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 belongs to the device list opened from the click thread. Only an OK
        // result retries the write.
        if (resultCode == RESULT_OK && requestCode == 1) {
            write();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two back presses within 2000 ms close the screen. A press at 5000 ms after one at
            // 3500 ms finishes the activity, while a press at 6000 ms shows the toast again and
            // restarts the window. The key is consumed either way.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this activity from the application's list once it is destroyed.
        MyApplication.getInstance().removeActivity(this);
    }
}
