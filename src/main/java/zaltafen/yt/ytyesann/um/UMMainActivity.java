/*
 * Lets a user connect to a serial device and copy its stored records into the local SQLite
 * database. Button clicks are queued onto a background HandlerThread. That thread either checks
 * the connection or opens UMDeviceActivity, or it starts a separate thread for the read. The read
 * fetches five memory blocks with UMYTESRW.readUM and parses the run count, run time, a
 * seven-character mfg and up to ten records per block, inserting them into the gtime and info
 * tables. Results and errors go back as numbered messages to the main-thread handler, which reads
 * the time and count fields the worker wrote before posting message 1.
 */
package zaltafen.yt.ytyesann.um;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.model.base.PhoneModel;
import com.garrilin.local.LocalActivity;
import com.garrilin.view.dialog.DialogInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyApplication;

public class UMMainActivity extends LocalActivity implements View.OnClickListener{
    private Button bt_connect,bt_read;
    private EditText et_mfg;
    private long mExitTime;// 实现再按一次退出
    private LinearLayout mProgress;
    private TextView tv_date,tv_count;
    /**
     * Set by the read thread from the first block and shown by the main handler on message 1; both
     * hold decimal strings.
     */
    private String time,count;
    private final int UM_CODE=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_um);
        initViews();
        initListener();
        initData();
        initThread();
    }

    private void initViews() {
        bt_connect=findViewById(R.id.bt_connect);
        bt_read=findViewById(R.id.bt_read);
        et_mfg=findViewById(R.id.et_mfg);
        mProgress=findViewById(R.id.mProgress);
        tv_date=findViewById(R.id.tv_date);
        tv_count=findViewById(R.id.tv_count);
    }
    private void initListener(){
        bt_connect.setOnClickListener(this);
        bt_read.setOnClickListener(this);
    }
    private void initData() {
        // Starting from now means a Back press within two seconds of opening closes the activity
        // at once (see onKeyDown).
        mExitTime = System.currentTimeMillis();// 初始化回退时间
    }
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        try{
            switch (view.getId()){
                case R.id.bt_connect:
                    // Connecting runs on the worker looper, where disposeBT chooses between
                    // reporting the live link and opening UMDeviceActivity.
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
                case R.id.bt_read:
                    ISerialPort mISerialPort=MyApplication.getInstance().getSerialPort();
                    // The read is only queued when the application's serial port exists and
                    // reports connected; otherwise dialog message 80 asks the user to connect
                    // first.
                    if(mISerialPort==null || !mISerialPort.getConnectionStatus()){
                        handler.sendMessage(handler.obtainMessage(80,getString(R.string.click_con_button)));
                        break;
                    }
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                    break;
            }
        }catch (Exception e){
            LogModel.printEx("YT**UMMainActivity",e);
        }
    }
    private HandlerThread handlerThread;
    private Handler childHandler;
    private void initThread(){
        // The looper handles click messages one at a time; message 2 only starts the read thread,
        // so the read itself does not hold up later messages.
        handlerThread = new HandlerThread("part");
        handlerThread.start();

        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages arriving after finish() are dropped instead of acting on a closing
                // activity.
                if(isFinishing()){
                    return false;
                }
                try{
                    switch (msg.what){
                        case 1:
                            disposeBT();break;
                        case 2:
                            readThread();break;
                    }
                }catch (Exception e){
                    LogModel.printEx("YT**UMMainActivity",e);
                    // Any failure reaches the user as a toast through main-thread message 90.
                    handler.sendMessage(handler.obtainMessage(90,e.toString()));
                }
                return false;
            }
        });
    }
    private void disposeBT(){
        try{
            ISerialPort mISerialPort=MyApplication.getInstance().getSerialPort();
            // An existing connection is accepted only when the application's baud rate equals 91,
            // the same value sent as BT_NAME below; any other value discards the port and asks the
            // user to connect again.
            if(mISerialPort!=null && mISerialPort.getConnectionStatus()){//正常
                if(91==MyApplication.getInstance().getBaudRate()){
                    handler.sendMessage(handler.obtainMessage(90,getString(R.string.mpu_ok)));
                }else{
                    MyApplication.getInstance().setSerialPort(null);
                    handler.sendMessage(handler.obtainMessage(80, getString(R.string.click_con_button)));
                }
                return;
            }
            // The device activity is started through the main looper rather than directly from the
            // worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(UMMainActivity.this,UMDeviceActivity.class);//设备连接
                    intent.putExtra("BT_NAME", 91);
                    startActivity(intent);
                }
            });
        }catch (Exception e){
            handler.sendMessage(handler.obtainMessage(80,e.toString()));
        }
    }
    /**
     * Block addresses as four hex digits, read in this order; the first block also carries the
     * header fields, and each address's index k feeds the record number stored as str21.
     */
    private String[] addr = { "000A", "010A","020A","030A","040A"};
    private String mfg="";
    private void readThread(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                handler.sendMessage(handler.obtainMessage(61,getString(R.string.reading)));
                try {
                    // Header layout in the uppercase hex reply: chars 168-175 hold the count and
                    // chars 176-183 the time. Each is eight hex digits (four bytes) parsed as a
                    // long, e.g. 0000012C gives 300.
                    String data=UMYTESRW.readUM(addr[0]);
                    count=H2L(data.substring(168,176));
                    time=H2L(data.substring(176,184));
                    StringBuilder mfgBuilder = new StringBuilder();
                    // Uses the first 14 of the 16 chars at 184-199, two hex digits per character,
                    // so 41 becomes A; the last byte is not used.
                    for (int i = 0; i < 7; i++) {
                        String result=data.substring(184, 200).substring(i * 2, i * 2 + 2);
                        mfgBuilder.append((char)Integer.parseInt(result, 16));
                    }
                    mfg=mfgBuilder.toString();
                    LogModel.i("YT**UMMainActivity","mfg,"+mfg);
                    // The typed number is trimmed and upper-cased before comparing; a mismatch
                    // only shows a dialog, and the read goes on storing rows under the device's
                    // mfg.
                    if(!et_mfg.getText().toString().trim().toUpperCase().equals(mfg)){
                        handler.sendMessage(handler.obtainMessage(80,getString(R.string.mfg_error)+","+mfg));
                    }
                    // Message 1 shows the parsed time and count before the database writes begin;
                    // it is sent again after they finish.
                    handler.sendMessage(handler.obtainMessage(1,""));
                    Cursor cr = null;
                    // gtime gets one row per read with the header values, whether or not the
                    // records below turn out to be new.
                    SQLiteDatabase upDb = MTDBHelper.getDBHelper(UMMainActivity.this).openLink();
                    try{
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String timenow = sdf.format(new Date());
                        String user = (new SharedUser(UMMainActivity.this)).getUser();
                        // 运行时间与次数记录
                        ContentValues cv1 = new ContentValues();
                        cv1.put("mfg_no", mfg);
                        cv1.put("cdate", timenow);
                        cv1.put("run_hours", time);
                        cv1.put("run_times", count);
                        cv1.put("mark", "-");
                        cv1.put("empl",user);
                        upDb.insert("gtime", null, cv1);
                        LogModel.i("YT**UMMainActivity","count,"+count);
                        Thread.sleep(100);
                        String packageVer=PhoneModel.getPackageVer(UMMainActivity.this);
                        // Starts at the current time; each non-empty record advances it one second
                        // before the duplicate check, so stored r_date values differ, e.g. the
                        // first gets now plus 1 s.
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date());
                        for (int k = 0; k < addr.length; k++) {
                            int i;
                            data=UMYTESRW.readUM(addr[k]);
                            // Each block holds ten records of 16 hex chars (8 bytes) starting at
                            // char 8: tcd, hour, minute, second, year, month, day, then code.
                            for(i=0;i<10;i++){
                                String tcd = data.substring(8+i*16, 10+i*16);
                                LogModel.i("YT**UMMainActivity","tcd,"+tcd);
                                // A tcd of 00 marks an empty slot, which is skipped without
                                // advancing the clock.
                                if("00".equals(tcd)){
                                    continue;
                                }
                                // Record number across blocks in hex, e.g. block k=1, slot i=5
                                // gives 15, stored as f.
                                String num = Integer.toHexString(k*10+i);
                                c.add(Calendar.SECOND, 1);
                                timenow = sdf.format(c.getTime());

                                String hour=H2I(data.substring(10+i*16, 12+i*16));
                                String min=H2I(data.substring(12+i*16, 14+i*16));
                                String sec=H2I(data.substring(14+i*16, 16+i*16));
                                String year=H2I(data.substring(16+i*16, 18+i*16));
                                String month=H2I(data.substring(18+i*16, 20+i*16));
                                String day=H2I(data.substring(20+i*16, 22+i*16));
                                String code=data.substring(22+i*16, 24+i*16);
                                // A record already stored with the same mfg, tcd and decoded date
                                // and time is skipped, so repeating the read does not duplicate
                                // rows.
                                String sel = "select * from info where mfg_no = ? and tcd =? and str10 =? and str11 =? and str12 =? and str13 =? and str14 =? and str15 =?";
                                String[] ss ={mfg,tcd,year,month,day,hour,min,sec};
                                cr = upDb.rawQuery(sel, ss);
                                if (cr != null) {
                                    if (cr.getCount() > 0) {
                                        continue;
                                    }
                                }
                                // Unused columns get the placeholder '-'. str9 holds the raw code
                                // hex, str10-15 the decimal date and time parts, and str17 the app
                                // package version.
                                ContentValues cv4 = new ContentValues();
                                cv4.put("mfg_no", mfg);
                                cv4.put("empl", user);
                                cv4.put("r_date", timenow);
                                cv4.put("tcd", tcd);
                                cv4.put("str1", "-");
                                cv4.put("str2", "-");
                                cv4.put("str3", "-");
                                cv4.put("str4", "-");
                                cv4.put("str5", "-");
                                cv4.put("str6", "-");
                                cv4.put("str7", "-");
                                cv4.put("str8", "-");
                                cv4.put("str9", code);
                                cv4.put("str10", year);
                                cv4.put("str11", month);
                                cv4.put("str12", day);
                                cv4.put("str13", hour);
                                cv4.put("str14", min);
                                cv4.put("str15", sec);
                                cv4.put("str16", "-");
                                cv4.put("str17", packageVer);
                                cv4.put("str18", "-");
                                cv4.put("str19", "-");
                                cv4.put("str20", "-");
                                cv4.put("str21", num);
                                cv4.put("str22", "-");
                                cv4.put("str23", "-");
                                cv4.put("str24", "-");
                                cv4.put("str25", "-");
                                cv4.put("str26", "-");
                                cv4.put("str27", "-");
                                cv4.put("str28", "-");
                                cv4.put("str29", "-");
                                cv4.put("str30", "-");
                                cv4.put("str31", "-");
                                cv4.put("deliver", "-");
                                upDb.insert("info", null, cv4);
                            }
                        }
                    }finally {
                        // Closes the cursor from the latest query, and the database link, even
                        // when a read or insert throws.
                        if (cr != null) {
                            cr.close();
                        }
                        MTDBHelper.getDBHelper(UMMainActivity.this).closeLink();
                    }
                    handler.sendMessage(handler.obtainMessage(1));
                }catch (Exception e){
                    handler.sendMessage(handler.obtainMessage(80,e.toString()));
                }finally {
                    // Runs after success or failure, so the progress view opened by message 61 is
                    // always hidden.
                    handler.sendMessage(handler.obtainMessage(62));
                }
            }
        }.start();
    }
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Once the activity is finishing, every message goes to the default handler and is
            // ignored here.
            if(isFinishing()){
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case 1:
                    ToastUtils.showLong(mContext,getString(R.string.data_save_ok));
                    tv_date.setText(getString(R.string.run_t)+":"+time);
                    tv_count.setText(getString(R.string.run_c)+":"+count);
                    break;
                case 61:
                    showProgressDialog(msg.obj.toString());
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 80:
                    DialogUtils.showDialog(mContext,msg);
                    break;
                case 81:
                    // A one-button dialog whose confirm closes the activity.
                    DialogInfo dialog = new DialogInfo.Builder(mContext).setMessage(LogModel.getMsg(msg)).setPositive(getString(R.string.confirm)) .setNegative(null)
                            .addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View view) {
                                    finish();
                                }
                                @Override
                                public void clickNegative(View view) {
                                }
                            }).create();
                    dialog.show();dialog.setSize(mContext);
                    break;
                case 90:
                    ToastUtils.showLong(mContext,msg);
                    break;
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper discards queued click messages; the application-wide serial port
        // reference is cleared and this activity deregistered.
        if(handlerThread!=null){
            handlerThread.quit();
        }
        MyApplication.getInstance().setSerialPort(null);
        MyApplication.getInstance().removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A first Back press, or one more than 2000 ms after the last, only shows a hint and
            // restarts the window; a second press within it clears the port and finishes.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, getString(R.string.back_info),Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            }
            else {
                MyApplication.getInstance().setSerialPort(null);
                MyApplication.getInstance().removeActivity(this);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /*16进制转int*/
    public String H2I(String data) {
        // Null, empty or non-hex input gives 0; otherwise one hex field becomes a decimal string,
        // e.g. 1E gives 30.
        if (data == null || data.equals("")) {
            return "0";
        }

        try {
            return String.valueOf(Integer.parseInt(data, 16));
        } catch (NumberFormatException e) {
            return "0";
        }
    }
    /*16进制转long*/
    public String H2L(String data) {
        if (data == null || data.equals("")) {
            return "0";
        }

        try {
            // Long covers the eight-digit header fields, e.g. FFFFFFFF gives 4294967295 instead of
            // failing as an int would.
            return String.valueOf(Long.parseLong(data, 16));
        } catch (NumberFormatException e) {
            return "0";
        }
    }



}
