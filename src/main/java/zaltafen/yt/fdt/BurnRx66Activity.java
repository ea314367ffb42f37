/*
 * Burns firmware onto one of two chip targets and then checks that the chip reports the expected
 * version. A tap on the start button hands work to a background HandlerThread. That thread finds
 * or connects a serial port, or asks the user to pick a device, and then runs the Rx66Model steps
 * in order. Progress, results and errors go back to the main-thread handler as numbered messages,
 * which update the progress bar, labels and dialogs. A once-per-second Timer task, steered by the
 * shared isStop, flag and isCheck fields, shows elapsed seconds during a burn and afterwards reads
 * the chip back and compares its version name with version_code.
 */
package zaltafen.yt.fdt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.fenvoto.model.base.HtmlModel;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15Db;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.local.LocalActivity;
import com.garrilin.view.dialog.DialogWait2;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.fdt.model.BurnModel;
import zaltafen.yt.fdt.model.Rx66Model;
import zaltafen.yt.model.VersionModel;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.LoginActivity;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytoffline.DeviceListActivity;

/**
 * RX66烧写界面
 */
public class BurnRx66Activity extends LocalActivity implements View.OnClickListener {
    private static final String TAG = "YT**BurnRx66Activity";

    // 主线程消息
    private static final int PARSE = 20;
    /**
     * Together with PARSE above, these codes are handled by the main-thread handler. PARSE,
     * PREPARE, IAP_BURN and VERIFY carry a progress value in obj, which is boxed from the
     * Rx66Model callback and read back with toString and parseInt.
     */
    private static final int PREPARE = 21;
    private static final int IAP_BURN = 22;
    private static final int VERIFY = 23;
    private static final int BURN_OK = 24;
    private static final int RE_CHECK = 25;
    private static final int BT_FALSE = 30;
    private static final int BT_TRUE = 31;
    private static final int YT_SUCCESS = 41;
    private static final int YT_THROWABLE = 80;
    private static final int YT_FAILED = 81;
    private static final int TOAST_ALERT = 90;

    // 子线程消息
    private static final int bt_time = 1;
    /**
     * bt_time sends a tap to disposeBT for the port lookup. BUTTON_OK skips the lookup and burns
     * directly, after the device picker returns RESULT_OK.
     */
    private static final int BUTTON_OK = 2;

    private ProgressBar pb;

    private TextView tv_name;
    private TextView tv_filepath;
    private TextView tv_value;
    private TextView tv_warn;
    private TextView tv_info;
    private Button bt_start;
    private LinearLayout ll_pb;

    /**
     * Filled from intent extras: mot_name is the file that Rx66Model parses, and version_code is
     * the name the read-back version must equal.
     */
    private String mfg;
    private String version_code;
    private String mot_name;
    private String steps;
    private String showInfo;
    private String chip_name;
    private Timer timer;
    /**
     * Runs on handlerThread, so the blocking serial and burn work stays off the main thread.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    /**
     * Every view update in this class goes through this main-looper handler, because the burn runs
     * on childHandler and the checks run on the Timer thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages can still arrive after finish(), so they are dropped rather than touching
            // views of a closing screen.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case PARSE://0-100
                        // Only PARSE and PREPARE reveal the progress row; the IAP_BURN and VERIFY
                        // stages come after them, so the row is already visible by then.
                        ll_pb.setVisibility(View.VISIBLE);
                        // For example, a callback progress of 37 is boxed to Integer 37, read back
                        // as "37" and then 37, which sets the bar to 37 and the label to "37%".
                        int parseProgress = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_parse);
                        pb.setProgress(parseProgress);
                        tv_value.setText(parseProgress + "%");
                        break;
                    case PREPARE:
                        ll_pb.setVisibility(View.VISIBLE);
                        int prepareProgress = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.pdt_prepare);
                        pb.setProgress(prepareProgress);
                        tv_value.setText(prepareProgress + "%");
                        break;
                    case IAP_BURN:
                        int burnProgress = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_burn);
                        pb.setProgress(burnProgress);
                        tv_value.setText(burnProgress + "%");
                        break;
                    case VERIFY:
                        int verifyProgress = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_verify);
                        pb.setProgress(verifyProgress);
                        tv_value.setText(verifyProgress + "%");
                        break;
                    case BURN_OK:
                        tv_warn.setText(R.string.update_ok);
                        pb.setProgress(100);
                        tv_value.setText("100%");
                        // Clearing isCheck, setting flag to 2 and clearing isStop make the next
                        // timer tick run checkChip instead of the elapsed-time display; after
                        // checkChip succeeds, the following tick runs checkVersion.
                        isCheck = false;
                        flag = 2;
                        isStop = false;
                        handler.sendMessage(handler.obtainMessage(RE_CHECK));
                        Toast.makeText(BurnRx66Activity.this, R.string.update_ok, Toast.LENGTH_SHORT).show();
                        break;
                    case RE_CHECK:
                        // Any earlier wait dialog is dismissed first, so only one stays on screen
                        // while the version check runs.
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }
                        pd = new DialogWait2.Builder(mContext)
                                .setTitle(getString(R.string.version_checking))
                                .setMessage(showInfo).create();
                        pd.setCancelable(true);
                        pd.show();
                        pd.setSize(mContext);
                        break;
                    case BT_FALSE:
                        bt_start.setEnabled(false);
                        StyleUtils.changeButton(bt_start, 10);
                        break;
                    case BT_TRUE:
                        bt_start.setEnabled(true);
                        StyleUtils.changeButton(bt_start, 11);
                        break;
                    case YT_SUCCESS:
                        if (pd != null) {
                            pd.cancel();
                        }
                        // Records in the "FLAG" preferences that the download finished, with an
                        // empty time. The positive button of the alert then opens LoginActivity.
                        SharedPreferences pref = getSharedPreferences("FLAG", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        LogModel.d(TAG, "mot_down:true");
                        editor.putBoolean("mot_down", true);
                        editor.putString("mot_time", "");
                        editor.apply();
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case TOAST_ALERT:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    // Shows a dialog. The check methods also use this code for their final success
                    // or mismatch text, not only for exceptions.
                    case YT_THROWABLE:
                        if (pd != null) {
                            pd.cancel();
                        }
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case YT_FAILED:
                        if (pd != null) {
                            pd.cancel();
                        }
                        // Shows the message both as a long toast and in the warning label.
                        ToastUtils.showLong(BurnRx66Activity.this, LogModel.getMsg(msg));
                        tv_warn.setText(YTModel.getMsg(msg));
                        break;
                }
            } catch (Exception e) {
                // A malformed progress payload or a view error is logged here, so one bad message
                // does not crash the handler.
                LogModel.printEx(TAG, e);
            }
        }
    };
    private int parseTime;
    private boolean isEnd = false;
    /**
     * false means the next active tick reads the chip with checkChip; true means it verifies the
     * version with checkVersion.
     */
    private boolean isCheck;
    private int chip;
    /**
     * 1 while a burn runs, which makes the timer show elapsed seconds; BURN_OK sets it to 2 to
     * switch the timer to checking.
     */
    private int flag = 0;
    /**
     * Written by burn on the background thread and read again by the next burn call.
     */
    private volatile boolean isRunning = false;
    private long mExitTime = 0;
    /**
     * Starts true, so the timer does nothing until the first burn clears it; every check path sets
     * it back to true when it ends.
     */
    private boolean isStop = true;
    private DialogWait2 pd;
    /**
     * Stays at its earlier value when all read attempts in checkVersion fail, so the comparison
     * then reports a mismatch.
     */
    private String version_read = "null";
    private long startTime = 0;
    private TextView tv_time;

    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // java.util.Timer runs every tick on one thread. The sleeps in checkChip and
            // checkVersion therefore hold up the following ticks instead of overlapping with them.
            if (!isStop) {
                if (flag == 1) {//烧写信息
                    // For example, 12,500 ms since startTime gives t = 12 and "12 s". The update
                    // is posted to the main thread because the timer thread may not touch views.
                    final int t = (int) ((System.currentTimeMillis() - startTime) / 1000);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tv_time.setText(t + " s");
                        }
                    });
                } else {
                    LogModel.i(TAG, "isStop:" + isStop);
                    if (isCheck) {//校验
                        try {
                            checkVersion();
                        } catch (Exception e) {
                            // Stopping here prevents the version check from repeating every second
                            // after an error.
                            isStop = true;
                            handler.sendMessage(handler.obtainMessage(YT_THROWABLE, e.toString()));
                        }
                    } else {//校验ic
                        try {
                            checkChip();
                            // Set only after success; on an exception isCheck stays false, so the
                            // next tick tries checkChip again.
                            isCheck = true;
                        } catch (Exception e) {
                            isCheck = false;
                        }
                    }
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fdt1);
        try {
            initView();
            initData();
            // The background thread is created last; a start tap can only reach childHandler after
            // onCreate has returned.
            initThread();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(YT_THROWABLE, e.toString()));
        }
    }

    private void initView() {
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_filepath = (TextView) findViewById(R.id.tv_filepath);
        tv_warn = (TextView) findViewById(R.id.tv_warn);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.rx66);

        bt_start = (Button) findViewById(R.id.bt_start);
        // Style 11 matches the enabled look that BT_TRUE applies; BT_FALSE uses 10.
        StyleUtils.changeButton(bt_start, 11);
        bt_start.setOnClickListener(this);

        ll_pb = (LinearLayout) findViewById(R.id.ll_pb);
        pb = (ProgressBar) findViewById(R.id.pb);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_value = (TextView) findViewById(R.id.tv_value);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_time.setVisibility(View.VISIBLE);
    }

    private void initData() {
        try {
            timer = new Timer();
            // The first run comes after one second and then roughly every second; this is
            // fixed-delay scheduling, so a slow run pushes back the next one.
            timer.schedule(timerTask, 1000, 1000);

            Intent intent = getIntent();
            if (intent != null) {
                mfg = intent.getStringExtra("mfg");
                version_code = intent.getStringExtra("version_code");
                mot_name = intent.getStringExtra("mot_name");
                if (version_code != null) {
                    tv_filepath.setText(version_code);
                }

                chip_name = intent.getStringExtra("chip_name");
                // Every value other than "MPUA/U40" becomes "DSP/C0", so the branch below always
                // picks one of its two cases.
                if (chip_name.equals("MPUA/U40")) {
                    chip_name = "MPUA/U40";
                } else {
                    chip_name = "DSP/C0";
                }
                //定位mfg区
                Y15Db.get189(mContext, mfg);
                // Both branches set chip to 1 and parseTime to 10. They differ only in the FdtInfo
                // index, 19 or 23, used for the step text and the dialog text.
                if (!TextUtils.isEmpty(chip_name)) {
                    if (chip_name.equals("DSP/C0")) {
                        steps = FdtInfo.getStep(19, "");
                        showInfo = FdtInfo.getShow(19, "");
                        chip = 1;
                        parseTime = 10;
                    } else if (chip_name.equals("MPUA/U40")) {
                        steps = FdtInfo.getStep(23, "");
                        showInfo = FdtInfo.getShow(23, "");
                        chip = 1;
                        parseTime = 10;
                    }
                }

                if (!TextUtils.isEmpty(steps)) {
                    // The step text is rendered as HTML into the info view.
                    tv_info.setText(HtmlModel.getString(steps));
                }
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case bt_time:
                            disposeBT();
                            break;
                        case BUTTON_OK:
                            //烧写
                            burn();
                            break;
                        default:
                            break;
                    }

                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(
                            BurnRx66Activity.TOAST_ALERT, e.toString()));
                }
                // Returning false lets nothing else in the handler chain claim the message; every
                // case is fully handled above.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_start:
                tv_warn.setText("");
                RecordLog.record(mContext, new RecordLog("BurnRx66A", bt_start.getText().toString(), mfg));
                // The tap only queues work, so the port lookup and the burn never block the UI
                // thread.
                childHandler.sendMessage(childHandler.obtainMessage(bt_time));
                break;
            default:
                break;
        }

    }

    private void disposeBT() {
        try {
            SerialModel serialModel = new SerialModel(mContext);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            // If a port is already connected, it is switched with change(9) and the burn starts at
            // once.
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                serialModel.change(9);
                burn();
            } else {
                serialModel.findSerialPort(9, false, handler);
                // The port is fetched again because findSerialPort may have installed a new one. A
                // USB port burns straight away; any other port type opens the device picker.
                mISerialPort = MyApplication.getInstance().getSerialPort();
                if (mISerialPort instanceof UsbSerialPort) {
                    burn();
                } else {
                    // The picker is launched through the main handler, since this method runs on
                    // the background thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = DeviceListActivity.initIntent(mContext, 9);
                            launcher.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            // Failures in the lookup are passed to SerialModel.initBt and shown as a dialog; an
            // exception thrown by burn is caught here as well.
            SerialModel.initBt(e.toString());
            handler.sendMessage(handler.obtainMessage(
                    BurnRx66Activity.YT_THROWABLE, e.toString()));
        }
    }

    /**
     * Registered as a field initializer, which the Activity Result API needs, because registration
     * must happen before the activity is started.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled picker leaves the burn unstarted; only RESULT_OK queues
                    // BUTTON_OK.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i(TAG, "launcher");
                        childHandler.sendMessage(childHandler.obtainMessage(
                                BUTTON_OK));
                    }
                }
            });

    private void burn() throws Exception {
        // Rejects a second burn while one is running, such as a repeated tap queued behind the
        // first.
        if (isRunning) {
            Toast.makeText(BurnRx66Activity.this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
            return;
        }
        isRunning = true;
        // These values make each timer tick show the seconds elapsed since startTime.
        flag = 1;
        isStop = false;
        startTime = System.currentTimeMillis();
        try {
            Rx66Model rx66Model = new Rx66Model(mContext, new Rx66Model.CallBack() {
                @Override
                public void onProgress(int what, int progress) {
                    // Maps the model's stage codes to UI messages: 101 is parse, 201 prepare, 202
                    // burn, 203 verify. Any other code is ignored.
                    switch (what) {
                        case 101:
                            handler.sendMessage(handler.obtainMessage(
                                    BurnRx66Activity.PARSE, progress));
                            break;
                        case 201:
                            handler.sendMessage(handler.obtainMessage(
                                    BurnRx66Activity.PREPARE, progress));
                            break;
                        case 202:
                            handler.sendMessage(handler.obtainMessage(
                                    BurnRx66Activity.IAP_BURN, progress));
                            break;
                        case 203:
                            handler.sendMessage(handler.obtainMessage(
                                    BurnRx66Activity.VERIFY, progress));
                            break;
                    }
                }
            });
            long t1 = System.currentTimeMillis();
            // The steps must run in this order: parse, handshake, write, checksum. If any step
            // throws, the rest are skipped, no data is saved and BURN_OK is not sent.
            rx66Model.parse(mot_name);
            long t2 = System.currentTimeMillis();
            // Logs the duration of each step and then the total. For example, t1 = 0 and t = 9000
            // log "l,9000".
            LogModel.i(TAG, "l," + (t2 - t1));
            rx66Model.shakeHand();
            long t3 = System.currentTimeMillis();
            LogModel.i(TAG, "l," + (t3 - t2));
            rx66Model.fireCode();
            long t4 = System.currentTimeMillis();
            LogModel.i(TAG, "l," + (t4 - t3));
            rx66Model.checkSum();
            long t = System.currentTimeMillis();
            LogModel.i(TAG, "l," + (t - t4));
            LogModel.i(TAG, "l," + (t - t1));
            Bundle upBundle = new Bundle();
            upBundle.putString("mfg", mfg);
            upBundle.putString("chip_name", chip_name);
            upBundle.putString("version_code", version_code);
            // Saves the mfg, chip and version of the finished burn before the UI reports success.
            BurnModel.saveUpData(mContext, upBundle);
            LogModel.i(TAG, "up," + version_code);
            handler.sendMessage(handler.obtainMessage(BurnRx66Activity.BURN_OK,
                    bt_start.getText().toString() + getString(R.string.successful)));
        } finally {
            // Always cleared, even after a failure, so the user can retry.
            isRunning = false;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second press within two seconds closes the screen. For example, presses at 0 ms
            // and 1500 ms finish it, while a press at 2500 ms only shows the hint again.
            if (System.currentTimeMillis() - mExitTime > 2000) {
                Toast.makeText(this, R.string.back_info,
                        Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting isStop makes any pending tick do nothing; cancel() stops later runs, and quit()
        // drops queued background messages.
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * For U40 it switches the port with change(15), re-initialises the reader and stores the
     * number it reads. For DSP it has no read-back, so it waits eight seconds and treats the burn
     * as done.
     */
    private void checkChip() throws Exception {
        if ("MPUA/U40".equals(chip_name)) {
            SerialModel serialModel = new SerialModel(BurnRx66Activity.this);
            serialModel.change(15);
            Thread.sleep(100);
            Y15RW.initContent(false);
            Thread.sleep(10);
            String mfg192 = Y15Model.getNumY15();
            MyApplication.getInstance().setMfgBase(mfg192);
        } else {
            Thread.sleep(8000);
            // The DSP path ends the timer's checking here; its version data is recorded without
            // comparing against the chip.
            isStop = true;
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("version_code", version_code);
            bundle.putString("chip_name", chip_name);
            VersionModel.changeVersionData(this, bundle);
            handler.sendMessage(handler.obtainMessage(BurnRx66Activity.YT_THROWABLE,
                    bt_start.getText().toString() + getString(R.string.successful)));
        }
    }

    private void checkVersion() throws Exception {
        // Waits ten seconds on the timer thread before reading, so the chip has time to restart
        // after the burn.
        Thread.sleep(10000);
        if ("MPUA/U40".equals(chip_name)) {
            int i = 0;
            // Tries the read up to three times. For example, after the third exception i becomes 3
            // and the loop stops with version_read unchanged.
            while (true) {
                try {
                    Y15RW.initContent(false);
                    Thread.sleep(10);
                    String mfg192 = Y15Model.getNumY15();
                    MyApplication.getInstance().setMfgBase(mfg192);
                    Bundle bundle = Y15Model.getU40(true);
                    version_read = bundle.getString("name");
                    break;
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    i++;
                    if (i >= 3) {
                        break;
                    }
                }
            }
        }
        Thread.sleep(100);
        // Checking ends after this single pass, whatever the outcome.
        isStop = true;
        // A match records the new version data, plus the U40-specific step, and reports success
        // through a dialog.
        if (version_read.equals(version_code)) {
            if ("MPUA/U40".equals(chip_name)) {
                Y15Model.icVerY15(this);
            }

            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("version_code", version_code);
            bundle.putString("chip_name", chip_name);
            VersionModel.changeVersionData(this, bundle);
            isStop = true;
            handler.sendMessage(handler.obtainMessage(BurnRx66Activity.YT_THROWABLE,
                    bt_start.getText().toString() + getString(R.string.successful)));
        } else {
            // A mismatch shows the version name that was actually read, in a dialog.
            handler.sendMessage(handler.obtainMessage(BurnRx66Activity.YT_THROWABLE,
                    getString(R.string.ver_read) + version_read + "\n \u8bf7\u91cd\u65b0\u70e7\u5f55"));
        }
    }
}
