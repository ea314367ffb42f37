/*
 * Shows a dialog-sized window that loads a list of entries from HighModel on a background thread
 * and shows each entry's "name" value in a list. The loader thread and the main-looper handler
 * work through message codes: 61 shows the waiting view, 2 binds the loaded list, 80 reports a
 * load failure in a dialog and 62 hides the waiting view at the end. The isRunning flag stops a
 * second load from starting while one is still running, and the OK button closes the window.
 */
package com.fenvoto.mpua;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.fenvoto.mpua.models.HighModel;

import java.util.ArrayList;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.zaltafen.Dialog1Activity;

public class SurveyHighActivity extends Dialog1Activity {
    /**wait*/
    private LinearLayout ll_wait;
    /**error information*/
    private ListView lv_info;
    /**error list*/
    private ArrayList valueList;

    /**Data handler*/
    @SuppressLint("HandlerLeak")
    final Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() has begun are dropped, so late results from the
            // loader thread do not touch the views of a closing window.
            if(isFinishing()){
                return;
            }
            try {
                switch (msg.what){
                    case 61:
                        ll_wait.setVisibility(View.VISIBLE);
                        lv_info.setVisibility(View.GONE);
                        break;
                    case 62://hide waiting view
                        ll_wait.setVisibility(View.GONE);
                        break;
                    case 2:
                        ll_wait.setVisibility(View.GONE);
                        lv_info.setVisibility(View.VISIBLE);
                        // SimpleAdapter needs each element of valueList to be a map; its "name"
                        // entry is written into the tv_key view of each list_item1 row.
                        SimpleAdapter adapter=new SimpleAdapter(SurveyHighActivity.this,valueList, R.layout.list_item1,
                                new String[]{"name"},
                                new int[]{R.id.tv_key});
                        lv_info.setAdapter(adapter);
                        break;
                    case 80:
                        DialogUtils.showDialog(SurveyHighActivity.this,msg);
                        break;
                    case 90:
                        ToastUtils.showLong(SurveyHighActivity.this,msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**SurveyHighActivity",e);
                // A failure while updating views is reported as a long toast through code 90
                // rather than thrown out of the handler.
                handler.sendMessage(handler.obtainMessage(90,e.toString()));
            }
        }
    };
    /**data loading thread is running?*/
    private volatile boolean isRunning=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_high);
        setWindow(0.80f);
        try {
            initViews();

            // Loading starts only after initViews, because the handler's cases use ll_wait and
            // lv_info.
            dispose();
        } catch (Exception e) {
            LogModel.printEx("YT**SurveyHighActivity",e);
        }
    }

    /**initialize views*/
    private void initViews(){
        lv_info=(ListView) findViewById(R.id.lv_info);
        ll_wait=(LinearLayout)findViewById(R.id.ll_wait);
        Button bt_ok=(Button)findViewById(R.id.bt_ok);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**Load the error list in a background thread*/
    private void dispose(){
        // A call made while a load is still running only shows a retry-later toast.
        if(isRunning){
            Toast.makeText(this,getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
            return;
        }
        isRunning=true;
        new Thread(){
            @Override
            public void run() {
                // This thread sends its messages in order, so the waiting view appears before the
                // list is bound or the error dialog is shown.
                handler.sendMessage(handler.obtainMessage(61));

                try {
                    //error list
                    valueList= HighModel.getHighError(SurveyHighActivity.this);
                    // valueList is assigned before code 2 is sent, so the handler binds the list
                    // that was just loaded.
                    handler.sendMessage(handler.obtainMessage(2));
                } catch (Exception e) {
                    LogModel.printEx("YT**SurveyHighActivity",e);
                    // On failure the list stays hidden, and code 80 carries the error text to a
                    // dialog.
                    handler.sendMessage(handler.obtainMessage(80,LogModel.getError(e)));
                }finally {
                    // Runs after both success and failure, so dispose can be called again and the
                    // waiting view is hidden; on success code 2 has already shown the list.
                    isRunning=false;
                    handler.sendMessage(handler.obtainMessage(62));
                }
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }
}
