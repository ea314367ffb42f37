/*
 * Requests a code for a seven-character machine number. A machine number from the launching intent
 * or typed into the field queues a lookup on a background HandlerThread. The lookup loads machine
 * info and the local read_code_data row, then the main thread builds the type list and shows or
 * hides the permission rows from spec1. Pressing apply queues a submit on the same thread, which
 * checks generate_form_id for a matching pending request, sends a JSON request through KeyHttp
 * and, on status 0, stores the returned sn. Fields such as mfg, type, reason, cmtype, cmmodify and
 * cmfunc are written by UI listeners and read by the worker. All feedback returns as message codes
 * on the main-thread handler.
 */
package zaltafen.yt.authkey;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.db.DbModel;
import com.garrilin.local.LocalActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.HintException;
import zaltafen.yt.model.IdModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.CodeCorrectionActivity;
import zaltafen.yt.zaltafen.YTModel;

/**
 * 申请码
 */
public class ApplyActivity extends LocalActivity implements View.OnClickListener{
    //申请
    private Button bt_apply;
    //冲证
    private TextView tv_second;
    //侧窗
    private TextView tv_third;
    /**
     * Handler on the worker thread created in initThread. Message 1 runs refreshByMfg and message
     * 2 runs disposeApply, one at a time in arrival order, so database and network work stays off
     * the main thread.
     */
    private Handler childHandler;
    /**
     * Owns the worker looper; it is started in initThread and quit in onDestroy.
     */
    private HandlerThread handlerThread;
    //类型
    private Spinner sp_type;
    //申请原因
    private Spinner sp_cause;
    //机器号
    private EditText et_mfg;
    //修改权限
    private CheckBox cb_modify;
    //解锁权限
    private CheckBox cb_lock;
    //修改
    private LinearLayout ll_modify;
    //解锁
    private LinearLayout ll_lock;
    //列表
    private LinearLayout ll_type;
    /**
     * Set together with cmlock by selectData from the read_code_data row for the current mfg, or
     * null when no row exists.
     */
    String mpuver;
    //解锁状态
    String cmlock;
    // 类型
    private String type;
    // 原因
    private String reason;
    //类型列表
    String[] key_type;
    //原因列表
    String[] key_cause;
    //小组
    private String group;
    // 工号
    private String employee_no;
    // 类型
    private String cmtype;
    // 修改权限
    private String cmmodify;
    //解锁权限
    private String cmfunc;
    // 原因
    private String apply_reason;
    //机器号
    private String mfg;
    //是否解锁
    private boolean isLock;
    //防快速点击
    private long mLastClickTime=0;

    /**
     * The order matters: views must exist before listeners are attached, and childHandler must
     * exist before initData, which may queue a lookup for a machine number passed in the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply);
        initViews();
        initThread();
        initListeners();
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The group decides which types SYI machines may choose in refreshByMfg, and the employee
        // number is sent as empl in both request bodies.
        SharedUser sharedUser = new SharedUser(mContext);
        group = sharedUser.getGroup();
        employee_no= sharedUser.getUser();

        //冲证原因
        key_cause = new String[] {getString(R.string.reason_1),getString(R.string.reason_2),getString(R.string.reason_3),getString(R.string.reason_4),getString(R.string.reason_5)};
        // The default matches the spinner's first entry, so reason is set even before any
        // selection event.
        reason = key_cause[0];

        //默认不可修改
        cmfunc = "N";
        cmmodify = "N";

        et_mfg.setHint(String.format(getString(R.string.please_input), getString(R.string.mfg)));
        //申请原因
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(ApplyActivity.this,R.layout.list_item_sp1,R.id.tv_key, key_cause);
        sp_cause.setAdapter(adapter2);
        sp_cause.setSelection(0, true);

        // Only an extra of exactly seven characters fills the field and queues a lookup; a value
        // of length 6, for example, leaves the field empty. The field's text watcher is already
        // attached, so setText can queue a lookup of its own as well.
        mfg = getIntent().getStringExtra("mfg");
        if(mfg != null && mfg.length() == 7) {
            et_mfg.setText(mfg);
            childHandler.sendMessage(childHandler.obtainMessage(1));
        }
    }

    /**
     * Quitting the looper stops the worker thread and drops any lookup or submit still waiting in
     * its queue.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * Creates the single background thread that does all database and network work for this
     * screen; jobs posted to it run strictly one after another.
     */
    private void initThread() {
        handlerThread = new HandlerThread( "thread" );
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 1:
                            refreshByMfg(mfg);
                            break;
                        case 2:
                            disposeApply();
                            break;
                    }
                } catch (Exception e) {
                    // A failure in the lookup or the submit is logged and shown as a long toast
                    // through message 90 on the main thread.
                    LogModel.printEx("YT**ApplyActivity",e);
                    handler.sendMessage(handler.obtainMessage(90,e.toString()));
                }
                // Returning false passes the message on to the handler's own handleMessage, which
                // adds nothing here.
                return false;
            }
        });
    }

    /**
     * Static, so it is shared across instances; disposeApply cancels it whenever it is non-null.
     */
    private static ProgressDialog pd;

    /**
     * Main-thread handler through which the worker reports back: 10 shows a wait dialog, 80 an
     * alert, 81 an alert that can lead to CodeCorrectionActivity, 90 a toast, and 1 the outcome of
     * a request.
     */
    final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Results that arrive after the screen has started finishing are dropped, so no dialog
            // or toast is raised for a closing activity.
            if (isFinishing()){
                return;
            }
            switch (msg.what) {
                case 10:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                // Used for validation errors, failed requests and errors in the type setup;
                // confirming only closes the alert.
                case 80:
                    hideProgressDialog();
                    CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg),
                            getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                }

                                @Override
                                public void clickNegative() {

                                }
                            });
                    break;
                // Sent when the lock box is tapped while isLock is false; confirming opens
                // CodeCorrectionActivity.
                case 81:
                    hideProgressDialog();
                    CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg),
                            getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                    startActivity(new Intent(mContext, CodeCorrectionActivity.class));
                                }

                                @Override
                                public void clickNegative() {

                                }
                            });
                    break;
                // Carries error text from the worker, initViews and the text watcher, as well as
                // the tag value from each machine lookup.
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
                // Sent by apply and applySYI both for a successful request and for one already
                // pending locally.
                case 1:
                    hideProgressDialog();
                    try {
                        // The function list is read again here, so the acquire button follows the
                        // current list rather than the one read in initViews.
                        List<String> list= FunctionModel.selectItem3(ApplyActivity.this, null);
                        // With B_3_2 in the list, the dialog offers a switch to AcquireActivity
                        // for the same mfg, records that choice and closes this screen; without
                        // it, the dialog has only a confirm button.
                        if (list.contains("B_3_2")){
                            CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg),
                                    getString(R.string.acquire),
                                    getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                                        @Override
                                        public void clickPositive() {
                                            RecordLog.record(mContext,new RecordLog("ApplyA",getString(R.string.acquire)+"-d",mfg));
                                            Intent intent1 = new Intent(ApplyActivity.this, AcquireActivity.class);
                                            intent1.putExtra("mfg",mfg);
                                            startActivity(intent1);
                                            finish();
                                        }

                                        @Override
                                        public void clickNegative() {

                                        }
                                    });
                        }else {
                            CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg),
                                    getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                                        @Override
                                        public void clickPositive() {
                                        }

                                        @Override
                                        public void clickNegative() {

                                        }
                                    });

                        }
                    }catch (Exception e) {
                        // A failure while reading the function list becomes a toast, and no
                        // outcome dialog is shown.
                        LogModel.printEx("YT**ApplyActivity",e);
                        handler.sendMessage(handler.obtainMessage(90,e.toString()));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Finds the views and shows the ll_b and ll_c rows only when the function list contains B_3_2
     * and B_3_3 respectively. ll_type stays hidden until refreshByMfg fills the type spinner.
     */
    private void initViews() {
        //申请
        bt_apply = (Button) findViewById(R.id.bt_apply);
        //类型
        sp_type =(Spinner) findViewById(R.id.sp_type);
        sp_cause = (Spinner) findViewById(R.id.sp_cause);
        //机器号
        et_mfg = (EditText) findViewById(R.id.et_mfg);
        //修改权限
        cb_modify =(CheckBox) findViewById(R.id.cb_modify);
        cb_lock = (CheckBox) findViewById(R.id.cb_lock);
        ll_modify =(LinearLayout) findViewById(R.id.ll_modify);
        ll_lock =(LinearLayout) findViewById(R.id.ll_lock);

        tv_second = (TextView) findViewById(R.id.tv_second);
        tv_third = (TextView) findViewById(R.id.tv_third);
        ll_type =(LinearLayout) findViewById(R.id.ll_type);
        ll_type.setVisibility(View.GONE);

        LinearLayout ll_b = (LinearLayout)findViewById(R.id.ll_b);
        try {
            List<String> list=FunctionModel.selectItem3(ApplyActivity.this,null);
            if (list.contains("B_3_2")){
                ll_b.setVisibility(View.VISIBLE);
            }
            LinearLayout ll_c = (LinearLayout)findViewById(R.id.ll_c);
            if (list.contains("B_3_3")){
                ll_c.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            LogModel.printEx("YT**ApplyActivity",e);
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }
    }

    /**
     * Connects the two navigation links and the apply button to onClick. The listeners also keep
     * type, reason, cmtype, cmmodify and cmfunc in step with the inputs, because the worker reads
     * those fields when submitting.
     */
    private void initListeners() {
        tv_second.setOnClickListener(this);
        tv_third.setOnClickListener(this);

        bt_apply.setOnClickListener(this);

        et_mfg.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Each edit that leaves seven characters after trimming stores the upper-cased
                    // text and queues a lookup, so typing the seventh character triggers it.
                    // disposeApply later re-reads and trims the field itself.
                    if(s.toString().trim().length() == 7) {
                        mfg = s.toString().toUpperCase();
                        childHandler.sendMessage(childHandler.obtainMessage(1));
                    }
                }catch (Exception e){
                    handler.sendMessage(handler.obtainMessage(90,e.toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //类型选择框
        sp_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                try {
                    // key_type is filled by the refresh runnable before the spinner gets its
                    // adapter; a failure here is only logged.
                    type = key_type[position];

                    // Type F shows the modify row and leaves cmmodify to the check box. G forces
                    // cmmodify to Y, while H and C force it to N, and all three hide the row.
                    if (type.equals(getString(R.string.type_f))){
                        cmtype="F";
                        ll_modify.setVisibility(View.VISIBLE);
                    }
                    else if (type.equals(getString(R.string.type_g))){
                        cmtype="G";
                        cmmodify="Y";
                        ll_modify.setVisibility(View.GONE);
                    }
                    else if (type.equals(getString(R.string.type_h))){
                        cmtype="H";
                        cmmodify="N";
                        ll_modify.setVisibility(View.GONE);
                    }
                    else if (type.equals(getString(R.string.type_c))){
                        cmtype="C";
                        cmmodify="N";
                        ll_modify.setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    LogModel.printEx("YT**ApplyActivity",e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        sp_cause.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                try {
                    // Keeps reason as the displayed text; apply and applySYI turn it into a code
                    // from 1 to 5.
                    reason = key_cause[position];
                }catch (Exception e){
                    LogModel.printEx("YT**ApplyActivity",e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
                LogModel.i("YT**ApplyActivity","cause00");
            }
        });
        //自由修改权限
        cb_modify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The resulting Y or N is sent as cmmodify and is also matched in apply's
                // duplicate check.
                if (isChecked){
                    cmmodify ="Y";
                }else {
                    cmmodify ="N";
                }
            }
        });
        //主板解锁权限
        cb_lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Drives cmfunc the same way. refreshByMfg also sets this box from cmlock, which
                // runs this listener whenever the checked state actually changes.
                if (isChecked){
                    cmfunc ="Y";
                }else {
                    cmfunc ="N";
                }
            }
        });

        // Tapping the lock box while isLock is false shows the to_revise alert, whose confirm
        // leads to CodeCorrectionActivity. The tap still toggles the box, so cmfunc follows it.
        cb_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isLock){
                    handler.sendMessage(handler.obtainMessage(81,getString(R.string.to_revise)));
                }
            }
        });
    }

    /**
     * Runs on the worker. It registers mfg with the application, loads machine info (tag, auth,
     * spec1), passes machines without auth to IdModel and reads cmlock from the local table. It
     * then hands view setup to the main thread. selectData must finish before the posted runnable
     * runs, because the runnable reads cmlock.
     */
    private void refreshByMfg(String mfg) throws Exception {
        LogModel.i("YT**ApplyActivity","mfg,"+ mfg);
        MyApplication.getInstance().setMfg_no(mfg);
        Bundle bundle = FunctionModel.selectMfgInfo(this);
        handler.sendMessage(handler.obtainMessage(90,"tag:"+bundle.getString("tag")));

        new SharedUser(mContext).getGroup();
        // When auth is false, IdModel.disposeControl is called with the mfg. An exception from it
        // ends the refresh and reaches the toast of message 90.
        if (!bundle.getBoolean("auth")){
            Bundle b=new Bundle();
            b.putString("mfg",mfg);
            IdModel.disposeControl(mContext,b);
        }

        selectData(mfg);
        // Spinner, check box and visibility changes must run on the main thread, so they are
        // posted through the main handler; bundle is captured for use there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String spec1 = bundle.getString("spec1");
                    // A missing spec1, or any spec1 other than SYI, ENT or Y15, becomes an alert
                    // through message 80, and the type list is left as it was.
                    if (spec1 == null || spec1.isEmpty()){
                        throw new Exception(getString(R.string.el_type_error)+ "--" + spec1);
                    }
                    if (spec1.equals("SYI")) {
                        // For SYI, groups 1 and 11 may choose only type_c, while every other group
                        // gets type_h and type_c. A null group throws in this switch and also ends
                        // in message 80.
                        switch (group) {
                            case "1":
                            case "11":
                                key_type = new String[]{getString(R.string.type_c)};
                                break;
                            default:
                                key_type = new String[]{getString(R.string.type_h), getString(R.string.type_c)};
                        }
                        ll_lock.setVisibility(View.GONE);
                        ll_modify.setVisibility(View.GONE);
                    }else if (spec1.equals("ENT")||spec1.equals("Y15")){
                        key_type = new String[] {getString(R.string.type_f)};
                        ll_modify.setVisibility(View.VISIBLE);
                        // Only a cmlock of 81 sets isLock and checks the lock box, which sets
                        // cmfunc to Y through its listener. Null, empty or any other value clears
                        // both; with no local row, cmlock is null.
                        if(TextUtils.isEmpty(cmlock)){
                            isLock=false;
                            cb_lock.setChecked(false);
                        }else if(cmlock.equals("81")){
                            isLock=true;
                            cb_lock.setChecked(true);
                        }else {
                            isLock=false;
                            cb_lock.setChecked(false);
                        }
                        // Unchecking the modify box sends cmmodify back to N through its listener
                        // when it was checked.
                        cb_modify.setChecked(false);
                        // ENT hides the lock row, while Y15 shows it.
                        if (spec1.equals("ENT")){
                            ll_lock.setVisibility(View.GONE);
                        }else {
                            ll_lock.setVisibility(View.VISIBLE);
                        }
                    }else {
                        throw new Exception(getString(R.string.not_supported)+ "--" + spec1);
                    }
                    // With a single choice there is nothing to pick, so the spinner is disabled;
                    // the two-entry SYI list stays enabled.
                    if(key_type.length == 1) {
                        sp_type.setEnabled(false);
                    } else {
                        sp_type.setEnabled(true);
                    }
                    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(ApplyActivity.this, R.layout.list_item_sp1, R.id.tv_key, key_type);
                    sp_type.setAdapter(adapter1);
                    ll_type.setVisibility(View.VISIBLE);
                    // type is also set directly, so it holds the first entry even if no selection
                    // event arrives for position 0.
                    sp_type.setSelection(0, true);
                    type = key_type[0];
                } catch (Exception ex) {
                    handler.sendMessage(handler.obtainMessage(80, ex.toString()));
                }
            }
        });
    }

    /**
     * Reads the first read_code_data row for mfg from the YTDBHelper database. With no row, mpuver
     * and cmlock are reset to null, so values from an earlier machine do not carry over. The
     * cursor and connection are closed in finally on every path.
     */
    private void selectData(String mfg) {
        SQLiteDatabase sql = YTDBHelper.getDBHelper(this).openLink();
        Cursor cr = null;
        try {
            String sel = "select * from read_code_data where mfg =? ";
            cr =sql.rawQuery(sel, new String[]{mfg});
            if(cr.moveToNext()) {
                mpuver = cr.getString(cr.getColumnIndex("mpuver"));
                cmlock=cr.getString(cr.getColumnIndex("cmlock"));
            } else {
                mpuver = null;
                cmlock=null;
            }
        }finally {
            if(cr != null) cr.close();
            YTDBHelper.getDBHelper(this).closeLink();
        }
    }

    /**
     * 点击事件
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Hides the keyboard on every click. The apply button only queues message 2, so validation
        // and network work happen on the worker.
        SoftKeyboardUtils.hideSoftKeyboard(this);
        switch (v.getId()) {
            case R.id.bt_apply:
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            //输入方式
            case R.id.tv_second:
                // Both links log the choice with the link text, pass the current mfg (possibly
                // still null if none was entered) to the other screen and close this one.
                RecordLog.record(mContext,new RecordLog("ApplyA",tv_second.getText().toString()+"-c",mfg));
                Intent intent1 = new Intent(ApplyActivity.this, AcquireActivity.class);
                LogModel.i("YT**ApplyActivity","mfg:"+mfg);
                intent1.putExtra("mfg",mfg);
                startActivity(intent1);
                finish();
                break;
            //输入方式
            case R.id.tv_third:
                RecordLog.record(mContext,new RecordLog("ApplyA",tv_third.getText().toString()+"-c",mfg));
                Intent intent2 = new Intent(ApplyActivity.this, InputActivity.class);
                LogModel.i("YT**ApplyActivity","mfg:"+mfg);
                intent2.putExtra("mfg",mfg);
                startActivity(intent2);
                finish();
                break;
        }
    }

    /**
     * 提交申请
     */
    private void disposeApply() {
        // Runs on the worker for each apply click. It ignores clicks within a second of the last
        // handled one, validates the machine number, repeats the machine lookup and dispatches on
        // spec1 to apply or applySYI. Errors become an alert through message 80.
        long nowTime = System.currentTimeMillis();
        //快速操作取消
        if ((nowTime - mLastClickTime) < 1000){
            // This return comes before the try, so the finally does not run and ignored clicks
            // leave mLastClickTime unchanged. Example: with clicks handled at 10000, 10600 and
            // 11200 ms, the 600 ms gap is ignored and the 1200 ms gap goes through. The time is
            // taken when the worker handles the message.
            return;
        }
        handler.sendMessage(handler.obtainMessage(10));
        try {
            // The field is read again and trimmed here, so the submitted value does not depend on
            // what the text watcher stored.
            mfg = et_mfg.getText().toString().toUpperCase().trim();
            if (TextUtils.isEmpty(mfg)) {
                throw new HintException(String.format(getString(R.string.please_input), getString(R.string.mfg)));
            }
            // Only exactly seven characters pass; an empty field or six characters both show the
            // same please_input prompt.
            if (mfg.length() != 7) {
                throw new HintException(String.format(getString(R.string.please_input), getString(R.string.mfg)));
            }

            RecordLog.record(mContext,new RecordLog("ApplyA",bt_apply.getText().toString(),mfg));

            MyApplication.getInstance().setMfg_no(mfg);
            // The lookup is repeated instead of reusing refreshByMfg's result, so the request
            // follows the spec1 of the machine number currently in the field.
            Bundle bundle = FunctionModel.selectMfgInfo(this);
            handler.sendMessage(handler.obtainMessage(90,"tag:"+bundle.getString("tag")));

            new SharedUser(mContext).getGroup();
            if (!bundle.getBoolean("auth")){
                Bundle b=new Bundle();
                b.putString("mfg",mfg);
                IdModel.disposeControl(mContext,b);
            }

            String spec1 = bundle.getString("spec1");
            if (spec1 == null || spec1.isEmpty()){
                throw new Exception(getString(R.string.el_type_error)+ "--" + spec1);
            }
            if (spec1.equals("ENT")||spec1.equals("Y15")){
                apply();
            }else if(spec1.equals("SYI")){
                applySYI();
            }else {
                throw new Exception(getString(R.string.not_supported)+ "--" + spec1);
            }
        }catch (HintException ex){
            // A HintException carries text meant for the user and shows its message alone; any
            // other exception shows its toString, which includes the class name.
            handler.sendMessage(handler.obtainMessage(80,ex.getMessage()));
        }catch (Exception ex){
            handler.sendMessage(handler.obtainMessage(80,ex.toString()));
        }finally {
            // When pd is set, it is cancelled on every outcome, including the duplicate and
            // success cases that also send message 1.
            if(pd != null) {
                pd.cancel();
            }
            mLastClickTime = nowTime;
        }
    }

    /**
     * Sends an ENT or Y15 request from the worker. The reason is mapped to a code from 1 to 5 in
     * key_cause order; if it matches none, apply_reason keeps its previous value. type is mapped
     * to a one-letter cmtype. If an identical pending request is stored locally, nothing is sent.
     * Otherwise JSON is posted through KeyHttp.apply, and on status 0 the machine's rows are
     * replaced by one holding the returned sn.
     */
    public void apply() throws Exception {
        // 原因
        if (reason.equals(getString(R.string.reason_1))){
            apply_reason ="1";
        }else if (reason.equals(getString(R.string.reason_2))){
            apply_reason ="2";
        }else if (reason.equals(getString(R.string.reason_3))){
            apply_reason ="3";
        }else if (reason.equals(getString(R.string.reason_4))){
            apply_reason ="4";
        }else if (reason.equals(getString(R.string.reason_5))){
            apply_reason ="5";
        }

        // cmtype is derived again from type here, so it matches the displayed choice even if the
        // spinner listener did not run. This mapping also covers type_m, which the lists built in
        // refreshByMfg do not offer.
        if (type.equals(getString(R.string.type_f))){
            cmtype="F";
        }
        else if (type.equals(getString(R.string.type_h))){
            cmtype="H";
        }
        else if (type.equals(getString(R.string.type_g))){
            cmtype="G";
        }
        else if (type.equals(getString(R.string.type_c))){
            cmtype="C";
        }
        else if (type.equals(getString(R.string.type_m))){
            cmtype="M";
        }

        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
        Cursor cr = null;
        try {
            try {
                // A pending row has flag 0, and a repeat is one whose cmtype, cmmodify, cmfunc and
                // apply_reason all match. The early return still closes the connection in the
                // outer finally.
                String sel = "select * from generate_form_id where mfg =? and flag =?" +
                        "and cmtype =? and cmmodify =? and cmfunc =? and apply_reason =? ";
                cr = dnDb.rawQuery(sel, new String[]{mfg, "0", cmtype, cmmodify, cmfunc, apply_reason});
                if(cr.getCount() > 0) {
                    String temp = String.format(getString(R.string.apply_repetition),type);
                    handler.sendMessage(handler.obtainMessage(1,temp));
                    return;
                }
            } finally {
                if(cr != null) cr.close();
            }

            // The network is checked only after the local duplicate test, so a repeat is reported
            // even when offline.
            if (!YTModel.isNetWorkConnected(this)) {
                throw new HintException(getString(R.string.network_confirm));
            }

            // The request body is serialized to a single JSON object, with cmmodify and cmfunc as
            // Y or N and the reason as its numeric code.
            Map<String,String> map=new HashMap<>();
            map.put("empl", employee_no);
            map.put("form_id","cms_moblie");
            map.put("mfg",mfg);
            //冲证类型
            map.put("cmtype", cmtype);
            //自由修改
            map.put("cmmodify", cmmodify);
            //主板解锁
            map.put("cmfunc", cmfunc);
            //原因
            map.put("apply_reson", apply_reason);

            String data = JSON.toJSONString(map);
            LogModel.i("YT**ApplyActivity","data,"+ data);

            //申请
            String mess=KeyHttp.apply(mContext,data);
            // A null reply and a non-0 status both show a failure alert with message 80. A reply
            // that is not JSON raises a HintException with the service_data_erro text.
            if(mess != null) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSON.parseObject(mess);
                }catch (Exception ex) {
                    LogModel.printEx("YT**ApplyActivity",ex);
                    throw new HintException(getString(R.string.service_data_erro) + " ( json )");
                }
                String status = jsonObject.getString("status");
                String message = jsonObject.getString("message");
                // A reply without status makes this comparison throw, and disposeApply turns that
                // into an alert.
                if (status.equals("0")){
                    String data1 = jsonObject.getString("data");
                    JSONObject jsonObject1 = JSON.parseObject(data1);
                    String sn = jsonObject1.getString("sn");
                    // Every earlier row for the mfg is deleted before the new one is inserted,
                    // leaving one pending row per machine.
                    String sel = "delete from generate_form_id where mfg =? ";
                    dnDb.execSQL(sel, new String[]{mfg});
                    //申请关键字表
                    ContentValues cv = new ContentValues();
                    cv.put("mfg", mfg);
                    cv.put("flag", "0");
                    cv.put("cmtype", cmtype);
                    cv.put("cmmodify", cmmodify);
                    cv.put("cmfunc", cmfunc);
                    cv.put("apply_reason", apply_reason);
                    cv.put("sn",sn);
                    dnDb.insert("generate_form_id", null, cv);
                    String temp = getString(R.string.apply)+getString(R.string.successful);
                    handler.sendMessage(handler.obtainMessage(1,temp));
                }else {
                    String temp = getString(R.string.apply)+getString(R.string.failed);
                    handler.sendMessage(handler.obtainMessage(80,temp+" ("+status+")"+getString(R.string.enter)+message));
                }
            }else {
                String temp = getString(R.string.apply)+getString(R.string.failed);
                handler.sendMessage(handler.obtainMessage(80,temp+getString(R.string.enter)+getString(R.string.service_data_null)));
            }
        } finally {
            // Closes the MyDBHelper connection on every path, including the duplicate return and
            // thrown errors.
            MyDBHelper.getDBHelper(this).closeLink();
        }
    }

    /**
     * The SYI variant of apply. Its duplicate test matches only mfg, the pending flag and cmtype.
     * The body carries spec SYI instead of the permission flags and reason, and it is sent through
     * KeyHttp.applySyi. apply_reason is still derived but is used in neither the test nor the
     * body.
     */
    public void applySYI() throws Exception {
        // 原因
        if (reason.equals(getString(R.string.reason_1))){
            apply_reason ="1";
        }else if (reason.equals(getString(R.string.reason_2))){
            apply_reason ="2";
        }else if (reason.equals(getString(R.string.reason_3))){
            apply_reason ="3";
        }else if (reason.equals(getString(R.string.reason_4))){
            apply_reason ="4";
        }else if (reason.equals(getString(R.string.reason_5))){
            apply_reason ="5";
        }

        // There is no type_m branch here, and the SYI lists offer only type_h and type_c.
        if (type.equals(getString(R.string.type_f))){
            cmtype="F";
        }
        else if (type.equals(getString(R.string.type_h))){
            cmtype="H";
        }
        else if (type.equals(getString(R.string.type_g))){
            cmtype="G";
        }
        else if (type.equals(getString(R.string.type_c))){
            cmtype="C";
        }

        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
        Cursor cr = null;
        try {
            try {
                // Any pending row of the same type counts as a repeat, whatever its permission
                // flags or reason.
                String sel = "select * from generate_form_id where mfg =? and flag =?" +
                        "and cmtype =? ";
                cr = dnDb.rawQuery(sel, new String[]{mfg, "0", cmtype});
                if(cr.getCount() > 0) {
                    String temp = String.format(getString(R.string.apply_repetition),type);
                    handler.sendMessage(handler.obtainMessage(1,temp));
                    return;
                }
            } finally {
                if(cr != null) cr.close();
            }

            if (!YTModel.isNetWorkConnected(this)) {
                throw new HintException(getString(R.string.network_confirm));
            }

            // Only type, employee, machine number and the fixed spec SYI are sent.
            Map<String,String> map=new HashMap<>();
            map.put("cmtype", cmtype);
            map.put("empl", employee_no);
            map.put("mfg",mfg);
            map.put("spec","SYI");

            String data = JSON.toJSONString(map);

            //申请
            String mess=KeyHttp.applySyi(mContext,data);
            if(mess != null) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSON.parseObject(mess);
                }catch (Exception ex) {
                    LogModel.printEx("YT**ApplyActivity",ex);
                    throw new HintException(getString(R.string.service_data_erro) + " ( json )");
                }
                String status = jsonObject.getString("status");
                String message = jsonObject.getString("message");
                if (status.equals("0")){
                    String data1 = jsonObject.getString("data");
                    JSONObject jsonObject1 = JSON.parseObject(data1);
                    String sn = jsonObject1.getString("sn");
                    // As in apply, the machine's old rows are removed first; the new row stores
                    // only mfg, flag, cmtype and sn.
                    String sel = "delete from generate_form_id where mfg =? ";
                    dnDb.execSQL(sel, new String[]{mfg});
                    //申请关键字表
                    ContentValues cv = new ContentValues();
                    cv.put("mfg", mfg);
                    cv.put("flag", "0");
                    cv.put("cmtype", cmtype);
                    cv.put("sn",sn);
                    dnDb.insert("generate_form_id", null, cv);
                    // Runs only after a successful insert, before the success message is sent.
                    DbModel.saveMyDBHelper(mContext);
                    String temp = getString(R.string.apply)+getString(R.string.successful);
                    handler.sendMessage(handler.obtainMessage(1,temp));
                }else {
                    String temp = getString(R.string.apply)+getString(R.string.failed);
                    handler.sendMessage(handler.obtainMessage(80,temp+" ("+status+")"+getString(R.string.enter)+message));
                }
            }else {
                String temp = getString(R.string.apply)+getString(R.string.failed);
                handler.sendMessage(handler.obtainMessage(80,temp+getString(R.string.enter)+getString(R.string.service_data_null)));
            }
        } finally {
            // Closes the connection on every path, including the duplicate return.
            MyDBHelper.getDBHelper(this).closeLink();
        }
    }
}
