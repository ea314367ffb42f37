/*
 * Runs one survey task against a connected Y15 device and records the outcome as task data. The
 * task code from the intent decides which button is shown: B4 shows the write button and B5 shows
 * the read button. Device and database work runs on a background HandlerThread, and UI changes are
 * posted to the main-looper handler as numbered messages. Writing copies a stored 288-character
 * hex value into device memory, writes a content id, reads it back and compares it with the scope
 * code. Reading either records a device error code or stores eight memory blocks in the upload
 * table. Both paths end in save with a "status,detail" string.
 */
package com.fenvoto.mpua.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.UpHelper;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15RW;
import com.fenvoto.task.TaskEntity;
import com.fenvoto.task.TaskModel;
import com.garrilin.view.dialog.DialogInfo;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.zaltafen.YTModel;

public class Y15TaskSurveyActivity extends LocalY15Activity {
    /**
     * Background thread whose looper runs prepare, write and read one message at a time, so the
     * two operations never overlap; it is quit in onDestroy.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;
    private Button bt_w, bt_r;
    private String scope_name;
    private String scope_code;
    private String data;
    /**
     * Device number last read from Y15Model; save reports results against this value.
     */
    private String mfg;
    private String tCode;
    private String tSeq;
    /**
     * Expected device number for the task; write and read stop before touching the device when the
     * current number differs.
     */
    private String tMfg;
    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_survey_task;
    }
    @Override
    protected void initViews() {
        super.initViews();
        try{
            initView();
        }catch(Exception e){
            LogModel.printEx("YT**Y15TaskSurveyActivity", e);
        }
    }
    @Override
    protected void initEvents() {
        super.initEvents();
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        // The task fields come only from these extras, and save writes scope_name and scope_code
        // into every result string.
        Intent intent = getIntent();
        scope_name = intent.getStringExtra("name");
        scope_code = intent.getStringExtra("code");
        data = intent.getStringExtra("data");
        tCode = intent.getStringExtra("tCode");
        tSeq = intent.getStringExtra("tSeq");
        tMfg = intent.getStringExtra("tMfg");
        // Any other task code leaves both buttons as the layout defines them.
        if("B4".equals(tCode)){
            bt_w.setVisibility(View.VISIBLE);
            bt_r.setVisibility(View.GONE);
        }else if("B5".equals(tCode)){
            bt_w.setVisibility(View.GONE);
            bt_r.setVisibility(View.VISIBLE);
        }
        try{
            initTitle(scope_name);
            setTitle(null, handler);
        }catch(Exception e){
            LogModel.printEx("YT**Y15TaskSurveyActivity", e);
        }
        // The thread must exist before message 0 is queued; prepare then runs ahead of any later
        // button message on the same queue.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }
    private void prepare(){
        try{
            startRead(handler);
            mfg = Y15Model.getNumY15();
        }catch(Exception e){
            LogModel.printEx("YT**Y15TaskSurveyActivity", e);
        }
    }
    /**
     * Main-thread message codes: 61 shows progress with obj as text, 62 hides it, 80 shows an
     * error dialog, 90 a toast, and 81 a result dialog whose confirm button finishes the activity.
     * Messages that arrive after finishing are dropped.
     */
    final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if (isFinishing())
                return;
            try {
                switch(msg.what){
                    case 61:
                        showProgressDialog(msg.obj.toString() + "\n" + getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 81:
                        DialogInfo dialog = new DialogInfo.Builder(mContext)
                            .setMessage(msg.obj.toString())
                            .setPositive(getString(R.string.confirm))
                            .setNegative(null)
                            .addClick(new DialogInfo.ClickListener() {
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
                        break;
                    default:break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15TaskSurveyActivity", e);
            }
        }
    };
    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 0:prepare();break;
                    case 1:write();break;
                    case 2:read();break;
                    default:break;
                }
                // Returning false also passes the message on to the Handler's own handleMessage.
                return false;
            }
        });
    }
    private void initView() {
        bt_w = (Button)findViewById(R.id.bt_w);
        bt_r = (Button)findViewById(R.id.bt_r);
        bt_w.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress text is the button label with "中" appended; the UI message is
                // posted first, then the work is queued on the background thread.
                handler.sendMessage(handler.obtainMessage(61,
                        bt_w.getText().toString() + "中"));
                childHandler.sendMessage(childHandler.obtainMessage(1));
            }
        });
        bt_r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.sendMessage(handler.obtainMessage(61,
                        bt_r.getText().toString() + "中"));
                childHandler.sendMessage(childHandler.obtainMessage(2));
            }
        });
    }
    private void write() {
        try{
            mfg = Y15Model.getNumY15();
            // A mismatch throws before any device access, so the catch below saves status 5 and
            // shows the error dialog.
            if(!mfg.equals(tMfg)){
                throw new Exception("作番不匹配，请返回重试");
            }
            //1.Read
            SQLiteDatabase db = null;
            Cursor cursor = null;
            // Only the first row is used; because an empty result throws first, moveToFirst always
            // finds a row here and this default is replaced.
            String val_content_id = "0000";
            String val_in_value = null;
            try{
                db = DnHelper.getDBHelper(Y15TaskSurveyActivity.this).openLink();
                String sql = "select * from y15_research where mfg_no=?";
                cursor = db.rawQuery(sql, new String[]{mfg});
                if(cursor.getCount() == 0){
                    throw new Exception("数据异常，请截图联系研发确认,count = 0");
                }
                int index_content_id = cursor.getColumnIndex("content_id");
                int index_in_value = cursor.getColumnIndex("in_value");
                if (cursor.moveToFirst()) {
                    val_content_id = cursor.getString(index_content_id);
                    val_in_value = cursor.getString(index_in_value);
                }
            }finally {
                if (cursor != null)
                    cursor.close();
                // The link is closed even when the query throws, before any device traffic starts.
                DnHelper.getDBHelper(Y15TaskSurveyActivity.this).closeLink();
            }
            // write in_value as 36 words of 8 hex digits, starting at 0x00207400
            for(int i = 0; i < 36; i++){
                try {
                    Thread.sleep(100);
                    // The base is 0x00207400, and each word sits 4 bytes further on; for i = 3 the
                    // address is "0020740C" and the value is characters 24 to 31.
                    long base = Long.parseLong("00207400", 16);
                    long offset_add = i * 4;
                    String addr = String.format("%08X", base + offset_add);
                    if(val_in_value == null){
                        throw new Exception("数据异常，请截图联系研发确认," + val_in_value);
                    }
                    // 288 characters equal 36 words of 8, so every substring stays in range; a bad
                    // value fails on the first pass, before anything is written.
                    if(val_in_value.length() != 288){
                        throw new Exception("数据异常，请截图联系研发确认," + val_in_value.length());
                    }
                    String value = val_in_value.substring(i * 8, i * 8 + 8);
                    LogModel.i("YT**Y15TaskSurveyActivity", addr + ":" + value);
                    // The frame is "8002", an 8-digit address and an 8-digit value: 20 hex
                    // characters, which matches the length of 10 bytes.
                    Y15RW.writeAddr(0x00407560, 10,//Lenx2
                            "8002" +//前2Byte
                            addr +//Add
                            value);//数据
                    Thread.sleep(100);
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15TaskSurveyActivity", e);
                    // Rethrowing stops the loop at the first failed word, so later words are not
                    // written.
                    throw e;
                }
            }
            //2.check content_id
            LogModel.i("YT**Y15TaskSurveyActivity", "content_id:" + val_content_id);
            // "80010020747E" plus the 4-character content id makes 16 hex characters, matching the
            // length of 8.
            Y15RW.writeAddr(0x00407560, 8, "80010020747E" + val_content_id);
            Thread.sleep(1000);
            // After a one-second pause the same address is read back; characters 6 to 9 of the
            // reply hold the 4-digit value.
            String D7E_temp = Y15RW.readAddr(0x0020747E, 2);
            String d7E = D7E_temp.substring(6,10);
            LogModel.i("YT**Y15TaskSurveyActivity", "D7E," + d7E);
            //save,result
            if(scope_code.equals(d7E)){
                save("0," + "OK");
            }else{
                save("1," + d7E);
            }
            //write end;
            LogCollect.collect(mContext, "2000", mfg, "Y15SurveyA," + bt_w.getText().toString());
            // The success dialog appears after both the OK and the mismatch outcome; only
            // exceptions lead to the error dialog.
            handler.sendMessage(handler.obtainMessage(81, bt_w.getText().toString()
                    + getString(R.string.successfully)));
        }catch(Exception e) {
            LogModel.printEx("YT**Y15TaskSurveyActivity", e);
            // Status 5 marks any exception, with the text reduced by YTModel.getMsg.
            save("5," + YTModel.getMsg(e.toString()));
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally{
            // Always sent, so the progress dialog from message 61 closes on success and on
            // failure.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }
    private void read() {
        try{
            mfg = Y15Model.getNumY15();
            if(!mfg.equals(tMfg)){
                throw new Exception("作番不匹配，请返回重试");
            }
            //2.Error_Code
            String Error_Code_H = Y15RW.readAddr(0x00207484, 5);
            String LHex = Error_Code_H.substring(6,8);
            String RHex = Error_Code_H.substring(12,14);
            if("00".equals(LHex) && !"81".equals(RHex)){
                String Error_Code = LHex + RHex;
                Thread.sleep(1000);
                save("1," + Error_Code);
            }else{
                //3.CONENT_ID
                String content_id_ = Y15RW.readAddr(0x0020747E, 2);
                String content_id = content_id_.substring(6,10);
                //4.in_data
                StringBuilder in_data = new StringBuilder();
                //5,mfg_no
                StringBuilder mfg_no = new StringBuilder();
                mfg = Y15Model.getNumY15();
                mfg_no.append(mfg + "\n");
                //tRW=148
                int tRW = 148;
                // Eight 148-byte blocks are read from 0x207000 upward, e.g. block 1 at 0x207094
                // and block 7 at 0x20740C. Each reply loses its first 6 characters and keeps 296,
                // giving 2368 hex characters in total.
                for (int i = 0; i < 8; i++) {
                    long address_y15 = (long) (tRW * i + 0x207000);
                    String read_in_data32 = Y15RW.readAddr(address_y15, tRW);
                    in_data.append(read_in_data32.substring(6, 6 + tRW * 2));
                    // This extra one-byte read after each block is made only for its effect on the
                    // device; its reply is discarded.
                    Y15RW.readAddr(0x00407A63, 1);
                }
                //5,write
                String mfgDate = TimeModel.getCurrentTime(20);
                String employee_no = new SharedUser().getUser();
                SQLiteDatabase db = null;
                try {
                    db = UpHelper.getDBHelper(Y15TaskSurveyActivity.this).openLink();
                    ContentValues cv = new ContentValues();
                    cv.put("employee_no", employee_no);
                    cv.put("date", mfgDate);
                    cv.put("content_id", content_id);
                    cv.put("mfg", mfg);
                    cv.put("content", in_data.toString());
                    // insert returns -1 on failure; throwing turns that into status 5 and skips
                    // the restart writes below.
                    if (db.insert("y15_research_up", null, cv) == -1) throw new Exception("保存失败");
                } finally {
                    UpHelper.getDBHelper(Y15TaskSurveyActivity.this).closeLink();
                }
                //6,restart
                Y15RW.writeAddr(0x00407560, 7, "8000" + "0020" + "748400");
                Thread.sleep(300);
                Y15RW.writeAddr(0x00407560, 7, "8000" + "0020" + "748700");
                Thread.sleep(300);
                //send success
                save("0,OK");
            }
            //write end;
            LogCollect.collect(mContext, "2000", mfg, "Y15SurveyA," + bt_r.getText().toString());
            handler.sendMessage(handler.obtainMessage(81, bt_r.getText().toString()
                    + getString(R.string.successfully)));
        }catch(Exception e){
            LogModel.printEx("YT**Y15TaskSurveyActivity", e);
            save("5," + YTModel.getMsg(e.toString()));
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally{
            handler.sendMessage(handler.obtainMessage(62));
        }
    }
    /**
     * Marks the task with state "1", then stores data_up as scope_name, scope_code and info joined
     * by commas, e.g. "S,1234,0,OK". It runs on the background thread.
     */
    private void save(String info) {
        LogModel.i("YT**Y15TaskSurveyActivity", mfg + "," + tCode);
        TaskModel.updateTask(mContext, mfg, "1", tCode);
        TaskEntity entity = new TaskEntity();
        entity.setMfg(mfg);
        entity.setSeq(tSeq);
        entity.setCode(tCode);
        entity.setData_up(scope_name + "," + scope_code + "," + info);
        TaskModel.saveTaskData(mContext, entity);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit discards queued messages; an operation already running is not interrupted, and its
        // later UI messages are dropped by the isFinishing check.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }
}
