/*
 * Runs a load calibration screen against a device that is reached through Y15RW register reads and
 * writes. A Timer task polls a block of registers and a status word every 800 ms while ifRun is
 * true, and stores the replies in BData and loadTip. It also picks four read-back addresses from
 * b8, then posts message 0 so the main-thread handler can refresh the load, current,
 * rope-compensation and warning views. A button click clears ifRun, checks two status bits in
 * BData and asks for confirmation, then runs the matching write on a worker thread. The write
 * reports through handler messages, and ifRun is set again at the end.
 */
package com.fenvoto.mpua.adjust;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Messages;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y12Deal;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.zaltafen.YTModel;

public class Y15LoadActivity extends LocalY15Activity implements View.OnClickListener {

    /**
     * These are the addresses read back after a zero or full set so that two stored copies can be
     * compared. They stay 0 until a poll has chosen them, and while they are 0 the set methods
     * skip the comparison and report success.
     */
    private long no80, no40, full80, full40;
    private Button bt_ropeset;
    private TextView tv_load, tv_load_warn, tv_info, tv_current, tv_rope_enable;
    private EditText et_setValue;
    /**
     * Gate for the timer task. It is cleared during manual reads, during a set sequence and while
     * the activity is paused, so that polling reads are not mixed with those operations.
     */
    private boolean ifRun = true;
    /**
     * BData holds the raw reply of the ten-unit read and is parsed by fixed character offsets.
     * loadTip holds two characters of a second read and selects the warning text.
     */
    private String BData, loadTip;
    private Timer timer;
    /**
     * Starts as "FF" so that the first poll reads the value. Once a poll stores a value that is
     * neither empty nor "FF", the value is not read again while this activity lives.
     */
    private String b8 = "FF";

    @Override
    protected int getContentViewId() {
        return R.layout.y12_formfuzai;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Any failure while binding views or the swipe layout is shown as a dialog through message
        // 80.
        try {
            initView();
            initSwipe();
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void initSwipe() {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);// 进度条颜色
        srl.setSize(SwipeRefreshLayout.LARGE);// 刷新进度条的显示大小 DEFAULT|LARGE
        // 缩放，结束位置
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {// 刷新事件
            @Override
            public void onRefresh() {
                // startRead runs off the main thread with polling suspended, so the timer does not
                // read at the same time. The spinner is stopped 100 ms later on the handler's
                // main-looper thread.
                new Thread() {
                    public void run() {
                        ifRun = false;
                        startRead(handler);
                        ifRun = true;
                        // 刷新结束
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {// 结束刷新
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        disposeTitle();
        // Polling starts 1 s after events are set up and repeats every 800 ms until onDestroy
        // cancels the timer.
        timer = new Timer();
        timer.schedule(task, 1000, 800);
    }

    private void disposeTitle() {
        // The back arrow behaves like the hardware back key in onKeyDown: it opens Y15HighActivity
        // and finishes this screen.
        initBack(new TCallback() {
            @Override
            public void click(View view) {
                Y15HighActivity.jump(mContext);
                finish();
            }
        });
        initTitle(getString(R.string.load_test));
        setTitle(null, handler);
        initMore(new TCallback() {
            @Override
            public void click(View view) {
                disposeMore();
            }
        });
        // Runs one initial read on a worker thread, with the timer's reads suspended while it
        // runs.
        new Thread() {
            public void run() {
                ifRun = false;
                startRead(handler);
                ifRun = true;
            }
        }.start();
    }

    private void disposeMore() {
        try {
            // Loads the menu items on the calling thread, then builds the dialog on the main
            // thread. Any earlier list dialog is cancelled first, so only one is shown. Choosing
            // an item logs it, jumps through Y15Dialog and finishes this screen.
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                public void run() {
                    if (dialogList != null) dialogList.cancel();
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.adjustment_y15))
                            .setList(y15Dialog.getListItemA(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                public void click(String value) {
                                    RecordLog.record(mContext, new RecordLog("Y15LoadA", value, LOG_TAG));
                                    y15Dialog.jumpA(value);
                                    if (dialogList != null) dialogList.cancel();
                                    finish();
                                }
                            }).create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15LoadActivity", e);
        }
    }

    TimerTask task = new TimerTask() {
        public void run() {
            try {
                if (ifRun) {
                    // Both replies are used from character 6 onward. For example,
                    // BData.substring(6, 26) passes twenty data characters to Y15Model.getValue,
                    // and characters 6 to 8 of the second reply become loadTip.
                    BData = Y15RW.readAddr(4223664L, 10);
                    loadTip = (Y15RW.readAddr(4225924L, 2)).substring(6, 8);
                    // 读取B8，决定负载地址
                    if (TextUtils.isEmpty(b8) || "FF".equals(b8)) {
                        // Only the entry whose key is "4072B8" updates b8. If no such entry is
                        // returned, b8 keeps its old value and is looked up again on the next
                        // tick.
                        List<Map<String, String>> mList = Y15Model.getValue(BData.substring(6, 26), 4223664L, new String[]{"4072B8"}, 1);
                        for (int i = 0; i < mList.size(); i++) {
                            Map<String, String> map = mList.get(i);
                            String key = map.get("key");
                            if ("4072B8".equals(key)) {
                                b8 = map.get("value");
                            }
                        }
                        LogModel.i("YT**Y15LoadActivity", "B8:" + b8);
                    }
                    // The value "03" selects the first address set, and any other non-empty value
                    // selects the second. Each "03" address is 4 higher: for example, no80 is
                    // 8389204 instead of 8389200, and full40 is 4227676 instead of 4227672.
                    if (!TextUtils.isEmpty(b8)) {
                        if ("03".equals(b8)) {
                            no80 = 8389204L;
                            no40 = 4227668L;
                            full80 = 8389212L;
                            full40 = 4227676L;
                        } else {
                            no80 = 8389200L;
                            no40 = 4227664L;
                            full80 = 8389208L;
                            full40 = 4227672L;
                        }
                    }
                    // Views are touched only on the main thread, where message 0 triggers updateUI
                    // and the warning update.
                    handler.sendMessage(handler.obtainMessage(0, "flush"));
                }
            } catch (Exception e) {
                // A read or parse failure stops polling until onResume or a finished action sets
                // ifRun again. The error text is then shown in a dialog.
                ifRun = false;
                LogModel.printEx("YT**Y15LoadActivity", e);
                handler.sendMessage(handler.obtainMessage(80, e.toString()));
            }
        }
    };

    /**
     * Bound to the main looper, so every view update runs on the UI thread whichever thread posts
     * the message. Messages that arrive after finish() has been called are dropped.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 0: {//flush响应
                        // A loadTip other than "00", "01" or "02" leaves the warning view as it
                        // was.
                        if (BData.length() != 0) {
                            updateUI(BData);
                            switch (loadTip) {
                                case "00":
                                    tv_load_warn.setVisibility(View.GONE);
                                    break;
                                case "01":
                                    tv_load_warn.setVisibility(View.VISIBLE);
                                    tv_load_warn.setText(R.string.load_e200);
                                    break;
                                case "02":
                                    tv_load_warn.setVisibility(View.VISIBLE);
                                    tv_load_warn.setText(R.string.load_e5);
                                    break;
                            }
                        }
                        break;
                    }
                    case 2://提示设置结果
                        // A set result is shown both as a dialog and as the info line, from the
                        // same message.
                        DialogUtils.showDialog(mContext, msg);
                        tv_info.setVisibility(View.VISIBLE);
                        tv_info.setText(YTModel.getMsg(msg));
                        break;
                    case 3://提示设置负载
                        tv_info.setVisibility(View.VISIBLE);
                        tv_info.setText(getString(R.string.setting_load) + "");
                        break;
                    case 21://显示进度
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 22://隐藏进度
                        hideProgressDialog();
                        break;
                    case 23: {
                        tv_info.setVisibility(View.VISIBLE);
                        tv_info.setText(Messages.getString("FormLoad.34"));
                        break;
                    }
                    case 24: {
                        tv_info.setVisibility(View.VISIBLE);
                        tv_info.setText(Messages.getString("FormLoad.59"));
                        break;
                    }
                    case 80://提示自定义
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 81://询问是否退出
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                finish();
                            }

                            @Override
                            public void clickNegative() {
                                //无任何操作
                            }
                        });
                        break;
                    // Any unlisted message code is re-posted as a bare 81, which shows the prompt
                    // asking whether to leave the screen.
                    default:
                        handler.sendMessage(handler.obtainMessage(81));
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15LoadActivity", e);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15HighActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts this screen from the given context without any extras.
     */
    public static void jump(Context mContext) {
        Intent intent = new Intent(mContext, Y15LoadActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Holds the one menu dialog currently shown, so that disposeMore can cancel it before opening
     * another.
     */
    private DialogList dialogList;
    private List itemList3;

    /**
     * Wires all four buttons to onClick. The rope button starts disabled, and updateUI only
     * changes its visibility.
     */
    private void initView() {
        Button bt_full = (Button) findViewById(R.id.bt_full);
        bt_full.setOnClickListener(this);
        Button bt_no = (Button) findViewById(R.id.bt_no);
        bt_no.setOnClickListener(this);
        Button bt_over = (Button) findViewById(R.id.bt_over);
        bt_over.setOnClickListener(this);
        bt_ropeset = (Button) findViewById(R.id.bt_ropeset);
        bt_ropeset.setEnabled(false);
        bt_ropeset.setOnClickListener(this);

        tv_load = (TextView) findViewById(R.id.tv_load);
        tv_load_warn = (TextView) findViewById(R.id.tv_load_warn);
        et_setValue = (EditText) findViewById(R.id.overload_setvalue);
        et_setValue.setHint(String.format(getString(R.string.please_input), getString(R.string.set_value)));
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_current = (TextView) findViewById(R.id.tv_current);
        tv_rope_enable = (TextView) findViewById(R.id.tv_rope_enable);
    }

    /**
     * Reads fields at fixed character offsets of the poll reply through Y12Deal. Four characters
     * from offset 6 give the load percentage, four from 14 give the current, two at 18 are
     * compared with "81" to pick the rope-compensation text, and two at 20 hold a state value.
     */
    private void updateUI(String str) {
        tv_load.setText(String.valueOf(Y12Deal.S2Int(str, 6, 4)) + "%");
        tv_current.setText(String.valueOf(Y12Deal.S2Int(str, 14, 4)));

        if (Y12Deal.GetString(str, 18, 2).equals("81")) {
            tv_rope_enable.setText(R.string.rope_compensation);
            bt_ropeset.setVisibility(View.VISIBLE);
        } else {
            tv_rope_enable.setText(R.string.rope_compensation_without);
            bt_ropeset.setVisibility(View.GONE);
        }
        int adjustState = Y12Deal.S2Int(str, 20, 2);
        // The compensation-done text is only ever shown here, never hidden. tv_info is cleared on
        // the next click.
        if (Y12Deal.GetBit(adjustState, 2, 1).equals("1")) {
            tv_info.setVisibility(View.VISIBLE);
            tv_info.setText(R.string.rope_compensation_ok);
        }
    }

    @Override
    public void onClick(final View v) {
        tv_info.setVisibility(View.GONE);
        et_setValue.clearFocus();
        // Without a completed poll there are no status bits to check, so the click is ignored.
        if (BData == null) {
            return;
        }
        // Polling stays off while the checks and the dialog are open. Each exit path below sets it
        // back: the early return, the cancel button, and the finally block of the worker.
        ifRun = false;
        String checkMsg = "";
        // Characters 20 to 22 of BData are parsed as hex, so "C0" becomes 192. Bits 6 and 7 of
        // this value are then tested with StringUtils.isBitV1.
        int ti16 = Integer.parseInt(BData.substring(20, 22), 16);
        if (!StringUtils.isBitV1(ti16, 6)) {
            checkMsg = getString(R.string.estop_confirm);
        }
        if (!StringUtils.isBitV1(ti16, 7)) {
            checkMsg = checkMsg + "\n" + getString(R.string.dip_sw1_on);
        }
        // If either bit check failed, the combined text plus FormLoad.25 is shown and no write is
        // started.
        if (!"".equals(checkMsg)) {
            checkMsg = checkMsg + "\n" + Messages.getString("FormLoad.25");
            handler.sendMessage(handler.obtainMessage(80, checkMsg));
            ifRun = true;
            return;
        }
        CustomDialog.showAlertDialog(mContext, getString(R.string.want_to_continue), getString(R.string.confirm), getString(R.string.cancel), new CustomDialog.CustomClickListener() {
            @Override
            public void clickPositive() {
                // The write runs on a worker thread because it sleeps for up to 2 s. Message 21
                // shows the progress dialog, and the finally block hides it with message 22.
                new Thread() {
                    public void run() {
                        try {
                            handler.sendMessage(handler.obtainMessage(21));
                            Button bt = (Button) v;
                            RecordLog.record(mContext, new RecordLog("Y15LoadA", bt.getText().toString(), LOG_TAG));

                            // The id of the clicked view picks one of the four write sequences.
                            switch (v.getId()) {
                                case R.id.bt_full:
                                    setLoad100();
                                    break;
                                case R.id.bt_no:
                                    setLoad0();
                                    break;
                                case R.id.bt_over:
                                    setOverLoad();
                                    break;
                                case R.id.bt_ropeset:
                                    setRope();
                                    break;
                            }
                        } catch (Exception e) {
                            LogModel.printEx("YT**Y15LoadActivity", e);
                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                        } finally {
                            ifRun = true;
                            handler.sendMessage(handler.obtainMessage(22));
                        }
                    }
                }.start();
            }

            @Override
            public void clickNegative() {
                ifRun = true;
            }
        });
    }

    /**
     * Writes the rope command to the same register the other actions use, waits 1 s and reports
     * success without reading anything back.
     */
    private void setRope() {
        try {
            Y15RW.writeAddr(4223680L, 4, "8004FFFF");
            Thread.sleep(1000);
            handler.sendMessage(handler.obtainMessage(2, getString(R.string.successful)));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(81, e.toString()));
        }
    }

    private void setOverLoad() {
        try {
            // Empty or non-numeric input throws NumberFormatException, which shows message 23. The
            // value is formatted as four uppercase hex digits: for example, 100 becomes "0064" and
            // is written as "80020064". Values outside 0 to 110 are not written and show
            // FormLoad.33 instead.
            int et_value = Integer.parseInt(et_setValue.getText().toString().trim());
            String value = String.format("%04X", et_value);
            if (et_value <= 110 && et_value >= 0) {
                Y15RW.writeAddr(4223680L, 4, "8002" + value);
            } else {
                handler.sendMessage(handler.obtainMessage(80, Messages.getString("FormLoad.33")));
            }
        } catch (NumberFormatException e) {
            handler.sendMessage(handler.obtainMessage(23));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(81, e.toString()));
        }
    }

    /**
     * Sends the zero command, waits 2 s for the device, then compares characters 6 to 14 of the
     * two stored copies. Equal copies report success and different copies report failure.
     */
    private void setLoad0() {
        try {
            Y15RW.writeAddr(4223680L, 2, "8000");
            Thread.sleep(2000);
            if (no80 != 0 && no40 != 0) {
                String old_set_80 = (Y15RW.readAddr(no80, 5)).substring(6, 14);
                String old_set_40 = (Y15RW.readAddr(no40, 5)).substring(6, 14);
                if (old_set_80.equals(old_set_40)) {
                    handler.sendMessage(handler.obtainMessage(2, getString(R.string.set_0) + getString(R.string.successful)));
                } else {
                    handler.sendMessage(handler.obtainMessage(2, getString(R.string.set_0) + getString(R.string.failed)));
                }
            } else {
                handler.sendMessage(handler.obtainMessage(2, getString(R.string.set_0) + getString(R.string.successful)));
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(81, e.toString()));
        }
    }

    /**
     * Follows the same steps as setLoad0 using the full addresses. When both copies match, it also
     * writes a seven-unit block to a second register and waits 100 ms before reporting success.
     */
    private void setLoad100() {
        try {
            Y15RW.writeAddr(4223680L, 2, "8001");
            Thread.sleep(2000);
            if (full40 != 0 && full80 != 0) {
                String old_set_80 = (Y15RW.readAddr(full80, 5)).substring(6, 14);
                String old_set_40 = (Y15RW.readAddr(full40, 4)).substring(6, 14);
                if (old_set_80.equals(old_set_40)) {
                    Y15RW.writeAddr(4224352L, 7, "80000080027882");
                    Thread.sleep(100);
                    handler.sendMessage(handler.obtainMessage(2, getString(R.string.set_100) + getString(R.string.successful)));
                } else {
                    handler.sendMessage(handler.obtainMessage(2, getString(R.string.set_100) + getString(R.string.failed)));
                }
            } else {
                handler.sendMessage(handler.obtainMessage(2, getString(R.string.set_100) + getString(R.string.successful)));
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(81, e.toString()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes polling when the screen is visible again, and onPause stops it.
        ifRun = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        ifRun = false;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops further scheduled runs of the task. ifRun is cleared as well,
        // so a tick already in progress skips its reads.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        ifRun = false;
        super.onDestroy();
    }
}
