/*
 * Turns a device's PTC protection on or off through register "001A" and shows its state.
 * initEvents starts a HandlerThread and queues prepare, which reads the register and posts the
 * open or closed text to tv_info. The open and close buttons queue a write of "0001" or "0000",
 * followed by another prepare, so the shown state is read back from the device. The more menu
 * leads to other tool pages; reopening this page needs a ProtectActivity check unless the stored
 * key time matches the current time string. Back returns to DrToolActivity.
 */
package zaltafen.yt.ytpmdr.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.view.dialog.DialogList;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrPage;
import zaltafen.yt.ytpmdr.model.DrRwModel;

public class DrPTCActivity extends LocalDrActivity implements View.OnClickListener{
    private Button bt_open, bt_close;
    private TextView tv_info, tv_show;
    private HandlerThread handlerThread;
    private Handler childHandler;
    private DialogList dialogList;
    /**
     * Filled by prepare and used to build the more menu's item list.
     */
    private String mfg;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_ptc;
    }

    @Override
    protected void initViews() {
        super.initViews();

        initView();
        initTitle();
        initSwipe();
        initListener();
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        initThread();
        // What 1 queues the first prepare on the background looper.
        childHandler.sendMessage(childHandler.obtainMessage(1));

        // Fixed hint: keep PTC protection off if the door motor has no PTC plug-in, and if it has
        // one, connect it to the board's PTC terminal and turn protection on.
        tv_show.setText("提示：\n1、若门机马达没有配PTC插件，请保持PTC保护功能为关闭状态；\n2、" +
                "若门机马达配有PTC插件，请将马达PTC插件查到门机控制板PTC端子上，并将PTC保护功能开启");
    }

    /**
     * The manufacturer is set as the title only if it is non-empty and contains no "*". A failure
     * anywhere here reaches the user as a dialog through what 80.
     */
    private void prepare() {
        try {
            mfg = DrModel.getMFG();
            if(mfg.length()!=0 && !mfg.contains("*")){
                setTitle(mfg,handler);
            }

            // Reads one word from register "001A".
            String s1A = DrRwModel.read1("001A",1);
            LogModel.i("YT**DrPTCActivity","s1A,"+s1A);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only "0001" and "0000" change tv_info; any other value leaves the previous
                    // text in place.
                    switch (s1A){
                        case "0001":
                            tv_info.setText(R.string.ptc_open_state);
                            break;
                        case "0000":
                            tv_info.setText(R.string.ptc_close_state);
                            break;
                    }
                }
            });
        }catch (Exception e){
            LogModel.printEx("YT**DrPTCActivity",e);
            handler.sendMessage(handler.obtainMessage(80,e.toString()));
        }
    }

    /**
     * Unlike the MPU screen, a pull-down here reloads nothing. It only hides the spinner after 100
     * ms.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key opens DrToolActivity, finishes this screen, and consumes the
        // event.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            DrToolActivity.jump(mContext);
            finish();
            return true;
        }else{
            return super.onKeyDown(keyCode,event);
        }
    }

    private void initTitle() {
        initTitle(getString(R.string.ptc_overheating));

        initBack(new TCallback() {
            @Override
            public void click(View v) {
                DrToolActivity.jump(mContext);
                finish();
            }
        });

        // Rebuilds the tool menu on each tap, cancelling any earlier dialog. The list comes from
        // drPage.getListItem with group 6 and the items selected for mfg.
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
                            .setMessage(getString(R.string.xdr))
                            .setList(drPage.getListItem(6,itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    if (name.equals(getString(R.string.ptc_overheating))) {
                                        // This page opens directly only when the current time
                                        // string, built with argument 10, equals the key time
                                        // saved in SharedFlag.
                                        String time = TimeModel.getCurrentTime(10);
                                        String getTime = new SharedFlag(mContext).getKeyTime();
                                        if (time.equals(getTime)) {
                                            startActivity(new Intent(mContext, DrPTCActivity.class));
                                            if(dialogList != null){
                                                dialogList.cancel();
                                            }
                                            finish();
                                        } else {
                                            // Otherwise ProtectActivity runs with flag 2. The
                                            // dialog stays open until launcherProtect's callback
                                            // closes it.
                                            Intent intent1 = new Intent(mContext, ProtectActivity.class);
                                            intent1.putExtra("flag", 2);
                                            launcherProtect.launch(intent1);
                                        }
                                    } else {
                                        // Any other item goes through drPage.jump, and then this
                                        // screen closes.
                                        drPage.jump(name);

                                        if(dialogList != null){
                                            dialogList.cancel();
                                        }
                                        finish();
                                    }
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }catch (Exception e){
                    LogModel.printEx("YT**DrPTCActivity",e);
                    handler.sendMessage(handler.obtainMessage(90,e.toString()));
                }
            }
        });
    }

    private void initListener() {
        bt_open.setOnClickListener(this);
        bt_close.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Both buttons only queue work; the device write happens on the background looper.
        switch (view.getId()){
            case R.id.bt_open:
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            case R.id.bt_close:
                childHandler.sendMessage(childHandler.obtainMessage(3));
                break;
        }
    }

    private void initView() {
        bt_open = findViewById(R.id.bt_open);
        bt_close = findViewById(R.id.bt_close);
        tv_info = findViewById(R.id.tv_info);
        tv_show = findViewById(R.id.tv_show);
    }

    private void initThread() {
        //启动一个线程，该线程用于发送数据
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Queued jobs are skipped once the activity is finishing.
                if(isFinishing()) return false;
                switch (msg.what) {
                    case 1:
                        prepare();
                        break;
                    case 2:
                        // The write comes first, then prepare reads "001A" back, so tv_info shows
                        // the device's value rather than the value just requested.
                        open();
                        prepare();
                        break;
                    case 3:
                        close();
                        prepare();
                        break;

                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(handlerThread != null) {
            // Stops the background looper and discards any jobs still queued.
            handlerThread.quit();
        }
    }

    private void open(){
        try {
            // Success and failure both send what 90, which this screen's handler shows as a long
            // toast made from the button label plus the success text, or from the exception.
            DrRwModel.write1("001A","0001");
            handler.sendMessage(handler.obtainMessage(90,bt_open.getText().toString()+getString(R.string.successfully)));
        }catch (Exception e){
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }
    }

    private void close(){
        try {
            DrRwModel.write1("001A","0000");
            handler.sendMessage(handler.obtainMessage(90,bt_close.getText().toString()+getString(R.string.successfully)));
        }catch (Exception e){
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(isFinishing()) return;
            switch (msg.what) {
                case 80:
                    DialogUtils.showDialog(mContext,msg);
                    break;
                case 90:
                    ToastUtils.showLong(mContext,msg);
                    break;

                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
            }
        }
    };

    /**
     * Registered as a field initializer, so it exists before the activity starts, as
     * registerForActivityResult requires. RESULT_OK reopens this page and finishes the current
     * one. Any result closes the menu dialog.
     */
    private final ActivityResultLauncher launcherProtect = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            LogModel.i("YT**DrPTCActivity","launcherProtect");
            if(result.getResultCode() == RESULT_OK){
                Intent it = new Intent(mContext, DrPTCActivity.class);
                startActivity(it);
                finish();
            }
            if(dialogList != null){
                dialogList.cancel();
            }
        }
    });
}
