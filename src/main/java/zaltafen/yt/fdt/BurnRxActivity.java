/*
 * Flashes a firmware file onto one of two chip types over the app's serial link and then confirms
 * the new version. A tap on start goes through dispose, which finds or opens a port, to burn. On a
 * worker thread, burn checks the file and parses it into burn_data rows, runs shakeHand to learn
 * the block counts and the path (step), erases and writes the data and code areas, and verifies
 * the checksum. Worker threads never touch views; they post numbered messages to the main-thread
 * handler, which drives the progress bars, button state and dialogs. Success message 24 clears
 * isStop so the one-second timer task runs checkChip and then checkVersion. shakeHand fills step,
 * the block counts and idCode, which the write and verify steps read later, so it must run before
 * them.
 */
package zaltafen.yt.fdt;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.LocalHelper;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15Db;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.local.LocalActivity;
import com.garrilin.view.dialog.DialogWait2;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.fdt.model.BurnModel;
import zaltafen.yt.fdt.model.RxModel;
import zaltafen.yt.group.Ft3Model;
import zaltafen.yt.group.activity.Ft3MainActivity;
import zaltafen.yt.model.VersionModel;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.ByteUtils;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytcallback.ProgressCallBack;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.LoginActivity;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytoffline.DeviceListActivity;

/**
 * The chip choice from the launching intent lives in fields: chip 1 and chip 8 select which
 * handshake bytes and id-code source shakeHand uses, and any other chip name leaves chip at 0.
 */
public class BurnRxActivity extends LocalActivity implements View.OnClickListener {
    /**
     * Recreated on each burn; it parses the file into burn_data rows flagged code or data, which
     * the write methods read back in address order.
     */
    private RxModel rxModel;
    /**
     * Value returned by rxModel.decode; for chip 8, shakeHand compares it, ignoring case, with the
     * accepted id code to decide whether the data flash path is forced.
     */
    private String rxCode;
    /**
     * Checksum taken from the parsed file; verify compares it with eight characters of the chip's
     * reply to 4B.
     */
    private String checkSum;
    private String chip_name, mot_name, version_code, mfg;

    /**
     * 1 for CIP/U1, 8 for MPUA/U8, otherwise 0; chooses the branch taken in shakeHand.
     */
    private int chip;
    /**
     * Set by shakeHand from the chip's reply to 40: 16 selects the readDataFlash path and 26 the
     * disposeData path. Nothing resets it between runs.
     */
    private int step;
    private Timer timer;
    /**
     * Counted by shakeHand. codeBlockNumber ends as the highest code block index with block 0 left
     * out, and dataBlockNumber as the highest data block index. eraseCode walks codeBlockNumber
     * down to 1, and eraseData walks dataBlockNumber down to codeBlockNumber + 1.
     */
    private int codeBlockNumber=0,dataBlockNumber=0;
    private TextView tv_value, tv_name, tv_info, tv_warn, tv_handshake,
            tv_burn, tv_filepath;
    private ProgressBar pb, pb_handshake, pb_burn;
    private Button bt_start;

    private LinearLayout ll_pb;
    /**
     * Wait dialog built by message 25; messages 41, 80 and 81 cancel it.
     */
    private DialogWait2 pd;

    private String idCode;
    /**
     * steps is HTML shown as instructions in tv_info; showInfo is the message of the
     * version-checking dialog.
     */
    private String steps, showInfo;
    /**
     * Expected parse time in seconds, 10 or 20 depending on the chip, used by changeProFile to
     * pace the file progress bar.
     */
    private int parseTime;
    /**
     * Set when parsing finishes or fails, so changeProFile's animation thread stops.
     */
    private boolean isEnd = false;

    /**
     * Runs on the main looper, so every view change requested by the worker and timer threads
     * passes through here, keyed by msg.what. Progress messages carry an Integer in obj, which is
     * read back through toString and parseInt.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish would touch a closing activity, so they are
            // dropped.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    // 20: file-parse progress; it also reveals the progress row, which stays
                    // hidden until the first parse update.
                    case 20:
                        ll_pb.setVisibility(View.VISIBLE);
                        int progress = Integer.parseInt(msg.obj.toString());
                        tv_name.setText("文件处理：");
                        pb.setProgress(progress);
                        tv_value.setText(progress + "%");
                        break;
                    // 21: handshake progress, mirrored on the shared bar with the verify label.
                    case 21:
                        progress = Integer.parseInt(msg.obj.toString());
                        pb_handshake.setProgress(progress);
                        tv_handshake.setText(progress + "%");
                        tv_name.setText(getString(R.string.comm_verify));
                        pb.setProgress(progress);
                        tv_value.setText(progress + "%");
                        break;
                    // 22: code-write progress, mirrored on the shared bar with the update label.
                    case 22:
                        progress = Integer.parseInt(msg.obj.toString());
                        pb_burn.setProgress(progress);
                        tv_burn.setText(progress + "%");
                        tv_name.setText(getString(R.string.fdt_update));
                        pb.setProgress(progress);
                        tv_value.setText(progress + "%");
                        break;
                    // 23: erase and block-0 preparation progress, shown only on the shared bar.
                    case 23:
                        progress = Integer.parseInt(msg.obj.toString());
                        tv_name.setText("烧录准备：");
                        pb.setProgress(progress);
                        tv_value.setText(progress + "%");
                        break;
                    // 24: burn finished. Clearing isCheck and setting isStop to false arms the
                    // timer task, which starts checkChip on its next tick and then checkVersion.
                    // Message 25 then shows the waiting dialog while that runs.
                    case 24:
                        tv_warn.setText(R.string.update_ok);
                        pb.setProgress(100);
                        tv_value.setText("100%");
                        isCheck = false;
                        isStop = false;
                        handler.sendMessage(handler.obtainMessage(25));
                        Toast.makeText(BurnRxActivity.this, R.string.update_ok,
                                Toast.LENGTH_SHORT).show();
                        break;
                    // An earlier dialog is dismissed first so only one wait dialog exists. It is
                    // left cancelable so the user can close it during the version check, which
                    // sleeps at least ten seconds.
                    case 25:
                        if (pd != null) {
                            pd.dismiss();
                            pd=null;
                        }
                        pd = new DialogWait2.Builder(mContext)
                                .setTitle(BurnRxActivity.this.getString(R.string.version_checking))
                                .setMessage(showInfo).create();
                        pd.setCancelable(true);
                        pd.show();
                        pd.setSize(mContext);
                        break;
                    // 30 and 31 disable and re-enable the start button around a burn thread,
                    // switching its style to match.
                    case 30:
                        bt_start.setEnabled(false);
                        StyleUtils.changeButton(bt_start, 10);
                        break;
                    case 31:
                        bt_start.setEnabled(true);
                        StyleUtils.changeButton(bt_start, 11);
                        break;
                    // 41: sets mot_down to true and mot_time to an empty string in the FLAG
                    // preferences, then shows the message with a confirm button that opens
                    // LoginActivity.
                    case 41:
                        if (pd != null) {
                            pd.cancel();
                        }
                        SharedPreferences pref = getSharedPreferences("FLAG",
                                MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        LogModel.d("YT**BurnRxActivity", "mot_down:true");
                        editor.putBoolean("mot_down", true);
                        editor.putString("mot_time", "");
                        editor.apply();

                        CustomDialog.showAlertDialog(mContext,
                                LogModel.getMsg(msg),
                                getString(R.string.confirm), null,
                                new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        Intent intent = new Intent(mContext,
                                                LoginActivity.class);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    // 80: shows the text as a dialog; errors and the final version result both
                    // arrive here.
                    case 80:
                        if (pd != null) {
                            pd.cancel();
                        }
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    // 81: status text shown both as a long toast and in tv_warn.
                    case 81:
                        if (pd != null) {
                            pd.cancel();
                        }
                        ToastUtils.showLong(BurnRxActivity.this,
                                LogModel.getMsg(msg));
                        tv_warn.setText(YTModel.getMsg(msg));
                        break;
                }

            } catch (Exception e) {
                // A bad obj, such as a non-numeric progress value, is logged instead of crashing
                // the main thread.
                LogModel.printLog("YT**BurnRxActivity", e);
            }
        }
    };

    /**
     * Shared across threads. isRunning blocks a second burn while one is active; isWait is set
     * when dispose reuses an already connected port.
     */
    private volatile boolean isRunning = false, isWait = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fdt);
        try {
            initView();
            initData();
        } catch (Exception e) {
            // Errors while binding views or reading the intent are shown as a dialog through the
            // handler instead of ending the activity.
            LogModel.printLog("YT**BurnRxActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * The title is fixed to RX, and the button starts in the same style that message 31 applies.
     */
    private void initView() {
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_filepath = (TextView) findViewById(R.id.tv_filepath);
        tv_warn = (TextView) findViewById(R.id.tv_warn);
        ((TextView) findViewById(R.id.tv_title)).setText("RX");
        bt_start = (Button) findViewById(R.id.bt_start);
        StyleUtils.changeButton(bt_start, 11);
        bt_start.setOnClickListener(this);
        tv_handshake = (TextView) findViewById(R.id.tv_handshake);
        tv_burn = (TextView) findViewById(R.id.tv_burn);
        pb_handshake = (ProgressBar) findViewById(R.id.pb_handshake);
        pb_burn = (ProgressBar) findViewById(R.id.pb_burn);
        ll_pb = (LinearLayout) findViewById(R.id.ll_pb);
        pb = (ProgressBar) findViewById(R.id.pb);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_value = (TextView) findViewById(R.id.tv_value);

    }

    /**
     * Starts the timer and reads the firmware details from the intent. Only the two known chip
     * names set chip, parseTime and the instruction texts. For MPUA/U8, a spec string looked up by
     * mfg tailors those texts.
     */
    private void initData() {
        timer = new Timer();
       // The Timer runs timerTask on its own thread every second after a one-second delay; while
       // isStop stays true, each tick does nothing.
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

            String spec = Y15Db.get189(mContext, mfg);
            if (!TextUtils.isEmpty(chip_name)) {
                if (chip_name.equals("CIP/U1")) {
                    steps = FdtInfo.getStep(16, "");
                    showInfo = FdtInfo.getShow(16, "");
                    chip = 1;
                    parseTime = 10;
                } else if (chip_name.equals("MPUA/U8")) {
                    steps = FdtInfo.getStep(14, spec);
                    showInfo = FdtInfo.getShow(14, spec);
                    chip = 8;
                    parseTime = 20;
                }
            }
            if (!TextUtils.isEmpty(steps)) {
                tv_info.setText(Html.fromHtml(steps));
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_start) {
            tv_warn.setText("");
            RecordLog.record(mContext,
                    new RecordLog("BurnRxA", bt_start.getText().toString(), mfg));
            if (!TextUtils.isEmpty(chip_name)) {
                if (chip_name.equals("CIP/U1")) {
                    String p = Ft3Model.selectParam(mContext, mfg);
                    LogModel.i("YT**BurnRxActivity", "p,"+p);
                    if (p == null || p.isEmpty()) {
                        CustomDialog.showAlertDialog(mContext,
                                "群控板程序升级，请先到群控调试页面，点击MPU连接",
                                "跳转群控页面", null,
                                new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        Ft3MainActivity.jump(mContext);
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        return;
                    }
                    dispose();
                } else {
                    dispose();
                }
            }
        }

    }

    /**
     * Picks the serial port on a worker thread, since finding or switching a port blocks. A
     * connected port is switched with change(9) and reused. Otherwise findSerialPort searches: a
     * USB result burns at once, and anything else opens DeviceListActivity, whose OK result
     * reaches burn through onActivityResult.
     */
    private void dispose() {
        new Thread() {
            @Override
            public void run() {
                try {
                    SerialModel serialModel = new SerialModel(
                            BurnRxActivity.this);
                    ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                    if (mISerialPort != null
                            && mISerialPort.getConnectionStatus()) {
                        isWait = true;
                        serialModel.change(9);
                        burn();
                    } else {
                        serialModel.findSerialPort(9, false, handler);
                        ISerialPort newIO = MyApplication.getInstance().getSerialPort();

                        if (newIO instanceof UsbSerialPort) {
                            burn();
                        } else {
                            Intent btintent = new Intent(
                                    BurnRxActivity.this,
                                    DeviceListActivity.class);
                            btintent.putExtra("eltype", 9);
                            startActivityForResult(btintent, 1);
                        }
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**BurnRxActivity", e);
                    // Clearing the port makes the next attempt search again instead of reusing the
                    // port that failed.
                    MyApplication.getInstance().setSerialPort(null);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the device list opened by dispose; only a successful pick starts the
        // burn.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            burn();
        }
    }

    /**
     * Posts handshake progress; shakeHand calls this in steps of ten, from 10 to 100.
     */
    private void changeProVerify(int pro) {
        handler.sendMessage(handler.obtainMessage(21, pro));
    }

    /**
     * Animates parse progress because the native parse gives no feedback. It moves one step per
     * second, posting t/parseTime of 100. With parseTime 10 it posts 0, 10 and so on up to 90,
     * then stops; burn posts the final 100 itself when parsing ends. isEnd can end the loop early.
     */
    private void changeProFile() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                int t = 0;
                while (!isEnd) {
                    int progress = (int) (t * 1.0f / parseTime * 100);
                    handler.sendMessage(handler.obtainMessage(20, progress));
                    try {
                        TimeUnit.MILLISECONDS.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    t++;
                    if (t >= parseTime) {
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * Runs the whole burn on a new thread: parse, handshake, erase and write, verify, then record
     * the upgrade. Parse errors and device-phase errors are rewrapped with different hint texts,
     * and the outer catch shows the combined message.
     */
    private synchronized void burn() {

        // isRunning is checked and set under the activity's lock, as burn can be called from
        // dispose's worker threads or from onActivityResult; the toast goes to the main thread.
        // The finally block always clears the flag when the worker thread ends.
        if (isRunning) {
            runOnUiThread(() -> Toast.makeText(this, getString(R.string.retry_later), Toast.LENGTH_SHORT)
                    .show());
            return;
        }
        isRunning = true;
        new Thread() {
            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage(30));
                try {
                    rxModel = new RxModel(BurnRxActivity.this);
                    // Clears code rows from an earlier parse so the write steps only see the new
                    // file's rows.
                    rxModel.deleteData("code");


                    //2,解析数据
                    try {
                        LogModel.i("YT**BurnRxActivity", "parse start");
                        //验证数据
                        String mot_file = "/data/data/zaltafen.yt/databases/YTFiles/" + mot_name;
                        File sourceFile = new File(mot_file);
                        String info = BurnModel.checkFile(sourceFile,
                                BurnRxActivity.this);
                        // A non-empty result from checkFile means the downloaded file failed its
                        // check. The matching fdt_mot row is flagged Y, the message is shown, and
                        // return skips the burn while finally still re-enables the button.
                        if (!TextUtils.isEmpty(info)) {
                            //下载文件出错
                            try {
                                SQLiteDatabase sql = DnHelper.getDBHelper(
                                        BurnRxActivity.this).openLink();
                                String up = "update fdt_mot set flag=? where mot_name=?";
                                sql.execSQL(up, new String[]{"Y", mot_name});
                            } finally {
                                // closeLink runs even if the update throws, so the helper's link
                                // is not left open.
                                DnHelper.getDBHelper(BurnRxActivity.this).closeLink();
                            }
                            handler.sendMessage(handler.obtainMessage(81, info));
                            return;
                        }
                        Thread.sleep(100);
                        // Reset before the animation thread starts, because a previous run leaves
                        // it true.
                        isEnd = false;
                        changeProFile();
                        // Pipeline: raw bytes, native MOT parse, BurnModel.decode, then
                        // rxModel.decode. That last call fills burn_data and returns rxCode;
                        // checkSum is read after it.
                        byte[] bytes = BurnModel.getByte(sourceFile);
                        String data = NativeHandler.parseMOT(BurnRxActivity.this, bytes);
                        String decoded = BurnModel.decode(data, BurnRxActivity.this);
                        rxCode = rxModel.decode(decoded);
                        checkSum = rxModel.getCheckSum();
                        LogModel.i("YT**BurnRxActivity", "parse end");
                        isEnd = true;
                        handler.sendMessage(handler.obtainMessage(20, 100));
                        handler.sendMessage(handler.obtainMessage(81,
                                getString(R.string.file_ok)));
                    } catch (Exception e) {
                        // Stops the animation before rethrowing so it does not keep posting
                        // progress.
                        isEnd = true;
                        throw new Exception(e.toString()
                                + getString(R.string.enter)
                                + getString(R.string.file_error));
                    }

                    try {
                        // shakeHand must come first: it sets step, the block counts and the link
                        // setting that every later command relies on.
                        shakeHand();//检测通信与数据速率
                        Thread.sleep(100);
                        handler.sendMessage(handler.obtainMessage(81,
                                getString(R.string.comm_ok)));
                        //擦除与烧录
                        handler.sendMessage(handler.obtainMessage(23, 0));
                        // Both paths post 9 before disposeBlock0 so eraseCode can take the bar
                        // from 10 to 100. If step is neither 16 nor 26, as with 0 on a first run,
                        // both paths are skipped and only the code area is erased and written.
                        switch (step) {
                            case 16:
                                rxModel.readDataFlash(new ProgressCallBack() {

                                    @Override
                                    public void onProgress(int progress) {
                                        handler.sendMessage(handler.obtainMessage(
                                                23, progress));
                                    }
                                });
                                handler.sendMessage(handler.obtainMessage(23, 9));
                                disposeBlock0();
                                break;
                            case 26:
                                disposeData(new ProgressCallBack() {

                                    @Override
                                    public void onProgress(int progress) {
                                        handler.sendMessage(handler.obtainMessage(
                                                23, progress));
                                    }
                                });
                                handler.sendMessage(handler.obtainMessage(23, 9));
                                disposeBlock0();
                                break;
                        }
                        // Order matters: code blocks are erased before fireCode writes them, and
                        // verify reads the checksum only after writing ends. The short sleeps
                        // space out the serial commands.
                        eraseCode();
                        Thread.sleep(100);
                        fireCode();
                        Thread.sleep(500);
                        verify();
                        Thread.sleep(100);
                        handler.sendMessage(handler.obtainMessage(22, 100));
                        //更新已升级版本
                        rxModel.deleteData("data");
                        Bundle upBundle = new Bundle();
                        upBundle.putString("mfg", mfg);
                        upBundle.putString("chip_name", chip_name);
                        upBundle.putString("version_code", version_code);
                        // Records mfg, chip and version as upgraded before message 24 starts the
                        // version check.
                        BurnModel.saveUpData(mContext, upBundle);
                        LogModel.i("YT**BurnRxActivity", "up,"+version_code);
                        handler.sendMessage(handler.obtainMessage(24));
                    } catch (Exception e) {
                        LogModel.printLog("YT**BurnRxActivity", e);
                        // Device-phase errors get the reset-and-retry hint, while parse errors
                        // carry file_error.
                        throw new Exception(e.toString()
                                + getString(R.string.enter)
                                + getString(R.string.fdt_failed)
                                + getString(R.string.enter)
                                + getString(R.string.reset_try_again));
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**BurnRxActivity", e);
                    // Message 31 is sent here and again in finally; both re-enable the button.
                    handler.sendMessage(handler.obtainMessage(31));
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    // Cleared on every exit path, including the early return after a failed file
                    // check.
                    isRunning = false;
                    handler.sendMessage(handler.obtainMessage(31));
                }
            }
        }.start();
    }

    /**
     * Negotiates with the chip and fills the fields the later steps read: codeBlockNumber,
     * dataBlockNumber, idCode and step. Each getAck call pairs a hex command with the reply code
     * given as its second argument, while send and getData return the reply. Any mismatch throws,
     * and burn turns that into a failure dialog.
     */
    private void shakeHand() throws Exception {

        Thread.sleep(2000);
        BurnModel.getAck("00000000000000000000", "00");
        changeProVerify(10);
        //判断速率
        if (BurnModel.send("55", 1).equals("AA")) {
            throw new Exception("PCB板程式不匹配" + "\n" + YTConstants.PLEASE_CONTACT);
        }
        changeProVerify(20);
        // The reply to 20 holds two 4-byte fields, at offsets 4 and 36. Chip 1 echoes the first
        // and chip 8 the second, each after a 1004 prefix and passed through calBCC. With chip 0
        // neither branch runs.
        byte[] rcvByte = BurnModel.getData("20", 1);
        byte[] tempByte = new byte[4];
        ByteUtils.CopyTo(rcvByte, tempByte, 4, 4);
        String strLittle = StringUtils.ByteArrayToString(tempByte);
        ByteUtils.CopyTo(rcvByte, tempByte, 36, 4);
        String strBig = StringUtils.ByteArrayToString(tempByte);
        switch (chip) {
            case 1:
                tempByte = StringUtils.StringToByteArray("1004" + strLittle);
                if (tempByte == null) {
                    throw new AssertionError();
                }
                BurnModel.getAck(StringUtils.ByteArrayToString(BurnModel.calBCC(tempByte)), "06");
                break;
            case 8:
                tempByte = StringUtils.StringToByteArray("1004" + strBig);
                if (tempByte == null) {
                    throw new AssertionError();
                }
                BurnModel.getAck(StringUtils.ByteArrayToString(BurnModel.calBCC(tempByte)), "06");
                break;
        }
        changeProVerify(30);
        BurnModel.getData("21", 1);
        BurnModel.getAck("11 01 00 EE", "06");
        changeProVerify(40);
        //获取Code,Data存放信息
        rcvByte = BurnModel.getData("25", 1);
        tempByte = new byte[4];
        ByteUtils.CopyTo(rcvByte, tempByte, 3, 4);
        long codeStart = ByteUtils.getUINT(tempByte);
        ByteUtils.CopyTo(rcvByte, tempByte, 7, 4);
        long codeEnd = ByteUtils.getUINT(tempByte);
        changeProVerify(50);
        rcvByte = BurnModel.getData("2B", 1);
        ByteUtils.CopyTo(rcvByte, tempByte, 3, 4);
        long dataStart = ByteUtils.getUINT(tempByte);
        ByteUtils.CopyTo(rcvByte, tempByte, 7, 4);
        long dataEnd = ByteUtils.getUINT(tempByte);
        changeProVerify(60);
        // Reset so a second burn does not add to the previous counts.
        codeBlockNumber=0;
        dataBlockNumber=0;
        byte[] rcvByte1 = BurnModel.getData("26", 2);
        if (rcvByte1 == null) {
            throw new AssertionError();
        }
        // The reply to 26 lists entries every 8 bytes from offset 4, each starting with a 4-byte
        // address. Every address inside the code range or the data range adds one to that count;
        // the last byte is left out of the scan.
        for (int i = 4; i < rcvByte1.length - 1; i += 8) {
            ByteUtils.CopyTo(rcvByte1, tempByte, i, 4);
            long tempInt = ByteUtils.getUINT(tempByte);
            if ((codeStart <= tempInt) && (tempInt <= codeEnd)) {
                codeBlockNumber += 1;
            }
            if ((dataStart <= tempInt) && (tempInt <= dataEnd)) {
                dataBlockNumber += 1;
            }
        }
        // Example: 5 addresses in the code range and 3 in the data range give codeBlockNumber 4
        // and dataBlockNumber 7. eraseCode then covers blocks 4 to 1 and eraseData blocks 7 to 5,
        // while disposeBlock0 handles block 0.
        codeBlockNumber = codeBlockNumber - 1;
        dataBlockNumber += codeBlockNumber;
        changeProVerify(70);
        // After this command, change(576) switches the port and 06 confirms it, so every later
        // command uses the new link setting.
        BurnModel.getAck("3F 07 02 40 04 B0 02 08 04 B6", "06");
        Thread.sleep(100);
        new SerialModel(BurnRxActivity.this).change(576);
        Thread.sleep(100);
        changeProVerify(80);
        BurnModel.getAck("06", "06");
        Thread.sleep(50);
        // The reply to 40 picks the path: 16 leads to the id-code exchange, 26 sets step 26
        // directly, and anything else is a communication error.
        String rcvS = BurnModel.send("40", 1);
        Thread.sleep(50);
        changeProVerify(90);
        LogModel.i("YT**BurnRxActivity", "rcvS:"+rcvS);
        LogModel.i("YT**BurnRxActivity", "rxCode," + (rxCode == null ? "null" : "***"));
        if (rcvS == null) {
            throw new AssertionError();
        } else if (rcvS.equals("16")) {
            switch (chip) {
                case 1: //CIP
                    // The CIP id code comes from NativeHandler for FT3X. It is sent as 6010 plus
                    // the code through calBCC, and any failure of that exchange becomes
                    // idcode_error.
                    idCode = NativeHandler.getIDCode(BurnRxActivity.this, "FT3X", 0);
                    byte[] sendData1 = StringUtils.StringToByteArray("6010" + idCode);
                    if (sendData1 == null) {
                        throw new AssertionError();
                    }
                    byte[] sendData11 = BurnModel.calBCC(sendData1);

                    try {
                        BurnModel.getAck(StringUtils.ByteArrayToString(sendData11), "26");
                    } catch (Exception e) {
                        throw new Exception(getString(R.string.idcode_error));
                    }

                    step = 16;
                    break;
                case 8:
                    // Chip 8 tries id-code variants 1, 2 and 0 in that order and keeps the first
                    // one answered with 26. An E5 code, or three replies other than 26, abort the
                    // burn.
                    int[] versions = {1, 2, 0};
                    for (int i = 0; i < versions.length; i++) {
                        int ver = versions[i];
                        LogModel.i("YT**BurnRxActivity", "ver:"+ver);
                        idCode = NativeHandler.getIDCode(BurnRxActivity.this, "MPUB2", ver).toUpperCase();
                        if ("E5".equals(idCode)) {
                            throw new Exception("请关送电后重试，烧录异常（id）");
                        }
                        LogModel.i("YT**BurnRxActivity", "MPUB2:***");
                        byte[] sendData = StringUtils.StringToByteArray("6010" + idCode);
                        if (sendData == null) {
                            throw new AssertionError();
                        }
                        String ackIdCode = BurnModel.send(StringUtils.ByteArrayToString(BurnModel.calBCC(sendData)), 1);
                        LogModel.i("YT**BurnRxActivity", "ackIdCode,"+ackIdCode);
                        if ("26".equals(ackIdCode)) {
                            break;
                        }

                        if (i == 2) {//全部错误
                            throw new Exception("请关送电后重试");
                        }

                    }
                    // When the accepted code differs from rxCode, the data flash path 16 is taken;
                    // when they match, step keeps whatever value it already had.
                    if (!idCode.equalsIgnoreCase(rxCode)) {
                        step = 16;
                    }

                    break;
            }
        } else if (rcvS.equals("26")) {
            step = 26;

        } else {
            throw new Exception(getString(R.string.comm_error));
        }
        LogModel.i("YT**BurnRxActivity", "step:"    +step);
        changeProVerify(100);
    }

    /**
     * Erases block 0 and rewrites only its code rows. The sequence is 48, 580100 through calBCC,
     * then 5801FFA8, and 43 to start writing. After that comes one 50 record per row, then
     * 50FFFFFFFFB4, 42 and 50FFFFFFFFB4 to close. sendReceiveOne is given 6 with each command.
     */
    private void disposeBlock0() throws Exception {
        byte ack = 6;
        String eraseHead = "5801";
        String fireEnd = "50FFFFFFFFB4";
        String fireEdD = "50%1$s%2$s";
        String fire = "43";
        String codeStr = "580100";
        byte[] sendData;
        BurnModel.getAck("48", "06");
        sendData = StringUtils.StringToByteArray(codeStr);
        if (sendData == null) {
            throw new AssertionError();
        }

        sendData = BurnModel.calBCC(sendData);
        BurnModel.sendReceiveOne(ack, sendData);
        BurnModel.getAck(eraseHead + "FFA8", "06");
        sendData = StringUtils.StringToByteArray(fire);
        BurnModel.sendReceiveOne(ack, sendData);
        final SQLiteDatabase sql;
        Cursor cursor = null;
        try {
            sql = LocalHelper.getDBHelper(BurnRxActivity.this).openLink();
            String sel = "select * from burn_data where flag=? order by address";
            cursor = sql.rawQuery(sel, new String[]{"code"});
            // No code rows means the parse produced nothing to write, reported as a file error.
            if (cursor == null || cursor.getCount() == 0) {
                throw new Exception(getString(R.string.file_error));
            }
            LogModel.i("YT**BurnRxActivity", "cursor.getCount(),"+cursor.getCount());
            String addr1;
            int index_address = cursor.getColumnIndex("address");
            int index_data = cursor.getColumnIndex("data");
            while (cursor.moveToNext()) {
                addr1 = cursor.getString(index_address);
                if (addr1 == null) {
                    throw new AssertionError();
                }

                // only block 0 (addresses from FFFFF000 upwards)
                if (0 >= "FFFFF000".compareTo(addr1)) {
                    // The address test compares text, which matches numeric order only for
                    // upper-case eight-digit hex addresses. Each record is 50, then the address,
                    // then the row's data, passed through calBCC; address FFFFF010 starts
                    // 50FFFFF010.
                    sendData = StringUtils.StringToByteArray(String.format(fireEdD, addr1, cursor.getString(index_data)));
                    if (sendData == null) {
                        throw new AssertionError();
                    }

                    sendData = BurnModel.calBCC(sendData);
                    BurnModel.sendReceiveOne(ack, sendData);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Closing in finally keeps the helper's link balanced even when a write throws.
            LocalHelper.getDBHelper(BurnRxActivity.this).closeLink();
        }

        sendData = StringUtils.StringToByteArray(fireEnd);
        BurnModel.sendReceiveOne(ack, sendData);
        sendData = StringUtils.StringToByteArray("42");
        BurnModel.sendReceiveOne(ack, sendData);
        sendData = StringUtils.StringToByteArray(fireEnd);
        BurnModel.sendReceiveOne(ack, sendData);
    }

    //擦除
    private void eraseData() throws Exception {
        // Erases data blocks from dataBlockNumber down to codeBlockNumber + 1, highest first, then
        // sends 5801FFA8. The index is two lower-case hex digits, so block 10 becomes 58010a. If
        // dataBlockNumber is not above codeBlockNumber, no block command is sent.
        String eraseHead = "5801";
        byte ack = 6;
        byte[] sendData;

        long n = dataBlockNumber;
        BurnModel.getAck("48", "06");
        for (; n > codeBlockNumber; n--) {
            sendData = StringUtils.StringToByteArray(eraseHead + String.format("%02x", n));
            if (sendData == null) {
                throw new AssertionError();
            }
            sendData = BurnModel.calBCC(sendData);
            BurnModel.sendReceiveOne(ack, sendData);
        }

        BurnModel.getAck(eraseHead + "FFA8", "06");
    }

    /**
     * Erases code blocks from codeBlockNumber down to 1, after disposeBlock0 has erased block 0.
     * Progress climbs from about 10 to 98: with 4 blocks, n=4 gives 98-88=10 and n=1 gives
     * 98-22=76, then 100 follows the closing command. With zero or fewer blocks the loop never
     * runs, so there is no division by zero.
     */
    private void eraseCode() throws Exception {
        String eraseHead = "5801";
        byte ack = 6;
        byte[] sendData;

        BurnModel.getAck("48", "06");
        handler.sendMessage(handler.obtainMessage(23, 10));
        long n = codeBlockNumber;
        for (; n > 0; n--) {
            sendData = StringUtils.StringToByteArray(eraseHead + String.format("%02x", n));
            if (sendData == null) {
                throw new AssertionError();
            }
            sendData = BurnModel.calBCC(sendData);
            BurnModel.sendReceiveOne(ack, sendData);
            int progress = (int) (n * 1.0f / codeBlockNumber * 88);
            handler.sendMessage(handler.obtainMessage(23, (98 - progress)));
        }
        BurnModel.getAck(eraseHead + "FFA8", "06");
        handler.sendMessage(handler.obtainMessage(23, 100));
    }

    /**
     * Rewrites the data area only when the parse produced data rows. It erases the data blocks,
     * writes every data row in address order, then sends the same three closing commands as the
     * code writes. With no data rows nothing is sent.
     */
    private void disposeData(ProgressCallBack callBack) throws Exception {
        byte ack = 6;
        String fireEnd = "50FFFFFFFFB4";
        String fireEdD = "50%1$s%2$s";
        byte[] sendData;

        final SQLiteDatabase sql;
        Cursor cursor = null;
        try {
            sql = LocalHelper.getDBHelper(BurnRxActivity.this).openLink();
            String sel = "select * from burn_data where flag = ? order by address";
            cursor = sql.rawQuery(sel, new String[]{"data"});
            if (cursor != null && cursor.getCount() > 0) {
                eraseData();
                String fire = "43";
                sendData = StringUtils.StringToByteArray(fire);
                BurnModel.sendReceiveOne(ack, sendData);
                String addr1;
                int index_address = cursor.getColumnIndex("address");
                int index_data = cursor.getColumnIndex("data");
                // progress runs from 0 to about 8
                int divisor = Math.max(1, cursor.getCount() / 8);
                int i = 0;
                while (cursor.moveToNext()) {
                    callBack.onProgress(i++ / divisor);
                    addr1 = cursor.getString(index_address);
                    if (addr1 == null) {
                        throw new AssertionError();
                    }
                    sendData = StringUtils.StringToByteArray(String.format(fireEdD, addr1, cursor.getString(index_data)));
                    if (sendData == null) {
                        throw new AssertionError();
                    }
                    sendData = BurnModel.calBCC(sendData);
                    BurnModel.sendReceiveOne(ack, sendData);
                }
                sendData = StringUtils.StringToByteArray(fireEnd);
                BurnModel.sendReceiveOne(ack, sendData);
                sendData = StringUtils.StringToByteArray("42");
                BurnModel.sendReceiveOne(ack, sendData);
                sendData = StringUtils.StringToByteArray(fireEnd);
                BurnModel.sendReceiveOne(ack, sendData);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(BurnRxActivity.this).closeLink();
        }


    }

    /**
     * Writes every code row below FFFFF000 between a 43 start and the three closing commands.
     * Progress is num over the full row count, block 0 rows included, times 95, so it stays below
     * 95 until burn posts 100. For 200 rows, the 101st row written posts 47.
     */
    private void fireCode() throws Exception {
        byte ack = 6;
        String fireEnd = "50FFFFFFFFB4";
        String fireEdD = "50%1$s%2$s";
        String fire = "43";
        byte[] sendData;
        // The start command goes out before the rows are read, so an empty table throws after 43
        // has already been sent.
        sendData = StringUtils.StringToByteArray(fire);
        BurnModel.sendReceiveOne(ack, sendData);

        final SQLiteDatabase sql;
        Cursor cursor = null;
        int num = 0;
        try {
            sql = LocalHelper.getDBHelper(BurnRxActivity.this).openLink();
            String sel = "select * from burn_data where flag = ? order by address";
            cursor = sql.rawQuery(sel, new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0) {
                throw new Exception(getString(R.string.file_error));
            }
            String addr1;
            int index_address = cursor.getColumnIndex("address");
            int index_data = cursor.getColumnIndex("data");
            while (cursor.moveToNext()) {
                addr1 = cursor.getString(index_address);
                if (addr1 == null) {
                    throw new AssertionError();
                }


                // block 0 (FFFFF000 and above) is written in disposeBlock0
                if ("FFFFF000".compareTo(addr1) > 0) {
                    sendData = StringUtils.StringToByteArray(String.format(fireEdD, addr1, cursor.getString(index_data)));
                    if (sendData == null) {
                        throw new AssertionError();
                    }

                    sendData = BurnModel.calBCC(sendData);
                    BurnModel.sendReceiveOne(ack, sendData);
                    int progress = (int) (num * 1.0f / cursor.getCount() * 95);
                    num++;
                    handler.sendMessage(handler.obtainMessage(22, progress));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(BurnRxActivity.this).closeLink();
        }


        sendData = StringUtils.StringToByteArray(fireEnd);
        BurnModel.sendReceiveOne(ack, sendData);
        sendData = StringUtils.StringToByteArray("42");
        BurnModel.sendReceiveOne(ack, sendData);
        sendData = StringUtils.StringToByteArray(fireEnd);
        BurnModel.sendReceiveOne(ack, sendData);
    }

    /**
     * Requests the checksum with 4B and compares characters 4 to 11 of the reply with checkSum,
     * reading up to three times, 500 ms apart. The third mismatch throws. An empty reply counts as
     * a mismatch, while a non-empty reply shorter than 12 characters makes substring throw at
     * once.
     */
    private void verify() throws Exception {
        int retry = 0;
        while (true) {
            String readSum = BurnModel.send("4B", 7);
            LogModel.i("YT**BurnRxActivity", "4B:"+readSum);
            if (!TextUtils.isEmpty(readSum) && readSum.substring(4, 12).equals(checkSum)) {
                TimeUnit.MILLISECONDS.sleep(100);
                return;
            }
            if (retry == 2) {
                throw new Exception("验证失败");
            }
            TimeUnit.MILLISECONDS.sleep(500);
            retry++;
        }
    }


    /**
     * Time of the last back press; a second press within 2 s finishes the activity.
     */
    private long mExitTime = 0;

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
     * isStop gates the timer task and stays true until message 24. isCheck records whether
     * checkChip has succeeded, so later ticks move on to checkVersion.
     */
    private boolean isStop = true, isCheck;
    /**
     * Version name read back from the chip; it stays the text null when no read succeeds.
     */
    private String version_read = "null";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on the Timer's single thread, so a task that sleeps delays later ticks instead of
     * overlapping them. checkChip is retried each second until it succeeds. After that,
     * checkVersion runs once and sets isStop; an exception from it also stops the loop and is
     * shown.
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
                        isCheck = true;
                    } catch (Exception e) {
                        isCheck = false;
                    }
                }
            }
        }
    };

    /**
     * For MPUA/U8, switches the port with change(15), reads the mfg number through Y15Model and
     * stores it on the application; an exception leaves isCheck false so the next tick retries.
     * Other chips are not read back. After eight seconds their version is recorded, the loop stops
     * and success is shown, so checkVersion never runs for them.
     */
    private void checkChip() throws Exception {
        if ("MPUA/U8".equals(chip_name)) {
            new SerialModel(BurnRxActivity.this).change(15);
            Thread.sleep(100);
            Y15RW.initContent(false);
            Thread.sleep(10);
            String mfg = Y15Model.getNumY15();
            MyApplication.getInstance().setMfgBase(mfg);
        } else {
            Thread.sleep(8 * 1000);
            isStop = true;
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("version_code", version_code);
            bundle.putString("chip_name", chip_name);
            VersionModel.changeVersionData(this, bundle);
            handler.sendMessage(handler.obtainMessage(80, bt_start.getText().toString() + getString(R.string.successful)));
        }
    }

    /**
     * Waits ten seconds, then for MPUA/U8 makes up to three attempts to read the mfg number and
     * the U8 version name. The loop is stopped before comparing. On a match with version_code, U8
     * also runs icVerY15, then the version is recorded and success shown. Otherwise the read value
     * is shown with a request to burn again.
     */
    private void checkVersion() throws Exception {
        Thread.sleep(10 * 1000);
        if ("MPUA/U8".equals(chip_name)) {
            int retry = 0;
            while (true) {
                try {
                    Y15RW.initContent(false);
                    Thread.sleep(10);
                    String mfg = Y15Model.getNumY15();
                    MyApplication.getInstance()
                            .setMfgBase(mfg);
                    version_read = Y15Model.getU8(true).getString("name");
                    break;
                } catch (Exception e) {
                    LogModel.printLog("YT**BurnRxActivity", e);
                    retry++;
                    if (retry >= 3) {
                        break;
                    }
                }
            }
        }
        Thread.sleep(100);
        isStop = true;
        if (version_read.equals(version_code)) {
            if ("MPUA/U8".equals(chip_name)) {
                Y15Model.icVerY15( this);
            }
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("version_code", version_code);
            bundle.putString("chip_name", chip_name);
            VersionModel.changeVersionData(this, bundle);
            handler.sendMessage(handler.obtainMessage(80,
                    bt_start.getText().toString()
                            + getString(R.string.successful)));
        } else {
            handler.sendMessage(handler.obtainMessage(80,getString(R.string.ver_read) + version_read+"\n 请重新烧录"));
        }
    }
}
