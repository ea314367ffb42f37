/*
 * Shows a live table of SDS position values read from the device and, when a status flag asks for
 * it, offers a button that leads to the SDS adjustment screen. A Timer polls the device every
 * second on its own thread and stores the SDS count and raw data in fields; the main-thread
 * handler then redraws the edit box and the data list from them. Swipe-to-refresh and the initial
 * load run startRead and checkSds on plain threads, and they clear ifrun so the timer skips
 * polling meanwhile. ifrun is also cleared in onPause and onDestroy and set again in onResume.
 */
package com.fenvoto.mpua.state;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y12Deal;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyApplication;

public class Y15SdsActivity extends LocalY15Activity {


    private EditText et_sds;
    private ListView sdslst;
    private ListView sdsdatalist;
    private int sdsAmount;
    /**
     * Gate for the timer task; the task also clears it after a read failure, so polling stays off
     * until onResume or a refresh sets it back to true.
     */
    private boolean ifrun = true;
    /**
     * Raw string from the last Mode73 read; it stays empty until the first successful poll, and
     * the handler skips the table redraw while it is empty.
     */
    private String BData = "";
    private Timer timer;
    private List itemList3;

    ArrayList listItem = new ArrayList();
    ArrayList listItemD = new ArrayList();
    private DialogList dialogList;
    private Button bt_set;
    @Override
    protected int getContentViewId() {
        return R.layout.activity_sds_y15;
    }

    @Override
    protected void initViews(){
        super.initViews();
        try {
            // initView must run before initListener, because initListener attaches its click
            // listener to bt_set, which initView looks up.
            initView();
            disposeTitle();
            initSwipe();
            initListener();
        } catch (Exception e) {
            // A failure anywhere in setup becomes a what-9 message, which the handler shows as a
            // toast.
            handler.sendMessage(handler.obtainMessage(9,e.toString()));
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        //请求任务
        timer = new Timer();
        // First run after 1000 ms, then every 1000 ms on the Timer's own thread; each run that
        // reads successfully sends a what-0 message to the main handler.
        timer.schedule(task,1000,1000);
    }

    private void initSwipe(){
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true,400);
        srl.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        new Thread() {
                            @Override
                            public void run() {
                                // Pauses the timer's polling so its reads do not interleave with
                                // startRead and checkSds; it is set back to true only after both
                                // return.
                                ifrun = false;
                                startRead(handler);
                                checkSds();
                                ifrun = true;
                                // The spinner must be stopped on the main thread, so it goes
                                // through the main-looper handler after 100 ms.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        srl.setRefreshing(false);
                                    }
                                }, 100);
                            }
                        }.start();
                    }
                }
        );
    }

    private void disposeTitle(){
        setTitle(null,handler);
        initTitle(getString(R.string.sds_location));
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                // Back from the title bar goes to Y15StateActivity rather than simply popping this
                // screen, the same as the hardware back key in onKeyDown.
                Y15StateActivity.jump(mContext);
                finish();
            }
        });
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        // Runs off the main thread because FunctionModel.selectItem3 is called
                        // here; disposeMore then posts the dialog work back to the main handler.
                        disposeMore(mContext);
                    }
                }.start();
            }
        });
        // Initial load, done the same way as a swipe refresh but without a spinner to stop.
        new Thread(){
            @Override
            public void run() {
                super.run();
                ifrun = false;
                startRead(handler);
                checkSds();
                ifrun = true;
            }
        }.start();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15StateActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void disposeMore(final Context context){
        try {
            // Loaded on the calling background thread and stored in a field, which the runnable
            // posted below reads on the main thread.
            itemList3 = FunctionModel.selectItem3(context);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancels any earlier dialog so that repeated taps on the more button leave
                    // only one list open.
                    if(dialogList!=null)dialogList.cancel();
                    final Y15Dialog  y15Dialog = new Y15Dialog(context);
                    dialogList = new DialogList.Builder(context)
                            .setMessage(getString(R.string.Status_15))
                            .setList(y15Dialog.getListItem(4,itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    RecordLog.record(mContext, new RecordLog("Y15SdsA", name, LOG_TAG));
                                    // After the chosen target is opened, this screen is finished,
                                    // so at most one of them stays on the back stack.
                                    y15Dialog.jump(name);
                                    if (dialogList != null)dialogList.cancel();
                                    finish();
                                }
                            }).create();
                    dialogList.show();
                    dialogList.setSize(context);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15SdsActivity",e);
        }
    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        // bt_set starts in its layout state and is made visible only by checkSds, so this dialog
        // is reachable only when the status bits call for an adjustment.
        bt_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomDialog.showAlertDialog(mContext,getString(R.string.sds_set1),getString(R.string.no), getString(R.string.yes), new CustomDialog.CustomClickListener() {
                    @Override
                    public void clickPositive() {

                    }

                    @Override
                    public void clickNegative() {
                        // Only the clickNegative callback opens the adjustment screen;
                        // clickPositive does nothing and just lets the dialog close.
                        Y15SdsSetActivity.jump(mContext);
                    }
                });
            }
        });
    }

    /**
     * 检查是否需要调整
     */
    private void checkSds() {

        try {
            // Runs on a background thread (initial load or swipe refresh); the flag byte is the
            // two hex characters at index 50–52 of the returned string, so "0A" there gives FC =
            // 10.
            final String bData = Y15RW.readAddr(0x4072D0L, 32);
            final int FC = Integer.parseInt(bData.substring(50, 52), 16);
            LogModel.i("YT**Y15SdsActivity", "fc," + FC);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If bit 3 or bit 4 of FC is set, as tested by Y15Model.isBitV1, the raw data
                    // is logged and the button is shown; nothing here hides it again.
                    if (Y15Model.isBitV1(FC, 3) || Y15Model.isBitV1(FC, 4)) {
                        LogCollect.collectLog(MyApplication.getContext(), "0038", LOG_TAG, "sds34," + FC + "," + bData);
                        bt_set.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15SdsActivity",e);
        }
    }

    public static void jump(Context context){
        Intent intent = new Intent(context, Y15SdsActivity.class);
        context.startActivity(intent);
    }

    private void initView(){
        et_sds = findViewById(R.id.sdsE);
        sdslst=findViewById(R.id.sdslist);
        sdslst.setBackgroundColor(0xffffff00);
        sdsdatalist=findViewById(R.id.sdsdata_list);
        sdsdatalist.setBackgroundColor(0xffcccccc);
        bt_set=findViewById(R.id.bt_set);
        //生成动态数组，并且转载数据
        HashMap<String, Object> map = new HashMap<>();
        map.put("item1", "SDS");
        map.put("item2", getString(R.string.theoretical_value));
        map.put("item3", getString(R.string.floor_high_val));
        map.put("item4", getString(R.string.travel_val));
        listItem.add(map);
        //生成适配器的Item和动态数组对应的元素
        SimpleAdapter listItemAdapter = new SimpleAdapter(this,
                listItem,//数据源
                R.layout.sds_list,//ListItem的XML实现
                new String[]{"item1", "item2", "item3", "item4"},
                new int[]{R.id.sdsitem1, R.id.sdsitem2, R.id.sdsitem3, R.id.sdsitem4});
        //添加并且显示表头
        sdslst.setAdapter(listItemAdapter);

    }
    @Override
    public void onResume() {
        ifrun = true;
        super.onResume();
    }

    /**
     * Rebuilds the SDS data list from the raw Mode73 string for the current sdsAmount count n; it
     * is called only from the what-0 branch of the handler on the main thread.
     */
    protected void refresh_sds(String BData1) {
        listItemD.clear();
        // Row labels run up and then back down: for n = 2 they are SDS1U, SDS2U, SDS2D, SDS1D, so
        // there are 2n rows.
        List<String> stringList = new ArrayList<>();
        for(int i=0;i<sdsAmount;i++){
            stringList.add("SDS"+(i+1)+"U");
        }
        for(int i=sdsAmount;i>0;i--){
            stringList.add("SDS"+i+"D");
        }
        String SDSPosLi,SDSPosZou,SDSPosShi;

        // Rows are built only when n is below 9; for 9 or more the list is cleared and no new
        // adapter is set.
        if(sdsAmount<9){//少于9台SDS有效
            int k;
            for(int i=1;i<=sdsAmount*2;i++){

                if(i<=sdsAmount) {
                    // Up rows read their 4-wide hex fields backwards from offsets 70, 134 and 198,
                    // each step 4 characters apart: with i = 2, k = 8 gives 62, 126 and 190.
                    k=i*4;
                    SDSPosLi = String.valueOf(Integer.parseInt(Y12Deal.GetString(BData1,70-k,4),16));//地址值
                    SDSPosShi = String.valueOf(Integer.parseInt(Y12Deal.GetString(BData1,134-k,4),16));//地址值
                    SDSPosZou = String.valueOf(Integer.parseInt(Y12Deal.GetString(BData1,198-k,4),16));//地址值
                }else {
                    // Down rows count forward from offsets 6, 70 and 134: with n = 2, i = 3 gives
                    // k = 4 and offsets 10, 74 and 138, and i = 4 gives k = 0 and offsets 6, 70
                    // and 134.
                    k=(sdsAmount*2-i)*4;
                    SDSPosLi = String.valueOf(Integer.parseInt(Y12Deal.GetString(BData1,k+6,4),16));//地址值
                    SDSPosShi = String.valueOf(Integer.parseInt(Y12Deal.GetString(BData1,k+70,4),16));//地址值
                    SDSPosZou = String.valueOf(Integer.parseInt(Y12Deal.GetString(BData1,k+134,4),16));//地址值
                }

                HashMap<String, Object> map = new HashMap<>();
                // Columns item2 to item4 receive the three parsed decimal values under the header
                // columns set in initView.
                map.put("item1", stringList.get(i-1));
                map.put("item2", SDSPosLi);
                map.put("item3", SDSPosShi);
                map.put("item4", SDSPosZou);
                listItemD.add(map);
            }
            SimpleAdapter listItemAdapter = new SimpleAdapter(this,
                    listItemD,//数据源
                    R.layout.sds_list,//ListItem的XML实现
                    new String[]{"item1", "item2", "item3", "item4"},
                    new int[]{R.id.sdsitem1, R.id.sdsitem2, R.id.sdsitem3, R.id.sdsitem4});
            sdsdatalist.setAdapter(listItemAdapter);
        }
    }

    @Override
    public void onPause() {
        ifrun = false;
        super.onPause();
    }

    /**
     * Reads the SDS count, then the Mode73 block; both are written to fields and read later on the
     * main thread by the handler.
     */
    final TimerTask task = new TimerTask(){

        @Override
        public void run() {
            try {
                if(ifrun) {
                        String data = Y15RW.readAddr(0x407142L, 2);
                        // The count is the hex field at index 6–10 of the reply, so "0003" gives
                        // sdsAmount = 3.
                        sdsAmount = Integer.valueOf(data.substring(6, 10), 16);
                        BData = Y15RW.readAddr(Y15INFO.Mode73.AddrR, Y15INFO.Mode73.LenR);
                    handler.sendMessage(handler.obtainMessage(0 ,"flush"));
                }
            } catch (Exception err){
                // After any read or parse error the task stops polling and reports the error as a
                // toast; polling resumes only once ifrun is set back to true.
                ifrun = false;
                handler.sendMessage(handler.obtainMessage(9,err.toString()));
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Cancelling the Timer stops all future runs of task; it is set to null so the cancel
        // happens only once.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        ifrun = false;
        super.onDestroy();
    }

    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the activity is finishing are dropped, so the views are
            // not touched.
            if (isFinishing()) {//要退出
                return;
            }
            try {
                switch (msg.what){
                    case 0:
                        // sdsAmount is shown even when BData is still empty, but the table is
                        // redrawn only once data has arrived.
                        et_sds.setText(String.valueOf(sdsAmount));
                        if(BData.length()!=0) {
                            refresh_sds(BData);
                        }
                        break;
                    case 9:
                        Toast.makeText(Y15SdsActivity.this,""+LogModel.getMsg(msg),Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15SdsActivity",e);
                Toast.makeText(Y15SdsActivity.this,""+LogModel.getMsg(msg),Toast.LENGTH_SHORT).show();
            }
        }
    };

}
