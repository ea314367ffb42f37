/*
 * Reads, compares and rewrites a set of start-compensation drive parameters, and shows them in
 * grids next to reference values from a local SQLite database. Device access runs on one
 * HandlerThread whose handler, childHandler, takes numbered requests in the order they are sent.
 * Results go back to the main-thread handler, which has its own codes: 61/62 show and hide
 * progress, 80 opens a dialog, 90 shows a toast, 31/32 restyle the call button and 1 leaves the
 * screen. A Timer polls the floor display every second while isStop is false. prepare must run
 * before the reads that use mfg and systemBundle.
 */
package com.fenvoto.mpua.adjust;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.model.db.DnHelper2;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.adapter.ItemFeed1Adapter;
import com.fenvoto.mpua.adapter.ItemFeed2Adapter;
import com.fenvoto.mpua.entity.FeedInfoEntity;
import com.fenvoto.mpua.entity.FeedValueEntity;
import com.fenvoto.mpua.models.InvModel;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogBack;
import com.garrilin.view.dialog.DialogList;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.ParamModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;

public class Y15CpActivity extends LocalY15Activity implements View.OnClickListener {
    /**
     * Set by the timer task as a decimal string on the Timer thread; callCar compares the entered
     * floor against it.
     */
    private String total_floor;
    /**
     * Two hex digits read in refreshTorque. "81" picks the first label order and the first hanging
     * text, and the value is also passed to the torque screen.
     */
    private String type;
    /**
     * Raw list from FunctionModel.selectItem3, refreshed each time the "more" menu opens.
     */
    private List itemList3;
    /**
     * Set by prepare from Y15Model.getNumY15. It is the MFG_NO key for getSystem, is passed to
     * both child screens and is stored with every setValue record.
     */
    private String mfg;
    /**
     * Held so an open menu or exit dialog can be cancelled before a new one replaces it.
     */
    private DialogList dialogList;
    private DialogBack dialogBack;
    private TextView tv_type;
    private TextView tv_floor;
    private EditText et_floor;
    private Button bt_reset, bt_call;
    /**
     * ADDR-to-DATA map from the COMPENSATION rows for mfg. refreshCurrent reads its "system"
     * column from it, and it stays null until a prepare call succeeds.
     */
    private Bundle systemBundle;
    /**
     * Space-separated tags. refreshView shows bt_reset only when the decoded device tag equals one
     * of these four entries exactly.
     */
    private final String t_reset = "QK QL QM R9";
    /**
     * gv_info lists device identity, gv_current lists the six current parameters, and gv_set lists
     * the four torque values.
     */
    private GridView gv_info, gv_current, gv_set;
    /**
     * cb shows or hides gv_current and cb_set shows or hides gv_set. Checking either one also
     * queues a fresh read.
     */
    private CheckBox cb, cb_set;
    private LinearLayout ll_set;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_cp;
    }

    /**
     * Views are bound before listeners are attached to them. The title set-up comes last because
     * its callbacks use the dialogs and the handlers.
     */
    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
        initSwipe();
        disposeTitle();
    }

    /**
     * The checked states of cb and cb_set are set here, before initListener attaches their
     * listeners, so they queue no worker request at start-up. setRawInputType only asks for a
     * numeric keyboard and does not filter the text.
     */
    private void initView() {
        gv_info = findViewById(R.id.gv_info);
        bt_reset = findViewById(R.id.bt_reset);
        bt_reset.setOnClickListener(this);
        ll_set = findViewById(R.id.ll_set);
        tv_type = findViewById(R.id.tv_type);
        gv_current = findViewById(R.id.gv_current);
        gv_set = findViewById(R.id.gv_set);
        cb = findViewById(R.id.cb);
        cb.setChecked(true);
        cb_set = findViewById(R.id.cb_set);
        cb_set.setChecked(false);
        Button bt_refresh = findViewById(R.id.bt_refresh);
        bt_refresh.setOnClickListener(this);
        Button bt_set = findViewById(R.id.bt_set);
        bt_set.setOnClickListener(this);
        tv_floor = findViewById(R.id.tv_floor);
        et_floor = findViewById(R.id.et_floor);
        et_floor.clearFocus();
        et_floor.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        bt_call = findViewById(R.id.bt_call);
        bt_call.setOnClickListener(this);
    }

    /**
     * Starts this screen with no extras; everything it needs is read from the device and the
     * database.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15CpActivity.class);
        context.startActivity(intent);
    }

    /**
     * Both grids start their child screens through activity-result launchers, so a RESULT_OK
     * return re-reads the matching grid.
     */
    private void initListener() {
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Showing the current grid queues request 21, so it always shows fresh values.
                // Hiding it queues nothing.
                if (isChecked) {
                    gv_current.setVisibility(View.VISIBLE);
                    childHandler.sendMessage(childHandler.obtainMessage(21));
                } else {
                    gv_current.setVisibility(View.GONE);
                }
            }
        });
        cb_set.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Unchecking cb fires cb's listener, which hides gv_current. Checking cb_set
                    // therefore leaves only the torque grid visible, and unchecking cb_set does
                    // not bring cb back.
                    cb.setChecked(false);
                    gv_set.setVisibility(View.VISIBLE);
                    childHandler.sendMessage(childHandler.obtainMessage(22));
                } else {
                    gv_set.setVisibility(View.GONE);
                }
            }
        });
        gv_current.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header row that refreshCurrent puts first, so it opens
                // nothing.
                if (position > 0) {
                    TextView tv_system = view.findViewById(R.id.tv_system);
                    TextView tv_name = view.findViewById(R.id.tv_name);
                    String name = "" + tv_name.getText().toString();
                    RecordLog.record(mContext, new RecordLog("Y15CpA", name, LOG_TAG));
                    Bundle bundle = new Bundle();
                    bundle.putString("name", name);
                    bundle.putString("system", "" + tv_system.getText().toString());
                    bundle.putString("mfg", mfg);
                    // The child screen receives the row name, the reference value shown in that
                    // row, and mfg, all inside the "info" bundle.
                    Intent intent = new Intent(Y15CpActivity.this, Y15CpCurrentActivity.class);
                    intent.putExtra("info", bundle);
                    launcher.launch(intent);
                }
            }
        });
        gv_set.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every position is accepted because the torque list has no header row. The
                // position is passed as a string together with the hanging type and mfg.
                TextView tv_name = view.findViewById(R.id.tv_name);
                String name = "" + tv_name.getText().toString();
                RecordLog.record(mContext, new RecordLog("Y15CpA", name, LOG_TAG));
                Bundle bundle = new Bundle();
                bundle.putString("name", name);
                bundle.putString("position", "" + position);
                bundle.putString("type", type);
                bundle.putString("mfg", mfg);
                Intent intent = new Intent(Y15CpActivity.this, Y15CpTorqueActivity.class);
                intent.putExtra("info", bundle);
                launcher1.launch(intent);
            }
        });
    }

    /**
     * The title's back button uses the same confirmation dialog as the hardware back key.
     */
    private void disposeTitle() {
        initTitle(getString(R.string.feed_back_set));
        setTitle(null, handler);
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                disposeMore();
            }
        });
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                showDialog();
            }
        });
    }

    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // With scale set to true the spinner grows into view, and 400 is the end offset in pixels.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Runs prepare on the worker thread, after any request queued there. The spinner is
                // stopped on the main thread 100 ms after prepare returns.
                childHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        prepare();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100L);
                    }
                });
            }
        });
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
        childHandler.sendMessage(childHandler.obtainMessage(1));
        // The timer runs on its own thread and first fires after 1 s, then every 1 s. The task
        // checks isStop on every tick.
        timer = new Timer();
        timer.schedule(task, 1000L, 1000L);
    }

    /**
     * When the current-parameter editor returns RESULT_OK, the current grid is re-read through
     * request 21. Any other result code changes nothing.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        result.getData();
                        LogModel.i("YT**Y15CpActivity", "launcher");
                        childHandler.sendMessage(childHandler.obtainMessage(21));
                    }
                }
            });
    /**
     * When the torque editor returns RESULT_OK, the torque grid is re-read through request 22.
     */
    private final ActivityResultLauncher launcher1 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        result.getData();
                        LogModel.i("YT**Y15CpActivity", "launcher1");
                        childHandler.sendMessage(childHandler.obtainMessage(22));
                    }
                }
            });

    /**
     * Runs on the main thread from the title click. The item list is loaded first, and the dialog
     * is built in a posted runnable. Any earlier menu is cancelled so only one is shown, and
     * picking an entry calls jumpA and then finishes this screen.
     */
    private void disposeMore() {
        try {
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.adjustment_y15))
                            .setList(y15Dialog.getListItemA(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    RecordLog.record(mContext, new RecordLog("Y15CpA", name, LOG_TAG));
                                    y15Dialog.jumpA(name);
                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }
                                    finish();
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            // A failure while loading the list only logs; no dialog is opened.
            LogModel.printEx("YT**Y15CpActivity", e);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_reset:
                RecordLog.record(mContext, new RecordLog("Y15CpA", bt_reset.getText().toString(), LOG_TAG));
                childHandler.sendMessage(childHandler.obtainMessage(20));
                break;
            case R.id.bt_refresh:
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_set:
                childHandler.sendMessage(childHandler.obtainMessage(22));
                break;
            case R.id.bt_call:
                RecordLog.record(mContext, new RecordLog("Y15CpA", bt_call.getText().toString(), LOG_TAG));
                // The keyboard is hidden before the call request is queued. callCar reads
                // et_floor's text later, on the worker thread.
                SoftKeyboardUtils.hideSoftKeyboard(this);
                childHandler.sendMessage(childHandler.obtainMessage(23));
                break;
            default:
                break;
        }
    }

    /**
     * Guards disposeReset so that a second reset request while one is running returns at once. It
     * is volatile because it is written on the worker thread. The finally block clears it, so a
     * failed reset does not block later ones.
     */
    private volatile boolean isRunning;

    /**
     * Loads every COMPENSATIONRESET row (ADDR to DATA) and writes each non-empty value to its
     * paired InvModel address; rows that are missing or empty are skipped. The pairs for 071C,
     * 0A14, 0A17, 0704, 0A18 and 0A19 match the ones refreshCurrent and reset use, so all three
     * must change together. The first failed write stops the remaining writes, and the error
     * dialog shows its text.
     */
    private void disposeReset() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        // Progress dialog text for code 61. It is hidden by code 62 in the finally block, whether
        // the reset succeeded or not.
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.feed_back_reset)));
        try {
            Bundle bundle = getReset(mContext);
            String addr;
            String temp;
            addr = "80156E";
            temp = bundle.getString(addr);
            if (temp != null && temp.length() > 0) {
                InvModel.writeModel("071C", temp);
            }
            addr = "8015A6";
            temp = bundle.getString(addr);
            if (temp != null && temp.length() > 0) {
                InvModel.writeModel("0A0B", temp);
            }
            addr = "8015A8";
            temp = bundle.getString(addr);
            if (temp != null && temp.length() > 0) {
                InvModel.writeModel("0A0C", temp);
            }
            addr = "8015AA";
            temp = bundle.getString(addr);
            if (temp != null && temp.length() > 0) {
                InvModel.writeModel("0A0D", temp);
            }
            addr = "8015AC";
            temp = bundle.getString(addr);
            if (temp != null && temp.length() > 0) {
                InvModel.writeModel("0A0E", temp);
            }
            addr = "8015B4";
            temp = bundle.getString(addr);
            if (temp != null && temp.length() > 0) {
                InvModel.writeModel("0A12", temp);
            }
            addr = "8015B6";
            temp = bundle.getString(addr);
            if (temp != null && temp.length() > 0) {
                InvModel.writeModel("0A13", temp);
            }
            addr = "8015C2";
            temp = bundle.getString(addr);
            if (temp != null && temp.length() > 0) {
                InvModel.writeModel("0A14", temp);
            }
            addr = "8015BA";
            temp = bundle.getString(addr);
            if (temp != null && temp.length() > 0) {
                InvModel.writeModel("0A17", temp);
            }
            addr = "8015BC";
            temp = bundle.getString(addr);
            if (temp != null && temp.length() > 0) {
                InvModel.writeModel("0A18", temp);
            }
            addr = "8015BE";
            temp = bundle.getString(addr);
            if (temp != null && temp.length() > 0) {
                InvModel.writeModel("0A19", temp);
            }
            addr = "801560";
            temp = bundle.getString(addr);
            if (temp != null && temp.length() > 0) {
                InvModel.writeModel("0704", temp);
            }
            // The writes are followed by a 500 ms pause, the "8004" command to 0x4078E0 (also sent
            // on the save-and-exit path), and a 2 s pause. Only then does refreshCurrent re-read
            // the grid.
            Thread.sleep(500);
            Y15RW.writeAddr(0x4078E0, 2, "8004");
            Thread.sleep(2000);
            refreshCurrent();
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully)));
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CpActivity", e);
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.retry_later) + "\n" + e.toString()));
        } finally {
            isRunning = false;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private HandlerThread handlerThread;
    private Handler childHandler;

    /**
     * A single HandlerThread runs one request at a time, in send order. Because of this, the
     * sleeps in the requests never block the UI, and a read never overlaps a write.
     */
    private void initThread() {
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Once the activity is finishing, queued requests are dropped. This includes the
                // refresh that dialogBack's dismiss listener queues on the way out.
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 0:
                            prepare();
                            break;
                        // Full read: progress with empty text, then the identity grid, then the
                        // current grid. Progress is hidden in the finally block even if a step
                        // throws.
                        case 1:
                            try {
                                handler.sendMessage(handler.obtainMessage(61, ""));
                                startRead(handler);
                                refreshView();
                                refreshCurrent();
                            } finally {
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                        // "Save" in the exit dialog. Polling is stopped, the "8004" command is
                        // written, and after 100 ms main code 1 cancels the dialog, opens
                        // Y15HighActivity and finishes this screen. isStop is not cleared on this
                        // path.
                        case 11: {
                            isStop = true;
                            startRead(handler);
                            Y15RW.writeAddr(0x4078E0, 2, "8004");
                            Thread.sleep(100);
                            handler.sendMessage(handler.obtainMessage(1));
                        }
                        break;
                        // "Only" in the exit dialog. reset copies the ten values back into
                        // InvModel wherever they differ, then the same exit through main code 1
                        // follows.
                        case 12:
                            isStop = true;
                            startRead(handler);
                            reset();
                            handler.sendMessage(handler.obtainMessage(1));
                            break;
                        case 20:
                            startRead(handler);
                            disposeReset();
                            break;
                        case 21: {
                            startRead(handler);
                            refreshCurrent();
                        }
                        break;
                        case 22: {
                            startRead(handler);
                            refreshTorque();
                        }
                        break;
                        // Polling is paused 100 ms before the call and for its whole length. The
                        // finally block clears isStop even if the call throws.
                        case 23: {
                            isStop = true;
                            Thread.sleep(100);
                            try {
                                startRead(handler);
                                callCar();
                                isStop = false;
                            } finally {
                                isStop = false;
                            }
                        }
                        break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15CpActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Runs on the worker thread: from request 0, from a swipe refresh, or from refreshCurrent
     * while systemBundle is null. On failure a dialog shows the error and systemBundle keeps its
     * previous value, which may be null. The finally block clears isStop.
     */
    private void prepare() {
        try {
            isStop = true;
            Thread.sleep(100);
            startRead(handler);
            mfg = Y15Model.getNumY15();
            systemBundle = getSystem(this, mfg);
            LogModel.i("YT**Y15CpActivity", "56E," + systemBundle.getString("80156E"));
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CpActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            isStop = false;
        }
    }

    /**
     * Each readAddr result is a hex string; characters 6 to 10 hold the data and the first six are
     * not used. The four rows built here are label/value pairs for gv_info. Any parse failure
     * skips the whole grid and opens an error dialog.
     */
    private void refreshView() {
        try {
            TimeUnit.MILLISECONDS.sleep(10);
            String d2E = Y15RW.readAddr(0x80042E, 2).substring(6, 10);
            String d02 = Y15RW.readAddr(0x801502, 3).substring(6, 10);
            String d10 = Y15RW.readAddr(0x800410, 2);

            // Four hex digits become two characters. That text is compared with the t_reset
            // entries, so for example a tag equal to "R9" shows the reset button.
            final String tag = StringUtils.hexToAscii(d2E);
            // Read as hex and shown as decimal, for example "0100" becomes "256".
            final String code = String.valueOf(Long.parseLong(d02, 16));
            // Unlike code, these two digits are parsed as decimal: "10" gives "10", and a digit
            // A–F throws.
            final String amount = String.valueOf(Integer.parseInt(d10.substring(6, 8)));
            String type = "";
            // Also parsed as decimal. Values 0 to 5 pick a fixed label, and any other value is
            // shown as the number itself, for example "7".
            int t = Integer.parseInt(d10.substring(8, 10));
            switch (t) {
                case 0:
                    type = "差动变压器";
                    break;
                case 1:
                    type = "机房电压型负荷检出器";
                    break;
                case 2:
                    type = "机械开关";
                    break;
                case 3:
                    type = "电磁感应器";
                    break;
                case 4:
                    type = "机房电流型负荷检出器";
                    break;
                case 5:
                    type = "免称重";
                    break;
                default:
                    type = "" + t;
                    break;
            }
            List<FeedInfoEntity> list1 = new ArrayList<>();
            list1.add(new FeedInfoEntity("标识", tag));
            list1.add(new FeedInfoEntity("机种代码", code));
            list1.add(new FeedInfoEntity("秤装置数量", amount));
            list1.add(new FeedInfoEntity("秤装置型式", type));

            // The adapter is built on the worker thread, but setAdapter and the visibility change
            // are posted to the main thread, because views may only be touched there.
            final ItemFeed1Adapter adapter1 = new ItemFeed1Adapter(this, list1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_info.setAdapter(adapter1);
                    if (Arrays.asList(t_reset.split(" ")).contains(tag)) {
                        bt_reset.setVisibility(View.VISIBLE);
                    } else {
                        bt_reset.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CpActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Builds seven rows: row 0 is the header and rows 1 to 6 start with "-". The list is installed
     * first, then filled in place. Rows map to reference key, InvModel address and scale: 1
     * 80156E/071C 1, 2 8015C2/0A14 0.001, 3 8015BA/0A17 1, 4 801560/0704 0.001, 5 8015BC/0A18 0.1,
     * 6 8015BE/0A19 0.001.
     */
    private void refreshCurrent() {
        List<FeedValueEntity> list = new ArrayList<>();
        list.add(new FeedValueEntity("", "默认值", "现场值", "单位"));
        list.add(new FeedValueEntity("起动转矩补偿使能", "-", "-", ""));
        list.add(new FeedValueEntity("转矩观测滤波时间", "-", "-", "sec"));
        list.add(new FeedValueEntity("起动模糊控制参数", "-", "-", ""));
        list.add(new FeedValueEntity("起动时直流制动时间", "-", "-", "sec"));
        list.add(new FeedValueEntity("零速Kp", "-", "-", "%"));
        list.add(new FeedValueEntity("零速Ki", "-", "-", "sec"));
        final ItemFeed2Adapter adapter = new ItemFeed2Adapter(mContext, list);
        handler.post(new Runnable() {
            @Override
            public void run() {
                gv_current.setAdapter(adapter);
            }
        });
        try {
            // The returned number is discarded here; mfg only changes in prepare.
            Y15Model.getNumY15();
            // Loads the reference values lazily when no prepare has succeeded yet.
            if (systemBundle == null) {
                prepare();
            }
            LogModel.i("YT**Y15CpActivity", "systemBundle," + systemBundle);
            Thread.sleep(100);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each row has its own try, so one bad stored value only reports that row's
                    // label, and the other reference rows still fill in.
                    try {
                        adapter.notifySystem(gv_current, 1, "" + getDecimal(systemBundle.getString("80156E"), "1"));
                    } catch (Exception e) {
                        LogModel.printEx("YT**Y15CpActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, "起动转矩补偿使能," + e.toString()));
                    }
                    try {
                        adapter.notifySystem(gv_current, 2, "" + getDecimal(systemBundle.getString("8015C2"), "0.001"));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(90, "转矩观测滤波时间," + e.toString()));
                    }
                    try {
                        adapter.notifySystem(gv_current, 3, "" + getDecimal(systemBundle.getString("8015BA"), "1"));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(90, "起动模糊控制参数," + e.toString()));
                    }
                    try {
                        adapter.notifySystem(gv_current, 4, "" + getDecimal(systemBundle.getString("801560"), "0.001"));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(90, "起动时直流制动时间," + e.toString()));
                    }
                    try {
                        adapter.notifySystem(gv_current, 5, "" + getDecimal(systemBundle.getString("8015BC"), "0.1"));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(90, "零速Kp," + e.toString()));
                    }
                    try {
                        adapter.notifySystem(gv_current, 6, "" + getDecimal(systemBundle.getString("8015BE"), "0.001"));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(90, "零速Ki," + e.toString()));
                    }
                }
            });
            Thread.sleep(100);
            // Each InvModel read is posted on its own, so rows fill in as each read completes
            // rather than after all six. The first read that throws stops the later ones, and an
            // error dialog opens.
            final String d1c = InvModel.readModel("071C");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The torque section is shown only when 071C reads exactly "0001". A null
                        // read hides it, and getDecimal then shows "-".
                        if ("0001".equals(d1c)) {
                            ll_set.setVisibility(View.VISIBLE);
                        } else {
                            ll_set.setVisibility(View.GONE);
                        }
                        adapter.notifyCurrent(gv_current, 1, "" + getDecimal(d1c, "1"));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(90, "起动转矩补偿使能," + e.toString()));
                    }
                }
            });
            final String d14 = InvModel.readModel("0A14");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.notifyCurrent(gv_current, 2, "" + getDecimal(d14, "0.001"));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(90, "转矩观测滤波时间," + e.toString()));
                    }
                }
            });
            final String d17 = InvModel.readModel("0A17");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.notifyCurrent(gv_current, 3, "" + getDecimal(d17, "1"));
                    } catch (Exception e) {
                        LogModel.printEx("YT**Y15CpActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, "起动模糊控制参数," + e.toString()));
                    }
                }
            });
            final String d04 = InvModel.readModel("0704");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.notifyCurrent(gv_current, 4, "" + getDecimal(d04, "0.001"));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(90, "起动时直流制动时间," + e.toString()));
                    }
                }
            });
            final String d18 = InvModel.readModel("0A18");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.notifyCurrent(gv_current, 5, "" + getDecimal(d18, "0.1"));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(90, "零速Kp," + e.toString()));
                    }
                }
            });
            final String d19 = InvModel.readModel("0A19");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.notifyCurrent(gv_current, 6, "" + getDecimal(d19, "0.001"));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(90, "零速Ki," + e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CpActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * The hanging type from 0x80040A picks both the label order and the tv_type text. The rows are
     * then filled from InvModel 072B–072E, which are the same addresses reset restores from
     * 801582–801588. Each value goes through hexToDec, so "FF9C" shows as "-10.0".
     */
    private void refreshTorque() {
        try {
            Y15Model.getNumY15();
            final List<FeedInfoEntity> list = new ArrayList<>();
            Thread.sleep(100);
            // This field is written on the worker thread and then read by the posted runnable and
            // by the grid click. A later refresh may change it before those run.
            type = Y15RW.readAddr(0x80040A, 2).substring(6, 8);
            if ("81".equals(type)) {
                list.add(new FeedInfoEntity("电梯 0% 载荷下行转矩（正）", "-"));
                list.add(new FeedInfoEntity("电梯100%载荷下行转矩（负）", "-"));
                list.add(new FeedInfoEntity("电梯 0% 载荷上行转矩（正）", "-"));
                list.add(new FeedInfoEntity("电梯100%载荷上行转矩（负）", "-"));
            } else {
                list.add(new FeedInfoEntity("电梯 0% 载荷上行转矩（负）", "-"));
                list.add(new FeedInfoEntity("电梯100%载荷上行转矩（正）", "-"));
                list.add(new FeedInfoEntity("电梯 0% 载荷下行转矩（负）", "-"));
                list.add(new FeedInfoEntity("电梯100%载荷下行转矩（正）", "-"));
            }
            final ItemFeed1Adapter adapter = new ItemFeed1Adapter(mContext, list);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if ("81".equals(type)) {
                        tv_type.setText("左挂");
                    } else {
                        tv_type.setText("右挂");
                    }
                    gv_set.setAdapter(adapter);
                }
            });
            // hexToDec throws on a null read. That ends the method with an error dialog, and rows
            // already posted keep their values.
            final String d2b = hexToDec(InvModel.readModel("072B"));
            LogModel.i("YT**Y15CpActivity", "d2b," + d2b);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_set, 0, d2b);
                }
            });
            final String d2c = hexToDec(InvModel.readModel("072C"));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_set, 1, d2c);
                }
            });
            final String d2d = hexToDec(InvModel.readModel("072D"));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_set, 2, d2d);
                }
            });
            final String d2e = hexToDec(InvModel.readModel("072E"));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_set, 3, d2e);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CpActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Codes 31 and 32 restyle bt_call while the call runs and after it ends. An empty floor, or
     * one above total_floor, throws before anything is written. The error dialog shows
     * e.toString(), so the message carries the exception class name in front.
     */
    private void callCar() {
        try {
            isStop = true;
            handler.sendMessage(handler.obtainMessage(31));
            String a = et_floor.getText().toString();
            if (a.isEmpty()) {
                throw new Exception("请输入楼层后，重试");
            }
            if (Integer.parseInt(a) > Integer.parseInt(total_floor)) {
                throw new Exception("输入楼层数异常（大于总楼层数），请确认后重试");
            }
            // The floor is written as four upper-case hex digits after "8000". For example, floor
            // 12 becomes "000C", so "8000000C" is written to 0x407230 with length 4.
            String value = String.format("%04X", Integer.parseInt(a));
            Y15RW.writeAddr(0x407230, 4, "8000" + value);
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CpActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            isStop = false;
            handler.sendMessage(handler.obtainMessage(32));
        }
    }

    /**
     * While true, the timer task skips its read. onPause, prepare, callCar and requests 11, 12 and
     * 23 set it, and onResume and those methods' finally blocks clear it.
     */
    private boolean isStop;
    private Timer timer;
    /**
     * Runs on the main looper and is the only place the worker's results touch the UI. Messages
     * that arrive while finishing are ignored.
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
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 61:
                        LogModel.i("YT**Y15CpActivity", "msg," + msg.obj.toString());
                        showProgressDialog(msg.obj.toString() + " - " + getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(Y15CpActivity.this, msg);
                        break;
                    case 31:
                        StyleUtils.changeButton(bt_call, 10);
                        break;
                    case 32:
                        StyleUtils.changeButton(bt_call, 11);
                        break;
                    // Reached from requests 11 and 12. Cancelling dialogBack fires its dismiss
                    // listener, but the worker drops that refresh because isFinishing is already
                    // true.
                    case 1: {
                        if (dialogBack != null) {
                            dialogBack.cancel();
                        }
                        Y15HighActivity.jump(mContext);
                        finish();
                    }
                    break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15CpActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };
    /**
     * Each tick reads length 195 from 0x407120. Hex characters 12–14 give the current floor and
     * 68–70 the total, for example "0C" and "14" show as "12/20". The label is set on the main
     * thread. While a read keeps failing, a toast appears every second.
     */
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!isStop) {
                try {
                    String data = Y15RW.readAddr(0x407120, 195);//floor
                    final String floor = String.valueOf(Integer.parseInt(data.substring(12, 14), 16));
                    total_floor = String.valueOf(Integer.parseInt(data.substring(68, 70), 16));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogModel.i("YT**Y15CpActivity", "f," + floor + "/" + total_floor);
                            tv_floor.setText("楼层：" + floor + "/" + total_floor);
                        }
                    });
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15CpActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes polling. The timer itself keeps running during a pause and just skips its reads.
        isStop = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isStop = true;
    }

    /**
     * Cancels the timer and quits the worker looper. Quitting discards requests that have not
     * started yet.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the confirmation dialog instead of finishing, and returning true
        // consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            showDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every COMPENSATION row whose MFG_NO equals mfg adds ADDR to DATA to the bundle. A later row
     * with the same ADDR overwrites an earlier one, and no rows gives an empty bundle. The cursor
     * and the link are closed in the finally block, and query errors propagate to prepare.
     */
    private Bundle getSystem(Context context, String mfg) {
        Cursor cursor = null;
        Bundle bundle = new Bundle();
        try {
            SQLiteDatabase sql = DnHelper2.getDBHelper(context).openLink();
            String sel = "select * from COMPENSATION where MFG_NO=?";
            cursor = sql.rawQuery(sel, new String[]{mfg});
            int column = cursor.getColumnCount();
            LogModel.i("YT**Y15CpActivity", cursor.getCount() + "," + column);
            if (cursor.getCount() > 0) {
                int index_ADDR = cursor.getColumnIndex("ADDR");
                int index_CONTENT = cursor.getColumnIndex("CONTENT");
                int index_DATA = cursor.getColumnIndex("DATA");
                while (cursor.moveToNext()) {
                    bundle.putString(cursor.getString(index_ADDR), cursor.getString(index_DATA));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper2.getDBHelper(context).closeLink();
        }
        return bundle;
    }

    /**
     * Reads every COMPENSATIONRESET row, with no mfg filter. Rows with the same ADDR collapse to
     * the last one read.
     */
    private Bundle getReset(Context context) {
        Cursor cursor = null;
        Bundle bundle = new Bundle();
        try {
            SQLiteDatabase sql = DnHelper2.getDBHelper(context).openLink();
            String sel = "select * from COMPENSATIONRESET";
            cursor = sql.rawQuery(sel, new String[]{});
            int column = cursor.getColumnCount();
            LogModel.i("YT**Y15CpActivity", cursor.getCount() + "," + column);
            if (cursor.getCount() > 0) {
                int index_ADDR = cursor.getColumnIndex("ADDR");
                int index_DATA = cursor.getColumnIndex("DATA");
                while (cursor.moveToNext()) {
                    bundle.putString(cursor.getString(index_ADDR), cursor.getString(index_DATA));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper2.getDBHelper(context).closeLink();
        }
        return bundle;
    }

    /**
     * Reads four hex digits as a signed 16-bit value in tenths and divides by 10, keeping the
     * tenths. Examples: "0064" is 100, giving "10.0"; "FF9C" is 65436 − 65536 = −100, giving
     * "-10.0"; "FFF7" is −9, giving "-0.9". A null or non-hex argument throws.
     */
    private String hexToDec(String temp) {
        int i_temp = Integer.valueOf(temp, 16);
        if (i_temp > 32767) {
            return String.valueOf((i_temp - 65536) / 10.0);
        } else {
            return String.valueOf(i_temp / 10.0);
        }
    }

    /**
     * The value is parsed as unsigned hex and multiplied by the scale, so "01F4" with "0.001" is
     * 500 × 0.001 = 0.5 before formatting. The same scale string is also the DecimalFormat
     * pattern, with HALF_UP rounding. A null or empty value gives "-", and an empty scale means
     * "1".
     */
    public static String getDecimal(String value, String parse) {
        if (value == null || value.length() == 0) {
            return "-";
        }
        if (parse == null || parse.length() == 0) {
            parse = "1";
        }
        double power = Double.parseDouble(parse);
        double i = Integer.valueOf(value, 16) * power;
        DecimalFormat df = new DecimalFormat(parse);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(i);
    }

    /**
     * "Back" only closes the dialog. "Save" queues request 11 and "only" queues request 12. Any
     * dismissal, including a cancel, queues a full re-read (request 1). Replacing an open dialog
     * cancels it, and its own listener queues one more re-read.
     */
    private void showDialog() {
        if (dialogBack != null) {
            dialogBack.cancel();
        }
        dialogBack = new DialogBack.Builder(mContext)
                .setTitle("退出起动补偿调整")
                .setInfo(getString(R.string.set_value_confirm))
                .addCallBack(new DialogBack.clickCallBack() {
                    @Override
                    public void click(View view) {
                        switch (view.getId()) {
                            case R.id.bt_back:
                                dialogBack.cancel();
                                break;
                            case R.id.bt_save: {
                                childHandler.sendMessage(childHandler.obtainMessage(11));
                            }
                            break;
                            case R.id.bt_only: {
                                childHandler.sendMessage(childHandler.obtainMessage(12));
                            }
                            break;
                            default:
                                break;
                        }
                    }
                })
                .create();
        dialogBack.show();
        dialogBack.setSize(mContext);
        dialogBack.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                childHandler.sendMessage(childHandler.obtainMessage(1));
            }
        });
    }

    /**
     * For each of the ten pairs, it reads the value at the Y15RW address and the value at the
     * InvModel address. Only when they differ does setValue copy the Y15RW value into InvModel and
     * record the change; equal pairs are left alone. The first exception skips the remaining pairs
     * and opens an error dialog, and the finally block hides the progress.
     */
    private void reset() {
        try {
            handler.sendMessage(handler.obtainMessage(61, "退出"));
            String m1c = Y15RW.readAddr(0x80156E, 2).substring(6, 10);
            String i1c = InvModel.readModel("071C");
            if (!i1c.equals(m1c)) {
                setValue("071C", m1c, i1c);
            }
            String m14 = Y15RW.readAddr(0x8015C2, 2).substring(6, 10);
            String i14 = InvModel.readModel("0A14");
            if (!i14.equals(m14)) {
                setValue("0A14", m14, i14);
            }
            String m17 = Y15RW.readAddr(0x8015BA, 2).substring(6, 10);
            String i17 = InvModel.readModel("0A17");
            if (!i17.equals(m17)) {
                setValue("0A17", m17, i17);
            }
            String m04 = Y15RW.readAddr(0x801560, 2).substring(6, 10);
            String i04 = InvModel.readModel("0704");
            if (!i04.equals(m04)) {
                setValue("0704", m04, i04);
            }
            String m18 = Y15RW.readAddr(0x8015BC, 2).substring(6, 10);
            String i18 = InvModel.readModel("0A18");
            if (!i18.equals(m18)) {
                setValue("0A18", m18, i18);
            }
            String m19 = Y15RW.readAddr(0x8015BE, 2).substring(6, 10);
            String i19 = InvModel.readModel("0A19");
            if (!i19.equals(m19)) {
                setValue("0A19", m19, i19);
            }
            String m2b = Y15RW.readAddr(0x801582, 2).substring(6, 10);
            String i2b = InvModel.readModel("072B");
            if (!i2b.equals(m2b)) {
                setValue("072B", m2b, i2b);
            }
            String m2c = Y15RW.readAddr(0x801584, 2).substring(6, 10);
            String i2c = InvModel.readModel("072C");
            if (!i2c.equals(m2c)) {
                setValue("072C", m2c, i2c);
            }
            String m2d = Y15RW.readAddr(0x801586, 2).substring(6, 10);
            String i2d = InvModel.readModel("072D");
            if (!i2d.equals(m2d)) {
                setValue("072D", m2d, i2d);
            }
            String m2e = Y15RW.readAddr(0x801588, 2).substring(6, 10);
            String i2e = InvModel.readModel("072E");
            if (!i2e.equals(m2e)) {
                setValue("072E", m2e, i2e);
            }
            TimeUnit.MILLISECONDS.sleep(100);
        } catch (Exception e) {
            LogModel.printEx("YT**Y15CpActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Writes the value, then reads it back so the record holds what InvModel actually stored. The
     * record gets mfg, chip "inv", the address, the old value, the read-back value, the requested
     * value and tag "I3". A failed write throws before anything is saved.
     */
    private void setValue(String address, String mpu, String inv) throws Exception {
        InvModel.writeModel(address, mpu);
        String newValue = InvModel.readModel(address);
        ContentValues cv = new ContentValues();
        cv.put("mfg", mfg);
        cv.put("chip", "inv");
        cv.put("ad", address);
        cv.put("old_value", inv);
        cv.put("new_value", newValue);
        cv.put("modify_value", mpu);
        cv.put("tag", "I3");
        ParamModel.saveParamModify(mContext, cv);
    }
}
