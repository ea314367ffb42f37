/*
 * Drives a two-stage firmware update of an MPUA/U8 board over a serial link. The first button
 * press (校验) connects a port, reads the device number and 88 memory blocks into a private backup
 * file, then asks the user to set DIP SW1 and relabels the button 烧录. The second press burns the
 * mot image through Gd32_407Model. Slow serial work runs on childHandler's HandlerThread, and most
 * UI changes return through the main-thread handler as numbered messages. A one-second Timer
 * shares isRun, flag, isCheck and startTime with burn(): flag 1 shows elapsed burn time, and flag
 * 2 polls the device number and then the U8 version until it matches version_code.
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
import androidx.annotation.NonNull;

import com.fenvoto.model.base.HtmlModel;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15Db;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.local.LocalActivity;
import com.garrilin.view.dialog.DialogWait2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.fdt.model.BurnModel;
import zaltafen.yt.fdt.model.Gd32_407Model;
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
 * 读取保存U8内容，IC表版本
 */
public class BurnGD32_407Activity extends LocalActivity implements View.OnClickListener {

    private TextView tv_info;
    private TextView tv_warn;
    private TextView tv_filepath;
    private ImageView dipImg;
    /**
     * Runs on handlerThread: what 1 starts disposeBT, 2 starts burn and 3 starts readData, one at
     * a time in arrival order, so a long step delays any later click.
     */
    private Handler childHandler;
    private String mfg;
    private String mot_name;
    private String version_code;
    private Button bt_start;
    private boolean isEnd = false;
    /**
     * Version-check wait dialog built in case 25; cases 41, 80, 81 and 82 cancel it before showing
     * their own result.
     */
    private DialogWait2 pd;
    private HandlerThread handlerThread;
    private Button bt_yess_download;
    /**
     * Message for the version-check dialog, set in initData only when chip_name is MPUA/U8 and
     * otherwise left null.
     */
    private String showInfo;

    /**
     * Main-thread handler through which the worker thread, the Timer and the model callback update
     * views; the switch sits in a try, so a bad msg.obj is only logged.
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
                    case 20://getProgress
                        ll_pb.setVisibility(View.VISIBLE);
                        // msg.obj may be an Integer or a String; toString followed by parseInt
                        // accepts both, e.g. obtainMessage(20, 0) shows 0%.
                        int value = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_parse);
                        pb.setProgress(value);
                        tv_value.setText(value + "%");
                        break;
                    case 21://getProgress
                        ll_pb.setVisibility(View.VISIBLE);
                        value = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.pdt_prepare);
                        pb.setProgress(value);
                        tv_value.setText(value + "%");
                        break;
                    // Unlike 20 and 21, the burn and verify stages don't make ll_pb visible and
                    // rely on an earlier stage message having done so.
                    case 22://getProgress
                        value = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_burn);
                        pb.setProgress(value);
                        tv_value.setText(value + "%");
                        break;
                    case 23://getProgress
                        value = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_verify);
                        pb.setProgress(value);
                        tv_value.setText(value + "%");
                        break;
                    case 24:
                        //烧录完成，转入版本检查
                        if(MyApplication.getInstance().getMfgBase().equals("")){
                            tv_warn.setText("程式烧录完成，请到仕样导入页面重新烧录参数档");
                        }else{
                            tv_warn.setText(R.string.update_ok);
                        }
                        pb.setProgress(100);
                        tv_value.setText(100 + "%");
                        // Switches the Timer into version-check mode: isCheck false makes the next
                        // tick read the device number first, and isRun true with flag 2 keeps it
                        // polling until checkVersion finds a match.
                        isCheck = false;
                        isRun = true;
                        flag = 2;
                        handler.sendMessage(handler.obtainMessage(25));
                        Toast.makeText(BurnGD32_407Activity.this, R.string.update_ok, Toast.LENGTH_SHORT).show();
                        break;
                    // The earlier wait dialog is dismissed first, so pd holds only the newest one.
                    case 25:
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }
                        pd = new DialogWait2.Builder(mContext).setTitle(getString(R.string.version_checking)).setMessage(showInfo).create();
                        pd.setCancelable(true);
                        pd.show();
                        pd.setSize(mContext);

                        break;
                    case 26://读u8时getProgress
                        ll_pb.setVisibility(View.VISIBLE);
                        value = Integer.parseInt(msg.obj.toString());
                        tv_name.setText(R.string.fdt_check);
                        pb.setProgress(value);
                        tv_value.setText(value + "%");
                        break;
                    case 30:
                        bt_start.setEnabled(false);
                        StyleUtils.changeButton(bt_start, 10);
                        break;
                    case 31:
                        bt_start.setEnabled(true);
                        StyleUtils.changeButton(bt_start, 11);
                        break;
                    // Stores mot_down true and clears mot_time in the FLAG preferences before
                    // showing the message; confirming the dialog opens LoginActivity.
                    case 41:
                        if (pd != null) {
                            pd.cancel();
                        }
                        //记录mot已下载
                        SharedPreferences pref = getSharedPreferences("FLAG", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        LogModel.d("YT**BurnGD32Activity","mot_down:true");
                        editor.putBoolean("mot_down", true);
                        editor.putString("mot_time","");//mot下载后，"mot_time"置空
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
                    case 80://弹窗
                        if (pd != null) {
                            pd.cancel();
                        }
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 81://提示
                        if (pd != null) {
                            pd.cancel();
                        }
                        ToastUtils.showLong(BurnGD32_407Activity.this, LogModel.getMsg(msg));
                        tv_warn.setText(YTModel.getMsg(msg));
                        break;
                    // Sent after a successful burn: the backup mfg.txt that disposeBT and readData
                    // check for is removed, so the next 校验 press reads the device again.
                    case 82:
                        if (pd != null) {
                            pd.cancel();
                        }
                        //烧录成功后删除已保存的数据文件
                        Log.i("YT**BurnGD32Activity", mContext.getFilesDir()+mfg+".txt");
                        File file = new File(mContext.getFilesDir(), mfg+".txt");
                        if (file.exists()) {
                            boolean del=file.delete();
                            Log.i("YT**BurnGD32Activity", mfg+".txt,delete"+del);
                        }
                        mContext.deleteFile(mfg+"txt");
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    // Ends the check stage; the new label makes the next onClick take the burn
                    // branch.
                    case 201:
                        DialogUtils.showDialog(mContext, "MPU校验完毕，MPU关电，等待MPU上的24V灯灭，将DIP SW1拨ON后上电，点击烧录");
                        bt_start.setText("烧录");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**BurnGD32Activity", e);
            }
        }
    };
    private TextView tv_time;
    private LinearLayout ll_pb;
    private ProgressBar pb;
    private TextView tv_name;
    private TextView tv_value;
    private Timer timer;
    private volatile boolean isRunning = false;
    private String chip_name;
    private String steps;
    private CheckBox cb_official;
    private boolean isOfficial = true;
    private int chip;
    private int parseTime;
    private long mExitTime = 0;
    private boolean isCheck;
    private boolean isRun = false;
    private String version_read = "null";
    private int flag = 0;
    private long startTime = 0;

    /**
     * Views are bound before initData fills them and before the worker thread exists; an exception
     * in any step is shown as a dialog via message 80 instead of ending the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fdt_gd32);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            initView();
            initData();
            initThread();
        } catch (Exception e) {
            LogModel.printEx("YT**BurnGD32Activity",e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * The button starts as 校验, and onClick compares this exact text to choose the stage.
     */
    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        tv_filepath = findViewById(R.id.tv_filepath);
        tv_warn = findViewById(R.id.tv_warn);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(R.string.gd407);
        bt_start = findViewById(R.id.bt_start);
        bt_start.setText("校验");
        StyleUtils.changeButton(bt_start, 11);
        bt_start.setOnClickListener(this);
        bt_yess_download = findViewById(R.id.bt_yess_download);
        bt_yess_download.setVisibility(View.GONE);
        dipImg = findViewById(R.id.dipImg);
        dipImg.setVisibility(View.VISIBLE);

        ll_pb = findViewById(R.id.ll_pb);
        ll_pb.setVisibility(View.GONE);
        pb = findViewById(R.id.pb);
        tv_name = findViewById(R.id.tv_name);
        tv_value = findViewById(R.id.tv_value);
        tv_time = findViewById(R.id.tv_time);
        cb_official = findViewById(R.id.cb_official);
        // The box only flips isOfficial, which disposeBT reads for the serial type and burn reads
        // for the parse size and step sequence.
        cb_official.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    LogModel.i("YT**BurnGD32Activity","official");
                    isOfficial = true;
                }else
                {
                    isOfficial = false;
                }
            }
        });
    }


    /**
     * Starts the Timer, then reads the intent extras mfg, version_code, mot_name and chip_name.
     * Only chip_name MPUA/U8 sets steps, showInfo, chip and parseTime, so for other names the step
     * text stays unset. Failures are only logged.
     */
    private void initData() {
        try {
            timer = new Timer();
            // The first tick comes after 1000 ms and then every 1000 ms on the Timer's own thread;
            // each tick does nothing until isRun is set.
            timer.schedule(timerTask, 1000, 1000);
            Intent intent = getIntent();
            if (intent != null) {
                mfg = intent.getStringExtra("mfg");
                // The application-wide base number starts as the intent's mfg; readData and
                // checkChip overwrite it later.
                MyApplication.getInstance().setMfgBase(mfg);
                version_code = intent.getStringExtra("version_code");
                mot_name = intent.getStringExtra("mot_name");
                if (version_code != null) {
                    tv_filepath.setText(version_code);
                }
                chip_name = intent.getStringExtra("chip_name");
                Y15Db.get189(mContext, mfg);
                if (!TextUtils.isEmpty(chip_name)) {
                    if (chip_name.equals("MPUA/U8")) {
                        steps = FdtInfo.getStep(21, "");
                        showInfo = FdtInfo.getShow(21, "");
                        chip=1;
                        parseTime=10;
                    }
                }
                dipImg.setImageResource(FdtInfo.getImgResouce(chip_name));
                if (!TextUtils.isEmpty(steps)) {
                    tv_info.setText(HtmlModel.getString(steps));
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**BurnGD32Activity",e);
        }
    }

    /**
     * The thread is started before getLooper is called, because getLooper returns null for a
     * thread that has not been started.
     */
    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // Messages arriving after finish() are dropped.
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
                        case 3:
                            readData();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**BurnGD32Activity",e);
                    // Mainly catches readData's exceptions, since disposeBT and burn catch their
                    // own; the text appears as a long toast via message 90.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Dispatches on the button's current label, so one button drives both stages and any other
     * label does nothing. The work is posted to childHandler, so serial I/O does not block the UI
     * thread.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_start:
                //校验
                if (bt_start.getText().toString().equals("校验")){
                    RecordLog.record(mContext,new RecordLog("BurnGD32A",bt_start.getText().toString(), mfg));
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                }
                //烧录
                else if (bt_start.getText().toString().equals("烧录")){
                    tv_warn.setText("");
                    RecordLog.record(mContext,new RecordLog("BurnGD32A",bt_start.getText().toString(), mfg));
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                }
                break;
        }
    }

    /**
     * Picks serial type 15 when isOfficial and 1152 otherwise, and reuses a connected port after
     * change(type). Without one it tries findSerialPort: a USB port proceeds at once, and any
     * other result opens DeviceListActivity and continues in launcher. An existing mfg.txt backup
     * skips the read and goes straight to message 201.
     */
    private void disposeBT() {
        try {
            int type;
            if (isOfficial)
            {
                type = 15;
            }else
            {
                type = 1152;
            }
            SerialModel serialModel = new SerialModel(mContext);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                serialModel.change(type);
                File file = new File(getFilesDir(), mfg+".txt");
                if (file.exists()) {
                    handler.sendMessage(handler.obtainMessage(201));
                }else {
                    childHandler.sendMessage(childHandler.obtainMessage(3));//读取数据
                }
            } else {
                serialModel.findSerialPort(type, false, handler);
                ISerialPort mISerialPort1 = MyApplication.getInstance().getSerialPort();
                if (mISerialPort1 instanceof UsbSerialPort) {
                    File file = new File(getFilesDir(), mfg+".txt");
                    if (file.exists()) {
                        handler.sendMessage(handler.obtainMessage(201));
                    }else {
                        childHandler.sendMessage(childHandler.obtainMessage(3));//读取数据
                    }
                } else {
                    // type is assigned exactly once in each branch, so it is effectively final and
                    // the posted Runnable can capture it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //弹出蓝牙设备选择框
                            Intent intent = DeviceListActivity.initIntent(mContext, type);
                            launcher.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**BurnGD32Activity",e);
            SerialModel.initBt(e.toString());
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Registered as a field initializer, before the activity starts, as registerForActivityResult
     * requires. Only RESULT_OK continues to readData; a cancelled picker leaves the button in the
     * check stage.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i("YT**BurnGD32Activity","launcher");
                        childHandler.sendMessage(childHandler.obtainMessage(3));//读取数据
                    }
                }
            });

    /**
     * 烧录MOT
     */
    private void burn() {
        // Rejects a start while isRunning is set; the finally block clears it whatever the
        // outcome.
        if (isRunning) {
            Toast.makeText(BurnGD32_407Activity.this,getString(R.string.retry_later),Toast.LENGTH_SHORT).show();
            return;
        }
        isRunning = true;
        // Disables the button (30) and shows the parse stage at 0% before any serial work.
        handler.sendMessage(handler.obtainMessage(30));
        handler.sendMessage(handler.obtainMessage(20, 0));
        try {
            isRun = true;
            // flag 1 makes the Timer show the seconds elapsed since startTime in tv_time.
            flag = 1;
            // Serial type 16 is used for the burn, in contrast to 15 for reading.
            new SerialModel(this).change(16);
            startTime = System.currentTimeMillis();
            // The model reports stage codes that map to UI messages: 101 parse to 20, 201 prepare
            // to 21, 202 burn to 22 and 203 verify to 23. Other codes are ignored.
            Gd32_407Model model = new Gd32_407Model(mContext, new Gd32_407Model.CallBack() {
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
            long l=System.currentTimeMillis();
            // The isOfficial path parses mot_name with 240 and then runs handshake, write, verify
            // and protection. The other path parses with 512 and only shakes hands. Step durations
            // are logged as L1 to L4 and the total as L.
            if (isOfficial) {
                model.parse(mot_name,240);
                long l5=System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L1,"+(l5-l));
                model.shakeHand0();
                long l6=System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L2,"+(l6-l5));
                model.fireCode0();
                long l7=System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L3,"+(l7-l6));
                model.verifyCode0();
                model.setProtection0();
                long l8=System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L4,"+(l8-l7));
                LogModel.i("YT**BurnGD32Activity", "L,"+(l8-l));
            } else {
                model.parse(mot_name,512);
                long l5=System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L11,"+(l5-l));
                model.shakeHand();
                long l6=System.currentTimeMillis();
                LogModel.i("YT**BurnGD32Activity", "L21,"+(l6-l5));
            }
            //保存下载mot信息
            Bundle upBundle = new Bundle();
            upBundle.putString("mfg", mfg);
            upBundle.putString("chip_name", chip_name);
            upBundle.putString("version_code", version_code);
            BurnModel.saveUpData(mContext, upBundle);
            LogModel.i("YT**BurnGD32Activity", "up," + version_code);
            handler.sendMessage(handler.obtainMessage(82, bt_start.getText().toString() + getString(R.string.successful)));
            // Message 24 hands control to version checking; that case does not read the obj text.
            handler.sendMessage(handler.obtainMessage(24,bt_start.getText().toString() + getString(R.string.successful)));

        } catch (Exception e) {
            // After a failure, finally re-enables the button but its label stays 烧录, so the user
            // can retry without reading again.
            LogModel.printEx("YT**BurnGD32Activity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString() + getString(R.string.enter)
                    + getString(R.string.fdt_failed) + getString(R.string.enter)
                    + getString(R.string.reset_try_again)));
        }
        finally {
            handler.sendMessage(handler.obtainMessage(31));
            isRunning = false;
        }
    }

    /**
     * 两秒内连按两次返回键退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: a first Back press at time T shows a toast and sets mExitTime to T; a second at
        // T+1500 ms finishes, while one at T+2500 ms shows the toast again and restarts the
        // window. mExitTime starts at 0, so the first press always shows the toast.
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
        // Clearing isRun makes later Timer ticks do nothing before the timer is cancelled; quit
        // discards queued childHandler messages, but a step already running finishes.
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
     * Field created with the activity and scheduled in initData. With flag 2 it polls in two
     * steps: while isCheck is false it tries checkChip each second, and once that succeeds it
     * calls checkVersion each second until isRun turns false. An exception text containing
     * FFFFFFFFFFFFFF counts as a pass for the chip step and stops polling in the version step.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (isRun) {
                switch (flag) {
                    case 1:
                        // Whole seconds since startTime, e.g. 7500 ms elapsed shows 7 s; t is
                        // effectively final, so the main-thread Runnable can use it.
                        int t = (int) ((System.currentTimeMillis() - startTime) / 1000);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tv_time.setText(t + " s");
                            }
                        });
                        break;
                    case 2:
                        if (isCheck) {
                            try {
                                checkVersion();
                            } catch (Exception e) {
                                isRun = true;
                                if (e.toString().contains("FFFFFFFFFFFFFF")) {
                                    isRun = false;
                                }
                                // Each version-check failure becomes a dialog, once per tick while
                                // polling continues.
                                handler.sendMessage(handler.obtainMessage(80, e.toString()));
                            }
                        } else {
                            try {
                                checkChip();
                                isCheck = true;
                            } catch (Exception e) {
                                isCheck = false;
                                if (e.toString().contains("FFFFFFFFFFFFFF")) {
                                    isCheck = true;
                                }
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * 读取MPU档号
     */
    private void checkChip() throws Exception {
        // For MPUA/U8 only, switches to serial type 15, reinitialises the device content and
        // stores the number read as the new base. For other chips it returns at once, so the Timer
        // marks the chip step done.
        if ("MPUA/U8".equals(chip_name)) {
            new SerialModel(this).change(15);
            Thread.sleep(100);
            Y15RW.initContent(false);
            Thread.sleep(10);
            String mfg = Y15Model.getNumY15();
            MyApplication.getInstance().setMfgBase(mfg);
        }
    }

    private void readData() throws Exception {
        // Backs up the device before burning. It reads the device number, then 24 blocks from one
        // address area and 64 from the table area, 128 bytes each, and writes their hex text to a
        // file. It ends at message 201 unless it throws or the number read fails and the user
        // cancels.
        File file = new File(getFilesDir(), mfg+".txt");
        if(file.exists()){
            handler.sendMessage(handler.obtainMessage(201));
            return;
        }
        new SerialModel(this).change(15);
        Thread.sleep(100);
        Y15RW.initContent(false);
        Thread.sleep(10);
        String mfgNo= "";
        // The base is emptied first, so a failed number read leaves it empty for message 24 to
        // report; on success it is set to mfg, the intent value, not to mfgNo.
        MyApplication.getInstance().setMfgBase("");//BASE清空
        try {
            mfgNo= Y15Model.getNumY15();
            MyApplication.getInstance().setMfgBase(mfg);//写入BASE
        }catch (Exception e){}
        if("".equals(mfgNo))
        {
            // Confirming skips the backup and goes to the burn stage; cancelling leaves the button
            // in the check stage.
            CustomDialog.showAlertDialog(mContext, "BASE档参数校验失败，若继续烧录现场参数档将丢失，需申请烧录，是否继续烧录U8程序", getString(R.string.confirm),getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                @Override
                public void clickPositive() {
                    handler.sendMessage(handler.obtainMessage(201));
                }

                @Override
                public void clickNegative() {

                }
            });
            return;
        }
        //读x
        int j;
        // i is the block count for the first area. x counts blocks across both loops, whose total
        // of 24 + 64 = 88 is the progress divisor.
        int i = 24;
        int x = 0;
        StringBuilder sb = new StringBuilder();
        for (j = 0; j < i; j++) {
            String BData = Y15RW.readAddrV1(String.format("%08X", (long) (j * 128) + 537067520L), 128);
            // Each reply is hex text: the first 6 characters are skipped and the next 256
            // characters, i.e. 128 bytes, are kept.
            sb.append(BData.substring(6, 6 + 256));
            // Progress uses x before it is incremented, e.g. the first block shows 0% and the
            // block at index 44 shows 50%. The loops end at 87/88, i.e. 98%, and 100 is sent after
            // the file is written.
            int progress = (int) ((0.0f + (float) x) / 88 * 100.0f);
            Log.i("YT**BurnGD32Activity", "read:" + String.format("%08X", (long) (j * 128) + 537067520L) + "==>" + BData.substring(6, 6 + 256));

            handler.sendMessage(handler.obtainMessage(26, progress));
            x = x + 1;
        }
        //读表
        long tableAddress = 8388608;
        int tableBlocks = 64;
        for (int block = 0; block < tableBlocks; block++) {
            String rData = Y15RW.readAddr(((long) (block * 128)) + tableAddress, 128);
            TimeUnit.MILLISECONDS.sleep(20);
            Y15RW.readAddr(tableAddress, 1);
            TimeUnit.MILLISECONDS.sleep(20);
            Log.i("YT**BurnGD32Activity", "read:" + String.format("%08X", tableAddress + (block * 128)) + "==>" + rData.substring(6, 6 + 256));

            int progress = (int) ((((float) x) / 88) * 100);
            handler.sendMessage(handler.obtainMessage(26, progress));
            x = x + 1;
            sb.append(rData.substring(6, 6 + 256));
        }

        try {
            // The file is named after mfgNo read from the device, while disposeBT, readData and
            // message 82 look for mfg.txt; the two names match when the device number equals the
            // intent's mfg.
            FileOutputStream outputStream = openFileOutput(mfgNo+".txt", Context.MODE_PRIVATE);
            outputStream.write(sb.toString().getBytes());
            outputStream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        // A write failure is only printed, and the flow still reaches 100% and message 201.
        handler.sendMessage(handler.obtainMessage(26, 100));
        //跳转烧录页
        handler.sendMessage(handler.obtainMessage(201));

    }

    /**
     * DIP拨码校验版本
     */
    private void checkVersion() throws Exception {
        // Reads the first 14 characters of the U8 name into version_read, with up to three
        // attempts for MPUA/U8, and compares it with version_code. A match saves the version data,
        // clears isRun to stop the Timer, records the IC version and shows success. A different
        // value asks for a reburn but leaves isRun set, so the check repeats each second.
        new SerialModel(this).change(15);
        int retry = 0;
        if ("MPUA/U8".equals(chip_name)) {
            //retry动作防止读取u8错误直接停止程序
            while (true) {
                try {
                    Y15RW.initContent(false);
                    Thread.sleep(10);
                    // A name shorter than 14 characters throws and counts as a failed attempt. If
                    // all attempts fail, version_read keeps its previous value; while that is
                    // still the initial "null", nothing is shown and the next tick tries again.
                    version_read = Y15Model.getU8(true).getString("name").substring(0,14);
                    break;
                } catch (Exception e) {
                    LogModel.printEx("YT**BurnGD32Activity", e);
                    retry++;
                    if (retry >= 3) {
                        break;
                    }
                }
            }
        }
        Thread.sleep(100);
        // Set again so polling continues unless the match branch below clears it.
        isRun = true;
        if (version_read.equals(version_code)) {
            //修改版本
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("version_code", version_code);
            bundle.putString("chip_name", chip_name);
            VersionModel.changeVersionData(this, bundle);
            isRun = false;
            if ("MPUA/U8".equals(chip_name)) {
                Y15Model.icVerY15(this);
            }
            handler.sendMessage(handler.obtainMessage(80, bt_start.getText().toString() + getString(R.string.successful)));
        }else if (!version_read.equals("null") ){
            // This dialog repeats every second while the mismatch lasts, because isRun stays true.
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.ver_read) + version_read+"\n 请重新烧录"));
        }
    }


}
