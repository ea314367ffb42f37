/*
 * Writes the data records of a file named by the launching intent to a connected device over the
 * serial port, in 134-byte checksummed frames, and then reads a version back to confirm the write.
 * A click on the start button finds or connects the port on a background thread and calls
 * DownLoadPro. DownLoadPro checks and decodes the file, performs a handshake, and calls Fire to
 * stream type-1, then type-2, then type-3 records before LastCheck sends a closing frame. Fire and
 * its helpers share mutable fields (send buffers, byte counts, expected addresses, jump flags and
 * TRANS), so Revert must reset them before every run, and TRANS turns false at the first refused
 * frame. Worker threads report to a main-looper handler by message code, and after a successful
 * write that handler re-arms a one-second Timer whose task runs checkChip and then checkVersion
 * until isStop is set.
 */
package zaltafen.yt.fdt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.model.base.HtmlModel;
import com.fenvoto.model.base.PathModel;
import com.fenvoto.model.db.DnHelper;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15Db;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.local.LocalActivity;
import com.garrilin.view.dialog.DialogWait2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.fdt.handshake.HandShake_H8;
import zaltafen.yt.fdt.handshake.I_HandShake_Write;
import zaltafen.yt.fdt.model.BurnModel;
import zaltafen.yt.model.VersionModel;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.LoginActivity;
import zaltafen.yt.ytoffline.DeviceListActivity;

/**
 * The Activity is its own click listener for the start button. Burns run on worker threads started
 * by onClick and DownLoadPro, and device checks run on the Timer thread. Both kinds of thread post
 * their results to the main-looper handler as numbered messages.
 */
public class BurnH8Activity extends LocalActivity implements View.OnClickListener {
    /**
     * All four are copied from the launching intent in initData. chip_name picks the branch of
     * every chip-specific method, and mot_name is appended to the app's file folder to locate the
     * file. version_code is shown on screen and is also the value a read-back version must equal.
     */
    private String mfg, version_code, mot_name, chip_name;
    /**
     * pb_handshake gets a fixed maximum of 100 in onCreate and is moved by message 1. pb_burn gets
     * its maximum from the decoded text length in DownLoadPro and is stepped by message 2.
     */
    private ProgressBar pb_handshake, pb_burn;
    private TextView tv_info, tv_filepath, tv_handshake, tv_burn, tv_warn;
    private Button bt_start;
    /**
     * The single wait dialog on screen. Messages 10 and 11 dismiss and replace it, and the error
     * cases cancel it, so the object changes during a run; most handler cases check it for null
     * before use.
     */
    DialogWait2 pd;
    /**
     * When false, the next timer tick calls checkChip; a checkChip that returns normally sets it
     * true so that later ticks call checkVersion. Message 3 sets it back to false after every
     * successful burn.
     */
    private boolean isCheck;// check chip or check version
    /**
     * version_read starts as the text "null" and keeps its last value when every read attempt in
     * checkVersion throws, so the comparison then uses that earlier value. showInfo is set per
     * chip in initData and becomes the message of the version-check dialog.
     */
    private String version_read = "null", showInfo;
    /**
     * Created and scheduled once per Activity in initData and cancelled in onDestroy.
     * java.util.Timer runs its task on one background thread with fixed-delay scheduling, so
     * checkChip and checkVersion never overlap each other.
     */
    private Timer timer;
    private File encodeFile;
    /**
     * Decoded text of the record file with one record per line. Fire wraps it in a fresh reader
     * for each of its three passes, and its length sets the burn progress maximum.
     */
    private String mpa;
    /**
     * Success flag of the current transfer. Only Revert sets it true; a refused frame, a failed
     * midcheck or a failed LastCheck sets it false. Fire and DownLoadPro test it after each step
     * instead of relying on exceptions.
     */
    private boolean TRANS;
    /**
     * Set inside the synchronized DownLoadPro and cleared in the worker's finally block, so a
     * start request during a running burn only shows a retry toast.
     */
    private volatile boolean isRunning = false;
    /**
     * Frame buffer reused for every data frame. Bytes 0-132 hold the prefix, the address and the
     * 128 data bytes parsed from a send string, and byte 133 holds the checksum. For example,
     * "500000" (3 bytes) plus a four-digit address (2 bytes) plus 128 data bytes gives the 133
     * bytes of a type-1 frame.
     */
    byte[] send_data = new byte[134];
    /**
     * Hex text of the frame being built for each record type. The prefixes differ in length so
     * that prefix plus address always takes 5 bytes: 3+2 for type 1, 2+3 for type 2 with a
     * six-digit address, and 1+4 for type 3 with an eight-digit address. Revert and each accepted
     * frame restore these prefixes.
     */
    String send1 = "500000";
    String send2 = "5000";
    String send3 = "50";
    /**
     * count1..3 hold how many data bytes the current frame already has; 0 means a new frame starts
     * and its address must be appended first. address1..3 hold the address the next data byte
     * would have. A record whose address equals that value is appended directly, and any other
     * record takes the gap path. Revert restores these start values.
     */
    int count1 = 0, count2 = 0, count3 = 0, address1 = 0x00000, address2 = 0x02710,
            address3 = 0xf4240;
    /**
     * S2 and S3 record whether the first pass saw type-2 or type-3 lines, which decides whether
     * the second and third passes run. addressJump marks that the current line starts a frame at a
     * new address and needs midcheck first.
     */
    Boolean jump = false, addressJump = false, S2 = false, S3 = false, mid_check = false;
    /**
     * One reader per pass over mpa. They are fields so that the lastline helpers can close the
     * reader of the pass that called them when a frame is refused.
     */
    BufferedReader read, read1, read3;
    String line = null;
    /**
     * Set to a new FDTRW in DownLoadPro before the handshake. Every frame sent by Fire, midcheck,
     * the lastline helpers and LastCheck goes through it, so none of them may run before that
     * assignment.
     */
    private I_HandShake_Write i_handShake_write;
    /**
     * Starts true, so timer ticks do nothing until message 3, after a successful burn, clears it.
     * It is set again by checkChip's fallback branch, the end of checkVersion, a checkVersion
     * exception, dismissal of the version dialog and onDestroy.
     */
    private boolean isStop = true;// stops the timer checks, also set when pd is dismissed
    /**
     * Each tick either probes the chip or checks the version. A checkVersion exception stops
     * further checks and shows the error through message 80.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (!isStop) {
                if (isCheck) {
                    try {
                        checkVersion();
                    } catch (Exception e) {
                        isStop = true;
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    }
                } else {
                    try {
                        checkChip();
                        // Only a checkChip that returns without an exception moves the task on to
                        // checkVersion. An exception leaves isCheck false and isStop unchanged, so
                        // the probe is repeated one second after the failed run ends.
                        isCheck = true;
                    } catch (Exception e) {
                        isCheck = false;
                    }
                }
            }
        }
    };
    /**
     * Handles UI updates by message code. Codes 1 and 2 move the two progress bars, 3 finishes a
     * successful burn, 4 and 6 reveal the percent labels, and 7 and 9 show an error and call
     * Revert. Code 8 shows an error, 10 and 11 open wait dialogs, 12 and 80 show a result dialog,
     * 30 and 31 toggle the start button, and 41 handles a file-check result.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("DefaultLocale")
        @Override
        public void handleMessage(Message msg) {
            // Worker and timer threads can still post after finish(); such messages are dropped
            // here instead of touching views and dialogs of a closing Activity.
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                String handshake_percent;
                switch (msg.what) {
                    case 1:
                        pb_handshake.setProgress(msg.arg1);
                        // "%2.00f" has precision zero and width two, so arg1 5 on a maximum of 100
                        // shows " 5%" and arg1 50 shows "50%".
                        handshake_percent = String.format(Locale.getDefault(), "%2.00f",
                                (float) pb_handshake.getProgress() / pb_handshake.getMax() * 100);
                        tv_handshake.setText(handshake_percent + "%");
                        break;
                    case 2:
                        // One message 2 is sent for each frame the device accepts, and one for
                        // each lastline flush and for LastCheck. Integer division floors the text:
                        // progress 23 with maximum 115 gives 2300 / 115 = 20%.
                        pb_burn.incrementProgressBy(1);
                        tv_burn.setText(pb_burn.getProgress() * 100 / pb_burn.getMax() + "%");
                        break;
                    case 3:
                        // Success path from DownLoadPro. After the bar is forced to full, clearing
                        // isCheck and isStop re-arms the timer so that the next tick runs
                        // checkChip. Message 11 then opens the dialog that stays up while those
                        // checks run.
                        pd.dismiss();
                        tv_burn.setText("100%");
                        pb_burn.setProgress(pb_burn.getMax());
                        isCheck = false;
                        isStop = false;
                        handler.sendMessage(handler.obtainMessage(11));
                        ToastUtils.showLong(mContext, getString(R.string.update_ok));
                        break;
                    case 4:
                        // Sent once the file is decoded. It closes the parse-wait dialog from
                        // message 10 and reveals the handshake percent label that Revert hid.
                        if (pd != null) {
                            pd.cancel();
                        }
                        tv_handshake.setText("0%");
                        tv_handshake.setVisibility(View.VISIBLE);
                        ToastUtils.showLong(mContext, getString(R.string.file_ok));
                        break;
                    case 6:
                        // Sent after the handshake returns, just before Fire starts; it reveals
                        // the burn percent label that Revert hid.
                        tv_burn.setVisibility(View.VISIBLE);
                        ToastUtils.showLong(mContext, getString(R.string.comm_ok));
                        break;
                    case 7:
                        // Shows a fixed warning text and resets transfer state through Revert,
                        // which also hides both percent labels.
                        tv_warn.setText(Messages.getString("BurnH8Activity.49"));
                        Revert();
                        break;
                    case 8:
                        // Cases 8 and 9 both show the message text through LogModel.getMsg. Only
                        // 9, which DownLoadPro sends for any failure, also calls Revert so that
                        // the next start begins from initial state.
                        if (pd != null) {
                            pd.cancel();
                        }
                        tv_warn.setText(LogModel.getMsg(msg));
                        break;
                    case 9:
                        if (pd != null) {
                            pd.cancel();
                        }
                        tv_warn.setText(LogModel.getMsg(msg));
                        Revert();
                        break;
                    case 10:
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }
                        // Any dialog still open is dismissed and dropped first, so only one wait
                        // dialog is on screen. This one has no dismiss listener, so closing it
                        // does not affect the timer.
                        pd = new DialogWait2.Builder(mContext)
                                .setMessage(getString(R.string.parse_file_wait))
                                .setTitle(getString(R.string.info_tip))
                                .create();
                        pd.setCancelable(true);
                        pd.show();
                        pd.setSize(mContext);
                        break;
                    case 11:
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }
                        pd = new DialogWait2.Builder(mContext)
                                .setTitle(getString(R.string.version_checking))
                                .setMessage(showInfo)
                                .create();
                        // Dismissing this dialog, by the user or by pd.cancel in messages 12 or
                        // 80, runs this listener. Setting isStop there stops the timer from
                        // probing the device any further.
                        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                isStop = true;
                            }
                        });
                        pd.setCancelable(true);
                        pd.show();
                        pd.setSize(mContext);
                        break;
                    case 12:
                    case 80:
                        if (pd != null) {
                            pd.cancel();
                        }
                        // Message 12 carries the version-check verdict or a success text, and 80
                        // carries an exception text. Either one closes any open wait dialog and
                        // shows the message content in a dialog built by DialogUtils.
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 30:
                        // Message 30 is sent when a burn thread starts and 31 from its finally
                        // block, so the button stays disabled for the whole run, including early
                        // returns.
                        bt_start.setEnabled(false);
                        StyleUtils.changeButton(bt_start, 10);
                        break;
                    case 31:
                        bt_start.setEnabled(true);
                        StyleUtils.changeButton(bt_start, 11);
                        break;
                    case 41:
                        if (pd != null) {
                            pd.cancel();
                        }
                        // Sent when BurnModel.checkFile returns a non-empty text, after the
                        // matching fdt_mot row has been flagged. The FLAG preferences get mot_down
                        // true and an empty mot_time, and confirming the alert opens
                        // LoginActivity; the negative action does nothing.
                        SharedPreferences pref = getSharedPreferences("FLAG",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        LogModel.d("YT**BurnH8Activity", "mot_down:true");
                        editor.putBoolean("mot_down", true);
                        editor.putString("mot_time", "");
                        editor.apply();
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null,
                                new CustomDialog.CustomClickListener() {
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
                }
            } catch (Exception e) {
                // An exception from a view or dialog call is logged instead of leaving
                // handleMessage.
                LogModel.printEx("YT**BurnH8Activity", e);
            }
        }
    };

    /**
     * Binds the views and fixes the handshake bar at a maximum of 100; the burn maximum is set per
     * file in DownLoadPro. It then starts the timer and reads the intent through initData. A
     * failure in initData is only logged and leaves the screen without file or step text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_burn);
        ((TextView) findViewById(R.id.tv_title)).setText("H8");
        tv_info = findViewById(R.id.tv_info);
        tv_filepath = findViewById(R.id.tv_filepath);
        tv_handshake = findViewById(R.id.tv_handshake);
        tv_burn = findViewById(R.id.tv_burn);
        tv_warn = findViewById(R.id.tv_warn);
        bt_start = findViewById(R.id.bt_start);
        StyleUtils.changeButton(bt_start, 11);
        bt_start.setOnClickListener(this);
        pb_handshake = findViewById(R.id.pb_handshake);
        pb_handshake.setMax(100);
        pb_handshake.setProgress(0);
        pb_burn = findViewById(R.id.pb_burn);
        pb_burn.setProgress(0);
        try {
            initData();
        } catch (Exception e) {
            LogModel.printEx("YT**BurnH8Activity", e);
        }
    }

    /**
     * Starting the timer before the intent is read does nothing yet, because isStop stays true
     * until a burn succeeds. MPU/U30 and MPUA/U8 get both a step text and a dialog message from
     * FdtInfo. CIP/U5 gets a step text with showInfo "null", and any other chip keeps both values
     * as "null".
     */
    private void initData() {
        timer = new Timer();
        timer.schedule(timerTask, 1000, 1000);
        Intent intent = getIntent();
        if (intent != null) {
            mfg = intent.getStringExtra("mfg");
            version_code = intent.getStringExtra("version_code");
            mot_name = intent.getStringExtra("mot_name");
            if (version_code != null) {
                // The expected version is shown where the file path would be; it is also the value
                // checkVersion compares against.
                tv_filepath.setText(version_code);
            }
            chip_name = intent.getStringExtra("chip_name");
            String step = "null";
            // spec is looked up for mfg and passed to FdtInfo together with a fixed per-chip code.
            // The step text is rendered through HtmlModel into tv_info, and the show text becomes
            // the version-check dialog message.
            String spec = Y15Db.get189(mContext, mfg);
            if ("MPU/U30".equals(chip_name)) {
                step = FdtInfo.getStep(11, spec);
                showInfo = FdtInfo.getShow(11, spec);
            } else if ("MPUA/U8".equals(chip_name)) {
                step = FdtInfo.getStep(14, spec);
                showInfo = FdtInfo.getShow(14, spec);
            } else if ("CIP/U5".equals(chip_name)) {
                step = FdtInfo.getStep(17, spec);
                showInfo = "null";
            } else {
                showInfo = "null";
            }
            if (!TextUtils.isEmpty(step)) {
                tv_info.setText(HtmlModel.getString(step));
            }
        }
    }

    /**
     * Logs the click and clears the last warning, then does the port lookup on a new thread. An
     * already connected port is switched with change(192) and the burn starts. Otherwise
     * findSerialPort runs: a USB port burns right away, and any other result opens
     * DeviceListActivity with request code 1, whose OK result reaches DownLoadPro through
     * onActivityResult.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bt_start) {
            RecordLog.record(mContext, new RecordLog("BurnH8A", bt_start.getText().toString(), mfg));
            tv_warn.setText("");
            new Thread() {
                @Override
                public void run() {
                    try {
                        SerialModel serialModel = new SerialModel(BurnH8Activity.this);
                        ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                        if (mISerialPort != null
                                && mISerialPort.getConnectionStatus()) {
                            serialModel.change(192);
                            DownLoadPro();
                        } else {
                            serialModel.findSerialPort(192, false, handler);
                            mISerialPort = MyApplication.getInstance().getSerialPort();
                            if (mISerialPort instanceof UsbSerialPort) {
                                DownLoadPro();
                            } else {
                                Intent intent = DeviceListActivity.initIntent(mContext, 192);
                                startActivityForResult(intent, 1);
                            }
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**BurnH8Activity", e);
                        // Any port-lookup exception is logged and shown through message 80, which
                        // also closes any open wait dialog.
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    }
                }
            }.start();
        }
    }

    /**
     * Probe run by the timer before checkVersion. Returning normally moves the timer on to
     * checkVersion, while an exception keeps isCheck false so the next tick probes again. MPU/U30
     * and MPUA/U8 switch the port mode, wait briefly and read from the chip, and MPUA/U8 also
     * stores the number it reads as the application's mfg base.
     */
    private void checkChip() throws Exception {
        getSharedPreferences("FDT", Context.MODE_PRIVATE).getString("address", "");
        if ("MPU/U30".equals(chip_name)) {
            new SerialModel(this).change(9);
            Thread.sleep(100);
            EntModel.getSUB();
        } else if ("MPUA/U8".equals(chip_name)) {
            new SerialModel(this).change(15);
            Thread.sleep(100);
            Y15RW.initContent(false);
            Thread.sleep(10);
            String mfg = Y15Model.getNumY15();
            MyApplication.getInstance().setMfgBase(mfg);
        } else {
            // Chips other than MPU/U30 and MPUA/U8 have no version read-back. isStop ends the
            // timer checks, the same bundle checkVersion would save is saved through VersionModel,
            // and message 12 reports success using the start button text.
            isStop = true;
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("version_code", version_code);
            bundle.putString("chip_name", chip_name);
            VersionModel.changeVersionData(this, bundle);
            handler.sendMessage(handler.obtainMessage(12, bt_start.getText().toString() + getString(R.string.successful)));
        }
    }

    /**
     * Waits ten seconds on the timer thread first; because scheduling is fixed-delay, no other
     * tick runs until this method returns. Up to three read attempts are made, and the loop stops
     * at the first attempt that throws nothing; a failed attempt is logged and retried at once.
     */
    private void checkVersion() throws Exception {
        Thread.sleep(10_000);
        for (int count = 0; count < 3; count++) {
            try {
                // The raw value from getSUB is looked up in icver_dn by pda_icver_r and replaced
                // by that row's trimmed pda_icver_p; with no matching row the raw value is
                // compared as it is. The cursor and the link are closed in finally even when the
                // query throws.
                if ("MPU/U30".equals(chip_name)) {
                    version_read = EntModel.getSUB();
                    SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
                    Cursor cr = null;
                    try {
                        String sel = "select * from icver_dn where pda_icver_r = ?";
                        cr = dnDb.rawQuery(sel,
                                new String[]{version_read});
                        if (cr.moveToFirst()) {
                            version_read = cr.getString(cr.getColumnIndex("pda_icver_p")).trim();
                        }
                    } finally {
                        if (cr != null) {
                            cr.close();
                        }
                        MyDBHelper.getDBHelper(this).closeLink();
                    }
                } else if ("MPUA/U8".equals(chip_name)) {
                    // Re-initialises Y15RW, refreshes the application's mfg base with the number
                    // just read, and takes the version from the name field of getU8(true). The
                    // local mfg here shadows the field that goes into the bundle below.
                    Y15RW.initContent(false);
                    Thread.sleep(10);
                    String mfg = Y15Model.getNumY15();
                    MyApplication.getInstance().setMfgBase(mfg);
                    version_read = Y15Model.getU8(true).getString("name");
                }
                // Reached only when the chosen branch ran without an exception; for a chip
                // matching neither branch, version_read is left unchanged.
                break;
            } catch (Exception e) {
                LogModel.printEx("YT**BurnH8Activity", e);
            }
        }
        Thread.sleep(100);
        // Set before the verdict so the timer makes no further checks; another successful burn is
        // needed to restart them.
        isStop = true;
        // A match saves the version through VersionModel, with MPUA/U8 first calling icVerY15, and
        // reports success. A mismatch shows the value read together with a retry text, so the user
        // can compare it with the expected version on screen.
        if (version_read.equals(version_code)) {
            if ("MPUA/U8".equals(chip_name)) {
                Y15Model.icVerY15(this);
            }
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("version_code", version_code);
            bundle.putString("chip_name", chip_name);
            VersionModel.changeVersionData(this, bundle);
            handler.sendMessage(handler.obtainMessage(12, bt_start.getText().toString() + getString(R.string.successful)));
        } else {
            handler.sendMessage(handler.obtainMessage(12,
                    getString(R.string.ver_read) + version_read + "\n \u8bf7\u91cd\u65b0\u70e7\u5f55"));
        }
    }

    /**
     * Request code 1 belongs to the DeviceListActivity started from onClick. Only an OK result
     * continues to DownLoadPro; a cancelled pick leaves the screen idle.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            DownLoadPro();
        }
    }

    /**
     * synchronized together with isRunning allows one burn at a time. Both onClick's thread and
     * onActivityResult can call this method, and a call during a running burn only shows the retry
     * toast. The worker runs the file check, decoding, handshake, Fire and LastCheck in that
     * order, and each failing stage rethrows with its own text for message 9 to show.
     */
    private synchronized void DownLoadPro() {
        if (isRunning) {
            runOnUiThread(() -> Toast.makeText(this, getString(R.string.retry_later),
                    Toast.LENGTH_SHORT).show());
            return;
        }
        isRunning = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    handler.sendMessage(handler.obtainMessage(30));
                    try {
                        // The file path is the app's file folder from PathModel plus mot_name as
                        // given. A non-empty text from checkFile means the file is not burned: its
                        // fdt_mot row is flagged Y, message 41 shows the text and the run ends.
                        // The finally block still clears isRunning and re-enables the button.
                        String mot_file = PathModel.getYtFiles(mContext) + mot_name;
                        encodeFile = new File(mot_file);
                        String info = BurnModel.checkFile(encodeFile, BurnH8Activity.this);
                        if (!TextUtils.isEmpty(info)) {
                            try {
                                SQLiteDatabase sql = DnHelper.getDBHelper(BurnH8Activity.this).openLink();
                                String up = "update fdt_mot set flag=? where mot_name=?";
                                sql.execSQL(up, new String[]{"Y", mot_name});
                            } finally {
                                DnHelper.getDBHelper(BurnH8Activity.this).closeLink();
                            }
                            handler.sendMessage(handler.obtainMessage(41, info));
                            return;
                        }
                        // Shows the parse dialog and waits two seconds before Revert. Revert must
                        // run before Fire so that addresses, counters, send prefixes and TRANS
                        // start from their initial values.
                        handler.sendMessage(handler.obtainMessage(10));
                        Thread.sleep(2000);
                        Revert();
                        Thread.sleep(100);
                        LogModel.i("YT**BurnH8Activity", "1");
                        // The file is read into one array sized by available(), handed to the
                        // native parser as bytes, and the resulting text is decoded by BurnModel
                        // into the line records that Fire walks.
                        FileInputStream fs = new FileInputStream(encodeFile);
                        int cnt = fs.available();
                        byte[] bytes = new byte[cnt];
                        fs.read(bytes);
                        String data = NativeHandler.parseMOT(BurnH8Activity.this, bytes);
                        LogModel.i("YT**BurnH8Activity", "2");
                        mpa = BurnModel.decode(data, BurnH8Activity.this);
                        LogModel.i("YT**BurnH8Activity", "3");
                        // Burn progress maximum derived from the decoded text length: 35000
                        // characters give 35000 / 350 + 15 = 115 steps. Message 3 fills the bar on
                        // success whatever count was reached.
                        pb_burn.setMax(mpa.length() / 350 + 15);
                        handler.sendMessage(handler.obtainMessage(4, ""));
                    } catch (Exception e) {
                        // Any failure in the file stage, including I/O or parse errors, is
                        // rewrapped with the file-error text and handled by the outer catch.
                        throw new Exception(e.toString() + getString(R.string.enter) + getString(R.string.file_error));
                    }

                    try {
                        // MPUA/U8 first sends a zero string through BurnModel.getAck and "55"
                        // through BurnModel.send. An E6 reply aborts the run with a mismatch
                        // message and the contact text. Both chip kinds then hand a fresh FDTRW to
                        // HandShake_H8, which receives the handler for its own messages; the last
                        // argument differs by chip.
                        if ("MPUA/U8".equals(chip_name)) {
                            BurnModel.getAck("00000000000000000000", "00");
                            handler.sendMessage(handler.obtainMessage(1, 5));
                            String send = BurnModel.send("55", 1);
                            if (send.equals("E6")) {
                                throw new Exception("PCB\u677f\u7a0b\u5f0f\u4e0d\u5339\u914d"
                                        + "\n" + YTConstants.PLEASE_CONTACT);
                            }
                            handler.sendMessage(handler.obtainMessage(1, 10));
                            i_handShake_write = new FDTRW();
                            HandShake_H8.HandShake(19200, handler, i_handShake_write, true);
                        } else {
                            i_handShake_write = new FDTRW();
                            HandShake_H8.HandShake(19200, handler, i_handShake_write, false);
                        }
                        // Fire sets TRANS false and returns at the first refused frame, so TRANS
                        // is tested after Fire and again after LastCheck. Only when both pass is
                        // the burn recorded with saveUpData and message 3 sent.
                        handler.sendMessage(handler.obtainMessage(6, ""));
                        Fire();
                        if (TRANS) {
                            LogModel.i("YT**BurnH8Activity", "009");
                            LastCheck();
                            if (TRANS) {
                                Bundle upBundle = new Bundle();
                                upBundle.putString("mfg", mfg);
                                upBundle.putString("chip_name", chip_name);
                                upBundle.putString("version_code", version_code);
                                BurnModel.saveUpData(mContext, upBundle);
                                LogModel.i("YT**BurnH8Activity", "up," + version_code);
                                handler.sendMessage(handler.obtainMessage(3, ""));
                            } else {
                                throw new Exception("last check error");
                            }
                        } else {
                            throw new Exception("fire error");
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**BurnH8Activity", e);
                        // Handshake and transfer failures are logged and rewrapped with the
                        // failure and reset-and-retry texts. The outer catch then sends message 9,
                        // which shows the text and calls Revert.
                        throw new Exception(e.toString() + getString(R.string.enter) + getString(R.string.fdt_failed) + getString(R.string.enter) + getString(R.string.reset_try_again));
                    }

                } catch (Exception e) {
                    LogModel.printEx("YT**BurnH8Activity", e);
                    handler.sendMessage(handler.obtainMessage(9, e.toString()));
                } finally {
                    // Runs on every path, including the early return after a failed file check, so
                    // a later click can start a new burn.
                    isRunning = false;
                    handler.sendMessage(handler.obtainMessage(31));
                }

            }
        }.start();
    }

    /**
     * Restores all of Fire's shared state to its start values and sets TRANS true, because the
     * transfer code itself only ever sets it false. It is called by the worker before decoding and
     * by the handler after a failure, and it hides the percent labels on the UI thread.
     */
    private void Revert() {
        TRANS = true;
        send1 = "500000";
        send2 = "5000";
        send3 = "50";
        count1 = 0;
        count2 = 0;
        count3 = 0;
        address1 = 0x00000;
        address2 = 0x02710;
        address3 = 0xf4240;
        jump = false;
        addressJump = false;
        S2 = false;
        S3 = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_burn.setVisibility(View.INVISIBLE);
                tv_handshake.setVisibility(View.INVISIBLE);
            }
        });
        mid_check = false;
        line = null;
        pb_handshake.setProgress(0);
        pb_burn.setProgress(0);
    }

    /**
     * Streams the decoded records in three passes over mpa: type-1 lines on the first pass, then
     * type-2, then type-3. Each type is therefore sent in full before the next, whatever their
     * order in the text. Each pass packs data bytes into 128-byte frames keyed by the frame start
     * address and fills holes with FF. The last partial frame is flushed through a lastline
     * helper, and the pass returns with TRANS false at the first frame or midcheck the device
     * refuses.
     */
    private void Fire() throws Exception {
        InputStreamReader isr = new InputStreamReader(
                new ByteArrayInputStream(mpa.getBytes()));
        read = new BufferedReader(isr);
        while ((line = read.readLine()) != null) {
            // Empty lines are skipped. The character at index 1 is the record type; the first pass
            // only notes that type-2 or type-3 lines exist, builds frames from type-1 lines and
            // ignores all other types.
            if (!line.equalsIgnoreCase("")) {
                if (!line.equalsIgnoreCase(null)) {
                    if (line.substring(1, 2).equalsIgnoreCase("2")) {
                        S2 = true;
                    } else if (line.substring(1, 2).equalsIgnoreCase("3")) {
                        S3 = true;
                    } else if (line.substring(1, 2).equalsIgnoreCase("1")) {
                        // Type-1 layout: chars 2-3 are the byte count, chars 4-7 the 16-bit
                        // address, data starts at char 8, and a checksum byte follows. The count
                        // covers the address and the checksum, so count - 3 is the number of data
                        // bytes; for example, count 0x13 gives 16 data bytes at chars 8 to 39.
                        int ssss = Integer.parseInt(line.substring(4, 8), 16);
                        if (address1 == ssss) {
                            address1 = Integer.parseInt(line.substring(4, 8), 16);
                            int count11 = Integer.parseInt(line.substring(2, 4), 16);
                            count11 = count11 - 3;
                            int count12 = 0;
                            for (int i = 0; i < count11; i++) {
                                if (count1 == 0) {
                                    // Opening a new frame: the start address is zero-padded to
                                    // four hex digits, so 0x2A0 is appended as "02A0" after the
                                    // "500000" prefix.
                                    if (Integer.toString(address1, 16).length() == 1) {
                                        send1 = send1 + "000"
                                                + Integer.toString(address1, 16).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toString(address1, 16).length() == 2) {
                                        send1 = send1 + "00"
                                                + Integer.toString(address1, 16).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toString(address1, 16).length() == 3) {
                                        send1 = send1 + "0"
                                                + Integer.toString(address1, 16).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toString(address1, 16).length() == 4) {
                                        send1 = send1 + Integer.toString(address1, 16).toUpperCase(Locale.getDefault());
                                    }
                                }
                                // count12 indexes the data byte within this line, while count1
                                // counts bytes across lines in the current frame; a line can
                                // therefore finish one frame and start the next.
                                int ii = count12 * 2 + 8;
                                send1 = send1 + line.substring(ii, ii + 2);
                                address1 = address1 + 1; // 地址不断累加
                                count1 = count1 + 1;
                                count12 = count12 + 1;
                                // 128 data bytes complete a frame. Its hex text is parsed pairwise
                                // into send_data: 3 prefix bytes, 2 address bytes and 128 data
                                // bytes make 133 bytes, and the checksum goes into byte 133.
                                if (count1 == 128) {
                                    // The first 133 bytes are summed as signed bytes and wrapped
                                    // into -128..127, then negated through (x ^ 0xff) + 1, so the
                                    // cast byte makes all 134 bytes sum to zero modulo 256.
                                    // Example: a sum of 0x1F5 wraps to -11, ((-11 ^ 0xff) + 1)
                                    // cast to byte is 11 = 0x0B, and 0xF5 + 0x0B = 0x100.
                                    int BCC = 0;
                                    for (int L = 0; L < (send1.length()) / 2; L++) {
                                        int start = L * 2;
                                        send_data[L] = (byte) (Integer.parseInt(send1.substring(start, start + 2), 16) & 0xff);
                                    }
                                    for (int L = 0; L < 133; L++) {
                                        BCC = BCC + send_data[L];
                                        if (BCC > 127) {
                                            BCC = BCC - 256;
                                        } else if (BCC < -128) {
                                            BCC = BCC + 256;
                                        }
                                    }
                                    if (BCC != -128) {
                                        BCC = ((BCC ^ 0xff) + 1);
                                    }
                                    send_data[133] = (byte) BCC;
                                    // getAck sends the frame and waits for a 06 reply. Success
                                    // counts one progress step and restores the prefix for the
                                    // next frame; failure closes the reader and ends Fire with
                                    // TRANS false.
                                    if (i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                        Message msg = handler.obtainMessage(2, "");
                                        handler.sendMessage(msg);
                                        send1 = "500000";
                                        count1 = 0;
                                    } else {
                                        read.close();
                                        TRANS = false;
                                        return;
                                    }
                                }
                            }
                        } else {
                            // The line's address differs from the expected one. With an empty
                            // frame the next frame simply starts at the new address, which
                            // addressJump marks.
                            if (count1 == 0) {
                                addressJump = true;
                            }
                            if (count1 != 0) {
                                // With a partly filled frame, the gap size decides. A gap that
                                // fits in the space left is padded with FF up to the new address:
                                // count1 40 at 0x1028 with the next line at 0x1030 adds 8 FF bytes
                                // and gives count1 48. Otherwise the rest of the frame is padded
                                // and sent. A gap exactly equal to the space left means the line
                                // starts the next frame, so no jump is flagged.
                                int cons = Math.abs(address1 - ssss);
                                if (cons < 128 - count1) {
                                    for (int m = 0; m < cons; m++) {
                                        send1 = send1 + "FF";
                                        count1 = count1 + 1;
                                        address1 = address1 + 1; // 地址不断累加
                                    }
                                } else {
                                    if (cons != 128 - count1) {
                                        addressJump = true;
                                        mid_check = true;
                                    }
                                    int cons1 = 128 - count1;
                                    for (int m = 0; m < cons1; m++) {
                                        send1 = send1 + "FF";
                                        count1 = count1 + 1;
                                        address1 = address1 + 1; // 地址不断累加
                                    }
                                    int BCC = 0;
                                    for (int L = 0; L < (send1.length()) / 2; L++) {
                                        int start = L * 2;
                                        send_data[L] = (byte) (Integer.parseInt(send1.substring(start, start + 2), 16) & 0xff);
                                    }
                                    for (int L = 0; L < 133; L++) {
                                        BCC = BCC + send_data[L];
                                        if (BCC > 127) {
                                            BCC = BCC - 256;
                                        } else if (BCC < -128) {
                                            BCC = BCC + 256;
                                        }
                                    }
                                    if (BCC != -128) {
                                        BCC = ((BCC ^ 0xff) + 1);
                                    }
                                    send_data[133] = (byte) BCC;
                                    if (i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                        Message msg = handler.obtainMessage(2, "");
                                        handler.sendMessage(msg);
                                        send1 = "500000";
                                        count1 = 0;
                                    } else {
                                        read.close();
                                        TRANS = false;
                                        return;
                                    }
                                }

                            }
                            if (TRANS) {
                                if (addressJump == true) {
                                    // Every jump must pass midcheck before the first frame at the
                                    // new address is built; a failed check closes the reader and
                                    // ends Fire.
                                    midcheck();
                                    if (TRANS == false) {
                                        read.close();
                                        return;
                                    }
                                    // A new frame at an address off a 128-byte boundary uses the
                                    // boundary below it as its header, with FF bytes up to the
                                    // address. 0x1234 gives header "1200" and 0x34 = 52 FF bytes;
                                    // 0x12A0 gives header "1280" and 0xA0 - 128 = 32 FF bytes.
                                    // With count1 then nonzero, the data loop below does not
                                    // append a second address.
                                    if (count1 == 0 && !line.substring(6, 8).equalsIgnoreCase("00") && !line.substring(6, 8).equalsIgnoreCase("80")) {
                                        if (Integer.parseInt(line.substring(6, 8), 16) > 128) {
                                            send1 = send1 + line.substring(4, 6) + "80";
                                            int gap = Integer.parseInt(line.substring(6, 8), 16) - 128;

                                            for (int b = 0; b < gap; b++) {
                                                send1 = send1 + "FF";
                                                count1++;
                                            }

                                        } else if (Integer.parseInt(line.substring(6, 8), 16) > 0
                                                && Integer.parseInt(line.substring(6, 8), 16) < 128) {
                                            send1 = send1 + line.substring(4, 6) + "00";

                                            int gap = Integer.parseInt(line.substring(6, 8), 16);

                                            for (int b = 0; b < gap; b++) {
                                                send1 = send1 + "FF";
                                                count1++;
                                            }
                                        }
                                    }
                                    // address1 is resynced to the line's address and the jump is
                                    // consumed before the line's data bytes are appended below.
                                    address1 = Integer.parseInt(line.substring(4, 8), 16);
                                    addressJump = false;

                                }
                                // Same packing as the contiguous case above: data bytes from char
                                // 8, the frame address added when count1 is 0, and a frame sent at
                                // each 128th byte.
                                int count11 = Integer.parseInt(line.substring(2, 4), 16);
                                count11 = count11 - 3;
                                int count12 = 0;
                                for (int i = 0; i < count11; i++) {
                                    if (count1 == 0) {

                                        if (Integer.toHexString(address1).length() == 1) {
                                            send1 = send1 + "000"
                                                    + Integer.toHexString(address1).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address1).length() == 2) {
                                            send1 = send1 + "00"
                                                    + Integer.toHexString(address1).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address1).length() == 3) {
                                            send1 = send1 + "0"
                                                    + Integer.toHexString(address1).toUpperCase(Locale.getDefault());
                                        } else if (Integer.toHexString(address1).length() == 4) {
                                            send1 = send1 + Integer.toHexString(address1).toUpperCase(Locale.getDefault());
                                        }
                                    }
                                    int ii = count12 * 2 + 8;
                                    send1 = send1 + line.substring(ii, ii + 2);
                                    address1 = address1 + 1; // 地址不断累加
                                    count1 = count1 + 1;
                                    count12 = count12 + 1;
                                    if (count1 == 128) {
                                        int BCC = 0;
                                        for (int L = 0; L < (send1.length()) / 2; L++) {
                                            int start = L * 2;
                                            send_data[L] = (byte) (Integer.parseInt(send1.substring(start, start + 2), 16) & 0xff);
                                        }
                                        for (int L = 0; L < 133; L++) {
                                            BCC = BCC + send_data[L];
                                            if (BCC > 127) {
                                                BCC = BCC - 256;
                                            } else if (BCC < -128) {
                                                BCC = BCC + 256;
                                            }
                                        }
                                        if (BCC != -128) {
                                            BCC = ((BCC ^ 0xff) + 1);
                                        }
                                        send_data[133] = (byte) BCC;
                                        if (i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                            Message msg2 = handler.obtainMessage(2, "");
                                            handler.sendMessage(msg2);
                                            send1 = "500000";
                                            count1 = 0;
                                        } else {
                                            read.close();
                                            TRANS = false;
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Flushes the partial last type-1 frame. The second and third passes run only when the
        // first pass saw those types and TRANS is still true.
        lastline1();
        if (TRANS) {
            read.close();
            if (S2) {
                if (TRANS) {
                    InputStreamReader isr1 = new InputStreamReader(
                            new ByteArrayInputStream(mpa.getBytes()));
                    read1 = new BufferedReader(isr1);
                    while ((line = read1.readLine()) != null) {
                        if (!line.equalsIgnoreCase("")) {
                            if (!line.equalsIgnoreCase(null)) {
                                if (line.substring(1, 2).equalsIgnoreCase("2")) {
                                    // Type-2 layout: 24-bit address at chars 4-9, data from char
                                    // 10, and count - 4 data bytes. The frame address is padded to
                                    // six hex digits after the "5000" prefix, so the frame again
                                    // holds 133 bytes before the checksum.
                                    int ssss = Integer.parseInt(line.substring(4, 10), 16);
                                    if (address2 == ssss) {
                                        address2 = Integer.parseInt(line.substring(4, 10), 16);
                                        int count21 = Integer.parseInt(line.substring(2, 4), 16);
                                        count21 = count21 - 4;
                                        int count22 = 0;
                                        for (int i = 0; i < count21; i++) {
                                            if (count2 == 0) {

                                                if (Integer.toHexString(address2).length() == 1) {
                                                    send2 = send2 + "00000"
                                                            + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                                } else if (Integer.toHexString(address2).length() == 2) {
                                                    send2 = send2 + "0000"
                                                            + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                                } else if (Integer.toHexString(address2).length() == 3) {
                                                    send2 = send2 + "000"
                                                            + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                                } else if (Integer.toHexString(address2).length() == 4) {
                                                    send2 = send2 + "00"
                                                            + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                                } else if (Integer.toHexString(address2).length() == 5) {
                                                    send2 = send2 + "0"
                                                            + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                                } else if (Integer.toHexString(address2).length() == 6) {
                                                    send2 = send2 + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                                }
                                            }
                                            int ii = count22 * 2 + 10;
                                            send2 = send2 + line.substring(ii, ii + 2);
                                            address2 = address2 + 1; // 地址不断累加
                                            count22 = count22 + 1;
                                            count2 = count2 + 1;
                                            if (count2 == 128) {
                                                int BCC = 0;
                                                for (int L = 0; L < (send2.length()) / 2; L++) {
                                                    int start = L * 2;
                                                    send_data[L] = (byte) (Integer.parseInt(send2.substring(start, start + 2), 16) & 0xff);
                                                }
                                                for (int L = 0; L < 133; L++) {
                                                    BCC = BCC + send_data[L];
                                                    if (BCC > 127) {
                                                        BCC = BCC - 256;
                                                    } else if (BCC < -128) {
                                                        BCC = BCC + 256;
                                                    }
                                                }
                                                if (BCC != -128) {
                                                    BCC = ((BCC ^ 0xff) + 1);
                                                }
                                                send_data[133] = (byte) BCC;
                                                // Unlike the other passes, full type-2 frames go
                                                // through sendH8, and its reply string is compared
                                                // with 06 here; any other reply closes read1 and
                                                // ends Fire with TRANS false.
                                                String recev = i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                                if (recev.equals("06")) {
                                                    Message msg3 = handler.obtainMessage(2, "");
                                                    handler.sendMessage(msg3);
                                                    send2 = "5000";
                                                    count2 = 0;
                                                } else {
                                                    read1.close();
                                                    TRANS = false;
                                                    return;
                                                }
                                            }
                                        }
                                    } else {
                                        // Gap handling matches the first pass, using count2 and
                                        // address2.
                                        if (count2 == 0) {
                                            addressJump = true;
                                        }
                                        if (count2 != 0) {
                                            int cons = Math.abs(address2 - ssss);
                                            if (cons < 128 - count2) {
                                                for (int m = 0; m < cons; m++) {
                                                    send2 = send2 + "FF";
                                                    count2++;
                                                    address2 = address2 + 1; // 地址不断累加
                                                }
                                            } else {
                                                if (cons != 128 - count2) {
                                                    addressJump = true;
                                                    mid_check = true;
                                                }
                                                int cons1 = 128 - count2;
                                                for (int m = 0; m < cons1; m++) {
                                                    send2 = send2 + "FF";
                                                    count2 = count2 + 1;
                                                    address2 = address2 + 1; // 地址不断累加
                                                }
                                                int BCC = 0;
                                                for (int L = 0; L < (send2.length()) / 2; L++) {
                                                    int start = L * 2;
                                                    send_data[L] = (byte) (Integer.parseInt(send2.substring(start, start + 2), 16) & 0xff);
                                                }
                                                for (int L = 0; L < 133; L++) {
                                                    BCC = BCC + send_data[L];
                                                    if (BCC > 127) {
                                                        BCC = BCC - 256;
                                                    } else if (BCC < -128) {
                                                        BCC = BCC + 256;
                                                    }
                                                }
                                                if (BCC != -128) {
                                                    BCC = ((BCC ^ 0xff) + 1);
                                                }
                                                send_data[133] = (byte) BCC;
                                                String recev = i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                                if (recev.equals("06")) {
                                                    Message msg3 = handler.obtainMessage(2, "");
                                                    handler.sendMessage(msg3);
                                                    send2 = "5000";
                                                    count2 = 0;
                                                } else {
                                                    read1.close();
                                                    TRANS = false;
                                                    return;
                                                }
                                            }
                                        }
                                        if (TRANS) {
                                            if (addressJump == true) {
                                                midcheck();
                                                if (TRANS == false) {
                                                    read1.close();
                                                    return;
                                                }
                                                // Boundary alignment as in the first pass: the upper
                                                // two address bytes come from chars 4-7 and the low
                                                // byte from chars 8-9, so 0x0123A0 gives header
                                                // "012380" and 32 FF bytes.
                                                if (count2 == 0 && !line.substring(8, 10).equalsIgnoreCase("00") && !line.substring(8, 10).equalsIgnoreCase("80")) {

                                                    if (Integer.parseInt(line.substring(8, 10), 16) > 128) {
                                                        send2 = send2 + line.substring(4, 8) + "80";

                                                        int gap = Integer.parseInt(line.substring(8, 10), 16) - 128;

                                                        for (int b = 0; b < gap; b++) {
                                                            send2 = send2 + "FF";
                                                            count2++;
                                                        }

                                                    } else if (Integer.parseInt(line.substring(8, 10), 16) > 0
                                                            && Integer.parseInt(line.substring(8, 10), 16) < 128) {
                                                        send2 = send2 + line.substring(4, 8) + "00";

                                                        int gap = Integer.parseInt(line.substring(8, 10), 16);

                                                        for (int b = 0; b < gap; b++) {
                                                            send2 = send2 + "FF";
                                                            count2++;
                                                        }
                                                    }
                                                }
                                                address2 = Integer.parseInt(line.substring(4, 10), 16);
                                                addressJump = false;

                                            }

                                            // Data bytes start at char 10, and the frame address
                                            // is appended when count2 is 0, as in the contiguous
                                            // branch.
                                            int count21 = Integer.parseInt(line.substring(2, 4), 16);
                                            count21 = count21 - 4;
                                            int count22 = 0;
                                            for (int i = 0; i < count21; i++) {
                                                if (count2 == 0) {

                                                    if (Integer.toHexString(address2).length() == 1) {
                                                        send2 = send2 + "00000"
                                                                + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                                    } else if (Integer.toHexString(address2).length() == 2) {
                                                        send2 = send2 + "0000"
                                                                + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                                    } else if (Integer.toHexString(address2).length() == 3) {
                                                        send2 = send2 + "000"
                                                                + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                                    } else if (Integer.toHexString(address2).length() == 4) {
                                                        send2 = send2 + "00"
                                                                + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                                    } else if (Integer.toHexString(address2).length() == 5) {
                                                        send2 = send2 + "0"
                                                                + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                                    } else if (Integer.toHexString(address2).length() == 6) {
                                                        send2 = send2 + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                                    }
                                                }
                                                int ii = count22 * 2 + 10;
                                                send2 = send2 + line.substring(ii, ii + 2);
                                                address2 = address2 + 1; // 地址不断累加
                                                count2 = count2 + 1;
                                                count22 = count22 + 1;
                                                if (count2 == 128) {
                                                    int BCC = 0;
                                                    for (int L = 0; L < (send2.length()) / 2; L++) {
                                                        int start = L * 2;
                                                        send_data[L] = (byte) (Integer.parseInt(send2.substring(start, start + 2), 16) & 0xff);
                                                    }
                                                    for (int L = 0; L < 133; L++) {
                                                        BCC = BCC + send_data[L];
                                                        if (BCC > 127) {
                                                            BCC = BCC - 256;
                                                        } else if (BCC < -128) {
                                                            BCC = BCC + 256;
                                                        }
                                                    }
                                                    if (BCC != -128) {
                                                        BCC = ((BCC ^ 0xff) + 1);
                                                    }
                                                    send_data[133] = (byte) BCC;
                                                    String recev = i_handShake_write.sendH8(send_data, send_data.length, 100, handler);
                                                    if (recev.equals("06")) {
                                                        Message msg3 = handler.obtainMessage(2, "");
                                                        handler.sendMessage(msg3);
                                                        send2 = "5000";
                                                        count2 = 0;
                                                    } else {
                                                        read1.close();
                                                        TRANS = false;
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Flushes the partial last type-2 frame. A refusal leaves TRANS false, and
                    // Fire returns without starting the type-3 pass.
                    lastline2();
                    if (TRANS) {
                        read1.close();
                    } else {

                        read1.close();
                        return;
                    }
                } else {
                    return;
                }
            }
            // The type-3 pass is reached only if the type-1 pass and any type-2 pass completed
            // with TRANS still true.
            if (S3) {
                if (TRANS) {
                    InputStreamReader isr3 = new InputStreamReader(new ByteArrayInputStream(mpa.getBytes()));
                    read3 = new BufferedReader(isr3);

                    while ((line = read3.readLine()) != null) {
                        if (!line.equalsIgnoreCase("")) {
                            if (!line.equalsIgnoreCase(null)) {
                                if (line.substring(1, 2).equalsIgnoreCase("3")) {
                                    // Type-3 layout: 32-bit address at chars 4-11, data from char
                                    // 12, and count - 5 data bytes. The address is padded to eight
                                    // hex digits after the "50" prefix.
                                    int ssss = Integer.parseInt(line.substring(4, 12), 16);
                                    if (address3 == ssss) {
                                        address3 = Integer.parseInt(line.substring(4, 12), 16);
                                        int count31 = Integer.parseInt(line.substring(2, 4), 16);
                                        count31 = count31 - 5;
                                        int count32 = 0;
                                        for (int i = 0; i < count31; i++) {
                                            if (count3 == 0) {

                                                if (Integer.toHexString(address3).length() == 1) {
                                                    send3 = send3 + "0000000"
                                                            + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                } else if (Integer.toHexString(address3).length() == 2) {
                                                    send3 = send3 + "000000"
                                                            + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                } else if (Integer.toHexString(address3).length() == 3) {
                                                    send3 = send3 + "00000"
                                                            + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                } else if (Integer.toHexString(address3).length() == 4) {
                                                    send3 = send3 + "0000"
                                                            + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                } else if (Integer.toHexString(address3).length() == 5) {
                                                    send3 = send3 + "000"
                                                            + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                } else if (Integer.toHexString(address3).length() == 6) {
                                                    send3 = send3 + "00"
                                                            + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                } else if (Integer.toHexString(address3).length() == 7) {
                                                    send3 = send3 + "0"
                                                            + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                } else if (Integer.toHexString(address3).length() == 8) {
                                                    send3 = send3 + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                }
                                            }
                                            int ii = count32 * 2 + 12;
                                            send3 = send3 + line.substring(ii, ii + 2);
                                            address3 = address3 + 1; // 地址不断累加
                                            count32 = count32 + 1;
                                            count3 = count3 + 1;
                                            if (count3 == 128) {
                                                int BCC = 0;
                                                for (int L = 0; L < (send3.length()) / 2; L++) {
                                                    int start = L * 2;
                                                    send_data[L] = (byte) (Integer.parseInt(send3.substring(start, start + 2), 16) & 0xff);
                                                }
                                                for (int L = 0; L < 133; L++) {
                                                    BCC = BCC + send_data[L];
                                                    if (BCC > 127) {
                                                        BCC = BCC - 256;
                                                    } else if (BCC < -128) {
                                                        BCC = BCC + 256;
                                                    }
                                                }
                                                if (BCC != -128) {
                                                    BCC = ((BCC ^ 0xff) + 1);
                                                }
                                                send_data[133] = (byte) BCC;
                                                if (i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                                    Message msg4 = handler.obtainMessage(2, "");
                                                    handler.sendMessage(msg4);
                                                    send3 = "50";
                                                    count3 = 0;
                                                } else {
                                                    read3.close();
                                                    TRANS = false;
                                                    return;
                                                }
                                            }
                                        }
                                    } else {
                                        // Gap handling matches the first pass, using count3 and
                                        // address3.
                                        if (count3 == 0) {
                                            addressJump = true;
                                        }
                                        if (count3 != 0) {
                                            int cons = Math.abs(address3 - ssss);
                                            if (cons < 128 - count3) {
                                                for (int m = 0; m < cons; m++) {
                                                    send3 = send3 + "FF";
                                                    count3++;
                                                    address3 = address3 + 1; // 地址不断累加
                                                }
                                            } else {
                                                if (cons != 128 - count3) {
                                                    addressJump = true;
                                                    mid_check = true;
                                                }
                                                int cons1 = 128 - count3;
                                                for (int m = 0; m < cons1; m++) {
                                                    send3 = send3 + "FF";
                                                    count3 = count3 + 1;
                                                    address3 = address3 + 1; // 地址不断累加
                                                }
                                                int BCC = 0;
                                                for (int L = 0; L < (send3.length()) / 2; L++) {
                                                    int start = L * 2;
                                                    send_data[L] = (byte) (Integer.parseInt(send3.substring(start, start + 2), 16) & 0xff);
                                                }
                                                for (int L = 0; L < 133; L++) {
                                                    BCC = BCC + send_data[L];
                                                    if (BCC > 127) {
                                                        BCC = BCC - 256;
                                                    } else if (BCC < -128) {
                                                        BCC = BCC + 256;
                                                    }
                                                }
                                                if (BCC != -128) {
                                                    BCC = ((BCC ^ 0xff) + 1);
                                                }
                                                send_data[133] = (byte) BCC;
                                                if (i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                                    Message msg = handler.obtainMessage(2, "");
                                                    handler.sendMessage(msg);
                                                    send3 = "50";
                                                    count3 = 0;
                                                } else {

                                                    read3.close();
                                                    TRANS = false;
                                                    return;
                                                }
                                            }
                                        }
                                        if (TRANS) {
                                            if (addressJump == true) {
                                                midcheck();
                                                if (TRANS == false) {
                                                    read3.close();
                                                    return;
                                                }
                                                // Boundary alignment as in the first pass: the upper
                                                // three address bytes come from chars 4-9 and the
                                                // low byte from chars 10-11.
                                                if (count3 == 0 && !line.substring(10, 12).equalsIgnoreCase("00")
                                                        && !line.substring(10, 12).equalsIgnoreCase("80")) {

                                                    if (Integer.parseInt(line.substring(10, 12), 16) > 128) {
                                                        send3 = send3 + line.substring(4, 10) + "80";
                                                        int gap = Integer.parseInt(line.substring(10, 12), 16) - 128;

                                                        for (int b = 0; b < gap; b++) {
                                                            send3 = send3 + "FF";
                                                            count3++;
                                                        }

                                                    } else if (Integer.parseInt(line.substring(10, 12), 16) > 0
                                                            && Integer.parseInt(line.substring(10, 12), 16) < 128) {
                                                        send3 = send3 + line.substring(4, 10) + "00";

                                                        int gap = Integer.parseInt(line.substring(10, 12), 16);

                                                        for (int b = 0; b < gap; b++) {
                                                            send3 = send3 + "FF";
                                                            count3++;
                                                        }
                                                    }
                                                }
                                                address3 = Integer.parseInt(line.substring(4, 12), 16);
                                                addressJump = false;

                                            }
                                            // Data bytes start at char 12, and the frame address
                                            // is appended when count3 is 0, as in the contiguous
                                            // branch.
                                            int count31 = Integer.parseInt(line.substring(2, 4), 16);
                                            count31 = count31 - 5;
                                            int count32 = 0;
                                            for (int i = 0; i < count31; i++) {
                                                if (count3 == 0) {
                                                    if (Integer.toHexString(address3).length() == 1) {
                                                        send3 = send3 + "0000000"
                                                                + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                    } else if (Integer.toHexString(address3).length() == 2) {
                                                        send3 = send3 + "000000"
                                                                + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                    } else if (Integer.toHexString(address3).length() == 3) {
                                                        send3 = send3 + "00000"
                                                                + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                    } else if (Integer.toHexString(address3).length() == 4) {
                                                        send3 = send3 + "0000"
                                                                + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                    } else if (Integer.toHexString(address3).length() == 5) {
                                                        send3 = send3 + "000"
                                                                + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                    } else if (Integer.toHexString(address3).length() == 6) {
                                                        send3 = send3 + "00"
                                                                + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                    } else if (Integer.toHexString(address3).length() == 7) {
                                                        send3 = send3 + "0"
                                                                + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                    } else if (Integer.toHexString(address3).length() == 8) {
                                                        send3 = send3 + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                                    }
                                                }
                                                int ii = count32 * 2 + 12;
                                                send3 = send3 + line.substring(ii, ii + 2);
                                                address3 = address3 + 1; // 地址不断累加
                                                count3 = count3 + 1;
                                                count32 = count32 + 1;
                                                if (count3 == 128) {
                                                    int BCC = 0;
                                                    for (int L = 0; L < (send3.length()) / 2; L++) {
                                                        int start = L * 2;
                                                        send_data[L] = (byte) (Integer.parseInt(send3.substring(start, start + 2), 16) & 0xff);
                                                    }
                                                    for (int L = 0; L < 133; L++) {
                                                        BCC = BCC + send_data[L];
                                                        if (BCC > 127) {
                                                            BCC = BCC - 256;
                                                        } else if (BCC < -128) {
                                                            BCC = BCC + 256;
                                                        }
                                                    }
                                                    if (BCC != -128) {
                                                        BCC = ((BCC ^ 0xff) + 1);
                                                    }
                                                    send_data[133] = (byte) BCC;
                                                    if (i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                                        Message msg5 = handler.obtainMessage(2, "");
                                                        handler.sendMessage(msg5);
                                                        send3 = "50";
                                                        count3 = 0;
                                                    } else {
                                                        read3.close();
                                                        TRANS = false;
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Flushes the partial last type-3 frame; Fire then returns and DownLoadPro
                    // reads the outcome from TRANS.
                    lastline3();
                    if (TRANS) {
                        read3.close();
                    } else {
                        read3.close();
                        return;
                    }
                } else {
                    return;
                }
            }
        } else {
            // The first-pass flush was refused, so the reader is closed and the run ends with
            // TRANS false.
            read.close();
            return;
        }

    }

    /**
     * Called once per address jump, before the first frame at the new address. Either of the two
     * accepted replies leaves TRANS unchanged; any other reply sets it false, and the caller
     * closes its reader and returns.
     */
    private void midcheck() throws IOException {
        String recev;
        byte[] mid = {0x4F};// 地址跳变时发送 0x4F，校验应答
        recev = i_handShake_write.sendH8(mid, mid.length, 100, handler);
        if (!recev.equals("5F0203009C")) {
            if (!recev.equals("5F0204009B")) {
                TRANS = false;
                return;
            }
        }
    }

    /**
     * An empty frame sends nothing but still counts one progress step, so the bar advances once
     * per pass. Otherwise the frame is padded with FF to 128 data bytes (count1 40 adds 88),
     * checksummed like a full frame and sent. count1 and send1 are left as they are, because
     * Revert restores them at the next run.
     */
    private void lastline1() throws Exception {
        if (count1 == 0) {
            Message msg = handler.obtainMessage(2, "");
            handler.sendMessage(msg);
        } else {
            if (count1 < 128) {
                for (int i = 0; i < 128 - count1; i++) {
                    send1 = send1 + "FF";
                }
            }
            int BCC = 0;
            for (int L = 0; L < (send1.length()) / 2; L++) {
                int start = L * 2;
                send_data[L] = (byte) (Integer.parseInt(send1.substring(start, start + 2), 16) & 0xff);
            }
            for (int L = 0; L < 133; L++) {
                BCC = BCC + send_data[L];
                if (BCC > 127) {
                    BCC = BCC - 256;
                } else if (BCC < -128) {
                    BCC = BCC + 256;
                }
            }
            if (BCC != -128) {
                BCC = ((BCC ^ 0xff) + 1);
            }
            send_data[133] = (byte) BCC;

            if (i_handShake_write.getAck(send_data, "06", 100, handler)) {
                Message msg5 = handler.obtainMessage(2, "");
                handler.sendMessage(msg5);
            } else {
                read.close();
                TRANS = false;
                return;
            }
        }
    }

    /**
     * Same flush as lastline1 for type-2 frames, but this one uses getAck while the full type-2
     * frames in Fire use sendH8.
     */
    private void lastline2() throws Exception {
        if (count2 == 0) {
            Message msg = handler.obtainMessage(2, "");
            handler.sendMessage(msg);
        } else {
            if (count2 < 128) {
                for (int i = 0; i < 128 - count2; i++) {
                    send2 = send2 + "FF";
                }
            }
            int BCC = 0;
            for (int L = 0; L < (send2.length()) / 2; L++) {
                int start = L * 2;
                send_data[L] = (byte) (Integer.parseInt(send2.substring(start, start + 2), 16) & 0xff);
            }
            for (int L = 0; L < 133; L++) {
                BCC = BCC + send_data[L];
                if (BCC > 127) {
                    BCC = BCC - 256;
                } else if (BCC < -128) {
                    BCC = BCC + 256;
                }
            }
            if (BCC != -128) {
                BCC = ((BCC ^ 0xff) + 1);
            }
            send_data[133] = (byte) BCC;
            if (i_handShake_write.getAck(send_data, "06", 100, handler)) {
                Message msg5 = handler.obtainMessage(2, "");
                handler.sendMessage(msg5);
            } else {
                read1.close();
                TRANS = false;
                return;
            }
        }
    }

    /**
     * Same flush as lastline1 for type-3 frames; a refusal closes read3 and leaves TRANS false.
     */
    private void lastline3() throws Exception {
        if (count3 == 0) {
            Message msg = handler.obtainMessage(2, "");
            handler.sendMessage(msg);
        } else {
            if (count3 < 128) {
                for (int i = 0; i < 128 - count3; i++) {
                    send3 = send3 + "FF";
                }
            }
            int BCC = 0;
            for (int L = 0; L < (send3.length()) / 2; L++) {
                int start = L * 2;
                send_data[L] = (byte) (Integer.parseInt(send3.substring(start, start + 2), 16) & 0xff);
            }
            for (int L = 0; L < 133; L++) {
                BCC = BCC + send_data[L];
                if (BCC > 127) {
                    BCC = BCC - 256;
                } else if (BCC < -128) {
                    BCC = BCC + 256;
                }
            }
            if (BCC != -128) {
                BCC = ((BCC ^ 0xff) + 1);
            }
            send_data[133] = (byte) BCC;
            if (i_handShake_write.getAck(send_data, "06", 100, handler)) {
                Message msg5 = handler.obtainMessage(2, "");
                handler.sendMessage(msg5);
            } else {
                read3.close();
                TRANS = false;
                return;
            }
        }
    }

    /**
     * Closing frame sent after all passes. Like the data frames it starts with 0x50, and its six
     * bytes sum to 0x500, a multiple of 256. An accepted reply counts one progress step; a refusal
     * sets TRANS false, which DownLoadPro turns into a failure.
     */
    private void LastCheck() throws Exception {
        byte[] lastcheck = {(byte) 0x50, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xB4};
        if (i_handShake_write.getAck(lastcheck, "06", 100, handler)) {
            Message msg5 = handler.obtainMessage(2, "");
            handler.sendMessage(msg5);
        } else {
            TRANS = false;
        }
    }

    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always shows the hint.
     */
    private long mExitTime = 0;

    /**
     * Back must be pressed twice within two seconds to finish: presses 1.5 s apart close the
     * Activity, while presses 3 s apart just show the hint again. Other keys get the default
     * handling.
     */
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

    /**
     * Stops the timer checks and cancels the timer so that no further ticks talk to the port.
     * Messages posted later by a running burn thread are dropped by the handler's isFinishing
     * check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
