/*
 * Shows live status of an elevator inverter and lets the user send the car to a typed floor. A
 * Timer reads a status frame and an inverter block through Y15RW on each tick and posts the parsed
 * values to the main-thread handler, which also shows the progress dialog, error dialog, toasts
 * and button styles it is messaged for. The initial load, switching the monitored inverter item
 * and sending a floor call are blocking jobs that run one at a time on a HandlerThread through
 * childHandler. While a job talks to the device it sets the shared isStop flag, so timer ticks
 * that start meanwhile skip their reads, and it clears the flag when done. The spinner's selection
 * fills bundle, and its name, inv, parse and unit entries decide which item address is written and
 * how the item's four hex digits are shown.
 */
package com.fenvoto.mpua.state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.adapter.Info11Adapter;
import com.fenvoto.mpua.adapter.Light0Adapter;
import com.fenvoto.mpua.adapter.Light1Adapter;
import com.fenvoto.mpua.entity.Info11Entity;
import com.fenvoto.mpua.entity.Light0Entity;
import com.fenvoto.mpua.models.InvModel;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;
import com.garrilin.view.dialog.DialogList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.ytapp.RecordLog;

/**
 * Three threads share state here: the main thread, the single Timer thread and the childHandler
 * worker. Fields such as rData, bundle, isStop and in_motor are written on one of them and read on
 * another.
 */
public class Y15StateInvActivity extends LocalY15Activity implements View.OnClickListener {

    private static final String TAG = "YT**Y15StateInvActivity";

    /**
     * One lamp adapter for each bit-field item. Message 2 rebuilds the adapter and binds it to
     * gv_lamp when its item is selected, and its showLight method creates it if it is still null.
     */
    private Light0Adapter lightAdapter, lightAdapter2, lightAdapter3;

    /**
     * Worker thread that runs childHandler's jobs in order. onDestroy quits it.
     */
    private HandlerThread thread;
    /**
     * Raw list from FunctionModel.selectItem3, which feeds the More dialog's entries.
     */
    private List itemList3;
    private Handler childHandler;
    /**
     * Set by each worker job and by onPause, and cleared when they finish. The timer task tests it
     * only at the start of a tick, so a tick that is already running goes on with its reads.
     */
    private boolean isStop = false;
    /**
     * Set when the reported version sorts at or after INVSF2R11.00.0 and never reset. It adds the
     * thirteenth info row, MOT temperature, and refreshInfo writes row 12 only under the same
     * flag, so the two must stay in step.
     */
    private boolean check2R11;
    /**
     * Descriptor of the item chosen in the spinner, from InvModel.getInvState. It stays null until
     * the first selection, and writeInvAddress, refreshInfo and setInvState all read its strings.
     */
    private Bundle bundle;

    private EditText et_floor;
    /**
     * Info-grid adapter, assigned on the main thread by initInfoAdapter. Until then refreshInfo's
     * posted updates throw inside their own try block and are only logged.
     */
    private Info11Adapter adapter1;
    private Light1Adapter bcsAdapter;
    /**
     * Runs the single task on its own thread, so two ticks never overlap.
     */
    private Timer timer;
    private Button bt_call;
    private TextView tv_floor, tv_inv, tv_time;
    private TextView iv_dr_f, iv_dr_b;
    /**
     * rData holds the latest frame read from 0x407120 as a hex string. It is written on the timer
     * thread and read by posted runnables, which see whatever frame is newest when they run.
     * total_floor stays null until the first tick parses it, and callCar compares against it.
     */
    private String version, total_floor, rData, dr, bcs;
    private UserGridView gv_base, gv_info, gv_lamp, gv_bcs;
    /**
     * A single TimerTask instance. java.util.Timer accepts a given task only once, so it can be
     * scheduled a single time per activity instance.
     */
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // The whole tick, reads included, is skipped while a worker job or a pause holds
            // isStop.
            if (!isStop) {
                try {
                    // All offsets into rData are character positions in the hex string, and each
                    // two-character pair is parsed as one hex value.
                    rData = Y15RW.readAddr(0x407120, 195);
                    // The BCS and door blocks are read only while their checkboxes are ticked.
                    // Their values start at character 6 of the reply.
                    if (isBcs) {
                        bcs = Y15RW.readAddr(0x402426, 2).substring(6, 10);
                    }
                    if (isDr) {
                        dr = Y15RW.readAddr(0x402D9B, 1).substring(6, 8);
                    }
                    // Floor and total floors are single hex pairs. For example "0A" at 12-14
                    // becomes "10". total_floor is kept in a field because callCar checks typed
                    // floors against it.
                    final String floor = String.valueOf(Integer.parseInt(rData.substring(12, 14), 16));
                    total_floor = String.valueOf(Integer.parseInt(rData.substring(68, 70), 16));
                    // View updates go to the main thread. This runnable reads the rData field when
                    // it runs, not a copy taken at read time.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                showBCS();
                                showDoor();
                                String temp = "楼层：" + floor + "/" + total_floor;
                                tv_floor.setText(temp);
                                // The fourteen characters at 42-56 are printed as 20YY-MM-DD
                                // hh:mm:ss. The pair at 6-8 is left out.
                                String getTime = rData.substring(42, 56);
                                String time = "20" + getTime.substring(0, 2) + "-" + getTime.substring(2, 4) + "-" + getTime.substring(4, 6) +
                                        " " + getTime.substring(8, 10) + ":" + getTime.substring(10, 12) + ":" + getTime.substring(12, 14);
                                tv_time.setText(time);
                            } catch (Exception e) {
                                LogModel.printEx(TAG, e);
                                handler.sendMessage(handler.obtainMessage(90, e.toString()));
                            }
                        }
                    });
                    // refreshInfo runs here on the timer thread, so its reads and sleeps lengthen
                    // the tick and push back the next one.
                    refreshInfo();
                } catch (Exception e) {
                    // A failing read or parse is toasted, and this happens again on each tick that
                    // fails the same way.
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }
    };
    private LinearLayout ll_back, ll_dr;
    private Spinner sp;
    private boolean isChange, isBcs, isDr;
    private ImageView iv_cls_f, iv_cls_b, iv_ols_f, iv_ols_b, iv_dz_f, iv_dz_b, iv_40d, iv_40g;
    private CheckBox cb_bcs, cb_dr;
    private DialogInfo dialog;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_state_inv;
    }

    /**
     * All three steps share one try block. An exception in initView therefore skips the swipe and
     * listener setup and is only logged.
     */
    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initSwipe();
            initListener();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // The spinner scales in and stops 400 px below the top of the layout.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare does blocking reads, so it runs on childHandler, queued behind an item
                // switch or call. The spinner hides 100 ms after prepare returns, whether it
                // succeeded or not.
                childHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        prepare();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                });
            }
        });
    }

    /**
     * initData fills the spinner and initThread creates the worker that the spinner listener and
     * message 1 use. The timer starts last.
     */
    @Override
    protected void initEvents() {
        super.initEvents();
        try {
            disposeTitle();
            initData();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        initThread();
        // Message 1 runs prepare on the worker. Later switches, calls and swipe refreshes queue
        // behind it on the same looper.
        childHandler.sendMessage(childHandler.obtainMessage(1));
        timer = new Timer();
        // Fixed-delay schedule: the first tick comes 2 s from now, and each later tick comes 100
        // ms after the previous one ends.
        timer.schedule(task, 2000, 100);
    }

    /**
     * Back opens Y15StateActivity and finishes this screen, the same as the title's back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15StateActivity.jump(mContext);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public static void jump(Context mContext) {
        Intent i = new Intent(mContext, Y15StateInvActivity.class);
        mContext.startActivity(i);
    }

    private void initView() {
        gv_base = (UserGridView) findViewById(R.id.gv_base);
        gv_info = (UserGridView) findViewById(R.id.gv_info);
        gv_lamp = (UserGridView) findViewById(R.id.gv_lamp);
        gv_bcs = (UserGridView) findViewById(R.id.gv_bcs);
        tv_floor = (TextView) findViewById(R.id.tv_floor);
        et_floor = (EditText) findViewById(R.id.et_floor);
        et_floor.clearFocus();
        // setRawInputType only picks a numeric keyboard. callCar's parseInt is what rejects text
        // that is not a number, and the rejection shows in the error dialog.
        et_floor.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        bt_call = (Button) findViewById(R.id.bt_call);
        bt_call.setOnClickListener(this);
        tv_time = (TextView) findViewById(R.id.tv_time);
        sp = (Spinner) findViewById(R.id.sp);
        tv_inv = (TextView) findViewById(R.id.tv_inv);
        iv_dr_f = (TextView) findViewById(R.id.iv_dr_f);
        iv_dr_b = (TextView) findViewById(R.id.iv_dr_b);
        iv_dz_f = (ImageView) findViewById(R.id.iv_dz_f);
        iv_dz_b = (ImageView) findViewById(R.id.iv_dz_b);
        iv_cls_f = (ImageView) findViewById(R.id.iv_cls_f);
        iv_cls_b = (ImageView) findViewById(R.id.iv_cls_b);
        iv_ols_f = (ImageView) findViewById(R.id.iv_ols_f);
        iv_ols_b = (ImageView) findViewById(R.id.iv_ols_b);
        iv_40d = (ImageView) findViewById(R.id.iv_40d);
        iv_40g = (ImageView) findViewById(R.id.iv_40g);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_dr = (LinearLayout) findViewById(R.id.ll_dr);
        cb_bcs = (CheckBox) findViewById(R.id.cb_bcs);
        cb_dr = (CheckBox) findViewById(R.id.cb_dr);
    }

    /**
     * Runs on the main thread from the tick's runnable. Door images come from the pairs at 18-20
     * and 20-22, and the DZ images from the groups at 22-26 and 26-30.
     */
    private void showDoor() {
        if (!isDr) {
            return;
        }
        // 门状态
        Y15Model.GetDoorImg(rData.substring(18, 20), iv_dr_f);
        Y15Model.GetDoorImg(rData.substring(20, 22), iv_dr_b);
        Y15Model.GetDZImg(rData.substring(22, 26), iv_dz_f);
        Y15Model.GetDZImg(rData.substring(26, 30), iv_dz_b);
        // The back-door row is shown only when the isBitV1 check at position 6 passes on the pair
        // at 86-88. Otherwise it is removed from layout.
        if (Y15Model.isBitV1(Integer.parseInt(rData.substring(86, 88), 16), 6)) {
            ll_back.setVisibility(View.VISIBLE);
        } else {
            ll_back.setVisibility(View.GONE);
        }
        // dr is one hex pair. If the door box is ticked after this tick's read, dr can still be
        // null here, parseInt throws, and the caller's catch toasts the error.
        int temp = Integer.parseInt(dr, 16);
        // 40D
        Y15Model.setLamp(Y15Model.isBitV1(temp, 0), iv_40d);
        // 40G/C
        Y15Model.setLamp(Y15Model.isBitV1(temp, 1), iv_40g);
        // 前关门
        Y15Model.setLamp(Y15Model.isBitV1(temp, 4), iv_cls_f);
        // 后关门
        Y15Model.setLamp(Y15Model.isBitV1(temp, 5), iv_cls_b);
        // 前开门
        Y15Model.setLamp(Y15Model.isBitV1(temp, 6), iv_ols_f);
        // 后开门
        Y15Model.setLamp(Y15Model.isBitV1(temp, 7), iv_ols_b);
    }

    private void disposeTitle() {
        initTitle(getString(R.string.inv_state));
        setTitle(null, handler);
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15StateActivity.jump(mContext);
                finish();
            }
        });
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                // selectItem3 runs off the main thread. Only the dialog construction is posted
                // back to the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        disposeMore();
                    }
                }.start();
            }
        });
    }

    /**
     * Kept so that a repeated tap on More cancels the previous list before a new one is shown.
     */
    private DialogList dialogList;

    private void disposeMore() {
        try {
            itemList3 = FunctionModel.selectItem3(this);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancels a list left open by an earlier tap, so only one list is shown at a
                    // time.
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    final Y15Dialog y15Dialog = new Y15Dialog(Y15StateInvActivity.this);
                    dialogList = new DialogList.Builder(Y15StateInvActivity.this)
                            .setMessage(getString(R.string.Status_15))
                            .setList(y15Dialog.getListItem(5, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String value) {
                                    RecordLog.record(mContext, new RecordLog("Y15StateInvA", value, LOG_TAG));
                                    y15Dialog.jump(value);
                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }
                                    // After Y15Dialog.jump is handed the chosen value, this
                                    // activity finishes.
                                    finish();
                                }
                            }).create();
                    dialogList.show();
                    dialogList.setSize(Y15StateInvActivity.this);
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    private void initListener() {
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The key is the text of the row's tv_key view, the same view id that initData's
                // ArrayAdapter fills.
                TextView textView = (TextView) view.findViewById(R.id.tv_key);
                String invKey = textView.getText().toString();
                RecordLog.record(mContext, new RecordLog("Y15StateInvA", invKey, LOG_TAG));
                try {
                    // Clears the old value and hides the lamps before the new descriptor loads, so
                    // stale readings do not stay on screen during the switch.
                    tv_inv.setText("");
                    gv_lamp.setVisibility(View.GONE);
                    bundle = InvModel.getInvState(Y15StateInvActivity.this, invKey);
                    // isChange makes the next refreshInfo read the new item at once instead of
                    // waiting for its 100-tick counter. Message 2 then writes the item address on
                    // the worker.
                    isChange = true;
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // isBcs and isDr gate both the extra reads in the timer task and the showBCS and showDoor
        // updates. Unticking only hides the views and stops further reads.
        cb_bcs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    RecordLog.record(mContext, new RecordLog("Y15StateInvA", "bcs", LOG_TAG));
                    gv_bcs.setVisibility(View.VISIBLE);
                    isBcs = true;
                } else {
                    gv_bcs.setVisibility(View.GONE);
                    isBcs = false;
                }
            }
        });
        cb_dr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    RecordLog.record(mContext, new RecordLog("Y15StateInvA", "dr", LOG_TAG));
                    ll_dr.setVisibility(View.VISIBLE);
                    isDr = true;
                } else {
                    ll_dr.setVisibility(View.GONE);
                    isDr = false;
                }
            }
        });
    }

    /**
     * Worker messages: 1 runs prepare, 2 switches the monitored item and 11 sends a floor call.
     * They share one looper, so they run strictly one after another.
     */
    private void initThread() {
        thread = new HandlerThread("thread");
        thread.start();
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        prepare();
                        break;
                    case 2:
                        // Holds off timer reads for the whole switch. The finally block clears the
                        // flag even when the write fails.
                        isStop = true;
                        try {
                            // The exception text, made from R.string.pull_refresh and a suffix,
                            // ends up in a toast through the catch below.
                            if (bundle == null) {
                                throw new Exception(getString(R.string.pull_refresh) + "-bundle error");
                            }
                            // isStop is tested only at the start of a tick. The one-second wait
                            // lets a tick that began earlier finish its reads before the address
                            // is written.
                            Thread.sleep(1000);
                            writeInvAddress();
                            // name is read after the write succeeds. If the write throws, no lamp
                            // grid is built, and gv_lamp stays hidden as the listener left it.
                            final String name = bundle.getString("name");
                            Thread.sleep(100);
                            // The lamp grid is rebuilt for the three bit-field items and hidden
                            // for every other item. A null name leaves it unchanged.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (name != null) {
                                        switch (name) {
                                            case "变频器状态1":
                                                initLightAdapter1();
                                                gv_lamp.setVisibility(View.VISIBLE);
                                                break;
                                            case "变频器状态2":
                                                initLightAdapter2();
                                                gv_lamp.setVisibility(View.VISIBLE);
                                                break;
                                            case "通讯指令":
                                                initLightAdapter3();
                                                gv_lamp.setVisibility(View.VISIBLE);
                                                break;
                                            default:
                                                gv_lamp.setVisibility(View.GONE);
                                                break;
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            LogModel.printEx(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        } finally {
                            isStop = false;
                        }
                        break;
                    case 11:
                        callCar();
                        break;
                }
                // Returning false lets the Handler fall through to its own handleMessage, which
                // does nothing here.
                return false;
            }
        });
    }

    /**
     * Spinner entries are the name fields of InvModel.getInvState's array, in array order. An
     * empty array leaves the spinner empty and bundle null.
     */
    private void initData() {
        try {
            JSONArray array = InvModel.getInvState(this);
            String[] strings = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                strings[i] = array.getJSONObject(i).getString("name");
            }
            ArrayAdapter<String> adapter1 = new ArrayAdapter<>(mContext, R.layout.list_item_sp1, R.id.tv_key, strings);
            sp.setAdapter(adapter1);
            // Selecting position 0 makes the listener load the first item's descriptor.
            sp.setSelection(0, true);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Runs on the worker from message 1 or a swipe refresh. It reads the version, decides
     * check2R11, rebuilds the info rows, then loads the base values. Its finally block clears
     * isStop, even though refreshBase also sets and clears the flag.
     */
    private void prepare() {
        isStop = true;
        try {
            startRead(handler);
            String d40 = Y15Model.getU40(false).getString("name");
            version = d40;
            LogModel.i(TAG, "version," + version);
            // compareToIgnoreCase compares text, not numbers. "INVSF2R12.00.0" gives a negative
            // result and counts as new, and "INVSF2R10.05.0" gives a positive one and does not.
            // "INVSF2R9.00.0" also counts as new, because '9' sorts after '1'.
            boolean newVersionCode = ("INVSF2R11.00.0".compareToIgnoreCase(version) <= 0) ? true : false;
            LogModel.i(TAG, "version," + newVersionCode);
            if (version != null) {
                if ("INVSF2R11.00.0".compareToIgnoreCase(version) <= 0) {
                    check2R11 = true;
                }
            }

            // The info grid is rebuilt only after check2R11 is known, so its row count of 12 or 13
            // matches what refreshInfo writes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initInfoAdapter();
                }
            });
            // Runs on the worker right after the post. Its blocking reads do not delay the info
            // grid being built.
            refreshBase();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
        }
    }

    /**
     * Row order fixes the indices refreshInfo writes to. Rows 0-3 come from the 0x402790 block,
     * rows 4-10 from rData, and rows 11 and 12 are temperatures. Each row shows "-" until its
     * first update.
     */
    private void initInfoAdapter() {
        List<Info11Entity> list = new ArrayList<Info11Entity>();
        Info11Entity entity = new Info11Entity();
        entity.setName("INV_OL");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("Mot_OL");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("制动电阻");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("转矩电流");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("当前阶");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("目的阶");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("电梯速度");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("电梯方向");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("负载");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("运转码");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("故障码");
        entity.setContent("-");
        list.add(entity);
        entity = new Info11Entity();
        entity.setName("INV温度");
        entity.setContent("-");
        list.add(entity);
        // The MOT row only appears for versions that passed the check in prepare, and refreshInfo
        // writes row 12 under the same flag.
        if (check2R11) {
            entity = new Info11Entity();
            entity.setName("MOT温度");
            entity.setContent("-");
            list.add(entity);
        }
        adapter1 = new Info11Adapter(mContext, list);
        // This method already runs on the main thread through prepare's post. The adapter is
        // assigned now and bound one message later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                gv_info.setAdapter(adapter1);
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_call:
                RecordLog.record(mContext, new RecordLog("Y15StateInvA", bt_call.getText().toString(), LOG_TAG));
                SoftKeyboardUtils.hideSoftKeyboard(this);
                // The floor call goes to the worker as message 11, so its device write never
                // blocks the main thread.
                childHandler.sendMessage(childHandler.obtainMessage(11));
                break;
        }
    }

    /**
     * Rated motor current as formatted by getDecimal with factor 0.01. getCurrent divides by it.
     * It starts as "1" until refreshBase reads parameter 0501, so percentages before then are
     * relative to 1 A.
     */
    private String in_motor = "1";

    /**
     * Fills the seven-row base grid. The adapter is bound first, then each value is posted as soon
     * as its read returns, so the rows fill in one by one behind the progress dialog.
     */
    private void refreshBase() {
        try {
            // Messages 61 and 62 show and hide the progress dialog. The finally block below always
            // sends 62.
            handler.sendMessage(handler.obtainMessage(61));
            isStop = true;
            List<Info11Entity> list = new ArrayList<Info11Entity>();
            Info11Entity entity = new Info11Entity();
            entity.setName("版本");
            entity.setContent("-");
            list.add(entity);
            entity = new Info11Entity();
            entity.setName("I<font><small>N_INV</small></font>");
            entity.setContent("-");
            list.add(entity);
            entity = new Info11Entity();
            entity.setName("I<font><small>N_Motor</small></font>");
            entity.setContent("-");
            list.add(entity);
            entity = new Info11Entity();
            entity.setName("Npulse");
            entity.setContent("-");
            list.add(entity);
            entity = new Info11Entity();
            entity.setName("额定载重");
            entity.setContent("-");
            list.add(entity);
            entity = new Info11Entity();
            entity.setName("标识");
            entity.setContent("-");
            list.add(entity);
            entity = new Info11Entity();
            entity.setName("电梯");
            entity.setContent("-");
            list.add(entity);
            final Info11Adapter adapter = new Info11Adapter(this, list);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_base.setAdapter(adapter);
                }
            });
            Thread.sleep(100);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // version is the name from prepare's getU40 read.
                    adapter.notifyContent(gv_base, 0, version);
                }
            });
            // readModel returns hex. With factor 0.01, "01F4" is 500 × 0.01 = 5 before formatting,
            // shown with A.
            final String data1 = InvModel.readModel("0001");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_base, 1, getDecimal(data1, "0.01") + " A");
                }
            });
            // in_motor is written here on the worker and read by getCurrent on the main thread.
            in_motor = getDecimal(InvModel.readModel("0501"), "0.01");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_base, 2, in_motor + " A");
                }
            });
            final String dataA01 = InvModel.readModel("0A00");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_base, 3, getDecimal(dataA01, "1"));
                }
            });
            // The value starts at character 6 of the reply. The load is four hex digits, so "03E8"
            // is 1000 × 1, shown with Kg.
            final String dd4 = Y15RW.readAddr(0x8015D4, 3);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyContent(gv_base, 4, getDecimal(dd4.substring(6, 10), "1") + " Kg");
                }
            });
            final String d2e = Y15RW.readAddr(0x80042E, 3);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The four hex digits at 6-10 are shown as text through
                    // StringUtils.hexToAscii.
                    adapter.notifyContent(gv_base, 5, StringUtils.hexToAscii(d2e.substring(6, 10)));
                }
            });
            final String d0a = Y15RW.readAddr(0x80040A, 3);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String temp;
                    // Only the pair at 6-8 decides: "00" shows 右挂 and anything else shows 左挂.
                    if (d0a.startsWith("00", 6)) {
                        temp = "右挂";
                    } else {
                        temp = "左挂";
                    }
                    adapter.notifyContent(gv_base, 6, temp);
                }
            });
            // Cleared here only on success. On a failure, prepare's finally block clears it.
            isStop = false;
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Counts timer ticks for refreshInfo's slower item read. Only the timer thread touches it.
     */
    int r = 0;

    /**
     * Called once per tick after rData is read. It reads the 0x402790 block and posts every
     * info-row update together with the selected item's value.
     */
    private void refreshInfo() {
        try {
            Thread.sleep(10);
            // 每读100次数据（或切换项目后），读一次性能数据
            r++;
            // bundle must be set by now. The result of the item read is not used here, and the
            // item's shown value comes from the 0x402790 block below.
            if (r == 100 || isChange) {
                isChange = false;
                String ad = bundle.getString("inv");
                InvModel.readModel(ad);
                TimeUnit.MILLISECONDS.sleep(100);
                r = 0;
            }
            // The 0x402790 block (d90) holds: 6-10 the selected item's value, 10-12 motor
            // temperature, 12-14 inverter temperature, 14-26 three percentages, and 26-30 torque
            // current.
            final String d90 = Y15RW.readAddr(0x402790, 12);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                    // Indices are initInfoAdapter's rows. For example "0A" at 12-14 shows 10 in
                    // row 4.
                    adapter1.notifyContent(gv_info, 4, Y15StateInvActivity.getDecimal(rData.substring(12, 14), "1"));
                    adapter1.notifyContent(gv_info, 5, Y15StateInvActivity.getDecimal(rData.substring(16, 18), "1"));
                    // Speed is scaled by 0.001. "03E8" is 1000 × 0.001 = 1 before formatting,
                    // shown with m/s.
                    adapter1.notifyContent(gv_info, 6, Y15StateInvActivity.getDecimal(rData.substring(30, 34), "0.001") + "m/s");
                    String way;
                    // Direction pair: "01" is up, "02" is down, and any other value shows no
                    // direction.
                    switch (rData.substring(8, 10)) {
                        case "01":
                            way = "向上";
                            break;
                        case "02":
                            way = "向下";
                            break;
                        default:
                            way = "无方向";
                            break;
                    }
                    adapter1.notifyContent(gv_info, 7, way);
                    adapter1.notifyContent(gv_info, 8, Y15StateInvActivity.getDecimal(rData.substring(58, 62), "1") + " %");
                    String acd = rData.substring(36, 38);
                    // A zero code shows as "-" instead of "00". The fault-code row below does the
                    // same.
                    acd = "00".equals(acd) ? "-" : acd;
                    adapter1.notifyContent(gv_info, 9, acd);
                    String mfc = rData.substring(40, 42);
                    mfc = "00".equals(mfc) ? "-" : mfc;
                    adapter1.notifyContent(gv_info, 10, mfc);
                    // Inverter temperature is a signed byte. "F6" is 246, which is above 0x7F, so
                    // 246 − 256 = −10 ℃. "1E" stays 30 ℃.
                    int tempD = Integer.parseInt(d90.substring(12, 14), 16);
                    String showD;
                    if (tempD > 0x7f) {
                        showD = (tempD - 0x100) + " ℃";
                    } else {
                        showD = tempD + " ℃";
                    }
                    adapter1.notifyContent(gv_info, 11, showD);
                    // Row 12 exists only when prepare added the MOT row.
                    if (check2R11) {
                        adapter1.notifyContent(gv_info, 12, Y15StateInvActivity.getDecimal(d90.substring(10, 12), "1") + " ℃");
                    }
                    adapter1.notifyContent(gv_info, 0, Y15StateInvActivity.getDecimal(d90.substring(14, 18), "1") + " %");
                    adapter1.notifyContent(gv_info, 1, Y15StateInvActivity.getDecimal(d90.substring(18, 22), "1") + " %");
                    adapter1.notifyContent(gv_info, 2, Y15StateInvActivity.getDecimal(d90.substring(22, 26), "1") + " %");
                    adapter1.notifyContent(gv_info, 3, getCurrent(d90.substring(26, 30)));
                    // The four hex digits at 6-10 are the value of the spinner's item. setInvState
                    // formats them.
                    setInvState(d90.substring(6, 10));
                    } catch (Exception e) {
                        // Failures here are only logged. Rows after the failing one keep their old
                        // text until a later tick succeeds.
                        LogModel.printEx(TAG, e);
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * Selects the inverter item. It writes 8002 plus the inv code to 0x4078E0, then polls 0x4078D0
     * until characters 6-10 echo the code. The echo compares four characters, so inv has to be a
     * four-digit code to ever match.
     */
    private void writeInvAddress() throws Exception {
        Thread.sleep(100);
        String inv = bundle.getString("inv");
        Y15RW.writeAddr(0x4078E0, 4, "8002" + inv);
        int i = 0;
        Thread.sleep(100);
        String data;
        // ++i runs only while the echo differs. The loop stops at the first match or after the
        // tenth read, 10 ms apart.
        do {
            Thread.sleep(10);
            data = Y15RW.readAddr(0x4078D0, 4);
        } while (
                ((inv == null || !inv.equals(data.substring(6, 10)))
                        && (++i < 10)));
        // A final read decides. A null inv or a mismatch throws, and message 2's catch toasts the
        // message.
        data = Y15RW.readAddr(0x4078D0, 4);
        if (inv == null || !inv.equals(data.substring(6, 10))) {
            throw new Exception("地址处理异常，请稍后重试");
        }
    }


    /**
     * Runs on the main thread with the four hex digits of the item value. The descriptor's name
     * picks the display, and parse and unit serve the numeric cases.
     */
    private void setInvState(String value) {
        try {
            if (bundle == null) {
                throw new Exception(getString(R.string.pull_refresh) + "-bundle error");
            }
            String name = bundle.getString("name");
            String parse = bundle.getString("parse");
            String unit = bundle.getString("unit");
            String ad = bundle.getString("inv");
            // The three bit-field items light lamps and show only the name. The other items show
            // name, value and unit.
            if (name != null) {
                switch (name) {
                    case "变频器状态1":
                        gv_lamp.setVisibility(View.VISIBLE);
                        showLight1(value);
                        tv_inv.setText(name + " : ");
                        break;
                    case "变频器状态2":
                        gv_lamp.setVisibility(View.VISIBLE);
                        showLight2(value);
                        tv_inv.setText(name + " : ");
                        break;
                    case "通讯指令":
                        gv_lamp.setVisibility(View.VISIBLE);
                        showLight3(value);
                        tv_inv.setText(name + " : ");
                        break;
                    case "速度反馈":
                    // Signed 16-bit items: getSign turns "FFFE" into "-2", then getDecimal1 scales
                    // that decimal string by parse.
                    case "Pout": {
                        String temp = getDecimal1(getSign(value), parse) + " " + unit;
                        tv_inv.setText(name + " : " + temp);
                        break;
                    }
                    case "D轴电流指令":
                    case "Q轴电流指令":
                    case "D轴反馈电流":
                    // Current items use the same signed amps-and-percent format as row 3 of the
                    // info grid.
                    case "Q轴反馈电流": {
                        String temp = getCurrent(value);
                        tv_inv.setText(name + " : " + temp);
                        break;
                    }
                    case "变频器故障码": {
                        // Only the first pair is the code. A nonzero code gets its text from
                        // InvModel.getContent, so "2300" shows "23" followed by that text.
                        String code = value.substring(0, 2);
                        String content = "";
                        if (!"00".equals(code)) {
                            Map<String, String> map = InvModel.getContent(mContext, code);
                            content = " " + map.get("content");
                        }
                        tv_inv.setText(name + " : " + code + content);
                        break;
                    }
                    // Any other item is unsigned hex scaled by parse. For example "0064" with
                    // "0.1" is 100 × 0.1 = 10 before formatting.
                    default: {
                        String temp = getDecimal(value, parse) + " " + unit;
                        tv_inv.setText(name + " : " + temp);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Errors are toasted without logging. Because this runs on every tick, a lasting error
            // repeats the toast.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Two lamps, left then right. showBCS updates them by these indices.
     */
    private void initBcsAdapter() {
        try {
            List<Light0Entity> lightList = new ArrayList<Light0Entity>();
            Light0Entity lightEntity = new Light0Entity();
            lightEntity.setName("BCS(L)");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("BCS(R)");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            bcsAdapter = new Light1Adapter(this, lightList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_bcs.setAdapter(bcsAdapter);
                }
            });
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void showBCS() {
        if (!isBcs) {
            return;
        }
        try {
            // Created on first use. The setAdapter post is queued before the update post below, so
            // the lamps exist when they are updated.
            if (bcsAdapter == null) {
                initBcsAdapter();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Characters 0-2 drive the left lamp and 2-4 the right one. Only "01"
                        // lights a lamp.
                        if ("01".equals(bcs.substring(0, 2))) {
                            bcsAdapter.notifyLight(gv_bcs, 0, 1);
                        } else {
                            bcsAdapter.notifyLight(gv_bcs, 0, 0);
                        }
                        if ("01".equals(bcs.substring(2, 4))) {
                            bcsAdapter.notifyLight(gv_bcs, 1, 1);
                        } else {
                            bcsAdapter.notifyLight(gv_bcs, 1, 0);
                        }
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Eleven lamps. Their list order is the index that showLight1 writes to.
     */
    private void initLightAdapter1() {
        try {
            List<Light0Entity> lightList = new ArrayList<Light0Entity>();
            Light0Entity lightEntity = new Light0Entity();
            lightEntity.setName("RUN");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("STOP");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("REV");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("FWD");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("15B");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("10T");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("Ins");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("I_OFF");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("ERROR");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("Warning");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("YS10T");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightAdapter = new Light0Adapter(this, lightList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_lamp.setAdapter(lightAdapter);
                }
            });
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Maps isBitV1 positions of the word to lamps: RUN 0, STOP the opposite of 0, REV 1, FWD the
     * opposite of 1, 15B 5, 10T 6, Ins 7, I_OFF 12, ERROR 8, Warning 9, YS10T 15.
     */
    private void showLight1(String value) {
        try {
            // Needed only if setInvState reaches this item before message 2 has built its adapter.
            // Post order keeps setAdapter ahead of the updates.
            if (lightAdapter == null) {
                initLightAdapter1();
            }
            // The value is parsed as hex. Text that is not hex throws, and the outer catch toasts
            // it.
            final int temp = Integer.parseInt(value, 16);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Y15Model.isBitV1(temp, 0)) {
                            lightAdapter.notifyLight(gv_lamp, 0, 1);
                        } else {
                            lightAdapter.notifyLight(gv_lamp, 0, 0);
                        }
                        if (!Y15Model.isBitV1(temp, 0)) {
                            lightAdapter.notifyLight(gv_lamp, 1, 1);
                        } else {
                            lightAdapter.notifyLight(gv_lamp, 1, 0);
                        }
                        if (Y15Model.isBitV1(temp, 1)) {
                            lightAdapter.notifyLight(gv_lamp, 2, 1);
                        } else {
                            lightAdapter.notifyLight(gv_lamp, 2, 0);
                        }
                        if (!Y15Model.isBitV1(temp, 1)) {
                            lightAdapter.notifyLight(gv_lamp, 3, 1);
                        } else {
                            lightAdapter.notifyLight(gv_lamp, 3, 0);
                        }
                        if (Y15Model.isBitV1(temp, 5)) {
                            lightAdapter.notifyLight(gv_lamp, 4, 1);
                        } else {
                            lightAdapter.notifyLight(gv_lamp, 4, 0);
                        }
                        if (Y15Model.isBitV1(temp, 6)) {
                            lightAdapter.notifyLight(gv_lamp, 5, 1);
                        } else {
                            lightAdapter.notifyLight(gv_lamp, 5, 0);
                        }
                        if (Y15Model.isBitV1(temp, 7)) {
                            lightAdapter.notifyLight(gv_lamp, 6, 1);
                        } else {
                            lightAdapter.notifyLight(gv_lamp, 6, 0);
                        }
                        if (Y15Model.isBitV1(temp, 12)) {
                            lightAdapter.notifyLight(gv_lamp, 7, 1);
                        } else {
                            lightAdapter.notifyLight(gv_lamp, 7, 0);
                        }
                        if (Y15Model.isBitV1(temp, 8)) {
                            lightAdapter.notifyLight(gv_lamp, 8, 1);
                        } else {
                            lightAdapter.notifyLight(gv_lamp, 8, 0);
                        }
                        if (Y15Model.isBitV1(temp, 9)) {
                            lightAdapter.notifyLight(gv_lamp, 9, 1);
                        } else {
                            lightAdapter.notifyLight(gv_lamp, 9, 0);
                        }
                        if (Y15Model.isBitV1(temp, 15)) {
                            lightAdapter.notifyLight(gv_lamp, 10, 1);
                        } else {
                            lightAdapter.notifyLight(gv_lamp, 10, 0);
                        }
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Nine lamps, in the index order that showLight2 writes to.
     */
    private void initLightAdapter2() {
        try {
            List<Light0Entity> lightList = new ArrayList<Light0Entity>();
            Light0Entity lightEntity = new Light0Entity();
            lightEntity.setName("RUN");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("STOP");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("REV");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("FWD");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("y15B");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("y10T");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("I_OFF");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("ERROR");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("INV_T");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightAdapter2 = new Light0Adapter(this, lightList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_lamp.setAdapter(lightAdapter2);
                }
            });
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Maps isBitV1 positions to lamps: RUN 8, STOP the opposite of 8, REV 9, FWD the opposite of
     * 9, y15B 10, y10T 14, I_OFF 11, ERROR 15, INV_T 13.
     */
    private void showLight2(String value) {
        try {
            if (lightAdapter2 == null) {
                initLightAdapter2();
            }
            final int temp = Integer.parseInt(value, 16);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Y15Model.isBitV1(temp, 8)) {
                            lightAdapter2.notifyLight(gv_lamp, 0, 1);
                        } else {
                            lightAdapter2.notifyLight(gv_lamp, 0, 0);
                        }
                        if (!Y15Model.isBitV1(temp, 8)) {
                            lightAdapter2.notifyLight(gv_lamp, 1, 1);
                        } else {
                            lightAdapter2.notifyLight(gv_lamp, 1, 0);
                        }
                        if (Y15Model.isBitV1(temp, 9)) {
                            lightAdapter2.notifyLight(gv_lamp, 2, 1);
                        } else {
                            lightAdapter2.notifyLight(gv_lamp, 2, 0);
                        }
                        if (!Y15Model.isBitV1(temp, 9)) {
                            lightAdapter2.notifyLight(gv_lamp, 3, 1);
                        } else {
                            lightAdapter2.notifyLight(gv_lamp, 3, 0);
                        }
                        if (Y15Model.isBitV1(temp, 10)) {
                            lightAdapter2.notifyLight(gv_lamp, 4, 1);
                        } else {
                            lightAdapter2.notifyLight(gv_lamp, 4, 0);
                        }
                        if (Y15Model.isBitV1(temp, 14)) {
                            lightAdapter2.notifyLight(gv_lamp, 5, 1);
                        } else {
                            lightAdapter2.notifyLight(gv_lamp, 5, 0);
                        }
                        if (Y15Model.isBitV1(temp, 11)) {
                            lightAdapter2.notifyLight(gv_lamp, 6, 1);
                        } else {
                            lightAdapter2.notifyLight(gv_lamp, 6, 0);
                        }
                        if (Y15Model.isBitV1(temp, 15)) {
                            lightAdapter2.notifyLight(gv_lamp, 7, 1);
                        } else {
                            lightAdapter2.notifyLight(gv_lamp, 7, 0);
                        }
                        if (Y15Model.isBitV1(temp, 13)) {
                            lightAdapter2.notifyLight(gv_lamp, 8, 1);
                        } else {
                            lightAdapter2.notifyLight(gv_lamp, 8, 0);
                        }
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Ten lamps, in the index order that showLight3 writes to.
     */
    private void initLightAdapter3() {
        try {
            List<Light0Entity> lightList = new ArrayList<Light0Entity>();
            Light0Entity lightEntity = new Light0Entity();
            lightEntity.setName("RUN");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("STOP");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("REV");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("FWD");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("ENA");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("ALP");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("RCTT");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("INV_T");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("AOCP");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightEntity = new Light0Entity();
            lightEntity.setName("Brk_T");
            lightEntity.setIvResource(-1);
            lightList.add(lightEntity);
            lightAdapter3 = new Light0Adapter(this, lightList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_lamp.setAdapter(lightAdapter3);
                }
            });
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Maps isBitV1 positions to lamps: RUN 10, STOP the opposite of 10, REV 9, FWD 8 (its own
     * position, not the opposite of REV), ENA 11, ALP 13, RCTT 5, INV_T 4, AOCP 3, Brk_T 2.
     */
    private void showLight3(String value) {
        try {
            if (lightAdapter3 == null) {
                initLightAdapter3();
            }
            final int temp = Integer.parseInt(value, 16);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Y15Model.isBitV1(temp, 10)) {
                            lightAdapter3.notifyLight(gv_lamp, 0, 1);
                        } else {
                            lightAdapter3.notifyLight(gv_lamp, 0, 0);
                        }
                        if (!Y15Model.isBitV1(temp, 10)) {
                            lightAdapter3.notifyLight(gv_lamp, 1, 1);
                        } else {
                            lightAdapter3.notifyLight(gv_lamp, 1, 0);
                        }
                        if (Y15Model.isBitV1(temp, 9)) {
                            lightAdapter3.notifyLight(gv_lamp, 2, 1);
                        } else {
                            lightAdapter3.notifyLight(gv_lamp, 2, 0);
                        }
                        if (Y15Model.isBitV1(temp, 8)) {
                            lightAdapter3.notifyLight(gv_lamp, 3, 1);
                        } else {
                            lightAdapter3.notifyLight(gv_lamp, 3, 0);
                        }
                        if (Y15Model.isBitV1(temp, 11)) {
                            lightAdapter3.notifyLight(gv_lamp, 4, 1);
                        } else {
                            lightAdapter3.notifyLight(gv_lamp, 4, 0);
                        }
                        if (Y15Model.isBitV1(temp, 13)) {
                            lightAdapter3.notifyLight(gv_lamp, 5, 1);
                        } else {
                            lightAdapter3.notifyLight(gv_lamp, 5, 0);
                        }
                        if (Y15Model.isBitV1(temp, 5)) {
                            lightAdapter3.notifyLight(gv_lamp, 6, 1);
                        } else {
                            lightAdapter3.notifyLight(gv_lamp, 6, 0);
                        }
                        if (Y15Model.isBitV1(temp, 4)) {
                            lightAdapter3.notifyLight(gv_lamp, 7, 1);
                        } else {
                            lightAdapter3.notifyLight(gv_lamp, 7, 0);
                        }
                        if (Y15Model.isBitV1(temp, 3)) {
                            lightAdapter3.notifyLight(gv_lamp, 8, 1);
                        } else {
                            lightAdapter3.notifyLight(gv_lamp, 8, 0);
                        }
                        if (Y15Model.isBitV1(temp, 2)) {
                            lightAdapter3.notifyLight(gv_lamp, 9, 1);
                        } else {
                            lightAdapter3.notifyLight(gv_lamp, 9, 0);
                        }
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Runs on the worker from message 11. It greys the button (message 31), checks the typed
     * floor, and writes 8000 plus the floor to 0x407230. Any error opens the modal dialog through
     * message 80.
     */
    private void callCar() {
        try {
            isStop = true;
            handler.sendMessage(handler.obtainMessage(31));
            String input = et_floor.getText().toString();
            if (input.isEmpty()) {
                throw new Exception("请输入楼层后，重试");
            } else {
                // Only the upper bound is compared here. Before the first tick total_floor is
                // null, parseInt throws, and its message appears in the dialog.
                if (Integer.parseInt(input) > Integer.parseInt(total_floor)) {
                    throw new Exception("输入楼层数异常（大于总楼层数），请确认后重试");
                }
            }
            // The floor becomes four uppercase hex digits. Floor 12 gives "000C", so "8000000C" is
            // written.
            String value = String.format("%04X", Integer.parseInt(input));
            Y15RW.writeAddr(0x407230, 4, "8000" + value);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            // Always runs, so polling resumes and the button style is restored (message 32) even
            // after an error.
            isStop = false;
            handler.sendMessage(handler.obtainMessage(32));
        }
    }

    /**
     * Main-thread handler for the status messages. 31 and 32 switch bt_call's style, 61 and 62
     * show and hide the progress dialog, 80 opens a one-button dialog, and 90 shows a long toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the activity is finishing, late messages from the worker or the timer are
            // dropped.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 31:
                    StyleUtils.changeButton(bt_call, 10);
                    break;
                case 32:
                    StyleUtils.changeButton(bt_call, 11);
                    break;
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 80:
                    // An open error dialog is cancelled first, so at most one is on screen.
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    dialog = new DialogInfo.Builder(mContext)
                            .setMessage(LogModel.getMsg(msg))
                            .setPositive(getString(R.string.confirm))
                            .setNegative(null).addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View v) {
                                }

                                @Override
                                public void clickNegative(View v) {
                                }
                            }).create();
                    dialog.show();
                    dialog.setSize(mContext);
                    break;
                case 90:
                    ToastUtils.showLong(Y15StateInvActivity.this, LogModel.getMsg(msg));
                    break;
            }
        }
    };

    /**
     * quit discards the worker's pending messages. Timer.cancel stops future ticks but lets a tick
     * already running finish.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        if (thread != null) {
            thread.quit();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reads four hex digits as a 16-bit two's-complement value. "7FFF" stays 32767, "8000" becomes
     * 32768 − 65536 = −32768, and "FFFE" becomes −2.
     */
    private String getSign(String temp) {
        int i_temp = Integer.valueOf(temp, 16);
        if (i_temp > 0x7fff) {
            return String.valueOf(i_temp - 0x10000);
        } else {
            return String.valueOf(i_temp);
        }
    }

    /**
     * The signed value ÷ 1.414 ÷ 100 gives amps to two places. "0235" is 565, which gives 3.9958
     * and shows as 4.00 A.
     */
    private String getCurrent(String value) {
        double d1 = (Double.parseDouble(getSign(value)) / 1.414) / 100.0;
        BigDecimal bd1 = new BigDecimal(d1);
        String temp = String.valueOf(bd1.setScale(2, RoundingMode.HALF_UP));
        // The share of in_motor goes to one place. With in_motor "10.00", 3.9958 ÷ 10 × 100 =
        // 39.958, shown as 40.0 %. If in_motor is zero the ratio is infinite, and new BigDecimal
        // throws NumberFormatException to the caller.
        double d2 = (d1 / Double.parseDouble(in_motor)) * 100;
        BigDecimal bd2 = new BigDecimal(d2);
        return temp + " A/ " + bd2.setScale(1, RoundingMode.HALF_UP) + " %";
    }

    /**
     * Parses value as hex and multiplies it by parse, then formats it with parse itself as the
     * DecimalFormat pattern, rounding HALF_UP. "0A" with "1" is 10 × 1 = 10.
     */
    public static String getDecimal(String value, String parse) {
        if (value == null || (value != null && value.isEmpty())) {
            return value;
        }
        // A null or empty value is returned unchanged, and a missing parse means factor 1.
        if (parse == null || parse.isEmpty()) {
            parse = "1";
        }
        double power = Double.parseDouble(parse);
        double i = Long.parseLong(value, 16) * power;
        DecimalFormat df = new DecimalFormat(parse);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(i);
    }

    /**
     * Same steps as getDecimal, but value is a decimal string. Long.parseLong reads getSign's
     * signed output, such as "-2", directly.
     */
    public static String getDecimal1(String value, String parse) {
        if (value == null || (value != null && value.isEmpty())) {
            return value;
        }
        if (parse == null || parse.isEmpty()) {
            parse = "1";
        }
        double power = Double.parseDouble(parse);
        double i = Long.parseLong(value) * power;
        DecimalFormat df = new DecimalFormat(parse);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing only sets isStop. onResume clears it again, as do the finally blocks of
        // prepare, callCar and the item-switch message.
        isStop = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on the worker, so a step still running keeps polling off until it ends.
        childHandler.post(new Runnable() {
            @Override
            public void run() {
                isStop = false;
            }
        });
    }
}
