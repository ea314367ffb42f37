/*
 * Burns a firmware image from a local file to a device over Bluetooth, then reads the device's
 * version back and compares it with the version passed in the Intent. Pressing start opens the
 * connection, and once it is connected burn() loads the file and runs Program, whose progress and
 * result reach the main-thread handler as message codes. When burning finishes, the background
 * childHandler runs doVersion, which starts a 2-second poll on the main thread until the device
 * answers. The answer queues checkVersion, which reads the MCB version directly or the DSP version
 * through BurnTaskController and onLogcat. compareVersion then either saves the new version data
 * or asks for another burn.
 */
package com.garrilin.mnk.mnk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.model.base.PathModel;
import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.controller.BluetoothBaseActivity;
import com.garrilin.mnk.program.Constants;
import com.garrilin.mnk.program.Program;
import com.garrilin.mnk.program.ProgramProxy;
import com.garrilin.mnk.program.callback.IProgramCallback;
import com.garrilin.mnk.program.core.ProgramOptions;
import com.garrilin.mnk.program.tools.Utils;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.AduParser;
import com.garrilin.mnk.protocol.AduReceiver;
import com.garrilin.mnk.tools.ActivityUtils;
import com.garrilin.mnk.tools.CommonUtils;
import com.garrilin.mnk.tools.DebugContext;
import com.garrilin.mnk.tools.TaskUtils;
import com.garrilin.view.dialog.DialogWait;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import zaltafen.yt.R;
import zaltafen.yt.fdt.FdtInfo;
import zaltafen.yt.model.VersionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class BurnMnkActivity extends BluetoothBaseActivity implements MnkCallBack {


    /**
     * mfg, version_code, chip_name and mot_name come from the launching Intent in initData.
     * version_code is the version expected after burning, and mot_name is the file name that
     * readFile appends to the files directory.
     */
    private String mfg;
    private String version_code;
    private String chip_name;
    private String mot_name;
    /**
     * Holds the DSP controller's context so that onLogcat can read the DSP version it fills in; it
     * is set only on the SYI/DSP path of checkVersion.
     */
    BurnTaskController.BurnTaskContext taskContext;


    /**
     * Connection used by the version poll. doVersion assigns it from the global DebugContext
     * before the poll starts, so retry depends on doVersion having run first.
     */
    private BluetoothConnection connection;
    private Button bt_start;
    private LinearLayout ll_pb;
    private ProgressBar pb;
    private TextView tv_name;
    private TextView tv_value;
    private TextView tv_filepath;
    private TextView tv_info;
    /**
     * steps is HTML step text shown in tv_info, and showInfo is appended to the version-check wait
     * message; initData picks both by chip_name.
     */
    private String steps;
    private String showInfo;


    private DialogWait mProgressDialog;
    /**
     * Cached burner and the connection it was built on; doProgram compares the connection by
     * reference.
     */
    private Program program;
    private BluetoothConnection programConnection;

    /**
     * Background looper for doVersion and checkVersion, which sleep and would otherwise block the
     * UI thread.
     */
    private Handler childHandler;
    private HandlerThread thread;

    /**
     * Main-thread sink for every UI update sent from callbacks and the worker thread: 20 and 21
     * drive the progress bar, 61 and 62 show and hide the wait dialog, 80 opens a dialog and 90 a
     * long toast. Messages that arrive after the activity starts finishing are dropped, so no view
     * or dialog is touched.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 20://开始烧录
                    ll_pb.setVisibility(View.VISIBLE);
                    tv_name.setText("烧录：");
                    pb.setMax(100);
                    showProgressDialog("烧录准备...");
                    break;
                case 21://烧录进行中
                    hideProgressDialog();
                    ll_pb.setVisibility(View.VISIBLE);
                    // msg.obj is an Integer from programing or the String "0" from doProgram;
                    // toString lets both parse, e.g. 25 becomes "25".
                    int percent = Integer.parseInt(msg.obj.toString());
                    tv_name.setText("烧录：");
                    pb.setProgress(percent);
                    tv_value.setText(percent + "%");
                    break;
                case 61://显示等待
                    showProgressDialog(msg.obj.toString());
                    break;
                case 62://隐藏等待
                    LogModel.i("YT**BurnMnkActivity","62");
                    hideProgressDialog();
                    break;
                case 80://对话框
                    DialogUtils.showDialog(BurnMnkActivity.this, msg);
                    break;
                case 90:
                    ToastUtils.showLong(BurnMnkActivity.this, msg);
                    break;
            }
        }
    };

    // polls the software version every 2 seconds until the device answers
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            retry();
            // The next poll is queued after each attempt whatever its outcome. Only a reply in
            // retry's onAdu removes it, so errors and timeouts just wait for the next tick.
            handler.postDelayed(this, 2000);
        }
    };


    /**
     * Replaces any current wait dialog with a new one showing value, so at most one dialog is
     * referenced at a time for hideProgressDialog to dismiss.
     */
    public void showProgressDialog(String value) {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
        mProgressDialog = new DialogWait.Builder(this)
                .setMessage(value).create();
        mProgressDialog
                .setOnDismissListener((dialog) -> { });

        mProgressDialog.show();
        mProgressDialog.setSize(this);
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are looked up before the listener and the Intent data use them, and
        // the worker thread exists before a finished burn can post to childHandler. Exceptions are
        // only logged, which can leave the screen partly set up.
        super.onCreate(savedInstanceState);
        try {

            ActivityUtils.register(this);
            DebugContext.create(this);
            setContentView(R.layout.activity_mnk_fdt);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            displayActionBar(R.string.burn);

            initView();
            initListener();
            initData();
            initThread();

        } catch (Exception e) {
            LogModel.printEx("YT**BurnMnkActivity", e);
        }

    }

    private void initView() {
        try {

            bt_start = (Button) findViewById(R.id.bt_start);
            ll_pb = (LinearLayout) findViewById(R.id.ll_pb);
            pb = (ProgressBar) findViewById(R.id.pb);
            tv_name = (TextView) findViewById(R.id.tv_name);
            tv_value = (TextView) findViewById(R.id.tv_value);
            tv_filepath = (TextView) findViewById(R.id.tv_filepath);
            tv_info = (TextView) findViewById(R.id.tv_info);

        } catch (Exception e) {
            LogModel.printEx("YT**BurnMnkActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * The start button only opens the Bluetooth connection through the base class; burning begins
     * in onConnectStateChanged once the state becomes connected.
     */
    private void initListener() {
        try {

            bt_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startBluetooth();
                }
            });


        } catch (Exception e) {
            LogModel.printEx("YT**BurnMnkActivity", e);
            handler.sendMessage(
                    handler.obtainMessage(90, e.toString()));
        }
    }


    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mfg = intent.getStringExtra("mfg");
            version_code = intent.getStringExtra("version_code");
            mot_name = intent.getStringExtra("mot_name");

            if (version_code != null) {
                tv_filepath.setText(version_code);
            }
            chip_name = intent.getStringExtra("chip_name");
            // Only SYI/MCB and SYI/DSP pick step text (entries 31 and 32). Any other or empty
            // chip_name leaves steps and showInfo null and tv_info unchanged.
            if (!TextUtils.isEmpty(chip_name)) {
                if (chip_name.equals("SYI/MCB")) {
                    steps = FdtInfo.getStep(31, "");
                    showInfo = FdtInfo.getShow(31, "");
                } else if (chip_name.equals("SYI/DSP")) {
                    steps = FdtInfo.getStep(32, "");
                    showInfo = FdtInfo.getShow(32, "");

                }
            }
            if (!TextUtils.isEmpty(steps)) {
                tv_info.setText(Html.fromHtml(steps));
            }


        }

    }

    /**
     * Message 1 runs doVersion and message 2 runs checkVersion on this thread; an exception from
     * either becomes an error dialog.
     */
    private void initThread() {
        thread = new HandlerThread("thread");
        thread.start();
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 1:
                            LogModel.i("YT**BurnMnkActivity","101");
                            doVersion();
                            break;
                        case 2:
                            LogModel.i("YT**BurnMnkActivity","201");
                            checkVersion();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**BurnMnkActivity", e);
                   handler.sendMessage(
                           handler.obtainMessage(80, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Burns through the connection kept in the global DebugContext, not the activity's connection
     * field. A missing or closed connection ends with a toast, and nothing is sent.
     */
    private void burn() {
        try {
            LogModel.i("YT**BurnMnkActivity","start");
            DebugContext additional = DebugContext.getGlobalContext();
            if (additional == null || additional.connection == null || additional.connection.isClosed()) {
                handler.sendMessage(handler.obtainMessage(90, "蓝牙连接失败，请确认后重试"));
                return;
            }
            doProgram(additional.connection, mot_name);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    public void doProgram(BluetoothConnection connection, String name) {
        LogModel.i("YT**BurnMnkActivity","name,"+name);
        byte[] bytes = null;

        // A failed read is passed straight to handler.handleMessage rather than queued, and the
        // method returns without burning.
        try {
            bytes = readFile(name);
        } catch (Exception e) {
            LogModel.printEx("YT**BurnMnkActivity", e);
            handler.handleMessage(handler.obtainMessage(90, e.toString()));
            return;
        }

        LogModel.i("YT**BurnMnkActivity","bytes.length,"+bytes.length);
        // Settings: station 1, timeout 300, up to 4 retries and adaptive baud rate, with the whole
        // file as the image.
        ProgramOptions options = new ProgramOptions.Builder()
                .setBinResource(bytes)
                .setStation(1)
                .setTimeout(300)
                .setRetryCount(4)
                .setBaudRate(Constants.BaudRate.ADAPTIVE)
                .build();

        // The Program is rebuilt whenever a different connection is passed in. Otherwise later
        // calls only replace its options.
        if (program == null || programConnection != connection) {
            program = new Program(new ProgramProxy(connection));
            programConnection = connection;
        }

        program.setProgramOptions(options);
        // Message 20 shows the progress bar with a maximum of 100 and a preparing dialog; the
        // first progress update (21) hides that dialog.
        handler.sendMessage(handler.obtainMessage(20, "0"));
       program.startProgram(new IProgramCallback() {
            @Override
            public void programing(int current, int total) {
                LogModel.i("YT**BurnMnkActivity", "当前烧录中current:" + current + "\ntotal:" + total);
                // Updates start only once current exceeds 1. Progress is current over total scaled
                // to 100 and truncated, e.g. current 50 of total 200 gives 25, shown as "25%".
                if (current > 1) {
                    int progress = (int) (current * 1.0f / total*100);
                    handler.sendMessage(handler.obtainMessage(21, progress));
                }
            }

            @Override
            public void finish() {
                LogModel.i("YT**BurnMnkActivity", "烧录结束");
                handler.sendMessage(handler.obtainMessage(90, "烧录结束"));
                // Message 1 starts the version check on the worker thread after the success toast
                // is queued.
                childHandler.sendMessage(childHandler.obtainMessage(1));

            }

            @Override
            public void onError(int errorCode) {

                String temp = "烧录失败mainErrorCode:" + Utils.parseResult2Main(errorCode)
                        + "\nsecondaryErrorCode:" + Utils.parseResult2Secondary(errorCode);
                LogModel.i("YT**BurnMnkActivity", temp);
                // The wait dialog is hidden first. A dialog then shows the main and secondary
                // codes that Utils splits from errorCode, with a prompt to reconnect and retry.
                handler.sendMessage(handler.obtainMessage(62));
                handler.sendMessage(handler.obtainMessage(80, temp + "\n请退出重新连接蓝牙重试"));

            }
        });
    }

    /**
     * The path is the files directory string with mot_name appended directly. The buffer is sized
     * from available() and filled by one read; an IOException, including a missing file,
     * propagates to doProgram.
     */
    public byte[] readFile(String mot_name) throws IOException {

        String mot_file = PathModel.getYtFiles(this) + mot_name;
        File file = new File(mot_file);
        FileInputStream fis = new FileInputStream(file);
        int cnt = fis.available();
        byte[] bytes = new byte[cnt];
        fis.read(bytes);
        fis.close();
        return bytes;
    }

    @Override
    public void onConnectStateChanged() {
        try {
            switch (getConnectState()) {
                case disconnect:
                    hideProgressDialog();
                    return;
                case connecting:
                    showProgressDialog(getString(R.string.connecting_bluetooth));
                    break;
                case connected:
                    burn();
                    Toast.makeText(this, R.string.connected_bluetooth, Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**BurnMnkActivity", e);


        }
    }

    @Override
    public void onConnected(BluetoothConnection connection) {
        super.onConnected(connection);

    }

    @Override
    public void onDisconnected(String error) {
        super.onDisconnected(error);
        // A disconnect with an error message runs the base class's connectionBreak on the main
        // thread; a disconnect with a null error is only logged.
        if (error == null) {
            LogModel.i("YT**BurnMnkActivity", "disconnected from bluetooth device");
        } else {
            LogModel.i("YT**BurnMnkActivity", "disconnected from bluetooth device, error: " + error);
            TaskUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectionBreak();
                }
            });
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the worker looper and removes any pending poll so retry cannot run after the
        // activity is gone, then releases the global DebugContext and the ActivityUtils
        // registration.
        super.onDestroy();
        if (thread != null) {
            thread.quit();
        }
        handler.removeCallbacks(runnable);

        DebugContext.destroy();
        ActivityUtils.unregister(this);

    }

    /**
     * Sends Adu.read(0x9AD5, 3) over the connection set in doVersion; values 0, 1 and 2 of the
     * reply form the major, minor and patch parts of the logged version. Any reply stops the poll
     * and queues message 2 for checkVersion on the worker thread, while errors and timeouts do
     * nothing and the poll continues.
     */
    private void retry() {
        Adu adu = Adu.read(0x9AD5, 3);
        connection.send(adu.pack(), new AduReceiver() {

            @Override
            public void onAdu(Adu adu) {
                byte[] data = AduParser.multiReadValue(adu);
                int major = CommonUtils.getRegisterValue(data, 0);
                int minor = CommonUtils.getRegisterValue(data, 1);
                int patch = CommonUtils.getRegisterValue(data, 2);
                String softVersion = CommonUtils.version(major, minor, patch);
                LogModel.d("YT**BurnMnkActivity", "softVersion,"+ softVersion);

                handler.removeCallbacks(runnable);
                childHandler.sendMessage(childHandler.obtainMessage(2));
            }

            @Override
            public void onError(int e) {

            }

            @Override
            public void onAduTimeout() {

            }
        });


    }

    /**
     * Runs on the worker thread after a finished burn. It shows a wait message with showInfo, and
     * without an open global connection it ends with a toast. Otherwise it waits one second, keeps
     * the connection for retry and schedules the first poll two seconds later on the main thread.
     */
    private void doVersion() throws InterruptedException {
        LogModel.i("YT**BurnMnkActivity","102");
        handler.sendMessage(handler.obtainMessage(61, "版本检查中。。。\n" + showInfo));
        DebugContext additional = DebugContext.getGlobalContext();
        if (additional == null || additional.connection == null || additional.connection.isClosed()) {
            handler.sendMessage(
                    handler.obtainMessage(90, "蓝牙连接异常"));
            return;
        }
         LogModel.i("YT**BurnMnkActivity","103");
        Thread.sleep(1000);
        connection = additional.connection;
        handler.postDelayed(runnable, 2 * 1000);
        LogModel.i("YT**BurnMnkActivity","104");
    }


    /**
     * Runs on the worker thread once the device answers the poll, after a one-second wait. SYI/MCB
     * reads with SyiModel.readMCB and compares in its callback, and SYI/DSP starts a
     * BurnTaskController whose result returns through onLogcat. Other names do nothing, and a null
     * chip_name makes the String switch throw NullPointerException, shown as a toast.
     */
    private void checkVersion() {


        try {
            LogModel.i("YT**BurnMnkActivity","202");
            Thread.sleep(1000);
            switch (chip_name) {
                case "SYI/MCB":
                    SyiModel.readMCB(connection, new SyiModel.TaskCallback() {
                        @Override
                        public void onAdu(int processId, String re) {
                            LogModel.i("YT**BurnMnkActivity","version_code,"+re);
                            handler.sendMessage(handler.obtainMessage(62));
                            compareVersion(re);
                        }

                        @Override
                        public void onError(int processId, String re) {

                            handler.sendMessage(handler.obtainMessage(90, re));
                        }
                    });
                    break;
                case "SYI/DSP":
                    BurnTaskController burnTaskController = new BurnTaskController(connection, this);
                    taskContext = burnTaskController.start();
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**BurnMnkActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // The finally block hides the wait dialog whenever this method returns, whether or not
            // a read callback has arrived yet.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Success needs an exact String match with version_code from the Intent, and a null expected
     * value never matches. On a match, mfg, version_code and chip_name are saved through
     * VersionModel and a success dialog appears. Otherwise a dialog shows the version read and
     * asks for a new burn, and a null version_read ends as a toast.
     */
    private void compareVersion(String version_read) {
        try {
            if (version_read.equals(version_code)) {
                LogModel.i("YT**BurnMnkActivity","301");
                Bundle bundle=new Bundle();
                bundle.putString("mfg",mfg);
                bundle.putString("version_code",version_code);
                bundle.putString("chip_name",chip_name);
                VersionModel.changeVersionData(BurnMnkActivity.this,bundle);
                handler.sendMessage(handler.obtainMessage(80, "烧录成功"));
            } else {
                LogModel.i("YT**BurnMnkActivity","302");
                handler.sendMessage(handler.obtainMessage(80, getString(R.string.ver_read) + version_read + "\n 请重新烧录"));
            }
        } catch (Exception e) {

            LogModel.printEx("YT**BurnMnkActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }

    }


    @Override
    public void onLogcat(int state, int process, Object result) {
        switch (state) {
            case 10://get
                try {
                    switch (process) {
                        case 1:
                            String dsp = taskContext.DSP;
                            LogModel.i("YT**BurnMnkActivity","dsp,"+dsp);
                            handler.sendMessage(handler.obtainMessage(62));
                            compareVersion(dsp);
                            break;

                    }


                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                break;
            case 20://toast
                try {
                    handler.sendMessage(handler.obtainMessage(90, result.toString()));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }

                break;

            case 30://对话框
                try {
                    handler.sendMessage(handler.obtainMessage(80, result.toString()));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                break;
        }
    }

}
