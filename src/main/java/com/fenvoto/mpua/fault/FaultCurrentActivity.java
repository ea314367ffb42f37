/*
 * Reads the current fault codes from the connected controller, shows them in a list, and can clear
 * them. All device work runs on one background HandlerThread through childHandler: message 0 loads
 * the feature item list, 1 reads faults and 2 clears them. Results go back to the main-thread
 * handler as message codes 1–4 and 90. getMFCY15 fills faultList, and dispose1617 reads it later
 * during a clear, so a clear checks the codes from the most recent read. The callBack shows and
 * hides an overlay view with a progress message, and each of its methods posts to the main thread
 * so the worker can call it.
 */
package com.fenvoto.mpua.fault;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.FormGuide;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.InvModel;
import com.fenvoto.mpua.models.MFCInfo;
import com.fenvoto.mpua.models.Y15DataModel;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15FaultModel;
import com.fenvoto.mpua.models.Y15RW;
import com.fenvoto.mpua.units.DialogCallBack;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.CurrentAdapter;
import zaltafen.yt.util.CurrentUtil;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.MFCUtil;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * 当前故障
 */

public class FaultCurrentActivity extends LocalY15Activity implements View.OnClickListener {
    /**
     * Fault codes that open FormGuide, instead of a description dialog, when tapped with item
     * E_2_1_4 present and language 1; a code matches only as the exact uppercase two-character
     * string produced in getMFCY15.
     */
    private final String[] guide = {"59", "92", "B8", "88", "90", "17", "39", "26", "3B", "40", "41", "70", "72", "73", "75", "89", "95", "AB", "B4",
            "BC", "C1", "C9", "C5", "97", "98", "24", "CE"};
    private Button bt_deal;
    private ListView lv_count;
    private TextView tv_info;
    private Handler childHandler;
    private HandlerThread handlerThread;
    /**
     * Replaced by a new list on every getMFCY15 run and null until the first one; dispose1617
     * returns early when it is null or empty.
     */
    private List<String> faultList;
    private MFCInfo mfcInfo;
    /**
     * Filled by childHandler message 0 and read on both threads; it stays null until that message
     * has run, so the row click and getMFCY15 depend on it having been loaded.
     */
    private List<String> itemList;
    private List<String> itemList3;
    private DialogList dialogList;
    private String mfc;
    /**
     * Set to true when Y15Model.getAuth returns 1; nothing in this class sets it back to false.
     */
    private boolean isAuth = false;
    /**
     * Main-thread receiver for worker results: 1 shows the row list, 2 shows error text in a
     * dialog, 3 shows a toast, 4 shows the clear-success dialog, and 90 shows a toast without
     * touching the overlay. Messages that arrive after the activity starts finishing are dropped.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing())
                return;
            try {
                switch (msg.what) {
                    case 1:
                        callBack.dismissDialog();
                        List<CurrentUtil> olmList = (List<CurrentUtil>) msg.obj;
                        // Index 0 is always the header row built in getMFCY15; a list with only
                        // the header (no faults left) replaces the shown one too.
                        CurrentAdapter adapter = new CurrentAdapter(mContext, olmList);
                        lv_count.setAdapter(adapter);
                        break;
                    case 2:
                        callBack.dismissDialog();
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 3:
                        callBack.dismissDialog();
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 4:
                        callBack.dismissDialog();
                        // The second line is appended only when dispose1617 set is1617 during this
                        // clear; the flag is written on the worker before message 4 is sent.
                        String temp = "\u6545\u969c\u6e05\u9664\u6210\u529f";
                        if (is1617) {
                            temp += "\n\u8bf7\u5173\u9001\u7535";
                        }
                        DialogUtils.showDialog(mContext, temp);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception ex) {
                LogModel.printEx("YT**FaultCurrentActivity", ex);
            }
        }
    };
    /**
     * Overlay view, looked up in callBack.initDialog; initView must have run before any show or
     * dismiss runnable executes, or the posted runnable would hit a null view.
     */
    private View fl;
    private TextView tv_msg;
    /**
     * Every method except initDialog posts to the main handler, so the worker thread can call it
     * while it blocks on device reads; posts from one thread run in the order they were made.
     */
    private final DialogCallBack callBack = new DialogCallBack() {
        @Override
        public void initDialog() {
            fl = findViewById(R.id.fl);
            tv_msg = findViewById(R.id.tv_msg);
        }

        @Override
        public void showDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fl.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void showMessage(final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null or empty message leaves the previous text in place, so only
                    // dismissDialog blanks it.
                    if (null != message && !message.isEmpty()) {
                        tv_msg.setText(message);
                    }
                }
            });
        }

        @Override
        public void dismissDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing the text as well keeps the last progress step from showing the next
                    // time the overlay opens.
                    tv_msg.setText("");
                    fl.setVisibility(View.GONE);
                }
            });
        }
    };
    /**
     * Reset to false at the start of each dispose1617 and read afterwards by disposeFault and by
     * main-handler case 4.
     */
    boolean is1617 = false;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_fault_current;
    }

    /**
     * Starts this screen with no extras; everything it shows is read from the device after launch.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, FaultCurrentActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // A setup failure is logged and shown as a toast through message 90, and the screen stays
        // open.
        try {
            initView();
            initListener();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**FaultCurrentActivity", e);
            handler.sendMessage(handler.obtainMessage(90,
                    e.toString()));
        }
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // With scaling on, the pull spinner grows as it travels and comes to rest 400 px below its
        // start.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh reads on childHandler, after any request queued there, then stops the
                // spinner on the main thread 100 ms later.
                childHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        readFault();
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

    @Override
    protected void initEvents() {
        super.initEvents();
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                disposeMore();
            }
        });
        initTitle(getString(R.string.current_fault));
        setTitle(null, handler);
        // Must come before the sends below and before any refresh, because childHandler only
        // exists once the thread is started.
        initThread();
        // Both messages go to the same single-thread looper, so message 0 sets itemList before
        // message 1 reads faults and builds rows that depend on it.
        childHandler.sendMessage(childHandler.obtainMessage(0));
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    /**
     * 显示交互项
     */
    private void disposeMore() {
        try {
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closing the earlier dialog keeps only one list dialog open when the more
                    // button is pressed again.
                    if (null != dialogList)
                        dialogList.cancel();
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.fault_clear))
                            .setList(y15Dialog.getItemF(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String content) {
                                    RecordLog.record(mContext, new RecordLog("FaultCurrentA", content, LOG_TAG));
                                    y15Dialog.jumpF(content);
                                    if (null != dialogList)
                                        dialogList.cancel();
                                    finish();
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**FaultCurrentActivity", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen directly; the worker thread is stopped later in onDestroy.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        bt_deal = findViewById(R.id.bt_deal);
        lv_count = findViewById(R.id.lv_count);
        tv_info = findViewById(R.id.tv_info);

        callBack.initDialog();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Only bt_deal is handled. The clear is queued as message 2, so it runs off the main
        // thread and after any read already waiting in the queue.
        switch (v.getId()) {
            case R.id.bt_deal:
                RecordLog.record(mContext, new RecordLog("FaultCurrentA", bt_deal.getText().toString(), LOG_TAG));
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
        }
    }

    private void initListener() {
        bt_deal.setOnClickListener(FaultCurrentActivity.this);
        lv_count.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Row 0 is the header row built in getMFCY15, so it has no fault to describe.
                if (position <= 0)
                    return;
                try {
                    // If message 0 has not run yet, itemList is null; the exception is caught
                    // below and only logged.
                    boolean isOlm = itemList.contains("E_2_1_3");
                    boolean isOLM03 = itemList.contains("E_2_1_4");
                    SharedFlag sp = new SharedFlag(FaultCurrentActivity.this);
                    int lang = sp.getLang();
                    TextView tv_mfc = view.findViewById(R.id.tv_code);
                    // The row's code is the hexadecimal string set in getMFCY15, for example "1A",
                    // and it is the key used for mfcInfo and guide.
                    mfc = tv_mfc.getText().toString();
                    RecordLog.record(mContext, new RecordLog("FaultCurrentA", mfc, LOG_TAG));
                    // Language 1 builds a numbered description, such as "1、first\n2、second\n",
                    // from mfcInfo.getContent; language 2 only shows a reference toast when
                    // E_2_1_3 is present, and any other value does nothing.
                    switch (lang) {
                        case 1:
                            List<String> list = mfcInfo.getContent(mfc);
                            StringBuilder desc = new StringBuilder();
                            for (int i = 0; i < list.size(); i++) {
                                desc.append((i + 1));
                                desc.append("、");
                                desc.append(list.get(i));
                                desc.append("\n");
                            }
                            // When both flags are present, the guide screen takes precedence over
                            // the description dialog for codes in guide.
                            if (isOLM03 && Arrays.asList(guide).contains(mfc)) {
                                Intent intent = new Intent(FaultCurrentActivity.this.mContext, FormGuide.class);
                                LogModel.i("YT**FaultCurrentActivity", "mfc," + mfc);
                                intent.putExtra("mfccode", mfc);
                                startActivity(intent);
                            } else if (isOlm) {
                                // Both listener methods are empty, so dismissing the dialog has no
                                // further effect.
                                CustomDialog.showAlertDialog(
                                        mContext,
                                        getString(R.string.fault_description) + "\n" + desc.toString(),
                                        getString(R.string.back), null,
                                        new CustomDialog.CustomClickListener() {
                                            @Override
                                            public void clickPositive() {

                                            }

                                            @Override
                                            public void clickNegative() {

                                            }
                                        });
                            }
                            break;
                        case 2:
                            if (isOlm) {
                                Toast.makeText(FaultCurrentActivity.this, R.string.refer_1446, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**FaultCurrentActivity", e);
                }
            }
        });
    }

    private void initThread() {
        handlerThread = new HandlerThread("fault current");
        handlerThread.start();
        // The Callback returns false in every case and the Handler has no handleMessage override
        // of its own, so dispatch ends here.
        childHandler = new Handler(handlerThread.getLooper(),
                new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        // Once the activity is finishing, queued work is skipped instead of
                        // touching the device.
                        if (isFinishing())
                            return false;
                        try {
                            switch (msg.what) {
                                case 0:
                                    itemList = FunctionModel.selectItem4(mContext);
                                    // View changes are posted to the main thread because this code
                                    // runs on the worker; an item that is missing leaves that view
                                    // with its layout visibility.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (itemList.contains("E_2_1_2")) {
                                                tv_info.setVisibility(View.VISIBLE);
                                            }
                                            if (itemList.contains("E_2_1_1")) {
                                                lv_count.setVisibility(View.VISIBLE);
                                            }
                                            if (itemList.contains("E_2_1_5")) {
                                                bt_deal.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });

                                    break;
                                case 1:
                                    readFault();
                                    break;
                                case 2:
                                    disposeFault();
                                    break;
                            }
                        } catch (Exception e) {
                            LogModel.printEx("YT**FaultCurrentActivity", e);
                            handler.sendMessage(handler.obtainMessage(
                                    90, e.toString()));
                        }
                        return false;
                    }

                });
    }

    /**
     * Shows the overlay, waits 100 ms after Y15INFO.SetAll, then builds and posts the fault rows.
     * A failure shows its text through message 2, and the finally block hides the overlay even
     * when the read throws.
     */
    private void readFault() {
        callBack.showDialog();
        try {
            callBack.showMessage(getString(R.string.please_wait));
            Y15INFO.SetAll();
            TimeUnit.MILLISECONDS.sleep(100);
            startRead(handler);
            getMFCY15();
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(2, e.toString()));
        } finally {
            callBack.dismissDialog();
        }
    }

    /**
     * Runs the clear in a fixed order: gather the parameters, call getCountY15 and saveY15Detail,
     * run dispose1617, clear faults and then records, wait for the controller, report success,
     * read the faults again, and finally restart when is1617 is set. Progress shows as the button
     * text followed by a step number.
     */
    private void disposeFault() {
        try {
            callBack.showDialog();
            startRead(handler);
            String mfg_no = Y15Model.getNumY15();
            String olmGroup = new SharedUser(mContext).getGroup();
            // deliver is "00" when Y15Model.isDeliver is true, otherwise "81".
            String deliver = "00";
            if (!Y15Model.isDeliver())
                deliver = "81";
            Bundle b = new Bundle();
            b.putString("mfg_no", mfg_no);
            b.putString("plan_no", "");
            b.putString("olmGroup", olmGroup);
            b.putBoolean("isSave", true);
            b.putString("deliver", deliver);
            b.putString("page", "82");
            // Steps 1 to 6 are shown before each stage below, so the last number left on screen
            // shows where a failure stopped.
            callBack.showMessage(bt_deal.getText() + "1");
            Y15FaultModel.getCountY15(this, b);
            callBack.showMessage(bt_deal.getText() + "2");
            Y15FaultModel.saveY15Detail(this, b);
            callBack.showMessage(bt_deal.getText() + "3");
            // Runs before the clear calls and uses faultList from the last read, so it checks the
            // codes that were on screen when the button was pressed.
            dispose1617(mfg_no);
            callBack.showMessage(bt_deal.getText() + "4");
            Y15FaultModel.clearFault();
            callBack.showMessage(bt_deal.getText() + "5");
            Y15FaultModel.clearRecord();
            callBack.showMessage(bt_deal.getText() + "6");
            // Type 15 waits only 100 ms; other types either poll a controller flag or wait a fixed
            // time, depending on isCheckTime.
            int type = Y15Model.getType(this);
            if (15 == type) {
                Thread.sleep(100);
            } else {
                boolean check3R20 = MyApplication.getInstance().isCheckTime();
                LogModel.i("YT**", "check3R20," + check3R20);
                if (check3R20) {
                    int num = 0;
                    String flag;
                    // poll until the controller flag is no longer "01"
                    do {
                        // Keeps the two characters at positions 6 to 8 of the read as the flag.
                        // Each pass waits 500 ms, and the step shown counts up from 8; the loop
                        // ends only when the flag differs or a read throws.
                        flag = Y15RW.readAddr0("0040707B", 1).substring(6, 8);
                        LogModel.i("YT**", "flag," + flag);
                        TimeUnit.MILLISECONDS.sleep(500);
                        num++;
                        callBack.showMessage(bt_deal.getText().toString() + (num + 7));
                    } while ("01".equals(flag));
                } else {
                    // Fixed wait of seven 1000 ms passes, about 7 s, showing steps 7 through 13.
                    int num = 0;
                    do {
                        callBack.showMessage(bt_deal.getText().toString() + (num + 7));
                        TimeUnit.MILLISECONDS.sleep(1000);
                        num++;
                    } while (num < 7);
                }
            }
            // The success dialog is sent before the re-read; the re-read then replaces the list
            // through message 1.
            handler.sendMessage(handler.obtainMessage(4,
                    "OK"));
            Thread.sleep(100);
            // Reading again refreshes the list and replaces faultList with the codes left after
            // the clear.
            getMFCY15();

            // The restart comes only after the re-read, so the list is updated before the restart
            // call.
            if (is1617) {
                handler.sendMessage(handler.obtainMessage(
                        90, "\u7535\u68af\u91cd\u542f\u4e2d"));
                Y15Model.restartMpu();
            }
        } catch (Exception e) {
            LogModel.printEx("YT**FaultCurrentActivity", e);
            handler.sendMessage(handler.obtainMessage(2, e.toString()));
        } finally {
            callBack.dismissDialog();
        }
    }

    /**
     * Checks faultList for "16" first and "17" only when "16" is absent. Depending on the values
     * it reads, it writes InvModel registers, sets is1617 and shows a status toast; when is1617
     * ends up true, it saves diagnostic data, writes d02 back to register 0000 and waits for it to
     * read back equal.
     */
    private void dispose1617(String mfg_no) throws Exception {
        is1617 = false;

        if (null == faultList || faultList.isEmpty()) {
            return;
        }
        LogModel.i("YT**FaultCurrentActivity", faultList.contains("16") + "/" + faultList.contains("17"));
        if (faultList.contains("16")) {
            String d09 = InvModel.readModel("0009");
            // When 0009 is not "0000", register 0008 is written before 0009, in the same order in
            // both branches.
            if (!"0000".equals(d09)) {
                InvModel.writeModel("0008", "8542");
                InvModel.writeModel("0009", "0000");
            }
            // As with the other reads in this class, the value is the four characters after a
            // six-character prefix.
            String d2C = Y15RW.readAddr(4204844L,
                    3).substring(6, 10);
            String d02 = Y15RW.readAddr(8393986L,
                    2).substring(6, 10);
            String d00 = InvModel.readModel("0000");
            // is1617 is set when d2C is "0000" and d02 differs from register 0000, or when d2C is
            // "0118". Any other d2C brings the contact toast; "0000" with matching values gives no
            // toast and no flag.
            if ("0000".equals(d2C) && !d02.equals(d00)) {
                handler.sendMessage(handler.obtainMessage(
                        90, "\u53d8\u9891\u5668\u53c2\u6570\u786e\u8ba4\u4e2d"));
                is1617 = true;
            }
            if ("0118".equals(d2C)) {
                handler.sendMessage(handler.obtainMessage(
                        90, "\u53d8\u9891\u5668\u53c2\u6570\u786e\u8ba4\u4e2d"));
                is1617 = true;
            }
            if (!"0000".equals(d2C)
                    && !"0118".equals(d2C)) {
                handler.sendMessage(handler.obtainMessage(
                        90, YTConstants.PLEASE_CONTACT));
            }
        } else if (faultList.contains("17")) {
            String d09 = InvModel.readModel("0009");
            if (!"0000".equals(d09)) {
                InvModel.writeModel("0008", "8542");
                InvModel.writeModel("0009", "0000");
            }
            String d2C = InvModel.readModel("0C00");

            // For code 17, d2C holds register 0C00; only "0039" or "0118" sets is1617, and other
            // values pass silently.
            if (("0039".equals(d2C)) || "0118".equals(d2C)) {
                handler.sendMessage(handler.obtainMessage(
                        90, "\u53d8\u9891\u5668\u53c2\u6570\u786e\u8ba4\u4e2d"));
                is1617 = true;
            }
        }

        if (is1617) {
            saveData(mfg_no);
            // d02 is read again here rather than kept from the branch above, because the "17"
            // branch never reads it.
            String d02 = Y15RW.readAddr(8393986L,
                    2).substring(6, 10);
            LogModel.i("YT**FaultCurrentActivity", "d02:" + d02);
            InvModel.writeModel("0002", "0002");
            InvModel.writeModel("0000", d02);
            // Waits 2 s, then reads register 0000 up to 10 times, one second apart, until it
            // equals d02: at most about 12 s. If it never matches, the method returns without
            // error.
            Thread.sleep(2000);
            int num = 0;
            do {
                String d00 = InvModel.readModel("0000");
                LogModel.i("YT**FaultCurrentActivity", "d00:" + d00);
                if (d00.equals(d02)) {
                    break;
                }
                Thread.sleep(1000);
                num++;
            } while (num < 10);
        }
    }

    /**
     * Logs two 256-length data blocks and registers 0000, 0001, 0118 and 0119 under the tag "1617"
     * and mfg_no as one comma-joined string; each register value follows its own address, for
     * example "0000" then the value read.
     */
    private void saveData(String mfg_no) throws Exception {
        String d1400 = Y15DataModel.readData("801400", 256);
        String d1500 = Y15DataModel.readData("801500", 256);
        LogCollect.collect(
                this,
                "1617",
                mfg_no,
                d1400 + "," + d1500 + "," + "0000" + InvModel.readModel("0000")
                        + "," + "0001" + InvModel.readModel("0001") + "," + "0118"
                        + InvModel.readModel("0118") + "," + "0119"
                        + InvModel.readModel("0119"));
    }

    /**
     * Builds a header row, reads the sub-code table, and when isAuth is set scans 16 words of
     * fault bits, one row per set bit. If no bit is set, it falls back to one code from a single
     * address. It replaces faultList and posts the rows with message 1.
     */
    private void getMFCY15() throws Exception {
        if (null == mfcInfo)
            mfcInfo = new MFCInfo(mContext);
        StringBuilder subCode;
        StringBuilder BD;
        String bytedata;
        char[] chardata;
        String code, reset, title;
        CurrentUtil util;
        int mfcnum;
        Thread.sleep(10);
        // A result other than 1 shows a toast through message 3; the bit scan then runs only if an
        // earlier read had already set isAuth.
        int auth = Y15Model.getAuth();
        if (1 == auth) {
            isAuth = true;
        } else {
            handler.sendMessage(handler.obtainMessage(3,
                    getString(R.string.auth_code_error_tip)));
        }
        Thread.sleep(100);
        List<CurrentUtil> olmList = new ArrayList<>();
        util = new CurrentUtil();
        // The header uses flag 0; the sub-code, description and reset columns get titles only with
        // item E_2_1_2, matching the data rows.
        util.setCode(getString(R.string.mfc));
        if (itemList.contains("E_2_1_2")) {
            util.setSubCode(getString(R.string.fault_sub_code));
            util.setContent(getString(R.string.description));
            util.setReset(getString(R.string.reset_model));
        }
        util.setFlag(0);
        olmList.add(util);
        faultList = new ArrayList<>();

        mfcnum = 0;
        subCode = new StringBuilder();
        int num = 0;
        String data;
        // Six reads of 86 starting at 4204800, stepping 86 (4204800, 4204886 … 4205230). Each
        // keeps characters 6 to 178, which is 172 characters or 43 four-character entries, giving
        // 258 entries in total, enough for every code index from 0 to 255.
        do {
            data = Y15RW.readAddr(
                    4204800 + num * 86, 86)
                    .substring(6, 178);
            subCode.append(data);
            num++;
        } while (num < 6);

        if (isAuth) {
            num = 0;
            do {
                int i1;
                int n1;
                n1 = 0;
                // Word n1 is read at 4207616 + 2 * n1, so n1 0 to 15 covers sixteen 16-bit words,
                // one per leading hex digit of the codes.
                do {
                    String temp = Y15RW.readAddr(
                            4207616 + 2 * n1, 2)
                            .substring(6, 10);
                    // The four hex characters become a 16-character binary string, left-padded
                    // with zeros: "0005" gives "101", then "0000000000000101".
                    BD = new StringBuilder(Integer.toBinaryString(Integer.parseInt(temp, 16) & 0xffff));
                    while (BD.length() < temp.length() * 4) {
                        BD.insert(0, "0");
                    }
                    bytedata = BD.toString();
                    chardata = bytedata.toCharArray();

                    i1 = 0;
                    do {
                        // Index 0 is the most significant bit, so bit number 15 - i1 is used. The
                        // code is hex(n1) followed by hex(bit): with n1 = 2 and "0005", i1 = 13
                        // gives "22" and i1 = 15 gives "20".
                        if (chardata[i1] == '1') {
                            util = new CurrentUtil();
                            code = Integer.toString(n1, 16).toUpperCase()
                                    + Integer.toString(15 - i1, 16)
                                    .toUpperCase();
                            util.setCode(code);
                            faultList.add(code);
                            if (itemList.contains("E_2_1_2")) {
                                // The code read as a hex number picks its four-character entry, so
                                // "1A" (26) takes subCode characters 104 to 108.
                                int faultid = Integer.parseInt(code, 16);
                                util.setSubCode(subCode.substring(faultid * 4, faultid
                                        * 4 + 4));

                                MFCUtil util1 = mfcInfo.getUtil(code);
                                reset = util1.getReturnMethod();
                                util.setReset("" + reset);
                                title = util1.getTitle();
                                util.setContent("" + title);
                            }

                            olmList.add(util);
                            mfcnum++;
                        }
                        i1++;
                    } while (i1 < 16);

                    Y15RW.readAddr(4207616L, 1);
                    n1++;
                } while (n1 < 16);
                num++;
            } while (num < 1);
        }
        // Also reached when the scan was skipped. Characters 8 to 10 of this read give a single
        // code; "00" adds no row, leaving only the header, which still replaces the shown list.
        if (mfcnum == 0) {
            util = new CurrentUtil();
            code = Y15RW.readAddr(4223728L,
                    3).substring(8, 10);
            if (!"00".equals(code)) {
                util.setCode(code);
                faultList.add(code);
                if (itemList.contains("E_2_1_2")) {
                    int faultid = Integer.parseInt(code, 16);
                    util.setSubCode(subCode.substring(faultid * 4, faultid * 4 + 4));

                    MFCUtil util1 = mfcInfo.getUtil(code);
                    reset = util1.getReturnMethod();
                    util.setReset("" + reset);
                    title = util1.getTitle();
                    util.setContent("" + title);
                }
                olmList.add(util);
            }

        }
        Thread.sleep(100);

        // The message carries the whole row list, header included, to the main thread.
        handler.sendMessage(handler.obtainMessage(1, olmList));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != handlerThread) {
            // Quitting drops messages still queued on the worker; a task already running continues
            // until it returns.
            handlerThread.quit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
