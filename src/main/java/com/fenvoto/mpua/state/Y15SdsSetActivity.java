/*
 * Screen for entering SDS adjustment amounts and writing them to the device. A single
 * HandlerThread runs every device access in order: prepare first, then set, so the two never
 * overlap. prepare reads a flag byte and a 4-wide block, then shows and pre-fills the SDS1U and
 * SDS1D fields whose bits are set. The button builds a confirmation text from those fields, and
 * confirming queues set, which writes each non-empty field. The main-thread handler turns what
 * codes 61, 62, 9 and 80 into progress, toast and dialog calls.
 */
package com.fenvoto.mpua.state;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytlibs.MyApplication;

public class Y15SdsSetActivity extends LocalY15Activity {

    private EditText et_1u;
    private EditText et_1d;
    private LinearLayout ll_1u;
    private LinearLayout ll_1d;
    private Button bt_set;
    private HandlerThread thread;
    private Handler childHandler;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_sds_set;
    }


    @Override
    protected void initViews(){
        super.initViews();
        try {
            initView();
            initListener();
        } catch (Exception e) {
            LogModel.printEx("YT**Y15SdsSetActivity",e);
            // The error goes to the main handler as what 90.
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        disposeTitle();
        initThread();
    }

    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {//要退出
                return;
            }
            try {
                switch (msg.what){
                    // 61 and 62 bracket set: the progress dialog opens before the first write and
                    // closes in set's finally block.
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 9:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext,msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15SdsSetActivity",e);
                handler.sendMessage(handler.obtainMessage(90,e.toString()));
            }
        }
    };


    private void disposeTitle(){
        initTitle(getString(R.string.adjust1));
        // setTitle receives the handler, so title-bar messages are handled by the switch above.
        setTitle(null,handler);
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
    }

    private void prepare(){
        try{
            startRead(handler);
            // Same flag byte as the SDS status screen: hex characters 50–52 of the 32-wide read.
            final String bData = Y15RW.readAddr(0x4072D0L, 32);
            final int F6 = Integer.parseInt(bData.substring(50, 52), 16);
            LogModel.i("YT**Y15SdsSetActivity","F6,"+F6);
            final String d92 = Y15RW.readAddr(0x407D92L, 4);

            if (Y15Model.isBitV1(F6, 3)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The shown value is 20 plus the hex field at index 10–14 of d92, so
                        // "0005" gives 25.
                        final int d4 =20+Integer.parseInt(d92.substring(10, 14), 16);
                        LogCollect.collectLog(MyApplication.getContext(), "0038", LOG_TAG, "sds03," + F6+","+bData+","+d92+","+d4);
                        et_1u.setText("" + d4);
                        ll_1u.setVisibility(View.VISIBLE);
                    }
                });

            }
            if (Y15Model.isBitV1(F6, 4)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // SDS1D uses the field at index 6–10 of the same read, also offset by 20.
                        final int d2 = 20+Integer.parseInt(d92.substring(6, 10), 16);
                        LogCollect.collectLog(MyApplication.getContext(), "0038", LOG_TAG, "sds04," + F6+","+bData+","+d92+","+d2);
                        et_1d.setText("" + d2);
                        ll_1d.setVisibility(View.VISIBLE);
                    }
                });
            }
        }catch (Exception e){
            // A failed read is shown as a dialog, and the fields stay hidden.
            handler.sendMessage(handler.obtainMessage(80,e.toString()));
        }

    }
    private void show(){
        StringBuilder sbSDS1 = new StringBuilder();
        String e = et_1u.getText().toString().toUpperCase();
        // Empty and "0" fields are left out of the message; if both are left out, no dialog
        // appears and nothing is written.
        if(!e.isEmpty() && !"0".equals(e)){
            sbSDS1.append("SDS1U安装位置需向下移动").append(e).append(" mm").append("\n");
        }

        e = et_1d.getText().toString().toUpperCase();
        if(!e.isEmpty() && !"0".equals(e)){
            sbSDS1.append("SDS1D安装位置需向上移动").append(e).append(" mm").append("\n");
        }

        if (sbSDS1.length() > 0) {
            final String info = "SDS安装位置调整" + "\n" + sbSDS1 + "\n" + "\n" + "1、点击确认按钮" + "\n" + "2、按照提示信息调整，调整完成后请重启电梯";
            CustomDialog.showAlertDialog(mContext, info, getString(R.string.confirm), getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                @Override
                public void clickPositive() {
                    // set runs on the child thread, queued after prepare, so the blocking writes
                    // and sleeps stay off the main thread.
                    childHandler.sendMessage(childHandler.obtainMessage(2));

                }

                @Override
                public void clickNegative() {
                }
            });
        }
    }

    private void set(){
        try {
            handler.sendMessage(handler.obtainMessage(61));
            String e = et_1u.getText().toString().toUpperCase();
            // set checks only for emptiness, so a "0" in one field is still written when the other
            // field triggered the dialog.
            if(!e.isEmpty()) {
                LogCollect.collectLog(MyApplication.getContext(), "0038", LOG_TAG, "sds13," + e);
                // The decimal entry becomes at least four uppercase hex digits, so 25 gives
                // "0019"; %04X only pads, so 70000 gives "11170". A non-numeric entry throws and
                // is reported through what 80.
                e = String.format("%04X", Long.parseLong(e));
                // Each value is sent as two writes to the same address with a one-second pause
                // between them: first a fixed command word, then the prefix followed by the hex
                // value.
                Y15RW.writeAddr(0x4072E0L, 4, "80130002");
                Thread.sleep(1000);
                Y15RW.writeAddr(0x4072E0L, 4, "8011" + e);
            }

            e = et_1d.getText().toString().toUpperCase();
            if(!e.isEmpty()) {
                LogCollect.collectLog(MyApplication.getContext(), "0038", LOG_TAG, "sds14," + e);
                e = String.format("%04X", Long.parseLong(e));
                Y15RW.writeAddr(0x4072E0L, 4, "80120002");
                Thread.sleep(1000);
                Y15RW.writeAddr(0x4072E0L, 4, "8010" + e);
            }
            // Only reached if every write returned without throwing; the fields are then cleared
            // on the main thread.
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully)));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //成功清空
                    et_1d.setText("");
                    et_1u.setText("");

                    et_1d.getText().clear();
                    et_1u.getText().clear();
                }
            });
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            // Runs on success and on failure, so the progress dialog opened by what 61 is always
            // closed.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }


    private void initThread(){
        thread = new HandlerThread("thread");
        thread.start();
        // Both message types run one at a time on this looper, so a set queued by the dialog waits
        // until prepare has finished.
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            public boolean handleMessage(Message message) {
                switch (message.what){
                    case 1:
                        prepare();
                        break;
                    case 2:
                        set();
                        break;
                }
                return false;
            }
        });
        // Starts prepare as soon as the thread is ready.
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit stops the looper and drops any queued prepare or set that has not started yet.
        if(thread!=null)  thread.quit();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key goes to Y15StateActivity, while the title-bar back only
            // finishes this screen.
            Y15StateActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        bt_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focus is cleared before show reads the fields.
                et_1d.clearFocus();
                et_1u.clearFocus();
                show();
            }
        });
    }

    public static void jump(Context context){
        Intent intent = new Intent(context, Y15SdsSetActivity.class);
        context.startActivity(intent);
    }

    private void initView(){
        bt_set = findViewById(R.id.bt_set);
        ll_1d = findViewById(R.id.ll_1d);
        ll_1u = findViewById(R.id.ll_1u);
        et_1d = findViewById(R.id.et_1d);
        et_1u = findViewById(R.id.et_1u);
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
