/*
 * Shows an inverter's fault state. A worker HandlerThread reads inverter registers through
 * InvModel, builds list and grid adapters, and posts them to the main-thread handler, which also
 * shows the wait dialog on message 61, hides it on 62 and toasts errors on 90. A full read
 * (message 1, from startup, the refresh button and the swipe) runs readInfo, readRecord,
 * readDetail and selectFault in that order: readRecord sets haveFault, which gates the last two,
 * and readInfo sets mfg_no, which selectFault uses. The clear button (message 2) writes 0001 to
 * register 0C06 and then re-reads only the record and detail. Back, by key or title button, goes
 * to FaultCurrentActivity.
 */
package com.fenvoto.mpua.fault;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.adapter.InvInfo11Adapter;
import com.fenvoto.mpua.adapter.InvInfo32Adapter;
import com.fenvoto.mpua.adapter.InvLightAdapter;
import com.fenvoto.mpua.adapter.InvRecordAdapter;
import com.fenvoto.mpua.entity.Info11Entity;
import com.fenvoto.mpua.entity.InvRecordEntity;
import com.fenvoto.mpua.entity.Light0Entity;
import com.fenvoto.mpua.models.InvModel;
import com.fenvoto.mpua.models.Y12Deal;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15FaultModel;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.widget.UserListView;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytdatabase.MTDBHelper;

public class FaultInvActivity extends LocalY15Activity implements View.OnClickListener {
    /**
     * Worker-thread handler: message 1 runs a full read, message 2 runs clear then re-read, and it
     * also takes the swipe-refresh runnable. It is null until initThread runs in initEvents, so
     * the buttons and the swipe rely on that having happened.
     */
    private Handler childHandler;
    /**
     * The one open "more" dialog; a new one cancels the previous one first.
     */
    private DialogList dialogList;
    /**
     * Set by readInfo from Y15Model.getNumY15 and used by selectFault as the saved record key and
     * query filter; message 2 does not refresh it.
     */
    private String mfg_no;
    private List itemList3;
    /**
     * Owns the worker looper; it is quit in onDestroy.
     */
    private HandlerThread handlerThread;
    private Button bt_refresh, bt_clear;
    private LinearLayout ll_fault;
    private UserGridView gv_mpu, gv_info, gv_detail, gv_lamp;
    private UserListView lv_record, lv_tcd17;
    private TextView tv_17;
    /**
     * Set by readRecord from register 0C00: false when it reads 0000, true otherwise. readDetail
     * and selectFault return at once when it is false. If that first read throws before the flag
     * is set, the value from the previous read remains.
     */
    private boolean haveFault;
    @Override
    protected int getContentViewId() {
        return R.layout.activity_fault_inv;
    }
    /**
     * Starts this screen from any context; no extras are passed.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, FaultInvActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void initViews() {
        super.initViews();
        // Failures while finding views or setting up the swipe are logged, not thrown, so the
        // screen still opens.
        try {
            initView();
            initSwipe();
        }catch (Exception e){
            LogModel.printEx("YT**FaultInvActivity",e);
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The title-bar back goes to FaultCurrentActivity rather than the previous screen, the
        // same as onKeyDown.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                FaultCurrentActivity.jump(mContext);
                finish();
            }
        });
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                disposeMore();
            }
        });
        initTitle(getString(R.string.inv_fault));
        setTitle(null,handler);
        // The thread must exist before the first message; message 1 starts the initial full read
        // as soon as events are wired.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    /**
     * Runs on the main thread from the more button. It builds the item list, then posts the dialog
     * creation to the main looper. Choosing an item logs it, lets Y15Dialog jump for that name,
     * closes the dialog and finishes this screen.
     */
    private void disposeMore(){
        try {
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancels a dialog still open from an earlier tap so two are never stacked.
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext).setMessage(getString(R.string.fault_clear)).setList(y15Dialog.getItemF(0,itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    RecordLog.record(mContext, new RecordLog("FaultInvA",name,LOG_TAG));
                                    y15Dialog.jumpF(name);
                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }
                                    finish();
                                }
                            }).create();
                    dialogList.show();
                    // Sizing is applied after show.
                    dialogList.setSize(mContext);
                }
            });
        }catch (Exception e){
            LogModel.printEx("YT**FaultInvActivity",e);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key by returning true, so only the jump and finish run; other keys go
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FaultCurrentActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Every message runs on this single worker thread, so requests from the buttons and the swipe
     * are handled one at a time in arrival order.
     */
    private void initThread(){
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Drops queued work once the activity is finishing, so no register reads start for
                // a closing screen.
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 1:
                            // The finally sends 62 even if readData throws, so the dialog opened
                            // by 61 is hidden; the exception then reaches the outer catch and is
                            // toasted through 90.
                            handler.sendMessage(handler.obtainMessage(61));
                            try {
                                LogModel.i("YT**FaultInvActivity", "time001");
                                readData();
                                LogModel.i("YT**FaultInvActivity", "time002");
                            } finally {
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                        // Clear: writes 0001 to register 0C06, then re-reads records and detail so
                        // the screen shows the result. readInfo and selectFault are not repeated,
                        // so mfg_no and the code 17 list keep their last values.
                        case 2:
                            handler.sendMessage(handler.obtainMessage(61));
                            try {
                                // A failure anywhere in this sequence is toasted through message
                                // 90 and skips the remaining steps.
                                startRead(handler);
                                InvModel.writeModel("0C06","0001");
                                readRecord();
                                readDetail();
                            }catch (Exception e){
                                LogModel.printEx("YT**FaultInvActivity",e);
                                handler.sendMessage(handler.obtainMessage(90, e.toString()));
                            }finally {
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**FaultInvActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets Handler go on to its own handleMessage, which does nothing
                // here.
                return false;
            }
        });
    }
    private void readData(){
        // Order matters: readInfo sets mfg_no and readRecord sets haveFault before readDetail and
        // selectFault read them.
        readInfo();
        readRecord();
        readDetail();
        selectFault();
    }
    /**
     * Main-thread handler: 61 shows and 62 hides the wait dialog, 80 shows a dialog built from the
     * message, 90 toasts the text from LogModel.getMsg; other codes are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips UI work once finishing, so late messages from the worker do not touch a
            // closing window.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**FaultInvActivity", e);
            }
        }
    };
    @Override
    public void onDestroy() {
        // Quitting the looper discards messages still queued, so pending reads do not run after
        // the screen is gone.
        super.onDestroy();
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }
    private void initSwipe(){
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // The spinner is drawn scaled and comes to rest 400 px from the top.
        srl.setProgressViewEndTarget(true,400);
        srl.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Hides the fault block before the read; readRecord shows it again only
                        // when 0C00 is not 0000.
                        ll_fault.setVisibility(View.GONE);
                        // The swipe refresh runs readData through childHandler, after any request
                        // queued there. It sends no 61/62, so the swipe spinner is the only
                        // progress shown.
                        childHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                readData();
                                // 最后的最后一步是需要更新完界面UI后关闭加载进度条。
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        srl.setRefreshing(false);
                                    }
                                }, 100);
                            }
                        });
                    }
                });
    }
    /**
     * Only caches views and wires the two buttons; the grids and lists get their adapters later
     * from the worker via handler.post.
     */
    private void initView(){
        gv_mpu = findViewById(R.id.gv_mpu);
        gv_info = findViewById(R.id.gv_info);
        gv_detail = findViewById(R.id.gv_detail);
        gv_lamp = findViewById(R.id.gv_lamp);
        lv_record = findViewById(R.id.lv_record);
        lv_tcd17 = findViewById(R.id.lv_tcd17);
        bt_refresh = findViewById(R.id.bt_refresh);
        bt_clear = findViewById(R.id.bt_clear);
        bt_refresh.setOnClickListener(this);
        bt_clear.setOnClickListener(this);
        ll_fault = findViewById(R.id.ll_fault);
        tv_17 = findViewById(R.id.tv_17);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bt_refresh:
                RecordLog.record(mContext, new RecordLog("FaultInvA",bt_refresh.getText().toString(),LOG_TAG));
                // Both buttons hide the fault block first; the worker shows it again when a fault
                // is read.
                ll_fault.setVisibility(View.GONE);
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_clear:
                RecordLog.record(mContext, new RecordLog("FaultInvA",bt_clear.getText().toString(),LOG_TAG));
                ll_fault.setVisibility(View.GONE);
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
        }
    }

    /**
     * Fills gv_mpu with one version entry and gv_info with three values from registers 0001, 0501
     * and 0A00. Adapters are built on the worker thread and set through handler.post, since views
     * may only be touched on the main thread. Any failure is logged, and a grid whose adapter was
     * not yet posted keeps its old content.
     */
    private void readInfo() {
        try {
            List<Info11Entity> list1 = new ArrayList<>();
            startRead(handler);
            // Kept in the field for selectFault.
            mfg_no = Y15Model.getNumY15();
            String version = Y15Model.getU40(true).getString("name");
            Info11Entity entity1 = new Info11Entity();
            entity1.setName("版本");
            entity1.setContent(version);
            list1.add(entity1);
            final InvInfo11Adapter adapter1 = new InvInfo11Adapter(this, list1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_mpu.setAdapter(adapter1);
                }
            });
            List<Info11Entity> list=new ArrayList<>();
            Info11Entity entity = new Info11Entity();
            String data1 = InvModel.readModel("0001");
            entity = new Info11Entity();
            entity.setName("I<font><small>N_INV</small></font>");
            entity.setContent(NumberUtils.getDecimal(data1, 2, 2) + " A");
            list.add(entity);
            String data501 = InvModel.readModel("0501");
            entity = new Info11Entity();
            entity.setName("I<font><small>N_Motor</small></font>");
            entity.setContent(NumberUtils.getDecimal(data501, 2, 2) + " A");
            list.add(entity);
            String dataA01 = InvModel.readModel("0A00");
            entity = new Info11Entity();
            entity.setName("Npulse");
            // Register 0A00 is shown as a plain decimal count: hex text 00C8 gives 200. Non-hex
            // text throws, and gv_info is then not updated.
            entity.setContent("" + Integer.parseInt(dataA01, 16));
            list.add(entity);
            final InvInfo11Adapter adapter = new InvInfo11Adapter(this, list);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_info.setAdapter(adapter);
                }
            });
        }catch (Exception e){
            LogModel.printEx("YT**FaultInvActivity",e);
        }
    }
    /**
     * Reads the six record registers 0C00 to 0C05 in order. 0C00 decides whether there is a fault
     * at all; when it reads 0000 the method returns before building the list, so lv_record keeps
     * the adapter it had.
     */
    private void readRecord(){
        try {
            List<InvRecordEntity> recordList = new ArrayList<>();
            for(int i=0;i<6;i++){
                // The address is 0x0C00 plus i as four upper-case hex digits: i=3 gives 0C03.
                final String data0 = InvModel.readModel(String.format("%04X", (Integer.parseInt("0C00", 16) + i)));
                LogModel.i("YT**FaultInvActivity","data0:"+data0);
                if(i==0){
                    if("0000".equals(data0)){
                        haveFault = false;
                        return;
                    }else {
                        haveFault = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ll_fault.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                InvRecordEntity entity = new InvRecordEntity();
                entity.setId(i+".");
                // The fault code is the low byte, the last two of the four hex digits: 0117 gives
                // code 17. Text shorter than four characters makes substring throw; the catch logs
                // it and lv_record is not updated.
                String code = data0.substring(2,4);
                entity.setCode(code);
                // Code 00 marks an empty slot: its row keeps only number and code, with no content
                // or way looked up.
                if(!"00".equals(code)){
                    Map<String,String> map = InvModel.getContent(this,code);
                    entity.setContent(map.get("content"));
                    entity.setWay(map.get("way"));
                }
                recordList.add(entity);
            }
            final InvRecordAdapter invRecordAdapter = new InvRecordAdapter(this,recordList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lv_record.setAdapter(invRecordAdapter);
                }
            });
        }catch (Exception e){
            LogModel.printEx("YT**FaultInvActivity",e);
        }
    }
    /**
     * Runs only when readRecord found a fault. Two independent try blocks: the first fills
     * gv_detail from registers 0C07 to 0C0E, 0C13 and 0C12, the second fills gv_lamp from bits of
     * 0C11. A failure in one block still lets the other update.
     */
    private void readDetail(){
        if(!haveFault) return;
        try {
            List<Info11Entity> list = new ArrayList<>();
            String data7 = InvModel.readModel("0C07");
            Info11Entity entity = new Info11Entity();
            entity.setName("频率命令");
            entity.setContent(NumberUtils.getDecimal(data7,  2,2) + " Hz");
            list.add(entity);

            String data8 = InvModel.readModel("0C08");
            entity = new Info11Entity();
            entity.setName("输出频率");
            entity.setContent(NumberUtils.getDecimal(data8,  2,2) + " Hz");
            list.add(entity);

            String data9 = InvModel.readModel("0C09");
            entity = new Info11Entity();
            entity.setName("电机转速");
            entity.setContent(NumberUtils.getDecimal(data9, 2,2) + " Hz");
            list.add(entity);

            String dataA = InvModel.readModel("0C0A");
            entity = new Info11Entity();
            entity.setName("输出电流");
            entity.setContent(NumberUtils.getDecimal(dataA,  2,2) + " Amp");
            list.add(entity);

            String dataB = InvModel.readModel("0C0B");
            entity = new Info11Entity();
            entity.setName("输出电压命令");
            entity.setContent(NumberUtils.getDecimal(dataB, 1,1) + " V");
            list.add(entity);

            String dataC = InvModel.readModel("0C0C");
            entity = new Info11Entity();
            entity.setName("DCBus电压");
            entity.setContent(NumberUtils.getDecimal(dataC, 1,1) + " V");
            list.add(entity);

            String dataD = InvModel.readModel("0C0D");
            entity = new Info11Entity();
            LogModel.i("YT**FaultInvActivity",Integer.parseInt(dataD, 16)+"");
            entity.setName("散热器温度");
            String showD = "0";
            // Example: FFF6 is 65526, above 32767, so 65526 - 65536 gives -10 ℃; 0028 gives 40 ℃.
            int tempD = Integer.parseInt(dataD, 16);
            // 16-bit two's complement value
            if (tempD > 32767) {
                showD=(tempD-65536) + " ℃";
            }else {
                showD=tempD + " ℃";
            }
            entity.setContent(showD);
            list.add(entity);

            String dataE = InvModel.readModel("0C0E");
            entity = new Info11Entity();
            entity.setName("转矩命令");
            entity.setContent(NumberUtils.getDecimalSign(dataE, 1,1) + " %");
            list.add(entity);

            // 0C13 is shown in days and 0C12 in minutes under the same label, days first.
            String data13 = InvModel.readModel("0C13");
            Info11Entity entity1 = new Info11Entity();
            entity1.setName("累计运行时间");
            entity1.setContent(Integer.parseInt(data13, 16) + " day");
            list.add(entity1);

            String data12 = InvModel.readModel("0C12");
            entity1 = new Info11Entity();
            entity1.setName("累计运行时间");
            entity1.setContent(Integer.parseInt(data12, 16) + " min");
            list.add(entity1);
            final InvInfo32Adapter adapter = new InvInfo32Adapter(this, list);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_detail.setAdapter(adapter);
                }
            });
        }catch (Exception e){
            LogModel.printEx("YT**FaultInvActivity",e);
        }
        try {
            String data11 = InvModel.readModel("0C11");
            int temp11 = Integer.parseInt(data11, 16);
            LogModel.i("YT**FaultInvActivity","0C11:"+data11+","+temp11);
            List<Light0Entity> lightList = new ArrayList<>();
            Light0Entity lightEntity = new Light0Entity();
            lightEntity.setName("RUN");
            // Bit index 0 drives a pair: RUN gets 1 and STOP 0 when isBitV1 is true, the reverse
            // when false, so exactly one of the pair gets 1. Bit index 1 does the same for REV and
            // FWD.
            if (Y15Model.isBitV1(temp11, 0)) {
                lightEntity.setIvResource(1);
            } else {
                lightEntity.setIvResource(0);
            }
            lightList.add(lightEntity);

            lightEntity = new Light0Entity();
            lightEntity.setName("STOP");
            if (Y15Model.isBitV1(temp11, 0)) {
                lightEntity.setIvResource(0);
            } else {
                lightEntity.setIvResource(1);
            }
            lightList.add(lightEntity);

            lightEntity = new Light0Entity();
            lightEntity.setName("REV");
            if (Y15Model.isBitV1(temp11, 1)) {
                lightEntity.setIvResource(1);
            } else {
                lightEntity.setIvResource(0);
            }
            lightList.add(lightEntity);

            lightEntity = new Light0Entity();
            lightEntity.setName("FWD");
            if (Y15Model.isBitV1(temp11, 1)) {
                lightEntity.setIvResource(0);
            } else {
                lightEntity.setIvResource(1);
            }
            lightList.add(lightEntity);

            lightEntity = new Light0Entity();
            lightEntity.setName("15B");
            // Bit indexes 5, 6 and 7 each drive one lamp on its own: 15B, 10T and Ins.
            if (Y15Model.isBitV1(temp11, 5)) {
                lightEntity.setIvResource(1);
            } else {
                lightEntity.setIvResource(0);
            }
            lightList.add(lightEntity);

            lightEntity = new Light0Entity();
            lightEntity.setName("10T");
            if (Y15Model.isBitV1(temp11, 6)) {
                lightEntity.setIvResource(1);
            } else {
                lightEntity.setIvResource(0);
            }
            lightList.add(lightEntity);

            lightEntity = new Light0Entity();
            lightEntity.setName("Ins");
            if (Y15Model.isBitV1(temp11, 7)) {
                lightEntity.setIvResource(1);
            } else {
                lightEntity.setIvResource(0);
            }
            lightList.add(lightEntity);
            final InvLightAdapter invLightAdapter = new InvLightAdapter(this, lightList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gv_lamp.setAdapter(invLightAdapter);
                }
            });
        }catch (Exception e){
            LogModel.printEx("YT**FaultInvActivity",e);
        }
    }
    /**
     * Runs only when a fault was read. Saves a detail record through Y15FaultModel.saveY15Detail,
     * then loads the newest localinfo row for this mfg_no with error code 17. If a row exists, it
     * is shown in lv_tcd17 and tv_17 is made visible. When no row matches, tv_17 and lv_tcd17 are
     * left as they were.
     */
    private void selectFault() {
        if(!haveFault) return;
        try {
            LogModel.i("YT**FaultInvActivity","001");
            String olmGroup = new SharedUser(mContext).getGroup();
            String delivery = "";
            if(Y15Model.isDeliver()){
                delivery = "00";
            }else {
                delivery = "81";
            }
            // The bundle passes mfg_no from readInfo, an empty plan number, the user's group,
            // isSave true, the delivery code chosen above and page 85.
            Bundle bundle = new Bundle();
            bundle.putString("mfg_no",mfg_no);
            bundle.putString("plan_no","");
            bundle.putString("olmGroup",olmGroup);
            bundle.putBoolean("isSave", true);
            bundle.putString("deliver",delivery);
            bundle.putString("page", "85");
            Y15FaultModel.saveY15Detail(this,bundle);
            LogModel.i("YT**FaultInvActivity","002");
            List<HashMap<String, Object>> list;
            Cursor cursor = null;
            try {
                SQLiteDatabase sql = MTDBHelper.getDBHelper(this).openLink();
                // Sorted newest first; only the first row is read, so the list holds at most one
                // entry, with seq 1.
                String sel = "select * from localinfo where mfg_no = ? and errcode=? order by time desc";
                cursor = sql.rawQuery(sel, new String[]{mfg_no,"17"});
                list = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("seq", "1");
                    map.put("time", cursor.getString(cursor.getColumnIndex("time")));
                    map.put("runcode", cursor.getString(cursor.getColumnIndex("runcode")));
                    map.put("errcode", cursor.getString(cursor.getColumnIndex("errcode")));
                    String direction = cursor.getString(cursor.getColumnIndex("direction"));
                    // direction is parsed as decimal and dr as hex before Y12Deal turns them into
                    // display values. A non-numeric value throws, is logged, and nothing is shown.
                    map.put("direction", Y12Deal.GetDirect(Integer.parseInt(direction)));
                    map.put("speed", cursor.getString(cursor.getColumnIndex("speed")));
                    map.put("currentf", cursor.getString(cursor.getColumnIndex("currentf")));
                    map.put("targef", cursor.getString(cursor.getColumnIndex("targef")));
                    String dr = cursor.getString(cursor.getColumnIndex("dr"));
                    map.put("dr", Y12Deal.GetDoor(Integer.parseInt(dr, 16)));
                    list.add(map);
                }
            }finally {
                // Closes the cursor and then the helper's link, even when a read throws.
                if(cursor!=null)cursor.close();
                MTDBHelper.getDBHelper(this).closeLink();
            }
            if(list.size()>0){
                // The keys map one-to-one, in order, onto the nine views of the y12_errrecord row
                // layout.
                final SimpleAdapter listItemAdapter = new SimpleAdapter(this, list,
                        R.layout.y12_errrecord,
                        new String[]{"seq", "time", "runcode", "errcode", "direction", "speed", "currentf", "targef", "dr"},
                        new int[]{R.id.y12errseq, R.id.y12occurtime, R.id.y12errruncode, R.id.y12errcode, R.id.y12imdirection,
                                R.id.y12speeddata,
                                R.id.y12floornow, R.id.y12floorend, R.id.y12imdroc});
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tv_17.setVisibility(View.VISIBLE);
                        lv_tcd17.setAdapter(listItemAdapter);
                    }
                });
            }
        }catch (Exception e){
            LogModel.printEx("YT**FaultInvActivity",e);
        }
    }
}
