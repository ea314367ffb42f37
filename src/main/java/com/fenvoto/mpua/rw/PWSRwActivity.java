/*
 * Shows a screen for reading and writing single values at 4-hex-digit addresses through PWSModel,
 * and records each write with ParamModel. A 1000 ms timer task reads the address typed in
 * et_address whenever isReading is true and sends the result to the main-thread handler. A second,
 * 800 ms task polls a fixed address only while ifRun is true. Slow work (prepare and writeValue)
 * runs on a HandlerThread fed by childHandler. Every thread reports back through numbered messages
 * to handler, and the shared isReading flag pauses background reads while prepare or a write is
 * running.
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
import com.fenvoto.mpua.models.PWSModel;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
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

public class PWSRwActivity extends LocalY15Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private Button bt_learning, bt_upload;
    private RadioButton rbread, rbwrite, rbword;
    private RadioGroup rw;
    private EditText et_address, olddata, newdata;
    private Button btwrite;
    /**
     * mfg is filled by prepare and stored with every write record. BData holds the last value read
     * by task_read on the timer thread; handler case 21 copies it into olddata.
     */
    private String mfg, BData = "";
    /**
     * Cap on the number of hex digits for a new value. Shorter input is left-padded with zeros to
     * 4 digits before writing.
     */
    private int maxlength = 4;
    /**
     * Set on the main thread in onClick and read later by writeValue on the worker thread, so the
     * value written is the last one that passed validation.
     */
    private String newD = "";
    private PBDialog.Builder builder;
    LinearLayout linwrite, linnew;
    private DialogList dialogList;
    private List itemList3;
    private Timer timer = new Timer();
    private Timer timer_read = new Timer();
    /**
     * Gate for task_read. Each timer tick checks it, so clearing it pauses reads without
     * cancelling the timer.
     */
    boolean isReading = false;
    /**
     * Gate for the 800 ms polling task. Case 20 and the task's own failure path both reset it to
     * false.
     */
    protected boolean ifRun = false;

    @Override
    protected int getContentViewId() {
        return R.layout.inv_rw_activity;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initListener();
            initSwipe();
            // Both timers start after the views exist, because their tasks read et_address and
            // post to handler; the first runs come 1 s after scheduling.
            timer_read.schedule(task_read, 1000, 1000);
            timer.schedule(task, 1000, 800);
            builder = new PBDialog.Builder(this);
        } catch (Exception e) {
            String str = e.toString();
            Message msg = handler.obtainMessage(80, str);
            handler.sendMessage(msg);
        }
    }

    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        //显示的距离
        srl.setProgressViewEndTarget(true, 400);
        //设置监听
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare talks to the device, so it runs off the main thread; the spinner is
                // stopped 100 ms later through the main-thread handler.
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

    public static void jump(Context context) {
        Intent intent = new Intent(context, PWSRwActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.pws_rw));
        setTitle(null, handler);
        // Back opens MpuRwActivity and then closes this screen, so this activity does not stay on
        // the back stack.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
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

        // childHandler only exists after initThread, so the thread must be started before message
        // 0 (run prepare) is queued.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void disposeMore() {
        try {
            // The item list is loaded on the caller's thread; only the dialog work is posted to
            // the main thread.
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancels any earlier list dialog so repeated taps on the more button do not
                    // stack dialogs.
                    if (dialogList != null) dialogList.cancel();
                    Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.addr_rw))
                            .setList(y15Dialog.getListItemR(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    // Choosing an entry logs it, lets Y15Dialog open the matching
                                    // screen, and finishes this activity.
                                    RecordLog.record(mContext,new RecordLog("PWSRwA",name,LOG_TAG));
                                    y15Dialog.jumpR(name);
                                    if (dialogList != null) dialogList.cancel();
                                    finish();
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception ex) {
            LogModel.printEx("YT**PWSRwActivity", ex);
        }
    }

    private void prepare() {
        try {
            // Reads stay paused while startRead runs. The finally block turns them back on even if
            // startRead or getNumY15 throws, so polling always restarts afterwards.
            isReading = false;
            startRead(handler);
            mfg = Y15Model.getNumY15();//get mfg
        } catch (Exception ex) {
            LogModel.printEx("YT**PWSRwActivity", ex);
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
                    // Fewer than 4 characters clears the old value and pauses reads. Exactly 4
                    // characters are parsed as hex and must fall in 8448..8511 (0x2100..0x213F):
                    // for example, "2105" = 8453 turns reads on, while "3000" only shows a toast.
                    // A non-hex string throws and ends up in the case 80 dialog.
                    if (et_address.getText().toString().length() < 4) {
                        isReading = false;
                        olddata.setText("");
                    } else if (et_address.getText().toString().length() == 4) {
                        int addr = Integer.parseInt(et_address.getText().toString(), 16);
                        if (addr <= 8511 && addr >= 8448) {
                            isReading = true;
                        } else {
                            // Case 9 shows this out-of-range text as a long toast; isReading keeps
                            // its previous value.
                            handler.sendMessage(handler.obtainMessage(9, "地址超出范围"));
                        }
                    } else {
                        isReading = false;
                        olddata.setText("");
                        // More than 4 characters is treated as an input error and reported through
                        // the case 80 dialog.
                        throw new Exception(getString(R.string.address_input_error));
                    }
                } catch (Exception e) {
                    String str = e.toString();
                    Message msg = handler.obtainMessage(80, str);
                    handler.sendMessage(msg);
                } finally {
                    // The write button is re-enabled on every edit, whatever the outcome; onClick
                    // does the real validation.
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Too-long input is only reported here; the text is kept, and the write path
                    // rejects it again.
                    if (newdata.getText().toString().length() > maxlength) {
                        throw new Exception(getString(R.string.new_value_error));
                    }
                } catch (Exception ex) {
                    String str = ex.toString();
                    Message msg = handler.obtainMessage(80, str);
                    handler.sendMessage(msg);
                } finally {
                    btwrite.setEnabled(true);
                }
            }
        });
    }

    private void initView() {
        btwrite = findViewById(R.id.bt_write);
        btwrite.setOnClickListener(this);
        bt_learning = findViewById(R.id.bt_learning);
        bt_upload = findViewById(R.id.bt_upload);
        bt_learning.setVisibility(View.GONE);
        bt_upload.setVisibility(View.GONE);
        Button bt_plus = findViewById(R.id.bt_plus);
        bt_plus.setOnClickListener(this);
        Button bt_minus = findViewById(R.id.bt_minus);
        bt_minus.setOnClickListener(this);
        rw = findViewById(R.id.invmemoryrw);
        rw.setOnCheckedChangeListener(this);
        RadioGroup datatype = findViewById(R.id.invdatatype);
        datatype.setOnCheckedChangeListener(this);
        rbread = findViewById(R.id.invmemoryr);
        // The screen opens in read mode with word data selected, and the write panels are hidden
        // below.
        rbread.setChecked(true);
        rbwrite = findViewById(R.id.invmemoryw);
        rbwrite.setChecked(false);
        RadioButton rbbyte = findViewById(R.id.invdatabyte);
        rbbyte.setChecked(false);
        rbword = findViewById(R.id.invdataword);
        rbword.setChecked(true);
        RadioButton rblong = findViewById(R.id.invdatalong);
        rblong.setChecked(false);
        et_address = findViewById(R.id.et_address);
        olddata = findViewById(R.id.invdatae);
        newdata = findViewById(R.id.invdatanewe);
        linwrite = findViewById(R.id.invLinearLayoutwrite);
        linwrite.setVisibility(View.GONE);
        linnew = findViewById(R.id.invlinearLayoutnew);
        linnew.setVisibility(View.GONE);
        LinearLayout ll_rw = findViewById(R.id.ll_rw);
        // The rw selector becomes visible only when the item list contains "E_3_2_1"; otherwise it
        // keeps its layout default.
        try {
            List list = FunctionModel.selectItem4(this);
            if (list.contains("E_3_2_1")) {
                ll_rw.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            LogModel.printEx("YT**PWSRwActivity", ex);
            handler.sendMessage(handler.obtainMessage(90, ex.toString()));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Switching between read and write clears both value fields and BData, so a stale reading
        // is never shown in the other mode. Write mode also reveals the new-value panels and
        // forces word size.
        if (group == rw) {
            if (checkedId == rbread.getId()) {
                olddata.setText("");
                newdata.setText("");
                BData = "";
                linnew.setVisibility(View.GONE);
                linwrite.setVisibility(View.GONE);
            } else if (checkedId == rbwrite.getId()) {
                olddata.setText("");
                newdata.setText("");
                BData = "";
                linnew.setVisibility(View.VISIBLE);
                linwrite.setVisibility(View.VISIBLE);
                rbword.setChecked(true);
            }
        }
    }

    private HandlerThread thread;
    private Handler childHandler;

    /**
     * A single HandlerThread runs prepare and writeValue one after another, so a write never
     * overlaps a prepare; onDestroy quits it.
     */
    private void initThread() {
        thread = new HandlerThread("thread");
        thread.start();
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 0: {
                        prepare();
                    }
                    break;
                    case 1: {
                        writeValue(message.obj.toString());
                    }
                    break;
                }
                // Returning false lets the Handler also call its own handleMessage.
                return false;
            }
        });
    }

    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                if (ifRun) {
                    // Reads 16 units at a fixed address. When characters 6..7 of the result are
                    // "00", it sends message 20 to report that the flush has finished. A result
                    // shorter than 8 characters throws and falls into the catch below.
                    if ("00".equals(Y15RW.readAddr(0x2001CC04L, 16).substring(6, 8))) {
                        Message msg = handler.obtainMessage(20, "flush");
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception ex) {
                // On failure polling stops, normal reads are re-enabled, and the case 30 dialog
                // reports the error.
                isReading = true;
                ifRun = false;
                handler.sendMessage(handler.obtainMessage(30, ex.toString()));
            }
        }
    };
    TimerTask task_read = new TimerTask() //read memory data
    {
        @Override
        public void run() {
            try {
                if (isReading) {
                    // Only a trimmed, uppercased 4-character address is read. The value goes into
                    // BData before message 21, so the handler shows the fresh value; any other
                    // length sends 22 to blank the field.
                    String addr = et_address.getText().toString().toUpperCase().trim();
                    if (addr.length() == 4) {
                        BData = PWSModel.readModel(addr);
                        handler.sendMessage(handler.obtainMessage(21, "read"));
                    } else {
                        handler.sendMessage(handler.obtainMessage(22));
                    }
                }
            } catch (Exception ex) {
                // A read failure pauses further reads and shows the case 30 dialog, whose confirm
                // button closes the screen.
                isReading = false;
                handler.sendMessage(handler.obtainMessage(30, ex.toString()));
            }
        }
    };
    /**
     * Main-thread dispatcher for the worker and timer threads. Codes 9 and 90 show toasts; 20
     * reports a finished flush; 21, 22 and 31 set the old-value field; 30 shows an error that
     * closes the screen; 61 and 62 show and hide the progress dialog; 80 shows an error that
     * leaves the screen open.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the activity is finishing are dropped, so no dialog is
            // built on a closing window.
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 9:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 20://flush finished
                        ifRun = false;
                        // Once the flush is reported, polling stops and normal reads resume before
                        // the success dialog appears.
                        isReading = true;
                        DialogInfo dialog20 = new DialogInfo.Builder(mContext).setMessage(getString(R.string.successfully)).setPositive(getString(R.string.confirm)).setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                    }

                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                }).create();
                        dialog20.show();
                        dialog20.setSize(mContext);
                        break;
                    case 21:
                        olddata.setText(BData);
                        break;
                    case 22:
                        olddata.setText("");
                        break;
                    case 30:
                        DialogInfo dialog30 = new DialogInfo.Builder(mContext).setMessage(LogModel.getMsg(msg)).setPositive(getString(R.string.confirm)).setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                        finish();
                                    }

                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                }).create();
                        dialog30.show();
                        dialog30.setSize(mContext);
                        break;
                    case 31:
                        String backstr = "";
                        // Case 31 shows the value returned by the write, so the field reflects
                        // what the device returned rather than what was typed.
                        backstr += msg.obj.toString();
                        olddata.setText(backstr);
                        break;
                    case 61:
                        showProgressDialog(msg.obj.toString());
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80://throw information
                        DialogInfo dialog80 = new DialogInfo.Builder(mContext).setMessage(LogModel.getMsg(msg)).setPositive(getString(R.string.confirm)).setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                    }

                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                }).create();
                        dialog80.show();
                        dialog80.setSize(mContext);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception ex) {
                LogModel.printEx("YT**PWSRwActivity", ex);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Clears both gates first, so a tick that is already running does no device work. It then
        // cancels both timers and stops the worker thread's looper.
        ifRun = false;
        isReading = false;
        timer.cancel();
        timer_read.cancel();
        if (thread != null) {
            thread.quit();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stops reads. Resuming also leaves them off: they restart only after prepare, a
        // valid 4-digit address edit, or a finished write.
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
        // Clicks within 1000 ms of the last accepted click are ignored. The early return comes
        // before the try, so a rejected click does not move mLastClickTime.
        long nowTime = System.currentTimeMillis();
        if (nowTime - mLastClickTime < 1000) return;
        try {
            SoftKeyboardUtils.hideSoftKeyboard(this);
            switch (v.getId()) {
                case R.id.bt_minus:
                    String temp = et_address.getText().toString().toUpperCase();
                    if (!TextUtils.isEmpty(temp) && temp.length() == 4) {
                        // Steps the hex address down by one: "2100" = 8448 becomes 8447, which is
                        // "20FF". setText fires the address watcher, which checks the new value
                        // again.
                        long start = Long.parseLong(temp, 16);
                        long end = start - 1;
                        String addr = String.format("%04X", end);
                        et_address.setText(addr);
                    }
                    break;
                case R.id.bt_plus:
                    temp = et_address.getText().toString().toUpperCase();
                    if (!TextUtils.isEmpty(temp) && temp.length() == 4) {
                        // Steps the hex address up by one: "20FF" becomes "2100". From "FFFF" the
                        // result has five digits, which the address watcher reports as an error.
                        long start = Long.parseLong(temp, 16);
                        long end = start + 1;
                        String addr = String.format("%04X", end);
                        et_address.setText(addr);
                    }
                    break;
                case R.id.bt_write:
                    try {
                        newD = newdata.getText().toString().toUpperCase();
                        // An empty value or one longer than maxlength is rejected before the
                        // address is checked; both errors go to the case 80 dialog.
                        if (newD.length() > maxlength || newD.length() == 0) {
                            throw new Exception(getString(R.string.new_value_error));
                        }
                        String addr = et_address.getText().toString().toUpperCase().trim();
                        if (addr.length() != 4) {
                            throw new Exception(getString(R.string.address_input_error));
                        }
                        // Left-pads to 4 hex digits; for example, "1A" becomes "001A".
                        while (newD.length() < 4) {
                            newD = "0" + newD;
                        }
                        // The confirmation shows the address, the value currently displayed, and
                        // the padded new value. Confirming queues message 1 with the address on
                        // the worker thread.
                        String message = getString(R.string.chang_address_confirm, addr, olddata.getText().toString().toUpperCase(), newD);
                        DialogInfo dialog = new DialogInfo.Builder(mContext).setMessage(message).setPositive(getString(R.string.confirm)).setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                        childHandler.sendMessage(childHandler.obtainMessage(1, addr));
                                    }

                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                }).create();
                        dialog.show();
                        dialog.setSize(mContext);
                    } catch (Exception ex) {
                        handler.sendMessage(handler.obtainMessage(80, ex.toString()));
                    }
                    break;
            }
        } finally {
            mLastClickTime = nowTime;
        }
    }

    private void writeValue(String addr) {
        // Stops timer reads for the whole write so they do not query the device at the same time,
        // and shows the wait dialog through case 61.
        isReading = false;
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
        try {
            startRead(handler);
            // Waits 100 ms after startRead before reading the current value, which is logged as
            // old_value.
            Thread.sleep(100);
            String valueOld = PWSModel.readModel(addr);
            // Writes the padded newD, and the value returned by writeModel is shown through case
            // 31.
            String value = PWSModel.writeModel(addr, newD);
            handler.sendMessage(handler.obtainMessage(31, value));
            // Each write is saved with the mfg read in prepare, a fixed chip tag "pws", the
            // address, the old value, the returned value, the requested value and tag "P1".
            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("chip", "pws");
            cv.put("ad", addr);
            cv.put("old_value", valueOld);
            cv.put("new_value", value);
            cv.put("modify_value", newD);
            cv.put("tag", "P1");
            ParamModel.saveParamModify(mContext, cv);
            // The new-value field is cleared on the main thread, and only after a successful
            // write.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    newdata.setText("");
                }
            });
        } catch (Exception ex) {
            // Any failure in the read, write or save goes to the case 30 dialog, which closes the
            // screen when confirmed.
            handler.sendMessage(handler.obtainMessage(30, ex.toString()));
        } finally {
            // Reads resume and the wait dialog is hidden whether or not the write succeeded.
            isReading = true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }
}
