/*
 * Flashes GD32 firmware over a serial link from an Android screen and reports progress and results
 * through dialogs. A click on the start button posts work to a background HandlerThread. That
 * thread finds or switches the serial port, opens a device picker if no USB port is found, and
 * then runs the Gd32Model steps. Progress callbacks and view changes come back as numbered
 * messages to a main-looper Handler, which owns the views and the wait dialog. A one-second Timer
 * shares isRun and flag with the burn to show elapsed time, and in its second mode it runs chip
 * and version checks that report through the same handler.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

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
import zaltafen.yt.fdt.model.Gd32Model;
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
 * mContext, used throughout as the Context for dialogs, models and intents, is not declared here
 * and comes from LocalActivity.
 */
public class BurnGD32Activity extends LocalActivity implements View.OnClickListener {

    /**
     * Runs on the main looper, so the worker thread, the timer thread and the model callbacks post
     * here instead of touching views. Each what code picks one UI action, and obj carries a
     * progress number or message text. The isFinishing check drops messages that arrive once the
     * activity is closing. Any exception in a case is only logged.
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
                    // Codes 20 to 23 drive one shared bar for the parse, prepare, burn and verify
                    // stages, and obj is the Integer from the model callback. For example, 42
                    // shows 42% under the stage label. Only 20 and 21 make the bar row visible,
                    // and burn's first message, 20 with 0, already does that.
                    case 20:
                        ll_pb.setVisibility(View.VISIBLE);
                        int parseProgress = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_parse);
                        pb.setProgress(parseProgress);
                        tv_value.setText(parseProgress + "%");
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
                    case 23:
                        int verifyProgress = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_verify);
                        pb.setProgress(verifyProgress);
                        tv_value.setText(verifyProgress + "%");
                        break;
                    // Marks completion at 100% and clears isCheck and isRun so the timer stops
                    // acting. It then queues 25 to show the version-checking dialog.
                    case 24:
                        tv_warn.setText(R.string.update_ok);
                        pb.setProgress(100);
                        tv_value.setText("100%");
                        isCheck = false;
                        isRun = false;
                        //校验版本
                        handler.sendMessage(handler.obtainMessage(25));
                        Toast.makeText(BurnGD32Activity.this, R.string.update_ok, Toast.LENGTH_SHORT).show();
                        break;
                    case 25:
                        // Any earlier wait dialog is dismissed first, so pd refers only to the one
                        // shown next. That dialog displays showInfo, set in initData.
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }
                        pd = new DialogWait2.Builder(mContext)
                                .setTitle(getString(R.string.version_checking))
                                .setMessage(showInfo)
                                .create();
                        pd.setCancelable(true);
                        pd.show();
                        pd.setSize(mContext);
                        break;
                    // 30 and 31 disable and re-enable the start button around a burn, and
                    // StyleUtils restyles it to match.
                    case 30:
                        bt_start.setEnabled(false);
                        StyleUtils.changeButton(bt_start, 10);
                        break;
                    case 31:
                        bt_start.setEnabled(true);
                        StyleUtils.changeButton(bt_start, 11);
                        break;
                    // Stores mot_down as true and clears mot_time in the FLAG preferences, then
                    // shows the message text. Confirming opens LoginActivity.
                    case 41:
                        if (pd != null) {
                            pd.cancel();
                        }
                        SharedPreferences pref = getSharedPreferences("FLAG", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        //返回登录界面
                        LogModel.d("YT**BurnGD32Activity", "mot_down:true");
                        editor.putBoolean("mot_down", true);
                        editor.putString("mot_time", "");
                        editor.apply();
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg),
                                getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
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
                    // 80 is the common result path: it closes any wait dialog and passes the whole
                    // message to DialogUtils. 81 instead shows the text as a long toast and also
                    // in tv_warn.
                    case 80:
                        if (pd != null) {
                            pd.cancel();
                        }
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 81:
                        if (pd != null) {
                            pd.cancel();
                        }
                        ToastUtils.showLong(BurnGD32Activity.this, LogModel.getMsg(msg));
                        tv_warn.setText(YTModel.getMsg(msg));
                        break;
                    // Used by the worker thread's handler to report exceptions as a long toast.
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                LogModel.printEx("YT**BurnGD32Activity", ex);
            }
        }
    };
    private LinearLayout ll_pb;
    private ProgressBar pb;
    private TextView tv_name;
    private TextView tv_value;
    private TextView tv_time;
    private TextView tv_warn;
    private TextView tv_info;
    private TextView tv_filepath;
    private Button bt_start;
    private CheckBox cb_official;

    /**
     * Wait dialog opened by case 25 and closed by cases 41, 80 and 81.
     */
    private DialogWait2 pd;
    /**
     * Runs timerTask once a second, from initData until onDestroy cancels it.
     */
    private Timer timer;
    private HandlerThread handlerThread;
    /**
     * Handler on handlerThread's looper. Messages 1 and 2 run disposeBT and burn there, so serial
     * work stays off the main thread and runs one message at a time.
     */
    private Handler childHandler;
    /**
     * True while burn runs. It is volatile so every thread reads the current value. A burn request
     * made while it is true is turned away with a toast.
     */
    private volatile boolean isRunning = false;
    /**
     * Time of the last back press that only showed the hint; onKeyDown compares against it.
     */
    private long mExitTime = 0;//退出时间
    /**
     * Taken from the intent, shown in tv_filepath, and compared with the version read back in
     * checkVersion.
     */
    private String version_code;
    private String showInfo; //信息提示
    private String steps; //步骤
    private int chip = 0;
    private int parseTime;
    private String mot_name;
    /**
     * Read on the timer thread; while it is true, the task acts according to flag.
     */
    private boolean isRun = false;
    private boolean isOfficial = true;
    /**
     * Starts as the text null so the equals call in checkVersion has a receiver even when nothing
     * was read.
     */
    private String version_read = "null";
    /**
     * Timer mode: 1 shows elapsed seconds during a burn, 2 runs the chip and version checks, and
     * other values do nothing.
     */
    private int flag = 0;
    /**
     * Set by burn; the timer subtracts it from the current time to get elapsed seconds.
     */
    private long startTime = 0;
    private String mfg;
    private boolean isEnd = false;
    private String chip_name;
    /**
     * Chooses which check mode 2 runs: false runs checkChip, true runs checkVersion.
     */
    private boolean isCheck;
    /**
     * Registered as a field so registration happens before the activity starts, as AndroidX
     * requires. When the device list screen returns RESULT_OK, message 2 runs burn on the worker
     * thread. Any other result leaves the screen idle.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i("YT**BurnGD32Activity", "launcher");
                        childHandler.sendMessage(childHandler.obtainMessage(2));
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fdt_gd32);
        //保持常亮状态
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Order matters here. initData writes to tv_filepath and tv_info, which initView looks up,
        // and childHandler from initThread must exist before a click or launcher result posts to
        // it. A failure in any step is logged and shown as a dialog.
        try {
            initView();
            initData();
            initThread();
        } catch (Exception ex) {
            LogModel.printEx("YT**BurnGD32Activity", ex);
            handler.sendMessage(handler.obtainMessage(80, ex.toString()));
        }
    }

    private void initView() {
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_filepath = (TextView) findViewById(R.id.tv_filepath);
        tv_warn = (TextView) findViewById(R.id.tv_warn);
        //标题
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.gd32);
        //bt
        bt_start = (Button) findViewById(R.id.bt_start);
        StyleUtils.changeButton(bt_start, 11);
        bt_start.setOnClickListener(this);
        ll_pb = (LinearLayout) findViewById(R.id.ll_pb);
        ll_pb.setVisibility(View.GONE);
        pb = (ProgressBar) findViewById(R.id.pb);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_value = (TextView) findViewById(R.id.tv_value);
        tv_time = (TextView) findViewById(R.id.tv_time);
        cb_official = (CheckBox) findViewById(R.id.cb_official);
        // isOfficial starts true. The box chooses between the full flash in burn (serial type 15)
        // and the parse-and-handshake path (type 1152).
        cb_official.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    LogModel.i("YT**BurnGD32Activity", "official");
                    isOfficial = true;
                } else {
                    isOfficial = false;
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        try {
            // The first tick comes after one second, then one every second, on the Timer's own
            // thread.
            timer = new Timer();
            timer.schedule(timerTask, 1000, 1000);
            Intent intent = getIntent();
            if (intent != null) {
                mfg = intent.getStringExtra("mfg");
                version_code = intent.getStringExtra("version_code");
                mot_name = intent.getStringExtra("mot_name");
                if (version_code != null) {
                    tv_filepath.setText(version_code);
                }
                // The chip_name extra is read and then overwritten with GD32. The check below
                // therefore always passes and loads the GD32 step and hint texts from FdtInfo.
                chip_name = intent.getStringExtra("chip_name");
                //Step
                chip_name="GD32";
                Y15Db.get189(mContext, mfg);
                if (!TextUtils.isEmpty(chip_name) && chip_name.equals("GD32")) {
                    steps = FdtInfo.getStep(22, "");
                    showInfo = FdtInfo.getShow(22, "");
                    chip = 1;
                    parseTime = 10;
                }
                // TextUtils.isEmpty covers both null and empty, so tv_info keeps its layout text
                // if FdtInfo returns nothing.
                if (!TextUtils.isEmpty(steps)) {
                    tv_info.setText(HtmlModel.getString(steps));
                }
            }
        } catch (Exception ex) {
            LogModel.printEx("YT**BurnGD32Activity", ex);
        }
    }

    private void initThread() {
        //开启子线程
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        //在子线程中创建Handler,具体消息在handlerMessage中处理
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (isFinishing()) {
                    return false;
                }
                // Exceptions that escape disposeBT or burn go to the main handler as code 90, so
                // the user sees a toast.
                try {
                    switch (msg.what) {
                        case 1:
                            disposeBT();
                            break;
                        case 2:
                            burn();
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    LogModel.printEx("YT**BurnGD32Activity", ex);
                    handler.sendMessage(handler.obtainMessage(90, ex.toString()));
                }
                return false;
            }
        });
    }

    /**
     * 这里写控件的点击事件
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_start) {
            // Clears the previous result line and records the button text and mfg through
            // RecordLog, then hands the connection work to the worker thread.
            tv_warn.setText("");
            RecordLog.record(mContext, new RecordLog("BurnGD32A", bt_start.getText().toString(), mfg));
            childHandler.sendMessage(childHandler.obtainMessage(1));
        }
    }

    /**
     * Runs on the worker thread and makes sure a port is ready before burning. If a port is
     * already connected, it is switched to the chosen type. Otherwise findSerialPort searches, and
     * if the application then holds a UsbSerialPort the burn starts at once. If not,
     * DeviceListActivity is launched and the launcher callback resumes with burn.
     */
    private void disposeBT() {
        try {
            final int type;
            if (isOfficial) {
                type = 15;
            } else {
                type = 1152;
            }
            SerialModel serialModel = new SerialModel(mContext);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            if (mISerialPort == null || !mISerialPort.getConnectionStatus()) {
                // 枚举连接设备
                serialModel.findSerialPort(type, false, handler);
                // 判断连接
                mISerialPort = MyApplication.getInstance().getSerialPort();
                if (mISerialPort instanceof UsbSerialPort) {
                    //打开成功
                    burn();
                } else {
                    // 弹窗显示设备列表
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = DeviceListActivity.initIntent(mContext, type);
                            launcher.launch(intent);
                        }
                    });
                }
            } else {
                serialModel.change(type);
                //可以进行下载
                burn();
            }
        } catch (Exception ex) {
            LogModel.printEx("YT**BurnGD32Activity", ex);
            // On failure, SerialModel.initBt receives the error text before the dialog shows it.
            SerialModel.initBt(ex.toString());
            handler.sendMessage(handler.obtainMessage(80, ex.toString()));
        }
    }

    /**
     * Runs on the worker thread, called from disposeBT or from the launcher's message 2. It
     * disables the button, shows the bar at parse 0%, and starts the elapsed-time display by
     * setting isRun, flag 1 and startTime. It then calls the Gd32Model steps in order. A step that
     * throws skips the remaining ones and leads to the failure dialog.
     */
    private void burn() {
        if (isRunning) {
            Toast.makeText(this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
            return;
        }
        isRunning = true;
        handler.sendMessage(handler.obtainMessage(30));
        handler.sendMessage(handler.obtainMessage(20, 0));
        try {
            isRun = true;
            flag = 1;
            startTime = System.currentTimeMillis();
            // Maps the model's progress codes to handler codes: 101 to parse, 201 to prepare, 202
            // to burn and 203 to verify. Other codes are ignored.
            Gd32Model model = new Gd32Model(mContext, new Gd32Model.CallBack() {
                @Override
                public void onProgress(int what, int progress) {
                    switch (what) {
                        case 101:

                            handler.sendMessage(handler.obtainMessage(20, progress));
                            break;
                        case 201:
                            handler.sendMessage(handler.obtainMessage(21, progress));
                            break;
                        case 202:
                            handler.sendMessage(handler.obtainMessage(22, progress));
                            break;
                        case 203:
                            handler.sendMessage(handler.obtainMessage(23, progress));
                            break;
                    }
                }
            });
            // l through l4 only time each phase for the log. For example, L2 is the handshake time
            // in milliseconds and L is the total.
            long l = System.currentTimeMillis();
            if (isOfficial) {
                // Official path: parse the file named by mot_name, handshake, write, verify and
                // set protection. After that, BurnModel.saveUpData saves mfg, chip_name and
                // version_code.
                model.parse(mot_name, 240);
                long l1 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L1," + (l1 - l));
                model.shakeHand0();
                long l2 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L2," + (l2 - l1));
                model.fireCode0();
                long l3 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L3," + (l3 - l2));
                model.verifyCode0();
                model.setProtection0();
                Bundle upBundle = new Bundle();
                upBundle.putString("mfg", mfg);
                upBundle.putString("chip_name", chip_name);
                upBundle.putString("version_code", version_code);
                BurnModel.saveUpData(mContext, upBundle);
                long l4 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L4," + (l4 - l3));
                LogModel.i("YT**BurnGD32Activity", "L," + (l4 - l));
            } else {
                // Other path: parse with a different size argument and handshake only. Nothing is
                // written or saved here.
                model.parse(mot_name, 512);
                long l1 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L11," + (l1 - l));
                model.shakeHand();
                long l2 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L21," + (l2 - l1));
            }
            //刷机完成
            handler.sendMessage(handler.obtainMessage(80, bt_start.getText().toString() + getString(R.string.successful)));
        } catch (Exception ex) {
            LogModel.printEx("YT**BurnGD32Activity", ex);
            // The failure text joins the exception, a failed notice and a reset-and-retry hint,
            // separated by the enter string.
            handler.sendMessage(handler.obtainMessage(80, ex.toString() + getString(R.string.enter) + getString(R.string.fdt_failed) + getString(R.string.enter) + getString(R.string.reset_try_again)));
        } finally {
            // Runs after both success and failure. It re-enables the button and clears isRunning,
            // isRun and flag, so the timer stops updating the time and a new burn can start.
            handler.sendMessage(handler.obtainMessage(31));
            isRunning = false;
            isRun = false;
            flag = 0;
        }
    }

    /**
     * 按了back键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 2000 ms close the screen. For example, a press at 10,000 ms
        // shows the hint and stores 10,000. A second press at 11,500 ms is 1,500 ms later and
        // finishes, while one at 12,500 ms would show the hint again. Returning true stops the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, R.string.back_info, Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 每秒定时执行的操作
     */

    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (isRun) {
                switch (flag) {
                    case 1:
                        // Whole seconds since burn set startTime; for example, 12,345 ms gives 12.
                        // The text is set on the main thread through handler.post.
                        final int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tv_time.setText(seconds + " s");
                            }
                        });
                        break;
                    case 2:
                        // Once checkChip returns, isCheck becomes true and later ticks run
                        // checkVersion. If checkChip throws, isCheck stays false and the next tick
                        // tries again. A checkVersion exception is shown as a dialog, and isRun is
                        // set true so the ticks keep acting.
                        if (isCheck) {
                            try {
                                checkVersion();
                            } catch (Exception ex) {
                                isRun = true;
                                //版本错误
                                handler.sendMessage(handler.obtainMessage(80, ex.toString()));
                            }
                        } else {
                            try {
                                checkChip();
                                isCheck = true;
                            } catch (Exception ex) {
                                isCheck = false;
                            }
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing isRun makes any tick that still runs skip its work. The timer is cancelled and
        // the worker looper quit so neither thread outlives the screen.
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
     * Runs on the timer thread. For MPUA/U8 it switches the serial type to 15, initialises Y15RW
     * after a short pause, and stores the value from Y15Model.getNumY15 with setMfgBase. For other
     * chips it waits 8 seconds, counts that as success, saves mfg, version and chip through
     * VersionModel, and shows the success dialog. An exception leaves isCheck false, so the timer
     * retries on its next tick.
     */
    private void checkChip() throws Exception{
        if ("MPUA/U8".equals(chip_name)){
            new SerialModel(this).change(15);
            Thread.sleep(100);
            Y15RW.initContent(false);
            Thread.sleep(10);
            String mfg = Y15Model.getNumY15();
            MyApplication.getInstance().setMfgBase(mfg);
        }else{
            //超过8秒算成功
            Thread.sleep(8000);
            isRun = true;
            Bundle bundle = new Bundle();
            bundle.putString("mfg", this.mfg);
            bundle.putString("version_code",version_code);
            bundle.putString("chip_name",chip_name);
            VersionModel.changeVersionData(this,bundle);
            handler.sendMessage(handler.obtainMessage(80, bt_start.getText().toString() + getString(R.string.successful)));
        }
    }
    /**
     * Waits 10 seconds, then compares the version read back with version_code. For MPUA/U8 it
     * first tries up to three times to read the getNumY15 value and the version name into
     * version_read. For other chips version_read keeps its earlier value. A match saves the
     * version data, with an extra Y15Model.icVerY15 call for MPUA/U8, and shows success. A
     * mismatch shows the read value and asks for a new burn.
     */
    private void checkVersion() throws Exception {
                Thread.sleep(10000);
                if ("MPUA/U8".equals(chip_name)) {
                    int i = 0;
                    // i counts attempts. The first read that does not throw breaks out. After
                    // failures at i = 0, 1 and 2, i reaches 3 and the loop ends with version_read
                    // unchanged. Failures are only logged.
                    do {
                        try {
                            Y15RW.initContent(false);
                            Thread.sleep(10);
                            String mfg = Y15Model.getNumY15();
                            MyApplication.getInstance().setMfgBase(mfg);
                            version_read = Y15Model.getU8(true).getString("name");
                            break;
                        } catch (Exception ex) {
                            LogModel.printEx("YT**BurnGD32Activity", ex);
                        }
                        i++;
                    } while (i < 3);
                }
                Thread.sleep(100);
                isRun = true;
                // The comparison is exact text, and a null version_code never matches.
                if (version_read.equals(version_code)) {
                    if ("MPUA/U8".equals(chip_name)) {
                        Y15Model.icVerY15(this);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("mfg", this.mfg);
                    bundle.putString("version_code",version_code);
                    bundle.putString("chip_name",chip_name);
                    VersionModel.changeVersionData(this,bundle);
                    handler.sendMessage(handler.obtainMessage(80, bt_start.getText().toString() + getString(R.string.successful)));
                } else {
                    handler.sendMessage(handler.obtainMessage(80, getString(R.string.ver_read) + version_read + "\n 请重新烧录"));
                }
    }
}
