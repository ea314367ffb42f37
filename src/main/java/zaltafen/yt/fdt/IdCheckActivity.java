/*
 * Lets the user pick or type a 7-character manufacturing number and checks that upgrade data
 * exists for it before opening MotCheckActivity. On creation, a worker thread reads the distinct
 * mfg_no values from mpu_version into list and posts code 1, and the main-thread handler then
 * fills the spinner. Typing a 7-character value or choosing a spinner entry past the placeholder
 * sets the shared mfg field. The confirm button checks its length, asks for confirmation, then
 * runs a second worker query. All UI changes are posted to the handler as message codes, and the
 * background threads never touch views directly.
 */
package zaltafen.yt.fdt;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvoto.model.db.DnHelper;
import com.garrilin.local.LocalActivity;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;

/**
 * 1.进入此界面，首先获取MPU升级所需的 作番 信息。
 * 2.输入或选择作番后  跳转到 MotCheck 界面。
 */
public class IdCheckActivity extends LocalActivity {
    private Spinner sp;
    private EditText et_mfg;
    /**
     * Filled on the worker thread in selectMFG, then read by the handler and the spinner listener.
     * Index 0 always holds the prompt text rather than a real number.
     */
    private List list;
    /**
     * The value last picked from either input. Typing only overwrites it once the trimmed text is
     * 7 characters long, so clearing the field keeps the earlier value.
     */
    private String mfg;

    /**
     * 根据 msg.what 执行操作
     * 61            显示 等待对话框
     * 62            取消 等待对话框
     * 80            显示 错误信息
     * 90            显示 Toast
     * 1             向 列表适配器 添加数据
     * 11            跳转 到取 MOT 标签界面
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages still queued after the activity starts closing are dropped, so no dialogs
            // or screens open on a closing activity.
            if (isFinishing()) {
                return;
            }

            try {
                switch (msg.what) {
                    case 1: //向 列表适配器 添加数据
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(IdCheckActivity.this, R.layout.list_item_one, R.id.tv_key, list);
                        sp.setAdapter(adapter);
                        // Moves the spinner to the placeholder at index 0, which the selection
                        // listener ignores because it only acts on positions above 0.
                        sp.setSelection(0, true);
                        break;
                    case 11: //跳转 到取 MOT 标签界面
                        Intent intent = new Intent(IdCheckActivity.this, MotCheckActivity.class);
                        intent.putExtra("mfg", mfg);
                        startActivity(intent);
                        // The activity finishes once it hands mfg on, so going back does not
                        // return to this screen.
                        finish();
                        break;
                    case 61: //显示 等待对话框
                        showProgressDialog(getString( R.string.please_wait ));
                        break;
                    case 62: //取消 等待对话框
                        hideProgressDialog();
                        break;
                    case 80: //显示 错误信息
                        CustomDialog.showAlertDialog(
                                IdCheckActivity.this,
                                LogModel.getMsg(msg), //当前获取的 msg 转化为字符串 string类型
                                getString( R.string.confirm ),
                                null, new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {

                                    }

                                    @Override
                                    public void clickNegative() {

                                    }
                                });
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg );
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**IdCheckActivity", e);
            }
        }
    };

    //此处将监听，初始化组件，数据放到对应方法进行处理
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_check);
        try {
            // Views must be looked up before initListener attaches listeners to sp and et_mfg, and
            // before initData's query posts code 1, which uses sp.
            this.initViews();
            this.initListener();
            this.initData();
        } catch ( Exception e ) {
            LogModel.printEx( "YT**IdCheckActivity", e);
        }
    }

    private void initData(){
        //查询数据
        selectMFG();
    }
    private void initViews() {
        final Button bt_confirm = (Button) findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏键盘方法
                SoftKeyboardUtils.hideSoftKeyboard(IdCheckActivity.this);
                //当输入作番不为空 并且长度为 7位时
                if (!TextUtils.isEmpty(mfg) && mfg.length() == 7) {
                    String titleString = "输入或选择作番为：" + mfg;
                    CustomDialog.showAlertDialog(IdCheckActivity.this, titleString, getString(R.string.confirm),
                            "重输或重选", new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                    // 开启线程
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            // Runs off the main thread, so each step reports back
                                            // only through the handler: 61 opens the wait dialog
                                            // and the finally block always sends 62 to close it.
                                            RecordLog.record(mContext, new RecordLog("IdCheckA", bt_confirm.getText().toString(), mfg));
                                            handler.sendMessage(handler.obtainMessage(61));
                                            Cursor cursor = null;
                                            try {
                                                // 用于记录cursor.getCount()
                                                boolean hasData;
                                                try {
                                                    SQLiteDatabase sql = DnHelper.getDBHelper(IdCheckActivity.this).openLink();
                                                    // sql语句查询mpu_version 表中 等于 mfg_no 的数据
                                                    String sel = "select * from mpu_version where mfg_no =?";
                                                    cursor = sql.rawQuery(sel, new String[]{mfg});
                                                    // A null cursor and an empty result are handled the
                                                    // same way: code 80 tells the user no upgrade data
                                                    // exists, and no navigation happens.
                                                    hasData = cursor != null && cursor.getCount() != 0;
                                                    // 如果cursor 为空
                                                    if (!hasData) {
                                                        handler.sendMessage(handler.obtainMessage(80,
                                                                "当前作番暂无升级资料！如需升级，请联系（工务技术或售后服务）维护"));
                                                    }
                                                } finally {
                                                    // The cursor and the database link are closed before
                                                    // the 1 s pause, so the connection is not held open
                                                    // while waiting.
                                                    if (cursor != null) {
                                                        cursor.close();
                                                    }
                                                    // sql 关闭连接
                                                    DnHelper.getDBHelper(IdCheckActivity.this).closeLink();
                                                }
                                                if (hasData) {
                                                    // 不能太快了
                                                    Thread.sleep(1000);
                                                    // Code 11 opens MotCheckActivity with mfg in the
                                                    // "mfg" extra. It is sent before the finally block's
                                                    // 62, so the wait dialog is hidden after navigation
                                                    // starts.
                                                    handler.sendMessage(handler.obtainMessage(11, "作番确认成功"));
                                                }
                                            } catch (Exception e) {
                                                LogModel.printEx("YT**IdCheckActivity", e);
                                                handler.sendMessage(handler.obtainMessage(80, e.toString()));
                                            } finally {
                                                handler.sendMessage(handler.obtainMessage(62));
                                            }
                                        }
                                    }.start();
                                }

                                @Override
                                public void clickNegative() {

                                }
                            });
                } else {
                    handler.sendMessage(handler.obtainMessage(80, "作番异常，重输或重选"));
                }
            }
        });

        sp = (Spinner) findViewById(R.id.sp);
        et_mfg = (EditText) findViewById(R.id.et_mfg);
    }

    //键盘输入监听事件
    private void initListener() {
        et_mfg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String trim = s.toString().trim();
                if (!TextUtils.isEmpty(trim) && trim.length() == 7) {
                    // The entry is stored uppercased and trimmed; " ab12345 " becomes "AB12345".
                    mfg = s.toString()
                            .toUpperCase()
                            .trim();
                    // Resetting the spinner to the placeholder keeps a typed value from competing
                    // with an earlier spinner choice.
                    sp.setSelection(0, true);
                    LogModel.i("YT**IdCheckActivity", "mfg:" + mfg );
                    RecordLog.record(mContext,new RecordLog("IdCheckA","et_mfg",mfg));
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if (position > 0) {
                    mfg = (String) list.get(position);
                    // Clearing the text box fires onTextChanged with an empty string, which fails
                    // the length check, so the spinner value kept in mfg is not overwritten.
                    et_mfg.setText("");
                    LogModel.i("YT**IdCheckActivity", "mfg:" + mfg);
                    RecordLog.record(mContext,new RecordLog("IdCheckA","sp_mfg",mfg));
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });

    }

    //数据库操作主要通过游标的方式来进行。此处数据库的查询
    //开启一个线程，一个方面方便查询，一方面可以提高UI的流畅度
    private void selectMFG() {
        new Thread() {
            public void run() {
                Cursor cursor = null;
                try {
                    try {
                        SQLiteDatabase sql = DnHelper.getDBHelper(IdCheckActivity.this).openLink();
                        // Descending order puts the largest mfg_no first, right after the
                        // placeholder. Duplicates are removed by distinct.
                        String sel = "select distinct mfg_no from mpu_version order by mfg_no desc";
                        cursor = sql.rawQuery(sel, new String[]{});
                        int indexMfg = cursor.getColumnIndex("mfg_no");
                        list = new ArrayList<String>();
                        // The placeholder takes position 0, so spinner positions for real entries
                        // start at 1.
                        list.add("请选择作番");
                        while (cursor.moveToNext()) {
                            String mfg = cursor.getString(indexMfg);
                            list.add(mfg);
                        }
                        // Posted only after the list is fully built, so the handler's adapter
                        // never sees a partly filled list.
                        handler.sendMessage(handler.obtainMessage(1));//向 列表适配器 添加数据
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        DnHelper.getDBHelper(IdCheckActivity.this).closeLink();
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**IdCheckActivity", e);
                    // Any failure while opening or querying the database is shown to the user as
                    // an error dialog through code 80.
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }
            }
        }.start();
    }
}
