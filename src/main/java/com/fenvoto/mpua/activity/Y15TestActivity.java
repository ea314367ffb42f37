/*
 * Provides a test screen that polls one device address and lists each reading against a reference
 * value. Pressing the first button reads the address from the input, or a default, on a new
 * thread, keeps the last 4-digit reading as the reference and starts a fresh list. It then asks
 * the UI to attach an adapter, clears faults and records, and enables polling. A Timer then reads
 * the address every 300 ms and posts a row flagged 0 when the reading matches the reference and 1
 * when it differs. The second button and onPause stop polling; onDestroy also cancels the timer.
 */
package com.fenvoto.mpua.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvoto.mpua.adapter.Info11Adapter1;
import com.fenvoto.mpua.entity.Info11Entity;
import com.fenvoto.mpua.models.Y15FaultModel;
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class Y15TestActivity extends LocalY15Activity{
    private Button bt_1, bt_2;
    private ListView lv_show;
    private EditText et_input;
    Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if (isFinishing())
                return;
            try {
                switch(msg.what){
                    // 11 builds the adapter over the newly created list; 12 adds the polled row
                    // here on the UI thread, where the list view reads the list, and redraws.
                    case 11:
                        adapter1 = new Info11Adapter1(mContext, entityList);
                        lv_show.setAdapter(adapter1);
                        break;
                    case 12:
                        entityList.add(msg.obj);
                        if(adapter1 != null){
                            adapter1.notifyDataSetChanged();
                        }
                        break;
                    default:break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15TestActivity", e);
            }
        }
    };
    /**
     * Address under test; it stays 0 until the first button sets it, and the timer then reads the
     * default address.
     */
    private long ad = 0;
    private String value;
    /**
     * Set only at the end of the first button's work, so the timer adds rows only after the
     * reference and the list exist.
     */
    private boolean isRun;
    private Timer timer;
    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_test;
    }
    @Override
    protected void initViews() {
        super.initViews();
        bt_1 = (Button)findViewById(R.id.bt_1);
        bt_2 = (Button)findViewById(R.id.bt_2);
        lv_show = (ListView)findViewById(R.id.lv_show);
        et_input = (EditText) findViewById(R.id.et_input);
        initListener();
    }
    private Info11Adapter1 adapter1;
    private void initListener() {
        bt_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try{
                            String temp = et_input.getText().toString();
                            // An empty input uses 0x00800250; otherwise the text is read as hex,
                            // so "800250" gives the same address. Text that is not hex throws, is
                            // logged, and polling stays off.
                            if(temp.isEmpty()){
                                ad = 0x00800250;
                            }else{
                                ad = Long.parseLong(temp, 16);
                            }
                            LogModel.i("YT**Y15TestActivity", "ad0," + String.format("%08X", ad));
                            // Four reads are made in turn, and only the last reply supplies the
                            // reference value.
                            Y15RW.readAddr(ad, 3);
                            Y15RW.readAddr(ad, 2);
                            Y15RW.readAddr(ad, 3);
                            String rec = Y15RW.readAddr(ad, 2);
                            value = rec.substring(6, 10);
                            // Each press replaces the list, so rows from an earlier run disappear
                            // once message 11 attaches the new adapter.
                            entityList = new ArrayList<>();
                            entityList.add(new Info11Entity(0, "0", value));
                            handler.sendMessage(handler.obtainMessage(11));
                            Y15FaultModel.clearFault();
                            Y15FaultModel.clearRecord();
                            isRun = true;
                        }catch(Exception e){
                            LogModel.printEx("YT**Y15TestActivity", e);
                        }
                    }
                }.start();
            }
        });
        bt_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops polling only; the rows already listed remain.
                isRun = false;
            }
        });
    }
    List entityList;
    @Override
    protected void initEvents() {
        super.initEvents();
        timer = new Timer();
        // First poll after 1000 ms, then every 300 ms, on the Timer's own thread.
        timer.schedule(task, 1000, 300);
    }
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if(isRun){
                try{
                    LogModel.i("YT**Y15TestActivity", "ad," + String.format("%08X", ad));
                    String value_ = null;
                    if(ad == 0){
                        value_ = Y15RW.readAddr0("00800250", 2).substring(6, 10);
                    }else{
                        value_ = Y15RW.readAddr0(String.format("%08X", ad), 2).substring(6, 10);
                    }
                    // Flag 0 marks a reading equal to the reference and 1 a changed reading; both
                    // are posted as new rows.
                    if(value_.equals(value)){
                        handler.sendMessage(handler.obtainMessage(12, new Info11Entity(0, String.valueOf(0), value_)));
                    }else{
                        handler.sendMessage(handler.obtainMessage(12, new Info11Entity(1, String.valueOf(1), value_)));
                    }
                }catch(Exception e){
                    LogModel.printEx("YT**Y15TestActivity", e);
                }
            }
        }
    };
    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15TestActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Nothing restarts polling on resume; the first button must be pressed again.
        isRun = false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRun = false;
        // cancel ends the timer thread; isRun is cleared first so a poll that runs meanwhile posts
        // nothing.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }
}
