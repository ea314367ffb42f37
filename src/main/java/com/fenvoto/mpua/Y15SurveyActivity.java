/*
 * Moves survey data between a Y15 unit, reached through Y15RW, and local SQLite tables. Each of
 * the three buttons starts its own background thread, and that thread reports to the main-looper
 * handler: 11 opens a progress dialog, 80 shows the result text in a dialog, and 12, sent from a
 * finally block, closes the progress dialog. write copies a 288-hex-character record from
 * y15_research into the unit as 36 four-byte blocks. read copies 1184 bytes from the unit into
 * y15_research_up and then clears two flag bytes. collectData reads 281 bytes from four address
 * ranges and stores them under content_id FA15.
 */
package com.fenvoto.mpua;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.fenvoto.model.base.PhoneModel;
import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.UpHelper;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.authkey.KeyModel;
import zaltafen.yt.model.HintException;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.LogCollect;

public class Y15SurveyActivity extends LocalY15Activity {
    /**
     * The click threads read these captions to build the success text and the log entry, so
     * initView must have set both fields before any click.
     */
    private Button bt_w,bt_r;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_survey;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            // If this throws, for example because one of the three button ids is missing from the
            // layout, the failure is logged and the screen stays open with the buttons that were
            // wired before the failure.
            initView();
        }catch (Exception ex){
            LogModel.printEx("YT**Y15SurveyActivity",ex);
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The back action only closes the screen; a thread already started keeps running, and the
        // handler then drops its messages.
        initBack(new LocalY15Activity.TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        try {
            initTitle(getString(R.string.survey));
            setTitle(null,handler);
        }catch (Exception ex){
            LogModel.printEx("YT**Y15SurveyActivity",ex);
        }
        // startRead gets the handler so it can post back to the main thread; it starts as soon as
        // events are set up, before any button is pressed.
        new Thread(){
            @Override
            public void run() {
                super.run();
                startRead(handler);
            }
        }.start();
    }
    private void initView(){
        bt_w = findViewById(R.id.bt_w);
        bt_r = findViewById(R.id.bt_r);
        Button bt_MFC39 = findViewById(R.id.bt_MFC39);
        bt_w.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                write();
            }
        });
        bt_r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                read();
            }
        });
        bt_MFC39.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                surveyMfc39();
            }
        });
    }

    /**
     * Reads the stored record for the current mfg number, writes it into the unit block by block,
     * writes its content_id, and reads that value back for the log.
     */
    private void write(){
        new Thread(){
            @Override
            public void run() {
                try{
                    handler.sendMessage(handler.obtainMessage(11));
                    String in_value = null;
                    String content_id = "0000";
                    String mfg = Y15Model.getNumY15();
                    Cursor cursor = null;
                    try {
                        SQLiteDatabase sql = DnHelper.getDBHelper(Y15SurveyActivity.this).openLink();
                        String sel = "select * from y15_research where mfg_no=?";
                        cursor = sql.rawQuery(sel,new String[]{ mfg });
                        // A missing row becomes a HintException, so the dialog shows only its
                        // message and not an exception class name.
                        if(cursor.getCount() == 0){
                            throw new HintException("暂无");
                        }
                        // When several rows share the mfg number, only the first one is used.
                        if(cursor.moveToFirst()){
                            content_id = cursor.getString(cursor.getColumnIndex("content_id"));
                            in_value = cursor.getString(cursor.getColumnIndex("in_value"));
                        }
                    } finally {
                        if(cursor != null)cursor.close();
                        // The local database link is closed before any write to the unit, so it is
                        // not held during the roughly seven seconds of sleeps that follow.
                        DnHelper.getDBHelper(Y15SurveyActivity.this).closeLink();
                    }
                    if(in_value == null || in_value.length() != 288)throw new Exception("数据异常，请截图联系研发确认," + in_value);
                    for(int i=0;i<36;i++){
                        // a failing block is logged and the next one is still written
                        try {
                            Thread.sleep(100);
                            // The address grows by 4 per block; for example i=3 gives 0x207400+12,
                            // formatted as "0020740C", and pairs it with characters 24 to 31 of
                            // in_value.
                            String address = String.format("%08X", (Long.parseLong("00207400", 16) + i*4));
                            if(in_value == null)throw new Exception("数据异常，请截图联系研发确认," + in_value);
                            // 288 hex characters are exactly 36 blocks of 8. Any other length
                            // is rejected before the first block is written.
                            if(in_value.length() != 288)throw new Exception("数据异常，请截图联系研发确认," + in_value.length());
                            String value = in_value.substring(i*8,i*8+8);
                            LogModel.i("YT**Y15SurveyActivity",address+":"+value);
                            // The length argument equals the byte count of the hex string: 2 bytes
                            // of "8002", 4 of address and 4 of value give 10.
                            Y15RW.writeAddr(4224352L,10,"8002"+address+value);
                            Thread.sleep(100);
                        }catch (Exception ex){
                            LogModel.printEx("YT**Y15SurveyActivity",ex);
                        }
                    }
                    LogModel.i("YT**Y15SurveyActivity","content_id:"+content_id);
                    // Here the length is 8 bytes: 6 for "80010020747E" plus 2 for the
                    // four-hex-digit content_id. Across the writes shown, the second byte follows
                    // the value width: 00 for one byte, 01 for two, 02 for four.
                    Y15RW.writeAddr(4224352L,8,"80010020747E"+content_id);
                    Thread.sleep(1000);
                    // Characters 6 to 9 are the two data bytes after the six-character reply
                    // prefix; the value is only logged, but a reply shorter than 10 characters
                    // throws and ends in an error dialog even though the blocks were written.
                    String result = Y15RW.readAddr(2126974L,2);
                    LogModel.i("YT**Y15SurveyActivity",result.substring(6,10));
                    LogCollect.collect(Y15SurveyActivity.this,"2000",mfg,"Y15SurveyA,"+bt_w.getText().toString());
                    handler.sendMessage(handler.obtainMessage(80,bt_w.getText().toString()+getString(R.string.successfully)));
                }catch (HintException ex){
                    LogModel.printEx("YT**Y15SurveyActivity",ex);
                    handler.sendMessage(handler.obtainMessage(80,ex.getMessage()));
                }catch (Exception ex){
                    LogModel.printEx("YT**Y15SurveyActivity",ex);
                    handler.sendMessage(handler.obtainMessage(80,ex.toString()));
                }finally {
                    handler.sendMessage(handler.obtainMessage(12));
                }
            }
        }.start();
    }

    /**
     * Reads the unit's survey buffer only when the flag bytes report data, saves it as a
     * y15_research_up row, and then clears the flags.
     */
    private void read(){
        new Thread(){
            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage(11));
                try {
                    // The reply starts with 6 prefix characters; characters 6 to 7 hold the byte
                    // at 0x207484 (DXLB), and characters 12 to 13 hold the fourth byte, at
                    // 0x207487 (DXBZ).
                    String R_DXLB = Y15RW.readAddr(2126980L, 5);
                    String DXLB = R_DXLB.substring(6,8);
                    String DXBZ = R_DXLB.substring(12,14);
                    // The no-data message appears only when DXLB is 00 and DXBZ is not 81; any
                    // other combination is read.
                    if("00".equals(DXLB) && !"81".equals(DXBZ)){
                        handler.sendMessage(handler.obtainMessage(80,"暂无资料，待问题出现后再读取"));
                    }else {
                        // content_id is the two bytes at 0x20747E, the same address that write
                        // fills with the stored content_id.
                        String content_id = Y15RW.readAddr(2126974L,2).substring(6,10);
                        StringBuilder result = new StringBuilder();
                        StringBuilder dataStr = new StringBuilder();
                        String mfg = Y15Model.getNumY15();
                        result.append(mfg).append("\n");
                        for(int i=0;i<8;i++){
                            // Blocks start at 0x207000 and step by 148 bytes, so i=7 starts at
                            // 0x20740C and the last block ends at 0x20749F.
                            long startAddr = 2125824L + i*148;
                            String data = Y15RW.readAddr(startAddr, 148);
                            // 302 minus 6 leaves 296 hex characters, which is 148 bytes per block,
                            // so dataStr ends with 8 × 296 = 2368 characters.
                            dataStr.append(data.substring(6,302));
                            Y15RW.readAddr(4225635L,1);
                        }
                        String read_date = TimeModel.getCurrentTime(20);
                        String account = new SharedUser().getUser();
                        try{
                            SQLiteDatabase sql = UpHelper.getDBHelper(Y15SurveyActivity.this).openLink();
                            ContentValues values = new ContentValues();
                            values.put("employee_no", account);
                            values.put("date", read_date);
                            values.put("content_id", content_id);
                            values.put("mfg", mfg);
                            values.put("content", dataStr.toString());
                            // A failed insert throws here, before the flag bytes are cleared.
                            if(sql.insert("y15_research_up", null, values) == -1)throw new Exception("保存失败");
                        }finally {
                            UpHelper.getDBHelper(Y15SurveyActivity.this).closeLink();
                        }
                        // This logging has its own try, so a failure in it does not skip the
                        // flag-clearing writes below.
                        try{
                            LogCollect.collect(Y15SurveyActivity.this, "2000", mfg, "Y15SurveyA," + dataStr.toString().substring(0, 5));
                        }catch (Exception ex){
                          LogModel.printEx("YT**Y15SurveyActivity", ex);
                        }
                        // Both writes put 00 at 0x207484 and 0x207487, the two bytes tested above
                        // as DXLB and DXBZ. The next read then reports no data until the
                        // controller sets them again. They run only after the row is inserted, so
                        // if the insert fails, the flags stay set and the data can be read again.
                        Y15RW.writeAddr(4224352L,7,"80000020748400");
                        Thread.sleep(300);
                        Y15RW.writeAddr(4224352L,7,"80000020748700");
                        Thread.sleep(300);
                        LogCollect.collect(Y15SurveyActivity.this,"2000",mfg,"Y15SurveyA,"+bt_r.getText().toString());
                        handler.sendMessage(handler.obtainMessage(80,bt_r.getText().toString()+getString(R.string.successfully)));
                    }
                }catch (Exception ex){
                    LogModel.printEx("YT**Y15SurveyActivity",ex);
                    handler.sendMessage(handler.obtainMessage(80,ex.toString()));
                }finally {
                    handler.sendMessage(handler.obtainMessage(12));
                }
            }
        }.start();
    }

    /**
     * Runs collectData off the main thread. A HintException from it, such as a refresh answer
     * other than OK, is shown as plain text.
     */
    private void surveyMfc39(){
        new Thread(){
            @Override
            public void run() {
                try{
                    handler.sendMessage(handler.obtainMessage(11));
                    Thread.sleep(100);
                    collectData(Y15SurveyActivity.this);
                    Thread.sleep(100);
                    handler.sendMessage(handler.obtainMessage(80,getString(R.string.successfully)));
                }catch (HintException ex){
                    LogModel.printEx("YT**Y15SurveyActivity",ex);
                    handler.sendMessage(handler.obtainMessage(80,ex.getMessage()));
                }catch (Exception ex){
                    LogModel.printEx("YT**Y15SurveyActivity",ex);
                    handler.sendMessage(handler.obtainMessage(80,ex.toString()));
                }finally {
                    handler.sendMessage(handler.obtainMessage(12));
                }
            }
        }.start();
    }

    /**
     * Posting through the main looper lets the background threads above drive dialogs and toasts.
     * Codes outside 11, 12, 80 and 90 are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity starts finishing are dropped, so no dialog
            // is shown on a closing window.
            if(isFinishing())return;
            try{
                switch (msg.what){
                    case 11:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext,msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext,msg);
                        break;
                    case 12:
                        hideProgressDialog();
                        break;
                    default:
                        break;
                }
            }catch (Exception ex){
                LogModel.printEx("YT**Y15SurveyActivity",ex);
            }
        }
    };


    /**
     * Static, so it needs only a Context. It reads the unit only after KeyModel.refreshY15 answers
     * OK.
     */
    public static void collectData(Context context) throws Exception{
        String mfg = Y15Model.getNumY15();
        Y15Model.getU8(false).getString("name");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String read_data = formatter.format(date);
        StringBuilder result = new StringBuilder();
        result.append(mfg).append("\n").append(read_data).append("\n");
        String prepareResult =KeyModel.refreshY15(context);
        // Any answer other than "OK" throws before any read, so nothing is stored or logged and
        // result is passed to the caller in the exception.
        if(!"OK".equals(prepareResult)) {
            result.append(context.getString(R.string.retry_later1))
                    .append("YT**").append("（K011）").append("\n")
                    .append(prepareResult);
            throw new HintException(result.toString());
        }
        result.append("V").append(PhoneModel.getVersionName(context)).append("\n");
        List<Map<String,String>> allData = new ArrayList<>();
        // Sixteen bytes from 0x800FC0; each entry's key is its own address in uppercase hex,
        // 800FC0 to 800FCF, and its value is two characters of the reply after the 6-character
        // prefix.
        String data = Y15RW.readAddr(8392640L,16);
        for(int i=0;i<16;i++){
            Map<String,String> itemMap = new HashMap<>();
            itemMap.put("key",String.format("%x",8392640+i).toUpperCase());
            itemMap.put("value",data.substring(i*2+6,i*2+8));
            allData.add(itemMap);
        }

        // A single byte at 0x20070E.
        data = Y15RW.readAddr(2098958L, 1);
        for(int i=0;i<1;i++){
            Map<String,String> itemMap = new HashMap<>();
            itemMap.put("key",String.format("%x",2098958+i).toUpperCase());
            itemMap.put("value",data.substring(i*2+6,i*2+8));
            allData.add(itemMap);
        }

        // Eight bytes from 0x202814 to 0x20281B.
        data = Y15RW.readAddr(2107412L, 8);
        for(int i=0;i<8;i++){
            Map<String,String> itemMap = new HashMap<>();
            itemMap.put("key",String.format("%x",2107412+i).toUpperCase());
            itemMap.put("value",data.substring(i*2+6,i*2+8));
            allData.add(itemMap);
        }
        // The range 0x500 to 0x5FF is 256 bytes, so it is read as 2 full reads of 100 (Quotient)
        // and then 56 more (remainder).
        int len = Integer.valueOf("5FF",16) - Integer.valueOf("500",16) + 1;
        int Quotient = len / 100;
        int remainder = len % 100;
        for(int i=0;i<Quotient;i++){
            // The base 2127104 is 0x207500, so the reads start at 0x207500 and 0x207564.
            long startAddress = 2127104 + (i*100);
            data = Y15RW.readAddr(startAddress, 100);
            for(int j = 0;j<100;j++){
                Map<String,String> itemMap = new HashMap<>();
                itemMap.put("key",String.format("%x",2127104+i*100+j).toUpperCase());
                itemMap.put("value",data.substring(j*2+6,j*2+8));
                allData.add(itemMap);
            }
        }
        // 2127304 is 2127104 + 200, which is where the remainder starts only while Quotient is 2;
        // the read ends at 0x2075FF.
        data = Y15RW.readAddr(2127304L, remainder);
        for(int j = 0;j<remainder;j++){
            Map<String,String> itemMap = new HashMap<>();
            itemMap.put("key",String.format("%x",2127304+j).toUpperCase());
            itemMap.put("value",data.substring(j*2+6,j*2+8));
            allData.add(itemMap);
        }

        // Only values are kept, so the position in the string identifies the address: 16 + 1 + 8 +
        // 256 = 281 bytes give 562 hex characters.
        StringBuilder abstractValue = new StringBuilder();
        for(int i=0;i<allData.size();i++){
            result.append(allData.get(i).get("value")).append("\n");
            abstractValue.append(allData.get(i).get("value"));
        }

        String read_date = TimeModel.getCurrentTime(20);
        String account = new SharedUser().getUser();
        try{
            SQLiteDatabase sql = UpHelper.getDBHelper(context).openLink();
            ContentValues values = new ContentValues();
            values.put("employee_no", account);
            values.put("date", read_date);
            values.put("content_id", "FA15");
            values.put("mfg", mfg);
            values.put("content", abstractValue.toString());
            // The insert's return value is not checked here, unlike in read, so collectLog runs
            // even if no row was stored.
            sql.insert("y15_research_up", null, values);
        }finally {
            UpHelper.getDBHelper(context).closeLink();
        }
        // The same concatenated values are sent with the tag FA15 that content_id uses above.
        LogCollect.collectLog(context,"FA15",mfg,""+abstractValue.toString());
    }
}
