/*
 * Shows a device's MPU version and reads memory at a hex address the user types or steps.
 * initEvents starts the handlerThread and queues prepare on childHandler. prepare gets the MPU
 * version from DrModel, chooses the read width in type from its prefix, and sends the result to
 * the main-thread handler, which shows it and reveals ll_mpu. The read, add and subtract buttons
 * each queue a read on the same background looper, and the read's address and value come back
 * through handler. Device calls run off the UI thread, and all view changes go through handler.
 */
package zaltafen.yt.ytpmdr.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.view.dialog.DialogList;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytpmdr.DrParamActivity;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrPage;
import zaltafen.yt.ytpmdr.model.DrRwModel;

public class DrMpuActivity extends LocalDrActivity implements View.OnClickListener{

    private EditText et_address, et_value;
    private Button bt_add, bt_subtract, bt_read;
    private TextView tv_show;
    private LinearLayout ll_mpu;
    private DialogList dialogList;
    /**
     * Read width code passed to DrRwModel.read2; prepare keeps 20 unless the MPU version starts
     * with "MPA", which gives 15.
     */
    private int type = 20;
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper in initThread: what 11 runs prepare, what 21 runs read. It
     * is null until initEvents runs, so button clicks rely on initEvents having run first.
     */
    private Handler childHandler;
    /**
     * mfg is filled by prepare and later passed to FunctionModel.selectItem3 for the menu; ad
     * keeps the last address text taken by add or subtract.
     */
    private String mfg,ad;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_mpu;
    }

    /**
     * Starts this screen from any context with no extras.
     */
    public static void jump(Context context){
        Intent intent = new Intent(context, DrMpuActivity.class);
        context.startActivity(intent);
    }

    /**
     * A pull-down runs prepare again on a new plain Thread, not on childHandler's queue. The
     * spinner is then hidden 100 ms after prepare returns.
     */
    private void initSwipe() {
        // 声明SwipeRefreshLayout这个变量
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true,400);
        // 下拉时触发SwipeRefreshLayout的下拉动画，动画完毕之后就会回调这个方法
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread() {
                    @Override
                    public void run() {
                        // 重新加载数据
                        prepare();

                        //关闭刷新进度条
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

    @Override
    protected void initViews() {
        super.initViews();
        // initView must come before initListener, since the listeners attach to the fields it
        // assigns.
        initView();
        initListener();
        initSwipe();
    }

    private void initView(){
        et_address = findViewById(R.id.et_address);
        et_value = findViewById(R.id.et_value);
        bt_add = findViewById(R.id.bt_add);
        bt_subtract = findViewById(R.id.bt_subtract);
        bt_read = findViewById(R.id.bt_read);
        tv_show = findViewById(R.id.tv_show);
        ll_mpu = findViewById(R.id.ll_mpu);
    }

    private void initListener(){
        bt_add.setOnClickListener(this);
        bt_subtract.setOnClickListener(this);
        bt_read.setOnClickListener(this);

        et_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // All three buttons end by queueing what 21. Add and subtract first rewrite the address
        // field by one.
        switch (v.getId()) {
            case R.id.bt_read:
                childHandler.sendMessage(childHandler.obtainMessage(21));
                break;
            case R.id.bt_add:
                ad = et_address.getText().toString();
                LogModel.i("YT**DrMpuActivity", "e ad," + ad);
                // An empty field stops here, and no read is queued.
                if(ad.isEmpty()) return;

                // The field is parsed as hex. For example, "0000FFFF" gives 65535 + 1 = 65536, and
                // "%08X" turns that into "00010000", padded to at least eight upper-case digits.
                long lAdd = Long.parseLong(ad,16)+1;
                String add = String.format("%08X",(lAdd));
                // The field is set before the message is queued, so the background read picks up
                // the stepped address.
                et_address.setText(add);

                childHandler.sendMessage(childHandler.obtainMessage(21));
                break;
            case R.id.bt_subtract:
                ad = et_address.getText().toString();
                LogModel.i("YT**DrMpuActivity", "e ad," + ad);
                if(ad.isEmpty()) return;

                // Math.max keeps the address at zero or above. "00000001" becomes "00000000", and
                // "00000000" stays "00000000".
                long lSub = Math.max(Long.parseLong(ad,16)-1, 0);
                String sub = String.format("%08X",lSub);
                et_address.setText(sub);

                childHandler.sendMessage(childHandler.obtainMessage(21));
                break;
            default:
                break;
        }
    }


    @Override
    protected void initEvents() {
        super.initEvents();
        initThread();
        // Queues prepare as the first job on the background looper, ahead of any read a later
        // click adds.
        childHandler.sendMessage(childHandler.obtainMessage(11));

        initTitle();

        // Cancelled and cleared in onDestroy.
        timer = new Timer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key opens DrParamActivity and finishes this screen. Returning true
        // stops the default back handling.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            DrParamActivity.jump(mContext);
            finish();
            return true;
        }else{
            return super.onKeyDown(keyCode,event);
        }
    }

    private void initTitle() {
        initTitle(getString(R.string.param_mpu));

        initBack(new TCallback() {
            @Override
            public void click(View v) {
                DrParamActivity.jump(mContext);
                finish();
            }
        });

        // Each tap builds a new parameter menu and cancels any earlier dialog first. The list
        // depends on mfg as set by the last prepare, and mfg is still null before prepare runs.
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                if(dialogList != null){
                    dialogList.cancel();
                }
                try {
                    List<String> itemList3 = FunctionModel.selectItem3(mContext, mfg);

                    DrPage drPage = new DrPage(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.parameter))
                            .setList(drPage.getListParam(itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    // After drPage.jumpParam navigates, the dialog is closed and
                                    // this activity finishes.
                                    drPage.jumpParam(name);

                                    if(dialogList != null){
                                        dialogList.cancel();
                                    }
                                    finish();
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }catch (Exception e){
                    LogModel.printEx("YT**DrMpuActivity",e);
                    // A failure while building the menu appears as a dialog through what 90.
                    handler.sendMessage(handler.obtainMessage(90,e.toString()));
                }
            }
        });
    }

    private void initThread() {
        //启动一个线程，该线程用于发送数据
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Once the activity is finishing, queued jobs are skipped.
                if(isFinishing()) return false;
                switch (msg.what) {
                    case 11:
                        prepare();
                        break;
                    case 21:
                        read();
                        break;

                }
                // Returning false passes the message on to the Handler's own handleMessage, which
                // is not overridden here.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(handlerThread != null) {
            // Quitting the looper discards any messages still queued.
            handlerThread.quit();
        }

        isStop = true;
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Outcomes: an empty version sends what 11, so tv_show shows the "not supported" text and
     * ll_mpu stays hidden. A version longer than three characters sets type and sends what 12. A
     * version of one to three characters sends nothing.
     */
    private void prepare() {
        try {
            String ver = DrModel.getVersionName();
            mfg = DrModel.getMFG();
            LogModel.i("YT**DrMpuActivity","ver,"+ver);

            String mpu_ver;
            try {
                mpu_ver = DrModel.getMpuVer();
                LogModel.i("YT**DrMpuActivity","mpu_ver,"+mpu_ver);
            }catch (Exception e){
                // Wrapped so the outer catch handles it. That catch only logs, so a failed version
                // read shows nothing on screen.
                throw new RuntimeException(e);
            }

            if(mpu_ver.isEmpty()){
                handler.sendMessage(handler.obtainMessage(11,getString(R.string.not_supported)));
            }else if(mpu_ver.length()>3){
                //处理兼容性
                if(mpu_ver.startsWith("MPB")){
                    // Examples: "MPA100" sets type to 15, while "MPB100" or "XYZ9" sets it to 20.
                    type = 20;
                }else if(mpu_ver.startsWith("MPA")){
                    type = 15;
                }else
                    type = 20;

                handler.sendMessage(handler.obtainMessage(12,mpu_ver));
            }

        }catch (Exception e){
            LogModel.printEx("YT**DrMpuActivity",e);
        }
    }

    private void read(){
        try {
            // isStop stays true for the whole read and is reset in finally, so the timer task
            // skips its work while a read is in progress.
            isStop = true;

            String ad = et_address.getText().toString();
            LogModel.i("YT**DrMpuActivity", "e ad," + ad);
            // The thrown message is the localized text, shown as a long toast through what 80 in
            // the catch below.
            if(ad.isEmpty()){
                throw new Exception(getString(R.string.address_input_error));
            }

            // The address text goes to DrRwModel.read2 unchanged. The returned Bundle is read
            // under the keys "ad" and "value".
            Bundle bundle = DrRwModel.read2(ad,type);
            LogModel.i("YT**DrMpuActivity","r data,"+bundle);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Shows the address and value joined by one space, for example "00001000
                    // 1234".
                    et_value.setText(bundle.getString("ad")+" "+bundle.getString("value"));
                }
            });
        }catch (Exception e){
            LogModel.printEx("YT**DrMpuActivity",e);
            handler.sendMessage(handler.obtainMessage(80,e.toString()));
        }finally {
            isStop = false;
        }
    }

    /**
     * The timer is created in initEvents. isStop is shared by read and the task below.
     */
    private Timer timer;
    private boolean isStop;

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Ignores messages that arrive after the activity starts finishing.
            if(isFinishing()) return;
            try {
                switch (msg.what){
                    case 90:
                        DialogUtils.showDialog(mContext,msg);
                        break;
                    case 80:
                        ToastUtils.showLong(mContext,msg);
                        break;

                    case 61:
                        showProgressDialog(msg.obj.toString()+"\n"+getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 11:
                        tv_show.setText(msg.obj.toString());
                        break;
                    case 12:
                        ll_mpu.setVisibility(View.VISIBLE);
                        tv_show.setText("U8："+ msg.obj.toString());
                        break;
                }

            }catch (Exception e){
                LogModel.printEx("YT**DrMpuActivity",e);
            }
        }
    };

    /**
     * When no read is running, this only logs the current address text.
     */
    final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if(!isStop){
                try {
                    String ad = et_address.getText().toString();
                    LogModel.i("YT**DrMpuActivity", "et ad," + ad);
                }catch (Exception e){
                    LogModel.printEx("YT**DrMpuActivity",e);
                }
            }
        }
    };
}
