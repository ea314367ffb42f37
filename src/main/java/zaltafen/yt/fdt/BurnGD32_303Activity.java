/*
 * Burns firmware onto a GD32 chip over a serial port, shows the progress, and after a successful
 * burn checks the chip and its version; for the MPUA/U9 and MPUA/U10 safety boards it then imports
 * YESS parameters and compares CRC values read before and after. Clicks only post messages.
 * Blocking serial work runs on a HandlerThread through childHandler (codes 1–4), and every view
 * change goes back through the main-looper handler by message code. A one-second Timer task shows
 * elapsed time while a burn runs (flag 1). After a success (flag 2) it runs checkChip and then
 * checkVersion. Control goes click → disposeBT or disposeBTYess → burn or the import, or through
 * port selection and the launcher result back to the child thread.
 */
package zaltafen.yt.fdt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.fenvoto.mpua.models.YESSModel;
import com.garrilin.local.LocalActivity;
import com.garrilin.view.dialog.DialogWait2;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.fdt.model.BurnModel;
import zaltafen.yt.fdt.model.Gd32_303Model;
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
 * Acts as the click listener for both the start and the YESS import buttons; onClick tells them
 * apart by view id.
 */
public class BurnGD32_303Activity extends LocalActivity implements View.OnClickListener {

    private TextView tv_filepath, tv_warn, tv_info;

    private Button bt_start, bt_yess_download;
    private CheckBox cb_official;

    private LinearLayout ll_pb;
    private ProgressBar pb;
    private TextView tv_name;
    private TextView tv_value;
    private TextView tv_time;
    private ImageView dipImg;

    /**
     * Shown in tv_filepath, saved with the burn record, and compared as a prefix against the
     * version read back in checkVersion.
     */
    private String version_code;
    /**
     * Expected in "board/chip" form such as "MPUA/U9": initData splits it on "/" and takes the
     * second part. A value without "/" throws inside initData's try, which only logs it, so steps,
     * showInfo and the dip image stay unset.
     */
    private String chip_name;
    private String steps;
    /**
     * Filled from FdtInfo.getShow in initData and used as the message of the wait dialog (code
     * 25); null if chip_name was empty.
     */
    private String showInfo;
    /**
     * Firmware path handed to Gd32_303Model.parse in burn.
     */
    private String mot_name;
    private String mfg;

    /**
     * Chooses the flag-2 timer step: false runs checkChip, true runs checkVersion. Case 24 resets
     * it to false so each success starts with the chip check.
     */
    private boolean isCheck;
    /**
     * Eight characters taken before an import: the "203F" read at index 0 followed by the read at
     * index 1. The comparisons use characters 0–3 for index 0 and 4–7 for index 1, so each read is
     * expected to be four characters long. A shorter string makes substring throw, and the child
     * handler's catch turns that into a toast.
     */
    String yessCrc = "00000000";
    /**
     * Set by checkVersion once the board version was read. Only then does case 3 warn that a CRC
     * half did not change. Case 3 clears it at its end, so a later import started by hand skips
     * that warning.
     */
    boolean isBootLoad = false;


    /**
     * 0 for the start button, 1 for the import button; set in onClick before posting so the
     * launcher result can resume the right task (message 2 or 3).
     */
    int clickType = 0;
    /**
     * Main-looper handler, the only place views are touched while burns run on other threads.
     * Codes 20–23 show the progress stages, 24 marks success, 25 shows the wait dialog, 30/31
     * disable and enable the start button, 80 shows a dialog, 81 and 90 show toasts. Any exception
     * in a branch is logged and the message dropped.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages still queued after finish() are ignored, so no dialog is shown on a closing
            // screen.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 20:  //bin解析
                        // Only codes 20 and 21 show the progress panel; 22 and 23 assume it is
                        // already visible because burn always starts with code 20.
                        ll_pb.setVisibility(View.VISIBLE);
                        // obj is the Integer from the model callback (or 0 from burn), read back
                        // through toString; a null obj throws and is only logged.
                        int progress = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_parse);
                        pb.setProgress(progress);
                        tv_value.setText(progress + "%");
                        break;
                    case 21:  //参数检查
                        ll_pb.setVisibility(View.VISIBLE);
                        int progress2 = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.pdt_prepare);
                        pb.setProgress(progress2);
                        tv_value.setText(progress2 + "%");
                        break;
                    case 22:
                        int progress3 = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_burn);
                        pb.setProgress(progress3);
                        tv_value.setText(progress3 + "%");
                        break;
                    case 23:
                        int progress4 = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_verify);
                        pb.setProgress(progress4);
                        tv_value.setText(progress4 + "%");
                        break;
                    // Switches the timer from elapsed time to the post-burn check: flag 2 with
                    // isCheck false makes the next tick run checkChip. The obj text burn attaches
                    // is not used here.
                    case 24:
                        tv_warn.setText(R.string.update_ok);
                        pb.setProgress(100);
                        tv_value.setText("100%");
                        isCheck = false;
                        isRun = true;
                        flag = 2;
                        // Queued behind the current message, so the wait dialog opens after this
                        // branch, including its toast, has finished.
                        handler.sendMessage(handler.obtainMessage(25));
                        Toast.makeText(BurnGD32_303Activity.this, R.string.update_ok, Toast.LENGTH_SHORT).show();
                        break;
                    case 25:
                        // Drops any previous wait dialog first, so pd only ever holds one.
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }
                        pd = new DialogWait2.Builder(mContext).setTitle(getString(R.string.version_checking)).setMessage(showInfo).create();
                        pd.setCancelable(true);
                        pd.show();
                        pd.setSize(mContext);
                        break;
                    // 30 and 31 form a pair: burn sends 30 on entry and 31 from its finally block,
                    // so the button is disabled exactly while a burn is in progress.
                    case 30:
                        bt_start.setEnabled(false);
                        StyleUtils.changeButton(bt_start, 10);
                        break;
                    case 31:
                        bt_start.setEnabled(true);
                        StyleUtils.changeButton(bt_start, 11);
                        break;
                    // Stores mot_down = true and an empty mot_time in the "FLAG" preferences, then
                    // shows the message text in an alert whose confirm button opens LoginActivity;
                    // cancel does nothing.
                    case 41:   //需要更新下载包
                        if (pd != null) {
                            pd.cancel();
                        }
                        SharedPreferences pref = getSharedPreferences("FLAG", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        LogModel.d("YT**BurnGD32_303Activity", "mot_down:true");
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
                    // Final results and errors arrive here: any wait dialog is cancelled before
                    // the dialog built from the message is shown.
                    case 80:  //对话框通知
                        if (pd != null) {
                            pd.cancel();
                        }
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    // Like code 80, but as a long toast plus the same text in tv_warn.
                    case 81:
                        if (pd != null) {
                            pd.cancel();
                        }
                        ToastUtils.showLong(BurnGD32_303Activity.this, LogModel.getMsg(msg));
                        tv_warn.setText(YTModel.getMsg(msg));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**BurnGD32_303Activity", e);
            }
        }
    };
    private DialogWait2 pd;

    /**
     * One background thread runs all serial work, so the messages to childHandler run one after
     * another in the order they were posted.
     */
    private HandlerThread handlerThread; // handler thread
    private Handler childHandler; // sub handler
    /**
     * Set when burn starts and cleared in its finally block; a call that finds it set only shows a
     * toast.
     */
    private volatile boolean isRunning = false;  //防止误操作
    /**
     * Time of the last back press, used by onKeyDown's two-second double-press rule.
     */
    private long mExitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fdt_gd32);
        // The window stays awake while this screen shows, so a burn is not broken by the display
        // sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Views are bound before initData writes to them, and the worker thread is started last.
        // An exception here shows its text in a dialog (code 80).
        try {
            initView();
            initData();
            initThread();  //启动线程
        } catch (Exception e) {
            LogModel.printEx("YT**BurnGD32_303Activity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        tv_filepath = findViewById(R.id.tv_filepath);
        tv_warn = findViewById(R.id.tv_warn);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.gd303);

        bt_start = findViewById(R.id.bt_start);
        StyleUtils.changeButton(bt_start, 11);
        bt_start.setOnClickListener(this);
        // 安全板U9/U10参数下载按钮
        bt_yess_download = findViewById(R.id.bt_yess_download);
        StyleUtils.changeButton(bt_yess_download, 11);
        bt_yess_download.setVisibility(View.GONE);
        // GD32型号驱动板的拨码开关图片
        dipImg = findViewById(R.id.dipImg);
        dipImg.setVisibility(View.VISIBLE);

        ll_pb = findViewById(R.id.ll_pb);
        ll_pb.setVisibility(View.GONE);
        pb = findViewById(R.id.pb);
        tv_name = findViewById(R.id.tv_name);
        tv_value = findViewById(R.id.tv_value);
        tv_time = findViewById(R.id.tv_time);

        cb_official = findViewById(R.id.cb_official);
        // isOfficial starts true from its field initializer; this listener only updates it when
        // the box changes. burn refuses to run while it is false.
        cb_official.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    LogModel.i("YT**BurnGD32_303Activity", "official");
                    isOfficial = true;
                } else {
                    isOfficial = false;
                }
            }
        });

    }

    private Timer timer;

    /**
     * The timer first fires after 1 s and then every 1 s. Its task does nothing until isRun is
     * set, so starting it here before any burn is harmless.
     */
    private void initData() {
        try {
            timer = new Timer();
            timer.schedule(timerTask, 1000, 1000);
            Intent intent = getIntent();

            if (intent != null) {
                mfg = intent.getStringExtra("mfg");
                version_code = intent.getStringExtra("version_code");
                mot_name = intent.getStringExtra("mot_name");// 固件包的路径

                if (version_code != null) {
                    tv_filepath.setText(version_code);
                }

                chip_name = intent.getStringExtra("chip_name");

                Y15Db.get189(mContext,mfg);

                // For "MPUA/U10" the lookup key is "U10"; steps and showInfo both come from table
                // 22 of FdtInfo.
                if (!TextUtils.isEmpty(chip_name)) {
                    String ch = chip_name.split("/")[1];
                    steps = FdtInfo.getStep(22, ch);
                    showInfo = FdtInfo.getShow(22, ch);

                    chip = 1;
                    parseTime = 10;

                    // Exact string match, so only these two chip names get the import button.
                    if (Objects.equals(chip_name, "MPUA/U9") || Objects.equals(chip_name, "MPUA/U10")) {
                        bt_yess_download.setOnClickListener(this);
                        bt_yess_download.setVisibility(View.VISIBLE);

                    } else {
                        bt_yess_download.setVisibility(View.GONE);
                    }

                }
                dipImg.setImageResource(FdtInfo.getImgResouce(chip_name));

                // Step instructions are HTML text rendered through HtmlModel.
                if (!TextUtils.isEmpty(steps)) {
                    tv_info.setText(HtmlModel.getString(steps));
                }


            }
        } catch (Exception e) {
            LogModel.printEx("YT**BurnGD32_303Activity", e);
        }

    }

    /**
     * The child callback runs on the HandlerThread's looper, so the sleeps and serial I/O below
     * never block the UI. It returns false, which also lets Handler.handleMessage run, but that
     * method is not overridden here.
     */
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
                        // 1 comes from the start click, 2 from the launcher after port selection,
                        // 3 from disposeBTYess, the launcher or checkVersion, and 4 from the
                        // import click.
                        case 1: // click bt_start
                            disposeBT();
                            break;
                        case 2:
                            burn();
                            break;
                        // 直接下载安全板YESS参数文件
                        case 3:
                            // "203E" is read on both boards before each "203F" pair; the same
                            // order is repeated after the download.
                            YESSModel.readModel("203E", 0);
                            YESSModel.readModel("203E", 1);
                            // 读取YESS的CRC变量
                            yessCrc = YESSModel.readModel("203F", 0) + YESSModel.readModel("203F", 1);
                            // With the 500 ms, 3000 ms and 7000 ms pauses the import blocks this
                            // thread for at least 10.5 s, and other queued messages wait behind
                            // it.
                            Thread.sleep(500);

                            handler.sendMessage(handler.obtainMessage(90, "安全板U9参数导入中"));

                            // 下载安全板U9的参数
                            YESSModel.DownLoadModel(0);
                            Thread.sleep(3000);

                            handler.sendMessage(handler.obtainMessage(90, "安全板U10参数导入中"));

                            // 下载安全板U10的参数
                            YESSModel.DownLoadModel(1);
                            Thread.sleep(7000);

                            // 读取YESS的CRC变量
                            YESSModel.readModel("203E", 0);
                            YESSModel.readModel("203E", 1);
                            String yessCrcNew = YESSModel.readModel("203F", 0) + YESSModel.readModel("203F", 1);
                            // 没有读取成功时再尝试读取一次
                            if (yessCrcNew.equals("00000000")) {
                                Thread.sleep(2000);
                                // 读取YESS的CRC变量
                                YESSModel.readModel("203E", 0);
                                YESSModel.readModel("203E", 1);
                                yessCrcNew = YESSModel.readModel("203F", 0) + YESSModel.readModel("203F", 1);
                            }

                            // CRC变量没有更新的情况
                            if (chip_name.equals("MPUA/U9")) {
                                if (isBootLoad && yessCrcNew.substring(0, 4).equals(yessCrc.substring(0, 4))) {
                                    handler.sendMessage(handler.obtainMessage(80,"安全板U9参数导入异常，请手动再点一次“安全板参数导入"));
                                }
                            } else if (chip_name.equals("MPUA/U10")) {
                                if (isBootLoad && yessCrcNew.substring(4, 8).equals(yessCrc.substring(4, 8))) {
                                    handler.sendMessage(handler.obtainMessage(80,"安全板U10参数导入异常，请手动再点一次“安全板参数导入"));
                                }
                            }

                            LogModel.i("YT**BurnGD32_303Activity", "yessCrc:" + yessCrc + "==>" + yessCrcNew);
                            // Success requires both boards to report the same CRC: "ABCDABCD"
                            // gives the success dialog, "ABCD1234" the retry dialog. This runs
                            // even after a warning above, so two dialogs can be queued.
                            if (!yessCrcNew.substring(0, 4).equals(yessCrcNew.substring(4, 8))) {
                                handler.sendMessage(handler.obtainMessage(80, "安全板参数导入异常，请手动再点一次“安全板参数导入"));
                            } else {
                                handler.sendMessage(handler.obtainMessage(80, "烧录成功，安全板参数导入完毕"));
                            }

                            isBootLoad = false;
                            break;
                        // 安全板YESS参数下载对应按钮点击事件
                        case 4:
                            // click bt_yess_download
                            disposeBTYess();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Any failure in a child task, serial or parsing, ends up as a long toast with
                    // the exception text.
                    LogModel.printEx("YT**BurnGD32_303Activity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Runs on the main thread and only posts message 1; tv_warn is cleared and the click is
        // logged with the button text and mfg first.
        if (view.getId() == R.id.bt_start) { // 升级按钮
            clickType = 0;
            tv_warn.setText("");
            RecordLog.record(mContext, new RecordLog("BurnGD32_303A", bt_start.getText().toString(), mfg));
            childHandler.sendMessage(childHandler.obtainMessage(1));
            // 安全板YESS参数下载对应按钮点击事件
        } else if (view.getId() == R.id.bt_yess_download) {
            // clickType is set before posting so that, if a port has to be picked, the launcher
            // result resumes the import rather than a burn.
            clickType = 1;
            childHandler.sendMessage(childHandler.obtainMessage(4));
        }
    }

    /**
     * Port mode 15 is used for official burns and 1152 otherwise; the same value goes to change,
     * findSerialPort and the device list. A connected port is switched and the burn starts at
     * once. Otherwise a search runs: a USB port found by it starts the burn, and any other result
     * opens the device list on the main thread.
     */
    private void disposeBT() {
        try {
            int type;
            if (isOfficial) {
                type = 15;
            } else {
                type = 1152;
            }

            SerialModel serialModel = new SerialModel(mContext);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {

                serialModel.change(type);

                burn();
            } else {
                serialModel.findSerialPort(type, false, handler);
                ISerialPort mISerialPort1 = MyApplication.getInstance().getSerialPort();
                if (mISerialPort1 instanceof UsbSerialPort) {
                    burn();
                } else {
                    // launch must run on the main thread; the chosen port comes back through the
                    // launcher, which posts message 2.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {// 跳转端口选择
                            Intent intent = DeviceListActivity.initIntent(mContext, type);
                            launcher.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**BurnGD32_303Activity", e);
            // The exception text also goes to SerialModel.initBt before the dialog is shown.
            SerialModel.initBt(e.toString());
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * 民品安全板YESS参数下载对应按钮
     */
    private void disposeBTYess() {
        int type = 15;
        try {
            SerialModel serialModel = new SerialModel(mContext);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {

                serialModel.change(type);

                childHandler.sendMessage(childHandler.obtainMessage(3));

            } else {
                serialModel.findSerialPort(type, false, handler);
                ISerialPort mISerialPort1 = MyApplication.getInstance().getSerialPort();
                if (mISerialPort1 instanceof UsbSerialPort) {
                    childHandler.sendMessage(childHandler.obtainMessage(3));
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {// 跳转端口选择
                            Intent intent = DeviceListActivity.initIntent(mContext, type);
                            launcher.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**BurnGD32_303Activity", e);
            SerialModel.initBt(e.toString());
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Runs on the child thread. The stages parse, handshake, write, verify and protect must run in
     * this order. Each stage's callback progress is turned into main-handler codes 20–23. Only
     * after all stages succeed is the burn saved and code 24 sent. Any exception skips both and
     * shows the failure dialog instead.
     */
    private void burn() {
        if (isRunning) {
            Toast.makeText(this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
            return;
        }
        isRunning = true;

        // Button disabled and progress reset to 0 before any serial work, so the UI reflects the
        // burn even if the port switch fails.
        handler.sendMessage(handler.obtainMessage(30));
        handler.sendMessage(handler.obtainMessage(20, 0));

        try {
            // Starts the elapsed-time display: with flag 1 each timer tick shows the seconds since
            // startTime.
            isRun = true;
            flag = 1;
            SerialModel model1 = new SerialModel(this);
            // Port mode 16 is used for the burn itself, whatever mode disposeBT set.
            model1.change(16);
            startTime = System.currentTimeMillis();

            Gd32_303Model model = new Gd32_303Model(mContext, new Gd32_303Model.CallBack() {
                @Override
                public void onProgress(int what, int progress) {
                    // Maps model stage codes to handler codes: 101→20 parse, 201→21 check, 202→22
                    // write, 203→23 verify; other codes are ignored.
                    switch (what) {
                        case 101: // 解析
                            handler.sendMessage(handler.obtainMessage(20, progress));
                            break;
                        case 201: // 参数校验
                            handler.sendMessage(handler.obtainMessage(21, progress));
                            break;
                        case 202: // 刷写
                            handler.sendMessage(handler.obtainMessage(22, progress));
                            break;
                        case 203: // 校验
                            handler.sendMessage(handler.obtainMessage(23, progress));
                            break;
                        default:
                            break;
                    }
                }
            });

            // The L1–L4 log lines give each stage's duration in ms, and L gives the total.
            long start = System.currentTimeMillis();

            // Only the vendor loader (cb_official) writes this chip; without it the burn fails
            // and nothing is recorded.
            if (!isOfficial) {
                throw new Exception("未选择官方下载器");
            } else {
// ①参数解析
                model.parse(mot_name, 240);
                long start1 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32_303Activity", "L1," + (start1 - start));
// ②Bootload握手
                model.shakeHand();
                long start2 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32_303Activity", "L2," + (start2 - start1));
// ③注入文件，并烧录程序
                model.fireCode();
                long start3 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32_303Activity", "L3," + (start3 - start2));
// ④校验与保护设置
                model.verifyCode();
                model.setProtection();
                long start4 = System.currentTimeMillis();
                LogModel.i("YT**BurnGD32_303Activity", "L4," + (start4 - start3));
                LogModel.i("YT**BurnGD32_303Activity", "L," + (start4 - start));
            }

            // Records mfg, chip and version only after every stage returned without throwing.
            Bundle upBundle = new Bundle();
            upBundle.putString("mfg", mfg);
            upBundle.putString("chip_name", chip_name);
            upBundle.putString("version_code", version_code);
            BurnModel.saveUpData(mContext, upBundle);
            LogModel.i("YT**BurnGD32_303Activity", "up," + version_code);
            handler.sendMessage(handler.obtainMessage(24, bt_start.getText().toString() + getString(R.string.successful)));
        } catch (Exception e) {
            LogModel.printEx("YT**BurnGD32_303Activity", e);
            // Exception text, failure note and reset hint, separated by the R.string.enter text.
            handler.sendMessage(handler.obtainMessage(80, e.toString() + getString(R.string.enter) + getString(R.string.fdt_failed) + getString(R.string.enter) + getString(R.string.reset_try_again)));
        } finally {
            handler.sendMessage(handler.obtainMessage(31));
            isRunning = false;
        }
    }


    //接收返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
     * Gate for the timer task: set by burn and case 24; cleared by checkChip for other chips, by
     * checkVersion and by onDestroy; set again by the catch in the timer task.
     */
    private boolean isRun; // timerTask
    /**
     * flag 1 shows elapsed time, flag 2 runs the post-burn check.
     */
    private int flag, parseTime;

    private long startTime;

    /**
     * Runs on the Timer's own thread, so checkChip and checkVersion, sleeps included, run there
     * and reach views only through handler. Timer runs ticks one at a time, so a long checkVersion
     * delays the next tick rather than overlapping it.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (isRun) {
                switch (flag) {
                    case 1:
                        // Whole seconds, truncated: startTime 0 and now 65432 ms give "65 s".
                        final int t = (int) ((System.currentTimeMillis() - startTime) / 1000);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tv_time.setText(t + " s");
                            }
                        });
                        break;
                    case 2:
                        // checkChip runs every second until it returns without an exception; only
                        // then does isCheck move on to checkVersion.
                        if (isCheck) {
                            try {
                                checkVersion();
                            } catch (Exception e) {
                                // Any exception re-arms isRun, so the version check runs again a
                                // second later and shows the error each time. This includes an
                                // exception in checkVersion after it has already cleared isRun.
                                isRun = true;
                                handler.sendMessage(handler.obtainMessage(80, e.toString()));
                            }
                        } else {
                            try {
                                checkChip();
                                isCheck = true;
                            } catch (Exception e) {
                                // A failed chip check leaves isCheck false, so the next tick tries
                                // checkChip again; the exception is not shown.
                                isCheck = false;
                            }
                        }
                        break;
                }
            }
        }
    };
    private boolean isEnd = false;
    private boolean isOfficial = true; // 正式烧录(true)、模拟烧录(false)

    private int chip; // 芯片号：1-gd32


    /**
     * Registered as a field initializer, which meets the rule that registration happens before the
     * activity starts. Only RESULT_OK continues: message 2 burns, message 3 imports directly
     * without another port check.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                LogModel.i("YT**BurnGD32_303Activity", "launcher");
                if (clickType == 0) {
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                } else {
                    childHandler.sendMessage(childHandler.obtainMessage(3));
                }
            }
        }
    });

    /*芯片检查*/
    private void checkChip() throws Exception {
        if ("MPUA/U9".equals(chip_name) || "MPUA/U10".equals(chip_name)) {

            // 切换到BT串口
            SerialModel serialModel1 = new SerialModel(BurnGD32_303Activity.this);
            serialModel1.change(15);
            Thread.sleep(100L);
            Y15RW.initContent(false);
            Thread.sleep(10);
            String mfg = Y15Model.getNumY15();

            MyApplication.getInstance().setMfgBase(mfg);
        } else {
            isRun = false;
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("version_code", version_code);
            bundle.putString("chip_name", chip_name);
            VersionModel.changeVersionData(BurnGD32_303Activity.this, bundle);
            handler.sendMessage(handler.obtainMessage(80, bt_start.getText().toString() + getString(R.string.successful)));
        }
    }

    /**
     * The text "null", not a null reference; if every read attempt fails it keeps this value and
     * the mismatch dialog below is skipped.
     */
    private String version_read = "null";

    /*版本检查*/
    private void checkVersion() throws Exception {
        if ("MPUA/U9".equals(chip_name) || "MPUA/U10".equals(chip_name)) {

            // 切换到BT串口
            SerialModel serialModel1 = new SerialModel(BurnGD32_303Activity.this);
            serialModel1.change(15);
            // 转换串口需要时间
            Thread.sleep(1000);

            // 尝试读取3次
            int retry = 0;
            // Each failure increments retry and the third one ends the loop: fail → 1, fail → 2,
            // fail → 3 → break.
            while (true) {
                try {
                    Y15RW.initContent(false);
                    Thread.sleep(10);
                    String mfg = Y15Model.getNumY15();
                    MyApplication.getInstance().setMfgBase(mfg);

                    // 安全板U9和U10的版本号用#分开的
                    String stfs[] = Y15Model.getYESS1(true).getString("name").split("#");
                    Thread.sleep(2000);

                    version_read = stfs[0];
                    // Set before the U10 index is read, so a name without "#" for U10 fails that
                    // attempt with isBootLoad already true.
                    isBootLoad = true;

                    // 是U10保存U10的版本号，不是保存U9的版本号
                    if ("MPUA/U10".equals(chip_name)) {
                        version_read = stfs[1];
                        // Both branches post message 3, so after any successful read the parameter
                        // import runs on the child thread and reports its own result.
                        try {
                            childHandler.sendMessage(childHandler.obtainMessage(3));
                        } catch (Exception e1) {
                            LogModel.printEx("YT**BurnGD32_303Activity", e1);
                        }
                    } else {
                        try {
                            childHandler.sendMessage(childHandler.obtainMessage(3));
                        } catch (Exception e1) {
                            LogModel.printEx("YT**BurnGD32_303Activity", e1);
                        }
                    }
                    break;
                } catch (Exception e) {
                    LogModel.printEx("YT**BurnGD32_303Activity", e);
                    // 尝试读取3次
                    if (++retry >= 3) {
                        break;
                    }
                }
            }
        } else {
            // Other chips are not read back; the expected version stands in as the read value.
            version_read = version_code;
        }

        Thread.sleep(100);

        isRun = false;
        String yt_v = version_read;
        // Only a prefix match is required: with version_code "A12", a read of "A12B" passes. A
        // read shorter than version_code does not match.
        if (yt_v.startsWith(version_code)) {
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("version_code", version_code);
            bundle.putString("chip_name", chip_name);
            VersionModel.changeVersionData(BurnGD32_303Activity.this, bundle);
            Log.i("YT**BurnGD32_303Activity", mfg + ":" + version_code + "==>" + chip_name + "==>" + yt_v);
            // No success dialog for U9/U10 here, since the import posted above reports the final
            // result.
            if (!"MPUA/U9".equals(chip_name) && !"MPUA/U10".equals(chip_name)) {
                handler.sendMessage(handler.obtainMessage(80, bt_start.getText().toString() + getString(R.string.successful)));
            }
        } else if (!version_read.equals("null")) {
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.ver_read) + version_read + "\n 请重新烧录"));
        }
    }
}
