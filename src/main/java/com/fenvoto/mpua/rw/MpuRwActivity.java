/*
 * Reads and writes single memory addresses on a connected controller through Y15RW. A byte, word
 * or long width choice fixes the read length, the write frame length and the command header. On
 * start and on each pull-to-refresh, prepare runs on a worker thread: it reads the chip type, sets
 * the address field's length limit, checks an unlock flag and shows the read and write options the
 * permission list allows. A Timer then re-reads the entered address once a second. Worker-thread
 * results reach the views through codes sent to the main-thread handler, and a write goes through
 * change_data's checks, a confirmation, then modify's checks on a worker thread before writing and
 * reading back.
 */
package com.fenvoto.mpua.rw;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.import_base.ConvertModel;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.Y15SurveyActivity;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y12Deal;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.TextUtils;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.ParamModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyApplication;

public class MpuRwActivity extends LocalY15Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private Button bt_confirm;
    private Button bt_survey;
    private RadioButton rbread;
    private RadioButton rbwrite;
    private RadioButton rb_byte;
    private RadioButton rb_word;
    private RadioButton rb_long;
    LinearLayout ll_old, ll_new;
    private TextView ems;
    private TextView y20v1msg;
    private EditText et_address;
    private EditText oldData;
    private EditText newData;
    /**
     * Only assigned here, so the handler's display switch always takes its base-16 branch.
     */
    private int intBaseR = 16; //默认读取数据显示格式
    private int LengthW = 7; //默认发送长度(byte)
    private int LengthR = 1; //默认返回数据长度(byte)
    private int maxlength = 2; //默认缓存最大限制
    private String OrderW = "8000"; //默认发送指令头
    /**
     * Last raw reply from Y15RW; every reader of it takes the data digits starting at character 6.
     */
    private String BData = ""; //缓存返回数据地址内容
    private String newaddress = ""; //更改地址
    private boolean EnableWriteA = false; //地址有效性
    private boolean EnableWriteB = false; //数据有效性
    private boolean isRead = true; //读写模式显示
    /**
     * Set around reads and writes and cleared afterwards; the timer task only logs it.
     */
    private boolean isStop = false;
    private String newD = "";
    private LinearLayout ll_show;
    private Timer timer;
    /**
     * Holds the chip type after prepare: 15 limits the address field to 6 digits, other types
     * allow 8, and 32 also turns on the start-address lookup in the text watcher.
     */
    private int type = 15;
    private String mfg_no;
    /**
     * Set once a write has been confirmed, so leaving with Back shows a reminder.
     */
    private boolean isTip = false;
    /**
     * Each address appears in its 6-digit form and in its 8-digit form with a leading "00", so
     * change_data blocks it whichever width is typed.
     */
    String[] addrs_Forbid = {"8004B8", "800562", "8004E0", "8004E2", "80049C", "008004B8", "00800562", "008004E0", "008004E2", "0080049C"};
    private DialogList dialogList;
    private List itemList3;
    private ArrayList addrList = null;

    @Override
    protected int getContentViewId() {
        return R.layout.mpu_rw_activity;
    }

    @Override
    protected void initViews() {
        // The order matters: initView finds the views that initParameter and initSwipe use. The
        // timer is started last, so its first read can only run after the address field exists.
        super.initViews();
        try {
            initView();
            initParameter();
            initSwipe();
            initMsg();
            timer = new Timer();
            // The task's first run comes one second from now, then it repeats every second until
            // onDestroy cancels the timer.
            timer.schedule(task, 1000, 1000);
        } catch (Exception e) {
            LogModel.printEx("YT**MpuRwActivity", e);
        }
    }

    private void initMsg() {
        // The Y20V1 warning is only filled in for chip type 32; onCheckedChanged shows or hides it
        // with write mode.
        if (MyApplication.getInstance().getChipType() == 32) {
            y20v1msg.setText("Y20V1控制系统修改参数时，请勿手动选择“Byte、Word、Long”选项，以免参数设置顺序错乱");
        }
    }

    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // The spinner stops 400 px down. Each pull reruns prepare on a new thread, and the spinner
        // is hidden through the handler 100 ms after prepare returns.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread() {
                    public void run() {
                        isStop = false;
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
     * Starts this screen from any Context with no extras.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, MpuRwActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.param_rw));
        // The title is given the same handler that the worker threads post to.
        setTitle(null, handler);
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
        // prepare does blocking controller reads, so it runs on its own thread and not in the UI
        // callback.
        new Thread() {
            public void run() {
                super.run();
                prepare();
            }
        }.start();
    }

    private void disposeMore() {
        try {
            // The item list is loaded before posting. Any dialog still open is cancelled first, so
            // only one list is shown at a time.
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.addr_rw))
                            .setList(y15Dialog.getListItemR(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    // Picking an item records it, jumps to the chosen screen
                                    // through Y15Dialog and closes this one.
                                    RecordLog.record(mContext, new RecordLog("MpuRwA", name, LOG_TAG));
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
            LogModel.printEx("YT**MpuRwActivity", e);
        }
    }

    private void prepare() {
        try {
            isStop = true;
            SharedPreferences SP = getSharedPreferences("FLAG", MODE_PRIVATE);
            // The stored "15_20" flag is read, but the next line replaces it with the chip type
            // reported by MyApplication.
            type = SP.getInt("15_20", 15);
            type = MyApplication.getInstance().getChipType();
            // View changes are posted to the main thread. Type 15 caps the address at 6
            // characters; 20 and 32 cap it at 8.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (type == 15) {
                        et_address.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                    } else {
                        et_address.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                    }
                }
            });
            startRead(handler);
            // The number returned here is later passed to the survey screen and saved with each
            // parameter change.
            mfg_no = Y15Model.getNumY15();
            Y15RW.readAddr(0x407B22, 0x02);
            // One byte is read at 0x407B22, and characters 6–8 of the reply are its data. "00"
            // sets isChange, which lets modify skip its address-prefix locks.
            String temp = Y15RW.readAddr(0x407B22, 0x01).substring(6, 8);
            if ("00".equals(temp)) {
                isChange = true;
            }
            displayPage();
        } catch (Exception e) {
            LogModel.printEx("YT**MpuRwActivity", e);
            // Any failure while preparing is shown as a short toast through code 90; the finally
            // clears isStop on both paths.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
        }
    }

    private void displayPage() throws Exception {
        // Reads the permission codes. E_3_1_2 shows write and E_3_1_1 shows read; when both are
        // present, read ends up checked because it is set second. If neither is present, none of
        // these views is changed.
        List<String> list = FunctionModel.selectItem4(mContext);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (list.contains("E_3_1_2")) {
                    rbwrite.setVisibility(View.VISIBLE);
                    rbwrite.setChecked(true);
                    ll_show.setVisibility(View.VISIBLE);
                }
                if (list.contains("E_3_1_1")) {
                    rbread.setVisibility(View.VISIBLE);
                    rbread.setChecked(true);
                    ll_show.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initView() {
        Button bt_add = findViewById(R.id.addAddress);
        Button bt_sub = findViewById(R.id.subAddress);
        bt_confirm = findViewById(R.id.bt_confirm);
        ems = findViewById(R.id.y12errmessage);
        y20v1msg = findViewById(R.id.y20v1msg);
        RadioGroup rw = findViewById(R.id.rg_rw);
        rw.setOnCheckedChangeListener(this);
        RadioGroup datatype = findViewById(R.id.rg_type);
        datatype.setOnCheckedChangeListener(this);
        rbread = findViewById(R.id.rb_read);
        rbwrite = findViewById(R.id.rb_write);
        rb_byte = findViewById(R.id.rb_byte);
        rb_word = findViewById(R.id.rb_word);
        rb_long = findViewById(R.id.rb_long);
        bt_confirm.setOnClickListener(this);
        bt_add.setOnClickListener(this);
        bt_sub.setOnClickListener(this);
        bt_survey = findViewById(R.id.bt_survey);
        bt_survey.setOnClickListener(this);
        et_address = findViewById(R.id.et_address);
        et_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // b records whether the typed address suits the chip type; only lengths 6 and 8
                // get this far, and shorter text does nothing.
                boolean b = false;
                try {
                    ems.setVisibility(View.GONE);
                    String temp = et_address.getText().toString();
                    if (temp.length() == 6 || temp.length() == 8) {
                        // Type 15 accepts only 6 digits, so an 8-digit entry leaves b false and
                        // produces the address-length toast.
                        if (type == 15) {
                            if (temp.length() == 6) {
                                b = true;
                            }
                        } else if (type == 20) {
                            b = true;
                        } else if (type == 32) {
                            // On type 32, a 6-digit entry starting 2001, 2002 or 2003 is ignored
                            // so the user can keep typing to 8 digits.
                            if (temp.startsWith("2002") || temp.startsWith("2003") || temp.startsWith("2001")) {
                                if (temp.length() == 6) {
                                    return;
                                }
                            }
                            // findStartAddress returns "offset#width". A positive offset (decimal)
                            // is subtracted from the typed hex address, and the result is written
                            // back with the same digit count. For example "20030010" with "16#W"
                            // becomes 0x20030010 − 16 = "20030000". That setText fires this
                            // watcher again.
                            String[] infos = ConvertModel.findStartAddress(et_address.getText().toString().toUpperCase(), MpuRwActivity.this).split("#");
                            if (Integer.parseInt(infos[0]) > 0) {
                                String etold = et_address.getText().toString();
                                String newAddr = "";
                                if (etold.length() == 6) {
                                    // Integer.parseInt on an 8-digit value above 7FFFFFFF throws.
                                    // The outer catch turns that into a long toast.
                                    newAddr = String.format("%06X", Integer.parseInt(etold, 16) - Integer.parseInt(infos[0]));
                                } else if (etold.length() == 8) {
                                    newAddr = String.format("%08X", Integer.parseInt(etold, 16) - Integer.parseInt(infos[0]));
                                }
                                et_address.setText(newAddr);
                            }
                            // The width the lookup reports selects the matching radio button. That
                            // runs onCheckedChanged and sets LengthR, OrderW and maxlength before
                            // the read thread below starts. Any code other than B or W falls to
                            // long.
                            switch (infos[1]) {
                                case "B":
                                    rb_byte.setChecked(true);
                                    break;
                                case "W":
                                    rb_word.setChecked(true);
                                    break;
                                case "L":
                                default:
                                    rb_long.setChecked(true);
                                    break;
                            }
                            b = true;
                        }
                        boolean finalB = b;
                        // The read runs off the UI thread. The 100 ms pause gives other work time
                        // to finish first. Read mode reads LengthR bytes, and write mode reads
                        // twice that through nread_data.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (finalB) {
                                        isStop = true;
                                        Thread.sleep(100);
                                        if (isRead) {
                                            read_data();
                                        } else {
                                            nread_data();
                                        }
                                    } else {
                                        handler.sendMessage(handler.obtainMessage(90, R.string.address_length_error));
                                    }
                                } catch (Exception e) {
                                    Message msg = handler.obtainMessage(9, e.toString());
                                    handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    }
                } catch (Exception err) {
                    Message msg = handler.obtainMessage(9, err.toString());
                    handler.sendMessage(msg);
                } finally {
                    // This clears isStop as soon as the thread is started, not when its read ends.
                    isStop = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        oldData = findViewById(R.id.y12datae);
        newData = findViewById(R.id.y12datanewe);
        ll_old = findViewById(R.id.ll_read);
        ll_new = findViewById(R.id.ll_new);

    }

    private void initParameter() {
        rb_byte.setVisibility(View.VISIBLE);
        // Byte is the starting width, matching the field defaults LengthW 7, LengthR 1, OrderW
        // "8000" and maxlength 2. The screen also starts in read mode, so the new-value row and
        // the confirm button stay hidden.
        rb_byte.setChecked(true);
        rb_word.setVisibility(View.VISIBLE);
        rb_long.setVisibility(View.VISIBLE);
        ll_old.setVisibility(View.VISIBLE);
        bt_confirm.setVisibility(View.GONE);
        ll_new.setVisibility(View.GONE);
        ll_show = findViewById(R.id.ll_show);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addAddress:
                //EditText显示地址+1的数据
                read_sumdata();
                break;
            case R.id.subAddress:
                //EditText显示地址－1的数据
                read_subdata();
                break;
            case R.id.bt_confirm:
                //修改指令
                RecordLog.record(mContext, new RecordLog("MpuRwA", bt_confirm.getText().toString(), LOG_TAG));
                // isTip is set before any check runs, so even a rejected write attempt makes Back
                // show the reminder.
                isTip = true;
                change_data();
                break;
            case R.id.bt_survey:
                // Logs the first two characters of the button label and opens the survey screen
                // with the number read in prepare.
                RecordLog.record(mContext, new RecordLog("MpuRwA", bt_survey.getText().toString().substring(0, 2), LOG_TAG));
                Intent intent = new Intent(this, Y15SurveyActivity.class);
                intent.putExtra("mfg", mfg_no);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getId()) {
            case R.id.rg_rw:
                // Switching mode clears BData. Read mode clears the new value and hides the
                // new-value row, the confirm button and the Y20V1 warning; write mode shows all
                // three.
                if (checkedId == rbread.getId()) {
                    newData.setText("");
                    BData = "";
                    isRead = true;
                    rb_byte.setVisibility(View.VISIBLE);
                    rb_word.setVisibility(View.VISIBLE);
                    rb_long.setVisibility(View.VISIBLE);
                    ll_new.setVisibility(View.GONE);
                    ll_old.setVisibility(View.VISIBLE);
                    bt_confirm.setVisibility(View.GONE);
                    y20v1msg.setVisibility(View.GONE);
                } else if (checkedId == rbwrite.getId()) {
                    BData = "";
                    isRead = false;
                    rb_byte.setVisibility(View.VISIBLE);
                    rb_word.setVisibility(View.VISIBLE);
                    rb_long.setVisibility(View.VISIBLE);
                    ll_new.setVisibility(View.VISIBLE);
                    ll_old.setVisibility(View.VISIBLE);
                    bt_confirm.setVisibility(View.VISIBLE);
                    y20v1msg.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rg_type:
                // Each width sets the write frame length, the reply length in bytes, the command
                // header and the maximum hex digits (2 × LengthR). The shown value is cleared; the
                // next read (the timer's, once a second) shows it at the new width.
                if (checkedId == rb_byte.getId()) {
                    LengthW = 7; //参数发送长度(byte)
                    LengthR = 1; //返回数据长度(byte)
                    OrderW = "8000";
                    oldData.setText("");
                    maxlength = 2;
                } else if (checkedId == rb_word.getId()) {
                    LengthW = 8;
                    LengthR = 2;
                    OrderW = "8001";
                    oldData.setText("");
                    maxlength = 4;
                } else if (checkedId == rb_long.getId()) {
                    LengthW = 10;
                    LengthR = 4;
                    OrderW = "8002";
                    oldData.setText("");
                    maxlength = 8;
                }
                break;
        }
    }

    private synchronized void change_data() {
        try {
            // The new value may have at most maxlength hex digits (2, 4 or 8). Shorter values are
            // accepted and zero-padded below, and an empty value becomes all zeros.
            if (newData.getText().toString().length() > maxlength) {
                EnableWriteB = false;
                throw new Exception(getString(R.string.data_length_error));
            } else {
                if (newData.getText().toString().length() == maxlength) {
                    EnableWriteB = true;
                } else {
                    EnableWriteB = true;
                }
            }
            //检查地址合法性
            String addr = et_address.getText().toString().toUpperCase();
            //涉及电梯功能安全的地址不允许修改
            if (Arrays.asList(addrs_Forbid).contains(addr) || addr.startsWith("8019") || addr.startsWith("008019") || addr.startsWith("200299")) {
                throw new Exception(addr + "涉及电梯功能安全，禁止修改");
            }
            if (addr.length() == 6 || addr.length() == 8) {
                EnableWriteA = true;
                isStop = true;
            } else {
                EnableWriteA = false;
            }
            if (EnableWriteA && EnableWriteB) {
                newD = newData.getText().toString().toUpperCase();
                // Left-pads to LengthR × 2 digits. For example "5" with word width becomes "0005".
                // "%S" upper-cases the result.
                while (newD.length() < LengthR * 2) {
                    newD = String.format("0%S", newD);
                }
                final String messageShow = getString(R.string.chang_address_confirm, addr, oldData.getText().toString().toUpperCase(), newD);

                CustomDialog.showAlertDialog(mContext, messageShow, getString(R.string.confirm), getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                    @Override
                    public void clickPositive() {
                        // Only the address travels in the message. The handler's code 3 reads and
                        // pads the value again from the field, and takes the old value from the
                        // display.
                        handler.sendMessage(handler.obtainMessage(3, addr));
                    }

                    @Override
                    public void clickNegative() {

                    }
                });
            } else {
                throw new Exception(getString(R.string.address_param_error));
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(9, e.toString()));
        }
    }

    private void modify(String addr, String valueNew, String valueOld) {
        // Runs on the worker thread started by handler code 3. Each early return still reaches the
        // finally, which clears isStop.
        isStop = true;
        startRead(handler);
        try {
            int tempLength = addr.length();
            // While the unlock byte read in prepare is not "00", writes to some address ranges are
            // refused by prefix. The 6-digit prefixes 80 and 10 are blocked. The 8-digit prefixes
            // 0080 and 0010 are blocked for type 20, and 080F, 20028 and 20029 for type 32.
            if (!isChange) {
                switch (tempLength) {
                    case 6:
                        if ("80".equals(addr.substring(0, 2)) || "10".equals(addr.substring(0, 2))) {
                            handler.sendMessage(handler.obtainMessage(20, getString(R.string.param_modify_forbid)));
                            return;
                        }
                        break;
                    case 8:
                        if (type == 20) {
                            if ("0080".equals(addr.substring(0, 4)) || "0010".equals(addr.substring(0, 4))) {
                                handler.sendMessage(handler.obtainMessage(20, getString(R.string.param_modify_forbid)));
                                return;
                            }
                        } else if (type == 32) {
                            if ("080F".equals(addr.substring(0, 4)) || "20028".equals(addr.substring(0, 5)) || "20029".equals(addr.substring(0, 5))) {
                                handler.sendMessage(handler.obtainMessage(20, getString(R.string.param_modify_forbid)));
                                return;
                            }
                        }
                        break;
                }
            }
            // Writes go ahead only when Y15Model.isEStop() returns true. Otherwise a dialog asks
            // for the stop to be confirmed.
            if (!Y15Model.isEStop()) {
                handler.sendMessage(handler.obtainMessage(20, getString(R.string.estop_confirm)));
                return;
            }
            if (Y15Model.isSW1()) {
                if (type == 32) {
                    // On type 32, values longer than one byte go through
                    // ConvertModel.convertBig2Little before being framed.
                    if (valueNew.length() > 2) {
                        valueNew = ConvertModel.convertBig2Little(valueNew);
                    }
                }
                switch (tempLength) {
                    case 6:
                        // The frame is header + address + value. A 6-digit address gets "00" in
                        // front so the frame is the same size as with an 8-digit address. For
                        // example, byte width "8000"+"00"+"8004A0"+"05" is 14 hex digits = 7 bytes
                        // = LengthW, and long width makes 20 digits = 10 bytes.
                        Y15RW.writeAddr(Y15INFO.ModeEE.AddrW, LengthW, OrderW + "00" + addr + valueNew);
                        break;
                    case 8:
                        Y15RW.writeAddr(Y15INFO.ModeEE.AddrW, LengthW, OrderW + addr + valueNew);
                        break;
                }
                // Waits one second after the write, then reads 4 bytes back. The stored new value
                // is the first LengthR bytes of that reply.
                Thread.sleep(1000);
                BData = Y15RW.readAddr(Long.parseLong(addr, 16), 4);
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("mfg", mfg_no);
                    cv.put("chip", "mpu");
                    cv.put("ad", addr);
                    cv.put("old_value", valueOld);
                    // The saved record holds the value shown before the write, the value read back
                    // and the value requested. A failure to save only shows a toast; the read-back
                    // is still shown through code 1.
                    cv.put("new_value", BData.substring(6, LengthR * 2 + 6));
                    cv.put("modify_value", valueNew);
                    cv.put("tag", "M1");
                    ParamModel.saveParamModify(mContext, cv);
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(9, e.toString()));
                }
                handler.sendMessage(handler.obtainMessage(1, BData));
            } else {
                handler.sendMessage(handler.obtainMessage(20, getString(R.string.dip_sw1_on)));
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(9, e.toString()));
        } finally {
            isStop = false;
        }
    }

    private synchronized void read_data() {
        try {
            String addr = et_address.getText().toString().toUpperCase();
            if (addr.length() == 6 || addr.length() == 8) {
                // Reads LengthR bytes. Addresses of other lengths are skipped without any message.
                BData = Y15RW.readAddr(Long.parseLong(addr, 16), LengthR);
                handler.sendMessage(handler.obtainMessage(0, BData));
            }
        } catch (Exception error) {
            handler.sendMessage(handler.obtainMessage(9, error.toString()));
        }
    }

    private synchronized void nread_data() {
        try {
            // Reads twice the width and sends code 1, which shows BData and clears the new-value
            // field. There is no length check here. A non-hex address makes Long.parseLong throw,
            // which shows a toast.
            BData = Y15RW.readAddr(Long.parseLong(et_address.getText().toString().toUpperCase(), 16), LengthR * 2);
            handler.sendMessage(handler.obtainMessage(1, BData));
        } catch (Exception error) {
            handler.sendMessage(handler.obtainMessage(9, error.toString()));
        }
    }

    private synchronized void read_sumdata() {
        try {
            String temp = et_address.getText().toString();
            if (!TextUtils.isEmpty(temp)) {
                // This is the reverse of read_sumdata: the address goes down by LengthR and keeps
                // its 6 or 8 digit width. Text of any other length leaves newaddress as it was,
                // and that value is written back into the field.
                long oldaddress = Long.parseLong(temp, 16) + LengthR;
                if (temp.length() == 8) {
                    newaddress = String.format("%08X", oldaddress);
                } else if (temp.length() == 6) {
                    newaddress = String.format("%06X", oldaddress);
                }
                et_address.setText(newaddress);
                oldData.setText("");
            }
        } catch (Exception err) {
            Message msg = handler.obtainMessage(9, err.toString());
            handler.sendMessage(msg);
        }
    }

    private synchronized void read_subdata() {
        try {
            String temp = et_address.getText().toString();
            if (!TextUtils.isEmpty(temp)) {
                // For example "8004A0" with long width becomes "80049C". An address below LengthR
                // gives a negative long, which formats to more hex digits than the field allows.
                long oldaddress = Long.parseLong(temp, 16) - LengthR;
                if (temp.length() == 8) {
                    newaddress = String.format("%08X", oldaddress);
                } else if (temp.length() == 6) {
                    newaddress = String.format("%06X", oldaddress);
                }
                et_address.setText(newaddress);
                oldData.setText("");
            }
        } catch (Exception err) {
            Message msg = handler.obtainMessage(9, err.toString());
            handler.sendMessage(msg);
        }
    }

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after finish() are dropped, so nothing touches the views of a
            // closing screen.
            if (isFinishing()) return;
            switch (msg.what) {
                case 90:
                    ToastUtils.showShort(mContext, msg);
                    break;
                case 0://接收数据
                    switch (intBaseR) {
                        case 2:
                            oldData.setText(Y12Deal.H2B(msg.obj.toString().substring(6, LengthR * 2)));
                            break;
                        case 10:
                            oldData.setText(Y12Deal.H2D(msg.obj.toString().substring(6, LengthR * 2)));
                            break;
                        case 16:
                            // Shows the data digits that follow the 6-character reply prefix.
                            oldData.setText(Y12Deal.GetString(msg.obj.toString(), 6, LengthR * 2));
                            break;
                    }
                    break;
                case 1://接收数据
                    // Shows the stored BData and not msg.obj, then clears the new value after a
                    // write or a write-mode read.
                    oldData.setText(Y12Deal.GetString(BData, 6, LengthR * 2));
                    newData.setText("");
                    break;
                case 3://修改
                    newD = newData.getText().toString().toUpperCase();
                    while (newD.length() < LengthR * 2) {
                        newD = String.format("0%S", newD);
                    }
                    // Takes a snapshot of the address, the padded new value and the displayed old
                    // value on the main thread, then writes on a new thread so the UI stays
                    // responsive.
                    final String addrArg = msg.obj.toString();
                    final String valueNewArg = newD;
                    final String valueOldArg = oldData.getText().toString().toUpperCase();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                modify(addrArg, valueNewArg, valueOldArg);
                            } catch (Exception e) {
                                handler.sendMessage(handler.obtainMessage(9, e.toString()));
                            }
                        }
                    }).start();
                    break;
                case 20:
                case 11:
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 9:
                    ToastUtils.showLong(mContext, msg);
                    break;
            }
        }
    };

    /**
     * False until prepare reads "00" from the unlock byte. It is never reset here, so the unlock
     * lasts as long as this screen.
     */
    private boolean isChange = false;
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            LogModel.i("YT**MpuRwActivity", "isStop," + isStop);
            // Runs on the Timer thread once a second. When the field holds 6 or 8 characters it
            // reads LengthR bytes and posts code 0, so the shown value follows the controller and
            // the current width.
            String addr = et_address.getText().toString().toUpperCase();
            try {
                if (addr.length() == 6 || addr.length() == 8) {
                    BData = Y15RW.readAddr(Long.parseLong(addr, 16), LengthR);
                    handler.sendMessage(handler.obtainMessage(0, BData));
                }
            } catch (Exception e) {
                // A failed read sets isStop and shows a long toast. The task keeps running on the
                // next tick.
                isStop = true;
                handler.sendMessage(handler.obtainMessage(9, e.toString()));
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops any further runs of the task before the activity is torn
        // down.
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume clears isStop and onPause sets it.
        isStop = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isStop = true;
    }

    /**
     * The result callback only logs the result code and clears isStop.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            LogModel.i("YT**MpuRwActivity", "launcher key1," + result.getResultCode());
            isStop = false;
        }
    });

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // After a confirmed write, Back shows a long reminder. Either way Back closes the
            // screen and consumes the key, so other keys go to the base class.
            if (isTip) {
                ToastUtils.showLong(mContext, handler.obtainMessage(9, "参数调整，请电梯关送电。"));
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
