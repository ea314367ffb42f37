/*
 * Flashes RX63 firmware onto a chip over a serial link, then checks that the chip took it. A tap
 * on the start button posts work to a background HandlerThread. That thread connects a port,
 * either directly, through a found USB port, or after a device-picker activity returns. It then
 * runs the Rx63Model steps in order: parse, handshake, optional data handling, erase, write and
 * verify. Progress and outcomes go back as numbered messages to a main-thread Handler that updates
 * views and dialogs, while a one-second Timer shares isRun, flag and isCheck with both threads to
 * show elapsed time and run the post-flash checks.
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
import zaltafen.yt.fdt.model.Rx63Model;
import zaltafen.yt.group.Ft3Model;
import zaltafen.yt.group.activity.Ft3MainActivity;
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
 * Screen for flashing one chip; the mfg, version_code, mot_name and chip_name extras of the
 * launching Intent decide what is flashed and how it is checked.
 */
public class BurnRx63Activity extends LocalActivity implements View.OnClickListener {
    private HandlerThread handlerThread;
    private Handler childHandler;
    private String mfg;
    private String version_code;
    private String mot_name;
    private DialogWait2 pd;
    private volatile boolean isWait;
    private boolean isCheck;
    private boolean isRun;

    private TextView tv_info;
    private TextView tv_filepath;
    private TextView tv_warn;
    private TextView tv_time;
    private LinearLayout ll_pb;
    private ProgressBar pb;
    private TextView tv_name;
    private TextView tv_value;
    private Button bt_start;
    private String chip_name;
    private String steps;
    private String showInfo;
    /**
     * Chip number passed to the handshake: 1 for CIP/U1, 8 for MPUA/U8, and left at 0 when
     * chip_name matches neither.
     */
    private int chip;
    /**
     * Main-thread sink for messages from the worker thread, the timer and the model callback; each
     * what code maps to one view change, so senders must use these codes. Messages arriving after
     * finish() has begun are dropped, and an exception while updating views is logged instead of
     * propagating.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    // 30 and 31 disable and re-enable the start button around a flash, so the UI
                    // cannot start another one while it runs.
                    case 30:
                        bt_start.setEnabled(false);
                        StyleUtils.changeButton(bt_start, 10);
                        break;
                    case 31:
                        bt_start.setEnabled(true);
                        StyleUtils.changeButton(bt_start, 11);
                        break;
                    // Any earlier wait dialog is dismissed first so only one is shown; its text is
                    // the showInfo chosen in initData.
                    case 25:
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
                    // Progress codes 20 to 23 label the bar with the phase name and set its value;
                    // obj holds the boxed int from the model callback, so 42 sets the bar to 42
                    // and shows "42%". Only the parse and prepare codes make the bar visible.
                    case 20:
                        ll_pb.setVisibility(View.VISIBLE);
                        int parseProgress = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_parse);
                        pb.setProgress(parseProgress);
                        tv_value.setText(parseProgress + "%");
                        break;
                    case 23:
                        int verifyProgress = Integer.parseInt(msg.obj.toString());

                        tv_name.setText(R.string.fdt_verify);
                        pb.setProgress(verifyProgress);
                        tv_value.setText(verifyProgress + "%");

                        break;
                    case 21:
                        ll_pb.setVisibility(View.VISIBLE);
                        int prepareProgress = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.pdt_prepare);
                        pb.setProgress(prepareProgress);
                        tv_value.setText(prepareProgress + "%");
                        break;
                    case 22:
                        int burnProgress = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_burn);
                        pb.setProgress(burnProgress);
                        tv_value.setText(burnProgress + "%");
                        break;
                    // Flash finished: flag switches to 2 and isCheck resets to false, so the next
                    // timer tick runs checkChip before any version check, while the wait dialog
                    // covers the check period.
                    case 24:
                        tv_warn.setText(R.string.update_ok);
                        pb.setProgress(100);
                        tv_value.setText("100%");
                        isCheck = false;
                        isRun = true;
                        flag = 2;
                        handler.sendMessage(handler.obtainMessage(25));
                        Toast.makeText(mContext, R.string.update_ok, Toast.LENGTH_SHORT).show();
                        break;
                    // Stores mot_down as true and mot_time as empty in the "FLAG" preferences,
                    // then shows the message and opens LoginActivity when the user confirms.
                    case 41:
                        if (pd != null) {
                            pd.cancel();
                        }
                        SharedPreferences loginTime = getSharedPreferences("FLAG", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editLog = loginTime.edit();
                        LogModel.d("YT**BurnRx63Activity", "mot_down:" + true);
                        editLog.putBoolean("mot_down", true);
                        editLog.putString("mot_time", "");
                        editLog.apply();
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
                    // 80 replaces any wait dialog with a modal message; it carries errors as well
                    // as the success text from the checks.
                    case 80:
                        if (pd != null) {
                            pd.cancel();
                        }
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    // 81 shows the message as a long toast and also leaves it in the warning line.
                    case 81:
                        if (pd != null) {
                            pd.cancel();
                        }
                        ToastUtils.showLong(BurnRx63Activity.this, LogModel.getMsg(msg));
                        tv_warn.setText(YTModel.getMsg(msg));
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**BurnRx63Activity", e);
            }
        }
    };
    /**
     * True only while burn() runs; a second call in that time is turned away instead of starting
     * another flash.
     */
    private volatile boolean isRunning = false;
    private Timer timer;
    private int codeBlockNumber = 0;
    private int dataBlockNumber = 0;
    private long mExitTime = 0L;
    private String rxCode;
    /**
     * Holds the literal string "null" until a version is read, so the comparison in checkVersion
     * can run without a null check.
     */
    private String version_read = "null";//读到的软件版本号
    private int step;
    /**
     * Timer mode: 0 idle, 1 flashing with elapsed-time display, 2 post-flash checking.
     */
    private int flag = 0;
    private long startTime = 0L;
    /**
     * Runs on the Timer's own thread, not the UI thread, so view updates are posted to handler.
     * checkChip and checkVersion sleep here, which pushes back the following ticks because
     * schedule uses a fixed delay.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (isRun) {
                switch (flag) {
                    case 1:
                        // Whole seconds since burn() set startTime, e.g. 12,700 ms elapsed shows
                        // "12 s".
                        int t = (int) ((System.currentTimeMillis() - startTime) / 1000);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tv_time.setText(t + " s");
                            }
                        });
                        break;
                    case 2:
                        // Two-stage check: a tick runs checkChip and, only if it returns without
                        // throwing, sets isCheck so later ticks run checkVersion; a throwing
                        // checkChip is simply retried on the next tick.
                        if (isCheck) {
                            try {
                                checkVersion();
                            } catch (Exception e) {
                                // A failing version check ends the timer work and reports the
                                // exception in a dialog.
                                isRun = false;
                                handler.sendMessage(handler.obtainMessage(80, e.toString()));
                            }
                        } else {
                            try {
                                checkChip();
                                isCheck = true;
                            } catch (Exception e) {
                                isCheck = false;
                            }
                        }

                        break;
                }
            }
        }
    };
    /**
     * Result of the device-list picker: only RESULT_OK queues message 2, which runs burn() on the
     * worker thread; a cancelled pick leaves the flash unstarted.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i("YT**BurnRx63Activity", "launcher");
                        childHandler.sendMessage(childHandler.obtainMessage(2));
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fdt1);
        // A failure during setup is shown as a dialog instead of crashing the screen.
        try {
            initView();
            initData();
            initThread();
        } catch (Exception e) {
            LogModel.printEx("YT**BurnRx63Activity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        tv_filepath = findViewById(R.id.tv_filepath);
        tv_warn = findViewById(R.id.tv_warn);
        ((TextView) findViewById(R.id.tv_title)).setText("RX");
        bt_start = findViewById(R.id.bt_start);
        StyleUtils.changeButton(bt_start, 11);
        bt_start.setOnClickListener(this);

        ll_pb = findViewById(R.id.ll_pb);
        ll_pb.setVisibility(View.GONE);
        pb = findViewById(R.id.pb);
        tv_name = findViewById(R.id.tv_name);
        tv_value = findViewById(R.id.tv_value);
        tv_time=findViewById(R.id.tv_time);
    }

    private void initData() {
        timer = new Timer();
        // Starts ticking one second after creation; the task does nothing until isRun is set.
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
            // The spec looked up for this mfg is only used for the MPUA/U8 step text.
            String spec = Y15Db.get189(mContext, mfg);
            if (!TextUtils.isEmpty(chip_name)) {
                // Picks the step list, first-step text and chip number; e.g. "MPUA/U8" gives step
                // set 14 with the spec and chip 8. Any other chip_name leaves steps null, so no
                // instructions are shown.
                if (chip_name.equals("CIP/U1")) {
                    steps = FdtInfo.getStep(16, "");
                    showInfo = FdtInfo.getShow(16, "");//第一步显示的信息，
                    chip = 1;
                } else if (chip_name.equals("MPUA/U8")) {
                    steps = FdtInfo.getStep(14, spec);
                    showInfo = FdtInfo.getShow(14, spec);//第一步显示的信息，
                    chip = 8;
                }
            }
            if (!TextUtils.isEmpty(steps)) {
                tv_info.setText(HtmlModel.getString(steps));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clears the previous warning and records the button press before deciding how to start.
        if (v.getId() == R.id.bt_start) {//烧录
            tv_warn.setText("");
            RecordLog.record(mContext, new RecordLog("BurnRx63A", bt_start.getText().toString(), mfg));

            if (!TextUtils.isEmpty(chip_name)) {
                if (chip_name.equals("CIP/U1")) {
                    // For CIP/U1, a stored group-control parameter for this mfg must exist;
                    // without it a dialog offers a jump to the group-control page and nothing is
                    // flashed.
                    String p = Ft3Model.selectParam(mContext, mfg);
                    LogModel.i("YT**BurnRx63Activity", "p," + p);
                    if (p == null || p.isEmpty()) {
                        CustomDialog.showAlertDialog(mContext, "群控板程序升级，请先到群控调试页面，点击MPU连接，请确认升级作番为群控调试页面左上角显示之作番相同", "跳转群控页面", null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                Ft3MainActivity.jump(mContext);
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                    } else {
                        childHandler.sendMessage(childHandler.obtainMessage(1));
                    }
                } else {//U8
                    // Any non-empty chip_name other than CIP/U1 takes this path; an empty
                    // chip_name ignores the tap.
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                }

            }
        }
    }

    /**
     * Creates the single worker thread for connection and flashing; with one Looper, messages 1
     * and 2 run one after another, never in parallel.
     */
    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Work still queued when the screen is finishing is skipped.
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 1:
                            disposeBT();
                            break;
                        case 2:
                            burn();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**BurnRx63Activity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Makes sure a serial port in mode 9 is ready before flashing. An already connected port is
     * switched and used at once. Otherwise a port search runs; a USB port found by it is used
     * directly, and any other outcome opens the device list, whose OK result starts the flash
     * through the launcher.
     */
    private void disposeBT() {

        try {
            SerialModel serialModel = new SerialModel(BurnRx63Activity.this);
            ISerialPort serialPort = MyApplication.getInstance().getSerialPort();
            if (serialPort != null && serialPort.getConnectionStatus()) {
                isWait = true;
                serialModel.change(9);
                burn();
            } else {
                serialModel.findSerialPort(9, false, handler);
                ISerialPort serialPort1 = MyApplication.getInstance().getSerialPort();
                if (serialPort1 instanceof UsbSerialPort) {
                    burn();
                } else {
                    Intent intent = DeviceListActivity.initIntent(mContext, 9);
                    launcher.launch(intent);
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**BurnRx63Activity", e);
            SerialModel.initBt(e.toString());
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Runs the whole flash synchronously on the worker thread. During parse, Rx63Model reports the
     * block counts, rxCode and a step selector through onValue, and those fields feed the later
     * calls, so parse must come first. On success the upgrade data is saved and message 24
     * switches the timer to checking. On failure the timer work stops and the error is shown with
     * a retry hint.
     */
    private void burn() {
        if (isRunning) {
            handler.sendMessage(handler.obtainMessage(90, getString(R.string.retry_later)));
            return;
        }
        isRunning = true;
        handler.sendMessage(handler.obtainMessage(30));
        try {
            // flag 1 makes the next tick start showing seconds since startTime.
            isRun = true;
            flag = 1;

            startTime = System.currentTimeMillis();
            // Maps the model's action codes 101, 201, 202 and 203 to UI codes 20, 21, 22 and 23;
            // other action codes are ignored.
            Rx63Model rx63Model = new Rx63Model(mContext, new Rx63Model.CallBack() {
                @Override
                public void onProgress(int action, int i) {
                    switch (action) {
                        case 101:
                            handler.sendMessage(handler.obtainMessage(20, i));
                            break;
                        case 201:
                            handler.sendMessage(handler.obtainMessage(21, i));
                            break;
                        case 202:
                            handler.sendMessage(handler.obtainMessage(22, i));
                            break;
                        case 203:
                            handler.sendMessage(handler.obtainMessage(23, i));
                            break;
                    }
                }

                @Override
                public void onValue(String key, Object value) {
                    LogModel.i("YT**BurnRx63Activity", key + "," + value);
                    // The casts expect Integer for the numeric keys and String for rxCode; a
                    // different type throws ClassCastException inside the callback.
                    if ("dataBlockNumber".equals(key)) {
                        dataBlockNumber = (Integer) value;
                    }
                    if ("codeBlockNumber".equals(key)) {
                        codeBlockNumber = (Integer) value;
                    }
                    if ("rxCode".equals(key)) {
                        rxCode = (String) value;
                    }
                    if ("step".equals(key)) {
                        step = (Integer) value;
                    }
                }
            });
            // start and the later t values only feed the timing log lines.
            long start = System.currentTimeMillis();
            rx63Model.parse(mot_name);

            Thread.sleep(10);
            long t2 = System.currentTimeMillis();

            LogModel.i("YT**BurnRx63Activity", "l1," + (t2 - start));
            // rxCode, set during parse, goes to the handshake together with the chip number from
            // initData.
            rx63Model.shakeHand(chip, rxCode, true);
            Thread.sleep(10);

            // step chooses the extra data handling: 16 reads the data flash, 26 passes both block
            // counts to disposeData, and both then call disposeBlock0; any other value goes
            // straight to erasing.
            switch (step) {
                case 16:
                    rx63Model.readDataFlash();
                    rx63Model.disposeBlock0();
                    break;
                case 26:
                    rx63Model.disposeData(dataBlockNumber, codeBlockNumber);
                    rx63Model.disposeBlock0();
                    break;
            }
            // Erase, write and verify follow in this fixed order, each followed by a short pause,
            // and each phase's duration is logged.
            rx63Model.eraseCode(codeBlockNumber);
            Thread.sleep(50);
            long t3 = System.currentTimeMillis();
            LogModel.i("YT**BurnRx63Activity", "l2," + (t3 - t2));
            rx63Model.fireCode();
            Thread.sleep(50);
            long t4 = System.currentTimeMillis();
            LogModel.i("YT**BurnRx63Activity", "l3," + (t4 - t3));
            rx63Model.verify();
            Thread.sleep(50);
            long t5 = System.currentTimeMillis();
            LogModel.i("YT**BurnRx63Activity", "l4," + (t5 - t4));
            LogModel.i("YT**BurnRx63Activity", "l," + (t5 - start));
            // The "data" entry is removed only after verify returns; an exception earlier skips
            // this and the save below.
            rx63Model.deleteData("data");
            Bundle update = new Bundle();
            update.putString("mfg", mfg);
            update.putString("chip_name", chip_name);
            update.putString("version_code", version_code);
            // Saves mfg, chip name and version right after a successful flash, before the timer
            // checks have read anything back.
            BurnModel.saveUpData(mContext, update);
            LogModel.i("YT**BurnRx63Activity", "up," + version_code);
            handler.sendMessage(handler.obtainMessage(24));

        } catch (Exception e) {
            // Stops the elapsed-time display and keeps the post-flash check from running.
            isRun = false;
            flag = 0;
            LogModel.printEx("YT**BurnRx63Activity", e);

            handler.sendMessage(handler.obtainMessage(31));
            handler.sendMessage(handler.obtainMessage(80, e.toString() + getString(R.string.enter) + getString(R.string.fdt_failed) + getString(R.string.enter) + getString(R.string.reset_try_again)));

        } finally {
            // Clears the busy flag on both success and failure so a later tap can flash again, and
            // re-enables the button.
            isRunning = false;
            handler.sendMessage(handler.obtainMessage(31));

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back needs two presses within two seconds: at t = 0 a toast appears, and a press at
            // 1.5 s finishes, but one at 2.5 s only shows the toast again and restarts the window.
            if (System.currentTimeMillis() - mExitTime > 2000) {
                Toast.makeText(this, R.string.back_info, Toast.LENGTH_SHORT).show();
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
        // Stops timer work and the worker looper; a task already running is not interrupted by
        // Timer.cancel.
        isRun = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * First post-flash stage, run on the timer thread. For MPUA/U8 it switches the port to mode
     * 15, re-reads the board's number and stores it in the application, then returns so
     * checkVersion follows. For other chips it waits eight seconds, ends the timer work, records
     * the new version and reports success without reading anything back.
     */
    private void checkChip() throws Exception {
        if ("MPUA/U8".equals(chip_name)) {
            SerialModel serialModel = new SerialModel(this);
            serialModel.change(15);
            Thread.sleep(100);
            Y15RW.initContent(false);
            Thread.sleep(10);
            String mfg = Y15Model.getNumY15();
            MyApplication.getInstance().setMfgBase(mfg);
        } else {
            Thread.sleep(8000);
            isRun = false;
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("version_code", version_code);
            bundle.putString("chip_name", chip_name);
            VersionModel.changeVersionData(this, bundle);
            handler.sendMessage(handler.obtainMessage(80, bt_start.getText().toString() + getString(R.string.successful)));
        }

    }

    /**
     * Second post-flash stage, run once after checkChip succeeded. After ten seconds it reads the
     * version name from the U8 board with up to three attempts, then ends the timer work and
     * compares that value with the expected version_code.
     */
    private void checkVersion() throws Exception {
        Thread.sleep(10000);
        if ("MPUA/U8".equals(chip_name)) {
            for (int i = 0; i < 3; i++) {
                try {
                    Y15RW.initContent(false);
                    Thread.sleep(10);
                    String mfg = Y15Model.getNumY15();
                    MyApplication.getInstance().setMfgBase(mfg);
                    // Reading the name ends the loop; an exception before it leads to the next
                    // attempt until i reaches 2.
                    version_read = Y15Model.getU8(true).getString("name");//从八代板读取到的软件版本号
                    break;
                } catch (Exception e) {
                    LogModel.printEx("YT**BurnRx63Activity", e);
                    if (i >= 2) {
                        break;
                    }
                }
            }
        }
        Thread.sleep(100);

        isRun = false;
        // On a match the new version data is saved and success reported; otherwise the read value
        // is shown with a request to flash again. A failed read leaves version_read at "null" or
        // at an earlier value, so it matches only if that value equals version_code.
        if (version_read.equals(version_code)) {
            if ("MPUA/U8".equals(chip_name)) {
                Y15Model.icVerY15(this);}
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("version_code", version_code);
            bundle.putString("chip_name", chip_name);
            VersionModel.changeVersionData(this, bundle);
            handler.sendMessage(handler.obtainMessage(80, bt_start.getText().toString() + getString(R.string.successful)));
        } else {
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.ver_read) + version_read + "\n 请重新烧录"));
        }
    }
}
