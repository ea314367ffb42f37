/*
 * Runs an on-site test screen that measures an elevator's running current, voltage and speed with
 * no load in both directions, stores one reading per direction and derives a balance coefficient
 * from them. A background thread polls the controller every 100 ms while ifRun is true and posts
 * each raw reading to the main-thread handler, which formats it into the text views. Button
 * presses queue numbered messages to childHandler, so device writes, database work and network
 * calls all run in order on one HandlerThread. The flow is start (prepare), an up or down run,
 * save, then a second run and save, which triggers getValue. Depending on the user's group,
 * getValue then writes a torque setting through RemedyModel, with manual sync and set buttons as a
 * retry path when the network fails.
 */
package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.model.https.HttpApi;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.RemedyModel;
import com.fenvoto.mpua.models.Y15RW;

import java.math.BigDecimal;
import java.math.RoundingMode;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.zaltafen.YTModel;

/**
 * Three threads touch this state: the main thread (clicks and handler), the "part" HandlerThread
 * (childHandler work) and the polling thread started in initData.
 */
public class BcTest0Activity extends LocalY15Activity implements View.OnClickListener {

    /**
     * Direction label taken from R.string.upward or R.string.downward by up()/down(); it is shown
     * with the readings, saved as the way column, and getValue matches rows against the same
     * strings.
     */
    private String way;
    /**
     * Two hex characters read by readData; the main handler replaces them with the decimal string,
     * for example "1E" becomes "30", before display.
     */
    private String load_r;
    /**
     * Gates polling; written from the main, handler and polling threads, so it is volatile.
     * Cleared before any command that needs exclusive device access, set again once it finishes.
     */
    private volatile boolean ifRun;
    /**
     * Four hex characters from readData, overwritten on the main thread by the formatted value in
     * thousandths.
     */
    private String speed;
    /**
     * Raw reply for the current and voltage block; message 1 uses it only when characters 6 to 9
     * are "FFFF".
     */
    private String bData;
    private String flag;
    private Button bt_save;
    private Button bt_up;
    private Button bt_down;
    private Button bt_start;
    private TextView tv_way;
    private TextView tv_load;
    private TextView tv_speed;
    private TextView tv_i;
    private TextView tv_v;

    /**
     * Reset in onClick's finally, so it only blocks re-entry while the click is being queued, not
     * while the queued work runs.
     */
    private volatile boolean isClick = false;
    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * Read from the controller in onResume and used as the mfg_no key for every balance_0 and
     * pda_qc_balance row.
     */
    private String mfg;
    /**
     * Divisor in the coefficient formula; read from the controller in save, or typed into the
     * dialog from message 2 when that read gives 0.
     */
    private long AH1 = 0;
    /**
     * Request built by dispose and reused by a manual sync (message 11), so a sync works only
     * after dispose has run once.
     */
    private Bundle bundle;
    /**
     * Reply content from getData, later handed to setParam; a set without a prior successful sync
     * throws.
     */
    private String msg_content;
    private Button bt_sync;
    private Button bt_set;
    /**
     * Set once the token request in dispose fails; getData then asks the user to press the set
     * button as the next step.
     */
    private boolean isNetError;
    /**
     * Prefix of the result toast in setParam, followed by "(10)" on success or "(11)" on failure.
     */
    private String info;
    private TextView tv_info;
    private TextView tv_tip;
    /**
     * Set only by a successful prepare and never cleared, so save is refused until start has
     * succeeded once on this screen.
     */
    private boolean isStart = false;

    public static void jump(Context activity) {
        Intent intent = new Intent(activity, BcTest0Activity.class);
        activity.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_bc_test0;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
        initData();
    }

    private void initView() {
        this.bt_save = findViewById(R.id.bt_save);
        this.bt_up = findViewById(R.id.bt_up);
        this.bt_down = findViewById(R.id.bt_down);
        this.bt_start = findViewById(R.id.bt_start);
        this.tv_way = findViewById(R.id.tv_way);
        this.tv_load = findViewById(R.id.tv_load);
        this.tv_speed = findViewById(R.id.tv_speed);
        this.tv_i = findViewById(R.id.tv_i);
        this.tv_v = findViewById(R.id.tv_v);
        this.bt_sync = findViewById(R.id.bt_sync);
        this.bt_set = findViewById(R.id.bt_set);
        this.tv_info = findViewById(R.id.tv_info);
        this.tv_tip = findViewById(R.id.tv_tip);
    }

    private void initListener() {
        this.bt_save.setOnClickListener(this);
        this.bt_up.setOnClickListener(this);
        this.bt_down.setOnClickListener(this);
        this.bt_start.setOnClickListener(this);

        this.bt_sync.setOnClickListener(this);
        this.bt_set.setOnClickListener(this);
    }

    private void initData() {
        disposeTitle();
        String tip = "操作手顺：\n" +
                "1、电梯停于最上阶（或最下阶），点击开始按钮\n" +
                "2、点击最下阶叫车按钮到达最下阶时（或点击最上阶叫车按钮到达最上阶时），点击保存按钮\n" +
                "3、点击最上阶叫车按钮到达最上阶时（或点击最下阶叫车按钮到达最下阶时），点击保存按钮\n" +
                "4、页面显示平衡系数值";
        tv_tip.setText(tip);
        initThread();
        // readData runs every 100 ms on its own thread until the screen is destroyed, and reads only
        // while ifRun is true.
        new Thread(runnable).start();
    }

    private void disposeTitle() {
        String code = getString(R.string.empty_load_bc);
        initTitle(code);
        setTitle(null, handler);
        // Back in the title bar and the hardware back key both open Y15AllowActivity and finish
        // this screen.
        initBack(new TCallback() {
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15AllowActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops device reads while hidden; onResume turns them back on after writing "00" again.
        ifRun = false;
    }

    private void init() {
        this.tv_way.setText("");
        this.tv_load.setText("");
        this.tv_speed.setText("");
        this.tv_i.setText("");
        this.tv_v.setText("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker looper; the polling loop ends separately once isDestroyed() becomes
        // true.
        this.handlerThread.quit();
    }

    private void initThread() {

        this.handlerThread = new HandlerThread("part");
        this.handlerThread.start();
        this.childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Queued work is dropped once the activity is finishing, so a late click does not
                // touch the device or databases.
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 1:
                            prepare();
                            break;
                        case 2:
                            up();
                            break;
                        case 3:
                            down();
                            break;
                        case 4:
                            save();
                            break;
                        case 5:
                            getValue();
                            break;
                        // Manual retry path: sync refetches msg_content with the bundle from
                        // dispose, and set applies it; neither restores ifRun, so readings stay
                        // frozen until an up/down run or onResume.
                        case 11:
                            handler.sendMessage(handler.obtainMessage(61, "G" + getString(R.string.please_wait)));
                            ifRun = false;
                            getData(bundle);
                            break;
                        case 12:
                            handler.sendMessage(handler.obtainMessage(61, "S" + getString(R.string.please_wait)));
                            ifRun = false;
                            setParam(msg_content);
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**BcTest0Activity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                } finally {
                    // Always hides the progress dialog, including for commands such as up() that
                    // never showed one.
                    handler.sendMessage(handler.obtainMessage(62));
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling is held off until the background thread has read mfg, written "00" and waited
        // 100 ms; if any step throws, ifRun stays false.
        this.ifRun = false;
        init();
        new Thread() {
            @Override
            public void run() {
                try {
                    mfg = Y15Model.getNumY15();
                    setValue("00");
                    Thread.sleep(100);
                    ifRun = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        if (isClick) {
            return;
        }
        isClick = true;
        try {
            switch (v.getId()) {
                case R.id.bt_start:
                    ifRun = false;
                    // Polling stops first so prepare's reads and writes do not interleave with
                    // readData on the polling thread.
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
                case R.id.bt_up:
                    // Clears the previous readings so save cannot store stale values left over
                    // from the other direction.
                    init();
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                    break;
                case R.id.bt_down:
                    init();
                    childHandler.sendMessage(childHandler.obtainMessage(3));
                    break;
                case R.id.bt_save:
                    // Message 80 shows this as a dialog; nothing is queued.
                    if (!isStart) {
                        handler.sendMessage(handler.obtainMessage(80, "请先点击 开始 按钮"));
                        return;
                    }
                    childHandler.sendMessage(childHandler.obtainMessage(4));
                    break;
                case R.id.bt_sync:
                    LogCollect.collectLog(mContext, "0035", LOG_TAG, "作番对策手动同步");
                    RecordLog.record(mContext, new RecordLog("YT**BcTest0A", bt_sync.getText().toString(), LOG_TAG));
                    childHandler.sendMessage(childHandler.obtainMessage(11));
                    break;
                case R.id.bt_set:
                    RecordLog.record(mContext, new RecordLog("YT**BcTest0A", bt_set.getText().toString(), LOG_TAG));
                    childHandler.sendMessage(childHandler.obtainMessage(12));
                    break;
            }
        } finally {
            isClick = false;
        }

    }

    /**
     * 往上
     */
    private void up() {
        try {
            // The way label is set before the writes, so readings shown after ifRun turns true
            // carry it; down() differs only in the first value written and the label.
            this.way = getString(R.string.upward);
            setValue("00");
            Thread.sleep(100);
            Y15RW.writeAddr(4223536L, 4, "8004FFFF");
            Thread.sleep(2000);
            Y15RW.writeAddr(4225616L, 2, "8001");
            ifRun = true;
        } catch (Exception e) {
            // Any write or sleep failure leaves polling off and reports the exception text in a
            // dialog.
            ifRun = false;
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void down() {
        try {
            this.way = getString(R.string.downward);
            setValue("00");
            Thread.sleep(100);
            Y15RW.writeAddr(4223536L, 4, "8002FFFF");
            Thread.sleep(2000);
            Y15RW.writeAddr(4225616L, 2, "8001");
            ifRun = true;
        } catch (Exception e) {
            ifRun = false;
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Begins a new measurement: shows progress, writes "81", removes this mfg's stored readings,
     * then checks two controller values before allowing saves.
     */
    private void prepare() {
        try {
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
            setValue("81");
            delete();
            String f1 = "";
            String f2 = "";
            try {
                f1 = Y15RW.readAddr(4223267L, 1).substring(6, 8);
                f2 = Y15RW.readAddr(4223295L, 2).substring(6, 8);
            } catch (Exception e) {
                LogModel.i("YT**BcTest0Activity", e.toString());
                throw e;
            }
            Thread.sleep(1000);
            // Start is allowed when both two-character values match or f1 is "01"; otherwise the
            // dialog reports f1 in decimal as the current landing, for example "0A" as 10.
            if (f1.equals(f2) || "01".equals(f1)) {
                this.isStart = true;
            } else {
                handler.sendMessage(handler.obtainMessage(80, "电梯请运行至最上阶或最下阶后，重试\n当前阶：" + Integer.parseInt(f1, 16)));
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Clears every balance_0 row for mfg, so a fresh start never mixes with readings from an
     * earlier attempt.
     */
    private void delete() {
        try {
            SQLiteDatabase sql1 = YTDBHelper.getDBHelper(this).openLink();
            String del1 = "delete from balance_0 where mfg_no = ? ";
            sql1.execSQL(del1, new String[]{mfg});
        } finally {
            YTDBHelper.getDBHelper(this).closeLink();
        }
    }

    private void save() {
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = YTDBHelper.getDBHelper(this).openLink();
            String load;
            // Saves only after a run has produced a displayed load and set way; otherwise it falls
            // through to write "81" and stores nothing.
            if (this.tv_load.getText().toString().length() > 0 && this.way != null) {
                // Deleting the matching row first keeps at most one row per direction, so saving
                // the same direction twice replaces the earlier reading.
                String del = "delete from balance_0 where mfg_no = ? and load = ? and way = ? ";
                load = "0%";
                sql.execSQL(del, new String[]{mfg, load, this.way});
                ContentValues cv = new ContentValues();
                cv.put("mfg_no", mfg);
                cv.put("load", load);
                cv.put("load_r", this.tv_load.getText().toString());
                cv.put("way", this.way);
                cv.put("speed", this.tv_speed.getText().toString());
                cv.put("current", this.tv_i.getText().toString());
                cv.put("voltage", this.tv_v.getText().toString());
                cv.put("flag", this.flag);
                sql.insert("balance_0", null, cv);
                try {
                    String sel = "select * from balance_0 where mfg_no = ? and load = ? order by flag , way asc";
                    cursor = sql.rawQuery(sel, new String[]{mfg, "0%"});
                    // Two rows means both directions are saved; the divisor is then read as four
                    // hex characters, for example "03E8" gives 1000.
                    if (cursor.getCount() == 2) {
                        AH1 = Integer.valueOf(Y15RW.readAddr(8394196L, 2).substring(6, 10), 16);

                        // With 0, message 2 asks the user for the value, and the dialog queues
                        // message 5 to run getValue.
                        if (0 == AH1) {
                            handler.sendMessage(handler.obtainMessage(2));
                        } else {
                            this.getValue();
                        }
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**BcTest0Activity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
            setValue("81");
        } catch (Exception e) {
            LogModel.printEx("YT**BcTest0Activity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            YTDBHelper.getDBHelper(this).closeLink();
        }
    }

    /**
     * Combines the saved up and down rows into the coefficient, replaces this mfg's pda_qc_balance
     * row, shows the result and may write the torque setting.
     */
    private void getValue() {
        SQLiteDatabase sqLiteDatabase = YTDBHelper.getDBHelper(this).openLink();
        SQLiteDatabase upSql = MTDBHelper.getDBHelper(this).openLink();
        Cursor cursor = null;
        try {
            String sql = "select * from balance_0 where mfg_no = ? and load = ? order by flag , way asc";
            cursor = sqLiteDatabase.rawQuery(sql, new String[]{mfg, "0%"});
            int way = cursor.getColumnIndex("way");
            int speed = cursor.getColumnIndex("speed");
            int current = cursor.getColumnIndex("current");
            int voltage = cursor.getColumnIndex("voltage");
            double I1 = 0.0, M1 = 0.0, O1 = 0.0, S1 = 0.0, K1 = 0.0;
            while (cursor.moveToNext()) {
                // The up row supplies K1, I1 and M1 and the down row supplies O1 and S1; the down
                // row's speed is not used, and empty columns leave the value at 0.0.
                if (getString(R.string.upward).equals(cursor.getString(way))) {
                    if (!TextUtils.isEmpty(cursor.getString(speed))) {
                        K1 = Double.parseDouble(cursor.getString(speed));
                    }
                    if (!TextUtils.isEmpty(cursor.getString(current))) {
                        I1 = Double.parseDouble(cursor.getString(current));
                    }
                    if (!TextUtils.isEmpty(cursor.getString(voltage))) {
                        M1 = Double.parseDouble(cursor.getString(voltage));
                    }
                } else if (getString(R.string.downward).equals(cursor.getString(way))) {
                    if (!TextUtils.isEmpty(cursor.getString(current))) {
                        O1 = Double.parseDouble(cursor.getString(current));
                    }
                    if (!TextUtils.isEmpty(cursor.getString(voltage))) {
                        S1 = Double.parseDouble(cursor.getString(voltage));
                    }
                }
            }
            // AH1 is checked before K1, and both are divisors below, so either being 0 ends with a
            // toast and no stored result.
            if (0 == AH1) {
                handler.sendMessage(handler.obtainMessage(90, "error AH1 "));
                return;
            }
            if (0 != K1) {
                // Example: I1 10, M1 300, O1 11, S1 300 give 6300; times 1.732, 0.98 and 0.88 is
                // 9410.16, halved 4705.08, divided by 9.8 is 480.11, then by AH1 1000 and K1 1.0
                // gives 0.4801.
                double f = ((I1 * M1 + O1 * S1) * 1.732 * 0.98 * 0.88) / 2 / 9.8 / AH1 / K1;
                BigDecimal bd = new BigDecimal(f);
                // Rounded half-up to two places, so 0.4801 becomes "0.48"; this string is both
                // stored and passed to setBrake.
                String value = String.valueOf(bd.setScale(2, RoundingMode.HALF_UP));
                LogModel.i("YT**BcTest0Activity", f + "," + value);
                ContentValues cv = new ContentValues();
                // Replaces any earlier result for this mfg, so pda_qc_balance keeps one row per
                // unit.
                String sql1 = "delete from pda_qc_balance where mfg_no = ? ";
                upSql.execSQL(sql1, new String[]{mfg});
                Thread.sleep(100);
                cv.put("mfg_no", mfg);
                String user = new SharedUser(mContext).getUser();
                cv.put("employee_no", user);
                cv.put("balancecoef", value);
                cv.put("read_date", TimeModel.getCurrentTime(20));
                cv.put("I1", I1);
                cv.put("M1", M1);
                cv.put("O1", O1);
                cv.put("S1", S1);
                // Stored as text with ",1" appended, for example "1000,1".
                cv.put("AH1", AH1 + ",1");
                cv.put("K1", K1);
                upSql.insert("pda_qc_balance", null, cv);
                Thread.sleep(100);
                handler.sendMessage(handler.obtainMessage(10, getString(R.string.balance_coefficient) + " ： " + value));
                String olmGroup = new SharedUser(mContext).getGroup();
                // Only groups "2" and "4" continue to the torque setting; an exception from it is
                // caught below and shown as a dialog.
                if ("2".equals(olmGroup) || "4".equals(olmGroup)) {
                    setBrake(value);
                }
            } else {
                handler.sendMessage(handler.obtainMessage(90, "error K1 "));
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            YTDBHelper.getDBHelper(this).closeLink();
            MTDBHelper.getDBHelper(this).closeLink();
        }
    }

    /**
     * Single-byte write used to bracket operations: "00" before polling runs, "81" after prepare
     * and save; failures are only printed.
     */
    private void setValue(String value) {
        try {
            Y15RW.writeAddr(4228348L, 1, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each readData call sleeps 100 ms first, so the loop polls about ten times a second and idles
     * while ifRun is false.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            while (!isDestroyed()) {
                readData();
            }
        }
    };

    /**
     * Main-thread end of all messages: 1 formats readings, 2 asks for AH1, 10 to 12 update
     * tv_info, 61 and 62 show and hide progress, 9 and 80 show dialogs, 90 shows a toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 10:
                    tv_info.setText(LogModel.getMsg(msg));
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 11:
                    tv_info.setText(LogModel.getMsg(msg));
                    bt_sync.setVisibility(View.VISIBLE);
                    break;
                case 12:
                    tv_info.setText(LogModel.getMsg(msg));
                    bt_set.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // A poll whose block came back empty changes nothing on screen.
                    if (bData.length() == 0) {
                        break;
                    }
                    try {
                        // load_r and speed are overwritten in place with formatted text; readData
                        // writes fresh raw values before posting each new message 1.
                        load_r = String.valueOf(Integer.valueOf(load_r, 16));
                        tv_load.setText(load_r);
                        tv_way.setText(way);
                        // Current, voltage and speed are updated only when characters 6 to 9 are
                        // "FFFF"; the load and direction are shown in any case.
                        if (bData.startsWith("FFFF", 6)) {
                            long i_temp = Long.parseLong(bData.substring(10, 14), 16);
                            String current;
                            // Values above 32767 are shown as 65536 minus the value, for example
                            // 65436 shows as "1.00", the same as 100, with no sign.
                            if (i_temp > 32767) {
                                current = getValue((65536 - i_temp) + "", 2);
                            } else {
                                current = getValue(i_temp + "", 2);
                            }
                            tv_i.setText(current);

                            long v_temp = Long.parseLong(bData.substring(14, 18), 16);
                            String voltage = getValue(v_temp + "", 1);
                            tv_v.setText(voltage);

                            // Speed is in thousandths, for example "03E8" is 1000 and shows
                            // "1.000"; voltage in tenths, for example 2200 shows "220.0".
                            long s_temp = Long.parseLong(speed, 16);
                            speed = getValue(s_temp + "", 3);
                            tv_speed.setText(speed);
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**BcTest0Activity", e);
                    }
                    break;
                case 80:
                case 9:
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 61:
                    showProgressDialog(LogModel.getMsg(msg));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 90:
                    Toast.makeText(mContext, YTModel.getMsg(msg), Toast.LENGTH_LONG).show();
                    break;
                // Prompts for AH1 in kg; a positive whole number queues getValue, and zero, a
                // negative or unparsable input reopens the same prompt.
                case 2:
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.rated_load));
                    bundle.putString("hint", getString(R.string.hint_input_load));
                    bundle.putString("unit", "kg");
                    bundle.putString("positive", getString(R.string.confirm));
                    bundle.putString("negative", getString(R.string.back));
                    CustomDialog.showAlertDialogByET1(mContext, bundle, new CustomDialog.CustomClickListener1() {

                        @Override
                        public void clickPositive(String value) {
                            try {
                                AH1 = Integer.parseInt(value);
                                if (AH1 > 0) {
                                    childHandler.sendMessage(childHandler.obtainMessage(5));
                                } else {
                                    handler.sendMessage(handler.obtainMessage(2));
                                }
                            } catch (Exception e) {
                                handler.sendMessage(handler.obtainMessage(2));
                            }
                        }

                        @Override
                        public void clickNegative(String value) {
                        }
                    });
                    break;
            }
        }
    };

    private void readData() {
        try {
            Thread.sleep(100);
            if (ifRun) {
                this.bData = Y15RW.readAddr(4225600L, 6);
                this.speed = Y15RW.readAddr(4223276L, 3).substring(6, 10);
                this.load_r = Y15RW.readAddr(4223291L, 2).substring(6, 8);
                Y15RW.readAddr(4225635L, 1);
                handler.sendMessage(handler.obtainMessage(1));
            }
        } catch (Exception e) {
            this.ifRun = false;
            handler.sendMessage(handler.obtainMessage(9, e.toString()));
        }
    }

    /**
     * Divides by 10, 100 or 1000 for modes 1, 2 and 3 and rounds half-up to 1, 2 or 3 places;
     * "1234" in mode 2 gives "12.34", and any other mode returns "".
     */
    private String getValue(String value, int i) {
        String fl = "";
        switch (i) {
            case 1:
                double d = Double.parseDouble(value) / 10;
                BigDecimal bd = new BigDecimal(d);
                fl = String.valueOf(bd.setScale(1, RoundingMode.HALF_UP));
                break;
            case 2:
                d = Double.parseDouble(value) / 100;
                bd = new BigDecimal(d);
                fl = String.valueOf(bd.setScale(2, RoundingMode.HALF_UP));
                break;
            case 3:
                d = Double.parseDouble(value) / 1000;
                bd = new BigDecimal(d);
                fl = String.valueOf(bd.setScale(3, RoundingMode.HALF_UP));
                break;
        }
        return fl;
    }

    /**
     * 设置转矩
     */
    private void setBrake(String value) throws Exception {
        handler.sendMessage(handler.obtainMessage(61, "W" + getString(R.string.please_wait)));
        try {
            ifRun = false;
            float f = Float.parseFloat(value);
            // Only coefficients from 0.45 to 0.50 lead to a write; others are shown as "v,"
            // followed by the value and nothing is sent.
            if (f < 0.45d || f > 0.5d) {
                handler.sendMessage(handler.obtainMessage(90, "v," + f));
                return;
            }
            dispose(f);
        } finally {
            // Polling resumes and progress hides on every exit, including the early return and any
            // exception from dispose.
            ifRun = true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Builds an F004 request whose remark holds four address and byte pairs derived from the
     * coefficient, fetches the reply from the server, then applies it.
     */
    private void dispose(Float f) throws Exception {
        info = "抱闸侦测转矩设定";
        String mfg = Y15Model.getNumY15();
        bundle = new Bundle();
        bundle.putString("func", "F004");
        bundle.putString("mfg", mfg);
        String ver = Y15Model.getU8(false).getString("name");
        bundle.putString("mpu_version", ver);
        // Example: f 0.48 gives v 1.04 and temp 54, so a is "0040" (64) and b is "0036" (54); f
        // 0.5 gives temp 50, a "003C", b "0032".
        double v = (0.5 - f) * 2 + 1;
        int temp = (int) (v * 100) - 50;
        String a = String.format("%04X", temp + 10);
        String b = String.format("%04X", temp);
        LogModel.i("YT**BcTest0Activity", temp + "," + a + "," + b);
        // Each four-digit hex value is split into its high and low byte, giving for 0.48
        // "008011CC00,008011CD40,008011CE00,008011CF36".
        bundle.putString("remark",
                "008011CC" + a.substring(0, 2)
                        + ",008011CD" + a.substring(2, 4)
                        + ",008011CE" + b.substring(0, 2)
                        + ",008011CF" + b.substring(2, 4));
        // A token failure reveals the sync button and throws, leaving bundle set so message 11 can
        // resend it later.
        try {
            HttpApi.getToken(mContext);
        } catch (Exception e) {
            this.isNetError = true;
            String info = "请至网络好的地方,点击 " + bt_sync.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(11, info));
            throw new Exception(info);
        }
        getData(bundle);
        setParam(msg_content);
    }

    /**
     * A non-zero code in the reply becomes an exception carrying the server message and the code;
     * only code 0 stores msg_content.
     */
    private void getData(Bundle bundle) throws Exception {
        Bundle b = RemedyModel.getDataFunc(mContext, bundle);
        int code = b.getInt("code");
        if (code != 0) {
            String message = b.getString("message");
            throw new Exception(message + getString(R.string.work_error1) + code);
        }
        msg_content = b.getString("msg_content");
        // After an earlier network failure the user finishes by hand: the set button is revealed
        // and a dialog says to press it.
        if (isNetError) {
            String info = "请点击 " + bt_set.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(12, info));
            handler.sendMessage(handler.obtainMessage(80, info));
        }
    }

    /**
     * Needs msg_content from a successful getData; otherwise it throws and the user is told to
     * press sync.
     */
    private void setParam(String msg_content) throws Exception {
        if (msg_content == null || msg_content.isEmpty()) {
            throw new Exception("请点击 " + bt_sync.getText().toString() + " 按钮");
        }
        startRead(handler);
        // On success the controller is restarted, given 200 ms, read once more (a failure there
        // adds 200 ms), then after another 200 ms the base data is collected.
        boolean success = RemedyModel.checkRemedyFunc(mContext, msg_content, "04");
        if (success) {
            handler.sendMessage(handler.obtainMessage(90, "电梯重启中"));
            Y15Model.restartMpu();
            Thread.sleep(200);
            try {
                Y15Model.getNumY15();
            } catch (Exception e) {
                LogModel.printEx("YT**BcTest0Activity", e);
                Thread.sleep(200);
            }
            Thread.sleep(200);
            new Addr15API(mContext).collectBase("4", 0);
            handler.sendMessage(handler.obtainMessage(90, info + "(10)"));
        } else {
            handler.sendMessage(handler.obtainMessage(90, info + "(11)"));
        }
    }
}
