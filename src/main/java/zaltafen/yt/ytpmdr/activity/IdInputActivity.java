/*
 * Lets the user choose a seven-character mfg value, either by typing it or by picking it from a
 * spinner filled from the mspec table, and then applies it. Worker threads do the database read
 * and the DrModel calls. They post numbered messages to a main-looper handler, which does all the
 * UI work: 1 fills the spinner, 61 and 62 show and hide a progress dialog, 11 shows success and
 * moves on to ParamImportActivity, and 80 shows an error. The fields list, mfg and pd are shared
 * between those threads, the listeners and the handler.
 */
package zaltafen.yt.ytpmdr.activity;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.CustomProgress;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytpmdr.model.DrModel;

public class IdInputActivity extends LocalDrActivity {

    private Spinner sp;
    /**
     * Holds the last accepted value from either input. The text watcher and the spinner listener
     * each overwrite it, and the confirm button reads it.
     */
    private String mfg;
    private EditText et_mfg;
    /**
     * Spinner entries with a prompt string at index 0. Every other index holds one MFG_NO, in the
     * same order as the spinner, so a spinner position can be used directly as a list index.
     */
    private List list;

    /**
     * Kept so that message 62 can cancel the progress dialog that message 61 opened.
     */
    private AlertDialog pd;
    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_id_input;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // initView must run before initListener, because initListener attaches listeners to sp and
        // et_mfg, which initView looks up.
        initView();
        initListener();
        initData();
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.modify_mfg));
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
    }

    private void initData() {
        selectMFG();
    }

    private void initView() {
        Button bt_confirm=findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A value from the spinner is not length-checked when it is selected, so an MFG_NO
                // that is not exactly seven characters is caught here and routed to the error
                // dialog.
                if(!TextUtils.isEmpty(mfg) && mfg.length()==7)
                {
                    CustomDialog.showAlertDialog(IdInputActivity.this, "输入或选择作番为："+mfg, getString(R.string.confirm), "重输或重选", new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            new Thread(){
                                public void run(){
                                    // Messages posted from this thread are handled in order, so
                                    // the progress dialog is shown before the result dialog and
                                    // hidden after it.
                                    handler.sendMessage(handler.obtainMessage(61));
                                    try{
                                        // A failure here or in setMFG skips the success message and
                                        // is shown through message 80.
                                        DrModel.getInfo(IdInputActivity.this,mfg);
                                        DrModel.setMFG(mfg);
                                        // Keeps the progress dialog visible for at least one extra
                                        // second after both calls succeed.
                                        Thread.sleep(1000L);
                                        handler.sendMessage(handler.obtainMessage(11,"作番修改成功"));
                                    }catch (Exception e){
                                        LogModel.printEx("YT**IdInputActivity",e);
                                        handler.sendMessage(handler.obtainMessage(80,e.toString()));
                                    }finally {
                                        // Runs on both success and failure, so the progress dialog
                                        // is always dismissed.
                                        handler.sendMessage(handler.obtainMessage(62));
                                    }
                                }
                            }.start();
                        }
                        @Override
                        public void clickNegative() { }
                    });
                }
                else
                    handler.sendMessage(handler.obtainMessage(80,"作番异常，重输或重选"));
            }
        });
         sp=findViewById(R.id.sp);
         et_mfg=findViewById(R.id.et_mfg);
    }

    private void initListener() {
        et_mfg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The value is only taken once the trimmed text is exactly seven characters, and
                // it is stored uppercased. Text of any other length leaves mfg as it was.
                String temp=charSequence.toString().trim();
                if(!TextUtils.isEmpty(temp) && temp.length()==7){
                    mfg = charSequence.toString().toUpperCase().trim();
                    // Resets the spinner to the prompt entry. Index 0 is ignored by the spinner
                    // listener, so this does not overwrite the typed value.
                    sp.setSelection(0,true);
                    LogModel.i("YT**IdInputActivity","mfg:"+mfg);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {
                //获取选中下标对应的对象
                if(arg2>0){
                    mfg=(String)list.get(arg2);
                    // Clears the typed text so the two inputs do not disagree. The empty text
                    // fails the length check in onTextChanged, so mfg keeps the spinner value.
                    et_mfg.setText("");
                    LogModel.i("YT**IdInputActivity","mfg:"+mfg);
                }
            }
            @Override
            public void onNothingSelected(AdapterView arg0) { }
        });
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive after the activity has started closing, so no dialog is
            // shown on a closing window.
            if (IdInputActivity.this.isFinishing()) {
                return ;
            }
            try{
                switch (msg.what) {
                    case 1:
                        // Binds the list built by selectMFG. Message 1 is only sent after that
                        // list is complete.
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(IdInputActivity.this, R.layout.list_item_one, R.id.tv_key, list);
                        sp.setAdapter(adapter);
                        sp.setSelection(0,true);
                        break;
                    case 61:
                        pd= CustomProgress.showAlertDialog(IdInputActivity.this, getString(R.string.please_wait),new CustomProgress.CustomClickListener() {
                            @Override
                            public void clickNegative() { }
                        });
                        break;
                    case 62:
                        if (pd!= null) {
                            pd.cancel();
                        }
                        break;
                    case 11:
                        CustomDialog.showAlertDialog(IdInputActivity.this, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                // Only leaves the screen after the user acknowledges the success
                                // dialog.
                                ParamImportActivity.jump(mContext);
                                IdInputActivity.this.finish();
                            }
                            @Override
                            public void clickNegative() { }
                        });
                        break;
                    case 90:
                        Toast.makeText(IdInputActivity.this,LogModel.getMsg(msg),Toast.LENGTH_SHORT).show();
                        break;
                    case 80:
                        CustomDialog.showAlertDialog(IdInputActivity.this, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() { }
                            @Override
                            public void clickNegative() { }
                        });
                        break;
                }
            }catch (Exception e) {
                LogModel.printEx("YT**IdInputActivity", e);
            }
        }
    };

    //初始化mspec spinner控件数据
    private void selectMFG(){
        new Thread(){
            public void run(){
                SQLiteDatabase sql = null;
                try{
                    sql= MyDBHelper.getDBHelper(IdInputActivity.this).openLink();
                    Cursor cursor = null;
                    try {
                        // Sorted in descending order, so spinner position 1 holds the largest
                        // MFG_NO.
                        String sel="select MFG_NO from mspec order by MFG_NO desc";
                        cursor = sql.rawQuery(sel, new String[]{});
                        int indexMfg = cursor.getColumnIndex("MFG_NO");
                        // A new list is built on each call. The prompt entry is added first so
                        // that spinner positions line up with database rows starting at index 1.
                        list = new ArrayList();
                        list.add("请选择作番");
                        while (cursor.moveToNext()) {
                            String mfg = cursor.getString(indexMfg);
                            list.add(mfg);
                        }
                        handler.sendMessage(handler.obtainMessage(1));
                    }finally {
                        if(cursor!=null) {
                            cursor.close();
                        }
                        // Releases the database link even when the query throws.
                        MyDBHelper.getDBHelper(IdInputActivity.this).closeLink();
                    }
                }catch (Exception e){
                    // If opening the database or running the query fails, message 1 is never sent.
                    // The spinner is then left without an adapter and the error is shown in a
                    // dialog instead.
                    handler.sendMessage(handler.obtainMessage(80,e.toString()));
                }
            }
        }.start();
    }
}
