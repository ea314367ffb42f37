/*
 * Runs the screen that requests a code from the server for a 7-character mfg value and stores the
 * answer in local tables. Typing a 7-character mfg posts message 0 to a background HandlerThread,
 * which looks up the matching sn in generate_form_id and shows it in et_form. The acquire button
 * posts message 1, and disposeAcquire then checks both inputs and picks a request path from the
 * mfg's spec1. Each path sends JSON through KeyHttp, parses the reply, writes generate_code_data
 * or generate_code_syi and, on the first path, a flag in generate_form_id. Results go to the
 * main-thread handler by message code. The fields mfg and sn are written on both the main and the
 * background thread.
 */
package zaltafen.yt.authkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrilin.local.LocalActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.HintException;
import zaltafen.yt.model.IdModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.CodeCorrectionActivity;
import zaltafen.yt.zaltafen.YTModel;

/**
 * The switch in onClick uses R.id values as case labels, which is what the suppressed lint check
 * reports.
 */
@SuppressLint("NonConstantResourceId")
public class AcquireActivity extends LocalActivity implements View.OnClickListener {
    /**
     * Upper-cased 7-character value. It is set from the launching intent, from the text watcher
     * and again in disposeAcquire, and the background methods read it when they build requests and
     * SQL arguments.
     */
    private String mfg;
    private Button bt_manual;
    private Button bt_acquire;
    private EditText et_form;
    private EditText et_mfg;
    private String group;
    /**
     * Comes from SharedUser in initData and is sent as "empl" in both request bodies.
     */
    private String employee_no;
    private TextView tv_first;
    private TextView tv_third;
    /**
     * Background looper thread. It is started in initThread and quit in onDestroy.
     */
    private HandlerThread handlerThread;
    /**
     * Runs on handlerThread and handles one message at a time, so a form-id lookup (0) and an
     * acquire (1) never overlap.
     */
    private Handler childHandler;
    /**
     * Twelve-character form id. getFormID fills it from the database and disposeAcquire reads it
     * back from et_form; it is sent as "sn" and used in upApplyFlag's WHERE clause.
     */
    private String sn;// 工单ID
    private static ProgressDialog pd;  //----------加载动画
    /**
     * disposeAcquire drops a request that starts within 1000 ms of the previous one's start time.
     * Example: one starts at t=5000 and stores 5000; a tap at 5600 is ignored, and one at 6100
     * runs.
     */
    private long mLastClickTime = 0;  //记录上一次button的时间  防止多次点击
    /**
     * Main-thread receiver for the background work. Code 1 means success, 10 shows the progress
     * dialog, 80 shows a message dialog, 81 shows a failure that leads to code correction, and 90
     * shows a toast.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips every message once the activity is finishing, so no dialog or toast is raised
            // on a closing screen.
            if (isFinishing())
                return;
            switch (msg.what) {
                case 1: // 申请成功
                    hideProgressDialog();
                    try {
                        List<String> list = FunctionModel.selectItem3(AcquireActivity.this, null);
                        // B_3_3 is the same function id that makes ll_c visible in initViews.
                        // Users who have it get a choice to go straight to InputActivity with the
                        // current mfg.
                        if (list.contains("B_3_3")) {
                            CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.input), getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                    RecordLog.record(mContext, new RecordLog("AcquireA", getString(R.string.input) + "-d", mfg));
                                    Intent intent1 = new Intent(AcquireActivity.this, InputActivity.class);
                                    intent1.putExtra("mfg", mfg);
                                    startActivity(intent1);
                                    finish();
                                }

                                @Override
                                public void clickNegative() {
                                }
                            });
                        } else {
                            CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                }

                                @Override
                                public void clickNegative() {
                                }
                            });
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**AcquireActivity", e);
                        // A failure while building the dialog is turned into a code-90 toast on
                        // this same handler.
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                    break;
                case 10: // 显示加载框
                    // Posted by disposeAcquire from the background thread, because the dialog must
                    // be shown from the main thread.
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 80: // 弹窗提示
                    hideProgressDialog();
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 81: // 失败，跳转码更正
                    // Only parserData sends 81, for statuses -301 to -306. Confirming opens
                    // CodeCorrectionActivity without closing this screen.
                    hideProgressDialog();
                    CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            startActivity(new Intent(AcquireActivity.this, CodeCorrectionActivity.class));
                        }

                        @Override
                        public void clickNegative() {
                        }
                    });
                    break;
                case 90: // 提示
                    Toast.makeText(mContext, YTModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acquire);
        // The order of these calls matters. initData may call et_mfg.setText, which fires the
        // watcher, and the watcher posts to childHandler, so the thread and the listener must
        // exist before initData runs.
        initViews();
        initThread();
        initListeners();
        initData();
    }

    private void initViews() {
        bt_manual = findViewById(R.id.bt_manual);
        bt_manual.setOnClickListener(this);
        bt_acquire = findViewById(R.id.bt_acquire);
        bt_acquire.setOnClickListener(this);
        et_form = findViewById(R.id.et_form);
        et_mfg = findViewById(R.id.et_mfg);
        tv_first = findViewById(R.id.tv_first);
        tv_first.setOnClickListener(this);
        tv_third = findViewById(R.id.tv_third);
        tv_third.setOnClickListener(this);
        LinearLayout ll_a = findViewById(R.id.ll_a);
        // ll_a and ll_c become visible only when the function list contains B_3_1 or B_3_3. If the
        // lookup throws, both keep their layout visibility and a toast shows the error.
        try {
            List<String> list = FunctionModel.selectItem3(this, null);
            if (list.contains("B_3_1")) {
                ll_a.setVisibility(View.VISIBLE);
            }

            LinearLayout ll_c = findViewById(R.id.ll_c);
            if (list.contains("B_3_3")) {
                ll_c.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**AcquireActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }


    private void initListeners() {
        et_mfg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit whose trimmed length is exactly 7. Typing the seventh
                // character starts a lookup, while deleting back to 6 keeps the old mfg and sn.
                if (s.toString().trim().length() == 7) {
                    mfg = s.toString().toUpperCase().trim();
                    childHandler.sendMessage(childHandler.obtainMessage(0));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Hides the keyboard before any of the click actions.
        SoftKeyboardUtils.hideSoftKeyboard(this);
        switch (view.getId()) {
            case R.id.bt_acquire:// 申请
                RecordLog.record(mContext, new RecordLog("AcquireA", bt_acquire.getText().toString(), mfg));
                // The request runs on the background thread; repeated taps are filtered there by
                // the 1000 ms check in disposeAcquire.
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_manual:// 手动输入
                RecordLog.record(mContext, new RecordLog("AcquireA", bt_manual.getText().toString(), mfg));
                // Clears the looked-up form id and opens et_form for typing, with focus and the
                // soft keyboard.
                et_form.setText("");
                et_form.setEnabled(true);
                showSoftInputFromWindow(this, et_form);
                break;
            case R.id.tv_first:// 获取码
                RecordLog.record(mContext, new RecordLog("AcquireA", tv_first.getText().toString() + "-c", mfg));
                // Both links pass the current mfg on and finish this screen, so going back does
                // not return here.
                Intent intent1 = new Intent(this, ApplyActivity.class);
                intent1.putExtra("mfg", mfg);
                startActivity(intent1);
                finish();
                break;
            case R.id.tv_third:// 输入码
                RecordLog.record(mContext, new RecordLog("AcquireA", tv_third.getText().toString() + "-c", mfg));
                Intent intent2 = new Intent(this, InputActivity.class);
                intent2.putExtra("mfg", mfg);
                startActivity(intent2);
                finish();
                break;
        }
    }

    private void initData() {
        SharedUser sharedUser = new SharedUser(mContext);
        group = sharedUser.getGroup();
        employee_no = sharedUser.getUser();
        et_mfg.setHint(String.format(getString(R.string.please_input), getString(R.string.mfg)));
        bt_manual.setText(String.format(getString(R.string.manual_input), getString(R.string.form_id)));
        mfg = getIntent().getStringExtra("mfg");
        LogModel.i("YT**AcquireActivity", "mfg," + mfg);
        // Only a 7-character extra is copied into the field. Because setText fires the watcher,
        // the form-id lookup then starts on its own.
        if (mfg != null && mfg.length() == 7) {
            et_mfg.setText(mfg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // Quitting the looper discards any lookup or acquire messages still queued.
            handlerThread.quit();
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        // The thread must be started before getLooper is called for the Handler below.
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            public boolean handleMessage(Message message) {
                try {
                    LogModel.i("YT**AcquireActivity", "what," + message.what);
                    switch (message.what) {
                        case 0:
                            getFormID(mfg);
                            break;
                        case 1:
                            disposeAcquire();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**AcquireActivity", e);
                    // Any exception from either task is shown as a code-90 toast instead of ending
                    // the thread.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets Handler.handleMessage run as well; this plain Handler does
                // nothing there.
                return false;
            }
        });
    }

    /**
     * 显示软键盘并获取焦点
     */
    private void showSoftInputFromWindow(Activity activity, EditText editText) {
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(INPUT_METHOD_SERVICE);
        // Throws AssertionError when the input method service is not available.
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            throw new AssertionError();
        }
    }

    private void getFormID(String mfg) {
        LogModel.i("YT**AcquireActivity", "mfg," + mfg);
        SQLiteDatabase sql = MyDBHelper.getDBHelper(this).openLink();
        Cursor cr1 = null;
        try {
            String sel1 = "select * from generate_form_id where mfg =? ";
            cr1 = sql.rawQuery(sel1, new String[]{mfg});
            // Only the first matching row is used. With no row, sn becomes an empty string, so
            // et_form is cleared rather than keeping an old id.
            if (cr1.moveToNext()) {
                sn = cr1.getString(cr1.getColumnIndex("sn"));
            } else {
                sn = "";
            }
            LogModel.i("YT**AcquireActivity", "sn," + sn);
            // et_form is a view, so the update is posted to the main thread. The cursor and the
            // link are closed in finally even if the query throws.
            handler.post(new Runnable() {
                public void run() {
                    et_form.setText(sn);
                }
            });

        } finally {
            if (cr1 != null) {
                cr1.close();
            }
            MyDBHelper.getDBHelper(this).closeLink();
        }
    }

    // Y15读取码
    public void acquire() throws Exception {
        // HintException is caught in disposeAcquire and shown as a code-80 dialog; no request is
        // sent.
        if (!YTModel.isNetWorkConnected(this)) {
            throw new HintException(getString(R.string.network_confirm));
        }

        Map<String, Object> map = new HashMap<>();
        map.put("sn", sn);
        map.put("form_id", "cms_moblie");
        map.put("mfg", mfg);
        map.put("empl", employee_no);

        SQLiteDatabase sql = YTDBHelper.getDBHelper(this).openLink();
        Cursor cr1 = null;
        try {
            //在这里查询读码文件
            String sel1 = "select * from read_code_data where mfg =? ";
            // With no read_code_data row for mfg, the request goes out without a "data" object.
            cr1 = sql.rawQuery(sel1, new String[]{mfg});
            if (cr1.moveToNext()) {
                String cmcrc = cr1.getString(cr1.getColumnIndex("cmcrc"));
                String cmsort = cr1.getString(cr1.getColumnIndex("cmsort"));
                String cmver = cr1.getString(cr1.getColumnIndex("cmver"));
                String authcrc = cr1.getString(cr1.getColumnIndex("authcrc"));
                String mpuver = cr1.getString(cr1.getColumnIndex("mpuver"));
                //版本过滤-条码开头为MPA或MPB且cmver小于"83"时提示错误
                if (!TextUtils.isEmpty(mpuver)) {
                    // Only an mpuver longer than 3 characters is checked. The cmver test compares
                    // strings, not numbers: with mpuver "MPA12", cmver "82" is rejected with a
                    // toast and no request is sent, while "84" passes.
                    if (mpuver.length() > 3) {
                        String temp = mpuver.substring(0, 3);
                        switch (temp) {
                            case "MPA":
                            case "MPB":
                                LogModel.i("YT**AcquireActivity", "式样：" + cmver.compareTo("83"));
                                if (cmver.compareTo("83") < 0) {
                                    String show = getString(R.string.y15_ver_error);
                                    handler.sendMessage(handler.obtainMessage(90, show));
                                    // Returning from inside try still runs finally, so the cursor
                                    // and the YTDBHelper link are closed.
                                    return;
                                }
                                break;
                        }
                    }
                }
                Map<String, Object> map1 = new HashMap<>();
                map1.put("cmcrc", cmcrc);
                map1.put("cmsort", cmsort);
                map1.put("cmver", cmver);
                map1.put("authcrc", authcrc);
                map1.put("mpuver", mpuver);
                JSONObject data = new JSONObject(map1);
                map.put("data", data);
            }
        } catch (Exception e) {
            // An error while reading local data is only shown as a toast. The method then goes on
            // and sends the request with whatever the map already holds.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            if (cr1 != null) {
                cr1.close();
            }
            YTDBHelper.getDBHelper(this).closeLink();
        }
        String postData = JSON.toJSONString(map);
        String getData = KeyHttp.generate(mContext, postData);
        LogModel.i("YT**AcquireActivity", "getData," + getData);
        // A null reply is reported as a code-80 dialog; any other reply goes to parserData.
        if (getData != null) {
            parserData(getData);
        } else {
            String temp = getString(R.string.acquire) + getString(R.string.failed);
            handler.sendMessage(handler.obtainMessage(80, temp + "\n" + getString(R.string.service_data_null)));
        }
    }

    //申请SYI
    public void acquireSyi() throws Exception {
        // SYI path: like acquire but with no local read-code data and no form_id, and its reply
        // goes to parserDataSyi.
        if (!YTModel.isNetWorkConnected(this)) {
            throw new HintException(getString(R.string.network_confirm));
        }
        Map<String, Object> map = new HashMap<>();
        map.put("sn", sn);
        map.put("mfg", mfg);
        map.put("empl", employee_no);
        String postData = JSON.toJSONString(map);
        String getData = KeyHttp.generateSyi(mContext, postData);
        LogModel.i("YT**AcquireActivity", "getData," + getData);
        if (getData != null) {
            parserDataSyi(getData);
        } else {
            String temp = getString(R.string.acquire) + getString(R.string.failed);
            handler.sendMessage(handler.obtainMessage(80, temp + "\n" + getString(R.string.service_data_null)));
        }
    }

    /**
     * 解析返回的数据
     *
     * @param json 解析的json数据
     */
    private void parserData(String json) throws HintException {
        JSONObject jsonObject;
        try {
            // A reply that is not valid JSON becomes a HintException, which disposeAcquire shows
            // as a dialog.
            jsonObject = JSON.parseObject(json);
        } catch (Exception e) {
            LogModel.printEx("YT**AcquireActivity", e);
            throw new HintException(getString(R.string.service_data_erro) + "json");
        }
        String status = jsonObject.getString("status");
        String message = jsonObject.getString("message");
        SQLiteDatabase dnDb = null;

        try {
            dnDb = MyDBHelper.getDBHelper(this).openLink();
            // On status "0" the row for mfg is deleted and then inserted again, so this code
            // leaves at most one generate_code_data row per mfg. The form-id flag is then set to
            // "1" and success is sent as message 1.
            if ("0".equals(status)) {
                String data = jsonObject.getString("data");
                JSONObject jsonObject1 = JSON.parseObject(data);
                String cmcode = jsonObject1.getString("cmcode");
                String cmtype = jsonObject1.getString("cmtype");
                String mpuver = jsonObject1.getString("mpuver");
                String cmcrc = jsonObject1.getString("in_cmcrc");
                String cmsort = jsonObject1.getString("in_cmsort");
                String sel1 = "delete from generate_code_data where mfg =? ";
                dnDb.execSQL(sel1, new String[]{mfg});
                String ins = "insert into generate_code_data (mfg,cmcode,cmtype,mpuver,in_cmcrc,in_cmsort) values (?,?,?,?,?,?)";
                dnDb.execSQL(ins, new String[]{mfg, cmcode, cmtype, mpuver, cmcrc, cmsort});
                upApplyFlag(dnDb, "1");

                String temp = getString(R.string.acquire) + getString(R.string.successful);
                handler.sendMessage(handler.obtainMessage(1, temp));
            } else {
                switch (status) {
                    // Statuses -301 to -306 set the flag to "1" and send code 81, so the user is
                    // directed to code correction.
                    case "-301":
                    case "-302":
                    case "-303":
                    case "-304":
                    case "-305":
                    case "-306":
                        upApplyFlag(dnDb, "1");
                        // 需要重新读取数据
                        String temp = getString(R.string.acquire) + getString(R.string.failed);
                        handler.sendMessage(handler.obtainMessage(81, temp + "\n" + message + "\t(" + status + ")" + "\n" + getString(R.string.to_read_data)));
                        return;
                    case "-402":
                        // -402 is the only status that sets the flag to "0"; any other non-zero
                        // status sets "1". Both cases show a dialog with the message and the
                        // status.
                        upApplyFlag(dnDb, "0");
                        temp = getString(R.string.acquire) + getString(R.string.failed);
                        handler.sendMessage(handler.obtainMessage(80, temp + "\n" + message + "\t(" + status + ")"));
                        break;
                    default:
                        upApplyFlag(dnDb, "1");
                        temp = getString(R.string.acquire) + getString(R.string.failed);
                        handler.sendMessage(handler.obtainMessage(80, temp + "\n" + message + "\t(" + status + ")"));
                        break;
                }
            }
        } finally {
            // The link is closed in finally whether the writes succeed, fail or return early.
            MyDBHelper.getDBHelper(this).closeLink();
        }
    }

    /**
     * 解析返回的数据
     *
     * @param json 解析的json数据
     */
    private void parserDataSyi(String json) throws HintException {
        JSONObject jsonObject;
        try {
            jsonObject = JSON.parseObject(json);
        } catch (Exception e) {
            LogModel.printEx("YT**AcquireActivity", e);
            throw new HintException(getString(R.string.service_data_erro) + "json");
        }
        String status = jsonObject.getString("status");
        String message = jsonObject.getString("message");

        try {
            SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
            if ("0".equals(status)) {
                String data = jsonObject.getString("data");
                JSONObject jsonObject1 = JSON.parseObject(data);
                String cmcode = jsonObject1.getString("cmcode");
                String cmtype = jsonObject1.getString("cmtype");
                String cmAddr = jsonObject1.getString("cmAddr");
                String cmCodeLen = jsonObject1.getString("cmCodeLen");
                // SYI results go to generate_code_syi with the same delete-then-insert pattern,
                // and this path leaves the generate_form_id flag unchanged.
                String sel1 = "delete from generate_code_syi where mfg =? ";
                dnDb.execSQL(sel1, new String[]{mfg});
                String ins = "insert into generate_code_syi (mfg,cmcode,cmtype,cmAddr,cmCodeLen) values (?,?,?,?,?)";
                dnDb.execSQL(ins, new String[]{mfg, cmcode, cmtype, cmAddr, cmCodeLen});
                String temp = getString(R.string.acquire) + getString(R.string.successful);
                handler.sendMessage(handler.obtainMessage(1, temp));
            } else {
                String temp = getString(R.string.acquire) + getString(R.string.failed);
                handler.sendMessage(handler.obtainMessage(80, temp + "\n" + message + "\t(" + status + ")"));
            }
        } finally {
            MyDBHelper.getDBHelper(this).closeLink();
        }
    }

    /**
     * 更新工单标志
     *
     * @param sqLiteDatabase 数据库
     * @param flag           标志
     */
    private void upApplyFlag(SQLiteDatabase sqLiteDatabase, String flag) {
        // Only rows that match both the current mfg and sn change. If et_form held an sn that is
        // not in the table, nothing is updated.
        String up1 = "update generate_form_id set flag = ? where mfg = ? and sn = ?";
        sqLiteDatabase.execSQL(up1, new String[]{flag, mfg, sn});
    }

    private void disposeAcquire() {
        long time = System.currentTimeMillis();
        // The early return happens before the progress dialog is requested, so an ignored tap
        // shows nothing.
        if ((time - mLastClickTime) < 1000) {
            return;
        }
        //不能直接调用showProgressDialog   ==那是个非UI线程=== 需要放在主UI线程，否则弹不出来
        handler.sendMessage(handler.obtainMessage(10));
        try {
            mfg = et_mfg.getText().toString().toUpperCase().trim();
            sn = et_form.getText().toString().toUpperCase().trim();

            // Example: "ab12" is too short and fails here. Inputs are upper-cased and trimmed
            // before the length checks, which need exactly 7 for mfg and 12 for sn.
            if (TextUtils.isEmpty(mfg) || mfg.length() != 7) {
                throw new HintException(String.format(getString(R.string.please_input), getString(R.string.mfg)));
            }
            if (TextUtils.isEmpty(sn) || sn.length() != 12) {
                throw new HintException(getString(R.string.form_id_error) + getString(R.string.enter) + getString(R.string.retry_apply));
            }
            MyApplication.getInstance().setMfg_no(mfg);

            Bundle bundle = FunctionModel.selectMfgInfo(AcquireActivity.this);
            // Shows the looked-up tag as a toast before the request is made.
            handler.sendMessage(handler.obtainMessage(90, "tag:" + bundle.getString("tag")));
            // When the mfg info reports no auth, IdModel.disposeControl is called with the mfg
            // before continuing.
            if (!bundle.getBoolean("auth")) {
                Bundle bundle1 = new Bundle();
                bundle1.putString("mfg", mfg);
                IdModel.disposeControl(mContext, bundle1);
            }

            String spec1 = bundle.getString("spec1");
            // spec1 picks the path: Y15 or ENT call acquire, SYI calls acquireSyi, and an empty or
            // unknown value shows an error.
            if (spec1 == null || spec1.isEmpty()) {
                throw new Exception(getString(R.string.el_type_error) + "--" + spec1);
            } else if (spec1.equals("Y15") || spec1.equals("ENT")) {// Y15 ENT
                acquire();
            } else if (spec1.equals("SYI")) {
                acquireSyi();
            } else {
                throw new Exception(getString(R.string.not_supported) + "--" + spec1);
            }

        } catch (HintException hintE) {
            // HintException shows only its message, while other exceptions show toString, which
            // includes the class name.
            handler.sendMessage(handler.obtainMessage(80, hintE.getMessage()));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            // Closes the progress dialog on every path. The hide call is posted so it runs after
            // the code-10 show, which was queued earlier on the main thread.
            if (pd != null) {
                pd.cancel();
            }
            handler.post(new Runnable() {
                public void run() {
                    hideProgressDialog();
                }
            });
            // Stores the start time of this run, not its end, for the next 1000 ms check.
            mLastClickTime = time;
        }
    }
}
