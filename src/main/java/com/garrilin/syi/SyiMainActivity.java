/*
 * Entry screen that sets up the serial link and opens the MCB, BCB and brake-board screens. The
 * Bluetooth button queues disposeBT on a HandlerThread. disposeBT reuses a connected port, or
 * searches for one; if the result is not a USB port, it opens the device list through the result
 * launcher. prepare runs after either path or after a RESULT_OK return: it does a handshake and
 * shows SyiModel.getSyiNo in tv_info through code 1 on the main handler. The three board buttons
 * open their screens only while MyApplication holds a connected port.
 */
package com.garrilin.syi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.garrilin.local.LocalActivity;
import com.garrilin.syi.model.SyiModel;
import com.garrilin.syi.model.SyiRw;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.PermitUtils;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;

public class SyiMainActivity extends LocalActivity implements View.OnClickListener {
    private Handler childHandler;
    private HandlerThread handlerThread;
    private TextView tv_info;

    /**
     * Main-looper handler. Code 1 sets tv_info, 80 shows a dialog and 90 shows a toast. All are
     * skipped once the activity is finishing.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 1:
                    tv_info.setText(LogModel.getMsg(msg));
                    break;
                case 80:
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
            }
        }
    };

    /**
     * Registered as a field, so registration happens before the activity starts, as the result API
     * requires. RESULT_OK queues prepare (code 2) on the worker, and any other result is ignored.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i("YT**SyiMainActivity","launcher");
                        childHandler.sendMessage(childHandler.obtainMessage(2));
                    }
                }
            }
    );

    public static void jump(Context context) {
        Intent intent = new Intent(context, SyiMainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syi_main);

        initView();
        // The worker is created in onCreate, so childHandler exists before any click can reach
        // onClick.
        initThread();
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);

        Button bt_blue = findViewById(R.id.bt_blue);
        bt_blue.setOnClickListener(this);

        Button bt_mcb = findViewById(R.id.bt_mcb);
        bt_mcb.setOnClickListener(this);

        Button bt_bcb = findViewById(R.id.bt_bcb);
        bt_bcb.setOnClickListener(this);

        Button bt_brake_board = findViewById(R.id.bt_brake_board);
        bt_brake_board.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.bt_blue:
                    // A missing permission only shows a short toast. The connection attempt is
                    // still queued on the next line.
                    boolean isLocation = PermitUtils.checkBTPermission(mContext);
                    LogModel.i("YT**SyiMainActivity", "isLocation:" + isLocation);
                    if (!isLocation) {
                        Toast.makeText(mContext, getString(R.string.open_permission), Toast.LENGTH_SHORT).show();
                    }
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
                case R.id.bt_mcb:
                    ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                    // MCB, BCB and brake-board screens need a connected port. The thrown message
                    // reaches the user as a toast through the catch below.
                    if (mISerialPort == null || !mISerialPort.getConnectionStatus()) {
                        throw new Exception(getString(R.string.click_con_button));
                    }

                    RwMcbActivity.jump(mContext);
                    break;
                case R.id.bt_bcb:
                    ISerialPort mISerialPort1 = MyApplication.getInstance().getSerialPort();
                    if (mISerialPort1 == null || !mISerialPort1.getConnectionStatus()) {
                        throw new Exception(getString(R.string.click_con_button));
                    }

                    RwBcbActivity.jump(mContext);
                    break;
                case R.id.bt_brake_board:
                    ISerialPort mISerialPort2 = MyApplication.getInstance().getSerialPort();
                    if (mISerialPort2 == null || !mISerialPort2.getConnectionStatus()) {
                        throw new Exception(getString(R.string.click_con_button));
                    }

                    SyiBrakeActivity.jump(mContext);
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**SyiMainActivity", e);
            // e.toString() puts the exception class name before the message, so the toast shows
            // both.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // quit stops the worker looper and discards any connection or handshake work still queued.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();

        // Codes: 1 runs disposeBT, 11 runs test and 2 runs prepare, all on the worker thread.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        disposeBT();
                        break;
                    case 11:
                        test();
                        break;
                    case 2:
                        prepare();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Runs on the worker. Any exception from the search or the handshake is shown as a code 80
     * dialog rather than a toast, and is not logged.
     */
    private void disposeBT() {
        try {
            SerialModel serialModel = new SerialModel(mContext);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                // A port is already connected, so change(384) is applied and the handshake follows
                // at once.
                serialModel.change(384);
                prepare();
            } else {

                // findSerialPort is given the main handler, and afterwards the port held by
                // MyApplication is checked again. A null port fails the instanceof test and goes
                // to the device list.
                serialModel.findSerialPort(384, false, handler);
                ISerialPort mISerialPort1 = MyApplication.getInstance().getSerialPort();

                if (mISerialPort1 instanceof UsbSerialPort) {

                    prepare();
                } else {
                    // launch is posted to the main looper rather than called from the worker. The
                    // result comes back through the launcher callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = DeviceListActivity.initIntent(mContext, 384);
                            launcher.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {

            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Reached from disposeBT directly or through code 2, and always on the worker thread. Errors
     * become a code 90 toast.
     */
    private void prepare() {
        try {
            SyiModel.shakeHand(1);

            String no = SyiModel.getSyiNo();
            // The text reaches tv_info through code 1, because only the main thread updates the
            // view.
            handler.sendMessage(handler.obtainMessage(1, "作番：" + no));
        } catch (Exception e) {
            LogModel.printEx("YT**SyiMainActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Runs on the worker. It does a handshake and both version reads, then single reads at 8000
     * and 8002 and an eight-unit read at F000. Each result is only logged, and failures are logged
     * without any UI message.
     */
    private void test() {
        try {
            SyiModel.shakeHand(1);
            SyiModel.versionMcb();
            SyiModel.versionDsp();

            String data = SyiRw.readM("8000", 1);
            LogModel.i("YT**SyiMainActivity", "data," + data);

            String data1 = SyiRw.readM("8002", 1);
            LogModel.i("YT**SyiMainActivity", "data," + data1);

//            延迟读取
            Thread.sleep(1000);

            data1 = SyiRw.readM("F000", 8);
            LogModel.i("YT**SyiMainActivity", "data," + data1);
        } catch (Exception e) {
            LogModel.printEx("YT**SyiMainActivity", e);
        }
    }
}
