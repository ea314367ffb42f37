/*
 * Runs the unit-reading screen. The user enters or receives a 7-character unit number, connects a
 * serial or Bluetooth link, then opens a type-specific read fragment, a fault-detail screen, or a
 * type-specific main activity. The Bluetooth button hands work to a background HandlerThread.
 * There disposeBlue looks up the unit type (dbType), picks a connection command, and reaches
 * prepare() either directly or after DeviceListActivity returns OK. prepare() sets isConnect, and
 * every other action checks it before running. Background code reaches the UI only through the
 * main-looper handler's message codes or handler.post. For maintenance plans, the "flag_first"
 * preference is set by disposeBlue and cleared by surveyOften, and it blocks disposeRead while it
 * is set.
 */
package zaltafen.yt.ytoffline.read;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvoto.mpua.Y15MainActivity;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.local.LocalActivity;
import com.garrilin.mnk.MainMnkActivity;
import com.garrilin.view.dialog.DialogWaitCheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.authkey.KeyModel;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.HintException;
import zaltafen.yt.model.IdModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytapp.YTInstance;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.YTMPUCheck;
import zaltafen.yt.ytentann.activity.EntMainActivity;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.ytoffline.FaultDetailActivity;
import zaltafen.yt.ytoffline.FormReportMainTcdOften;
import zaltafen.yt.ytyesann.activity.EsMainActivity;

/**
 * Keeps unit, plan and connection state in fields that are written by both the main thread and the
 * "part" HandlerThread. Because of that, every UI change made from background code is routed
 * through handler.
 */
public class ReadActivity extends LocalActivity implements View.OnClickListener {

    private static final String TAG = "YT**ReadActivity";
    /**
     * Unit number, set from the "mfg" extra, from PlanInfo[1], from the first 7 characters typed,
     * or from the device readback in surveyOften. disposeBlue and jumpDetail act only when it is
     * exactly 7 characters long.
     */
    private String mfg_no;
    /**
     * Plan kind, plan due date and plan number, taken from PlanInfo indexes 2, 3 and 4. They stay
     * null when the screen was not opened with a plan.
     */
    private String plan2;
    private String plan_no;
    private String due_date;
    private EditText et_mfg;
    private TextView tv_due;
    private TextView tv_warn;
    private Button bt_read;
    private Button bt_blue;
    private Button bt_ann;
    private Button bt_survey;
    private Button bt_detail;
    /**
     * True only when the launching intent carries a PlanInfo array. It enables the rule notice,
     * the due check, the flag_first survey gate and the tcd_often gate.
     */
    private boolean isPlan = false;
    /**
     * Becomes true when voice.txt is missing or holds a date other than today. It decides whether
     * completion records today's date, and whether dismissing the notice stops the voice.
     */
    private boolean isTodayFirst = false;
    /**
     * Set to true only by prepare(). Each action path checks it together with the live port's
     * connection status.
     */
    private boolean isConnect;
    /**
     * Decided per survey run from the shared counter. Message 88 text is toasted only while this
     * is true; otherwise it is only logged.
     */
    private boolean isSurvey;
    /**
     * Copied from "spec1" in disposeBlue, which throws before reaching prepare() when it is null
     * or empty. So once isConnect is true, the switches in disposeRead and disposeAnn see a
     * non-empty value.
     */
    private String dbType;
    /**
     * Operator group from SharedUser, refreshed in onResume and in disposeBlue, and passed to the
     * read fragment.
     */
    private String olmGroup;
    private FragmentManager manager;

    //步骤标记，作番变更或回到页面时重置
    public static boolean isStep1, isStep2, isStep3;
    /**
     * Rule-notice dialog. It is set back to null whenever it is dismissed by code, so the next
     * notice builds a fresh one.
     */
    private DialogWaitCheck dialogWait1;
    /**
     * Created together with the activity and used once for the notice audio. It is released on
     * completion, on a dismissal that is not today's first, or in onDestroy. Each of these nulls
     * the field so onDestroy skips a player already released.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dt_read);
        try {
            initView();
            initData();
            initListener();
            initRuleNotice();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    private void initView() {
        et_mfg = findViewById(R.id.et_mfg);
        tv_due = findViewById(R.id.tv_due);
        tv_warn = findViewById(R.id.tv_warn);
        bt_read = findViewById(R.id.bt_read);
        bt_blue = findViewById(R.id.bt_blue);
        bt_survey = findViewById(R.id.bt_survey);
        bt_ann = findViewById(R.id.bt_ann);
        bt_detail = findViewById(R.id.bt_detail);
        // The detail button appears later through main handler message 11, and the survey button
        // through the plan path in disposeBlue.
        bt_detail.setVisibility(View.GONE);
        bt_survey.setVisibility(View.GONE);
    }

    private void initData() {
        manager = getSupportFragmentManager();
        Intent intent = getIntent();
        if (intent != null) {
            mfg_no = intent.getStringExtra("mfg");
            LogModel.i(TAG, "mfg:" + mfg_no);
            // A unit number passed directly locks the field, so the user cannot change it.
            if (mfg_no != null) {
                et_mfg.setText(mfg_no);
                et_mfg.setEnabled(false);
            }
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The array is expected to hold at least five entries; fewer makes the log line
                // throw, which onCreate only logs. Example: a plan with kind "A" and due D gives
                // the banner plan_date + "D -- " + plan_kind + "A".
                String[] planInfo = bundle.getStringArray("PlanInfo");
                if (planInfo != null) {
                    isPlan = true;
                    LogModel.i(TAG, planInfo[0] + "," + planInfo[1] + "," + planInfo[2] + "," + planInfo[3] + "," + planInfo[4]);
                    et_mfg.setText(planInfo[1]);
                    et_mfg.setEnabled(false);
                    mfg_no = planInfo[1];
                    plan_no = planInfo[4];
                    plan2 = planInfo[2];
                    due_date = planInfo[3];
                    String due = getString(R.string.plan_date) + due_date + " -- " + getString(R.string.plan_kind) + plan2;
                    tv_due.setText(due);
                    tv_due.setVisibility(View.VISIBLE);
                }
            }
        }
        // Started here, before initListener, so childHandler already exists when the first button
        // click posts to it.
        initThread();
    }

    private HandlerThread handlerThread;
    private Handler childHandler;

    private void initThread() {
        // A single background thread runs the Bluetooth setup (1), the fault survey (2) and
        // prepare (11) one after another, so they never overlap. onDestroy quits it.
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages still queued after the activity starts finishing are dropped. An
                // exception inside one job is logged and does not stop the thread.
                if (isFinishing()) return false;
                try {
                    switch (msg.what) {
                        case 1:
                            disposeBlue();
                            break;
                        case 2:
                            surveyOften(ReadActivity.this);
                            break;
                        case 11:
                            prepare();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                }
                return false;
            }
        });
    }

    /**
     * 保养计划首次读取时，弹出保养合规性提醒并播放语音
     */
    private void initRuleNotice() {
        //只有'计划'才有
        if (isPlan) {
            Bundle bundle = new Bundle();
            bundle.putString("mfg_no", mfg_no);
            bundle.putString("due_date", due_date);
            // The notice flow runs only when ReadModel.isFirstRead returns true for this unit and
            // due date.
            if (ReadModel.isFirstRead(mContext, bundle, handler)) {
                LogModel.i(TAG, "initRuleNotice:" + mfg_no + "==>" + due_date);
                //判断文件是否存在，存在则读取文件
                try {
                    // voice.txt in the app's external files directory holds the yyyy-MM-dd date of
                    // the last notice that played to the end.
                    File file = new File(getExternalFilesDir(null) + File.separator + "voice.txt");
                    if (!file.exists()) {
                        //文件不存在则为当日首次
                        isTodayFirst = true;
                    } else {
                        //如若文件已经存在，然后判断日期是否为今日
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String time = sdf.format(new Date());
                        FileInputStream fis = new FileInputStream(getExternalFilesDir(null) + File.separator + "voice.txt");
                        InputStreamReader inputStreamReader = new InputStreamReader(fis);
                        BufferedReader reader = new BufferedReader(inputStreamReader);
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        // Lines are joined without separators, so a stored date followed by a line
                        // break still equals today's formatted date.
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        reader.close();
                        String content = stringBuilder.toString();
                        //判断日期是否为今日
                        if (!content.equals(time)) {
                            isTodayFirst = true;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //声音播报完毕之后，当日首次则把date日期写入
                try {
                    // Any progress dialog and any earlier notice are closed first, so only one
                    // notice is on screen.
                    hideProgressDialog();
                    if (dialogWait1 != null) {
                        if (dialogWait1.isShowing()) {
                            dialogWait1.dismiss();
                            dialogWait1 = null;
                        }
                    }
                    if (dialogWait1 == null) {
                        dialogWait1 = new DialogWaitCheck.Builder(mContext)
                                .setInfo(getString(R.string.planNotice))
                                .setTitle("保养合规性提醒")
                                .create();
                    }
                    // When the notice is not today's first, closing the dialog stops the voice by
                    // releasing the player. On today's first, closing it leaves the voice playing
                    // to the end.
                    dialogWait1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                //非当日首次，关闭提醒时停止播报
                                if (!isTodayFirst) {
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                    dialogWait1.show();
                    dialogWait1.setSize(mContext);
                    AssetFileDescriptor afd = getAssets().openFd("notice.mp3");
                    //这里只需要设置setDataSourec方法的后面三个参数就行，
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mediaPlayer.setVolume(1, 1);
                    // The player was created on the main thread, so its prepared callback runs on
                    // the main looper after this method returns. The listener set on the next
                    // lines is therefore already in place.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer media) {
                            // On today's first play, today's date overwrites voice.txt, so later
                            // plans that day are not first. The player is then released and the
                            // dialog closed. Closing it also runs the dismiss listener.
                            try {
                                try {
                                    //播报已经结束，记录播报日期
                                    if (isTodayFirst) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                        String time = sdf.format(new Date());
                                        FileOutputStream fos = new FileOutputStream(getExternalFilesDir(null) + File.separator + "voice.txt");
                                        // 将要存储的字符串转换为byte数组
                                        byte[] bytes = time.getBytes();
                                        fos.write(bytes);
                                        fos.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                media.release();
                                mediaPlayer = null;
                                if (dialogWait1 != null && dialogWait1.isShowing()) {
                                    dialogWait1.dismiss();
                                    dialogWait1 = null;
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops any background jobs still queued.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void jumpDetail() {
        // Needs both the activity flag and a live port. The button that calls this is shown only
        // after main handler message 11.
        ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
        if (!isConnect || mISerialPort == null || !mISerialPort.getConnectionStatus()) {
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.click_con_button)));
            return;
        }
        if (!TextUtils.isEmpty(mfg_no) && mfg_no.length() == 7) {
            Intent intent = new Intent(this, FaultDetailActivity.class);
            intent.putExtra("mfg_no", mfg_no);
            startActivity(intent);
        } else {
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.please_enter_mfg)));
        }
    }

    private void initListener() {
        bt_read.setOnClickListener(this);
        bt_blue.setOnClickListener(this);
        // 按钮样式变色
        StyleUtils.changeButton(bt_read, 11);
        bt_detail.setOnClickListener(this);
        bt_survey.setOnClickListener(this);
        bt_ann.setOnClickListener(this);

        //输入框监听
        et_mfg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int end) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: typing "ab12345x" stores "AB12345". Text shorter than 7 characters
                // keeps the previous mfg_no. Any accepted change resets the three step flags.
                if (et_mfg.getText().toString().length() >= 7) {
                    try {
                        mfg_no = editable.toString().trim().toUpperCase().substring(0, 7);
                        isStep1 = false;
                        isStep2 = false;
                        isStep3 = false;
                    } catch (Exception err) {
                        handler.sendMessage(handler.obtainMessage(80, "作番异常，请重新输入"));
                        et_mfg.setText("");
                    }
                }
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // HintException carries text meant for the user, which is shown as a dialog through
        // message 80. Any other exception shows its toString text.
        try {
            SoftKeyboardUtils.hideSoftKeyboard(ReadActivity.this);
            switch (v.getId()) {
                case R.id.bt_read:
                    RecordLog.record(mContext, new RecordLog("ReadA", bt_read.getText().toString(), mfg_no));
                    disposeRead();
                    break;
                case R.id.bt_blue:
                    // Writes the normalized uppercase 7-character value back into the field before
                    // the background lookup uses mfg_no.
                    et_mfg.setText(mfg_no);
                    RecordLog.record(mContext, new RecordLog("ReadA", bt_blue.getText().toString(), mfg_no));
                    // disposeBlue runs on the "part" thread and reports back only through handler
                    // messages and handler.post.
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
                case R.id.bt_detail:
                    RecordLog.record(mContext, new RecordLog("ReadA", ((Button) v).getText().toString(), mfg_no));
                    jumpDetail();
                    break;
                case R.id.bt_survey:
                    RecordLog.record(mContext, new RecordLog("ReadA", bt_survey.getText().toString(), mfg_no));
                    ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                    // The same connection gate as disposeRead and disposeAnn, checked here on the
                    // main thread before the survey is queued.
                    if (!isConnect || mISerialPort == null || !mISerialPort.getConnectionStatus()) {
                        handler.sendMessage(handler.obtainMessage(80, getString(R.string.click_con_button)));
                        return;
                    }
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                    break;
                case R.id.bt_ann:
                    RecordLog.record(mContext, new RecordLog("ReadA", ((Button) v).getText().toString(), mfg_no));
                    disposeAnn();
                    break;
            }
        } catch (HintException e) {
            handler.sendMessage(handler.obtainMessage(80, e.getMessage()));
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void disposeRead() throws Exception {
        ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
        // Reading needs a port found by disposeBlue and still connected.
        if (!isConnect || mISerialPort == null || !mISerialPort.getConnectionStatus()) {
            throw new HintException(getString(R.string.click_con_button));
        }
        // Plan fields stay null for a non-plan read. The fragment receives the same keys either
        // way.
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_plan", isPlan);
        bundle.putString("plan_no", plan_no);
        bundle.putString("olmGroup", olmGroup);
        bundle.putString("mfg_no", mfg_no);
        bundle.putString("due_date", due_date);
        bundle.putString("kind", plan2);
        // For Y15 and ENT plans, reading is blocked while the survey flag is still set, and also
        // while unprocessed repeat faults remain for this unit.
        if (isPlan) {
            PlanModel.checkPlanCount(this);
            if ("ENT".equals(dbType) || "Y15".equals(dbType)) {
                SharedPreferences spfFlag = getSharedPreferences("FLAG", MODE_PRIVATE);
                boolean isFirst1 = spfFlag.getBoolean("flag_first", false);
                LogModel.d(TAG, "flag_first1:" + isFirst1);
                if (isFirst1) {
                    throw new HintException("请先点击“多发处理”按钮进行检测");
                } else {
                    SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
                    Cursor cursor = null;
                    try {
                        String sel = "select * from tcd_often where mfg_no = ? and  flag1 = ? and (flag2 = ? or flag2 = ? or flag2 = ?)";
                        // A row counts as unprocessed when flag1 is "N" and flag2 is "10", "20" or
                        // "30". One such row is enough to block reading.
                        String[] sel_ids = new String[]{mfg_no, "N", "10", "20", "30"};
                        cursor = dnDb.rawQuery(sel, sel_ids);
                        if (cursor.moveToFirst()) {
                            // 多发未处理
                            throw new HintException("仍有多发未处理，请点击“多发处理”按钮处理！");
                        }
                    } finally {
                        // Runs on both the normal and the throwing path, so the cursor and the
                        // link are closed even when the HintException above is raised.
                        if (cursor != null) {
                            cursor.close();
                        }
                        MyDBHelper.getDBHelper(this).closeLink();
                    }
                }
            }
        }

        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment;
        // ES and EP share one fragment, as do SYI and MONARCH. replace swaps out whatever fragment
        // fl_fragment currently holds.
        switch (dbType) {
            case "Y15":
                fragment = new Read15Fragment();
                break;
            case "ES":
            case "EP":
                fragment = new ReadEsFragment();
                break;
            case "SYI":
            case "MONARCH":
                fragment = new ReadSyiFragment();
                break;
            case "ENT":
                fragment = new Read09Fragment();
                break;
            default:
                throw new HintException(YTConstants.PLEASE_CONTACT + getString(R.string.el_type_error) + dbType);
        }
        fragment.setArguments(bundle);
        transaction.replace(R.id.fl_fragment, fragment);
        transaction.commit();
    }

    private void disposeBlue() {
        try {
            if (mfg_no != null && mfg_no.length() == 7) {
                // The unit is stored on the application before selectMfgInfo, which is given only
                // the activity.
                MyApplication.getInstance().setMfg_no(mfg_no);
                Bundle bundle = FunctionModel.selectMfgInfo(this);
                handler.sendMessage(handler.obtainMessage(90, "tag:" + bundle.getString("tag")));
                SharedUser sharedUser = new SharedUser(this);
                String group = sharedUser.getGroup();
                olmGroup = group;
                dbType = bundle.getString("spec1");
                String spec = bundle.getString("spec");
                boolean isAuth = bundle.getBoolean("auth");
                LogModel.i(TAG, "sec," + spec + "," + spec);
                // An unknown type always aborts. If the unit is also not authorized,
                // IdModel.disposeControl is called first.
                if (dbType == null || dbType.isEmpty()) {
                    if (!isAuth) {
                        Bundle b = new Bundle();
                        b.putString("mfg", mfg_no);
                        IdModel.disposeControl(mContext, b);
                    }
                    throw new HintException(YTConstants.PLEASE_CONTACT + getString(R.string.type_error) + "," + dbType + "," + spec);
                }

                if (isPlan) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("due_date", due_date);
                    bundle1.putString("mfg_no", mfg_no);
                    // A plan already read for this due date stops here without touching the
                    // connection.
                    if (PlanModel.checkDue(this, bundle1)) {
                        handler.sendMessage(handler.obtainMessage(80, "该计划已完成资料读取 ( " + mfg_no + " )"));
                        return;
                    } else if (!"ES".equals(dbType)) {  //ES不记录
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bt_survey.setVisibility(View.VISIBLE); // 显示多发处理
                                tv_warn.setText("备 注：多发故障处理完毕后，才能完成保养计划");
                            }
                        });
                        //这里写一个全局变量是true 即表示 需要多发计划 直到真正执行多发计划才为false
                        SharedPreferences spfFlag = getSharedPreferences("FLAG", MODE_PRIVATE);
                        SharedPreferences.Editor editor = spfFlag.edit();
                        editor.putBoolean("flag_first", true); //flag_first 表示点击读取资料之后自动进行多发处理 决定读取资料页面是否正常显示
                        editor.apply();
                    }
                }
                // check item
                List<String> availableList = FunctionModel.selectItem4(this);
                // The command value only selects the connection mode passed to SerialModel or
                // DeviceListActivity. An unknown type throws before any port work starts.
                int cmd = 0;
                switch (dbType) {
                    case "Y15":
                        cmd = 15;
                        if (availableList.contains("E_2_2_3")) { //判断页面显示
                            // Main handler message 11 shows the detail button, unlike childHandler
                            // message 11, which calls prepare().
                            handler.sendMessage(handler.obtainMessage(11));
                        }
                        break;
                    case "SYI":
                        cmd = 384;
                        break;
                    case "ES":
                        cmd = 9;
                        break;
                    case "EP":
                        cmd = 9;
                        break;
                    case "ENT":
                        cmd = 9;
                        handler.sendMessage(handler.obtainMessage(11));
                        break;
                    case "MONARCH":
                        cmd = 384;
                        break;
                    default:
                        throw new HintException("机型异常,请确认后重试," + dbType + "," + spec);
                }
                SerialModel serialModel = new SerialModel(this);
                ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                // With no live port, findSerialPort runs first. A USB port left on the application
                // is ready at once. Otherwise the device list opens on the main thread, and
                // prepare() follows only through the launcher result.
                if (mISerialPort == null || !mISerialPort.getConnectionStatus()) {
                    serialModel.findSerialPort(cmd, false, handler);
                    ISerialPort mISerialPort1 = MyApplication.getInstance().getSerialPort();
                    if (mISerialPort1 instanceof UsbSerialPort) {
                        prepare();
                    } else {
                        // Copied into a final local so the Runnable can capture it.
                        final int type = cmd;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = DeviceListActivity.initIntent(mContext, type);
                                launcher.launch(intent);
                            }
                        });
                    }
                } else {
                    //切换蓝牙
                    serialModel.change(cmd);
                    prepare();
                }
            } else {
                throw new HintException(getString(R.string.please_input_mfg));
            }
        } catch (HintException e) {
            handler.sendMessage(handler.obtainMessage(80, e.getMessage()));
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            // Unexpected failures are also passed to SerialModel.initBt, along with their text.
            SerialModel.initBt(e.toString());
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires. Only on RESULT_OK is the connection marked
     * ready, through message 11 on childHandler, which calls prepare() off the main thread.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any other result, including a cancelled device list, leaves isConnect
                    // unchanged.
                    if (result.getResultCode() == RESULT_OK) {
                        LogModel.i(TAG, "launcher");
                        childHandler.sendMessage(childHandler.obtainMessage(11));
                    }
                }
            });

    private void disposeAnn() throws HintException {
        // Uses the same connection gate as reading. The chosen activity depends only on dbType.
        ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
        if (!isConnect || mISerialPort == null || !mISerialPort.getConnectionStatus()) {
            throw new HintException(getString(R.string.click_con_button));
        }
        switch (dbType) {
            case "ES":
            case "EP":
                Intent intentEs = new Intent(this, EsMainActivity.class);
                startActivity(intentEs);
                break;
            case "SYI":
            case "MONARCH":
                //先清除当前串口
                MyApplication.getInstance().setSerialPort(null);
                Intent intentSyi = new Intent(this, MainMnkActivity.class);
                startActivity(intentSyi);
                break;
            case "Y15":
                Intent intent15 = new Intent(this, Y15MainActivity.class);
                startActivity(intent15);
                break;
            case "ENT":
                Intent intent = new Intent(this, EntMainActivity.class);
                startActivity(intent);
                break;
            default:
                throw new HintException(YTConstants.PLEASE_CONTACT + getString(R.string.el_type_error) + dbType);

        }

    }


    /**
     * Chooses the address passed to EntModel.getOftenCode in surveyOften.
     */
    private boolean isAuthENT = false;
    /**
     * Main-thread handler: 21 opens the repeat-fault report, 1 and 2 show and hide progress, 88
     * logs and may toast, 90 toasts, 80 shows a dialog, and 11 shows the detail button. Messages
     * arriving after finish are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {

                switch (msg.what) {
                    case 21:
                        Intent intent = new Intent(ReadActivity.this, FormReportMainTcdOften.class);
                        // Six entries with the unit at index 1, the same position initData reads
                        // for PlanInfo. The plan kind is passed on at index 2.
                        String[] planInfo = {"E", mfg_no, plan2, "", "00", ""};
                        intent.putExtra("PlanInfo", planInfo);
                        startActivity(intent);
                        break;
                    case 1:
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 2:
                        hideProgressDialog();
                        break;
                    case 88:
                        LogModel.i(TAG, LogModel.getMsg(msg));
                        if (isSurvey) {
                            Toast.makeText(mContext, LogModel.getMsg(msg), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 90:
                        ToastUtils.showLong(ReadActivity.this, LogModel.getMsg(msg));
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 11:
                        // 显示详细异常按钮
                        bt_detail.setVisibility(View.VISIBLE);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
    };

    /**
     * Time of the last back press that showed the exit toast. Example: presses at 0 ms and 1500 ms
     * finish the activity; presses at 0 ms and 2500 ms only toast twice.
     */
    private long mExitTime = 0;

    @Override
    public void onResume() {
        super.onResume();
        // The step flags are cleared on every return to this screen, including the first start.
        isStep1 = false;
        isStep2 = false;
        isStep3 = false;
        SharedUser sharedUser = new SharedUser(mContext);
        olmGroup = sharedUser.getGroup();
    }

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

    private void prepare() {
        // Reached from disposeBlue or from the launcher result, always on the "part" thread, so
        // the toast goes through handler.
        isConnect = true;
        handler.sendMessage(handler.obtainMessage(90, getString(R.string.mpu_ok)));
    }

    private void surveyOften(Context context) {
        // Progress is shown first, and the finally block hides it on every path.
        handler.sendMessage(handler.obtainMessage(1, getString(R.string.please_wait)));
        // Uses the field text rather than mfg_no, so the unit read back from the device must match
        // what is displayed.
        String mfg_no0 = et_mfg.getText().toString().trim().toUpperCase();
        String mfg_no1;
        boolean isDelivery;
        try {
            SharedPreferences spfFlag = getSharedPreferences("FLAG", MODE_PRIVATE);
            boolean isFirst1 = spfFlag.getBoolean("flag_first", false);
            LogModel.d(TAG, "flag_first:" + isFirst1);
            // The device readback runs only while flag_first is set. Otherwise the method goes
            // straight to clearing the flag and checking tcd_often.
            if (isFirst1) {
                try {
                    int i = YTInstance.getInstance().atomicInteger.get();
                    // Each survey run uses up one count from the shared counter while it is above
                    // zero, and only those runs toast message 88 text.
                    if (i > 0) {
                        isSurvey = true;
                        YTInstance.getInstance().atomicInteger.decrementAndGet();
                    } else {
                        isSurvey = false;
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                }
                if ("Y15".equals(dbType)) {
                    Y15RW.initContent(false);
                    Thread.sleep(10L);
                    mfg_no1 = Y15Model.getNumY15();
                    // Any mismatch aborts before anything is stored. flag_first then stays true,
                    // so plan reading stays blocked.
                    if (!mfg_no0.equals(mfg_no1)) {
                        throw new HintException("作番不匹配，请确认作番后再操作！");
                    }
                    mfg_no = mfg_no1;
                    MyApplication.getInstance().setMfgBase(mfg_no);
                    Y15INFO.H8Ver = Y15Model.getU8(false);
                    Y15INFO.SetAll();
                    MyApplication.getInstance().setMfg_no(mfg_no);
                    Bundle bundle = FunctionModel.selectMfgInfo(this);
                    handler.sendMessage(handler.obtainMessage(90, "tag:" + bundle.getString("tag")));
                    boolean isAuth = bundle.getBoolean("auth");
                    if (!isAuth) {
                        Bundle b = new Bundle();
                        b.putString("mfg", mfg_no);
                        IdModel.disposeControl(mContext, b);
                    }
                    String e = KeyModel.refreshY15(context);
                    LogModel.i(TAG, "refreshY15:" + e);
                    // For Y15, a failed key refresh aborts the survey.
                    if (!"OK".equals(e)) {
                        throw new HintException(getString(R.string.retry_later1) + "YT**（K011）\n" + e);
                    }
                    Thread.sleep(100L);
                    Y15Model.getOftenCode(context, mfg_no);
                } else {
                    // Every type other than Y15 takes this path, which requires the E.STOP input
                    // to be on.
                    boolean estopIn = YTMPUCheck.Estop();
                    if (!estopIn) {
                        throw new HintException("请确认急停开关E.STOP已切入");
                    }
                    mfg_no1 = EntModel.getNumEnt();
                    if (!mfg_no0.equals(mfg_no1)) {
                        throw new HintException("作番不匹配，请确认作番后再操作！");
                    }
                    handler.sendMessage(handler.obtainMessage(88, "often"));
                    mfg_no = mfg_no1;
                    isDelivery = YTMPUCheck.isDelivery();
                    MyApplication.getInstance().setMfg_no(mfg_no);
                    Bundle bundle = FunctionModel.selectMfgInfo(context);
                    handler.sendMessage(handler.obtainMessage(90, "tag:" + bundle.getString("tag")));
                    boolean isAuth = bundle.getBoolean("auth");
                    if (!isAuth) {
                        Bundle b = new Bundle();
                        b.putString("mfg", mfg_no);
                        IdModel.disposeControl(mContext, b);
                    }
                    //ENT 刷新授权码
                    try {
                        String e = KeyModel.refreshEnt(context);
                        LogModel.i(TAG, "refreshEnt:" + e);
                        if (!"OK".equals(e)) {
                            throw new HintException(getString(R.string.retry_later1) + "YT**（K011）\n" + e);
                        }
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                    // Old version: false. New version without delivery: true. New version with
                    // delivery: an auth value of 1 gives true, 2 gives false with a toast, and any
                    // other value keeps the previous setting.
                    if (YTMPUCheck.isNewVer()) {
                        if (isDelivery) {
                            int auth = EntModel.getAuth();
                            if (1 == auth) {
                                isAuthENT = true;
                            } else if (2 == auth) {
                                isAuthENT = false;
                                handler.sendMessage(handler.obtainMessage(90, "无授权或授权已到期,请重新申请授权码"));
                            }
                        } else {
                            isAuthENT = true;
                        }
                    } else {
                        isAuthENT = false;
                    }
                    String addr = "D100";
                    if (isAuthENT) {
                        addr = "E800";
                    }
                    handler.sendMessage(handler.obtainMessage(88, "get Often Code"));
                    EntModel.getOftenCode(context, addr, mfg_no);

                }
            }

            //多发读取完成（或无需读取）后修改 flag_first
            SharedPreferences spfFlag1 = getSharedPreferences("FLAG", MODE_PRIVATE);
            SharedPreferences.Editor editor = spfFlag1.edit();
            editor.putBoolean("flag_first", false); //flag_first 表示点击读取资料之后自动进行的多发处理 决定读取资料页面是否正常显示
            editor.apply();
            handler.sendMessage(handler.obtainMessage(88, "tcd_often"));
            SQLiteDatabase dnDb = MyDBHelper.getDBHelper(context).openLink();
            Cursor cursor = null;
            try {
                String sel = "select * from tcd_often where mfg_no = ? and  flag1 = ? and (flag2 = ? or flag2 = ? or flag2 = ?)";
                String[] sel_ids = new String[]{mfg_no, "N", "10", "20", "30"};
                cursor = dnDb.rawQuery(sel, sel_ids);
                // An unprocessed row opens the report screen. The return still runs both finally
                // blocks, closing the cursor and hiding the progress.
                if (cursor.moveToFirst()) {
                    // 多发未处理
                    handler.sendMessage(handler.obtainMessage(21, ""));
                    return;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                MyDBHelper.getDBHelper(context).closeLink();
            }
            handler.sendMessage(handler.obtainMessage(80, "无多发故障"));
        } catch (HintException e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(80, e.getMessage()));
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(80, e.toString() + "-s1"));
        } finally {
            handler.sendMessage(handler.obtainMessage(2));
        }

    }


}
