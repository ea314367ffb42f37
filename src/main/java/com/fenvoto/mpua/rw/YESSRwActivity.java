/*
 * Reads and writes short hex values at 4-digit addresses on one of six selectable boards through
 * YESSModel, and starts a board parameter download whose completion it polls for. Two Timer tasks
 * run on timer threads. task_read refreshes the value at the typed address every second while
 * isReading is set, and task checks a status register every 800 ms while ifRun is set. Blocking
 * device work (prepare, writeValue, download) runs on a HandlerThread reached through childHandler
 * messages 0, 1 and 2. View updates go through handler on the main looper, keyed by message codes.
 * The isReading and ifRun flags are shared by the timer threads, the worker thread and the UI
 * listeners, and they decide which polling is active.
 */
package com.fenvoto.mpua.rw;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.fenvoto.mpua.models.YESSModel;
import com.garrilin.view.dialog.DialogInfo;
import com.garrilin.view.dialog.DialogList;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.ParamModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.PBDialog;
import zaltafen.yt.ytapp.RecordLog;

public class YESSRwActivity extends LocalY15Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private RadioGroup rw, ryess;
    private RadioButton rbread, rbwrite;
    private EditText newdata, olddata;
    private String BData = "", mfg;
    private Button btwrite, btDownload;
    /**
     * Upper bound on the typed new value; onClick rejects longer input and left-pads shorter input
     * with zeros to 4 characters.
     */
    private int maxlength = 4;
    private String newD = "";
    private EditText et_address;
    private DialogList dialogList;
    private List itemList3;
    private PBDialog.Builder builder;
    private HandlerThread thread;
    private Handler childHandler;
    private LinearLayout llbt, llnew;
    private RadioButton yessP1, yessP2, yessC1, yessC2, yessPit1, yessPit2;
    private Timer timer = new Timer();
    private Timer timer_read = new Timer();
    /**
     * Gates task_read. prepare, writeValue and download clear it for their device access and set
     * it again when they finish. Message 20 and the address watcher also set it.
     */
    boolean isReading = false;
    /**
     * Set only after YESSModel.DownLoadModel returns without error; it makes task poll for
     * download completion until message 20 or an error clears it.
     */
    protected boolean ifRun = false;
    /**
     * onlineAddress, index and pcbName follow the board radio selection; these starting values are
     * the same ones the rb_yessP1 case sets, matching the button checked in initView.
     */
    private int onlineAddress = 536986516, index = 0;
    private String pcbName = "\u63a7\u67dc1";
    TimerTask task = new TimerTask() {

        @Override
        public void run() {

            try {

                // Because of the short-circuit, readAddr is only called while a download is
                // pending. Characters 6 to 8 of the reply are compared with "00". A reply shorter
                // than 8 characters makes substring throw, which lands in the catch below.
                boolean status = ifRun && "00".equals(Y15RW.readAddr(onlineAddress, 1).substring(6, 8));

                if (status) {
                    Message msg = handler.obtainMessage(20, "flush");
                    handler.sendMessage(msg);
                }
            } catch (Exception err) {
                // Any failure stops completion polling and re-enables value polling. Message 30
                // shows a dialog whose confirm closes the screen.
                isReading = true;
                ifRun = false;
                handler.sendMessage(handler.obtainMessage(30, err.toString()));
            }
        }

    };

    TimerTask task_read = new TimerTask() {
        @Override
        public void run() {
            try {

                // Needs exactly 4 characters after uppercasing and trimming, e.g. " 1a2f" becomes
                // "1A2F". BData is filled here on the timer thread and shown on the main thread by
                // message 21.
                if (isReading) {
                    String addr = et_address.getText().toString().toUpperCase().trim();
                    if (addr.length() == 4) {
                        BData = YESSModel.readModel(addr, index);
                        handler.sendMessage(handler.obtainMessage(21, "read"));
                    } else {
                        // Any other length makes message 22 clear the displayed value instead of
                        // reading.
                        handler.sendMessage(handler.obtainMessage(22));
                    }
                }

            } catch (Exception err) {
                isReading = false;
                handler.sendMessage(handler.obtainMessage(30, err.toString()));
            }
        }

    };
    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // Messages that arrive after finish() are dropped, so no dialog is built on a closing
            // activity.
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 21: {
                        olddata.setText(BData);
                        break;
                    }
                    case 30: {
                        // Fatal error path used by read, write and poll failures: confirming the
                        // dialog finishes the activity.
                        DialogInfo dialog = new DialogInfo.Builder(mContext).setMessage(LogModel.getMsg(msg)).setPositive(getString(R.string.confirm)).setNegative(null).addClick(new DialogInfo.ClickListener() {
                            @Override
                            public void clickPositive(View v) {
                                finish();
                            }

                            @Override
                            public void clickNegative(View v) {

                            }
                        }).create();
                        dialog.show();
                        dialog.setSize(mContext);
                        break;
                    }
                    // Codes 9 and 90 both pass the whole Message to the toast helper.
                    case 9:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 31: {
                        String value = "" + msg.obj.toString();
                        olddata.setText(value);
                        break;
                    }

                    // Sent by prepare when its flag register reads "0000"; hides the two Pit board
                    // choices.
                    case 11: {
                        yessPit1.setVisibility(View.GONE);
                        yessPit2.setVisibility(View.GONE);
                        break;
                    }
                    case 20: {
                        // Download finished: completion polling stops and value polling resumes
                        // before the success dialog appears.
                        ifRun = false;
                        isReading = true;
                        DialogInfo dialog = new DialogInfo.Builder(mContext).setMessage(getString(R.string.successfully)).setPositive(getString(R.string.confirm)).setNegative(null).addClick(new DialogInfo.ClickListener() {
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
                    }
                    case 22: {
                        olddata.setText("");
                        break;
                    }
                    // Non-fatal error path used for input and setup errors; the dialog's buttons
                    // do nothing, so the screen stays open.
                    case 80: {
                        DialogInfo dialog = new DialogInfo.Builder(mContext).setMessage(LogModel.getMsg(msg)).setPositive(getString(R.string.confirm)).setNegative(null).addClick(new DialogInfo.ClickListener() {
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
                    }
                    // 61 and 62 bracket worker jobs; writeValue and download send 62 from finally,
                    // so the progress dialog is dismissed on failure too.
                    case 61:
                        showProgressDialog(msg.obj.toString());
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                }
            } catch (Exception e) {
                // A failure while handling a message is only logged, so the handler keeps serving
                // later messages.
                LogModel.printEx("YT**YESSRwActivity", e);
            }

        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_rw_yess;
    }

    @Override
    protected void initViews() {
        super.initViews();

        try {
            initView();
            initListener();
            initSwipe();
            // Both tasks first run after 1 s and repeat until onDestroy cancels their timers. A
            // TimerTask can be scheduled only once, so these tasks cannot be rescheduled after
            // cancel.
            timer_read.schedule(task_read, 1000, 1000);  //定时读取数据刷新页面
            timer.schedule(task, 1000, 800);  //定时检测下载是否完成

            builder = new PBDialog.Builder(this);
        } catch (Exception err) {
            // Setup failures are shown in the non-fatal dialog rather than closing the screen.
            handler.sendMessage(handler.obtainMessage(80, err.toString()));
        }
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);//设置刷新动画颜色,这里只放一个颜色代表固定颜色值
        srl.setSize(SwipeRefreshLayout.LARGE);//设置刷新动画圆圈大小
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare does blocking device reads, so it runs on the worker thread. The spinner
                // is stopped on the main looper 100 ms after prepare returns.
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

    public static void jump(Context context) {
        Intent intent = new Intent(context, YESSRwActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        initTitle(getString(R.string.yess_rw));
        setTitle(null, handler);

        initBack(new TCallback() {
            @Override
            public void click(View v) {
                // Back opens MpuRwActivity explicitly before closing this screen, instead of only
                // finishing.
                MpuRwActivity.jump(mContext);
                finish();
            }
        });

        initMore(new TCallback() {
            @Override
            public void click(View v) {
                disposeMore();
            }
        });

        // initThread creates childHandler, so it must run before the message below. Message 0
        // makes the worker run prepare for the initial state.
        initThread();

        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void disposeMore() {
        try {
            // The item list is loaded on the calling thread, and the dialog is built on the main
            // looper. An open list dialog is cancelled first, so only one is shown.
            itemList3 = FunctionModel.selectItem3(mContext);

            handler.post(new Runnable() {
                public void run() {
                    if (dialogList != null) {
                        dialogList.cancel();
                    }

                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);

                    dialogList = new DialogList.Builder(mContext).
                            setMessage(getString(R.string.addr_rw)).setList(y15Dialog.getListItemR(0, itemList3)).
                            setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String value) {
                                    RecordLog.record(mContext, new RecordLog("YESSRwA", value, LOG_TAG));
                                    // Picking an entry records it, opens the chosen screen through
                                    // jumpR and closes this one.
                                    y15Dialog.jumpR(value);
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
            LogModel.printEx("YT**YESSRwActivity", e);
        }
    }

    private void prepare() {
        try {
            // Polling is paused so task_read does not interleave its reads with these; the finally
            // turns it back on even when a read throws.
            isReading = false;
            startRead(handler);
            // Reads 2 units and takes reply characters 6 to 10 (four hex digits); only an exact
            // "0000" hides the Pit options.
            String flag = Y15RW.readAddr(8393344L, 2).substring(6, 10);
            if ("0000".equals(flag)) {
                handler.sendMessage(handler.obtainMessage(11, "flush"));
            }

            // Kept for the modification record that writeValue saves.
            mfg = Y15Model.getNumY15();
        } catch (Exception e) {
            LogModel.printEx("YT**YESSRwActivity", e);
        } finally {
            isReading = true;
        }
    }

    private void initListener() {
        et_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Polling is enabled only at exactly 4 characters. Fewer clears the shown
                    // value and pauses. More also pauses and raises an address error through
                    // message 80. The write button is re-enabled in every case.
                    if ((et_address.getText().toString()).length() < 4) {
                        isReading = false;
                        olddata.setText("");
                    } else if ((et_address.getText().toString()).length() == 4) {
                        isReading = true;
                    } else {
                        isReading = false;
                        olddata.setText("");
                        throw new Exception(getString(R.string.address_input_error));
                    }
                } catch (Exception err) {
                    Message msg = handler.obtainMessage(80, err.toString());
                    handler.sendMessage(msg);
                } finally {
                    btwrite.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        newdata.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                try {
                    // Over-long input is reported rather than truncated; bt_confirm checks the
                    // length again before writing.
                    if (newdata.getText().toString().length() > maxlength) {
                        throw new Exception(getString(R.string.new_value_error));
                    }
                } catch (Exception err) {
                    Message msg = handler.obtainMessage(80, err.toString());
                    handler.sendMessage(msg);
                } finally {
                    btwrite.setEnabled(true);
                }
            }

        });

    }

    private void initView() {
        //write
        btwrite = (Button) findViewById(R.id.bt_confirm);
        btwrite.setOnClickListener(this);

        Button bt_plus = (Button) findViewById(R.id.addAddress);
        bt_plus.setOnClickListener(this);
        Button bt_minus = (Button) findViewById(R.id.subAddress);
        bt_minus.setOnClickListener(this);

        llbt = (LinearLayout) findViewById(R.id.rg_type);
        // Write-only rows start hidden because read mode is the checked default.
        llbt.setVisibility(View.GONE);
        llnew = (LinearLayout) findViewById(R.id.ll_new);
        llnew.setVisibility(View.GONE);

        //download
        btDownload = (Button) findViewById(R.id.bt_downLoad);
        btDownload.setOnClickListener(this);

        rw = (RadioGroup) findViewById(R.id.rg_rw);
        rw.setOnCheckedChangeListener(this);
        rbread = (RadioButton) findViewById(R.id.rb_read);
        rbread.setChecked(true);
        rbwrite = (RadioButton) findViewById(R.id.rb_write);
        rbwrite.setChecked(false);

        ryess = (RadioGroup) findViewById(R.id.rg_yess);
        ryess.setOnCheckedChangeListener(this);
        yessP1 = (RadioButton) findViewById(R.id.rb_yessP1);
        yessP2 = (RadioButton) findViewById(R.id.rb_yessP2);
        yessC1 = (RadioButton) findViewById(R.id.rb_yessC1);
        yessC2 = (RadioButton) findViewById(R.id.rb_yessC2);
        yessPit1 = (RadioButton) findViewById(R.id.rb_yessPit1);
        yessPit2 = (RadioButton) findViewById(R.id.rb_yessPit2);
        yessP1.setChecked(true);
        yessP2.setChecked(false);
        yessC1.setChecked(false);
        yessC2.setChecked(false);
        yessPit1.setChecked(false);
        yessPit2.setChecked(false);

        et_address = (EditText) findViewById(R.id.et_address);
        //输出框
        olddata = (EditText) findViewById(R.id.y12datae);
        newdata = (EditText) findViewById(R.id.y12datanewe);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Either mode change clears both fields and BData, so a value read in one mode is not
        // carried into the other; write mode shows the new-value and button rows.
        if (group == rw) {
            if (checkedId == rbread.getId()) {
                olddata.setText("");
                newdata.setText("");
                BData = "";
                llnew.setVisibility(View.GONE);
                llbt.setVisibility(View.GONE);
            } else if (checkedId == rbwrite.getId()) {
                olddata.setText("");
                newdata.setText("");
                BData = "";
                llnew.setVisibility(View.VISIBLE);
                llbt.setVisibility(View.VISIBLE);
            }
        } else if (group == ryess) {
            // Each choice sets the status register polled after a download, the board index passed
            // to YESSModel and the label used in the download prompt. Unmatched ids keep the
            // previous selection.
            switch (checkedId) {
                case R.id.rb_yessC1:
                    onlineAddress = 536986580;
                    index = 2;
                    pcbName = "\u8f7f\u53a21";
                    break;
                case R.id.rb_yessC2:
                    onlineAddress = 536986612;
                    index = 3;
                    pcbName = "\u8f7f\u53a22";
                    break;
                case R.id.rb_yessP1:
                    onlineAddress = 536986516;
                    index = 0;
                    pcbName = "\u63a7\u67dc1";
                    break;
                case R.id.rb_yessP2:
                    onlineAddress = 536986548;
                    index = 1;
                    pcbName = "\u63a7\u67dc2";
                    break;
                case R.id.rb_yessPit1:
                    onlineAddress = 536986644;
                    index = 4;
                    pcbName = "\u5e95\u57511";
                    break;
                case R.id.rb_yessPit2:
                    onlineAddress = 536986676;
                    index = 5;
                    pcbName = "\u5e95\u57512";
                    break;
                default:
                    break;
            }

        }
    }

    private void initThread() {
        thread = new HandlerThread("thread");
        thread.start();
        // A HandlerThread has a single looper, so prepare, write and download requests run one at
        // a time, in the order they were sent.
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 0:
                        prepare();
                        break;
                    case 1:
                        writeValue(message.obj.toString());
                        break;
                    case 2:
                        download();
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {

        // The flags are cleared and both timers cancelled before the looper quits. Quitting
        // discards worker messages not yet handled.
        ifRun = false;
        isReading = false;
        timer.cancel();
        timer_read.cancel();

        if (thread != null) {
            thread.quit();// 退出线程
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stops value polling. onResume also leaves it off, so polling restarts only when
        // an address edit, prepare, a finished write or a finished download sets it.
        isReading = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isReading = false;
    }

    private long mLastClickTime = 0;

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // A click less than 1000 ms after the last handled one is ignored. The early return skips
        // the finally, so only handled clicks update the timestamp.
        long nowTime = System.currentTimeMillis();
        if (nowTime - mLastClickTime < 1000) {
            return;
        }
        try {
            SoftKeyboardUtils.hideSoftKeyboard(this);
            switch (v.getId()) {
                case R.id.addAddress: {
                    String temp = et_address.getText().toString().toUpperCase();
                    if (TextUtils.isEmpty(temp) || temp.length() != 4) {
                        break;
                    }
                    // Parses the 4 hex digits and formats the next address, e.g. "00FF" gives 256
                    // and then "0100". "FFFF" gives "10000", which the address watcher then treats
                    // as too long.
                    long address = Long.parseLong(temp, 16) + 1;
                    String addr = String.format("%04X", address);
                    et_address.setText(addr);
                    break;
                }
                case R.id.subAddress: {
                    String temp = et_address.getText().toString().toUpperCase();
                    if (TextUtils.isEmpty(temp) || temp.length() != 4) {
                        break;
                    }
                    // Same as the plus button, one lower, e.g. "0100" gives 255 and then "00FF".
                    long address = Long.parseLong(temp, 16) - 1;
                    String addr = String.format("%04X", address);
                    et_address.setText(addr);
                    break;
                }
                case R.id.bt_confirm:
                    try {
                        newD = newdata.getText().toString().toUpperCase();
                        // Empty or over-long values are rejected; shorter ones are padded below,
                        // e.g. "1A" becomes "001A".
                        if (newD.length() > maxlength || newD.length() == 0) {
                            throw new Exception(getString(R.string.new_value_error));
                        }

                        final String addr = et_address.getText().toString().toUpperCase().trim();
                        if (addr.length() != 4) {
                            throw new Exception(getString(R.string.address_input_error));
                        }
                        while (newD.length() < 4) {
                            newD = "0" + newD;
                        }
                        // The prompt shows the address, the value currently displayed and the
                        // padded value. addr travels to the worker in message 1, while writeValue
                        // reads newD from the field when it runs.
                        String message = getString(R.string.chang_address_confirm, addr, olddata.getText().toString().toUpperCase(), newD);

                        DialogInfo dialog = new DialogInfo.Builder(mContext).setMessage(message).setPositive(getString(R.string.confirm)).setNegative(null).addClick(new DialogInfo.ClickListener() {
                            @Override
                            public void clickPositive(View v) {
                                childHandler.sendMessage(childHandler.obtainMessage(1, addr));
                            }

                            @Override
                            public void clickNegative(View v) {
                            }
                        }).create();
                        dialog.show();
                        dialog.setSize(mContext);


                    } catch (Exception err) {
                        handler.sendMessage(handler.obtainMessage(80, err.toString()));
                    }
                    break;
                case R.id.bt_downLoad:
                    // The prompt names the selected board through pcbName; confirming queues
                    // message 2, which runs download on the worker.
                    String message = "\u60a8\u786e\u5b9a\u8981\u4eceMPU\u4e0b\u8f7d" + pcbName + "\u5b89\u5168\u677f\u53c2\u6570\u5417\uff1f";
                    DialogInfo dialog = new DialogInfo.Builder(mContext).setMessage(message).setPositive(getString(R.string.confirm)).setNegative(null).addClick(new DialogInfo.ClickListener() {
                        @Override
                        public void clickPositive(View v) {
                            childHandler.sendMessage(childHandler.obtainMessage(2));
                        }

                        @Override
                        public void clickNegative(View v) {

                        }
                    }).create();
                    dialog.show();
                    dialog.setSize(mContext);
                    break;
            }
        } finally {
            mLastClickTime = nowTime;
        }
    }

    private void writeValue(String addr) {
        isReading = false;
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
        try {
            startRead(handler);  //判断处于连接状态
            Thread.sleep(100);// 写操作需等待读停止

            // The value before the write is read for the modification record. The reply from
            // writeModel is shown through message 31 and saved as new_value, while the requested
            // newD is saved as modify_value.
            String valueOld = YESSModel.readModel(addr, index);
            String value = YESSModel.writeModel(addr, newD, index);

            handler.sendMessage(handler.obtainMessage(31, value));

            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            // Board index in the record, e.g. index 3 is stored as "yess3".
            cv.put("chip", "yess" + index);
            cv.put("ad", addr);
            cv.put("old_value", valueOld);
            cv.put("new_value", value);
            cv.put("modify_value", newD);
            cv.put("tag", "Y1");

            ParamModel.saveParamModify(mContext, cv);
            // 视图只能在主线程修改
            handler.post(new Runnable() {
                @Override
                public void run() {
                    newdata.setText("");
                }
            });

        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(30, e.toString()));
        } finally {
            // Runs whether the write succeeded or failed. A failure has already queued message 30,
            // whose dialog closes the screen on confirm.
            isReading = true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private void download() {
        isReading = false;
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
        try {
            // On success ifRun hands control to task, and isReading stays off until message 20. On
            // failure read polling resumes, and the error is shown in the non-fatal dialog.
            YESSModel.DownLoadModel(index);
            ifRun = true;
        } catch (Exception e) {
            LogModel.printEx("YT**YESSRwActivity", e);
            isReading = true;
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }
}
