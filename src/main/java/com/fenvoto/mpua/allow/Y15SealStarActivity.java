/*
 * Reads a 3-unit block from the device and a function list, then shows or hides two buttons that
 * lead to other screens. On startup, message 0 runs prepare on a HandlerThread worker. A
 * pull-to-refresh instead runs prepare on a new plain thread. prepare does its reads off the main
 * thread and posts the visibility changes back to it. Tapping a visible button logs the tap, opens
 * the chosen screen and closes this one. Back navigation returns to Y15AllowActivity.
 */
package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.activity.WarnInfoActivity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;

public class Y15SealStarActivity extends LocalY15Activity implements View.OnClickListener {

    private Handler childHandler;
    private HandlerThread handlerThread;


    private Button bt_contactor;
    private Button bt_electric;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_seal_star;
    }

    @Override
    protected void initViews() {
        super.initViews();
        bt_contactor=findViewById(R.id.bt_contactor);
        bt_contactor.setOnClickListener(this);
        bt_electric=findViewById(R.id.bt_electric);
        bt_electric.setOnClickListener(this);

        initSwipe();
    }

    /**
     * Both buttons stay hidden unless the function list contains "E_8_11_1". With that entry
     * present, the electric button shows when characters 8-10 of rData are anything but "00". The
     * contactor button shows only when characters 6-8 equal "0A". A failure is shown as a long
     * toast (code 90) with the exception text.
     */
    private void prepare(){

        try {

            startRead(handler);
            final String rData=Y15RW.readAddr(8389985L,3);
            final List<String> list= FunctionModel.selectItem4(mContext);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (list.contains("E_8_11_1")){

                        if ("00".equals(rData.substring(8,10))){
                            bt_electric.setVisibility(View.GONE);
                        }else {
                            bt_electric.setVisibility(View.VISIBLE);
                        }
                    }else {
                        bt_electric.setVisibility(View.GONE);
                    }

                    if (list.contains("E_8_11_1")){

                        if ("0A".equals(rData.substring(6,8))){
                            bt_contactor.setVisibility(View.VISIBLE);
                        }else {
                            bt_contactor.setVisibility(View.GONE);
                        }

                    }else {
                        bt_contactor.setVisibility(View.GONE);
                    }
                }
            });

        } catch (Exception e) {
            LogModel.printEx("YT**Y15SealStarActivity",e);
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }

    }


    private void initSwipe() {
        final SwipeRefreshLayout srl= findViewById(R.id.srl);
        //设置下拉控件转圈的颜色
        srl.setColorSchemeResources(R.color.colorAccent);
        //设置下拉控件的尺寸，会影响转圈的大小
        srl.setSize(SwipeRefreshLayout.LARGE);
        //设置下拉多远距离松手的距离
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts a new thread that calls prepare directly rather than through
                // childHandler. The spinner is cleared 100 ms after prepare returns.
                new Thread() {
                    @Override
                    public void run() {
                        prepare();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }
    /**
     * The worker thread must exist before message 0 is posted to it, so initThread runs first.
     */
    @Override
    protected void initEvents() {
        super.initEvents();

        initTitle(getString(R.string.seal_star));
        setTitle(null,handler);

        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });

        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15AllowActivity.jump(mContext);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public static void jump(Context context){
        Intent intent=new Intent(context,Y15SealStarActivity.class);
        context.startActivity(intent);
    }

    /**
     * The cast assumes every registered view is a Button, which holds for both listeners set in
     * initViews. The button text is recorded before navigating, and both branches close this
     * screen.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        Button bt= (Button) v;
        RecordLog.record(mContext,new RecordLog("Y15SealStarA",bt.getText().toString(),LOG_TAG));

        switch (v.getId()) {
            case R.id.bt_contactor:
                SealContactorActivity.jump(mContext);
                finish();
                break;
            case R.id.bt_electric:
                Intent intent=new Intent(mContext, WarnInfoActivity.class);
                // The tag extra value 2 is passed to WarnInfoActivity, which reads it.
                intent.putExtra("tag",2);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The worker runs only message 0. Its finally block sends 62 after every message, on success
     * or failure, to hide any progress dialog.
     */
    private void initThread(){
        handlerThread=new HandlerThread("feedback");
        handlerThread.start();
        childHandler=new Handler(handlerThread.getLooper(),new Handler.Callback(){

            @Override
            public boolean handleMessage(Message msg) {

                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what){
                        case 0:
                            prepare();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15SealStarActivity",e);
                    handler.sendMessage(handler.obtainMessage(80,e.toString()));
                }finally {
                    handler.sendMessage(handler.obtainMessage(62));
                }
                return false;
            }
        });
    }

    /**
     * Quitting the looper stops the worker thread. A refresh thread that is already running is not
     * stopped by this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread!=null){
            handlerThread.quit();
        }
    }

    /**
     * Handles 61 and 62 for the progress dialog, 80 for a dialog and 90 for a long toast, and
     * ignores messages once the activity is finishing.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (isFinishing()) {
                return;
            }

            switch (msg.what) {

                case 61:
                    showProgressDialog(LogModel.getMsg(msg));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 80:
                    DialogUtils.showDialog(mContext,msg);
                    break;
                case 90:
                    ToastUtils.showLong(mContext,msg);
                    break;
                default:
            }
        }
    };

}
