/*
 * Writes MPU firmware images to a chip over a serial link from an Android screen, then polls the
 * chip until it reports the version expected for the written image. initData reads the image list
 * from the fdt_mot table and sorts the rows into two groups by file-name prefix. The start button
 * finds or connects a serial port and calls BurnMPU, whose worker thread checks and decodes every
 * image, reads the chip type and then runs one of two writes: S-record frames streamed through an
 * H8 handshake (Fire, LastCheck), or the RX63x sequence of handshake, erase, write and checksum
 * verify. Worker threads report through numbered messages to a Handler on the main looper, which
 * moves the two progress bars, shows dialogs and re-enables the button; after a success, message 3
 * clears isStop so the once-a-second timer task probes the chip and then compares versions. Fire
 * keeps its frame state in fields that Revert puts back to their starting values, so Revert has to
 * run before each Fire.
 */
package zaltafen.yt.fdt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.model.db.LocalHelper;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15Db;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.local.LocalActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.fdt.handshake.HandShake_H8;
import zaltafen.yt.fdt.handshake.I_HandShake_Write;
import zaltafen.yt.fdt.model.BurnModel;
import zaltafen.yt.fdt.model.RxModel;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.ByteUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytcallback.ProgressCallBack;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.LoginActivity;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytoffline.DeviceListActivity;

/**
 * 点火MPU程序
 */
public class BurnMPUActivity extends LocalActivity implements View.OnClickListener {
    /**
     * pb_handshake shows the handshake stage in percent, with its maximum of 100 set in initData;
     * pb_burn shows the write, and BurnMPU sets its maximum for each chip type.
     */
    private ProgressBar pb_handshake, pb_burn;
    private Button bt_start;
    private TextView tv_info, tv_filepath, tv_handshake, tv_burn, tv_warn;
    /**
     * steps and showInfo are HTML texts from FdtInfo for the instruction panel and the
     * chip-communication dialog; mpa is the decoded MPASF image text that Fire reads line by line;
     * rxCode and checkSum come from decoding an MPBSF or MPUSG image; version is the expected
     * version, which checkVersion compares with version_read, and version_read starts as the text
     * "null" rather than a null reference.
     */
    private String steps, showInfo, rxCode, idCode, mpa, version, version_read = "null", checkSum;
    private RxModel rxModel;

    /**
     * Created in initData and cancelled in onDestroy; it runs timerTask on its own background
     * thread.
     */
    private Timer timer;
    /**
     * isStop gates the timer task and is true while idle; isCheck chooses between the connection
     * probe (false) and the version check (true); endian becomes true once an MPBSF or MPUSG image
     * is decoded and makes shakeHandRX63x send the group read at offset 36 instead of the one at
     * offset 4.
     */
    private boolean isStop = true, isCheck, endian;
    /**
     * codeBlockNumber and dataBlockNumber are filled by shakeHandRX63x and bound the erase loops;
     * step is also set there, to 0x10 or 0x1A, and picks the data-flash handling in BurnMPU;
     * progressBase and lineBase set how fast eraseCode and fireCode advance the burn bar.
     */
    private int codeBlockNumber = 0, dataBlockNumber = 0, step, progressBase = 20, lineBase = 78;
    /**
     * mapA keeps mot, ver and memo of the MPASF row, and mapB those of an MPBSF or MPUSG row; when
     * several rows fall into one group, the last row read wins.
     */
    private Map mapA, mapB;
    /**
     * Holds one map per fdt_mot row, in query order, with the file name under "mot"; BurnMPU
     * decodes the images in this order.
     */
    private List motList;

    private AlertDialog.Builder dialog;
    /**
     * Replaced whenever message 10 or 11 arrives; messages 3, 8, 9, 12, 23, 70 and 80 dismiss or
     * cancel whichever dialog is current.
     */
    ProgressDialog pd;
    /**
     * Assigned in BurnMPU just before the H8 handshake; Fire, midcheck, the lastline methods and
     * LastCheck all send through it.
     */
    private I_HandShake_Write i_handShake_write;
    /**
     * Result flag of the H8 write. Revert sets it true, and any refused frame or failed midcheck
     * sets it false, which BurnMPU turns into an fdt_failed exception.
     */
    private boolean TRANS;
    /**
     * Checked and set inside the synchronized BurnMPU and cleared in its worker's finally block,
     * so at most one burn worker runs at a time; volatile makes the clear done on the worker
     * thread visible to the next call.
     */
    private volatile boolean isRunning = false;
    /**
     * Runs once a second on the Timer thread but does nothing while isStop is true. After a
     * successful write, the first ticks call checkChip until it returns without error, which sets
     * isCheck; the next tick calls checkVersion, which ends by setting isStop. A probe failure
     * only leaves isCheck false so the next tick retries, while a version-check failure stops
     * polling and is shown through message 80. The Timer runs its task on one thread, so the long
     * sleep in checkVersion postpones later ticks instead of overlapping with them.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (!isStop) {
                if (isCheck) {
                    try {
                        //检测芯片版本信息
                        checkVersion();
                    } catch (Exception e) {
                        isStop = true;
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    }
                } else {
                    try {
                        //芯片连接检测
                        checkChip();
                        isCheck = true;
                    } catch (Exception e) {
                        isCheck = false;
                    }
                }
            }
        }
    };
    /**
     * Bound to the main looper, so every view change below runs on the UI thread even though most
     * messages are posted from worker threads. Messages that arrive after the screen has begun
     * finishing go to the base class and are ignored here, and any exception raised inside a case
     * is logged instead of crashing the app.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 1://握手中
                        // This message carries its percentage in arg1, whereas message 21 carries
                        // it in obj.
                        @SuppressLint("NonConstantResourceId") int handshake_progress = msg.arg1;
                        pb_handshake.setProgress(handshake_progress);
                        tv_handshake.setText(handshake_progress + "%");
                        break;

                    case 2://写入中
                        // Each frame accepted in Fire or in the lastline methods, and the end
                        // frame in LastCheck, adds one step. The shown percent uses integer
                        // division: with a maximum of 215 and progress 43, 43 * 100 / 215 gives
                        // 20%.
                        pb_burn.incrementProgressBy(1);
                        tv_burn.setText(((pb_burn.getProgress() * 100) / pb_burn.getMax()) + "%");
                        break;

                    case 3://升级成功
                        // Success puts the timer back at the connection probe (isCheck false,
                        // isStop false) and posts 11. The dialog that message 11 opens stays up
                        // until checkVersion's message 12 cancels it or the user presses its back
                        // button.
                        pd.dismiss();
                        tv_burn.setText("100%");
                        pb_burn.setProgress(pb_burn.getMax());
                        isCheck = false;
                        isStop = false;
                        handler.sendMessage(handler.obtainMessage(11));
                        Toast.makeText(BurnMPUActivity.this, R.string.update_ok, Toast.LENGTH_SHORT).show();
                        break;

                    case 6://通讯连接成功
                        Toast.makeText(BurnMPUActivity.this, R.string.comm_ok, Toast.LENGTH_SHORT).show();
                        break;

                    case 7:
                        // Shows a fixed warning and resets the Fire state with Revert.
                        tv_warn.setText(Messages.getString("BurnH8Activity.49"));
                        Revert();
                        break;

                    case 8:
                        // Messages 8 and 9 both strip every "java.lang.Exception:" prefix. BurnMPU
                        // wraps its exceptions twice, so "java.lang.Exception:
                        // java.lang.Exception: timeout" is shown as "timeout". Message 9 also
                        // calls Revert.
                        if (pd != null) {
                            pd.cancel();
                        }
                        tv_warn.setText(msg.obj.toString().replaceAll("java.lang.Exception:", "").trim());
                        break;

                    case 9://写入失败
                        if (pd != null) {
                            pd.cancel();
                        }
                        tv_warn.setText(msg.obj.toString().replaceAll("java.lang.Exception:", "").trim());
                        Revert();
                        break;

                    case 10://校验文件
                        // Spinner shown while BurnMPU checks and decodes the image files; message
                        // 23 carrying file_ok cancels it.
                        pd = new ProgressDialog(BurnMPUActivity.this, 3);
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.setIndeterminate(false);
                        pd.setCancelable(true);
                        pd.setMessage(Messages.getString("BurnH8Activity.30"));
                        pd.setTitle(Messages.getString("BurnH8Activity.31"));
                        pd.show();
                        break;

                    case 11://芯片通讯
                        // Dialog shown while the timer polls the chip after a write; its text
                        // comes from FdtInfo.getShow. Its back button sets isStop, so the timer
                        // task stops probing.
                        pd = new ProgressDialog(BurnMPUActivity.this, 3);
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.setIndeterminate(false);
                        pd.setCancelable(true);
                        pd.setTitle(Messages.getString("BurnH8Activity.32"));
                        pd.setMessage(Html.fromHtml(showInfo));
                        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.back), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isStop = true;
                            }
                        });
                        pd.show();
                        break;

                    case 12://版本号检测结果
                    // Version results and communication failures share one information dialog
                    // whose OK button only closes it. The dialog is shown only while the screen is
                    // not finishing.
                    case 80://通讯失败
                        if (pd != null) {
                            pd.cancel();
                        }
                        dialog = new AlertDialog.Builder(BurnMPUActivity.this, 3);
                        dialog.setTitle(getString(R.string.info_tip));
                        dialog.setMessage(msg.obj.toString().replaceAll("java.lang.Exception:", "").trim());
                        dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        if (!isFinishing()) {
                            dialog.show();
                        }
                        break;

                    case 19://文件路径回显
                        // Shows the name and memo of the image chosen for the detected chip type.
                        tv_filepath.setText("" + msg.obj.toString());
                        break;

                    case 21://握手进度条
                        // obj is the Integer boxed by changeProVerify; parsing its text gives the
                        // percent directly, which matches the bar maximum of 100.
                        int bt = Integer.parseInt(msg.obj.toString());
                        pb_handshake.setProgress(bt);
                        tv_handshake.setText(bt + "%");
                        break;

                    case 22://写入进度条
                        // obj comes from changeProBurn. The value is set as the raw progress and
                        // also shown as a percent, and the two agree on the RX63x path, where the
                        // bar maximum is 100.
                        int down = Integer.parseInt(msg.obj.toString());
                        pb_burn.setProgress(down);
                        tv_burn.setText(down + "%");
                        break;

                    case 23://提示信息
                        // Cancels any spinner before the toast; file_ok arrives here and closes
                        // the file-check spinner opened by message 10.
                        if (pd != null) {
                            pd.cancel();
                        }
                        Toast.makeText(BurnMPUActivity.this, YTModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                        break;

                    case 30://禁用开始按钮
                        // BurnMPU posts 30 when its worker starts and 31 in its finally block, so
                        // the button is re-enabled after success, failure or an early return.
                        bt_start.setEnabled(false);
                        StyleUtils.changeButton(bt_start, 10);
                        break;

                    case 31://启用开始按钮
                        bt_start.setEnabled(true);
                        StyleUtils.changeButton(bt_start, 11);
                        break;

                    case 41://烧录文件异常，返回登录页
                        // Used when no image is listed or checkFile reports a problem. Stores
                        // mot_down as true and an empty mot_time under FLAG, then shows a dialog
                        // whose OK opens LoginActivity while this screen is left unfinished.
                        SharedPreferences pref = getSharedPreferences("FLAG", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        LogModel.d("YT**BurnMPUActivity", "mot_down:true");
                        editor.putBoolean("mot_down", true);
                        editor.putString("mot_time", "");
                        editor.apply();
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                Intent intent = new Intent(BurnMPUActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;

                    case 70://提示后关闭页面
                        // The dialog's dismiss listener finishes the screen, so the screen closes
                        // however the dialog is dismissed.
                        if (pd != null) {
                            pd.cancel();
                        }
                        dialog = new AlertDialog.Builder(BurnMPUActivity.this, 3);
                        dialog.setTitle(getString(R.string.info_tip));
                        dialog.setMessage(YTModel.getMsg(msg));
                        dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                finish();
                            }
                        });
                        if (!isFinishing()) {
                            dialog.show();
                        }
                        break;

                    default:

                        break;
                }
            } catch (Exception e) {
                LogModel.printLog("YT**BurnMPUActivity", e);
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData failures are only printed, which leaves the screen open with whatever views and
        // fields were already set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_burn);
        tv_info = findViewById(R.id.tv_info);
        tv_filepath = findViewById(R.id.tv_filepath);
        tv_handshake = findViewById(R.id.tv_handshake);
        tv_burn = findViewById(R.id.tv_burn);
        tv_warn = findViewById(R.id.tv_warn);
        ((TextView) findViewById(R.id.tv_title)).setText("MPU");

        bt_start = findViewById(R.id.bt_start);
        StyleUtils.changeButton(bt_start, 11);
        bt_start.setOnClickListener(this);
        pb_handshake = findViewById(R.id.pb_handshake);
        pb_burn = findViewById(R.id.pb_burn);
        pb_burn.setProgress(0);


        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        timer = new Timer();
        // Starts one second after creation and repeats after one-second gaps; ticks do nothing
        // until a write succeeds, because isStop starts as true.
        timer.schedule(timerTask, 1000, 1000);
        pb_handshake.setMax(100);//芯片握手最大进度
        // Identification code that shakeHandRX63x later sends to the chip and compares with the
        // code decoded from the RX image.
        idCode = NativeHandler.getIDCode(this, "MPUB2", 0);
        mapA = new HashMap();
        mapB = new HashMap();
        motList = new ArrayList();
        String spec = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The mfg extra chooses, through Y15Db.get189, which step and show texts FdtInfo
            // returns; without an intent, spec stays an empty string.
            String mfg = intent.getStringExtra("mfg");
            spec = Y15Db.get189(mContext, mfg);
        }

        steps = FdtInfo.getStep(14, spec);
        showInfo = FdtInfo.getShow(14, spec);

        tv_info.setText(Html.fromHtml(steps));
        // Image rows come from the MyDBHelper database, while the write methods read decoded burn
        // data from the LocalHelper database.
        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
        Cursor cr = null;
        StringBuilder sb = new StringBuilder();
        try {

            String sel = "select * from fdt_mot where CHIP_NAME = ? and FLAG = ?";
            // Only rows for chip "MPUA/U8" with FLAG "N" are read. An empty MOT_NAME ends the loop
            // and drops all later rows. A name shorter than five characters makes substring throw,
            // which aborts initData after the finally block has run.
            cr = dnDb.rawQuery(sel, new String[]{"MPUA/U8", "N"});
            if (cr.getCount() > 0) {
                int motNameIndex = cr.getColumnIndex("MOT_NAME");
                int verIndex = cr.getColumnIndex("VERSION");
                int memoIndex = cr.getColumnIndex("MEMO");
                while (cr.moveToNext()) {
                    String mot_name = cr.getString(motNameIndex).trim();
                    String ver = cr.getString(verIndex).trim();
                    String memo = cr.getString(memoIndex).trim();
                    Map<String, String> map = new HashMap<>();
                    LogModel.i("YT**BurnMPUActivity", "ver:" + ver);
                    LogModel.i("YT**BurnMPUActivity", "mot_name:" + mot_name);
                    if (TextUtils.isEmpty(mot_name)) {
                        break;
                    }
                    map.put("mot", mot_name);
                    motList.add(map);
                    // The first five characters route the row: "MPASF" goes to mapA, "MPBSF" or
                    // "MPUSG" to mapB, and a row with any other prefix stays only in motList.
                    String str = mot_name.substring(0, 5);
                    switch (str) {
                        case "MPASF":
                            mapA.put("mot", mot_name);
                            mapA.put("ver", ver);
                            mapA.put("memo", memo);
                            break;
                        case "MPBSF":
                        case "MPUSG":
                            mapB.put("mot", mot_name);
                            mapB.put("ver", ver);
                            mapB.put("memo", memo);
                            break;

                        default:
                            break;
                    }
                    // Builds the shown list with a trailing separator; two rows A and B show as "A
                    // / B / ".
                    sb.append(mot_name);
                    sb.append(" / ");
                }
            }
        } finally {
            // Runs even when reading a row throws, so the cursor and the database link are
            // released before the exception reaches onCreate.
            if (cr != null) {
                cr.close();
            }
            MyDBHelper.getDBHelper(this).closeLink();
        }

        tv_filepath.setText("" + sb.toString());
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Resets both bars and the warning on the UI thread, then does port discovery on a new
        // thread because the serial calls block.
        switch (view.getId()) {
            case R.id.bt_start:
                changeProVerify(0);
                changeProBurn(0);
                tv_warn.setText("");
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            SerialModel serialModel = new SerialModel(BurnMPUActivity.this);
                            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                            // A port that is already connected is switched to setting 192 and used
                            // at once. Otherwise findSerialPort searches: a USB port found that
                            // way starts the write directly, and any other result opens
                            // DeviceListActivity with eltype 192, so the write then starts in
                            // onActivityResult.
                            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                                serialModel.change(192);
                                BurnMPU();
                            } else {
                                serialModel.findSerialPort(192, false, handler);
                                mISerialPort = MyApplication.getInstance().getSerialPort();
                                if (mISerialPort instanceof UsbSerialPort) {
                                    BurnMPU();
                                } else {
                                    Intent btintent = new Intent(BurnMPUActivity.this, DeviceListActivity.class);
                                    btintent.putExtra("eltype", 192);
                                    startActivityForResult(btintent, 1);
                                }
                            }
                        } catch (Exception e) {
                            // Clearing the application's serial port makes the next click search
                            // for a port again; the error itself is shown through message 80.
                            LogModel.printLog("YT**BurnMPUActivity", e);
                            MyApplication.getInstance().setSerialPort(null);
                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                        }
                    }
                }.start();
                break;

            default:
                break;
        }
    }

    /**
     * 检测芯片连接情况
     *
     * @throws Exception
     */
    private void checkChip() throws Exception {
        // Runs on the timer thread after a successful write. It switches the serial link to
        // setting 15, waits 100 ms, reads through Y15RW and Y15Model and stores the result as the
        // base mfg; any exception leaves isCheck false, so the next tick tries again.
        SerialModel serialModel = new SerialModel(this);
        serialModel.change(15);
        Thread.sleep(100);
        Y15RW.initContent(false);
        Thread.sleep(10);
        String mfg = Y15Model.getNumY15();
        MyApplication.getInstance().setMfgBase(mfg);
    }

    /**
     * 等待10秒后读取芯片版本并与文件版本比较
     *
     * @throws Exception
     */
    private void checkVersion() throws Exception {
        // Runs on the timer thread, so this wait blocks only that thread.
        Thread.sleep(10 * 1000);
        Y15RW.initContent(false);
        Thread.sleep(10);
        String mfgBase = Y15Model.getNumY15();
        MyApplication.getInstance().setMfgBase(mfgBase);
        // The chip's version is the "name" entry returned by Y15Model.getU8 and is compared as
        // text with version.
        version_read = Y15Model.getU8(true).getString("name");
        LogModel.i("YT**BurnMPUActivity", version_read + version);
        Thread.sleep(100);
        // isStop is set before either result is posted, so polling ends whether or not the
        // versions match. A match also calls Y15Model.icVerY15 and reports success using the start
        // button's text; a mismatch reports the version that was read. In both cases message 12
        // closes the polling dialog.
        isStop = true;
        if (version_read.equals(version)) {
            Y15Model.icVerY15(this);
            handler.sendMessage(handler.obtainMessage(12, bt_start.getText().toString() + " " + getString(R.string.successful)));
        } else {
            handler.sendMessage(handler.obtainMessage(12, getString(R.string.ver_read) + version_read));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The burn starts only after a device was chosen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            BurnMPU();
        }
    }

    /**
     * Calls can arrive from the button's thread and from onActivityResult. The synchronized check
     * of isRunning makes any call that comes while a burn is running show retry_later and return.
     * The worker runs two phases, each wrapping its own failures with a hint text: first every
     * image in motList is checked and decoded, then the chip type is read and one write path runs.
     * Any failure reaches message 9, and the finally block clears isRunning and re-enables the
     * button even after an early return.
     */
    private synchronized void BurnMPU() {
        if (isRunning) {
            runOnUiThread(() -> Toast.makeText(this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show());
            return;
        }
        isRunning = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    handler.sendMessage(handler.obtainMessage(10));
                    handler.sendMessage(handler.obtainMessage(30));
                    int Pro = 0;
                    try {
                        // With no images there is nothing to write, so message 41 sends the user
                        // back toward the login page; the finally block still resets isRunning.
                        if (motList == null || motList.size() == 0) {
                            handler.sendMessage(handler.obtainMessage(41, getString(R.string.burn_file_none) + getString(R.string.enter) + getString(R.string.back_login_page)));
                            return;
                        } else {
                            rxModel = new RxModel(BurnMPUActivity.this);
                            // Clears the earlier "code" data held by RxModel before this run's
                            // images are decoded.
                            rxModel.deleteData("code");
                            for (int i = 0; i < motList.size(); i++) {
                                String mot = (String) ((Map) motList.get(i)).get("mot");
                                // Images are read from the fixed YTFiles folder under the app's
                                // databases directory; a non-empty message from checkFile aborts
                                // the run through message 41.
                                String motFile = "/data/data/zaltafen.yt/databases/YTFiles/" + mot;
                                File sourceFile = new File(motFile);
                                String info = BurnModel.checkFile(sourceFile, BurnMPUActivity.this);
                                if (!TextUtils.isEmpty(info)) {
                                    handler.sendMessage(handler.obtainMessage(41, info));
                                    return;
                                }
                                Thread.sleep(1000);
                                byte[] bytes = BurnModel.getByte(sourceFile);
                                String data = null;
                                try {
                                    // A parse failure is only logged, which leaves data null when
                                    // it is passed to BurnModel.decode.
                                    data = NativeHandler.parseMOT(BurnMPUActivity.this, bytes);
                                } catch (Exception e) {
                                    LogModel.printLog("YT**BurnMPUActivity", e);
                                }
                                // version follows the image being processed; the write path later
                                // sets it again from mapA or mapB.
                                version = (String) ((Map) motList.get(i)).get("ver");
                                String str = "";
                                if (TextUtils.isEmpty(mot)) {
                                    handler.sendMessage(handler.obtainMessage(41, "mot null"));
                                    return;
                                } else {
                                    str = mot.substring(0, 5);
                                }
                                // MPASF text goes to mpa for Fire, Revert resets Fire's state, and
                                // Pro sizes the burn bar as 15 plus one step per 350 characters;
                                // for example, 70,000 characters give 15 + 200 = 215. MPBSF and
                                // MPUSG images set endian and are decoded further by RxModel,
                                // which supplies rxCode and checkSum. Other prefixes are ignored,
                                // and when both groups are present both are decoded.
                                switch (str) {
                                    case "MPASF":
                                        mpa = BurnModel.decode(data, BurnMPUActivity.this);//解析文件
                                        Thread.sleep(100);
                                        Revert();
                                        Pro = 15 + mpa.length() / 350;//计算进度条长度
                                        break;
                                    case "MPBSF":
                                    case "MPUSG":
                                        endian = true;
                                        String str2 = BurnModel.decode(data, BurnMPUActivity.this);//解析文件
                                        rxCode = rxModel.decode(str2);//解析文件并取得值
                                        checkSum = rxModel.getCheckSum();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }

                        LogModel.i("YT**BurnMPUActivity", "endTime");
                        Thread.sleep(100);
                        // Message 23 closes the file-check spinner and shows file_ok before the
                        // chip is contacted.
                        handler.sendMessage(handler.obtainMessage(23, getString(R.string.file_ok)));
                    } catch (Exception e) {
                        LogModel.printLog("YT**BurnMPUActivity", e);
                        throw new Exception(e.toString() + "\n" + getString(R.string.file_error));
                    }
                    //点火
                    try {
                        changeProVerify(0);
                        //读取芯片类型
                        int temp = getType();
                        // getType returns 15 for the H8 path and 20 for the RX63x path; any other
                        // answer returns without writing, and the finally block still re-enables
                        // the button.
                        if (temp == 15) {
                            //芯片应答AA
                            String mot = (String) mapA.get("mot");
                            version = (String) mapA.get("ver");
                            String memo = (String) mapA.get("memo");
                            handler.sendMessage(handler.obtainMessage(19, mot + "\n" + memo));
                            // Pro counts frames, which matches message 2 adding one step per
                            // accepted frame. HandShake is called with 19200 and the FDTRW writer;
                            // then Fire streams the image and LastCheck sends the end frame. A
                            // false TRANS after either call becomes fdt_failed.
                            pb_burn.setMax(Pro);//最大写入进度
                            i_handShake_write = new FDTRW();
                            HandShake_H8.HandShake(19200, handler, i_handShake_write, true);
                            handler.sendMessage(handler.obtainMessage(6, ""));
                            Fire();//点火
                            if (!TRANS) {
                                throw new Exception(getString(R.string.fdt_failed));
                            }
                            LastCheck();
                            if (!TRANS) {
                                throw new Exception(getString(R.string.fdt_failed));
                            }
                            handler.sendMessage(handler.obtainMessage(3, getString(R.string.update_ok)));
                        } else if (temp == 20) {
                            //芯片应答E6
                            String mot = (String) mapB.get("mot");
                            version = (String) mapB.get("ver");
                            String memo = (String) mapB.get("memo");
                            handler.sendMessage(handler.obtainMessage(19, mot + "\n" + memo));
                            // The RX63x path reports percentages directly through changeProBurn,
                            // so the bar maximum is 100.
                            pb_burn.setMax(100);//最大写入进度
                            shakeHandRX63x();
                            Thread.sleep(100);
                            handler.sendMessage(handler.obtainMessage(23, getString(R.string.comm_ok)));
                            changeProBurn(0);
                            // step comes from shakeHandRX63x. With 0x10 the data flash is read,
                            // its progress callback is ignored, and then block 0 is written; with
                            // 0x1A the data area and then block 0 are written; any other value
                            // skips both.
                            switch (step) {
                                case 0x10:
                                    rxModel.readDataFlash(new ProgressCallBack() {
                                        @Override
                                        public void onProgress(int pos) {

                                        }
                                    });
                                    disposeBlock0();
                                    break;

                                case 0x1A:
                                    disposeData();
                                    disposeBlock0();
                                    break;

                                default:

                                    break;
                            }
                            // After the data handling, the code blocks are erased, the code rows
                            // are written and the chip's checksum is compared with checkSum; only
                            // when all three succeed are the stored "data" rows deleted.
                            eraseCode();//先擦除代码段区
                            Thread.sleep(100);
                            fireCode();//点火代码段
                            Thread.sleep(100);
                            verify();//校验
                            Thread.sleep(100);
                            rxModel.deleteData("data");
                            handler.sendMessage(handler.obtainMessage(3, getString(R.string.update_ok)));
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        LogModel.printLog("YT**BurnMPUActivity", e);
                        throw new Exception(e.toString() + "\n" + getString(R.string.reset_try_again));
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**BurnMPUActivity", e);
                    handler.sendMessage(handler.obtainMessage(9, e.toString()));
                } finally {
                    isRunning = false;
                    handler.sendMessage(handler.obtainMessage(31));
                }
            }
        }.start();

    }

    //RX63X 握手
    private void shakeHandRX63x() throws Exception {
        changeProVerify(20);
        byte data[] = BurnModel.getData("20", 1);
        byte newGroup[] = new byte[4];
        ByteUtils.CopyTo(data, newGroup, 4, 4);
        String littleEndian = StringUtils.ByteArrayToString(newGroup);
        ByteUtils.CopyTo(data, newGroup, 36, 4);
        String bigEndian = StringUtils.ByteArrayToString(newGroup);
        if (endian) {
            newGroup = StringUtils.StringToByteArray("1004" + bigEndian);
            // Java assert statements run only when assertions are enabled, so with assertions
            // disabled a null passes straight to the next call.
            assert newGroup != null;
            String BCC = StringUtils.ByteArrayToString(BurnModel.calBCC(newGroup));
            BurnModel.getAck(BCC, "06");
        } else {
            newGroup = StringUtils.StringToByteArray("1004" + littleEndian);
            assert newGroup != null;
            String BCC = StringUtils.ByteArrayToString(BurnModel.calBCC(newGroup));
            BurnModel.getAck(BCC, "06");
        }
        changeProVerify(30);
        BurnModel.getData("21", 1);
        BurnModel.getAck("11 01 00 EE", "06");
        changeProVerify(40);
        // The replies to "25" and "2B" give the code and the data address ranges as unsigned
        // values at offsets 3 and 7; newGroup is reused as the 4-byte buffer for each value.
        data = BurnModel.getData("25", 1);
        newGroup = new byte[4];
        ByteUtils.CopyTo(data, newGroup, 3, 4);
        long codeStart = ByteUtils.getUINT(newGroup);
        ByteUtils.CopyTo(data, newGroup, 7, 4);
        long codeEnd = ByteUtils.getUINT(newGroup);

        changeProVerify(50);
        data = BurnModel.getData("2B", 1);
        ByteUtils.CopyTo(data, newGroup, 3, 4);
        long dataStart = ByteUtils.getUINT(newGroup);
        ByteUtils.CopyTo(data, newGroup, 7, 4);
        long dataEnd = ByteUtils.getUINT(newGroup);

        changeProVerify(60);
        codeBlockNumber = 0;
        dataBlockNumber = 0;

        byte data1[] = BurnModel.getData("26", 2);
        assert data1 != null;
        // Each 8-byte entry of the "26" reply, starting at offset 4, holds a block address; a
        // block counts as code or data when its address lies inside the matching range. For a
        // 29-byte reply the loop reads entries at 4, 12 and 20 and stops at 28, because i must
        // stay below length - 1.
        for (int i = 4; i < data1.length - 1; i += 8) {
            ByteUtils.CopyTo(data1, newGroup, i, 4);
            long temp = ByteUtils.getUINT(newGroup);
            if (codeStart <= temp && temp <= codeEnd) {
                codeBlockNumber++;
            }
            if (dataStart <= temp && temp <= dataEnd) {
                dataBlockNumber++;
            }
        }
        // The code count is reduced by one and the data count is made cumulative, so data blocks
        // are numbered after the code blocks. For example, 5 addresses in the code range and 2 in
        // the data range give codeBlockNumber 4 and dataBlockNumber 6, and eraseData then sends
        // blocks 6 and 5.
        codeBlockNumber--;
        dataBlockNumber += codeBlockNumber;

        changeProVerify(70);
        // After this fixed command is acknowledged, the local link is switched to setting 576,
        // with short waits around the switch before "06" is exchanged again.
        BurnModel.getAck("3F 07 02 40 04 B0 02 08 04 B6", "06");
        Thread.sleep(100);
        SerialModel serialModel = new SerialModel(this);
        serialModel.change(576);
        Thread.sleep(100);
        changeProVerify(80);
        Thread.sleep(200);
        changeProVerify(90);
        BurnModel.getAck("06", "06");
        String code = BurnModel.send("40", 1);
        LogModel.i("YT**BurnMPUActivity", "rcvS:" + code);
        assert code != null;
        // A reply of "16" leads to sending "6010" plus idCode with its BCC, which must be answered
        // with 26 or idcode_error is thrown. step becomes 0x10 only when idCode differs from the
        // image's rxCode; otherwise step keeps its earlier value. A reply of "26" sets step to
        // 0x1A, and any other reply is a communication error.
        if (code.equals("16")) {
            newGroup = StringUtils.StringToByteArray("6010" + idCode);
            assert newGroup != null;
            byte BCC[] = BurnModel.calBCC(newGroup);
            try {
                BurnModel.getAck(StringUtils.ByteArrayToString(BCC), "26");
            } catch (Exception e) {
                throw new Exception(getString(R.string.idcode_error));
            }
            if (!idCode.equals(rxCode)) {
                step = 0x10;
            }
        } else if (code.equals("26")) {
            step = 0x1A;
        } else {
            throw new Exception(getString(R.string.comm_error));
        }
        LogModel.i("YT**BurnMPUActivity", "step:" + step);
        changeProVerify(100);
    }

    private void disposeBlock0() throws Exception {
        // Sends "48", then "580100" with its BCC, then "5801FFA8", and then "43" before the rows,
        // each with expected acknowledgement 6.
        byte ack = 6;
        BurnModel.getAck("48", "06");
        byte[] newGroup = StringUtils.StringToByteArray("580100");
        assert newGroup != null;
        newGroup = BurnModel.calBCC(newGroup);
        BurnModel.sendReceiveOne(ack, newGroup);
        BurnModel.getAck("5801FFA8", "06");
        newGroup = StringUtils.StringToByteArray("43");
        BurnModel.sendReceiveOne(ack, newGroup);
        String one = "50";
        String last = "50FFFFFFFFB4";
        SQLiteDatabase sql = LocalHelper.getDBHelper(this).openLink();
        Cursor cursor = null;
        try {
            String sel = "select * from burn_data where flag=? order by address";
            cursor = sql.rawQuery(sel, new String[]{"code"});
            if (cursor != null && cursor.getCount() != 0) {
                int index_address = cursor.getColumnIndex("address");
                int index_data = cursor.getColumnIndex("data");
                while (cursor.moveToNext()) {
                    String addr = cursor.getString(index_address);
                    assert addr != null;
                    // Only code rows at or above FFFFF000 are written here, in address order;
                    // fireCode writes the rows below that bound. The comparison is textual, so it
                    // orders like numbers only while every address is eight hex digits with the
                    // same letter case. Without any code rows, file_error is thrown.
                    if ("FFFFF000".compareTo(addr) <= 0) {
                        LogModel.i("YT**BurnMPUActivity", "addr:" + addr);
                        newGroup = StringUtils.StringToByteArray(one + addr + cursor.getString(index_data));
                        assert newGroup != null;
                        newGroup = BurnModel.calBCC(newGroup);
                        BurnModel.sendReceiveOne(ack, newGroup);
                    }
                }
            } else {
                throw new Exception(getString(R.string.file_error));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(this).openLink();
        }

        // The end frame, the "42" command and a second end frame close the write, in the same
        // order as in disposeData and fireCode.
        newGroup = StringUtils.StringToByteArray(last);
        BurnModel.sendReceiveOne(ack, newGroup);
        newGroup = StringUtils.StringToByteArray("42");
        BurnModel.sendReceiveOne(ack, newGroup);
        newGroup = StringUtils.StringToByteArray(last);
        BurnModel.sendReceiveOne(ack, newGroup);
    }

    //擦除数据块
    private void eraseData() throws Exception {
        // Sends "5801" plus the block number as two lower-case hex digits with its BCC, from
        // dataBlockNumber down to codeBlockNumber + 1, between "48" and "5801FFA8". With 6 and 4
        // that is blocks 06 and 05; when no data blocks were counted, the loop sends nothing.
        String middle = "5801";
        byte ack = 6;
        BurnModel.getAck("48", "06");
        for (int i = dataBlockNumber; i > codeBlockNumber; i--) {
            byte[] newGroup = StringUtils.StringToByteArray(middle + String.format("%02x", i));
            assert newGroup != null;
            newGroup = BurnModel.calBCC(newGroup);
            BurnModel.sendReceiveOne(ack, newGroup);
        }
        BurnModel.getAck("5801FFA8", "06");
    }

    //擦除代码块
    private void eraseCode() throws Exception {
        // Uses the same command as eraseData, for blocks codeBlockNumber down to 1.
        String middle = "5801";
        byte ack = 6;
        LogModel.i("YT**BurnMPUActivity", "erase code");
        BurnModel.getAck("48", "06");
        changeProBurn(1);
        // The bar starts at 1 and rises each time i is a multiple of steps. For example, 36 blocks
        // give steps = max(1, 36 / 18) = 2 and 18 rises, ending at 19, just below the 20 where
        // fireCode starts; 10 blocks give steps = 1 and a rise on every block.
        int steps = Math.max(1, codeBlockNumber / (progressBase - 2));
        int bar = 1;
        for (int i = codeBlockNumber; i > 0; i--) {
            byte[] newGroup = StringUtils.StringToByteArray(middle + String.format("%02x", i));
            assert newGroup != null;
            newGroup = BurnModel.calBCC(newGroup);
            BurnModel.sendReceiveOne(ack, newGroup);
            if (i % steps == 0) {
                bar++;
            }
            changeProBurn(bar);
        }
        BurnModel.getAck("5801FFA8", "06");
    }

    //写入数据区
    private void disposeData() throws Exception {
        // Does nothing when there are no "data" rows. Otherwise it erases the data blocks, sends
        // "43", writes every data row in address order without an address filter, and closes with
        // the end frame, "42" and the end frame again.
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = LocalHelper.getDBHelper(this).openLink();
            String sel = "select * from burn_data where flag = ? order by address";
            cursor = sql.rawQuery(sel, new String[]{"data"});
            if (cursor != null && cursor.getCount() > 0) {
                eraseData();
                byte ack = 6;
                String one = "50";
                String last = "50FFFFFFFFB4";
                byte[] newGroup = StringUtils.StringToByteArray("43");
                BurnModel.sendReceiveOne(ack, newGroup);
                int index_address = cursor.getColumnIndex("address");
                int index_data = cursor.getColumnIndex("data");
                while (cursor.moveToNext()) {
                    String addr = cursor.getString(index_address);
                    LogModel.i("YT**BurnMPUActivity", "addr:" + addr);
                    assert addr != null;
                    newGroup = StringUtils.StringToByteArray(one + addr + cursor.getString(index_data));
                    assert newGroup != null;
                    newGroup = BurnModel.calBCC(newGroup);
                    BurnModel.sendReceiveOne(ack, newGroup);
                }
                newGroup = StringUtils.StringToByteArray(last);
                BurnModel.sendReceiveOne(ack, newGroup);
                newGroup = StringUtils.StringToByteArray("42");
                BurnModel.sendReceiveOne(ack, newGroup);
                newGroup = StringUtils.StringToByteArray(last);
                BurnModel.sendReceiveOne(ack, newGroup);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(this).openLink();
        }

    }

    //写入代码区
    private void fireCode() throws Exception {
        // Sends "43", writes the code rows below FFFFF000 (the rows disposeBlock0 leaves out), and
        // closes with the end frame, "42" and the end frame.
        byte ack = 6;
        String one = "50";
        String last = "50FFFFFFFFB4";
        byte[] newGroup = StringUtils.StringToByteArray("43");
        BurnModel.sendReceiveOne(ack, newGroup);
        int bar = 20;
        float count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = LocalHelper.getDBHelper(this).openLink();
            String sel = "select * from burn_data where flag = ? order by address";
            cursor = sql.rawQuery(sel, new String[]{"code"});
            if (cursor != null && cursor.getCount() != 0) {

                int index_address = cursor.getColumnIndex("address");
                int index_data = cursor.getColumnIndex("data");
                // The row count is divided by 76 as integers before it becomes a float, and count
                // grows by 1/steps for each row written; the bar starts at 20 and rises each time
                // count passes 1. With 760 rows steps is 10, so the bar rises roughly every 10
                // rows, depending on float rounding. With fewer than 76 rows steps is 0, 1/steps
                // is infinite, and the bar rises on every row.
                float steps = cursor.getCount() / (lineBase - 2);
                while (cursor.moveToNext()) {
                    String addr = cursor.getString(index_address);
                    assert addr != null;
                    if ("FFFFF000".compareTo(addr) > 0) {
                        newGroup = StringUtils.StringToByteArray(one + addr + cursor.getString(index_data));
                        assert newGroup != null;
                        newGroup = BurnModel.calBCC(newGroup);
                        BurnModel.sendReceiveOne(ack, newGroup);
                        count += 1 / steps;
                        if (count > 1) {
                            count = 0;
                            bar += 1;
                        }
                        changeProBurn(bar);
                    }
                }
            } else {
                throw new Exception(getString(R.string.file_error));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(this).closeLink();
        }

        newGroup = StringUtils.StringToByteArray(last);
        BurnModel.sendReceiveOne(ack, newGroup);
        newGroup = StringUtils.StringToByteArray("42");
        BurnModel.sendReceiveOne(ack, newGroup);
        newGroup = StringUtils.StringToByteArray(last);
        BurnModel.sendReceiveOne(ack, newGroup);
    }

    //校验
    private void verify() throws Exception {
        // Sends "4B" and reads 7 bytes; hex characters 4 to 12, which are the third to sixth
        // bytes, must equal the checkSum from RxModel. An empty reply or a mismatch throws; on
        // success the bar is set to 100.
        String ass = BurnModel.send("4B", 7);
        LogModel.i("YT**BurnMPUActivity", "4B:" + ass);
        if (TextUtils.isEmpty(ass) || !ass.substring(4, 12).equals(checkSum)) {
            throw new Exception("验证失败");
        }
        Thread.sleep(100);
        changeProBurn(100);
    }

    //读取芯片类型：E6返回20，AA返回15，其它返回1
    private int getType() throws Exception {
        // Waits one second, sends ten zero bytes expecting "00", then sends "55" and reads one
        // byte; an unknown reply only moves the handshake bar to 10.
        Thread.sleep(1000);
        BurnModel.getAck("00000000000000000000", "00");
        String rStr = BurnModel.send("55", 1);
        if (rStr.equals("E6")) {
            return 0x14;
        } else if (rStr.equals("AA")) {
            return 0x0F;
        } else {
            changeProVerify(10);
            return 1;
        }
    }

    private void changeProVerify(int pos) {
        // Progress goes through message 21 so that the bar is changed on the UI thread; pos is
        // boxed here and read back by parsing its text.
        handler.sendMessage(handler.obtainMessage(21, pos));
    }

    private void changeProBurn(int pos) {
        // Does the same for the burn bar through message 22.
        handler.sendMessage(handler.obtainMessage(22, pos));
    }

    /**
     * Frame buffer shared by every H8 frame of all three record types; each complete frame
     * overwrites it.
     */
    byte send_data[] = new byte[134];
    /**
     * send1, send2 and send3 collect hex text for S1, S2 and S3 frames. Each prefix plus its
     * zero-padded address forms the 5-byte header: "500000" plus 4 address digits, "5000" plus 6,
     * or "50" plus 8.
     */
    String send1 = "500000";
    String send2 = "5000";
    String send3 = "50";
    /**
     * Number of data bytes in the frame being built, from 0 to 128, with one counter per record
     * type.
     */
    int count1 = 0;
    int count2 = 0;
    int count3 = 0;
    /**
     * Next address expected for each record type; a record at any other address is handled as a
     * jump. The starting values are decimal literals.
     */
    int address1 = 0, address2 = 10000, address3 = 1000000;
    /**
     * addressJump makes the current record start a new aligned frame after midcheck; S2 and S3
     * record whether the first pass saw records of those types.
     */
    Boolean jump = false;
    Boolean addressJump = false;
    Boolean S2 = false;
    Boolean S3 = false;
    Boolean mid_check = false;
    /**
     * One reader per pass over mpa plus the line being parsed, kept in fields so that lastline1 to
     * lastline3 can close the reader of their own pass.
     */
    BufferedReader read, read1, read3;
    String line = null;

    private void Revert() {
        // Puts every Fire field back to its starting value, sets TRANS to true and zeroes both
        // bars. BurnMPU calls it when it decodes an MPASF image, and messages 7 and 9 call it
        // after a failure, so a later Fire starts from empty frames.
        TRANS = true;
        send1 = "500000";
        send2 = "5000";
        send3 = "50";
        count1 = 0;
        count2 = 0;
        count3 = 0;
        address1 = 0;
        address2 = 10000;
        address3 = 1000000;
        jump = false;
        addressJump = false;
        S2 = false;
        S3 = false;
        mid_check = false;
        line = null;
        pb_handshake.setProgress(0);
        pb_burn.setProgress(0);
    }

    private void Fire() throws Exception {
        // Reads mpa up to three times. The first pass writes S1 records and only notes whether S2
        // or S3 records exist; the second and third passes, run only when such records were seen,
        // write the S2 and S3 records. Each pass packs data bytes into 128-byte frames at
        // consecutive addresses, sends every full frame, and ends the whole method as soon as a
        // frame is refused; the last partial frame of each pass goes out through lastline1 to
        // lastline3.
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(mpa.getBytes()));
        read = new BufferedReader(isr);
        while ((line = read.readLine()) != null) {
            if (line.equalsIgnoreCase("")) {
                continue;
            } else if (line.equalsIgnoreCase(null)) {
                continue;
            } else {
                // Character 1 is the S-record type: types 2 and 3 only raise their flags in this
                // pass, type 1 is written, and any other type is skipped.
                if (line.substring(1, 2).equalsIgnoreCase("2")) {
                    S2 = true;
                } else if (line.substring(1, 2).equalsIgnoreCase("3")) {
                    S3 = true;
                } else {
                    if (line.substring(1, 2).equalsIgnoreCase("1")) {
                        // An S1 record's address is the four hex digits at characters 4 to 8; when
                        // it equals address1, the record continues the current frame directly.
                        int ssss = Integer.parseInt(line.substring(4, 8), 16);
                        if (address1 == ssss) {
                            address1 = Integer.parseInt(line.substring(4, 8), 16);
                            // The byte count includes 2 address bytes and the checksum, so the
                            // data length is the count minus 3. For "S1130000..." the count 0x13 =
                            // 19 gives 16 data bytes, read from character 8 onward.
                            int count11 = Integer.parseInt(line.substring(2, 4), 16);
                            count11 = count11 - 3;
                            int count12 = 0;
                            for (int i = 0; i < count11; i++) {
                                if (count1 == 0) {
                                    // The frame address is added only when the frame is empty; for
                                    // example, 0x3A is written as "003A".
                                    if (Integer.toString(address1, 16).length() == 1) {
                                        send1 = send1 + "000" + Integer.toString(address1, 16).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toString(address1, 16).length() == 2) {
                                        send1 = send1 + "00" + Integer.toString(address1, 16).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toString(address1, 16).length() == 3) {
                                        send1 = send1 + "0" + Integer.toString(address1, 16).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toString(address1, 16).length() == 4) {
                                        send1 = send1 + Integer.toString(address1, 16).toUpperCase(Locale.getDefault());
                                    }
                                }
                                // Data hex pair number n starts at character 8 + 2n. A frame can
                                // fill up in the middle of a record; the rest of the record then
                                // starts the next frame at the following address.
                                int ii = count12 * 2 + 8;
                                send1 = send1 + line.substring(ii, ii + 2);
                                address1 = address1 + 1;
                                count1 = count1 + 1;
                                count12 = count12 + 1;
                                // A frame is complete at 128 data bytes. With the "50" prefix and
                                // the 2-byte address padded to 4 hex digits, the header is 5
                                // bytes, so 5 + 128 + 1 checksum byte fills send_data's 134 bytes
                                // exactly.
                                if (count1 == 128) {
                                    int BCC = 0;
                                    // send1 must hold exactly 133 bytes (266 hex characters) here.
                                    // A shorter string would leave stale bytes from the previous
                                    // frame in send_data.
                                    for (int L = 0; L < send1.length() / 2; L++) {
                                        int start = L * 2;
                                        send_data[L] = (byte) (Integer.parseInt(send1.substring(start, start + 2), 16) & 0xff);
                                    }
                                    // The checksum adds all 133 header and data bytes as signed
                                    // bytes, wrapping the total into -128..127, and then negates
                                    // it, so the frame plus its checksum add to 0 modulo 256. A
                                    // total of 5 gives (5 ^ 0xFF) + 1 = 251, sent as 0xFB.
                                    for (int L = 0; L < 133; L++) {
                                        BCC += send_data[L];
                                        if (BCC > 127) {
                                            BCC -= 256;
                                        } else if (BCC < -128) {
                                            BCC += 256;
                                        }
                                    }
                                    // As a byte, -128 is its own negation, so it is kept as it is;
                                    // 0x80 + 0x80 is also 0 modulo 256.
                                    if (BCC != -128) {
                                        BCC = (BCC ^ 0xFF) + 1;
                                    }
                                    send_data[133] = (byte) BCC;
                                    // The frame goes to sendH8 and then to getAck, which must
                                    // report the reply 06. A refusal closes the reader, clears
                                    // TRANS and abandons the rest of the image.
                                    i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                    if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                        read.close();
                                        TRANS = false;
                                        return;
                                    }
                                    Message msg = handler.obtainMessage(2, "");
                                    handler.sendMessage(msg);
                                    // Only the command prefix remains for the next frame, so the
                                    // current address is written again before the next data byte
                                    // is appended.
                                    send1 = "500000";
                                    count1 = 0;
                                }
                            }
                        } else {
                            // The record is at an unexpected address. With an empty frame only
                            // addressJump is set; with a partly filled frame the gap is handled
                            // first, by one of the three cases below.
                            if (count1 == 0) {
                                addressJump = true;
                            }
                            if (count1 != 0) {
                                // When the gap fits in the remaining room, FF bytes fill it and
                                // the record continues the same frame. For example, 100 bytes used
                                // and a gap of 10 leave the frame at 110 bytes, still open.
                                int cons = Math.abs(address1 - ssss);
                                if (cons < 128 - count1) {
                                    for (int m = 0; m < cons; m++) {
                                        send1 += "FF";
                                        count1 += 1;
                                        address1 += 1;
                                    }
                                } else if (cons == 128 - count1) {
                                    int cons1 = 128 - count1;
                                    for (int m = 0; m < cons1; m++) {
                                        send1 += "FF";
                                        count1 += 1;
                                        address1 += 1;
                                    }
                                    int BCC = 0;
                                    for (int L = 0; L < send1.length() / 2; L++) {
                                        int start = L * 2;
                                        send_data[L] = (byte) (Integer.parseInt(send1.substring(start, start + 2), 16) & 0xff);
                                    }
                                    for (int L = 0; L < 133; L++) {
                                        BCC += send_data[L];
                                        if (BCC > 127) {
                                            BCC -= 256;
                                        } else if (BCC < -128) {
                                            BCC += 256;
                                        }
                                    }
                                    if (BCC != -128) {
                                        BCC = (BCC ^ 0xFF) + 1;
                                    }
                                    send_data[133] = (byte) BCC;
                                    i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                    if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                        read.close();
                                        TRANS = false;
                                        return;
                                    }
                                    Message msg = handler.obtainMessage(2, "");
                                    handler.sendMessage(msg);
                                    send1 = "500000";
                                    count1 = 0;
                                } else {
                                    addressJump = true;
                                    mid_check = true;
                                    int cons1 = 128 - count1;
                                    for (int m = 0; m < cons1; m++) {
                                        send1 += "FF";
                                        count1 += 1;
                                        address1 += 1;
                                    }
                                    int BCC = 0;
                                    for (int L = 0; L < send1.length() / 2; L++) {
                                        int start = L * 2;
                                        send_data[L] = (byte) (Integer.parseInt(send1.substring(start, start + 2), 16) & 0xff);
                                    }
                                    for (int L = 0; L < 133; L++) {
                                        BCC += send_data[L];
                                        if (BCC > 127) {
                                            BCC -= 256;
                                        } else if (BCC < -128) {
                                            BCC += 256;
                                        }
                                    }
                                    if (BCC != -128) {
                                        BCC = (BCC ^ 0xFF) + 1;
                                    }
                                    send_data[133] = (byte) BCC;
                                    i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                    if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                        read.close();
                                        TRANS = false;
                                        return;
                                    }
                                    Message msg = handler.obtainMessage(2, "");
                                    handler.sendMessage(msg);
                                    send1 = "500000";
                                    count1 = 0;
                                }
                            }
                            // After a jump, midcheck must get one of its two accepted replies
                            // before anything more is sent.
                            if (TRANS) {
                                if (addressJump) {
                                    midcheck();
                                    if (!TRANS) {
                                        read.close();
                                        return;
                                    }
                                    // For an empty frame, the new frame starts at the 128-byte
                                    // boundary below the record address, and FF bytes fill up to
                                    // the record. For address 0x1234 the low byte 0x34 is 52, so
                                    // the header uses 0x1200 and 52 FF bytes come first; for
                                    // 0x12B4 the low byte is 180, so the header uses 0x1280 and
                                    // 180 - 128 = 52 FF bytes come first. Low bytes 00 and 80 need
                                    // no filler, and the data loop below then adds the header.
                                    if (count1 == 0) {
                                        if (line.substring(6, 8).equalsIgnoreCase("00")) {

                                        } else if (line.substring(6, 8).equalsIgnoreCase("80")) {

                                        } else {
                                            if (Integer.parseInt(line.substring(6, 8), 16) > 128) {
                                                send1 = send1 + line.substring(4, 6) + "80";
                                                int gap = Integer.parseInt(line.substring(6, 8), 16) - 128;
                                                for (int b = 0; b < gap; b++) {
                                                    send1 = send1 + "FF";
                                                    count1 = count1 + 1;
                                                }
                                            } else if (Integer.parseInt(line.substring(6, 8), 16) > 0 && Integer.parseInt(line.substring(6, 8), 16) < 128) {
                                                send1 = send1 + line.substring(4, 6) + "00";
                                                int gap = Integer.parseInt(line.substring(6, 8), 16);
                                                for (int b = 0; b < gap; b++) {
                                                    send1 = send1 + "FF";
                                                    count1 = count1 + 1;
                                                }
                                            }
                                        }
                                    }
                                    // address1 now matches the record, so the data loop appends
                                    // its bytes after any filler.
                                    address1 = Integer.parseInt(line.substring(4, 8), 16);
                                    addressJump = false;
                                }
                                // This is the same data loop as for a record that continues the
                                // frame.
                                int count11 = Integer.parseInt(line.substring(2, 4), 16);
                                count11 = count11 - 3;
                                int count12 = 0;
                                for (int i = 0; i < count11; i++) {
                                    if (count1 == 0) {
                                        if (Integer.toHexString(address1).length() == 1) {
                                            send1 = send1 + "000" + Integer.toHexString(address1).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address1).length() == 2) {
                                            send1 = send1 + "00" + Integer.toHexString(address1).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address1).length() == 3) {
                                            send1 = send1 + "0" + Integer.toHexString(address1).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address1).length() == 4) {
                                            send1 = send1 + Integer.toHexString(address1).toUpperCase(Locale.getDefault());
                                        }
                                    }
                                    int ii = count12 * 2 + 8;
                                    send1 = send1 + line.substring(ii, ii + 2);
                                    address1 = address1 + 1;
                                    count1 = count1 + 1;
                                    count12 = count12 + 1;
                                    if (count1 == 128) {
                                        int BCC = 0;
                                        for (int L = 0; L < send1.length() / 2; L++) {
                                            int start = L * 2;
                                            send_data[L] = (byte) (Integer.parseInt(send1.substring(start, start + 2), 16) & 0xff);
                                        }
                                        for (int L = 0; L < 133; L++) {
                                            BCC += send_data[L];
                                            if (BCC > 127) {
                                                BCC -= 256;
                                            } else if (BCC < -128) {
                                                BCC += 256;
                                            }
                                        }
                                        if (BCC != -128) {
                                            BCC = (BCC ^ 0xFF) + 1;
                                        }
                                        send_data[133] = (byte) BCC;
                                        i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                        if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                            read.close();
                                            TRANS = false;
                                            return;
                                        }
                                        Message msg = handler.obtainMessage(2, "");
                                        handler.sendMessage(msg);
                                        send1 = "500000";
                                        count1 = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // lastline1 flushes the last partial S1 frame; a refusal there leaves TRANS false and ends
        // Fire before any S2 or S3 pass.
        lastline1();
        if (!TRANS) {
            read.close();
            return;
        }
        read.close();
        // The second pass reads the same text again and runs only when the first pass saw S2
        // records.
        if (S2) {
            if (!TRANS) {
                return;
            }
            InputStreamReader isr1 = new InputStreamReader(new ByteArrayInputStream(mpa.getBytes()));
            read1 = new BufferedReader(isr1);
            while ((line = read1.readLine()) != null) {
                if (line.equalsIgnoreCase("")) {
                    continue;
                } else if (line.equalsIgnoreCase(null)) {
                    continue;
                } else {
                    if (line.substring(1, 2).equalsIgnoreCase("2")) {
                        // S2 addresses are six hex digits at characters 4 to 10; the data length
                        // is the byte count minus 4, and the data starts at character 10.
                        int ssss = Integer.parseInt(line.substring(4, 10), 16);
                        if (address2 == ssss) {
                            address2 = Integer.parseInt(line.substring(4, 10), 16);
                            int count21 = Integer.parseInt(line.substring(2, 4), 16);
                            int count211 = count21 - 4;
                            int count22 = 0;
                            for (int i = 0; i < count211; i++) {
                                if (count2 == 0) {
                                    // The six-digit address is zero-padded after the "5000"
                                    // prefix; for example, 0x1F400 becomes "01F400".
                                    if (Integer.toHexString(address2).length() == 1) {
                                        send2 = send2 + "00000" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address2).length() == 2) {
                                        send2 = send2 + "0000" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address2).length() == 3) {
                                        send2 = send2 + "000" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address2).length() == 4) {
                                        send2 = send2 + "00" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address2).length() == 5) {
                                        send2 = send2 + "0" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address2).length() == 6) {
                                        send2 = send2 + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                    }
                                }
                                int ii = count22 * 2 + 10;
                                send2 = send2 + line.substring(ii, ii + 2);
                                address2 = address2 + 1;
                                count22 = count22 + 1;
                                count2 = count2 + 1;
                                if (count2 == 128) {
                                    int BCC = 0;
                                    for (int L = 0; L < send2.length() / 2; L++) {
                                        int start = L * 2;
                                        send_data[L] = (byte) (Integer.parseInt(send2.substring(start, start + 2), 16) & 0xff);
                                    }
                                    for (int L = 0; L < 133; L++) {
                                        BCC += send_data[L];
                                        if (BCC > 127) {
                                            BCC -= 256;
                                        } else if (BCC < -128) {
                                            BCC += 256;
                                        }
                                    }
                                    if (BCC != -128) {
                                        BCC = (BCC ^ 0xFF) + 1;
                                    }
                                    send_data[133] = (byte) BCC;
                                    // Unlike in the S1 and S3 passes, an S2 frame is accepted when
                                    // the text returned by sendH8 equals 06.
                                    String recv = i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                    if (!recv.equals("06")) {
                                        read1.close();
                                        TRANS = false;
                                        return;
                                    }
                                    Message msg = handler.obtainMessage(2, "");
                                    handler.sendMessage(msg);
                                    send2 = "5000";
                                    count2 = 0;
                                }
                            }
                        } else {
                            // Gap handling follows the same three cases as the S1 pass, using
                            // count2 and address2.
                            if (count2 == 0) {
                                addressJump = true;
                            }
                            if (count2 != 0) {
                                int cons = Math.abs(address2 - ssss);
                                if (cons < 128 - count2) {
                                    for (int m = 0; m < cons; m++) {
                                        send2 += "FF";
                                        count2 += 1;
                                        address2 += 1;
                                    }
                                } else if (cons == 128 - count2) {
                                    int cons1 = 128 - count2;
                                    for (int m = 0; m < cons1; m++) {
                                        send2 += "FF";
                                        count2 += 1;
                                        address2 += 1;
                                    }
                                    int BCC = 0;
                                    for (int L = 0; L < send2.length() / 2; L++) {
                                        int start = L * 2;
                                        send_data[L] = (byte) (Integer.parseInt(send2.substring(start, start + 2), 16) & 0xff);
                                    }
                                    for (int L = 0; L < 133; L++) {
                                        BCC += send_data[L];
                                        if (BCC > 127) {
                                            BCC -= 256;
                                        } else if (BCC < -128) {
                                            BCC += 256;
                                        }
                                    }
                                    if (BCC != -128) {
                                        BCC = (BCC ^ 0xFF) + 1;
                                    }
                                    send_data[133] = (byte) BCC;
                                    String recv = i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                    if (!recv.equals("06")) {
                                        read1.close();
                                        TRANS = false;
                                        return;
                                    }
                                    Message msg = handler.obtainMessage(2, "");
                                    handler.sendMessage(msg);
                                    send2 = "5000";
                                    count2 = 0;
                                } else {
                                    addressJump = true;
                                    mid_check = true;
                                    int cons1 = 128 - count2;
                                    for (int m = 0; m < cons1; m++) {
                                        send2 += "FF";
                                        count2 += 1;
                                        address2 += 1;
                                    }
                                    int BCC = 0;
                                    for (int L = 0; L < send2.length() / 2; L++) {
                                        int start = L * 2;
                                        send_data[L] = (byte) (Integer.parseInt(send2.substring(start, start + 2), 16) & 0xff);
                                    }
                                    for (int L = 0; L < 133; L++) {
                                        BCC += send_data[L];
                                        if (BCC > 127) {
                                            BCC -= 256;
                                        } else if (BCC < -128) {
                                            BCC += 256;
                                        }
                                    }
                                    if (BCC != -128) {
                                        BCC = (BCC ^ 0xFF) + 1;
                                    }
                                    send_data[133] = (byte) BCC;
                                    String recv = i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                    if (!recv.equals("06")) {
                                        read1.close();
                                        TRANS = false;
                                        return;
                                    }
                                    Message msg = handler.obtainMessage(2, "");
                                    handler.sendMessage(msg);
                                    send2 = "5000";
                                    count2 = 0;
                                }
                            }
                            if (TRANS) {
                                if (addressJump) {
                                    midcheck();
                                    if (!TRANS) {
                                        read1.close();
                                        return;
                                    }
                                    // The offset from the boundary is the last address byte,
                                    // characters 8 to 10, and the header keeps the upper two
                                    // address bytes, characters 4 to 8.
                                    if (count2 == 0) {
                                        if (line.substring(8, 10).equalsIgnoreCase("00")) {

                                        } else if (line.substring(8, 10).equalsIgnoreCase("80")) {

                                        } else {
                                            if (Integer.parseInt(line.substring(8, 10), 16) > 128) {
                                                send2 = send2 + line.substring(4, 8) + "80";
                                                int gap = Integer.parseInt(line.substring(8, 10), 16) - 128;
                                                for (int b = 0; b < gap; b++) {
                                                    send2 = send2 + "FF";
                                                    count2 = count2 + 1;
                                                }
                                            } else if (Integer.parseInt(line.substring(8, 10), 16) > 0 && Integer.parseInt(line.substring(8, 10), 16) < 128) {
                                                send2 = send2 + line.substring(4, 8) + "00";
                                                int gap = Integer.parseInt(line.substring(8, 10), 16);
                                                for (int b = 0; b < gap; b++) {
                                                    send2 = send2 + "FF";
                                                    count2 = count2 + 1;
                                                }
                                            }
                                        }
                                    }
                                    // address2 now equals the record address, so the loop below
                                    // appends the record's data after any filler.
                                    address2 = Integer.parseInt(line.substring(4, 10), 16);
                                    addressJump = false;
                                }
                                int count21 = Integer.parseInt(line.substring(2, 4), 16);
                                int count211 = count21 - 4;
                                int count22 = 0;
                                for (int i = 0; i < count211; i++) {
                                    if (count2 == 0) {
                                        if (Integer.toHexString(address2).length() == 1) {
                                            send2 = send2 + "00000" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address2).length() == 2) {
                                            send2 = send2 + "0000" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address2).length() == 3) {
                                            send2 = send2 + "000" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address2).length() == 4) {
                                            send2 = send2 + "00" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address2).length() == 5) {
                                            send2 = send2 + "0" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address2).length() == 6) {
                                            send2 = send2 + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                        }
                                    }
                                    int ii = count22 * 2 + 10;
                                    send2 = send2 + line.substring(ii, ii + 2);
                                    address2 = address2 + 1;
                                    count2 = count2 + 1;
                                    count22 = count22 + 1;
                                    if (count2 == 128) {
                                        int BCC = 0;
                                        for (int L = 0; L < send2.length() / 2; L++) {
                                            int start = L * 2;
                                            send_data[L] = (byte) (Integer.parseInt(send2.substring(start, start + 2), 16) & 0xff);
                                        }
                                        for (int L = 0; L < 133; L++) {
                                            BCC += send_data[L];
                                            if (BCC > 127) {
                                                BCC -= 256;
                                            } else if (BCC < -128) {
                                                BCC += 256;
                                            }
                                        }
                                        if (BCC != -128) {
                                            BCC = (BCC ^ 0xFF) + 1;
                                        }
                                        send_data[133] = (byte) BCC;
                                        String recv = i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                        if (!recv.equals("06")) {
                                            read1.close();
                                            TRANS = false;
                                            return;
                                        }
                                        Message msg = handler.obtainMessage(2, "");
                                        handler.sendMessage(msg);
                                        send2 = "5000";
                                        count2 = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // lastline2 flushes the last partial S2 frame; a refusal ends Fire before the S3 pass.
            lastline2();
            if (!TRANS) {
                read1.close();
                return;
            }
            read1.close();
        }
        // The third pass writes S3 records and runs only when the first pass saw them.
        if (S3) {
            if (!TRANS) {
                return;
            }
            InputStreamReader isr1 = new InputStreamReader(new ByteArrayInputStream(mpa.getBytes()));
            read3 = new BufferedReader(isr1);
            while ((line = read3.readLine()) != null) {
                if (line.equalsIgnoreCase("")) {
                    continue;
                } else if (line.equalsIgnoreCase(null)) {
                    continue;
                } else {
                    if (line.substring(1, 2).equalsIgnoreCase("3")) {
                        // S3 addresses are eight hex digits at characters 4 to 12; the data length
                        // is the byte count minus 5, and the data starts at character 12.
                        int ssss = Integer.parseInt(line.substring(4, 12), 16);
                        if (address3 == ssss) {
                            address3 = Integer.parseInt(line.substring(4, 12), 16);
                            int count31 = Integer.parseInt(line.substring(2, 4), 16);
                            int count311 = count31 - 5;
                            int count32 = 0;
                            for (int i = 0; i < count311; i++) {
                                if (count3 == 0) {
                                    // The eight-digit address follows the "50" prefix directly;
                                    // for example, 0x1000 becomes "00001000".
                                    if (Integer.toHexString(address3).length() == 1) {
                                        send3 = send3 + "0000000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address3).length() == 2) {
                                        send3 = send3 + "000000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address3).length() == 3) {
                                        send3 = send3 + "00000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address3).length() == 4) {
                                        send3 = send3 + "0000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address3).length() == 5) {
                                        send3 = send3 + "000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address3).length() == 6) {
                                        send3 = send3 + "00" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address3).length() == 7) {
                                        send3 = send3 + "0" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address3).length() == 8) {
                                        send3 = send3 + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                    }
                                }
                                int ii = count32 * 2 + 12;
                                send3 = send3 + line.substring(ii, ii + 2);
                                address3 = address3 + 1;
                                count3 = count3 + 1;
                                count32 = count32 + 1;
                                if (count3 == 128) {
                                    int BCC = 0;
                                    for (int L = 0; L < send3.length() / 2; L++) {
                                        int start = L * 2;
                                        send_data[L] = (byte) (Integer.parseInt(send3.substring(start, start + 2), 16) & 0xff);
                                    }
                                    for (int L = 0; L < 133; L++) {
                                        BCC += send_data[L];
                                        if (BCC > 127) {
                                            BCC -= 256;
                                        } else if (BCC < -128) {
                                            BCC += 256;
                                        }
                                    }
                                    if (BCC != -128) {
                                        BCC = (BCC ^ 0xFF) + 1;
                                    }
                                    send_data[133] = (byte) BCC;
                                    i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                    if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                        read3.close();
                                        TRANS = false;
                                        return;
                                    }
                                    Message msg = handler.obtainMessage(2, "");
                                    handler.sendMessage(msg);
                                    send3 = "50";
                                    count3 = 0;
                                }
                            }
                        } else {
                            // Gap handling follows the same three cases as the S1 pass, using
                            // count3 and address3.
                            if (count3 == 0) {
                                addressJump = true;
                            }
                            if (count3 != 0) {
                                int cons = Math.abs(address3 - ssss);
                                if (cons < 128 - count3) {
                                    for (int m = 0; m < cons; m++) {
                                        send3 += "FF";
                                        count3 += 1;
                                        address3 += 1;
                                    }
                                } else if (cons == 128 - count3) {
                                    int cons1 = 128 - count3;
                                    for (int m = 0; m < cons1; m++) {
                                        send3 += "FF";
                                        count3 += 1;
                                        address3 += 1;
                                    }
                                    int BCC = 0;
                                    for (int L = 0; L < send3.length() / 2; L++) {
                                        int start = L * 2;
                                        send_data[L] = (byte) (Integer.parseInt(send3.substring(start, start + 2), 16) & 0xff);
                                    }
                                    for (int L = 0; L < 133; L++) {
                                        BCC += send_data[L];
                                        if (BCC > 127) {
                                            BCC -= 256;
                                        } else if (BCC < -128) {
                                            BCC += 256;
                                        }
                                    }
                                    if (BCC != -128) {
                                        BCC = (BCC ^ 0xFF) + 1;
                                    }
                                    send_data[133] = (byte) BCC;
                                    i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                    if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                        read3.close();
                                        TRANS = false;
                                        return;
                                    }
                                    Message msg = handler.obtainMessage(2, "");
                                    handler.sendMessage(msg);
                                    send3 = "50";
                                    count3 = 0;
                                } else {
                                    addressJump = true;
                                    mid_check = true;
                                    int cons1 = 128 - count3;
                                    for (int m = 0; m < cons1; m++) {
                                        send3 += "FF";
                                        count3 += 1;
                                        address3 += 1;
                                    }
                                    int BCC = 0;
                                    for (int L = 0; L < send3.length() / 2; L++) {
                                        int start = L * 2;
                                        send_data[L] = (byte) (Integer.parseInt(send3.substring(start, start + 2), 16) & 0xff);
                                    }
                                    for (int L = 0; L < 133; L++) {
                                        BCC += send_data[L];
                                        if (BCC > 127) {
                                            BCC -= 256;
                                        } else if (BCC < -128) {
                                            BCC += 256;
                                        }
                                    }
                                    if (BCC != -128) {
                                        BCC = (BCC ^ 0xFF) + 1;
                                    }
                                    send_data[133] = (byte) BCC;
                                    i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                    if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                        read3.close();
                                        TRANS = false;
                                        return;
                                    }
                                    Message msg = handler.obtainMessage(2, "");
                                    handler.sendMessage(msg);
                                    send3 = "50";
                                    count3 = 0;
                                }
                            }
                            if (TRANS) {
                                if (addressJump) {
                                    midcheck();
                                    if (!TRANS) {
                                        read3.close();
                                        return;
                                    }
                                    if (count3 == 0) {
                                        // The offset from the boundary is characters 10 to 12, and
                                        // the header keeps the upper three address bytes,
                                        // characters 4 to 10.
                                        if (line.substring(10, 12).equalsIgnoreCase("00")) {

                                        } else if (line.substring(10, 12).equalsIgnoreCase("80")) {

                                        } else {
                                            if (Integer.parseInt(line.substring(10, 12), 16) > 128) {
                                                send3 = send3 + line.substring(4, 10) + "80";
                                                int gap = Integer.parseInt(line.substring(10, 12), 16) - 128;
                                                for (int b = 0; b < gap; b++) {
                                                    send3 = send3 + "FF";
                                                    count3 = count3 + 1;
                                                }
                                            } else if (Integer.parseInt(line.substring(10, 12), 16) > 0 && Integer.parseInt(line.substring(10, 12), 16) < 128) {
                                                send3 = send3 + line.substring(4, 10) + "00";
                                                int gap = Integer.parseInt(line.substring(10, 12), 16);
                                                for (int b = 0; b < gap; b++) {
                                                    send3 = send3 + "FF";
                                                    count3 = count3 + 1;
                                                }
                                            }
                                        }
                                    }
                                    // address3 now equals the record address, so the loop below
                                    // appends the record's data after any filler.
                                    address3 = Integer.parseInt(line.substring(4, 12), 16);
                                    addressJump = false;
                                }
                                int count31 = Integer.parseInt(line.substring(2, 4), 16);
                                int count311 = count31 - 5;
                                int count32 = 0;
                                for (int i = 0; i < count311; i++) {
                                    if (count3 == 0) {
                                        if (Integer.toHexString(address3).length() == 1) {
                                            send3 = send3 + "0000000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address3).length() == 2) {
                                            send3 = send3 + "000000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address3).length() == 3) {
                                            send3 = send3 + "00000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address3).length() == 4) {
                                            send3 = send3 + "0000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address3).length() == 5) {
                                            send3 = send3 + "000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address3).length() == 6) {
                                            send3 = send3 + "00" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address3).length() == 7) {
                                            send3 = send3 + "0" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address3).length() == 8) {
                                            send3 = send3 + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                        }
                                    }
                                    int ii = count32 * 2 + 12;
                                    send3 = send3 + line.substring(ii, ii + 2);
                                    address3 = address3 + 1;
                                    count3 = count3 + 1;
                                    count32 = count32 + 1;
                                    if (count3 == 128) {
                                        int BCC = 0;
                                        for (int L = 0; L < send3.length() / 2; L++) {
                                            int start = L * 2;
                                            send_data[L] = (byte) (Integer.parseInt(send3.substring(start, start + 2), 16) & 0xff);
                                        }
                                        for (int L = 0; L < 133; L++) {
                                            BCC += send_data[L];
                                            if (BCC > 127) {
                                                BCC -= 256;
                                            } else if (BCC < -128) {
                                                BCC += 256;
                                            }
                                        }
                                        if (BCC != -128) {
                                            BCC = (BCC ^ 0xFF) + 1;
                                        }
                                        send_data[133] = (byte) BCC;
                                        i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                        if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                            read3.close();
                                            TRANS = false;
                                            return;
                                        }
                                        Message msg = handler.obtainMessage(2, "");
                                        handler.sendMessage(msg);
                                        send3 = "50";
                                        count3 = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // lastline3 flushes the last partial S3 frame; whether or not it succeeds, the reader
            // is closed before Fire returns.
            lastline3();
            if (!TRANS) {
                read3.close();
                return;
            }
            read3.close();
        }
    }

    private void midcheck() throws IOException {
        // Sends the single byte 0x4F and accepts only the two listed replies; any other reply
        // clears TRANS, so the caller stops.
        byte midcheck[] = {0x4F};
        String stopcheck = i_handShake_write.sendH8(midcheck, 1, 100, handler);
        if (stopcheck.equals("5F0203009C") || stopcheck.equals("5F0204009B")) {

        } else {
            TRANS = false;
        }
    }

    private void lastline1() throws Exception {
        // With count1 at 0 this only advances the bar. Otherwise it pads the frame with FF to 128
        // data bytes, adds the checksum and sends it; a frame holding 40 bytes gets 88 FF bytes.
        if (count1 == 0) {
            Message msg = handler.obtainMessage(2, "");
            handler.sendMessage(msg);
            return;
        }
        if (count1 < 128) {
            for (int i = 0; i < 128 - count1; i++) {
                send1 = send1 + "FF";
            }
        }
        int BCC = 0;
        for (int L = 0; L < send1.length() / 2; L++) {
            int start = L * 2;
            send_data[L] = (byte) (Integer.parseInt(send1.substring(start, start + 2), 16) & 0xff);
        }
        for (int L = 0; L < 133; L++) {
            BCC += send_data[L];
            if (BCC > 127) {
                BCC -= 256;
            } else if (BCC < -128) {
                BCC += 256;
            }
        }
        if (BCC != -128) {
            BCC = (BCC ^ 0xFF) + 1;
        }
        send_data[133] = (byte) BCC;
        i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
        if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
            read.close();
            TRANS = false;
            return;
        }
        Message msg = handler.obtainMessage(2, "");
        handler.sendMessage(msg);
    }

    private void lastline2() throws Exception {
        // Does the same as lastline1 for the S2 frame; a refusal closes read1.
        if (count2 == 0) {
            Message msg = handler.obtainMessage(2, "");
            handler.sendMessage(msg);
            return;
        }
        if (count2 < 128) {
            for (int i = 0; i < 128 - count2; i++) {
                send2 = send2 + "FF";
            }
        }
        int BCC = 0;
        for (int L = 0; L < send2.length() / 2; L++) {
            int start = L * 2;
            send_data[L] = (byte) (Integer.parseInt(send2.substring(start, start + 2), 16) & 0xff);
        }
        for (int L = 0; L < 133; L++) {
            BCC += send_data[L];
            if (BCC > 127) {
                BCC -= 256;
            } else if (BCC < -128) {
                BCC += 256;
            }
        }
        if (BCC != -128) {
            BCC = (BCC ^ 0xFF) + 1;
        }
        send_data[133] = (byte) BCC;
        i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
        if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
            read1.close();
            TRANS = false;
            return;
        }
        Message msg = handler.obtainMessage(2, "");
        handler.sendMessage(msg);
    }

    private void lastline3() throws Exception {
        // Pads the S3 frame in the same way and passes it to getAck with the expected reply 06; a
        // refusal closes read3 and clears TRANS.
        if (count3 == 0) {
            Message msg = handler.obtainMessage(2, "");
            handler.sendMessage(msg);
            return;
        }
        if (count3 < 128) {
            for (int i = 0; i < 128 - count3; i++) {
                send3 = send3 + "FF";
            }
        }
        int BCC = 0;
        for (int L = 0; L < send3.length() / 2; L++) {
            int start = L * 2;
            send_data[L] = (byte) (Integer.parseInt(send3.substring(start, start + 2), 16) & 0xff);
        }
        for (int L = 0; L < 133; L++) {
            BCC += send_data[L];
            if (BCC > 127) {
                BCC -= 256;
            } else if (BCC < -128) {
                BCC += 256;
            }
        }
        if (BCC != -128) {
            BCC = (BCC ^ 0xFF) + 1;
        }
        send_data[133] = (byte) BCC;
        if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
            read3.close();
            TRANS = false;
            return;
        }
        Message msg = handler.obtainMessage(2, "");
        handler.sendMessage(msg);
    }

    private void LastCheck() throws Exception {
        // The fixed end frame follows the same zero-sum checksum rule: 0x50 + 4 * 0xFF + 0xB4 =
        // 1280 = 5 * 256. The RX63x write methods send the same bytes as "50FFFFFFFFB4". A failed
        // reply clears TRANS; success adds one step to the burn bar.
        byte[] lastcheck = {0x50, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xB4};
        if (!i_handShake_write.getAck(lastcheck, "06", 100, handler)) {
            TRANS = false;
            return;
        }
        handler.sendMessage(handler.obtainMessage(2, ""));
    }

    /**
     * Time of the last back press; its starting value of 0 makes the first press only show the
     * hint.
     */
    private long mExitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back must be pressed twice within 2000 ms to close the screen; the first press shows
        // back_info and records the time, and the key is consumed in both cases.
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
        // Stopping the timer ends the polling, but a burn worker that is already running goes on;
        // the handler ignores its messages once the screen is finishing.
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
