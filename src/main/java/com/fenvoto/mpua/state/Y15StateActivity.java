/*
 * Shows a live status screen for a Y15 controller. A Timer task waits 1 s, then runs every 50 ms
 * on its own thread. Each pass reads several blocks through Y15RW.readAddr, stores the hex replies
 * in fields and posts message codes 10, 11, 13 and 12 to a main-looper Handler, which decodes them
 * into text, images and a lamp list. The ifRun flag gates the reads: prepare() clears it while
 * reloading, onPause and onDestroy clear it, onResume sets it, and a failed read clears it and
 * raises a dialog through code 80. Which sections are shown comes from FunctionModel item lists,
 * and chip type 32 switches labels and adds cause and emergency panels.
 */
package com.fenvoto.mpua.state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.adjust.Y15LoadActivity;
import com.fenvoto.mpua.fault.FaultCurrentActivity;
import com.fenvoto.mpua.models.ACDInfo;
import com.fenvoto.mpua.models.MFCInfo;
import com.fenvoto.mpua.models.Y12Deal;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytpda.YTFunction;

/**
 * Implementing View.OnClickListener lets a single onClick route every status button by its view
 * id.
 */
public class Y15StateActivity extends LocalY15Activity implements View.OnClickListener {

    private static final String TAG = "YT**Y15StateActivity";

    /**
     * Kept so the previous "more" dialog can be cancelled before a new one is built, and so an
     * item click can close it.
     */
    private DialogList dialogList;
    /**
     * Raw list from FunctionModel.selectItem3, handed unchanged to Y15Dialog.getListItem.
     */
    private List itemList3;

    private TextView ettime, etcurrentf, etendf, etload, ethsspeed,
            tv_height, tv_brake, tv_p15, tv_n15, tv_p22, tv_p48, tv_car, tv_layer, tv_p5,
            tv_acd, tv_acdContent, lb_brake, lb_p15, lb_n15, lb_p22, lb_p48, lb_car, lb_layer, lb_p5, tv_code, tv_eroFault;

    private Button bt_acd, bt_code, bt_load_tip;
    private Button bt_hlan;

    private Button bt_hlan_wire, bt_bt_extend;

    private LinearLayout ll1, ll2, ll_dr, ll4, ll5, ll6, ll_back, llacdContent, lleroContent;
    private ListView lv_lamp;

    private ImageView emdirection, iv_40d, iv_40g, iv_cls_f, iv_cls_b,
            iv_ols_f, iv_ols_b, iv_dz_f, iv_dz_b, iv_fire;
    private TextView iv_dr_f, iv_dr_b;

    /**
     * sdsAmount is set by setState from the state block and sizes the SDS rows in setLamp; type is
     * set by the timer through Y15Model.getType and picks the brake scale in getBrake.
     */
    private int sdsAmount, type;
    private ACDInfo acdInfo;
    private MFCInfo mfcInfo;

    /**
     * These strings are written on the timer thread and read by the handler on the main thread, so
     * each message decodes whatever value was last assigned when it is handled.
     */
    private String lamp, d48, data_state, height, loadTip, read, data_door;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_state_y15;
    }


    @Override
    protected void initViews() {
        super.initViews();
        try {
            // Views must be bound first, because disposeTitle starts prepare(), whose displayPage
            // posts visibility changes to ll1..ll6 and bt_hlan; any failure here is shown as a
            // dialog through code 80.
            initView();
            initSwipe();
            disposeTitle();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }


    @Override
    protected void initEvents() {
        super.initEvents();
        // The task's first run is 1000 ms after this call and later runs follow at a 50 ms delay,
        // one at a time on the timer's single thread.
        timer = new Timer();
        timer.schedule(task, 1000, 50);
    }


    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // prepare() does blocking reads, so it runs on a worker thread; the spinner is
                // stopped 100 ms later through the main-looper handler.
                new Thread() {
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
                }.start();
            }
        });


    }


    /**
     * Title
     */
    private void disposeTitle() {
        initTitle(getString(R.string.status));
        setTitle(null, handler);
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                // disposeMore queries FunctionModel before posting the dialog, so the query runs
                // off the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        disposeMore();
                    }
                }.start();
            }
        });

        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });

        // First load of read state and info tables, off the main thread like the pull-to-refresh
        // path.
        new Thread() {
            @Override
            public void run() {
                prepare();
            }
        }.start();
    }


    private void prepare() {
        try {
            // Clearing ifRun makes the timer skip its reads while startRead and the info loaders
            // run; the finally block sets it back to true even when they fail, so polling resumes.
            ifRun = false;
            startRead(handler);
            LogModel.i(TAG, "LOG_TAG," + LOG_TAG);
            // Both tables are rebuilt on every prepare; setState also creates them on demand,
            // because a timer pass can reach message 10 before prepare gets here.
            acdInfo = new ACDInfo(mContext);
            mfcInfo = new MFCInfo(mContext);
            displayPage();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            ifRun = true;
        }
    }


    private void displayPage() {
        try {
            // Each item code E_1_1_1 to E_1_1_7 reveals one section; codes that are absent leave
            // that section with the visibility it has in the layout.
            final List<String> itemList = FunctionModel.selectItem4(this);
            LogModel.i(TAG, "item:" + itemList.size() + itemList.contains("E_1_1_1"));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (itemList.contains("E_1_1_1")) {
                        ll1.setVisibility(View.VISIBLE);
                    }
                    if (itemList.contains("E_1_1_2")) {
                        ll2.setVisibility(View.VISIBLE);
                    }
                    if (itemList.contains("E_1_1_3")) {
                        ll_dr.setVisibility(View.VISIBLE);
                    }
                    if (itemList.contains("E_1_1_4")) {
                        ll4.setVisibility(View.VISIBLE);
                    }
                    if (itemList.contains("E_1_1_5")) {
                        ll5.setVisibility(View.VISIBLE);
                    }
                    if (itemList.contains("E_1_1_6")) {
                        ll6.setVisibility(View.VISIBLE);
                    }
                    if (itemList.contains("E_1_1_7")) {
                        bt_hlan.setVisibility(View.VISIBLE);
                    }
                }
            });

        } catch (Exception e) {
            // Failures here are shown as a long toast through code 90 rather than a dialog.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }

    }


    private void disposeMore() {
        try {
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes any dialog still open from an earlier tap so only one is shown.
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.Status_15))
                            .setList(y15Dialog.getListItem(1, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    // Picking an entry records the choice, lets Y15Dialog open the
                                    // target, closes the dialog and finishes this screen.
                                    RecordLog.record(mContext, new RecordLog("Y15StateA", name, LOG_TAG));
                                    y15Dialog.jump(name);
                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }
                                    finish();
                                }
                            })
                            .create();
                    dialogList.show();

                    // The size is applied after show(), once the dialog window exists.
                    dialogList.setSize(mContext);
                }
            });

        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // BACK
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen directly and reports the key as consumed.
            finish();
            return true;

            // Other keys
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }


    public static void jump(Context context) {
        // Starts this screen from any context with no extras.
        Intent intent = new Intent(context, Y15StateActivity.class);
        context.startActivity(intent);
    }


    /**
     * Initial
     */
    private void initView() {

        ettime = findViewById(R.id.y12statestimee);
        etcurrentf = findViewById(R.id.y12currentfe);
        etendf = findViewById(R.id.y12endfe);
        etload = findViewById(R.id.y12loade);
        ethsspeed = findViewById(R.id.y12bkspeede);

        tv_height = findViewById(R.id.tv_height);
        tv_brake = findViewById(R.id.tv_brake);

        tv_p15 = findViewById(R.id.tv_p15);
        tv_n15 = findViewById(R.id.tv_n15);
        tv_p22 = findViewById(R.id.tv_p22);
        tv_p48 = findViewById(R.id.tv_p48);
        tv_car = findViewById(R.id.tv_car);
        tv_layer = findViewById(R.id.tv_layer);
        tv_p5 = findViewById(R.id.tv_p5);

        lb_brake = findViewById(R.id.lb_brake);
        lb_p15 = findViewById(R.id.lb_p15);
        lb_n15 = findViewById(R.id.lb_n15);
        lb_p22 = findViewById(R.id.lb_p22);
        lb_p48 = findViewById(R.id.lb_p48);
        lb_car = findViewById(R.id.lb_car);
        lb_layer = findViewById(R.id.lb_layer);
        lb_p5 = findViewById(R.id.lb_p5);
        // 紧急平层
        tv_eroFault = findViewById(R.id.eroFault);
        // Hidden until setState finds fault 25 with the emergency bits set.
        tv_eroFault.setVisibility(View.GONE);
        llacdContent = findViewById(R.id.llacdContent);
        lleroContent = findViewById(R.id.eroFaultContent);

        // On chip type 32 the voltage rows get fixed labels and the ACD cause and emergency panels
        // are shown; other chips keep the labels and visibility from the layout.
        if (MyApplication.getInstance().getChipType() == 32) {
            // 此处未设置多语言
            lb_brake.setText("QA5");
            lb_p15.setText("P12");
            lb_n15.setText("N12");
            lb_p22.setText("P24B1");
            lb_p48.setText("P24A1");
            lb_car.setText("P3.33");
            lb_layer.setText("EBRD");

            llacdContent.setVisibility(View.VISIBLE);
            lleroContent.setVisibility(View.VISIBLE);
        }

        lv_lamp = findViewById(R.id.lv_lamp);
        tv_acd = findViewById(R.id.tv_acd);
        tv_acdContent = findViewById(R.id.acdContent);
        tv_code = findViewById(R.id.tv_code);
        ll_back = findViewById(R.id.ll_back);
        emdirection = findViewById(R.id.y12directione);
        iv_dr_f = findViewById(R.id.iv_dr_f);
        iv_dr_b = findViewById(R.id.iv_dr_b);
        iv_dz_f = findViewById(R.id.iv_dz_f);
        iv_dz_b = findViewById(R.id.iv_dz_b);
        iv_cls_f = findViewById(R.id.iv_cls_f);
        iv_cls_b = findViewById(R.id.iv_cls_b);
        iv_ols_f = findViewById(R.id.iv_ols_f);
        iv_ols_b = findViewById(R.id.iv_ols_b);
        iv_40d = findViewById(R.id.iv_40d);
        iv_40g = findViewById(R.id.iv_40g);
        // ACD Code
        bt_acd = findViewById(R.id.bt_acd);
        bt_acd.setOnClickListener(this);
        // Err Code
        bt_code = findViewById(R.id.bt_code);
        bt_code.setOnClickListener(this);
        // Load Tip
        bt_load_tip = findViewById(R.id.bt_load_tip);
        bt_load_tip.setOnClickListener(this);

        ll1 = findViewById(R.id.ll1);
        ll2 = findViewById(R.id.ll2);
        ll_dr = findViewById(R.id.ll_dr);
        ll4 = findViewById(R.id.ll4);
        ll5 = findViewById(R.id.ll5);
        ll6 = findViewById(R.id.ll6);

        iv_fire = findViewById(R.id.iv_fire);
        bt_hlan = findViewById(R.id.bt_hlan);
        bt_hlan.setOnClickListener(this);

        bt_hlan_wire = findViewById(R.id.bt_hlan_wire);
        bt_hlan_wire.setOnClickListener(this);

        bt_bt_extend = findViewById(R.id.bt_bt_extend);
        bt_bt_extend.setOnClickListener(this);
    }


    /**
     * Y12statusshow
     *
     * @param bData
     */
    private void setState(String bData) throws Exception {
        // bData is a hex string read as character offsets, two characters per byte; the time field
        // is 16 characters starting at offset 42.
        String temp = Y12Deal.GetDateTime(bData, 42, 16);
        if (temp.length() > 8) {
            ettime.setText(temp.substring(0, temp.length() - 8) + temp.substring(temp.length() - 8));
        } else {
            ettime.setText(temp);
        }
        // Four-character fields at offsets 10, 14 and 58 are shown as integers; the field at 30 is
        // scaled by 1000 through FormatPara and suffixed with m/s.
        etcurrentf.setText(Y12Deal.S2IntS(bData, 10, 4));
        etendf.setText(Y12Deal.S2IntS(bData, 14, 4));
        etload.setText(Y12Deal.S2IntS(bData, 58, 4));
        ethsspeed.setText(Y12Deal.FormatPara(Y12Deal.S2Int(bData, 30, 4), 1000) + "m/s");

        // Maintenance instruction
        String runCode = bData.substring(36, 38);
        String runCodeCause = bData.substring(34, 36);
        String errorCode = bData.substring(40, 42);
        bt_acd.setText(runCode);

        StringBuilder runInfo = new StringBuilder();
        if (acdInfo == null) {
            acdInfo = new ACDInfo(this);
        }
        runInfo.append(acdInfo.getACD(runCode));
        // 04下判断是否进入Brake Inspect Mode
        if ("04".equals(runCode)) {
            String d2E = bData.substring(34, 36);
            if (NumberUtils.isBitV1(Integer.parseInt(d2E, 16), 3)) {
                runInfo.append("（EBRD松闸溜梯模式）");
            }
        }
        tv_acd.setText(runInfo.toString());

        // An error code of "00" means no current fault: the else branch clears the code texts and
        // hides the emergency marker.
        if (!"00".equals(errorCode)) {
            // Current fault
            if (mfcInfo == null) {
                mfcInfo = new MFCInfo(this);
            }
            String errorInfo = mfcInfo.getUtil(errorCode).getTitle();
            tv_code.setText(errorInfo);
            bt_code.setText(errorCode);

            // EB紧急平层故障 -- 25故障
            if ("25".equals(errorCode) && MyApplication.getInstance().getChipType() == 32) {
                String EroState = Y15RW.readAddr(536986711L, 6);
                if (Y15Model.isBitV1(Integer.parseInt(EroState.substring(6, 8), 16), 7)
                        || Y15Model.isBitV1(Integer.parseInt(EroState.substring(16, 18), 16), 7)) {
                    tv_eroFault.setVisibility(View.VISIBLE);
                } else {
                    tv_eroFault.setVisibility(View.GONE);
                }
            } else {
                tv_eroFault.setVisibility(View.GONE);
            }
        } else {
            tv_eroFault.setVisibility(View.GONE);
            tv_code.setText("");
            bt_code.setText("");
        }

        // handle Y15config
        Y15INFO.FloCnt = Y12Deal.S2Int(bData, 66, 4);
        sdsAmount = Y12Deal.S2Int(bData, 74, 4);
        // Y15config
        Y15INFO.HOption = Y12Deal.S2Int(bData, 86, 4);
        // The same four characters as HOption are parsed again here; bit 6 of that 16-bit value
        // turns the fire lamp green.
        int t48 = Integer.parseInt(bData.substring(86, 90), 16);
        if (NumberUtils.isBitV1(t48, 6)) {
            iv_fire.setImageResource(R.drawable.green);
        } else {
            iv_fire.setImageResource(R.drawable.grey);
        }
        // Y32 acdcontent
        if (MyApplication.getInstance().getChipType() == 32) {
            // Both bytes are parsed as hex before lookup, so a run code "0F" selects the 15 table
            // and "3F" the 63 table.
            String acdCause = getAcdContent(Integer.parseInt(runCode, 16), Integer.parseInt(runCodeCause, 16));
            tv_acdContent.setText(acdCause);
        }
    }


    private void setDoor(String bData) {
        // The direction image uses characters 6–10; the front and back door images use single
        // bytes at 18–20 and 20–22, and the iv_dz images use the words at 22–26 and 26–30.
        Y15Model.GetDirectImg(bData.substring(6, 10), emdirection);

        Y15Model.GetDoorImg(bData.substring(18, 20), iv_dr_f);
        Y15Model.GetDoorImg(bData.substring(20, 22), iv_dr_b);
        Y15Model.GetDZImg(bData.substring(22, 26), iv_dz_f);
        Y15Model.GetDZImg(bData.substring(26, 30), iv_dz_b);

        // Only the first byte of the 86–90 word is tested here, so bit 6 of it is bit 14 of the
        // word used for the fire lamp; for example "40xx" gives 0x40 and shows ll_back.
        int th = Integer.parseInt(bData.substring(86, 88), 16);
        if (Y15Model.isBitV1(th, 6)) {
            ll_back.setVisibility(View.VISIBLE);
        } else {
            ll_back.setVisibility(View.GONE);
        }

        // data_door is the separate one-byte read the timer stores before it posts message 10;
        // bits 0, 1, 4, 5, 6 and 7 each drive one lamp, and bits 2 and 3 are not shown.
        int dr = Integer.valueOf(data_door, 16);
        Y15Model.setLamp(Y15Model.isBitV1(dr, 0), iv_40d);
        Y15Model.setLamp(Y15Model.isBitV1(dr, 1), iv_40g);
        Y15Model.setLamp(Y15Model.isBitV1(dr, 4), iv_cls_f);
        Y15Model.setLamp(Y15Model.isBitV1(dr, 5), iv_cls_b);
        Y15Model.setLamp(Y15Model.isBitV1(dr, 6), iv_ols_f);
        Y15Model.setLamp(Y15Model.isBitV1(dr, 7), iv_ols_b);
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Every branch first records a RecordLog entry with the button's current text, then acts.
        switch (v.getId()) {
            case R.id.bt_acd:
                // ACDC
                RecordLog.record(mContext, new RecordLog("Y15StateA", bt_acd.getText().toString(), LOG_TAG));
                // Looks up the description for the code now shown on the button and shows it as a
                // long toast through message 90.
                String ACDC = acdInfo.getACD(bt_acd.getText().toString());
                handler.sendMessage(handler.obtainMessage(90, ACDC));
                break;
            case R.id.bt_code:
                // mfc
                RecordLog.record(mContext, new RecordLog("Y15StateA", bt_code.getText().toString(), LOG_TAG));
                // The error-code button opens the fault list screen rather than showing text.
                FaultCurrentActivity.jump(mContext);
                break;
            case R.id.bt_hlan:
                // Hall Lantern
                RecordLog.record(mContext, new RecordLog("Y15StateA", bt_hlan.getText().toString(), LOG_TAG));
                HlanStateActivity.jump(mContext);
                break;
            case R.id.bt_hlan_wire:
                RecordLog.record(mContext, new RecordLog("Y15StateA", bt_hlan_wire.getText().toString(), LOG_TAG));
                HlanWireActivity.jump(mContext);
                break;
            case R.id.bt_bt_extend:
                // HA扩展板状态
                RecordLog.record(mContext, new RecordLog("Y15StateA", bt_bt_extend.getText().toString(), LOG_TAG));
                HlanExtendActivity.jump(mContext);
                break;
            case R.id.bt_load_tip:
                RecordLog.record(mContext, new RecordLog("Y15StateA", bt_load_tip.getText().toString(), LOG_TAG));
                Intent intent = new Intent(this, Y15LoadActivity.class);
                startActivity(intent);
                break;
        }
    }


    /**
     * Limit switch and SDS lamps
     */
    private void setLamp() {
        // The list is rebuilt on each message 13 in a fixed order: ULS, the SDS up rows, the SDS
        // down rows in descending order, then DLS.
        List<Map<String, Object>> list = new ArrayList<>();
        // ULS
        int ls = Integer.parseInt(lamp.substring(2, 4), 16);
        Map<String, Object> map = new HashMap<>();
        map.put("txt", "ULS");
        if (Y15Model.isBitV1(ls, 2)) {
            map.put("img", R.drawable.green);
        } else {
            map.put("img", R.drawable.grey);
        }
        list.add(map);

        // SDS Up
        int sds_u = Integer.parseInt(lamp.substring(4, 6), 16);
        for (int i = 0; i < sdsAmount; i++) {
            map = new HashMap<>();
            map.put("txt", "SDS" + (i + 1) + "U");
            if (Y15Model.isBitV1(sds_u, 7 - i)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);
        }

        // SDS Down
        int sds_d = Integer.parseInt(lamp.substring(6, 8), 16);
        for (int i = sdsAmount; i > 0; i--) {
            map = new HashMap<>();
            map.put("txt", "SDS" + i + "D");
            if (Y15Model.isBitV1(sds_d, i - 1)) {
                map.put("img", R.drawable.green);
            } else {
                map.put("img", R.drawable.grey);
            }
            list.add(map);
        }

        // DLS
        Map<String, Object> map1 = new HashMap<>();
        map1.put("txt", "DLS");
        if (Y15Model.isBitV1(ls, 1)) {
            map1.put("img", R.drawable.green);
        } else {
            map1.put("img", R.drawable.grey);
        }
        list.add(map1);

        // SimpleAdapter binds "txt" to the TextView and the Integer drawable id in "img" to the
        // ImageView as an image resource.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this,
                list,
                R.layout.list_item_light,
                new String[]{"txt", "img"},
                new int[]{R.id.tv, R.id.iv});
        lv_lamp.setAdapter(simpleAdapter);

    }


    /**
     * Brake
     *
     * @param data
     * @return
     */
    private String getBrake(String data) {
        // Type 15 scales by 0.2 V per count and types 20 and 32 by 0.1 V; for example "0064" is
        // 100, giving "20.0 V" or "10.0 V". Other types and empty input return "0" with no unit.
        String BD = "0";
        if (data == null || data.isEmpty()) {
            BD = "0";
        } else {
            switch (type) {
                case 15:
                    BD = String.format("%.1f", Integer.parseInt(data, 16) * 0.2) + " V";
                    break;
                case 20:
                case 32:
                    BD = String.format("%.1f", Integer.parseInt(data, 16) * 0.1) + " V";
                    break;
                default:
                    break;
            }
        }

        return BD;
    }


    /*
    ACDContent
     */
    private String[] acdContent04 = {
            "", "", "", "EBRD松闸溜梯模式", "",
            "地震", "有A类故障", "安全回路不通(含急停)"};
    private String[] acdContent05 = {
            "", "门锁短接", "机房检修", "轿内检修", "轿顶检修未正常复归",
            "底坑检修", "轿顶检修（后）", "轿顶检修（前）"};
    private String[] acdContent0F = {
            "", "程式版本匹配错误", "高速运行时间到期", "绝对日期到期", "SDC校验不过",
            "OPB校验不过", "式样烧录", ""};
    private String[] acdContent3F = {
            "UCM测试", "上超测试", "INV自学习", "", "", "", "", ""};

    /**
     * Run code 0 compares the cause with 1, 2 and 4 as whole values, not bits; codes 4, 5, 15 and
     * 63 pick a table, any other code returns an empty string.
     */
    private String getAcdContent(int acd, int acdCode) {
        if (acd == 0) {
            if (acdCode == 1) {
                return "切检修（含紧急电动）后速度一直不为0";
            } else if (acdCode == 2) {
                return "低速与高速模式都不成立";
            } else if (acdCode == 4) {
                return "阶高测试时消防火灾或ALP等信号入力";
            } else {
                return "";
            }
        }
        String reStr = "";
        String[] array = new String[8];
        boolean isAcdContent = false;
        switch (acd) {
            case 4:
                isAcdContent = true;
                array = acdContent04;
                break;
            case 5:
                isAcdContent = true;
                array = acdContent05;
                break;
            case 15:
                isAcdContent = true;
                array = acdContent0F;
                break;
            case 63:
                isAcdContent = true;
                array = acdContent3F;
                break;
        }
        // join the texts of all set bits
        if (isAcdContent) {
            // Set bits are joined in ascending order with commas; for example code 5 with cause
            // 0x06 sets bits 1 and 2 and gives entry 1, then a comma, then entry 2.
            for (int i = 0; i < 8; i++) {
                if (NumberUtils.isBitV1(acdCode, i)) {
                    if (reStr.equals("")) {
                        reStr = array[i];
                    } else {
                        reStr = reStr + "," + array[i];
                    }
                }
            }
        }

        return reStr;
    }


    /**
     * 电压值
     *
     * @param data
     * @return
     */
    private String parseTenthVolts(String data) {
        // Uses float division by 10; for example "00DC" is 220 and gives "22.0 V". Null or empty
        // input returns "0" without the unit.
        String BD;
        if (data == null || data.equals("")) {
            BD = "0";
        } else {
            BD = String.valueOf(Integer.parseInt(data, 16) / (float) 10);
            return BD + " V";
        }
        return BD;
    }

    /**
     * 电压值
     *
     * @param data
     * @return
     */
    private String parseHundredthVolts(String data) {
        // Scales by 0.01 with two decimals; for example "01F4" is 500 and gives "5.00 V".
        String BD;
        if (data == null || data.equals("")) {
            BD = "0";
        } else {
            BD = String.format("%.2f", Integer.parseInt(data, 16) * 0.01);
            return BD + " V";
        }
        return BD;
    }


    @Override
    protected void onDestroy() {
        // The flag is cleared before the timer is cancelled so a pass already running skips its
        // reads if it has not begun; the handler's isFinishing check drops messages that arrive
        // later.
        ifRun = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Polling resumes with the next timer tick; the timer keeps firing while the screen is
        // paused but only reads when this flag is true.
        ifRun = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer keeps running while paused; clearing the flag only makes each tick skip its
        // reads.
        ifRun = false;
    }


    /**
     * timer
     */

    private Timer timer;
    /**
     * Shared by the timer thread, the prepare threads and the main thread; it is written by
     * prepare, the lifecycle methods and the task's error path.
     */
    boolean ifRun = true;

    /**
     * One pass reads in this order: state and door, then message 10; type and voltages, then 11;
     * lamps, then 13; load flag and building height, then 12. Message 13 is therefore handled
     * before 12.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                LogModel.i(TAG, "ifRun," + ifRun);
                if (ifRun) {
                    data_state = Y15RW.readAddr(4223264L, 42);
                    // d48 is the same four characters that setState uses for HOption; message 11
                    // reads bit 15 of it.
                    d48 = data_state.substring(86, 90);
                    data_door = Y15RW.readAddr(4205979L, 1).substring(6, 8);
                    handler.sendMessage(handler.obtainMessage(10));

                    type = Y15Model.getType(Y15StateActivity.this);
                    // Characters 6–38 of the reply give 32 hex characters, eight four-character
                    // fields that message 11 slices apart.
                    read = Y15RW.readAddr(4224304L, 16).substring(6, 38);
                    handler.sendMessage(handler.obtainMessage(11));

                    lamp = Y15RW.readAddr(4223408L, 18).substring(34, 42);
                    handler.sendMessage(handler.obtainMessage(13));

                    loadTip = Y15RW.readAddr(4225924L, 1).substring(6, 8);

                    try {
                        YTFunction ytFunction = new YTFunction(Y15StateActivity.this);
                        String str = ytFunction.getBuildingHeight("Y15");

                        // The height value is divided by 1000 and rounded half-up to three
                        // decimals; for example "12345" gives "12.345 m". A failed lookup or parse
                        // shows " m".
                        double d = Double.parseDouble(str) / 1000;
                        BigDecimal bd = new BigDecimal(d);
                        height = bd.setScale(3, RoundingMode.HALF_UP) + " m";
                    } catch (Exception e) {
                        LogModel.i(TAG, e.getMessage());
                        height = " m";
                    }
                    handler.sendMessage(handler.obtainMessage(12));

                    Y15RW.readAddr(226544L, 2).substring(6, 8);
                }
            } catch (Exception e) {
                // Any failed read stops polling until onResume or a later prepare sets the flag
                // again, and the error is shown as a dialog through code 80.
                ifRun = false;
                handler.sendMessage(handler.obtainMessage(80, e.toString()));
            }
        }
    };

    /**
     * Bound to the main looper, so all view updates from the timer and worker threads happen here;
     * messages arriving while the activity is finishing are dropped.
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
                    case 10:
                        // Skips decoding until the first state read has stored data.
                        if (data_state != null && !data_state.isEmpty()) {
                            Y15StateActivity.this.setState(data_state);
                            Y15StateActivity.this.setDoor(data_state);
                        }
                        break;
                    case 11:
                        if (read != null && !read.isEmpty()) {
                            // The fields are read in order: brake at 0–4, then P15, N15, P22 and
                            // P48, the car field at 20–24, the layer field at 24–28 and P5 at
                            // 28–32.
                            String BD = Y15StateActivity.this.getBrake(read.substring(0, 4));
                            String P15 = Y15StateActivity.this.parseTenthVolts(read.substring(4, 8));
                            String N15 = Y15StateActivity.this.parseTenthVolts(read.substring(8, 12));
                            String P22 = Y15StateActivity.this.parseTenthVolts(read.substring(12, 16));
                            String P48 = Y15StateActivity.this.parseTenthVolts(read.substring(16, 20));

                            // two decimals on the Y32 chip
                            String P333 = "";
                            // Chip 32 shows the car field with two decimals; other chips use
                            // tenths.
                            if (MyApplication.getInstance().getChipType() == 32) {
                                P333 = Y15StateActivity.this.parseHundredthVolts(read.substring(20, 24));
                            } else {
                                P333 = Y15StateActivity.this.parseTenthVolts(read.substring(20, 24));
                            }
                            String P10 = Y15StateActivity.this.parseTenthVolts(read.substring(24, 28));
                            String P5 = Y15StateActivity.this.parseHundredthVolts(read.substring(28, 32));

                            Y15StateActivity.this.tv_brake.setText(BD);
                            Y15StateActivity.this.tv_p15.setText(P15);
                            Y15StateActivity.this.tv_n15.setText(N15);
                            Y15StateActivity.this.tv_p22.setText(P22);
                            Y15StateActivity.this.tv_p48.setText(P48);
                            Y15StateActivity.this.tv_car.setText(P333);
                            Y15StateActivity.this.tv_layer.setText(P10);
                            // Bit 15 of the 16-bit d48 word decides whether P5 is shown; for
                            // example "8000" sets it, and otherwise a fixed placeholder text is
                            // shown.
                            int t48 = Integer.parseInt(d48, 16);
                            if (StringUtils.isBitV1(t48, 15)) {
                                Y15StateActivity.this.tv_p5.setText(P5);
                            } else {
                                Y15StateActivity.this.tv_p5.setText("无");
                            }
                        }
                        break;
                    case 12:
                        Y15StateActivity.this.tv_height.setText(height);
                        // A load flag of "00" hides the load button; any other value shows it in
                        // red with the load_error text.
                        if ("00".equals(loadTip)) {
                            Y15StateActivity.this.bt_load_tip.setVisibility(View.GONE);
                        } else {
                            Y15StateActivity.this.bt_load_tip.setVisibility(View.VISIBLE);
                            Y15StateActivity.this.bt_load_tip.setTextColor(Color.RED);
                            Y15StateActivity.this.bt_load_tip.setText(R.string.load_error);
                        }
                        break;
                    case 13:
                        Y15StateActivity.this.setLamp();
                        break;
                    case 80:
                        // Code 80 shows the message's object as a dialog, while 90 shows it as a
                        // long toast.
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                // A failure while decoding any message is logged and raised again as a dialog
                // through code 80.
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(80, e.toString()));
            }

        }
    };


}
