/*
 * Runs the main menu for a Y15 device: the connect button starts a chain that opens a serial link,
 * reads and registers the device, checks authorization, keys and pending tasks, and only then
 * fills a grid of function entries. Blocking device, database and network work runs on
 * `childHandler`, which has its own `HandlerThread`; every view change goes through `handler` on
 * the main looper, and the two talk only by message codes. Results from the device list, task list
 * and key wizard screens come back through three launchers, which queue worker codes 2, 50 and 51.
 * `prepare` must run first, because `checkTask`, `doTask` and `showView` read the `mfg`, `pcb`,
 * `isFirst`, `isRemedy` and `itemList2` fields that it sets. The grid becomes visible only through
 * main-thread code 201, which is sent from `showRunCheck` or `readBase`.
 */
package com.fenvoto.mpua;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.fenvoto.model.base.PathModel;
import com.fenvoto.model.db.LocalHelper;
import com.fenvoto.mpua.activity.RemedyRuleActivity;
import com.fenvoto.mpua.adjust.Y15HighActivity;
import com.fenvoto.mpua.fault.FaultCurrentActivity;
import com.fenvoto.mpua.models.RemedyModel;
import com.fenvoto.mpua.models.Y15DataModel;
import com.fenvoto.mpua.models.Y15FaultModel;
import com.fenvoto.mpua.models.Y15RW;
import com.fenvoto.mpua.run.Y15DrcActivity;
import com.fenvoto.mpua.rw.MpuRwActivity;
import com.fenvoto.mpua.state.Y15StateActivity;
import com.fenvoto.mpua.system.Y15SystemActivity;
import com.fenvoto.task.TaskActivity;
import com.fenvoto.task.TaskEntity;
import com.fenvoto.task.TaskModel;
import com.garrilin.local.LocalActivity;
import com.garrilin.view.dialog.DialogInfo;
import com.garrilin.view.dialog.DialogWait1;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.authkey.KeyAutoActivity;
import zaltafen.yt.authkey.KeyAutoModel;
import zaltafen.yt.authkey.KeyModel;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.HintException;
import zaltafen.yt.model.IdModel;
import zaltafen.yt.model.VersionModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.PermitUtils;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CircleProgressBar;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapis.AuthAPI;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytdatabase.MDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytloc.GPSLocation;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.zaltafen.adapter.GvAdapter;
import zaltafen.yt.zaltafen.adapter.GvEntity;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.ytoffline.read.ReadActivity;

/**
 * Implements `OnClickListener` only for the back arrow in the title bar; the grid and the connect
 * button use lambdas.
 */
public class Y15MainActivity extends LocalActivity implements View.OnClickListener {
    private static final String TAG = "YT**Y15MainActivity";
    /**
     * True when `mfg_data` has no row for this device or its `read_time` is at least a day old. It
     * decides whether `doFirst` runs, whether tasks are ranked in `checkTask`, and whether
     * `showRunCheck` asks its question.
     */
    private boolean isFirst;
    /**
     * Set in `prepare` from the "auth" flag of the stored device info; while false, each grid
     * click calls `IdModel.disposeControl` again before navigating.
     */
    private boolean isAuth;
    /**
     * Read from `RemedyModel` in `prepare`, then passed to the task ranking and to `TaskActivity`.
     */
    private boolean isRemedy;
    /**
     * Refreshed from `VersionModel.checkUp15` in both `checkTask` and `doTask`; `doTask` also
     * records it against task code A1 as "0" or "1".
     */
    private boolean isUp;
    private boolean isGps;
    /**
     * Becomes true only near the end of a successful `prepare`; until then every grid click is
     * refused with the connect hint.
     */
    private boolean isPermit = false;
    private Bundle upBundle;
    /**
     * Length of the pending-task countdown in seconds and the maximum of its circular bar;
     * `doTask` resets it from the data of task A1 and falls back to 5.
     */
    private int proMax = 5;
    /**
     * Handler on the background looper; the messages it runs one at a time are 1 (connect), 2
     * (prepare), 50 (doTask), 51 (checkTask) and 52 (readBase).
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    /**
     * Main-handler codes: 501 opens the task list, 521 asks the run check, and 34 jumps to the
     * remedy rule screen.
     */
    private final int msgOpenTask = 501;
    private final int msgCheckDialog = 521;
    private final int msgRemedyRule = 34;
    /**
     * Receives the result of the device list picker started by `disposeBT`; only an OK result goes
     * on to `prepare` on the worker thread.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts
            .StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                LogModel.i(TAG, "launcher");
                childHandler.sendMessage(childHandler.obtainMessage(2));
            }
        }
    });
    /**
     * Receives the result of `TaskActivity`; on OK the worker runs `doTask` again, which re-reads
     * the task state before showing anything.
     */
    private final ActivityResultLauncher launcherTask = registerForActivityResult(new ActivityResultContracts
            .StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            LogModel.i(TAG, "launcher task1," + result.getResultCode());
            if (result.getResultCode() == Activity.RESULT_OK) {
                childHandler.sendMessage(childHandler.obtainMessage(50));
            }
        }
    });
    /**
     * Receives the result of the key wizard opened by code 1010; on OK the worker continues with
     * `checkTask`.
     */
    private final ActivityResultLauncher launcherKey = registerForActivityResult(new ActivityResultContracts
            .StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            LogModel.i(TAG, "launcher key1," + result.getResultCode());
            if (result.getResultCode() == Activity.RESULT_OK) {
                childHandler.sendMessage(childHandler.obtainMessage(51));
            }
        }
    });
    /**
     * Device number read in `prepare` and PCB number from `Y15Model.getPcbNo`; both are keys for
     * the task, record and database calls that follow.
     */
    private String mfg, pcb;
    /**
     * Set by the OK button of the countdown dialog; the countdown loop in `doTask` checks it to
     * stop before `proMax` seconds have passed.
     */
    private boolean isEnd;
    /**
     * Warning popup shown by code 611; it is dismissed and dropped by 612, by 61, or when a new
     * 611 replaces it.
     */
    private DialogWait1 dialogWait1;
    private MDBHelper db;
    private CircleProgressBar cp_bar;
    /**
     * Countdown dialog built by `initDialog`; codes 33 and 80, the run check and `onStop` cancel
     * it.
     */
    private AlertDialog alertDialog;
    private UserGridView gv_show;
    /**
     * Function codes allowed for this device, such as "E_1" or "B_1", loaded in `prepare`;
     * `showView` turns them into grid entries.
     */
    private List itemList2;
    private Button bt_bluetooth;
    private TextView tv_base_title;
    private TextView tv_base_mfg;
    private TextView tv_msg;
    private LinearLayout ll_warn;
    private TextView tv_warn_title;
    private TextView tv_warn_content;
    private LinearLayout ll_base_title;
    private LinearLayout ll_wait;
    private TextView tv_ind_content;
    private TextView tv_info;
    /**
     * Short status codes built during `prepare` (group, then A1 or A-1, Q-1, K1 or K-1 with the
     * key result) and shown in `tv_msg` by code 36.
     */
    StringBuilder infoSB;
    /**
     * Time of the last back press that showed the exit hint; a second press within 2000 ms closes
     * the screen.
     */
    private long mExitTime = 0;
    /**
     * Time of the last grid click that got past the debounce check; rejected clicks leave it
     * unchanged.
     */
    private long mLastClickTime = 0;

    /**
     * Builds the screen. The worker thread must exist before the listeners can queue work on it,
     * and any setup exception is only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_y15);
        try {
            // Clears the device number held by the application, so that nothing from an earlier
            // device shows before `prepare` reads the new one.
            MyApplication.getInstance().setMfg_no(null);
            initThread();
            initView();
            initListener();
            initParameter();
        } catch (Exception ex) {
            LogModel.d(TAG, ex.toString());
        }
    }

    /**
     * Binds the views and hides the inline warning and terminal board text until `prepare` sends
     * codes 622 and 623. `ll_warn` bound here is later reassigned by `initDialog` to the countdown
     * dialog's view.
     */
    private void initView() {
        bt_bluetooth = findViewById(R.id.bt_bluetooth);
        gv_show = findViewById(R.id.gv_show);
        tv_base_mfg = findViewById(R.id.tv_base_mfg);
        tv_base_title = findViewById(R.id.tv_base_title);
        ImageView iv_base_back = findViewById(R.id.iv_base_back);
        ll_base_title = findViewById(R.id.ll_base_title);
        tv_msg = findViewById(R.id.tv_msg);
        iv_base_back.setOnClickListener(this);
        tv_warn_title = findViewById(R.id.tv_warn_title);
        tv_warn_content = findViewById(R.id.tv_warn_content);
        tv_ind_content = findViewById(R.id.tv_ind_content);
        tv_ind_content.setVisibility(View.GONE);
        ll_warn = findViewById(R.id.ll_warn);
        handler.sendMessage(handler.obtainMessage(621));
    }

    private void initListener() {
        // Connect button: hides the grid and the inline warning, switches the button style with
        // 63, records the press, and queues code 1. That worker case always switches the style
        // back with 64.
        bt_bluetooth.setOnClickListener(v -> {
            gv_show.setVisibility(View.GONE);
            handler.sendMessage(handler.obtainMessage(621));
            handler.sendMessage(handler.obtainMessage(63));
            RecordLog.record(mContext, new RecordLog("Y15MainA", bt_bluetooth.getText()
                    .toString(), LOG_TAG));
            childHandler.sendMessage(childHandler.obtainMessage(1));
        });
        // The grid is dispatched by comparing the tapped label with localized strings, so a label
        // here has to match exactly what `showView` set. Clicks less than 1 second apart are
        // rejected: a tap at 1000 ms and another at 1800 ms give a difference of 800, so the toast
        // shows and the early return skips the `finally`.
        gv_show.setOnItemClickListener((parent, view, position, id) -> {
            TextView tv = view.findViewById(R.id.tv);
            String name = tv.getText().toString();
            if (!name.isEmpty()) {
                long nowTime = System.currentTimeMillis();
                if (nowTime - mLastClickTime < 1000) {
                    Toast.makeText(mContext, getString(R.string.retry_later), Toast
                            .LENGTH_SHORT).show();
                    return;
                }
                try {
                    LogModel.i(TAG, "isPermit," + isPermit);
                    ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                    // Navigation needs `prepare` to have finished (`isPermit`) and the shared port
                    // to report itself connected; otherwise the HintException becomes an error
                    // dialog through code 80.
                    if (!isPermit || mISerialPort == null || !mISerialPort.getConnectionStatus()) {
                        throw new HintException(getString(R.string.click_con_button));
                    }
                    if (!isAuth) {
                        Bundle b = new Bundle();
                        b.putString("mfg", mfg);
                        IdModel.disposeControl(mContext, b);
                    }
                    // Tells the application to use heartbeat type 15 while a function screen is
                    // open; `finishActivity` sets it back to 0.
                    MyApplication.getInstance().setHeartByType(15);
                    LogModel.i(TAG, "02");
                    RecordLog.record(mContext, new RecordLog("Y15MainA", name, LOG_TAG));
                    if (name.equals(getString(R.string.Status_15))) {
                        Y15StateActivity.jump(mContext);
                    } else if (name.equals(getString(R.string.fault_clear))) {
                        FaultCurrentActivity.jump(mContext);
                    } else if (name.equals(getString(R.string.addr_rw))) {
                        MpuRwActivity.jump(mContext);
                    } else if (name.equals(getString(R.string.operation))) {
                        Y15DrcActivity.jump(mContext);
                    } else if (name.equals(getString(R.string.adjustment_y15))) {
                        Y15HighActivity.jump(mContext);
                    } else if (name.equals(getString(R.string.system_y15))) {
                        Y15SystemActivity.jump(mContext);
                    } else if (name.equals(getString(R.string.connect1))) {
                        Intent it = new Intent(mContext, ReadActivity.class);
                        if (mfg != null) {
                            it.putExtra("mfg", mfg);
                        }
                        startActivity(it);
                        finishActivity();
                    } else if (name.equals(getString(R.string.more))) {
                        Intent it = new Intent(mContext, Y15MoreActivity.class);
                        startActivity(it);
                    }
                } catch (HintException hx) {
                    LogModel.printEx(TAG, hx);
                    handler.sendMessage(handler.obtainMessage(80, hx.getMessage()));
                } catch (Exception ex) {
                    LogModel.printEx(TAG, ex);
                    handler.sendMessage(handler.obtainMessage(80, ex.toString()));
                } finally {
                    mLastClickTime = nowTime;
                }
            }
        });
        tv_base_title.setText(R.string.y15_main);
    }

    /**
     * Shows the device number, falling back to the application's copy when `mfg` is null or empty.
     * It colours the title bar by base flag 0, 1 or 2, leaving other values unchanged, and builds
     * the grid in a fixed order. Entries E_1, E_3 and E_4 also need `isAllow`, which `doTask`
     * clears while rank B tasks are pending. Example: items ["E_2","E_1","B_1"] with `isAllow`
     * false give fault clear, connect and more. "More" is always added last, so the grid is never
     * empty.
     */
    private void showView(List itemList) {
        if (mfg != null && !mfg.isEmpty()) {
            tv_base_mfg.setText(mfg);
        } else {
            tv_base_mfg.setText(MyApplication.getInstance().getMfg_no());
        }
        int flag = MyApplication.getInstance().getBaseFlag();
        switch (flag) {
            case 0:
                ll_base_title.setBackgroundResource(R.color.zb);
                break;
            case 1:
                ll_base_title.setBackgroundResource(R.color.jc);
                break;
            case 2:
                ll_base_title.setBackgroundResource(R.color.md);
                break;
            default:
                break;
        }
        List<GvEntity> entityList = new ArrayList<>();
        LogModel.i(TAG, "2isAllow:" + MyApplication.getInstance().isAllow());
        GvEntity entity;
        if (itemList.contains("E_1") && MyApplication.getInstance().isAllow()) {
            entity = new GvEntity();
            entity.setName(getString(R.string.Status_15));
            entityList.add(entity);
        }
        if (itemList.contains("E_2")) {
            entity = new GvEntity();
            entity.setName(getString(R.string.fault_clear));
            entityList.add(entity);
        }
        if (itemList.contains("E_3") && MyApplication.getInstance().isAllow()) {
            entity = new GvEntity();
            entity.setName(getString(R.string.addr_rw));
            entityList.add(entity);
        }
        if (itemList.contains("E_4") && MyApplication.getInstance().isAllow()) {
            entity = new GvEntity();
            entity.setName(getString(R.string.operation));
            entityList.add(entity);
        }
        if (itemList.contains("E_7")) {
            entity = new GvEntity();
            entity.setName(getString(R.string.adjustment_y15));
            entityList.add(entity);
        }
        if (itemList.contains("E_6")) {
            entity = new GvEntity();
            entity.setName(getString(R.string.system_y15));
            entityList.add(entity);
        }
        if (itemList.contains("B_1")) {
            entity = new GvEntity();
            entity.setName(getString(R.string.connect1));
            entityList.add(entity);
        }
        entity = new GvEntity();
        entity.setName(getString(R.string.more));
        entityList.add(entity);
        GvAdapter adapter = new GvAdapter(mContext, entityList);
        gv_show.setAdapter(adapter);
    }

    /**
     * Starts the worker looper. Messages run one at a time in arrival order, and any exception
     * escaping a case becomes a long toast through code 90.
     */
    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 1:
                            // The `finally` restores the connect button style even when the
                            // permission check or `disposeBT` throws.
                            try {
                                boolean isLocation = PermitUtils.checkBTPermission(mContext);
                                LogModel.i(TAG, "isLocation:" + isLocation);
                                // A missing Bluetooth permission only raises a toast; the
                                // connection attempt still goes ahead.
                                if (!isLocation) {
                                    handler.sendMessage(handler.obtainMessage(91, getString(R
                                            .string.open_permission)));
                                }
                                disposeBT();
                            } finally {
                                handler.sendMessage(handler.obtainMessage(64));
                            }
                            break;
                        case 2:
                            prepare();
                            break;
                        case 50:
                            doTask();
                            break;
                        case 51:
                            checkTask();
                            break;
                        case 52:
                            readBase();
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    LogModel.printEx(TAG, ex);
                    handler.sendMessage(handler.obtainMessage(90, ex.toString()));
                }
                return false;
            }
        });
    }

    /**
     * When the shared port is already connected, it switches the serial model to type 15 and runs
     * `prepare` at once. Otherwise it searches for a port: a USB port leads straight to `prepare`,
     * and anything else opens the device picker. For the picker, `prepare` runs later through
     * `launcher` and code 2.
     */
    private void disposeBT() {
        try {
            SerialModel serialModel = new SerialModel(mContext);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                serialModel.change(15);
                prepare();
            } else {
                serialModel.findSerialPort(15, false, handler);
                ISerialPort mISerialPort1 = MyApplication.getInstance().getSerialPort();
                if (mISerialPort1 instanceof UsbSerialPort) {
                    prepare();
                } else {
                    // The launcher is started from the main thread through `handler`, because this
                    // method runs on the worker looper.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = DeviceListActivity.initIntent(mContext, 15);
                            launcher.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            LogModel.printEx(TAG, ex);
            SerialModel.initBt(ex.toString());
            handler.sendMessage(handler.obtainMessage(80, ex.toString()));
        }
    }

    /**
     * Builds a new countdown dialog each time code 31 arrives, and points `ll_wait`, `ll_warn`,
     * `cp_bar` and `tv_info` at its views. Its OK button sets `isEnd` and opens the task list at
     * once.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void initDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme2);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_progress, null);
        ll_wait = view.findViewById(R.id.ll_wait);
        ll_warn = view.findViewById(R.id.ll_warn);
        cp_bar = view.findViewById(R.id.cp_bar);
        Button bt_ok = view.findViewById(R.id.bt_ok);
        tv_info = view.findViewById(R.id.tv_info);
        bt_ok.setOnClickListener(v -> {
            isEnd = true;
            handler.sendMessage(handler.obtainMessage(msgOpenTask));
        });
        builder.setView(view);
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        if (!isFinishing()) {
            if (alertDialog != null) {
                alertDialog.show();
                Window window = alertDialog.getWindow();
                if (window == null) {
                    throw new AssertionError();
                }
                WindowManager manager = (WindowManager) context.getSystemService(Context
                        .WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                if (manager == null) {
                    throw new AssertionError();
                }
                manager.getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                // The width is three quarters of the screen, using integer division first: 1081 px
                // gives 1081/4 = 270, then 270*3 = 810.
                window.setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
    }

    /**
     * Runs on the worker after a connection. It reads the device number, records it app-wide,
     * checks authorization and data, refreshes keys, saves parameters and version, runs the
     * surveys, and then branches into the rule screen, the task flow or the key wizard. The
     * `finally` always closes the warning popup and the progress dialog, and posts whatever status
     * codes were gathered, even after a failure.
     */
    private synchronized void prepare() {
        try {
            handler.sendMessage(handler.obtainMessage(61, "R " + getString(R.string.please_wait)));
            infoSB = new StringBuilder();
            // Turns the restricted grid entries back on before each run; `doTask` may turn them
            // off again when tasks are pending.
            MyApplication.getInstance().setAllow(true);
            Y15RW.initContent(false);
            Y15RW.initPDA();
            Y15RW.readAddr(0x407A63, 3);
            mfg = Y15Model.getNumY15();
            // From here on, RecordLog entries written by this screen are tagged with the device
            // number.
            LOG_TAG = mfg;
            handler.sendMessage(handler.obtainMessage(91, "mfg " + mfg));
            MyApplication.getInstance().setMfg_no(mfg);
            MyApplication.getInstance().setMfgBase(mfg);
            LogModel.i(TAG, "1");
            Bundle b = FunctionModel.selectMfgInfo(mContext);
            handler.sendMessage(handler.obtainMessage(90, "tag " + b.getString("tag")));
            String olmGroup = new SharedUser(mContext).getGroup();
            infoSB.append(olmGroup).append(" ");
            // When the stored info is not authorized, the status gets A-1 and
            // `IdModel.disposeControl` runs with the device number; `isAuth` keeps the outcome for
            // later grid clicks.
            if (!b.getBoolean("auth", false)) {
                isAuth = false;
                infoSB.append("A-1").append(" ");
                Bundle bundle = new Bundle();
                bundle.putString("mfg", mfg);
                IdModel.disposeControl(mContext, bundle);
            } else {
                isAuth = true;
                infoSB.append("A1").append(" ");
            }
            itemList2 = FunctionModel.selectItem2(mContext);
            // An empty item list stops the run here; `isPermit` stays false, and code 201 would
            // show no grid.
            if (itemList2.isEmpty()) {
                infoSB.append("Q-1").append(" ");
                throw new HintException("资料异常，请同步资料后重试");
            }
            LogModel.i(TAG, "1");
            Y15INFO.H8Ver = Y15Model.getU8(false);
            Y15INFO.SetAll();
            AuthAPI.getY15Code(mContext, mfg);
            // The key refresh must return exactly "OK"; any other text goes into the status as K-1
            // plus that text and ends the run with error K011.
            String result = KeyModel.refreshY15(mContext);
            if (!"OK".equals(result)) {
                infoSB.append("K-1").append(result).append(" ");
                throw new HintException(getString(R.string.retry_later1) + "YT**（K011）" +
                        "\n" + result);
            } else {
                infoSB.append("K1").append(" ");
            }
            AuthAPI.getY15Code(mContext, mfg);
            Y15Model.saveParam(mContext, mfg);
            // On chip type 32 the safety parameter check runs, and its failures are ignored so
            // that they do not block the menu.
            if (MyApplication.getInstance().getChipType() == 32) {
                try {
                    Y15MainModel.checkSaftyParam(mfg);
                } catch (Exception ex) {
                    //skip...
                }
            }
            YTModel.getTime(mContext, mfg, "Y15,A");
            // A non-empty warning shows both as a popup (611) and inline (622); the `finally`
            // removes the popup with 612, and the inline text stays.
            String warnInfo = Y15MainModel.getWarnInfo();
            if (!warnInfo.isEmpty()) {
                handler.sendMessage(handler.obtainMessage(611, warnInfo));
                handler.sendMessage(handler.obtainMessage(622, warnInfo));
            }
            Bundle versionBundle = Y15Model.saveVersion(mContext, mfg);
            versionBundle.putString("mfg", mfg);
            // When the rule check matches, the rule screen opens and the method returns early:
            // `isPermit` stays false, no task flow runs, and the `finally` still hides the
            // dialogs.
            if (Y15MainModel.checkRule(versionBundle)) {
                handler.sendMessage(handler.obtainMessage(msgRemedyRule));
                return;
            }
            boolean isDelivery = Y15Model.isDeliver();
            Y15DataModel.surveyY15(mContext, mfg);
            Y15DataModel.surveyInv(mContext, mfg);
            String delivery;
            // Delivered devices are saved with deliver code "00", all others with "81".
            if (isDelivery) {
                delivery = "00";
            } else {
                delivery = "81";
            }
            b = new Bundle();
            b.putString("mfg_no", mfg);
            b.putString("plan_no", "");
            b.putString("olmGroup", olmGroup);
            b.putBoolean("isSave", true);
            b.putString("deliver", delivery);
            b.putString("page", "88");
            Y15FaultModel.saveY15Detail(mContext, b);
            LogModel.i(TAG, "3");
            isPermit = true;
            Thread.sleep(20);
            // `checkFirst` must run before `doFirst`, because it sets `isFirst` and creates the
            // `mfg_data` row that `doFirst` updates.
            isFirst = checkFirst();
            doFirst(mfg);
            isRemedy = RemedyModel.checkRemedy(mContext, mfg, "remedy_content").getBoolean
                    ("isRemedy");
            pcb = Y15Model.getPcbNo();
            // Key state 0 goes on to `checkTask` on this thread. States 1 to 3 open the key wizard
            // through 1010, with the state in arg2, and an OK result returns through `launcherKey`
            // to `checkTask`. Any other state ends here without the task flow.
            int state = KeyAutoModel.checkY15();
            switch (state) {
                case 0:
                    checkTask();
                    break;
                case 1:
                case 2:
                case 3:
                    handler.sendMessage(handler.obtainMessage(1010, 1, state));
                    break;

                default:
                    break;
            }
            //显示端子板信息
            if (MyApplication.getInstance().getChipType() == 32) {
                // The read result is handled as text in which characters 6–7 must be "81" and
                // characters 8–9 must not be "00"; `substring(6, 10)` needs at least ten
                // characters. When both hold, the terminal board message is shown inline through
                // 623.
                String indSetParam = Y15RW.readAddr(0x800571, 2);
                LogModel.i(TAG, "800571:" + indSetParam.substring(6, 10));
                if (indSetParam.startsWith("81", 6) &&
                        !indSetParam.startsWith("00", 8)) {
                    String indMsg = Y15MainModel.getIndSetMsg();
                    LogModel.i(TAG, indMsg);
                    if (!indMsg.isEmpty()) {
                        handler.sendMessage(handler.obtainMessage(623, indMsg));
                    }
                }
            }
        } catch (HintException hx) {
            LogModel.printEx(TAG, hx);
            handler.sendMessage(handler.obtainMessage(80, hx.getMessage()));
        } catch (Exception ex) {
            LogModel.printEx(TAG, ex);
            handler.sendMessage(handler.obtainMessage(80, ex.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(612));
            handler.sendMessage(handler.obtainMessage(62));
            handler.sendMessage(handler.obtainMessage(36, infoSB.toString()));
        }
    }

    /**
     * Ranks tasks only on a first read of the day. If the ranking returns any task, the task list
     * opens and its OK result later runs `doTask`; otherwise, including every non-first read,
     * `doTask` runs here directly.
     */
    private void checkTask() throws Exception {
        LogModel.i(TAG, "checkTask1");
        upBundle = VersionModel.checkUp15(mContext, mfg);
        isUp = upBundle.getBoolean("isUp", false);
        LogModel.i(TAG, "isUp," + isUp);
        List<TaskEntity> listRank = new ArrayList<>();
        LogModel.i(TAG, "isFirst," + isFirst);
        List<TaskEntity> entities = TaskModel.checkTask(mContext, mfg, pcb);
        if (isFirst) {
            Bundle bundleT = new Bundle();
            bundleT.putBoolean("isUp", isUp);
            bundleT.putBoolean("isRemedy", isRemedy);
            listRank = TaskModel.checkTask(entities, bundleT);
        }
        LogModel.i(TAG, "listRank," + listRank.size());
        if (!listRank.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(msgOpenTask));
        } else {
            doTask();
        }
    }

    /**
     * Records the update state for task A1 and collects unfinished tasks (progress other than "1")
     * by rank. Rank A opens the task list and returns; otherwise rank B tasks are listed in a
     * countdown dialog. It then closes that dialog and asks the run check. The `finally` hides the
     * progress dialog on every path, including the early return.
     */
    private void doTask() throws Exception {
        LogModel.i(TAG, "doTask1");
        handler.sendMessage(handler.obtainMessage(61, "T " + getString(R.string.please_wait)));
        try {
            boolean haveWork = false;
            upBundle = VersionModel.checkUp15(mContext, mfg);
            isUp = upBundle.getBoolean("isUp", false);
            String version = upBundle.getString("version");
            LogModel.i(TAG, "isUp," + isUp);
            TaskModel.updateTask(mContext, mfg, isUp ? "0" : "1", "A1");
            List<TaskEntity> entities = TaskModel.checkTask(mContext, mfg, pcb);
            List<TaskEntity> listRankA = new ArrayList<>();
            List<TaskEntity> listRankB = new ArrayList<>();
            StringBuilder workSb = new StringBuilder();
            StringBuilder taskSb = new StringBuilder();
            if (!entities.isEmpty()) {
                for (int i = 0; i < entities.size(); i++) {
                    TaskEntity entity = entities.get(i);
                    String code = entity.getCode();
                    entity.getName();
                    String progress = entity.getProgress();
                    String data = entity.getData();
                    String rank = entity.getRank();
                    // Any A1 entry, finished or not, sets the countdown length: data "10" gives 10
                    // seconds, and empty or null data gives 5.
                    if ("A1".equals(code)) {
                        if (data != null && !data.isEmpty()) {
                            proMax = Integer.parseInt(data);
                        } else {
                            proMax = 5;
                        }
                    }
                    LogModel.i(TAG, code + "," + rank + "," + progress);
                    if (!"1".equals(progress)) {
                        if ("A".equals(rank)) {
                            listRankA.add(entity);
                        } else if ("B".equals(rank)) {
                            listRankB.add(entity);
                        }
                    }
                }
                LogModel.i(TAG, "rank a," + listRankA.size());
                LogModel.i(TAG, "rank b," + listRankB.size());
                if (!listRankA.isEmpty()) {
                    handler.sendMessage(handler.obtainMessage(msgOpenTask));
                    return;
                } else if (!listRankB.isEmpty()) {
                    haveWork = true;
                    TaskEntity entity;
                    for (int i = 0; i < listRankB.size(); i++) {
                        entity = listRankB.get(i);
                        String code = entity.getCode();
                        LogModel.i(TAG, "code," + code);
                        // For A1 the text adds the update details for the version from
                        // `checkUp15`, and a failure to fetch them is only logged. Other codes are
                        // listed as "code , name".
                        if ("A1".equals(code)) {
                            workSb.append(entity.getName());
                            workSb.append("\n");
                            taskSb.append(code);
                            taskSb.append(",");
                            try {
                                String momo = VersionModel.getUpInfo(mContext, version).toString
                                        ();
                                workSb.append(momo);
                            } catch (Exception ex) {
                                LogModel.printEx(TAG, ex);
                            }
                        } else {
                            workSb.append(entity.getCode());
                            workSb.append(" , ");
                            workSb.append(entity.getName());
                            workSb.append("\n");
                            taskSb.append(code);
                            taskSb.append(",");
                        }
                    }
                }
            }
            if (haveWork) {
                try {
                    LogModel.i(TAG, "haveWork");
                    // Pending rank B work hides E_1, E_3 and E_4 from the grid, unless the only
                    // pending task is B7, which makes the collected codes exactly "B7,".
                    MyApplication.getInstance().setAllow(false);
                    LogModel.i(TAG, "proMax," + proMax);
                    LogModel.i(TAG, "workSb," + workSb);
                    handler.sendMessage(handler.obtainMessage(31, workSb +
                            "\n\n请至点击 任务列表 处理对应任务"));
                    LogModel.i(TAG, "taskSb," + taskSb.toString());
                    if (taskSb.toString().equals("B7,")) {
                        MyApplication.getInstance().setAllow(true);
                    }
                    // count down until the user confirms or proMax seconds have passed
                    int temp = 0;
                    // Sends the elapsed seconds, then sleeps for one. With `proMax` 5 it sends 0
                    // to 4, and after the fifth sleep `temp` reaches 5 and the loop breaks. The
                    // loop runs at least once, and an OK press ends it after the current second.
                    do {
                        LogModel.i(TAG, temp + "," + isEnd + "==>任务列表 处理对应任务");
                        handler.sendMessage(handler.obtainMessage(32, temp));
                        TimeUnit.SECONDS.sleep(1);
                        temp++;
                        if (temp >= proMax) {
                            break;
                        }
                    } while (!isEnd);
                } catch (Throwable e) {
                    handler.sendMessage(handler.obtainMessage(33));
                    throw e;
                }
            }
            handler.sendMessage(handler.obtainMessage(33));
            handler.sendMessage(handler.obtainMessage(msgCheckDialog));
            LogModel.i(TAG, "1isAllow:" + MyApplication.getInstance().isAllow());
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Returns true and inserts a row stamped with the current time when this device has no
     * `mfg_data` row. With a row, it returns true once at least 86400000 ms (24 h) have passed: a
     * `read_time` of 1000 and a current time of 86401000 give exactly 86400000, so it is true. The
     * cursor and the connection are closed on every path.
     */
    private boolean checkFirst() {
        boolean isOk = false;
        Cursor cr = null;
        try {
            SQLiteDatabase sql = LocalHelper.getDBHelper(mContext).openLink();
            String sel = "select * from mfg_data where mfg=?";
            cr = sql.rawQuery(sel, new String[]{mfg});
            if (cr.getCount() > 0) {
                if (cr.moveToFirst()) {
                    int r = cr.getColumnIndex("read_time");
                    String read_time = cr.getString(r);
                    long temp = System.currentTimeMillis() - Long.parseLong(read_time);
                    LogModel.i(TAG, "time:" + temp);
                    if (temp >= 86400000) {
                        isOk = true;
                        LogModel.i(TAG, "003");
                    }
                }
            } else {
                ContentValues cv = new ContentValues();
                cv.put("mfg", mfg);
                cv.put("read_time", System.currentTimeMillis());
                sql.insert("mfg_data", null, cv);
                isOk = true;
                LogModel.i(TAG, "002");
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
            LocalHelper.getDBHelper(mContext).closeLink();
        }
        return isOk;
    }

    /**
     * Passes the state gathered by `prepare` and the task checks to `TaskActivity` as one bundle
     * under "task".
     */
    private void openTaskActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("mfg", mfg);
        bundle.putBoolean("up", isUp);
        bundle.putBoolean("remedy", isRemedy);
        bundle.putBoolean("gps", isGps);
        bundle.putString("pcb", pcb);
        LogModel.i(TAG, "bundle," + bundle);
        Intent intent = new Intent(mContext, TaskActivity.class);
        intent.putExtra("task", bundle);
        launcherTask.launch(intent);
    }

    /**
     * On a first read it closes the countdown dialog and asks whether the device runs normally.
     * "Yes" queues `readBase` (52), which shows the grid when done, and "No" shows the grid at
     * once. Later reads go straight to the grid.
     */
    private void showRunCheck() {
        if (isFirst) {
            if (alertDialog != null) {
                alertDialog.cancel();
            }
            DialogInfo dialogInfo = new DialogInfo.Builder(mContext).setMessage("电梯是否正常运行？")
                    .setPositive("是").setNegative("否").addClick(new DialogInfo
                            .ClickListener() {
                        @Override
                        public void clickPositive(View view) {
                            childHandler.sendMessage(childHandler.obtainMessage(52));
                        }

                        @Override
                        public void clickNegative(View view) {
                            handler.sendMessage(handler.obtainMessage(201));
                        }
                    }).create();
            dialogInfo.show();
            dialogInfo.setSize(mContext);
        } else {
            handler.sendMessage(handler.obtainMessage(201));
        }
    }

    /**
     * Only on a first read: corrects the device time (errors only toasted), starts a GPS location
     * lookup, and stamps `read_time` with the current time so that the next 24 hours count as not
     * first.
     */
    private void doFirst(String mfg) {
        if (!isFirst) {
            return;
        }
        LogModel.i(TAG, "001");
        try {
            Y15Model.correctTime(mContext, mfg);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, "time," + e.toString()));
        }
        new GPSLocation(mContext, mfg, handler);
        try {
            SQLiteDatabase sql = LocalHelper.getDBHelper(mContext).openLink();
            String up = "update mfg_data set read_time=?  where mfg=?";
            sql.execSQL(up, new String[]{"" + System.currentTimeMillis(), mfg});
        } finally {
            LocalHelper.getDBHelper(mContext).closeLink();
        }
    }

    /**
     * Collects base data, then shows the grid and hides the progress dialog whether or not the
     * collection failed.
     */
    private void readBase() {
        handler.sendMessage(handler.obtainMessage(61, "B " + getString(R.string.please_wait)));
        try {
            Addr15API addr15API = new Addr15API(mContext);
            addr15API.collectBase("3", 1);
        } catch (Exception ex) {
            LogModel.printEx(TAG, ex);
            handler.sendMessage(handler.obtainMessage(90, ex.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(201));
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Copies the bundled MFCGuide database into the databases folder on its own thread when the
     * file is missing; errors become a long toast.
     */
    private void initParameter() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                db = new MDBHelper(mContext);
                try {
                    String dbPath = PathModel.getDatabasesPath(mContext);
                    File f = new File(dbPath + "MFCGuide");
                    if (!f.exists()) {
                        db.copyDataBase(dbPath);
                    }
                } catch (Exception ex) {
                    LogModel.printEx(TAG, ex);
                    handler.sendMessage(handler.obtainMessage(90, ex.toString()));
                }
            }
        }.start();
    }

    /**
     * Main-thread UI dispatcher for every code sent by the worker and by the listeners. Messages
     * that arrive while the activity is finishing are dropped, and exceptions are only logged.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("InflateParams")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    // Creates the countdown dialog, shows the task text, switches it from the
                    // waiting layout to the warning layout, and sets the bar maximum to `proMax`.
                    case 31:
                        initDialog(mContext);
                        tv_info.setText(LogModel.getMsg(msg));
                        ll_wait.setVisibility(View.GONE);
                        ll_warn.setVisibility(View.VISIBLE);
                        cp_bar.setMax(proMax);
                        break;
                    case 32:
                        // Shows the remaining seconds instead of the elapsed value: with max 5 and
                        // progress 2, it shows "3s".
                        cp_bar.setProgressFormatter(new CircleProgressBar.ProgressFormatter() {
                            @Override
                            public CharSequence format(int progress, int max) {
                                int t = max - progress;
                                return t + "s";
                            }
                        });
                        cp_bar.setProgress(Integer.parseInt(msg.obj.toString()));
                        break;
                    case 33:
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        break;
                    case msgRemedyRule:
                        RemedyRuleActivity.jump(mContext);
                        break;
                    case 36:
                        tv_msg.setText("" + msg.obj.toString());
                        break;
                    // Replaces any warning popup and earlier progress dialog with a new progress
                    // dialog showing the message text.
                    case 61:
                        if (dialogWait1 != null && dialogWait1.isShowing()) {
                            dialogWait1.dismiss();
                            dialogWait1 = null;
                        }
                        hideProgressDialog();
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 63:
                        StyleUtils.changeButton(bt_bluetooth, 10);
                        break;
                    case 64:
                        StyleUtils.changeButton(bt_bluetooth, 11);
                        break;
                    // Errors close the countdown dialog before the error dialog shows, so that the
                    // two do not overlap.
                    case 80:
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 91:
                        ToastUtils.showShort(mContext, msg);
                        break;

                    // Shows the grid, and fills it only when `prepare` has loaded a non-empty item
                    // list.
                    case 201:
                        gv_show.setVisibility(View.VISIBLE);
                        if (itemList2 != null && !itemList2.isEmpty()) {
                            showView(itemList2);
                        }
                        break;
                    case msgOpenTask:
                        openTaskActivity();
                        break;
                    case msgCheckDialog:
                        showRunCheck();
                        break;
                    case 611:
                        hideProgressDialog();
                        if (dialogWait1 != null && dialogWait1.isShowing()) {
                            dialogWait1.dismiss();
                            dialogWait1 = null;
                        }
                        // Always true after the dismissal just above, so a fresh popup is built
                        // with the new text each time.
                        if (dialogWait1 == null) {
                            dialogWait1 = new DialogWait1.Builder(mContext).setInfo(LogModel
                                            .getMsg(msg))
                                    .setTitle("注意！！")
                                    .create();
                        }
                        dialogWait1.show();
                        dialogWait1.setSize(mContext);
                        break;
                    case 612:
                        if (dialogWait1 != null && dialogWait1.isShowing()) {
                            dialogWait1.dismiss();
                            dialogWait1 = null;
                        }
                        break;
                    case 621:
                        tv_warn_title.setVisibility(View.GONE);
                        tv_warn_content.setVisibility(View.GONE);
                        break;
                    case 622:
                        tv_warn_title.setText("注意！！ " + "");
                        tv_warn_content.setText(LogModel.getMsg(msg));
                        tv_warn_title.setVisibility(View.VISIBLE);
                        tv_warn_content.setVisibility(View.VISIBLE);
                        break;
                    case 623:
                        tv_ind_content.setText(msg.obj.toString());
                        tv_ind_content.setVisibility(View.VISIBLE);
                        break;
                    // Opens the key wizard for type Y15, with a name chosen from key state 1, 2 or
                    // 3 carried in arg2; arg1 is not used.
                    case 1010:
                        //调用向导
                        Intent intentKey = new Intent(mContext, KeyAutoActivity.class);
                        intentKey.putExtra("type", "Y15");
                        LogModel.i(TAG, " arg1," + msg.arg2);
                        switch (msg.arg2) {
                            case 1:
                                intentKey.putExtra("name", getString(R.string.code_state1));
                                break;
                            case 2:
                                intentKey.putExtra("name", getString(R.string.code_state2));
                                break;
                            case 3:
                                intentKey.putExtra("name", getString(R.string.code_state3));
                                break;

                            default:
                                break;
                        }
                        launcherKey.launch(intentKey);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                LogModel.printEx(TAG, ex);
            }
        }
    };

    /**
     * The first back press shows a hint; a second press within 2000 ms closes the screen through
     * `finishActivity`.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (System.currentTimeMillis() - mExitTime > 2000) {
                Toast.makeText(Y15MainActivity.this, R.string.back_info,
                        Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finishActivity();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels the countdown dialog when the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (alertDialog != null) {
            alertDialog.cancel();
        }
    }

    /**
     * Stops the worker looper, which drops its queued messages, and clears pending main-thread
     * messages so that none reach the destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            handlerThread.quit();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_base_back:
                finishActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Resets the heartbeat type to 0 before closing, undoing the 15 set by grid navigation.
     */
    private void finishActivity() {
        MyApplication.getInstance().setHeartByType(0);
        finish();
    }
}
