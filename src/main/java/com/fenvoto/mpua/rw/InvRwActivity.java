/*
 * Lets the user read and write a value at a four-hex-digit address through InvModel. Two timers
 * poll on their own threads: one re-reads the typed address every second while isReading is set
 * and posts the value to the main-looper handler; the other, while ifRun is set, polls a Y15RW
 * address every 800 ms and shows a success dialog when it reads "00". Writes, uploads and the
 * initial prepare go to a HandlerThread through childHandler, which does the blocking I/O and
 * reports back through handler with integer message codes. isReading and ifRun are plain fields
 * shared by the UI, timer and worker threads, and isReading is cleared while a write, upload or
 * prepare runs so that polling pauses.
 */
package com.fenvoto.mpua.rw;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.InvModel;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;
import com.garrilin.view.dialog.DialogList;

import java.util.Arrays;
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
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.zaltafen.activity.ProtectActivity;

/**
 * Serves as its own click listener and radio-group listener; initView registers it on the buttons
 * and both radio groups.
 */
public class InvRwActivity extends LocalY15Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private Button bt_upload, bt_learning;
    private EditText et_address;
    private PBDialog.Builder builder;
    /**
     * Last value read by task_read on the timer thread; the main thread copies it into olddata on
     * message 21, and a change of read/write mode clears it.
     */
    private String BData = "";
    private EditText olddata;
    private EditText newdata;
    private RadioButton rbread;
    private RadioButton rbwrite;
    private RadioButton rbword;
    private RadioGroup rw;
    /**
     * Upper limit on the length of the new value; bt_write rejects longer or empty input and pads
     * shorter input to four digits with leading zeros.
     */
    private int maxlength = 4;
    /**
     * newD is set on the UI thread in onClick and read later by writeValue on the worker thread;
     * mfg starts null and is filled by prepare, then stored in each modify record.
     */
    private String newD = "", mfg;
    private HandlerThread thread;
    private Handler childHandler;
    private Button btwrite;
    /**
     * Each Timer runs its task on its own background thread; both timers are cancelled in
     * onDestroy.
     */
    private Timer timer = new Timer();
    private Timer timer_read = new Timer();
    /**
     * 开始读取参数
     */
    boolean isReading = false;
    /**
     * Set by ModeWriteThread after its write succeeds; cleared when task sees "00" or when polling
     * fails.
     */
    protected boolean ifRun = false;
    LinearLayout linwrite, linnew;

    /**
     * Address that ModeWriteThread passes to Y15RW.writeAddr.
     */
    long modeFF = 4225248;

    /**
     * Does nothing until ifRun is set, then reads one unit at a fixed address and takes characters
     * 6 and 7 of the returned string; "00" posts message 20, which clears ifRun and turns reading
     * back on.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                if (ifRun) {
                    String stop = Y15RW.readAddr(4225236, 1).substring(6, 8);
                    if ("00".equals(stop)) {
                        Message msg = handler.obtainMessage(20, "flush");
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception err) {
                // A failed read, including a reply shorter than eight characters that makes
                // substring throw, stops this polling and shows the message 30 dialog, whose
                // confirm button closes the activity.
                isReading = true;
                ifRun = false;
                handler.sendMessage(handler.obtainMessage(30, err.toString()));
            }
        }
    };
    /**
     * Polls once a second while isReading is set; the address is uppercased and trimmed, and
     * anything other than exactly four characters clears the shown value through message 22
     * instead of reading.
     */
    TimerTask task_read = new TimerTask() {
        @Override
        public void run() {
            try {
                if (isReading) {
                    String addr = et_address.getText().toString().toUpperCase().trim();
                    if (addr.length() == 4) {
                        // BData is written here on the timer thread and shown by the main thread
                        // when message 21 arrives.
                        BData = InvModel.readModel(addr);
                        handler.sendMessage(handler.obtainMessage(21, "read"));
                    } else {
                        //写入新值时地址变化，拔出原值
                        handler.sendMessage(handler.obtainMessage(22));
                    }
                }
            } catch (Exception err) {
                // After a failed read, polling stays off until the address watcher, prepare or
                // writeValue sets isReading again.
                isReading = false;
                handler.sendMessage(handler.obtainMessage(30, err.toString()));
            }
        }
    };

    /**
     * Bound to the main looper so that timer and worker threads can update views and show dialogs
     * by sending messages here.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Once the activity is finishing, messages are passed to the base handler and no view
            // or dialog work is done.
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 9: {
                        ToastUtils.showLong(mContext, msg);
                    }
                    break;
                    case 20: {
                        // Message 20 ends the wait started by ModeWriteThread: mode polling stops,
                        // address reading resumes and a success dialog appears.
                        ifRun = false;
                        isReading = true;
                        DialogInfo dialog = new DialogInfo.Builder(mContext)
                                .setMessage(getString(R.string.successfully)).setPositive(getString(R.string.confirm))
                                .setNegative(null).addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                    }

                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                }).create();
                        dialog.show();
                        dialog.setSize(mContext);
                    }
                    break;
                    case 21: {
                        olddata.setText(BData);
                    }
                    break;
                    case 22: {
                        olddata.setText("");
                    }
                    break;
                    // Message 31 shows the value returned by InvModel.writeModel in place of the
                    // old value.
                    case 31: {
                        String value = "" + msg.obj.toString();
                        olddata.setText(value);
                    }
                    break;
                    // Message 30 is the fatal error dialog: confirming it finishes the activity,
                    // unlike message 80, which leaves the activity open.
                    case 30: {
                        DialogInfo dialog = new DialogInfo.Builder(mContext)
                                .setMessage(LogModel.getMsg(msg)).setPositive(getString(R.string.confirm))
                                .setNegative(null).addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                        finish();
                                    }

                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                }).create();
                        dialog.show();
                        dialog.setSize(mContext);
                    }
                    break;
                    // Messages 61 and 62 bracket the worker tasks, showing and then hiding the
                    // progress dialog.
                    case 61: {
                        showProgressDialog(msg.obj.toString());
                    }
                    break;
                    case 62: {
                        hideProgressDialog();
                    }
                    break;
                    case 80: {
                        DialogInfo dialog = new DialogInfo.Builder(mContext)
                                .setMessage(LogModel.getMsg(msg)).setPositive(getString(R.string.confirm))
                                .setNegative(null).addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                    }

                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                }).create();
                        dialog.show();
                        dialog.setSize(mContext);
                    }
                    break;
                    case 90: {
                        ToastUtils.showLong(mContext, msg);
                    }
                    break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**InvRwActivity", e);
            }
        }
    };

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
            // Both timers start after one second; address reading then repeats every 1000 ms and
            // mode polling every 800 ms.
            timer_read.schedule(task_read, 1000, 1000);
            timer.schedule(task, 1000, 800);
            builder = new PBDialog.Builder(this);
        } catch (Exception err) {
            handler.sendMessage(handler.obtainMessage(80, err.toString()));
        }
    }


    /**
     * Pull-to-refresh runs prepare on a new thread because it does blocking reads, then stops the
     * spinner 100 ms later on the main thread through handler.
     */
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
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
     * Starts this screen from any Context with a plain explicit intent.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, InvRwActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.inv_rw));
        setTitle(null, handler);
        // Back returns to MpuRwActivity and closes this screen, rather than relying on the default
        // back behaviour.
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
        // initThread has to run before anything is sent to childHandler; message 0 runs prepare
        // once on the worker thread.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private DialogList dialogList;
    private List itemList3;

    /**
     * Loads the menu items on the calling thread, then builds the list dialog on the main thread,
     * cancelling any earlier dialog so that one is shown at a time; choosing an item logs it,
     * jumps through Y15Dialog and closes this screen.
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
                            .setMessage(getString(R.string.addr_rw))
                            .setList(y15Dialog.getListItemR(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    RecordLog.record(mContext, new RecordLog("InvRwA", name, LOG_TAG));
                                    y15Dialog.jumpR(name);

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
            LogModel.printEx("YT**InvRwActivity", e);
        }
    }

    /**
     * Pauses address polling while startRead runs and the mfg number is fetched; the finally block
     * turns polling back on even if either call throws.
     */
    private void prepare() {
        try {
            isReading = false;
            startRead(handler);
            mfg = Y15Model.getNumY15();
        } catch (Exception e) {
            LogModel.printEx("YT**InvRwActivity", e);
        } finally {
            isReading = true;
        }
    }

    /**
     * 输入框监听事件
     **/
    private void initListener() {
        // Address length drives polling: fewer than four characters pauses it and clears the old
        // value, exactly four resumes it, and more than four pauses it, clears the value and shows
        // an error dialog.
        et_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Length is counted before trimming, while task_read trims; for example "1A2 "
                    // counts as four here and turns reading on, but task_read sees "1A2" and
                    // clears the value with message 22.
                    if (et_address.getText().toString().length() < 4) {
                        isReading = false;
                        olddata.setText("");
                    } else if (et_address.getText().toString().length() == 4) {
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

        //监听EditText是否有输入
        newdata.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Too long a new value only raises a warning dialog here; the write itself is
                    // refused in onClick.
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

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 界面初始化
     **/
    private void initView() {
        btwrite = findViewById(R.id.bt_write);
        btwrite.setOnClickListener(this);

        bt_learning = findViewById(R.id.bt_learning);
        bt_learning.setOnClickListener(this);

        bt_upload = findViewById(R.id.bt_upload);
        bt_upload.setOnClickListener(this);

        Button bt_plus = findViewById(R.id.bt_plus);
        bt_plus.setOnClickListener(this);

        Button bt_minus = findViewById(R.id.bt_minus);
        bt_minus.setOnClickListener(this);

        // Both the read/write group and the data-type group report to onCheckedChanged, which acts
        // only on the read/write group.
        rw = findViewById(R.id.invmemoryrw);
        rw.setOnCheckedChangeListener(this);

        RadioGroup datatype = findViewById(R.id.invdatatype);
        datatype.setOnCheckedChangeListener(this);

        // Screen starts in read mode with the word data type selected.
        rbread = findViewById(R.id.invmemoryr);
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
        // The write and new-value rows stay hidden until write mode is chosen.
        linwrite = findViewById(R.id.invLinearLayoutwrite);
        linwrite.setVisibility(View.GONE);
        linnew = findViewById(R.id.invlinearLayoutnew);
        linnew.setVisibility(View.GONE);

        // 按功能项显示相应菜单
        LinearLayout ll_rw = findViewById(R.id.ll_rw);
        try {
            List<String> list = FunctionModel.selectItem4(this);

            if (list.contains("E_3_2_1")) {
                ll_rw.setVisibility(View.VISIBLE);
            }

            if (list.contains("E_3_2_2")) {
                bt_learning.setVisibility(View.VISIBLE);
            }

            if (list.contains("E_3_2_3")) {
                bt_upload.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**InvRwActivity", e);
            // A failure to load the feature list is shown as a toast through message 90.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Switching mode clears both value fields and BData so that a value read in one mode is
        // not carried into the other; write mode also reveals the write rows and forces word type.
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

    /**
     * 子线程Handler，使用子线程处理耗时操作
     */
    private void initThread() {
        // With a single worker thread, prepare, writeValue and upload run one at a time in the
        // order their messages were sent.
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
                    case 2: {
                        upload();
                    }
                    break;
                    default: {
                    }
                }
                // Returning false lets the Handler's own handleMessage run after this callback.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clearing both flags makes a timer tick that is already running skip its read; quitting
        // the thread discards worker messages still waiting.
        ifRun = false;
        isReading = false;
        timer.cancel();
        timer_read.cancel();
        if (thread != null) {
            thread.quit();//移除所有信息
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stops address reads; they resume only when the address watcher, prepare or
        // writeValue sets isReading again.
        isReading = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming also leaves reading off, so polling waits for one of those same three paths to
        // set isReading.
        isReading = false;
    }

    // 双击屏蔽
    private long mLastClickTime = 0;

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // 多少毫秒之内按钮无效,可以根据项目自行调整
        // 两次点击按钮之间的点击间隔不能少于1000毫秒
        long nowTime = java.lang.System.currentTimeMillis();
        if (nowTime - mLastClickTime < 1000) {
            return;
        }
        try {
            SoftKeyboardUtils.hideSoftKeyboard(this);
            switch (v.getId()) {
                // Opens ProtectActivity with flag 2 through launcher; InvLearnActivity opens only
                // if that activity returns RESULT_OK.
                case R.id.bt_learning: {
                    RecordLog.record(mContext, new RecordLog("InvRwA", bt_learning.getText().toString(), LOG_TAG));
                    Intent intent = new Intent(this, ProtectActivity.class);
                    intent.putExtra("flag", 2);
                    launcher.launch(intent);
                }
                break;
                case R.id.bt_minus: {
                    String temp = et_address.getText().toString().toUpperCase();
                    if (!TextUtils.isEmpty(temp)) {
                        if (temp.length() == 4) {
                            // Parses the four hex digits, decrements the value and formats it back
                            // as uppercase hex, for example "00A0" becomes 160, then 159, then
                            // "009F"; from "0000" the result -1 formats to sixteen F digits, and
                            // the address watcher then reports it as too long.
                            long t = Long.parseLong(temp, 16);
                            String addr = String.format("%04X", t - 1);
                            et_address.setText(addr);
                        }
                    }
                }
                break;
                case R.id.bt_plus: {
                    String temp = et_address.getText().toString().toUpperCase();
                    if (!TextUtils.isEmpty(temp)) {
                        if (temp.length() == 4) {
                            // Same as minus but incrementing, for example "009F" becomes "00A0";
                            // "FFFF" becomes the five-character "10000", which the address watcher
                            // rejects.
                            long t = Long.parseLong(temp, 16);
                            String addr = String.format("%04X", t + 1);
                            et_address.setText(addr);
                        }
                    }
                }
                break;
                case R.id.bt_upload: {
                    // Upload runs only after confirmation and is sent to the worker thread as
                    // message 2.
                    DialogInfo dialog = new DialogInfo.Builder(mContext)
                            .setMessage(getString(R.string.inv_upload) + getString(R.string.enter) + getString(R.string.want_to_continue))
                            .setPositive(getString(R.string.confirm)).setNegative(getString(R.string.cancel))
                            .addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View view) {
                                    RecordLog.record(mContext, new RecordLog("InvRwA", bt_upload.getText().toString(), LOG_TAG));
                                    childHandler.sendMessage(childHandler.obtainMessage(2));
                                }

                                @Override
                                public void clickNegative(View view) {
                                }
                            }).create();
                    dialog.show();
                    dialog.setSize(mContext);
                }
                break;
                case R.id.bt_write: {
                    try {
                        // Checks run in order: new value length, then address length, then
                        // padding, then the forbidden-address list, and only after all of them
                        // does the confirmation dialog appear.
                        newD = newdata.getText().toString().toUpperCase();

                        if (newD.length() > maxlength || newD.length() == 0) {
                            throw new Exception(getString(R.string.new_value_error));
                        }

                        final String addr = et_address.getText().toString().toUpperCase().trim();
                        if (addr.length() != 4) {
                            throw new Exception(getString(R.string.address_input_error));
                        }

                        // Left-pads with zeros to four digits, for example "1F" becomes "001F".
                        while (newD.length() < 4) {
                            newD = "0" + newD;
                        }

                        //禁止写入的地址
                        String[] adrLimit = YTConstants.INV_ADR_LIMIT;
                        // Compares the uppercased, trimmed address against the list of forbidden
                        // addresses before any write is offered.
                        if(Arrays.asList(adrLimit).contains(addr)){
                            throw new Exception("该参数禁止写入 - " + addr);
                        }

                        // The confirmation shows the address, the value currently shown as old and
                        // the padded new value.
                        String message = getString(R.string.chang_address_confirm, addr,
                                olddata.getText().toString().toUpperCase(), newD);
                        DialogInfo dialog = new DialogInfo.Builder(mContext).setMessage(message)
                                .setPositive(getString(R.string.confirm)).setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {

                                    @Override
                                    public void clickPositive(View view) {
                                        // Only the address travels in the message; writeValue
                                        // reads the value to write from newD.
                                        childHandler.sendMessage(childHandler.obtainMessage(1, addr));

                                    }

                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                }).create();
                        dialog.show();
                        dialog.setSize(mContext);

                    } catch (Exception err) {
                        // Validation failures show the message 80 dialog, which leaves the screen
                        // open.
                        handler.sendMessage(handler.obtainMessage(80, err.toString()));
                    }
                }
                break;
                default: {
                }
            }
        } finally {
            mLastClickTime = nowTime;
        }

    }

    /**
     * Runs on the worker thread: it pauses polling, shows progress, reads the value before
     * writing, writes newD, shows the value the device returns and saves a modify record; the
     * finally block resumes polling and hides progress even after an error.
     */
    private void writeValue(String addr) {
        isReading = false;
        //child线程
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
        try {
            startRead(handler);
            Thread.sleep(100);
            String valueOld = InvModel.readModel(addr);
            String value = InvModel.writeModel(addr, newD);
            handler.sendMessage(handler.obtainMessage(31, value));

            // 保存参数修改记录
            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("chip", "inv");
            cv.put("ad", addr);
            cv.put("old_value", valueOld);
            cv.put("new_value", value);
            cv.put("modify_value", newD);
            cv.put("tag", "I1");
            ParamModel.saveParamModify(mContext, cv);
        } catch (Exception e) {
            // Any read, write or save failure shows the message 30 dialog, which closes the screen
            // on confirm.
            handler.sendMessage(handler.obtainMessage(30, e.toString()));
        } finally {
            isReading = true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Runs on the worker thread; isReading is set again only when InvModel.upload throws, so after
     * a successful upload polling stays paused until the address watcher or another task turns it
     * back on.
     */
    private void upload() {
        isReading = false;
        // 多条指令时，在子线程执行
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
        try {
            InvModel.upload(this);
        } catch (Exception e) {
            LogModel.printEx("YT**InvRwActivity", e);
            isReading = true;
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }

    }

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as registerForActivityResult requires.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                LogModel.i("YT**InvRwActivity", "launcher");
                InvLearnActivity.jump(mContext);
            }
        }
    });


}
