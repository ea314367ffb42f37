package com.fenvoto.mpua.run;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y12Deal;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;
import com.garrilin.view.dialog.DialogList;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytapp.RecordLog;

public class Y15CallActivity extends LocalY15Activity implements View.OnClickListener {

    private static final String TAG = "YT**Y15CallActivity";

    private Button bt_mode_change;
    private Button bt_set;
    private Button bt_all_call;
    private Button bt_all_off;
    private Button bt_speed;
    private ImageView rundirection;
    private ImageView rundrstate;
    private ImageView rundz;
    private TextView tvendfloor;
    private TextView tvcfloor;
    private final int[] bBtnOne = new int[16];
    private final int[] bBtnTwoR = new int[16];
    private final int[] bBtnTwoW = new int[16];
    private boolean CtlEnableThr = false;
    private LinearLayout lnbuttons;
    private Timer timer;
    private String dF8;
    private String BData1 = "";
    private boolean ifrun = true;
    private DialogList dialogList;
    private List itemList3;

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15CallActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.y12_formrunoper;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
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
        // First poll after 1 s, then every 800 ms.
        timer = new Timer();
        int delay = 1000;
        int period = 800;
        timer.schedule(task, delay, period);
    }

    private void initView() {
        bt_mode_change = findViewById(R.id.bt_mode_change);
        bt_mode_change.setOnClickListener(this);
        bt_set = findViewById(R.id.bt_set);
        bt_set.setOnClickListener(this);
        bt_all_call = findViewById(R.id.bt_all_call);
        bt_all_call.setEnabled(false);
        bt_all_call.setOnClickListener(this);
        bt_all_off = findViewById(R.id.bt_all_off);
        bt_all_off.setEnabled(false);
        bt_all_off.setOnClickListener(this);
        rundirection = findViewById(R.id.y12rundirection);
        rundrstate = findViewById(R.id.y12rundrstate);
        rundz = findViewById(R.id.y12rundz);
        HorizontalScrollView horizontalScrollView1 = findViewById(R.id.horizontalScrollView1);
        lnbuttons = findViewById(R.id.y12lnbuttons);
        tvendfloor = findViewById(R.id.y12runendfloor);
        tvcfloor = findViewById(R.id.y12runcfloor);
        bt_speed = findViewById(R.id.bt_speed);
        bt_speed.setOnClickListener(this);
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Rebuilds the floor buttons from a fresh configuration read. The spinner is
                // hidden 100 ms after prepare returns.
                new Thread() {
                    public void run() {
                        Y15CallActivity.this.prepare();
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

    private void disposeTitle() {
        initTitle(getString(R.string.call_car));
        setTitle(null, handler);
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                new Thread() {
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
                Y15DrcActivity.jump(mContext);
                finish();
            }
        });
        new Thread() {
            public void run() {
                Y15CallActivity.this.prepare();
            }
        }.start();
    }


    private void disposeMore() {
        try {
            // Loaded off the UI thread. Any earlier list dialog is cancelled first so only one is
            // shown. Choosing an item closes this activity.
            this.itemList3 = FunctionModel.selectItem3(this.mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.operation))
                            .setList(y15Dialog.getItemOperation(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String item) {
                                    RecordLog.record(mContext, new RecordLog("Y15CallA", item, LOG_TAG));
                                    y15Dialog.jumpOperation(item);
                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }
                                    finish();
                                }
                            }).create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to Y15DrcActivity instead of the previous screen.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Y15DrcActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setSpeed() {
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.modify_speed));
        bundle.putString("hint", getString(R.string.hint_speed));
        bundle.putString("unit", "m/min");
        bundle.putString("positive", getString(R.string.confirm));
        bundle.putString("negative", getString(R.string.back));
        CustomDialog.showAlertDialogByET1(mContext, bundle, new CustomDialog.CustomClickListener1() {
            @Override
            public void clickPositive(String value) {
                set(value);
            }

            @Override
            public void clickNegative(String value) {
            }
        });
    }

    /**
     * Runs off the UI thread. Polling is paused for the whole sequence and resumed in finally,
     * which also closes the progress dialog. Empty input, e-stop not engaged, or SW1 off each end
     * the sequence before any read.
     */
    private void set(String value) {
        new Thread(() -> {
            ifrun = false;
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
            try {
                if (TextUtils.isEmpty(value)) {
                    handler.sendMessage(handler.obtainMessage(80, String.format(getString(R.string.please_input), getString(R.string.speed))));
                    return;
                }
                if (!Y15Model.isEStop()) {
                    handler.sendMessage(handler.obtainMessage(80, getString(R.string.estop_confirm)));
                    return;
                }
                if (Y15Model.isSW1()) {
                    Thread.sleep(100);
                    String BData = Y15RW.readAddr(0X407370, 4);
                    LogModel.i(TAG, "sp1," + BData.substring(6, 14));
                    // The limit is the first data word of the reply, read as hex, while the input
                    // is read as decimal. For example, a limit word of 0096 allows up to 150, and
                    // an input of 60 is written as 8000003c. Input that is not a number throws and
                    // is shown as a toast.
                    long max = Long.parseLong(BData.substring(6, 10), 16);
                    long curValue = Long.parseLong(value);
                    if (curValue <= max) {
                        String value11 = String.format("%04x", curValue);
                        LogModel.i(TAG, "value:" + value11);
                        Y15RW.writeAddr(0X407380, 4, "8000" + value11);
                        Thread.sleep(1000);
                        // The value read back after one second is only logged; it is not compared
                        // with what was written.
                        BData = Y15RW.readAddr(0X407370, 4);
                        LogModel.i(TAG, "sp2," + BData.substring(6, 14));
                        handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully)));
                    } else {
                        handler.sendMessage(handler.obtainMessage(80, getString(R.string.speed_set_max)));
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(80, getString(R.string.dip_sw1_on)));
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            } finally {
                ifrun = !CtlEnableThr;
                handler.sendMessage(handler.obtainMessage(62));
            }
        }).start();
    }

    /**
     * Called from worker threads. The hardware read happens here, and all view changes are posted
     * to the UI thread.
     */
    private void prepare() {
        try {
            this.startRead(this.handler);
            String BData = Y15RW.readAddr(Y15INFO.Mode00.AddrR, Y15INFO.Mode00.LenR);
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Y15INFO.FloCnt = Y12Deal.S2Int(BData, 66, 4);
                    Y15INFO.SdsCnt = Y12Deal.S2Int(BData, 74, 4);
                    Y15INFO.HOption = Y12Deal.S2Int(BData, 86, 4);
                    // When bit 6 of HOption is 0, rundz is set to GONE.
                    if (Y12Deal.GetBit(Y15INFO.HOption, 6, 1).equals("0")) {
                        Y15CallActivity.this.rundz.setVisibility(View.GONE);
                    }
                    int floors = Y12Deal.S2Int(BData, 66, 4);
                    Y15CallActivity.this.addBt(floors);
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }

        try {
            List y2_item = FunctionModel.selectItem4(this);
            // The speed button is shown only when item E_4_2_2 is in the list.
            if (y2_item.contains("E_4_2_2")) {
                handler.sendMessage(handler.obtainMessage(11));
            }
        } catch (Exception e1) {
            LogModel.printEx(TAG, e1);
            handler.sendMessage(handler.obtainMessage(90, e1.toString()));
        }
    }

    /**
     * Each tick reads the live status and then sleeps 200 ms before asking the UI thread to
     * redraw. It is skipped whenever ifrun is false.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            try {
                if (ifrun) {
                    BData1 = Y15RW.readAddr(0X4071E0, 42);
                    Thread.sleep(200);
                    handler.sendMessage(handler.obtainMessage(0, "flush"));
                }
            } catch (Exception e) {
                // After a failed read polling stays off until ifrun is set again, for example by
                // onResume or a dialog dismiss.
                ifrun = false;
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(80, e.toString()));
            }
        }
    };

    /**
     * Message codes: 0 redraw from BData1, 11 show the speed button, 90 toast, 80 dialog, 61 show
     * progress, 62 hide progress. Messages that arrive while the activity is finishing are
     * dropped.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 0:
                        if (BData1 != null) {
                            refreshView(BData1);
                        }
                        break;
                    case 11:
                        bt_speed.setVisibility(View.VISIBLE);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 61:
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    /**
     * The read reply carries 6 hex characters before the data, so character 6 + 2n is data byte n
     * of the block at 0x4071E0. The word at characters 54–57 is byte 24, address 0x4071F8, the
     * same word disposeContinue reads. Button bytes start at character 22 (byte 8), and the second
     * set starts at character 58 (byte 26).
     */
    private void refreshView(String BData) {
        Y15Model.GetDirectImg(BData.substring(8, 10), rundirection);
        Y15Model.GetDoorImg(BData.substring(14, 16), rundrstate);
        Y15Model.GetDoorImg(BData.substring(16, 18), rundz);
        // Byte values are shown in decimal. For example, 0A is shown as 10.
        tvendfloor.setText("" + Integer.parseInt(BData.substring(20, 22), 16));
        tvcfloor.setText("" + Integer.parseInt(BData.substring(12, 14), 16));
        for (int i = 0; i < 16; i++) {
            // The byte order is reversed: the byte at character 22 lands in bBtnOne[15], and the
            // byte at character 52 lands in bBtnOne[0]. disposeContinue writes bBtnTwoW back in
            // the same reversed order.
            bBtnOne[16 - i - 1] = Y12Deal.S2Int(BData, i * 2 + 22, 2);
            bBtnTwoR[16 - i - 1] = Y12Deal.S2Int(BData, i * 2 + 58, 2);
        }
        // When this word is FFFF, the Set button is disabled.
        dF8 = BData.substring(54, 58);
        if ("FFFF".equals(dF8)) {
            StyleUtils.changeButton(bt_mode_change, 10);
            bt_set.setEnabled(false);
        } else {
            StyleUtils.changeButton(bt_mode_change, 11);
            bt_set.setEnabled(true);
        }
        setBt(0);
    }

    private void setBt(int option) {
        String strData = "";
        switch (option) {
            case 0:
                for (int aBBtnOne : bBtnOne) {
                    // Each byte gives eight characters, most significant bit first. Bit i of
                    // strData is therefore bit 7 - i%8 of byte i/8, the same mapping BT_Click uses
                    // when it toggles.
                    for (int l = 7; l >= 0; l--) {
                        strData += Y12Deal.GetBit(aBBtnOne, l, 1);
                    }
                }
                break;
            case 1:
                for (int aBBtnTwoW : bBtnTwoW) {
                    for (int m = 7; m >= 0; m--) {
                        strData += Y12Deal.GetBit(aBBtnTwoW, m, 1);
                    }
                }
                break;
        }
        // one bit per floor button, ten buttons per column
        for (int x = 0; x < lnbuttons.getChildCount(); x++) {
            if (lnbuttons.getChildAt(x) instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) (lnbuttons.getChildAt(x));
                for (int y = 0; y < layout.getChildCount(); y++) {
                    if (layout.getChildAt(y) instanceof Button) {
                        Button bt = (Button) (layout.getChildAt(y));
                        // Bit x*10+y matches the floor number minus one, because addBt puts ten
                        // buttons in each column. strData always holds 16 × 8 = 128 bits, so this
                        // lookup covers at most 128 buttons.
                        String substring = strData.substring(x * 10 + y, x * 10 + y + 1);
                        if ("0".equals(substring)) {
                            bt.setTextColor(Color.BLACK);
                            bt.setBackgroundResource(R.drawable.btn_shape0);
                            bt.setTag(0);
                        } else if ("1".equals(substring)) {
                            bt.setTextColor(Color.WHITE);
                            bt.setBackgroundResource(R.drawable.btn_shape1);
                            bt.setTag(1);
                        }
                    }
                }
            }
        }
    }

    private void addBt(int count) {
        lnbuttons.removeAllViews();
        int lns;
        int addcount = 0;
        // One column per ten floors, rounded up. For example, 23 floors give columns of 10, 10 and
        // 3 buttons labelled 1–23. A count of 0 adds no columns.
        if ((count % 10) == 0)
            lns = count / 10;
        else
            lns = (count / 10) + 1;
        for (int j = 0; j < lns; j++) {
            LinearLayout ll = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ll.setLayoutParams(params);
            ll.setPadding(2, 2, 2, 2);
            ll.setGravity(Gravity.TOP | Gravity.LEFT);
            ll.setOrientation(LinearLayout.VERTICAL);
            lnbuttons.addView(ll);
            if ((count - j * 10) < 10) {
                for (int i = 0; i < count - j * 10; i++) {
                    Button button = initBt();
                    button.setText(addcount + 1 + "");
                    ll.addView(button);
                    addcount++;
                }
            } else {
                for (int i = 0; i < 10; i++) {
                    Button button = initBt();
                    button.setText(addcount + 1 + "");
                    ll.addView(button);
                    addcount++;
                }
            }
        }
    }

    private Button initBt() {
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                getResources().getDisplayMetrics());
        Button bt = new Button(this.mContext);
        bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px * 2, px);
        params.setMargins(px / 6, px / 6, px / 6, px / 6);
        bt.setLayoutParams(params);
        bt.setBackgroundResource(R.drawable.btn_shape0);
        bt.setGravity(Gravity.CENTER);
        bt.setOnClickListener(new BT_Click());
        return bt;
    }

    class BT_Click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (CtlEnableThr) {
                    // toggle the floor's bit in the pending call mask
                    int intIndex = Integer.parseInt(((Button) v).getText().toString()) - 1;
                    // Tags are only set by setBt. CtlSetThr runs setBt(1) when set mode turns on,
                    // so every button is tagged before this cast runs.
                    if ((int) (((Button) (v)).getTag()) == 0)
                        bBtnTwoW[intIndex / 8] = Integer.parseInt(Y12Deal.SetBit(bBtnTwoW[intIndex / 8],
                                7 - intIndex % 8, "1"));
                    else
                        bBtnTwoW[intIndex / 8] = Integer.parseInt(Y12Deal.SetBit(bBtnTwoW[intIndex / 8],
                                7 - intIndex % 8, "0"));
                    setBt(1);
                } else {
                    // Outside set mode the floor is written at once as "8000" plus four uppercase
                    // hex digits. For example, floor 12 is sent as 8000000C. Polling is paused
                    // only for the duration of the write.
                    long curInt = Long.parseLong(((Button) v).getText().toString());
                    String para = String.format("%04X", curInt);
                    ifrun = false;
                    new Thread(() -> {
                        try {
                            Y15RW.writeAddr(0X407230, 4, "8000" + para);
                        } catch (Exception e) {
                            LogModel.printEx(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        } finally {
                            ifrun = !CtlEnableThr;
                        }
                    }).start();
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Every view registered with this listener is a Button.
        Button bt = (Button) v;
        RecordLog.record(mContext, new RecordLog("Y15CallA", bt.getText().toString(), LOG_TAG));
        switch (v.getId()) {
            case R.id.bt_set:
                CtlSetThr();
                setBt(CtlEnableThr ? 1 : 0);
                break;
            case R.id.bt_mode_change:
                try {
                    // Polling is paused while the confirm dialog is open and resumed by the
                    // dismiss listener, whichever button closes it.
                    ifrun = false;
                    DialogInfo dialog = new DialogInfo.Builder(mContext).setMessage(getString(R.string.want_to_continue))
                            .setPositive(getString(R.string.confirm)).setNegative(getString(R.string.cancel)).addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View v) {
                                    Y15CallActivity.this.disposeContinue();
                                }

                                @Override
                                public void clickNegative(View v) {
                                }
                            }).create();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ifrun = true;
                        }
                    });
                    dialog.show();
                    dialog.setSize(mContext);
                } catch (Exception e1) {
                    LogModel.printEx(TAG, e1);
                }
                break;
            case R.id.bt_all_call:
                bt_all_call.setEnabled(false);
                bt_all_off.setEnabled(true);
                // Only the first eight bytes, floors 1–64, are changed. Bytes 8–15 keep their
                // values.
                for (int i = 0; i < 8; i++) {
                    bBtnTwoW[i] = 255;
                }
                setBt(1);
                break;
            case R.id.bt_all_off:
                bt_all_call.setEnabled(true);
                bt_all_off.setEnabled(false);
                for (int i = 0; i < 8; i++) {
                    bBtnTwoW[i] = 0;
                }
                setBt(1);
                break;
            case R.id.bt_speed:
                // Polling resumes on dismiss. set() pauses it again while it writes.
                ifrun = false;
                DialogInfo dialog = new DialogInfo.Builder(mContext).setMessage(getString(R.string.want_to_continue))
                        .setPositive(getString(R.string.confirm)).setNegative(getString(R.string.cancel)).addClick(new DialogInfo.ClickListener() {
                            @Override
                            public void clickPositive(View v) {
                                setSpeed();
                            }

                            @Override
                            public void clickNegative(View v) {
                            }
                        }).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ifrun = !CtlEnableThr;
                    }
                });
                dialog.show();
                dialog.setSize(mContext);
                break;
        }
    }

    /**
     * Sends the pending call mask in one write together with the mode word. If the current word at
     * 0x4071F8 is FFFF, 0000 is written; otherwise FFFF is written. Each confirm therefore flips
     * the mode.
     */
    private void disposeContinue() {
        new Thread(() -> {
            ifrun = false;
            try {
                String strBtnTwo = "";
                for (int i = 0; i < 16; i++) {
                    strBtnTwo += Y12Deal.D2H(bBtnTwoW[16 - i - 1] + "");
                }
                String BData = Y15RW.readAddr(0X4071F8, 2);
                String dF8 = BData.substring(6, 10);
                String strDF8 = "";
                if ("FFFF".equals(dF8)) {
                    strDF8 = "80010000";
                } else {
                    strDF8 = "8001FFFF";
                }
                Y15RW.writeAddr(0X407230, 20, strDF8 + strBtnTwo);
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            } finally {
                ifrun = !CtlEnableThr;
            }
        }).start();
    }

    /**
     * Set mode stops polling so the buttons show the editable mask bBtnTwoW instead of live calls.
     * Mode change is locked while set mode is on, and All call/All off are available only during
     * it.
     */
    private void CtlSetThr() {
        CtlEnableThr = !CtlEnableThr;
        bt_mode_change.setEnabled(!CtlEnableThr);
        bt_all_call.setEnabled(CtlEnableThr);
        bt_all_off.setEnabled(CtlEnableThr);
        if (!CtlEnableThr) {
            StyleUtils.changeButton(bt_set, 11);
        } else {
            StyleUtils.changeButton(bt_set, 10);
        }
        if (CtlEnableThr) {
            System.arraycopy(bBtnTwoR, 0, bBtnTwoW, 0, bBtnTwoW.length);
            setBt(1);
        }
        ifrun = !CtlEnableThr;
    }

    @Override
    protected void onDestroy() {
        ifrun = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ifrun = !CtlEnableThr;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling is paused while the activity is not in the foreground.
        ifrun = false;
    }

}
