/*
 * Programs a board from an S-record file over a serial link, then reads the chip's version back to
 * confirm the result. A start click finds or asks for a serial port and calls DownLoadPro, which
 * works on a worker thread: it checks and decodes the file, runs the handshake at 19200, streams
 * the image with Fire in 134-byte checksummed frames (S1 records, then S2, then S3) and ends with
 * the LastCheck frame. Every step reports to handler through numbered messages, and handler
 * updates the views and dialogs on the main thread. Message 3 arms the one-second timerTask, which
 * calls checkChip and then checkVersion, and compares the version read back with version_code. The
 * transfer keeps its position in shared fields that Revert resets, and isRunning lets only one
 * transfer run at a time.
 */
package zaltafen.yt.fdt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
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
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.fdt.handshake.HandShake_SH;
import zaltafen.yt.fdt.handshake.I_HandShake_Write;
import zaltafen.yt.fdt.model.BurnModel;
import zaltafen.yt.model.VersionModel;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.LoginActivity;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.ytpmdr.model.DrModel;

/**
 * The field initializers for timerTask and handler run when the activity is constructed. Both
 * therefore exist before onCreate schedules the timer and before any worker thread posts a
 * message.
 */
public class BurnSH7132Activity extends LocalActivity implements View.OnClickListener {

    private final String TAG = "YT**BurnSH7132Activity";
    /**
     * Board position taken from the intent. The four recognised values choose the FdtInfo index,
     * the query in checkChip and the read-back path in checkVersion. initData replaces any other
     * value with the literal string "null".
     */
    private String chip_name;

    private TextView tv_filepath, tv_info, tv_handshake, tv_burn, tv_warn;
    /**
     * Text for the version-check dialog of message 11. initData fills it from FdtInfo.getShow, or
     * with "null" for an unrecognised board.
     */
    private String showInfo;
    private ProgressBar pb_handshake, pb_burn;
    private Button bt_start;
    private ImageView iv_pcb;

    /**
     * Frame writer shared by Fire, lastline1-3 and LastCheck. DownLoadPro creates a new FDTRW for
     * every transfer just before the handshake.
     */
    private I_HandShake_Write i_handShake_write;
    /**
     * Expected version from the intent. It is shown in the file label, compared with version_read
     * after the burn, and stored with the upload data and version data.
     */
    private String version_code;
    private String mfg;
    private DialogWait2 pd;
    /**
     * Last version string read from the chip. It starts as "null", and each successful read in
     * checkVersion overwrites it.
     */
    private String version_read = "null";
    /**
     * While this is true the timer task does nothing. Message 3 clears it to start the post-burn
     * check. checkVersion, the unknown-board branch of checkChip and onDestroy set it again.
     */
    private boolean isStop = true;
    /**
     * Chooses the timer step: false runs checkChip and true runs checkVersion. It becomes true
     * only after checkChip returns without throwing, and message 3 resets it to false.
     */
    private boolean isCheck;
    /**
     * Set under the DownLoadPro lock before the worker starts, and cleared in the worker's finally
     * block. It is volatile, so a later call from another thread sees the reset.
     */
    private volatile boolean isRunning = false;
    private Timer timer;
    /**
     * Image file under the app's file folder, named by mot_name. BurnModel.checkFile checks it
     * before its bytes are read.
     */
    private File encodeFile;
    private String mot_name;
    // 待刷机数据
    private String decodeData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // View and intent setup share one try block, so a failure in either one is only logged and
        // the screen still opens.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_burn);
        try {
            initView();
            initData();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    private void initView() {

        ((TextView) findViewById(R.id.tv_title)).setText("SH7132");

        tv_info = findViewById(R.id.tv_info);
        tv_filepath = findViewById(R.id.tv_filepath);
        tv_handshake = findViewById(R.id.tv_handshake);
        tv_burn = findViewById(R.id.tv_burn);
        tv_warn = findViewById(R.id.tv_warn);
        bt_start = findViewById(R.id.bt_start);
        StyleUtils.changeButton(bt_start, 11);
        bt_start.setOnClickListener(this);

        pb_handshake = findViewById(R.id.pb_handshake);
        // Message 1 measures arg1 against this maximum of 15, so arg1 = 6 shows 40%.
        pb_handshake.setMax(15);
        pb_handshake.setProgress(0);
        pb_burn = findViewById(R.id.pb_burn);
        pb_burn.setProgress(0);

        iv_pcb = findViewById(R.id.iv_pcb);
        // Tapping the board picture zooms it to twice its size around its centre for one second.
        // Because fill-after is false, the picture returns to normal size afterwards.
        iv_pcb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Animation animation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                //设置控件显示的时间
                animation.setDuration(1000);
                //是否保留动画效果
                animation.setFillAfter(false);
                iv_pcb.startAnimation(animation);
            }
        });
    }

    private void initData() {
        // The timer starts when the screen opens and checks isStop every second, but it does real
        // work only after a burn sends message 3. java.util.Timer runs its tasks one after another
        // on a single thread, so a long checkVersion delays the later ticks.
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
            chip_name = intent.getStringExtra("chip_name");
            // The model string is looked up from mfg, and FdtInfo uses it together with the board
            // index to pick the step and dialog texts.
            String model = Y15Db.get189(mContext, mfg);

            String ss = "null";
            // Each recognised board uses one FdtInfo index (12, 13, 15 or 18) for both the step
            // text and the dialog text. The two DR boards also show their board picture.
            if ("MPU/U36".equals(chip_name)) {
                ss = FdtInfo.getStep(12, model);
                showInfo = FdtInfo.getShow(12, model);

            } else if ("MPUA/U40".equals(chip_name)) {
                ss = FdtInfo.getStep(13, model);
                showInfo = FdtInfo.getShow(13, model);

            } else if ("XDR/U1".equals(chip_name)) {
                ss = FdtInfo.getStep(15, model);
                showInfo = FdtInfo.getShow(15, model);
                iv_pcb.setVisibility(View.VISIBLE);
                iv_pcb.setImageResource(R.drawable.xdr);

            } else if ("SDR/U18".equals(chip_name)) {
                ss = FdtInfo.getStep(18, model);
                showInfo = FdtInfo.getShow(18, model);
                iv_pcb.setVisibility(View.VISIBLE);
                iv_pcb.setImageResource(R.drawable.sdr);

            } else {
                // For an unknown board, chip_name becomes the literal "null". checkChip's default
                // branch then reports success straight away, without any read-back.
                ss = "null";
                showInfo = "null";
                chip_name = "null";
            }
            // Only an empty or null step text is skipped. The "null" placeholder is not empty, so
            // it still goes through HtmlModel.
            if (!TextUtils.isEmpty(ss)) {
                tv_info.setText(HtmlModel.getString(ss));
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // The port search and the start of the transfer run on a new thread. Their results come
        // back through handler as messages, for example message 80 for an exception.
        if (view.getId() == R.id.bt_start) {
            //record log
            RecordLog.record(mContext, new RecordLog("BurnSH7132A", bt_start.getText().toString(), mfg));

            // Clears the previous warning or read version before a new attempt.
            tv_warn.setText("");
            new Thread() {
                @Override
                public void run() {
                    try {
                        ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                        SerialModel serialModel = new SerialModel(BurnSH7132Activity.this);
                        // A connected port goes straight to DownLoadPro. Otherwise a search runs
                        // first, and the port is read again afterwards, because the search may
                        // have replaced it.
                        if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                            LogModel.i(TAG, "02");
                            serialModel.change(192);
                            DownLoadPro();
                        } else {
                            LogModel.i(TAG, "03");
                            serialModel.findSerialPort(192, false, handler);
                            mISerialPort = MyApplication.getInstance().getSerialPort();
                            // Only a USB port found by the search starts the transfer here. Any
                            // other result opens the device list, and onActivityResult continues
                            // with request code 1.
                            if (mISerialPort instanceof UsbSerialPort) {
                                DownLoadPro();
                            } else {
                                Intent intent = DeviceListActivity.initIntent(mContext, 192);
                                startActivityForResult(intent, 1);
                            }
                        }
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                        // Message 80 shows the exception text in a dialog, and the start button is
                        // not disabled at this point.
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    }
                }
            }.start();
        }
    }

    /**
     * First timer step after a burn: it opens a query to the board to show that the chip answers.
     * Any exception leaves isCheck false, so the next tick one second later tries again. The
     * values returned by the queries are not kept here.
     */
    private void checkChip() throws Exception {
        switch (chip_name) {
            case "MPU/U36": {
                SerialModel serialModel = new SerialModel(BurnSH7132Activity.this);
                // Each branch pauses 100 ms after SerialModel.change and before the first query.
                serialModel.change(9);
                Thread.sleep(100);
                EntModel.getDSP();
                break;
            }
            case "MPUA/U40": {
                SerialModel serialModel = new SerialModel(BurnSH7132Activity.this);
                serialModel.change(15);
                Thread.sleep(100);
                // The U40 board is queried through Y15RW and Y15Model, and the number read is
                // stored in the application as mfgBase for later use.
                Y15RW.initContent(false);
                Thread.sleep(10);
                String mfgBase = Y15Model.getNumY15();
                MyApplication.getInstance().setMfgBase(mfgBase);
                break;
            }
            // Both DR boards share a single query. checkVersion later tells them apart with
            // DrModel.isXDR.
            case "SDR/U18":
            case "XDR/U1": {
                SerialModel serialModel = new SerialModel(BurnSH7132Activity.this);
                serialModel.change(9);
                Thread.sleep(100);
                DrModel.getVersion();
                break;
            }
            // An unrecognised board is recorded as upgraded without a read-back. isStop is set so
            // the timer goes idle, and timerTask still sets isCheck to true after this returns.
            default:
                // 未定义的芯片就直接升级成功
                isStop = true;

                Bundle bundle = new Bundle();
                bundle.putString("mfg", mfg);
                bundle.putString("version_code", version_code);
                bundle.putString("chip_name", chip_name);
                VersionModel.changeVersionData(BurnSH7132Activity.this, bundle);
                handler.sendMessage(handler.obtainMessage(12,
                        bt_start.getText().toString() + getString(R.string.successful)));
                break;
        }
    }

    /**
     * Second timer step. It reads the version three times, maps raw codes to display names where a
     * table exists, and reports success or a mismatch with message 12. It also sets isStop, so it
     * runs once per burn.
     */
    private void checkVersion() throws Exception {
        // Waits 10 s before the first read. During that time the timer thread is blocked, so no
        // other tick runs.
        Thread.sleep(10000);
        int cnt = 0;
        // All three reads always run, with no early exit, and each one's exception is only logged.
        // version_read ends up holding the last value that was assigned successfully.
        do {
            try {
                switch (chip_name) {
                    case "MPU/U36":
                        // The raw reading is looked up in icver_dn. When a row has pda_icver_r
                        // equal to it, the trimmed pda_icver_p replaces it; for example, a row
                        // mapping "A1" to " V2 " turns "A1" into "V2". With no matching row, the
                        // raw value stays.
                        version_read = EntModel.getDSP();
                        // 查询
                        SQLiteDatabase dnDb1 = MyDBHelper.getDBHelper(BurnSH7132Activity.this).openLink();
                        Cursor cursor1 = null;
                        try {
                            cursor1 = dnDb1.rawQuery("select * from icver_dn where pda_icver_r = ?",
                                    new String[]{version_read});
                            if (cursor1.moveToFirst()) {
                                version_read = cursor1.getString(cursor1.getColumnIndex("pda_icver_p")).trim();
                            }
                        } finally {
                            // The cursor and the database link are both closed in finally, so a
                            // failed query still releases them before the next of the three
                            // attempts.
                            if(cursor1 != null) {
                                cursor1.close();
                            }
                            // 关闭数据库
                            MyDBHelper.getDBHelper(BurnSH7132Activity.this).closeLink();
                        }
                        break;
                    case "MPUA/U40":
                        // The U40 board reloads its content and mfgBase as checkChip does. The
                        // version is the "name" entry of the bundle returned by getU40.
                        Y15RW.initContent(false);
                        Thread.sleep(10);
                        String mfgBase = Y15Model.getNumY15();
                        MyApplication.getInstance().setMfgBase(mfgBase);
                        Bundle bundle = Y15Model.getU40(true);
                        version_read = bundle.getString("name");
                        break;
                    case "SDR/U18":
                    case "XDR/U1":
                        // An XDR board returns its version name directly. Other DR boards return a
                        // raw code that goes through the same icver_dn mapping as the MPU board.
                        if (DrModel.isXDR()) {
                            version_read = DrModel.getVersionName();
                        } else {
                            version_read = DrModel.getVersion();
                            // 查询
                            SQLiteDatabase dnDb = MyDBHelper.getDBHelper(BurnSH7132Activity.this).openLink();
                            Cursor cursor = null;
                            try {
                                cursor = dnDb.rawQuery("select * from icver_dn where pda_icver_r = ?",
                                        new String[]{version_read});
                                if (cursor.moveToFirst()) {
                                    version_read = cursor.getString(cursor.getColumnIndex("pda_icver_p")).trim();
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                                // 关闭数据库
                                MyDBHelper.getDBHelper(BurnSH7132Activity.this).closeLink();
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        } while (++cnt < 3);

        Thread.sleep(100);
        // Stops further timer work before the result is reported, so the check does not repeat.
        isStop = true;
        // An exact string match is required. A null reading would make equals throw, and timerTask
        // turns that into message 80.
        if (version_read.equals(version_code)) {
            // Only the U40 board runs the extra Y15Model step after a match.
            if ("MPUA/U40".equals(chip_name)) {
                Y15Model.icVerY15(this);
            }

            // Success is recorded with the same three values as in checkChip's default branch,
            // then shown as a dialog.
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("version_code", version_code);
            bundle.putString("chip_name", chip_name);
            VersionModel.changeVersionData(BurnSH7132Activity.this, bundle);
            handler.sendMessage(handler.obtainMessage(12,
                    bt_start.getText().toString() + getString(R.string.successful)));
        } else {
            // On a mismatch the dialog shows the value read, so the user can compare it with the
            // expected version.
            handler.sendMessage(handler.obtainMessage(12,
                    (getString(R.string.ver_read) + version_read + "\n 请重新烧录")));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the device list opened in onClick. Only RESULT_OK starts the
        // transfer; any other result leaves the screen as it was.
        switch (requestCode) {

            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    DownLoadPro();
                }
                break;
            default:
                break;
        }

    }


    /**
     * synchronized together with isRunning lets only one worker use the shared transfer fields. A
     * second call made while a transfer runs only shows a retry toast.
     */
    private synchronized void DownLoadPro() {
        if (isRunning) {
            runOnUiThread(() -> Toast.makeText(this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show());
        }
        else {
            // 线程开始标识
            isRunning = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Message 30 disables the start button. The finally block sends 31 on
                        // every exit, including the early return after a failed file check.
                        handler.sendMessage(handler.obtainMessage(30));
                        try {
                            // =============读取文件============================================================
                            String srcPath = PathModel.getYtFiles(mContext) + mot_name;
                            encodeFile = new File(srcPath);
                            // A non-empty message from checkFile means the file was rejected. The
                            // fdt_mot row for this file is flagged "Y" and message 41 tells the
                            // user before the worker returns.
                            String showMsg = BurnModel.checkFile(encodeFile, mContext);
                            if (!TextUtils.isEmpty(showMsg)) {
                                try {
                                    // SQLite数据库创建或打开
                                    SQLiteDatabase sql = DnHelper.getDBHelper(BurnSH7132Activity.this).openLink();
                                    String up = "update fdt_mot set flag=? where mot_name=?";
                                    sql.execSQL(up, new String[]{"Y", mot_name});
                                } finally {
                                    DnHelper.getDBHelper(BurnSH7132Activity.this).closeLink();
                                }

                                handler.sendMessage(handler.obtainMessage(41, showMsg));
                                return;
                            }
                            // Message 10 opens the parse dialog, and the worker then pauses 8 s
                            // before resetting state and reading the file.
                            handler.sendMessage(handler.obtainMessage(10));
                            Thread.sleep(8000);
                            // Resets the frame buffers, counters and progress bars left over from
                            // the previous run before decoding starts.
                            Revert();
                            Thread.sleep(100);
                            FileInputStream fs = new FileInputStream(encodeFile);
                            // The buffer is sized from available(), and the whole file is read in
                            // a single read call.
                            int cnt = fs.available();
                            byte[] bytes = new byte[cnt];
                            fs.read(bytes);
                            // The bytes pass through NativeHandler.parseMOT and BurnModel.decode.
                            // Fire expects the result to be newline-separated S-record text.
                            String data = NativeHandler.parseMOT(BurnSH7132Activity.this, bytes);
                            decodeData = BurnModel.decode(data, BurnSH7132Activity.this);

                            // One burn-progress step is allowed per 350 characters, plus 15. For
                            // example, 35,000 characters give a maximum of 115. Message 3 sets the
                            // bar to full at the end in any case.
                            pb_burn.setMax(decodeData.length() / 350 + 15);

                            Message msgWait = handler.obtainMessage(4, "");
                            handler.sendMessage(msgWait);

                        } catch (Exception e) {
                            // Adds the file-error text to any failure in the file stage. The outer
                            // catch turns it into message 9.
                            throw new Exception(e.toString() + getString(R.string.enter) + getString(R.string.file_error));
                        }
                        //======================握手、传输数据、完成后校验=========================================================
                        try {
                            i_handShake_write = new FDTRW();
                            // Message 6 is sent only after HandShake_SH returns. The handler
                            // passed in lets the handshake post its own messages.
                            HandShake_SH.HandShake(19200, handler, i_handShake_write);
                            handler.sendMessage(handler.obtainMessage(6, ""));
                            // Fire and LastCheck report a failed frame through TRANS, not by
                            // throwing. Each check here turns a false value into an exception, so
                            // every failure ends in message 9.
                            Fire();
                            if (TRANS) {
                                LastCheck();
                                if (TRANS) {
                                    Bundle upBundle = new Bundle();
                                    upBundle.putString("mfg", mfg);
                                    upBundle.putString("chip_name", chip_name);
                                    upBundle.putString("version_code", version_code);
                                    // The upload data is saved only after LastCheck has been
                                    // acknowledged.
                                    BurnModel.saveUpData(mContext, upBundle);
                                    LogModel.i(TAG, "up," + version_code);

                                    // Message 3 fills the bar and starts the timer's chip and
                                    // version check.
                                    Message msgWait = handler.obtainMessage(3, "");
                                    handler.sendMessage(msgWait);
                                } else {
                                    throw new Exception("last check error");
                                }

                            } else {
                                throw new Exception("fire error");
                            }

                        } catch (Exception e) {
                            LogModel.printEx(TAG, e);
                            // Adds the failure and reset-and-retry texts to the error that reaches
                            // message 9.
                            throw new Exception(e.toString() + getString(R.string.enter) + getString(R.string.fdt_failed) +
                                    getString(R.string.enter) + getString(R.string.reset_try_again));
                        }

                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                        // Message 9 shows the error and calls Revert on the main thread.
                        handler.sendMessage(handler.obtainMessage(9, e.toString()));
                    } finally {
                        LogModel.i(TAG, "finally");
                        isRunning = false;
                        handler.sendMessage(handler.obtainMessage(31));
                    }
                }
            }.start();
        }
    }

    /**
     * Next expected byte address for the S1, S2 and S3 passes. The start values act only as an
     * expected address before the first record: a first record elsewhere takes the jump path,
     * which reloads the address from that record.
     */
    int address1 = 0;
    int address2 = 10000;
    int address3 = 1000000;
    /**
     * Line readers for the three passes. Each pass closes its reader on every exit that follows a
     * failed send, and at its end.
     */
    BufferedReader read3;
    BufferedReader read1;
    BufferedReader read;
    /**
     * Number of data bytes in the frame being built for each pass, from 0 to 128. Reaching 128
     * sends the frame and resets the count to 0.
     */
    int count1 = 0;
    int count2 = 0;
    int count3 = 0;
    Boolean jump = false;
    /**
     * Marks that the next frame must start at a new address. The jump path then aligns the frame
     * start and reloads the address from the record.
     */
    Boolean addressJump = false;
    String line = null;
    /**
     * Hex prefixes of a frame. Adding 4, 6 or 8 address digits gives the same 5-byte header in
     * every pass, 0x50 followed by a four-byte address: "500000"+"1280" becomes 50 00 00 12 80.
     */
    String send1 = "500000";//S1
    String send2 = "5000";//S2
    String send3 = "50";//S3
    /**
     * Frame of 5 header bytes, 128 data bytes and 1 checksum byte at index 133. All passes and
     * lastline methods overwrite this single array in turn.
     */
    byte[] send_data = new byte[134];
    Boolean mid_check = false;
    /**
     * Transfer success flag. Revert sets it true, and any unacknowledged frame sets it false.
     */
    private boolean TRANS;

    /**
     * Called before each decode and again by messages 9 and 7. It does not clear send_data or the
     * readers, which are filled again before their next use.
     */
    private void Revert() {
        TRANS = true;
        address1 = 0;
        address2 = 10000;
        address3 = 1000000;
        count1 = 0;
        count2 = 0;
        count3 = 0;
        jump = false;
        addressJump = false;
        S2 = false;
        S3 = false;
        line = null;
        send1 = "500000";//S1
        send2 = "5000";//S2
        send3 = "50";//S3
        mid_check = false;
        TRANS = true;

        // Label visibility is changed on the UI thread because Revert is also called from the
        // worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_burn.setVisibility(View.INVISIBLE);
                tv_handshake.setVisibility(View.INVISIBLE);
            }
        });
        pb_handshake.setProgress(0);
        pb_burn.setProgress(0);
    }

    /**
     * Set by the S1 pass when it meets S2 or S3 records. They decide whether the later passes run
     * at all.
     */
    Boolean S2 = false;
    Boolean S3 = false;

    /**
     * Reads decodeData once for S1 records, then again for S2 and for S3. Each pass packs the
     * record data into 128-byte frames at aligned addresses, fills holes with 0xFF, and sends each
     * frame after computing its checksum. After any frame that is not acknowledged, the method
     * sets TRANS to false and returns.
     */
    private void Fire() throws Exception {
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(decodeData.getBytes()));
        read = new BufferedReader(isr);
        while ((line = read.readLine()) != null) {
            // Blank lines are skipped before the record type at index 1 is read.
            if (line.equalsIgnoreCase("") || line.equalsIgnoreCase(null)) {
                continue;
            }

            // Only type 1 is sent in this pass. Types 2 and 3 only set their flags, and other
            // types such as S0 or S9 match no branch and are ignored.
            if (line.substring(1, 2).equalsIgnoreCase("2")) {
                S2 = true;
            } else if (line.substring(1, 2).equalsIgnoreCase("3")) {
                S3 = true;
            } else if (line.substring(1, 2).equalsIgnoreCase("1")) {
                // An S1 record carries a 16-bit address in characters 4-7.
                int Ssss = Integer.parseInt(line.substring(4, 8), 16);
                // The record continues exactly where the last one ended, so its bytes are appended
                // to the current frame.
                if (address1 == Ssss) {
                    address1 = Integer.parseInt(line.substring(4, 8), 16);
                    // The count covers the address, the data and the record checksum, so 3 is
                    // subtracted: "S113..." gives 0x13 - 3 = 16 data bytes.
                    int count11 = Integer.parseInt(line.substring(2, 4), 16);
                    count11 = count11 - 3;
                    int ii1 = 0;
                    for (int i = 0; i < count11; i++) {
                        if (count1 == 0) {
                            // Each new frame first gets its start address, padded to four hex
                            // digits, so "a5" becomes "00A5".
                            if (Integer.toString(address1, 16).length() == 1) {
                                send1 += ("000" + Integer.toString(address1, 16).toUpperCase());
                            } else if (Integer.toString(address1, 16).length() == 2) {
                                send1 += ("00" + Integer.toString(address1, 16).toUpperCase());
                            } else if (Integer.toString(address1, 16).length() == 3) {
                                send1 += ("0" + Integer.toString(address1, 16).toUpperCase());
                            } else if (Integer.toString(address1, 16).length() == 4) {
                                send1 += (Integer.toString(address1, 16).toUpperCase());
                            }
                        }
                        // Data starts at character 8, two hex digits per byte, so byte i sits at 8
                        // + 2i.
                        int ii = ii1 * 2 + 8;
                        send1 += line.substring(ii, ii + 2);
                        address1 = address1 + 1;
                        count1 = count1 + 1;
                        ii1 += 1;
                        if (count1 == 128) {
                            int byteValue = 0;
                            // Turns the 266 hex chars of header and data into the first 133 bytes
                            // of send_data.
                            for (int L = 0; L < send1.length() / 2; L++) {
                                int start = L * 2;
                                byteValue = Integer.parseInt(send1.substring(start, start + 2), 16);
                                send_data[L] = (byte) (byteValue & 0xFF);
                            }
                            // The 133 bytes are added as signed values and wrapped into -128..127,
                            // then negated, so that all 134 bytes sum to 0 mod 256. For example,
                            // header 50 00 00 00 00 with 128 bytes of FF gives 80 - 128 = -48, and
                            // the checksum is 0x30.
                            int BCC = 0;
                            for (int L = 0; L < 133; L++) {
                                BCC = BCC + send_data[L];
                                if (BCC > 127) {
                                    BCC = BCC - 256;
                                } else if (BCC < -128) {
                                    BCC = BCC + 256;
                                }
                            }
                            // -128 is its own negation mod 256, so it is stored as it is.
                            if (BCC != -128) {
                                BCC = (BCC ^ 255) + 1;
                            }
                            send_data[133] = (byte) BCC;
                            // A frame that is not acknowledged stops the pass at once. DownLoadPro
                            // then sees TRANS false and reports the fire error.
                            if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                read.close();
                                TRANS = false;
                                return;
                            }
                            // Each acknowledged frame moves the burn bar by one step.
                            Message msg = handler.obtainMessage(2, "");
                            handler.sendMessage(msg);
                            // Resets to the bare prefix, so the next byte starts a new frame with
                            // a fresh address.
                            send1 = "500000";
                            count1 = 0;

                        }
                    }
                } else {
                    // The record does not follow on. With an empty frame, the new frame simply
                    // starts at the record's address through the jump path.
                    if (count1 == 0) {
                        addressJump = true;
                    }
                    if (count1 != 0) {
                        // The distance between the expected address and the record address decides
                        // whether to pad inside this frame or to close it.
                        int cons = address1 - Ssss;
                        cons = Math.abs(cons);
                        // A small gap is filled with 0xFF inside the current frame. For example,
                        // 16 bytes at 0x0000-0x000F followed by a record at 0x0020 adds 16 FF
                        // bytes and continues at count 32.
                        if (cons < 128 - count1) {
                            for (int m = 0; m < cons; m++) {
                                send1 += "FF";
                                count1 = count1 + 1;
                                address1 = address1 + 1;
                            }
                        } else {
                            // A gap that is larger than the frame's remaining space needs a new
                            // frame start. A gap that is exactly equal lets the next frame begin
                            // at the record's address with no jump.
                            if (cons != 128 - count1) {
                                addressJump = true;
                                mid_check = true;
                            }
                            // 补满当前数据块并发送
                            int cons1 = 128-count1;
                            for (int m = 0; m < cons1; m++) {
                                send1 += "FF";
                                count1 = count1 + 1;
                                address1 = address1 + 1;
                            }
                            int byteValue = 0;
                            for (int L = 0; L < send1.length() / 2; L++) {
                                int start = L * 2;
                                byteValue = Integer.parseInt(send1.substring(start, start + 2), 16);
                                send_data[L] = (byte) (byteValue & 0xFF);
                            }
                            int BCC = 0;
                            for (int L = 0; L < 133; L++) {
                                BCC = BCC + send_data[L];
                                if (BCC > 127) {
                                    BCC = BCC - 256;
                                } else if (BCC < -128) {
                                    BCC = BCC + 256;
                                }
                            }
                            if (BCC != -128) {
                                BCC = (BCC ^ 255) + 1;
                            }
                            send_data[133] = (byte) BCC;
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
                    // A failed send in the padding branch ends the pass here.
                    if (TRANS == false) {
                        return;
                    }
                    if (addressJump == true) {
                        if (TRANS != true) {
                            read.close();
                            return;
                        }

                        // A new frame must start on a 128-byte boundary. If the record's low
                        // address byte is neither 00 nor 80, the header uses the boundary below it
                        // and the bytes in between are filled with FF.
                        if (count1 == 0) {

                            if (!line.substring(6, 8)
                                    .equalsIgnoreCase("00")
                                    && !line.substring(6, 8)
                                    .equalsIgnoreCase("80")) {

                                // For example, a low byte of 0xA5 at 0x12A5 gives header 0x1280
                                // and 0xA5 - 128 = 37 FF bytes, so the data lands at offset 37.
                                if (Integer.parseInt(line.substring(6, 8), 16) > 128) {

                                    send1 += line.substring(4, 6)
                                            + "80";
                                    int gap = Integer.parseInt(
                                            line.substring(6, 8),
                                            16) - 128;
                                    for (int b = 0; b < gap; b++) {
                                        send1 += "FF";
                                        count1 = count1 + 1;
                                    }

                                } else if (Integer.parseInt(
                                        line.substring(6, 8),
                                        16) > 0
                                        && Integer.parseInt(
                                        line.substring(6, 8),
                                        16) < 128) {

                                    // A low byte from 01 to 7F aligns down to xx00 and pads that
                                    // many bytes: 0x1230 pads 48 FF bytes.
                                    send1 += line.substring(4, 6)
                                            + "00";
                                    int gap = Integer.parseInt(line.substring(6, 8), 16);

                                    for (int b = 0; b < gap; b++) {
                                        send1 += "FF";
                                        count1 = count1 + 1;
                                    }

                                }
                            }
                        }
                        // Continues from the record's own address. Because the header is already
                        // written when padding occurred, the data loop adds no second address.
                        address1 = Integer.parseInt(line.substring(4, 8),
                                16);
                        addressJump = false;
                    }
                    // The same packing as the contiguous case, now starting from the address just
                    // set.
                    int count11 = Integer.parseInt(line.substring(2, 4), 16);
                    count11 = count11 - 3;
                    int ii1 = 0;
                    for (int i = 0; i < count11; i++) {
                        if (count1 == 0) {

                            if (Integer.toHexString(address1).length() == 1) {
                                send1 += ("000" + Integer.toHexString(address1).toUpperCase());
                            } else if (Integer.toHexString(address1).length() == 2) {
                                send1 += ("00" + Integer.toHexString(address1).toUpperCase());
                            } else if (Integer.toHexString(address1).length() == 3) {
                                send1 += ("0" + Integer.toHexString(address1).toUpperCase());
                            } else if (Integer.toHexString(address1).length() == 4) {
                                send1 += (Integer.toHexString(address1).toUpperCase());
                            }

                        }
                        int ii = ii1 * 2 + 8;
                        send1 += line.substring(ii, ii + 2);
                        address1 = address1 + 1;
                        count1 = count1 + 1;
                        ii1 += 1;

                        if (count1 == 128) {
                            int byteValue = 0;
                            for (int L = 0; L < send1.length() / 2; L++) {
                                int start = L * 2;
                                byteValue = Integer.parseInt(send1.substring(start, start + 2), 16);
                                send_data[L] = (byte) (byteValue & 0xFF);
                            }
                            int BCC = 0;
                            for (int L = 0; L < 133; L++) {
                                BCC = BCC + send_data[L];
                                if (BCC > 127) {
                                    BCC = BCC - 256;
                                } else if (BCC < -128) {
                                    BCC = BCC + 256;
                                }
                            }
                            if (BCC != -128) {
                                BCC = (BCC ^ 255) + 1;
                            }
                            send_data[133] = (byte) BCC;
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


        // Sends the last partial S1 frame before any S2 data. That keeps the S1 and S2 frames from
        // mixing, since send_data is shared.
        lastline1();
        // A failed final S1 frame ends the transfer before any S2 or S3 data is sent.
        if (TRANS == false) {
            read.close();
            return;
        }
        read.close();
        // The S2 pass reads the whole text again with its own reader, counter and address, and
        // picks out only type-2 records.
        if (S2 == true) {

            if (TRANS == false) {
                return;
            }
            InputStreamReader isr1 = new InputStreamReader(
                    new ByteArrayInputStream(decodeData.getBytes()));
            read1 = new BufferedReader(isr1);

            while ((line = read1.readLine()) != null) {
                if (line.equalsIgnoreCase("")
                        || line.equalsIgnoreCase(null)) {
                    continue;
                }

                if (line.substring(1, 2).equalsIgnoreCase("2")) {
                    // An S2 record carries a 24-bit address in characters 4-9, and its data starts
                    // at character 10.
                    int Ssss = Integer.parseInt(line.substring(4, 10), 16);
                    if (address2 == Ssss) {
                        address2 = Integer.parseInt(line.substring(4, 10),
                                16);
                        int count21 = Integer.parseInt(line.substring(2, 4),
                                16);
                        // 4 is subtracted for 3 address bytes and 1 checksum byte: "S214..." gives
                        // 0x14 - 4 = 16 data bytes.
                        count21 = count21 - 4;
                        int ii1 = 0;
                        for (int i = 0; i < count21; i++) {
                            if (count2 == 0) {

                                // Padding to six hex digits after "5000" keeps the 5-byte header
                                // that the S1 pass also produces.
                                if (Integer.toHexString(address2).length() == 1) {
                                    send2 += ("00000" + Integer.toHexString(address2).toUpperCase());
                                } else if (Integer.toHexString(address2).length() == 2) {
                                    send2 += ("0000" + Integer.toHexString(address2).toUpperCase());
                                } else if (Integer.toHexString(address2).length() == 3) {
                                    send2 += ("000" + Integer.toHexString(address2).toUpperCase());
                                } else if (Integer.toHexString(address2).length() == 4) {
                                    send2 += ("00" + Integer.toHexString(address2).toUpperCase());
                                } else if (Integer.toHexString(address2).length() == 5) {
                                    send2 += ("0" + Integer.toHexString(address2).toUpperCase());
                                } else if (Integer.toHexString(address2).length() == 6) {
                                    send2 += (Integer.toHexString(address2).toUpperCase());
                                }

                            }
                            int ii = ii1 * 2 + 10;
                            send2 += line.substring(ii, ii + 2);
                            address2 = address2 + 1;
                            ii1 += 1;
                            count2 = count2 + 1;
                            if (count2 == 128) {
                                int byteValue = 0;
                                for (int L = 0; L < send2.length() / 2; L++) {
                                    int start = L * 2;
                                    byteValue = Integer.parseInt(
                                            send2.substring(start,
                                                    start + 2), 16);
                                    send_data[L] = (byte) (byteValue & 0xFF);
                                }
                                int BCC = 0;
                                for (int L = 0; L < 133; L++) {
                                    BCC = BCC + send_data[L];
                                    if (BCC > 127) {
                                        BCC = BCC - 256;
                                    } else if (BCC < -128) {
                                        BCC = BCC + 256;
                                    }
                                }
                                if (BCC != -128) {
                                    BCC = (BCC ^ 255) + 1;
                                }
                                send_data[133] = (byte) BCC;
                                if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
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
                        // The same gap rules as the S1 pass, applied to 24-bit addresses.
                        if (count2 == 0) {
                            addressJump = true;

                        }
                        if (count2 != 0) {
                            int cons = address2 - Ssss;
                            cons = Math.abs(cons);
                            if (cons < 128 - count2) {
                                for (int m = 0; m < (cons); m++) {
                                    send2 += "FF";
                                    count2 = count2 + 1;
                                    address2 = address2 + 1;
                                }
                            } else {
                                if (cons != 128 - count2) {
                                    addressJump = true;
                                    mid_check = true;
                                }
                                // 补满当前数据块并发送
                                int cons1 = 128-count2;
                                for (int m = 0; m < cons1; m++) {
                                    send2 += "FF";
                                    count2 = count2 + 1;
                                    address2 = address2 + 1;

                                }

                                int byteValue = 0;
                                for (int L = 0; L < send2.length() / 2; L++) {
                                    int start = L * 2;
                                    byteValue = Integer.parseInt(
                                            send2.substring(start,
                                                    start + 2), 16);
                                    send_data[L] = (byte) (byteValue & 0xFF);
                                }
                                int BCC = 0;
                                for (int L = 0; L < 133; L++) {
                                    BCC = BCC + send_data[L];
                                    if (BCC > 127) {
                                        BCC = BCC - 256;
                                    } else if (BCC < -128) {
                                        BCC = BCC + 256;
                                    }
                                }
                                if (BCC != -128) {
                                    BCC = (BCC ^ 255) + 1;
                                }
                                send_data[133] = (byte) BCC;
                                if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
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
                        if (TRANS == false) {
                            return;
                        }
                        if (addressJump == true) {
                            if (TRANS != true) {
                                read1.close();
                                return;
                            }

                            if (count2 == 0) {

                                // The low byte is at characters 8-9. The header reuses the upper
                                // two bytes from characters 4-7 followed by "80" or "00".
                                if (!line.substring(8, 10)
                                        .equalsIgnoreCase("00")
                                        && !line.substring(8, 10)
                                        .equalsIgnoreCase("80")) {

                                    if (Integer.parseInt(line.substring(8,
                                            10), 16) > 128) {

                                        send2 += (line.substring(4, 8) + "80");
                                        int gap = Integer.parseInt(
                                                line.substring(8, 10),
                                                16) - 128;
                                        for (int b = 0; b < gap; b++) {
                                            send2 += "FF";
                                            count2 = count2 + 1;
                                        }

                                    } else if (Integer.parseInt(line
                                            .substring(8, 10), 16) > 0
                                            && Integer.parseInt(line
                                            .substring(8, 10), 16) < 128) {
                                        send2 += (line.substring(4, 8) + "00");
                                        int gap = Integer.parseInt(
                                                line.substring(8, 10), 16);

                                        for (int b = 0; b < gap; b++) {
                                            send2 += "FF";
                                            count2 = count2 + 1;
                                        }

                                    }
                                }
                            }
                            address2 = Integer.parseInt(
                                    line.substring(4, 10), 16);
                            addressJump = false;
                        }
                        int count21 = Integer.parseInt(line.substring(2, 4),
                                16);
                        count21 = count21 - 4;
                        int ii1 = 0;
                        for (int i = 0; i < count21; i++) {
                            if (count2 == 0) {

                                if (Integer.toHexString(address2).length() == 1) {
                                    send2 += ("00000" + Integer.toHexString(address2).toUpperCase());
                                } else if (Integer.toHexString(address2).length() == 2) {
                                    send2 += ("0000" + Integer.toHexString(address2).toUpperCase());
                                } else if (Integer.toHexString(address2).length() == 3) {
                                    send2 += ("000" + Integer.toHexString(address2).toUpperCase());
                                } else if (Integer.toHexString(address2).length() == 4) {
                                    send2 += ("00" + Integer.toHexString(address2).toUpperCase());
                                } else if (Integer.toHexString(address2).length() == 5) {
                                    send2 += ("0" + Integer.toHexString(address2).toUpperCase());
                                } else if (Integer.toHexString(address2).length() == 6) {
                                    send2 += (Integer.toHexString(address2).toUpperCase());
                                }

                            }
                            int ii = ii1 * 2 + 10;
                            send2 += line.substring(ii, ii + 2);
                            address2 = address2 + 1;
                            count2 = count2 + 1;
                            ii1 += 1;

                            if (count2 == 128) {
                                int byteValue = 0;
                                for (int L = 0; L < send2.length() / 2; L++) {
                                    int start = L * 2;
                                    byteValue = Integer.parseInt(send2.substring(start, start + 2),
                                            16);
                                    send_data[L] = (byte) (byteValue & 0xFF);
                                }
                                int BCC = 0;
                                for (int L = 0; L < 133; L++) {
                                    BCC = BCC + send_data[L];
                                    if (BCC > 127) {
                                        BCC = BCC - 256;
                                    } else if (BCC < -128) {
                                        BCC = BCC + 256;
                                    }
                                }
                                if (BCC != -128) {
                                    BCC = (BCC ^ 255) + 1;
                                }
                                send_data[133] = (byte) BCC;
                                if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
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

            // Sends the partial S2 frame before the S3 pass reuses send_data.
            lastline2();
            if (TRANS == false) {
                read1.close();
                return;
            }
            read1.close();
        }

        // The S3 pass follows the same plan for type-3 records and runs only if the first pass saw
        // one.
        if (S3 == true) {

            if (TRANS == false) {
                return;
            }
            InputStreamReader isr3 = new InputStreamReader(
                    new ByteArrayInputStream(decodeData.getBytes()));
            read3 = new BufferedReader(isr3);

            while ((line = read3.readLine()) != null) {
                if (line.equalsIgnoreCase("")
                        || line.equalsIgnoreCase(null)) {
                    continue;
                }

                if (line.substring(1, 2).equalsIgnoreCase("3")) {
                    // An S3 record carries a 32-bit address in characters 4-11, and its data
                    // starts at character 12.
                    int Ssss = Integer.parseInt(line.substring(4, 12), 16);
                    if (address3 == Ssss) {
                        address3 = Integer.parseInt(line.substring(4, 12),
                                16);
                        int count31 = Integer.parseInt(line.substring(2, 4),
                                16);
                        // 5 is subtracted for 4 address bytes and 1 checksum byte: "S315..." gives
                        // 0x15 - 5 = 16 data bytes.
                        count31 = count31 - 5;
                        int ii1 = 0;
                        for (int i = 0; i < count31; i++) {
                            if (count3 == 0) {

                                // Eight hex digits after the one-byte prefix "50" again make a
                                // 5-byte header.
                                if (Integer.toHexString(address3).length() == 1) {
                                    send3 += ("0000000" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 2) {
                                    send3 += ("000000" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 3) {
                                    send3 += ("00000" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 4) {
                                    send3 += ("0000" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 5) {
                                    send3 += ("000" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 6) {
                                    send3 += ("00" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 7) {
                                    send3 += ("0" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 8) {
                                    send3 += (Integer.toHexString(address3).toUpperCase());
                                }
                            }
                            int ii = ii1 * 2 + 12;
                            send3 += line.substring(ii, ii + 2);
                            address3 = address3 + 1;
                            ii1 += 1;
                            count3 = count3 + 1;
                            if (count3 == 128) {
                                int byteValue = 0;
                                for (int L = 0; L < send3.length() / 2; L++) {
                                    int start = L * 2;
                                    byteValue = Integer.parseInt(
                                            send3.substring(start,
                                                    start + 2), 16);
                                    send_data[L] = (byte) (byteValue & 0xFF);
                                }
                                int BCC = 0;
                                for (int L = 0; L < 133; L++) {
                                    BCC = BCC + send_data[L];
                                    if (BCC > 127) {
                                        BCC = BCC - 256;
                                    } else if (BCC < -128) {
                                        BCC = BCC + 256;
                                    }
                                }
                                if (BCC != -128) {
                                    BCC = (BCC ^ 255) + 1;
                                }
                                send_data[133] = (byte) BCC;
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
                        // The same gap rules as the S1 pass, applied to 32-bit addresses.
                        if (count3 == 0) {
                            addressJump = true;

                        }
                        if (count3 != 0) {
                            int cons = address3 - Ssss;
                            cons = Math.abs(cons);
                            if (cons < 128 - count3) {
                                for (int m = 0; m < (cons); m++) {
                                    send3 += "FF";
                                    count3 = count3 + 1;
                                    address3 = address3 + 1;
                                }
                            } else {
                                if (cons != 128 - count3) {
                                    addressJump = true;
                                    mid_check = true;
                                }
                                // 补满当前数据块并发送
                                int cons1 = 128-count3;
                                for (int m = 0; m < cons1; m++) {
                                    send3 += "FF";
                                    count3 = count3 + 1;
                                    address3 = address3 + 1;

                                }

                                int byteValue = 0;
                                for (int L = 0; L < send3.length() / 2; L++) {
                                    int start = L * 2;
                                    byteValue = Integer.parseInt(
                                            send3.substring(start,
                                                    start + 2), 16);
                                    send_data[L] = (byte) (byteValue & 0xFF);
                                }
                                int BCC = 0;
                                for (int L = 0; L < 133; L++) {
                                    BCC = BCC + send_data[L];
                                    if (BCC > 127) {
                                        BCC = BCC - 256;
                                    } else if (BCC < -128) {
                                        BCC = BCC + 256;
                                    }
                                }
                                if (BCC != -128) {
                                    BCC = (BCC ^ 255) + 1;
                                }
                                send_data[133] = (byte) BCC;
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
                        if (TRANS == false) {
                            return;
                        }
                        if (addressJump == true) {
                            if (TRANS != true) {
                                read3.close();
                                return;
                            }

                            if (count3 == 0) {

                                // The low byte is at characters 10-11. The header keeps the upper
                                // three bytes from characters 4-9.
                                if ((!line.substring(10, 12)
                                        .equalsIgnoreCase("00")
                                        && !line.substring(10, 12)
                                        .equalsIgnoreCase("80"))) {

                                    if (Integer.parseInt(
                                            line.substring(10, 12), 16) > 128) {

                                        send3 += (line.substring(4, 10) + "80");
                                        int gap = Integer.parseInt(
                                                line.substring(10, 12),
                                                16) - 128;
                                        for (int b = 0; b < gap; b++) {
                                            send3 += "FF";
                                            count3 = count3 + 1;
                                        }

                                    } else if (Integer.parseInt(line.substring(10, 12), 16) > 0
                                            && Integer.parseInt(
                                            line.substring(10, 12), 16) < 128) {
                                        send3 += (line.substring(4, 10) + "00");
                                        int gap = Integer.parseInt(
                                                line.substring(10, 12), 16);

                                        for (int b = 0; b < gap; b++) {
                                            send3 += "FF";
                                            count3 = count3 + 1;
                                        }

                                    }
                                }
                            }
                            address3 = Integer.parseInt(
                                    line.substring(4, 12), 16);
                            addressJump = false;
                        }
                        int count31 = Integer.parseInt(
                                line.substring(2, 4), 16);
                        count31 = count31 - 5;
                        int ii1 = 0;
                        for (int i = 0; i < count31; i++) {
                            if (count3 == 0) {

                                if (Integer.toHexString(address3).length() == 1) {
                                    send3 += ("0000000" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 2) {
                                    send3 += ("000000" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 3) {
                                    send3 += ("00000" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 4) {
                                    send3 += ("0000" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 5) {
                                    send3 += ("000" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 6) {
                                    send3 += ("00" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 7) {
                                    send3 += ("0" + Integer.toHexString(address3).toUpperCase());
                                } else if (Integer.toHexString(address3).length() == 8) {
                                    send3 += (Integer.toHexString(address3).toUpperCase());
                                }

                            }
                            int ii = ii1 * 2 + 12;
                            send3 += line.substring(ii, ii + 2);
                            address3 = address3 + 1;
                            count3 = count3 + 1;
                            ii1 += 1;

                            if (count3 == 128) {
                                int byteValue = 0;
                                for (int L = 0; L < send3.length() / 2; L++) {
                                    int start = L * 2;
                                    byteValue = Integer.parseInt(
                                            send3.substring(start,
                                                    start + 2), 16);
                                    send_data[L] = (byte) (byteValue & 0xFF);
                                }
                                int BCC = 0;
                                for (int L = 0; L < 133; L++) {
                                    BCC = BCC + send_data[L];
                                    if (BCC > 127) {
                                        BCC = BCC - 256;
                                    } else if (BCC < -128) {
                                        BCC = BCC + 256;
                                    }
                                }
                                if (BCC != -128) {
                                    BCC = (BCC ^ 255) + 1;
                                }
                                send_data[133] = (byte) BCC;
                                if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
                                    read3.close();
                                    TRANS = false;
                                    return;

                                }
                                Message msg = handler.obtainMessage(
                                        2, "");
                                handler.sendMessage(msg);
                                send3 = "50";
                                count3 = 0;
                            }
                        }
                    }
                }
            }

            // Sends whatever is left of the last S3 frame.
            lastline3();
            if (TRANS == false) {
                read3.close();
                return;
            }
            read3.close();
        }
    }


    /**
     * Sends the unfinished S1 frame, filled to 128 bytes. With an empty frame it only advances the
     * progress bar, so each pass moves the bar once at its end either way.
     */
    private void lastline1() throws Exception {

        // S1
        if (count1 == 0) {
            Message msg = handler.obtainMessage(2, "");
            handler.sendMessage(msg);


        } else {

            // The shortfall is filled with FF: 40 bytes get 88 pad bytes, giving the 266 hex
            // characters the conversion below reads.
            if (count1 < 128) {
                for (int i = 0; i < 128 - count1; i++) {
                    send1 += "FF";
                }
            }
            int byteValue = 0;
            for (int L = 0; L < send1.length() / 2; L++) {
                int start = L * 2;
                byteValue = Integer.parseInt(send1.substring(start, start + 2),
                        16);
                send_data[L] = (byte) (byteValue & 0xFF);
            }
            int BCC = 0;
            for (int L = 0; L < 133; L++) {
                BCC = BCC + send_data[L];
                if (BCC > 127) {
                    BCC = BCC - 256;
                } else if (BCC < -128) {
                    BCC = BCC + 256;
                }
            }
            if (BCC != -128) {
                BCC = (BCC ^ 255) + 1;
            }
            send_data[133] = (byte) BCC;
            // On failure only TRANS is cleared. Fire checks it right after the call, closes the
            // reader and returns.
            if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
                TRANS = false;
                return;

            }
            Message msg = handler.obtainMessage(2, "");
            handler.sendMessage(msg);
        }

    }

    /**
     * Same flush for the S2 frame, using count2 and send2.
     */
    private void lastline2() throws Exception {

        // S2
        if (count2 == 0) {
            Message msg = handler.obtainMessage(2, "");
            handler.sendMessage(msg);


        } else {

            if (count2 < 128) {
                for (int i = 0; i < 128 - count2; i++) {
                    send2 += "FF";
                }
            }
            int byteValue = 0;
            for (int L = 0; L < send2.length() / 2; L++) {
                int start = L * 2;
                byteValue = Integer.parseInt(send2.substring(start, start + 2),
                        16);
                send_data[L] = (byte) (byteValue & 0xFF);
            }
            int BCC = 0;
            for (int L = 0; L < 133; L++) {
                BCC = BCC + send_data[L];
                if (BCC > 127) {
                    BCC = BCC - 256;
                } else if (BCC < -128) {
                    BCC = BCC + 256;
                }
            }
            if (BCC != -128) {
                BCC = (BCC ^ 255) + 1;
            }
            send_data[133] = (byte) BCC;
            if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
                TRANS = false;
                return;

            }
            Message msg = handler.obtainMessage(2, "");
            handler.sendMessage(msg);
        }

    }

    /**
     * Same flush for the S3 frame, using count3 and send3.
     */
    private void lastline3() throws Exception {

        // S3
        if (count3 == 0) {
            Message msg = handler.obtainMessage(2, "");
            handler.sendMessage(msg);


        } else {

            if (count3 < 128) {
                for (int i = 0; i < 128 - count3; i++) {
                    send3 += "FF";
                }
            }
            int byteValue = 0;
            for (int L = 0; L < send3.length() / 2; L++) {
                int start = L * 2;
                byteValue = Integer.parseInt(send3.substring(start, start + 2),
                        16);
                send_data[L] = (byte) (byteValue & 0xFF);
            }
            int BCC = 0;
            for (int L = 0; L < 133; L++) {
                BCC = BCC + send_data[L];
                if (BCC > 127) {
                    BCC = BCC - 256;
                } else if (BCC < -128) {
                    BCC = BCC + 256;
                }
            }
            if (BCC != -128) {
                BCC = (BCC ^ 255) + 1;
            }
            send_data[133] = (byte) BCC;
            if (!i_handShake_write.getAck(send_data, "06", 100, handler)) {
                TRANS = false;
                return;

            }
            Message msg = handler.obtainMessage(2, "");
            handler.sendMessage(msg);
        }

    }

    /**
     * Sends one fixed closing frame after the data. Its bytes follow the same checksum rule as the
     * data frames: 0x50 + 4×0xFF + 0xB4 = 1280 = 5×256.
     */
    private void LastCheck() throws Exception {
        byte[] lastcheck = new byte[]{0x50, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xB4,};
        // Success moves the progress bar once. Failure clears TRANS, which DownLoadPro reports as
        // the last check error.
        if (i_handShake_write.getAck(lastcheck, "06", 100, handler)) {
            Message msg = handler.obtainMessage(2, "");
            handler.sendMessage(msg);
        } else {
            TRANS = false;
            return;
        }

    }

    //=================Activity方法===========================
    private long mExitTime = 0;

    /**
     * Back exits only when it is pressed twice within 2 s. The first press shows a hint, and a
     * second press 1.5 s later finishes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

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
        // Only the timer is stopped here. Messages from a worker that is still running are dropped
        // by handler's isFinishing check.
        super.onDestroy();
        // 线程结束标识
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 查询要刷机的芯片
     */
    TimerTask timerTask = new TimerTask() {
        // The timer steps through idle (isStop), the chip query (isCheck false) and the version
        // check (isCheck true). Message 3 starts this sequence again.
        @Override
        public void run() {

            if (isStop) {
            } else {
                if (isCheck) {
                    try {
                        // An unexpected failure of the check stops the timer work and shows the
                        // error as message 80.
                        checkVersion();
                    } catch (Exception e) {
                        isStop = true;
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    }
                } else {
                    // 查询芯片
                    try {
                        // isCheck becomes true only when the query does not throw. A failure keeps
                        // it false, so the query runs again one second later.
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
     * A Handler created without a Looper binds to the thread that builds it. The activity is built
     * on the main thread, so every view change here happens there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Activity已经结束
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }

            try {
                switch (msg.what) {

                    // Disabled while a transfer runs, so a second tap cannot start one.
                    case 30: // 禁用开始按钮
                        bt_start.setEnabled(false);
                        StyleUtils.changeButton(bt_start, 10);
                        break;

                    case 31: // 恢复开始按钮
                        bt_start.setEnabled(true);
                        StyleUtils.changeButton(bt_start, 11);
                        break;

                    case 6: // 握手成功
                        tv_burn.setVisibility(View.VISIBLE);
                        Toast.makeText(BurnSH7132Activity.this, R.string.comm_ok, Toast.LENGTH_SHORT).show();
                        break;

                    // Any earlier dialog is closed first, so only one wait dialog is held in pd.
                    case 10: // 解析文件等待
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }
                        pd = new DialogWait2.Builder(mContext).setMessage(getString(R.string.parse_file_wait))
                                .setTitle(getString(R.string.info_tip)).create();
                        pd.setCancelable(true);
                        pd.show();
                        pd.setSize(mContext);
                        break;

                    // Closes the parse dialog and shows the handshake label at 0%.
                    case 4: // 文件解析完成
                        if (pd != null) {
                            pd.cancel();
                        }
                        tv_handshake.setText("0%");
                        tv_handshake.setVisibility(View.VISIBLE);
                        Toast.makeText(BurnSH7132Activity.this, R.string.file_ok, Toast.LENGTH_SHORT).show();
                        break;

                    // arg1 is measured against a maximum of 15. With "%2.00f", 6/15 prints as "40"
                    // and 1/15 prints as " 7".
                    case 1: // 握手进度
                        pb_handshake.setProgress(msg.arg1);
                        tv_handshake.setText(String.format(Locale.getDefault(), "%2.00f",
                                ((float) pb_handshake.getProgress() / pb_handshake.getMax()) * 100) + "%");
                        break;

                    // Integer percentage of the burn bar: 57 steps of 115 shows 49%.
                    case 2: // 烧录进度
                        pb_burn.incrementProgressBy(1);
                        tv_burn.setText((pb_burn.getProgress() * 100 / pb_burn.getMax()) + "%");
                        break;

                    // Sets the bar to full, whatever the step estimate was. Clearing isStop with
                    // isCheck false makes the next tick run checkChip.
                    case 3: // 烧录完成，开始校验版本
                        tv_burn.setText("100%");
                        pb_burn.setProgress(pb_burn.getMax());
                        isCheck = false;
                        isStop = false;
                        handler.sendMessage(handler.obtainMessage(11));
                        Toast.makeText(BurnSH7132Activity.this, R.string.update_ok, Toast.LENGTH_SHORT).show();
                        break;

                    case 5: // 显示读取的版本
                        LogModel.i(TAG, "" + version_read);
                        tv_warn.setText(version_read);
                        break;

                    // Shows the error and resets the transfer state and bars for a retry.
                    case 9: // 显示异常并复位
                        if (pd != null) {
                            pd.cancel();
                        }
                        tv_warn.setText(YTModel.getMsg(msg));
                        Revert();
                        break;

                    case 8: // 显示异常
                        if (pd != null) {
                            pd.cancel();
                        }
                        tv_warn.setText(YTModel.getMsg(msg));
                        break;


                    // A failed handshake shows a fixed text from Messages and resets like message
                    // 9.
                    case 7: // 握手失败

                        tv_warn.setText(Messages.getString("BurnSH7137Activity.56"));
                        Revert();
                        break;

                    // Opens the version-check dialog with the showInfo text chosen in initData.
                    case 11: // 版本校验等待
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }

                        pd = new DialogWait2.Builder(mContext).setTitle(getString(R.string.version_checking))
                                .setMessage(showInfo).create();
                        pd.setCancelable(true);
                        pd.show();
                        pd.setSize(mContext);
                        break;

                    // Success, mismatch and exception texts all end in one dialog.
                    case 12:
                    case 80: // 弹窗提示
                        if (pd != null) {
                            pd.cancel();
                        }
                        DialogUtils.showDialog(mContext, msg);
                        break;

                    // A rejected file sets mot_down to true and clears mot_time in the FLAG
                    // preferences before the alert. The confirm button opens LoginActivity.
                    case 41: // mot文件检查未通过
                        if (pd != null) {
                            pd.cancel();
                        }
                        SharedPreferences preferences = getSharedPreferences("FLAG", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        LogModel.d(TAG, "mot_down:true");
                        edit.putBoolean("mot_down", true);
                        edit.putString("mot_time", "");
                        edit.apply();

                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm),
                                null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                BurnSH7132Activity.this.startActivity(intent);
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;

                    default:
                        break;
                }
            } catch (Exception e1) {
                // Any view or dialog error while a message is handled is logged, and the message
                // is dropped.
                LogModel.printEx(TAG, e1);
            }
        }
    };

}
