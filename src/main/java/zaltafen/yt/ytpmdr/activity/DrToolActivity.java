/*
 * Drives a door-controller fault-check screen. A Timer polls sixteen registers starting at address
 * 2100 every 500 ms, and the main-thread handler turns that 64-hex-character block into mode,
 * state, fault, warning, indicator, MPU and exit information, plus a step-by-step guide with test
 * buttons. Commands written to register 2000 (stop, confirm, clear, jog end, MPU clear) are queued
 * on a HandlerThread, while the jog buttons only set drOrder and let each timer tick send the open
 * or close command. The fields data, status2100, stateCode, errorBundle and warnBundle are written
 * by the timer or worker thread and read on the main thread. isStop pauses polling during
 * lifecycle pauses, the startup reads and MPU clearing.
 */
package zaltafen.yt.ytpmdr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.ACDInfo;
import com.fenvoto.mpua.models.MFCInfo;
import com.garrilin.view.dialog.DialogList;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.ytpmdr.StatusModel;
import zaltafen.yt.ytpmdr.adapter.DrInfoAdapter;
import zaltafen.yt.ytpmdr.adapter.DrIoAdapter;
import zaltafen.yt.ytpmdr.adapter.DrLightAdapter;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrPage;
import zaltafen.yt.ytpmdr.model.DrRwModel;
import zaltafen.yt.ytpmdr.model.SharedDr;

/**
 * @Description: DR故障检查
 */
public class DrToolActivity extends LocalDrActivity implements View.OnClickListener {
    /**
     * View references filled by initView. The LinearLayouts are the sections that initShow shows
     * or hides from the function list, and refreshPage re-decides the MPU and jog sections on
     * every poll.
     */
    private LinearLayout ll_dr_model, ll_dr_bt, ll_mpu_bt, ll_mpu_show, ll_led;
    private LinearLayout ll_dr_fault, ll_state, ll_pole_travel;
    private TextView tv_step, tv_warn;
    private Button bt_pole, bt_stop, bt_back;
    private Button bt_11, bt_21, bt_22, bt_travel;
    private Button bt_open, bt_close, bt_open1, bt_close1;
    private GridView gv_state, gv_dip, gv_led, gv_mpu;
    //出入口信息
    private Button bt_acd, bt_mfc;
    /**
     * Text beside bt_acd and bt_mfc. tv_floor shows the floor decoded from the fourteenth register
     * of the polled block.
     */
    private TextView tv_acd, tv_mfc, tv_floor;
    //设备面板的自定义信息
    private TextView tv_dr_type, tv_dr_state, tv_dr_fault, tv_dr_warn, tv_base;
    private Button bt_clear_mpu, bt_clear;
    //子线程
    private HandlerThread handlerThread;
    /**
     * Runs on handlerThread. Every register write requested by a button goes through this handler,
     * so the writes and their sleeps stay off the main thread.
     */
    private Handler childHandler;
    /**
     * Look-up tables for the exit codes. refreshPage rebuilds either one when a look-up comes back
     * empty.
     */
    private ACDInfo acdInfo;
    private MFCInfo mfcInfo;
    //0=停止 1=开门 2=关门
    private int drOrder = 0;
    //暂停定时读取
    private boolean isStop = false;
    /**
     * Fires the polling task and is cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * data holds the last block read from register 2100: 64 hex characters, four per register, so
     * register n of the block sits at characters 4n to 4n+4. reg0004 enables the pole button when
     * it equals "0008". mfg selects the title, the type and the function lists.
     */
    private String data, type, reg0004, mfg;
    //[status] 运行状态 状态信息
    private int status2100;
    /**
     * Low hex digit of the second register (characters 7 to 8), so it is always 0 to 15. guide
     * chooses its step text from it, and the value 12 triggers a fault read.
     */
    private int stateCode;
    //故障和警告信息集合
    private Bundle errorBundle, warnBundle;
    //是否测试中
    private boolean isTest;
    /**
     * Menu of other tools opened from the title bar. Any open menu is cancelled before a new one
     * is built, so only one is shown at a time.
     */
    private DialogList dialogList;

    /**
     * Starts this screen with no extras; everything it shows is read from the controller after it
     * starts.
     */
    public static void jump(Context context) {
        Intent it = new Intent(context, DrToolActivity.class);
        context.startActivity(it);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_tool;
    }

    /**
     * Background threads post UI work here because views may only be touched on the main thread.
     * The message codes are listed at each case. Messages that arrive while the activity is
     * finishing are dropped, so no view or dialog is touched after finish().
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                //接收异常提醒
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
                //设置全局提示框内容
                case 80:
                    DialogUtils.showDialog(mContext, msg);
                    break;
                //显示等待框
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                //隐藏等待框
                case 62:
                    hideProgressDialog();
                    break;
                //正常刷新显示
                case 1:
                    // A block other than sixteen registers (64 hex characters) would push the
                    // fixed substring offsets in refreshPage out of range, so a short read is
                    // reported instead of drawn.
                    if (data.length() != 64) {
                        handler.sendMessage(handler.obtainMessage(90, "data 异常"));
                        break;
                    }
                    try {
                        refreshPage();
                    } catch (Exception e) {
                        LogModel.printEx("YT**DrToolActivity", e);
                        // An exception while drawing becomes a toast, so one bad poll does not
                        // stop later refreshes.
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                    break;
            }
        }
    };

    @Override
    protected void initViews() {
        // Order matters: views must be found before the listeners and title are wired, and
        // initData starts the timer and the worker that use those views.
        super.initViews();
        initView();
        initListener();
        initTitle();
        initData();
    }

    private void initData() {
        // Worker thread for controller commands; it is quit in onDestroy.
        handlerThread = new HandlerThread("door");
        handlerThread.start();
        // Each message code maps to one controller action: 1 reads the base info, 2 clears faults,
        // 11 ends a jog, 12 clears the MPU, and 20, 21 and 22 write 0000, 0001 and 0002 to
        // register 2000.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        //读取基础信息
                        case 1:
                            initBase();
                            break;
                        case 2:
                            clear();
                            break;
                        case 11:
                            clearOrder();
                            break;
                        case 12:
                            clearMpu();
                            break;
                        case 20:
                            DrRwModel.write1("2000", "0000");
                            break;
                        case 21:
                            LogModel.d("YT**DrToolActivity", "1");
                            DrRwModel.write1("2000", "0001");
                            break;
                        case 22:
                            LogModel.d("YT**DrToolActivity", "2");
                            DrRwModel.write1("2000", "0002");
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**DrToolActivity", e);
                    // Controller errors become a toast on the main thread, and the worker keeps
                    // serving later messages.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
        acdInfo = new ACDInfo(this);
        mfcInfo = new MFCInfo(this);
        //初始化话各个信息 初始化 X-DR信息
        prepare();
        //循环刷新
        timer = new Timer();
        // The first poll runs after 1 s and then every 500 ms. Each tick either reads the block or
        // sends a jog command, depending on drOrder.
        timer.schedule(task, 1000, 500);
    }

    private void prepare() {
        // This warning is shown together with the jog buttons, and refreshPage shows or hides both
        // together.
        tv_warn.setText("注意：请拍下急停开关和检修开关，并且处于门区(平层)位置后，再持续按压 点动开门 或 点动关门");
        // Queues the base-info read on the worker thread. It is sent before the timer is
        // scheduled.
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Polling is paused before finishing, so no tick starts a new read while the screen
        // closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isStop = true;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initTitle() {
        // The title-bar back button mirrors the hardware back key: polling stops, then the screen
        // finishes.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                isStop = true;
                finish();
            }
        });
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                // Closes any menu still open, so repeated taps do not stack dialogs.
                if (dialogList != null) {
                    dialogList.cancel();
                }
                try {
                    // Menu entries come from the function list for the current mfg, which stays
                    // null until initBase has read it.
                    List<String> list = FunctionModel.selectItem3(mContext, mfg);
                    DrPage ad = new DrPage(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.xdr))
                            .setList(ad.getListItem(1, list))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    // Any choice pauses polling because the screen is about to be
                                    // left or covered. onResume clears the flag if the user comes
                                    // back.
                                    isStop = true;
                                    // The overheating tool opens directly only when the stored key
                                    // time equals the current time string from TimeModel.
                                    // Otherwise ProtectActivity is opened with flag 2, and
                                    // launcherProtect acts on its result.
                                    if (name.equals(getString(R.string.ptc_overheating))) {
                                        String time = TimeModel.getCurrentTime(10);
                                        String getTime = new SharedFlag(mContext).getKeyTime();
                                        if (time.equals(getTime)) {
                                            startActivity(new Intent(mContext, DrPTCActivity.class));
                                            if (dialogList != null) {
                                                dialogList.cancel();
                                            }
                                            finish();
                                        } else {
                                            Intent it = new Intent(mContext, ProtectActivity.class);
                                            it.putExtra("flag", 2);
                                            launcherProtect.launch(it);
                                        }
                                    } else {
                                        // Other entries are opened by DrPage, and this screen then
                                        // finishes.
                                        ad.jump(name);
                                        if (dialogList != null) {
                                            dialogList.cancel();
                                        }
                                        finish();
                                    }
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                } catch (Exception e) {
                    LogModel.printEx("YT**DrToolActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        });
    }

    private void initView() {
        ll_pole_travel = findViewById(R.id.ll_pole_travel);
        ll_dr_model = findViewById(R.id.ll_dr_model);
        ll_dr_fault = findViewById(R.id.ll_dr_fault);
        ll_state = findViewById(R.id.ll_state);
        ll_led = findViewById(R.id.ll_led);
        ll_mpu_show = findViewById(R.id.ll_mpu_show);
        ll_mpu_bt = findViewById(R.id.ll_mpu_bt);
        ll_dr_bt = findViewById(R.id.ll_dr_bt);

        tv_warn = findViewById(R.id.tv_warn);
        tv_step = findViewById(R.id.tv_step);
        bt_pole = findViewById(R.id.bt_pole);
        bt_stop = findViewById(R.id.bt_stop);
        bt_back = findViewById(R.id.bt_back);
        bt_11 = findViewById(R.id.bt_11);
        bt_21 = findViewById(R.id.bt_21);
        bt_22 = findViewById(R.id.bt_22);
        bt_travel = findViewById(R.id.bt_travel);

        bt_open = findViewById(R.id.bt_open);
        bt_close = findViewById(R.id.bt_close);
        bt_open1 = findViewById(R.id.bt_open1);
        bt_close1 = findViewById(R.id.bt_close1);

        gv_state = findViewById(R.id.gv_state);
        gv_dip = findViewById(R.id.gv_dip);
        gv_led = findViewById(R.id.gv_led);
        gv_mpu = findViewById(R.id.gv_mpu);

        tv_base = findViewById(R.id.tv_base);

        bt_clear_mpu = findViewById(R.id.bt_clear_mpu);
        TextView tv_show = findViewById(R.id.tv_show);
        //出入口信息
        bt_acd = findViewById(R.id.bt_acd);
        bt_mfc = findViewById(R.id.bt_mfc);
        tv_acd = findViewById(R.id.tv_acd);
        tv_mfc = findViewById(R.id.tv_mfc);
        tv_floor = findViewById(R.id.tv_floor);
        tv_dr_type = findViewById(R.id.tv_dr_type);
        tv_dr_state = findViewById(R.id.tv_dr_state);
        tv_dr_fault = findViewById(R.id.tv_dr_fault);
        tv_dr_warn = findViewById(R.id.tv_dr_warn);
        bt_clear = findViewById(R.id.bt_clear);

        initButton();
    }

    private void initButton() {
        // Hides every guide button. guide and onClick call this first and then show only the
        // buttons for the current step, so no button from an earlier step stays visible.
        bt_pole.setVisibility(View.GONE);
        bt_stop.setVisibility(View.GONE);
        bt_back.setVisibility(View.GONE);
        bt_11.setVisibility(View.GONE);
        bt_21.setVisibility(View.GONE);
        bt_22.setVisibility(View.GONE);
        bt_travel.setVisibility(View.GONE);
    }

    private void initListener() {
        // While the button is held (down or move), drOrder 1 makes each timer tick send the open
        // command. On release or cancel, drOrder returns to 0 and message 11 writes 0010 to end
        // the jog. Returning false leaves the event to the view's default handling.
        bt_open.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LogModel.i("YT**DrToolActivity", "Action:" + motionEvent.getAction());
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    LogModel.i("YT**DrToolActivity", "001");
                    drOrder = 1;
                    StyleUtils.changeButton(bt_open, 160);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    LogModel.i("YT**DrToolActivity", "002");
                    drOrder = 0;
                    StyleUtils.changeButton(bt_open, 161);
                    childHandler.sendMessage(childHandler.obtainMessage(11));
                }
                return false;
            }
        });
        // Same pattern as bt_open, but drOrder 2 makes the timer send the close command.
        bt_close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LogModel.i("YT**DrToolActivity", "Action:" + motionEvent.getAction());
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    LogModel.i("YT**DrToolActivity", "011");
                    drOrder = 2;
                    StyleUtils.changeButton(bt_close, 160);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    LogModel.i("YT**DrToolActivity", "012");
                    drOrder = 0;
                    StyleUtils.changeButton(bt_close, 161);
                    childHandler.sendMessage(childHandler.obtainMessage(11));
                }
                return false;
            }
        });
        // bt_open1 and bt_close1 repeat the bt_open and bt_close handlers for a second pair of
        // buttons.
        bt_open1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LogModel.i("YT**DrToolActivity", "Action:" + motionEvent.getAction());
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    LogModel.i("YT**DrToolActivity", "001");
                    drOrder = 1;
                    StyleUtils.changeButton(bt_open1, 160);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    LogModel.i("YT**DrToolActivity", "002");
                    drOrder = 0;
                    StyleUtils.changeButton(bt_open1, 161);
                    childHandler.sendMessage(childHandler.obtainMessage(11));
                }
                return false;
            }
        });
        bt_close1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LogModel.i("YT**DrToolActivity", "Action:" + motionEvent.getAction());
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    LogModel.i("YT**DrToolActivity", "011");
                    drOrder = 2;
                    StyleUtils.changeButton(bt_close1, 160);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    LogModel.i("YT**DrToolActivity", "012");
                    drOrder = 0;
                    StyleUtils.changeButton(bt_close1, 161);
                    childHandler.sendMessage(childHandler.obtainMessage(11));
                }
                return false;
            }
        });

        // Plain clicks go to onClick; the jog buttons above respond only to touch.
        bt_clear_mpu.setOnClickListener(this);
        bt_acd.setOnClickListener(this);
        bt_mfc.setOnClickListener(this);

        bt_pole.setOnClickListener(this);
        bt_stop.setOnClickListener(this);
        bt_back.setOnClickListener(this);
        bt_11.setOnClickListener(this);
        bt_21.setOnClickListener(this);
        bt_22.setOnClickListener(this);
        bt_travel.setOnClickListener(this);
        bt_clear.setOnClickListener(this);
    }

    @SuppressLint({"SetTextI18n", "NonConstantResourceId"})
    @Override
    public void onClick(View view) {
        // Each branch either queues a controller write on the worker thread or changes the guide,
        // so nothing here waits for the controller.
        try {
            switch (view.getId()) {
                case R.id.bt_stop:
                    // Code 20 writes 0000 to register 2000. The string object is only a label
                    // carried in the message.
                    childHandler.sendMessage(childHandler.obtainMessage(20, "停止"));
                    break;
                case R.id.bt_clear_mpu:
                    childHandler.sendMessage(childHandler.obtainMessage(12));
                    break;
                case R.id.bt_clear:
                    isTest = false;
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                    break;
                case R.id.bt_acd:
                    // Shows the code and its description in the global dialog through the main
                    // handler.
                    String acd_info = bt_acd.getText().toString() + " " + tv_acd.getText().toString();
                    handler.sendMessage(handler.obtainMessage(80, acd_info));
                    break;
                case R.id.bt_mfc:
                    // The button holds the two-digit code from the last poll, and each line
                    // returned for it becomes one row of the dialog.
                    String mfc = bt_mfc.getText().toString();
                    List<String> contentLines = mfcInfo.getContent(mfc);
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < contentLines.size(); i++) {
                        builder.append(contentLines.get(i));
                        builder.append("\n");
                    }
                    handler.sendMessage(handler.obtainMessage(80, builder.toString()));
                    break;
                case R.id.bt_back:
                    // Leaves the manual test, so guide may again reset the step text once the
                    // state code reaches 7 or more.
                    isTest = false;
                    break;

                case R.id.bt_pole:{
                    // Starts the pole test. isTest keeps guide's fallback branch from overwriting
                    // this step, and isRetest keeps the status-4 branch from switching back to the
                    // bt_21 step.
                    isTest = true;
                    isRetest = true;
                    initButton();
                    bt_11.setVisibility(View.VISIBLE);
                    bt_back.setVisibility(View.VISIBLE);
                    // SharedDr's version flag picks between two variants of the first guide text,
                    // and guide uses the same flag for its own step text.
                    boolean ok = new SharedDr(mContext).getVer();
                    if (ok) {
                        tv_step.setText(getString(R.string.dr_guide_info1n));
                    } else {
                        tv_step.setText(getString(R.string.dr_guide_info1));
                    }
                    break;
                }
                case R.id.bt_travel:
                    // Starts the travel test, leaving only bt_22 and bt_back visible.
                    isTest = true;
                    initButton();
                    bt_22.setVisibility(View.VISIBLE);
                    bt_back.setVisibility(View.VISIBLE);
                    tv_step.setText(R.string.dr_guide_info2);
                    break;
                case R.id.bt_11:
                    // bt_11 sends 0001, while bt_21 and bt_22 both send 0002 to register 2000.
                    childHandler.sendMessage(childHandler.obtainMessage(21, "确认11"));
                    break;
                case R.id.bt_21:
                    // Marks a retest, so guide does not show the bt_21 step again while the
                    // controller stays at status 4.
                    isRetest = true;
                    childHandler.sendMessage(childHandler.obtainMessage(22, "确认21"));
                    break;
                case R.id.bt_22:
                    childHandler.sendMessage(childHandler.obtainMessage(22, "确认22"));
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**DrToolActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * 刷新页面
     */
    private void refreshPage() {
        //引导提示
        guide();
        // Values for the status helpers to decode: the polled block, the register 0000 text and
        // the version. The last two keep "-" until initBase has read them.
        Bundle bundle = new Bundle();
        bundle.putString("value", data);
        bundle.putString("d00", reg0000);
        bundle.putString("version", version);
        //刷新状态框
        DrInfoAdapter stateAdapter = new DrInfoAdapter(this, StatusModel.getXdrState(mContext, bundle));
        gv_state.setAdapter(stateAdapter);
        //刷新指示灯
        DrLightAdapter dipAdapter = new DrLightAdapter(this, StatusModel.getDip(data));
        gv_dip.setAdapter(dipAdapter);

        DrLightAdapter ledAdapter = new DrLightAdapter(this, StatusModel.getLed(bundle));
        gv_led.setAdapter(ledAdapter);
        //先隐藏MPU与点动开关门区域，再按2103状态显示
        int mpuInt = Integer.parseInt(data.substring(12, 16), 16);
        ll_mpu_show.setVisibility(View.GONE);
        ll_mpu_bt.setVisibility(View.GONE);
        tv_warn.setVisibility(View.GONE);
        ll_dr_bt.setVisibility(View.GONE);
        if (NumberUtils.isBitV1(mpuInt, 3)) {
            ll_mpu_show.setVisibility(View.VISIBLE);
            ll_mpu_bt.setVisibility(View.VISIBLE);
            //更新MPU信息
            Bundle bd = new Bundle();
            // Icon and text sizes handed to DrIoAdapter for the MPU grid.
            bd.putInt("iv", 50);
            bd.putInt("tv", 12);
            DrIoAdapter mpuAdapter = new DrIoAdapter(mContext, StatusModel.getMpu(data), bd);
            gv_mpu.setAdapter(mpuAdapter);
            //更新出入口信息
            String acd = data.substring(50, 52);
            if ("00".equals(acd)) {
                bt_acd.setText("无");
            } else {
                bt_acd.setText(acd);
                String acd_info = acdInfo.getACD(acd);
                // An empty description gets one retry with a freshly built table before it is
                // shown.
                if (TextUtils.isEmpty(acd_info)) {
                    acdInfo = new ACDInfo(this);
                    acd_info = acdInfo.getACD(acd);
                }
                tv_acd.setText(acd_info);
            }
            String mfc = data.substring(48, 50);
            if ("00".equals(mfc)) {
                bt_mfc.setText("无");
            } else {
                bt_mfc.setText(mfc);
                // Only the title is shown here; the full lines are fetched when bt_mfc is tapped.
                String mfc_info = mfcInfo.getUtil(mfc).getTitle();
                if (TextUtils.isEmpty(mfc_info)) {
                    mfcInfo = new MFCInfo(this);
                    mfc_info = mfcInfo.getUtil(mfc).getTitle();
                }
                tv_mfc.setText(mfc_info);
            }
            // The fourteenth register is read as an unsigned hexadecimal number, so "000C" shows
            // 12.
            int floor = Integer.parseInt(data.substring(52, 56), 16);
            tv_floor.setText("" + floor);
        } else {
            // Without the MPU, the jog buttons and warning appear only when bit 12 of the first
            // register is set, bits 8 and 9 of the second are clear, and the first register's low
            // hex digit is not 1, 3 or 4. For example, "1002" then "0000" shows them, but "1001"
            // does not.
            int data2100 = Integer.parseInt(data.substring(0, 4), 16);
            int data2101 = Integer.parseInt(data.substring(4, 8), 16);
            int data2100low = Integer.parseInt(data.substring(3, 4), 16);
            if (NumberUtils.isBitV1(data2100, 12) && !NumberUtils.isBitV1(data2101, 8) && !NumberUtils.isBitV1(data2101, 9)) {
                if (data2100low != 0x01 && data2100low != 0x03 && data2100low != 0x04) {
                    tv_warn.setVisibility(View.VISIBLE);
                    ll_dr_bt.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 引导提示
     */
    private void guide() {
        //设置模式和状态
        String t1 = data.substring(2, 4);
        tv_dr_type.setText(getString(R.string.dr_mode) + getString(R.string.colon) + DrModel.getMode(Integer.parseInt(t1, 16)));
        // errorBundle and warnBundle are filled by the timer or by clear. A null bundle is shown
        // as no faults or no warnings.
        if (errorBundle != null) {
            tv_dr_fault.setText(getString(R.string.dr_fault) + errorBundle.getString("error_code") + " " + errorBundle.getString("error_info"));
        } else {
            tv_dr_fault.setText(getString(R.string.no_faults));
        }
        if (warnBundle != null) {
            tv_dr_warn.setText(getString(R.string.dr_warn) + warnBundle.getString("warn_code") + " " + warnBundle.getString("warn_info"));
        } else {
            tv_dr_warn.setText(getString(R.string.no_warnings));
        }
        tv_dr_state.setText(getString(R.string.dr_state) + getString(R.string.colon) + DrModel.getState(stateCode));

        // Code 12 offers the travel test, plus the pole test when reg0004 is "0008". With status
        // 1, codes 1 and 11 show bt_11, code 2 shows stop and code 3 shows nothing. Status 4 with
        // code 5 or 11 shows bt_21 unless a retest is marked. Status 3 shows stop at code 6 and
        // ends the test at 7. For example, data starting "0001000B" gives status 1, code 11 and
        // the bt_11 step.
        if (stateCode == 0X0C) {
            tv_step.setText(getString(R.string.dr_guide_info11));
            initButton();
            bt_travel.setVisibility(View.VISIBLE);
            if ("0008".equals(reg0004)) {
                bt_pole.setVisibility(View.VISIBLE);
            } else {
                bt_pole.setVisibility(View.GONE);
            }
        } else if (status2100 == 0X01) {
            // Statuses 1 and 3 clear the retest mark, so the bt_21 step can appear again the next
            // time status 4 is reached.
            isRetest = false;
            if (stateCode == 0X01 || stateCode == 0X0B) {
                boolean ok = new SharedDr(mContext).getVer();
                if (ok) {
                    tv_step.setText(getString(R.string.dr_guide_info12n));
                } else {
                    tv_step.setText(getString(R.string.dr_guide_info12));
                }
                initButton();
                bt_11.setVisibility(View.VISIBLE);
            } else if (stateCode == 0X02) {
                tv_step.setText(getString(R.string.dr_guide_info13));
                initButton();
                bt_stop.setVisibility(View.VISIBLE);
            } else if (stateCode == 0X03) {
                tv_step.setText(getString(R.string.dr_guide_info14));
                initButton();
            }
        } else if (status2100 == 0X04) {
            if ((stateCode == 0X05 || stateCode == 0X0B) && !isRetest) {
                tv_step.setText(getString(R.string.dr_guide_info15));
                initButton();
                bt_21.setVisibility(View.VISIBLE);
                if ("0008".equals(reg0004)) {
                    bt_pole.setVisibility(View.VISIBLE);
                } else {
                    bt_pole.setVisibility(View.GONE);
                }
            }
        } else if (status2100 == 0X03) {
            isRetest = false;
            if (stateCode == 0X06) {
                tv_step.setText(getString(R.string.dr_guide_info16));
                initButton();
                bt_stop.setVisibility(View.VISIBLE);
            } else if (stateCode == 0X07) {
                isTest = false;
                tv_step.setText(getString(R.string.dr_guide_info17));
                initButton();
            }
        } else if (stateCode >= 0X07) {
            isRetest = false;
            if (!isTest) {
                tv_step.setText(R.string.yt_info);
                initButton();
                bt_travel.setVisibility(View.VISIBLE);
                if ("0008".equals(reg0004)) {
                    bt_pole.setVisibility(View.VISIBLE);
                } else {
                    bt_pole.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 清除故障
     */
    private void clear() {
        LogModel.i("YT**DrToolActivity", "clear");
        try {
            // This runs on the worker thread, so the wait dialog is shown and hidden through the
            // main handler. The finally block hides it even when a step throws.
            handler.sendMessage(handler.obtainMessage(61));
            //清除动作分成两块，一个是清e9故障，另一个是清其他故障
            DrModel.clearE9(this, handler);
            // These sleeps block only the worker thread, not the screen or the polling timer.
            Thread.sleep(500);
            DrRwModel.write1("2000", "0006");
            Thread.sleep(500);
            //获取最新信息
            errorBundle = DrModel.getErrorInfo(this);
            warnBundle = DrModel.getWarnInfo(this);
        } catch (Exception e) {
            LogModel.printEx("YT**DrToolActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Synchronized on the activity, like the timer's tick, so the jog-end write 0010 cannot
     * interleave with a tick's open or close writes and its read.
     */
    private synchronized void clearOrder() {
        try {
            DrRwModel.write1("2000", "0010");
        } catch (Exception e) {
            LogModel.printEx("YT**DrToolActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void clearMpu() {
        try {
            // Uses the last polled block, not a fresh read. Bit 3 of its fourth register must be
            // set for the MPU clear to be sent.
            String temp2103 = data.substring(12, 16);
            LogModel.i("YT**DrToolActivity", "2103:" + temp2103);
            if (Y15Model.isBitV1(Integer.parseInt(temp2103, 16), 3)) {
                // Polling is paused for about two seconds around the 000D write, so no read
                // competes with it. The finally block resumes polling even if the write fails.
                isStop = true;
                try {
                    Thread.sleep(1000);
                    DrRwModel.write1("2000", "000D");
                    Thread.sleep(1000);
                } catch (Exception e) {
                    LogModel.printEx("YT**DrToolActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                } finally {
                    isStop = false;
                }
            } else {
                try {
                    // When the bit is clear, register 2103 is read once for the log only, and the
                    // user is told the MPU is disconnected.
                    LogModel.i("YT**DrToolActivity", "2103==" + DrRwModel.read1("2103", 1));
                } catch (Exception e) {
                    LogModel.printEx("YT**DrToolActivity", e);
                }
                handler.sendMessage(handler.obtainMessage(90, "MPU断开"));
            }
        } catch (Exception e) {
            LogModel.printEx("YT**DrToolActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initBase() {
        try {
            initTitle(getString(R.string.dr_state_main));
            // isStop keeps the timer from reading while the one-time reads below run; the outer
            // finally clears it.
            isStop = true;
            // Each read has its own try, so one failure does not stop the others. A failed read
            // leaves version and reg0000 at "-", and reg0004 and mfg at null.
            try {
                reg0000 = DrRwModel.read1("0000", 1);
            } catch (Exception e) {
                LogModel.printEx("YT**DrToolActivity", e);
            }
            try {
                reg0004 = DrRwModel.read1("0004", 1);
            } catch (Exception e) {
                LogModel.printEx("YT**DrToolActivity", e);
            }
            try {
                version = DrModel.showVersion();
            } catch (Exception e) {
                LogModel.printEx("YT**DrToolActivity", e);
            }
            try {
                mfg = DrModel.getMFG();
            } catch (Exception e) {
                LogModel.printEx("YT**DrToolActivity", e);
            }
            StringBuilder builder = new StringBuilder();
            // An mfg that is empty or contains * is not used for the title or type, but the
            // version is shown either way.
            if (mfg != null && !mfg.isEmpty() && !mfg.contains("*")) {
                setTitle(mfg, handler);
                LogModel.i("YT**DrToolActivity", "mfg:" + mfg);
                try {
                    type = DrModel.getInfo(this, mfg).getString("TYPE");
                    builder.append(getString(R.string.dr_type));
                    builder.append(getString(R.string.colon));
                    builder.append(type);
                } catch (Exception e) {
                    LogModel.printEx("YT**DrToolActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
            try {
                builder.append(" ");
                builder.append(getString(R.string.version));
                builder.append(getString(R.string.colon));
                builder.append(version);
            } catch (Exception e) {
                LogModel.printEx("YT**DrToolActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
            // Views are changed through handler.post because this runs on the worker thread.
            // builder is not changed after it is posted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tv_base.setText(builder.toString());
                }
            });
            // The function list for this mfg decides, in initShow, which sections of the screen
            // appear.
            SharedDr.initDr(mContext);
            List<String> list = FunctionModel.selectItem4(mContext, mfg);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        initShow(list);
                    } catch (Exception e) {
                        LogModel.printEx("YT**DrToolActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**DrToolActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
        }
    }

    /**
     * Each code in the list turns one section on. The fault line and clear button become INVISIBLE
     * rather than GONE, so they keep their space in the layout, while the others collapse.
     * refreshPage later resets the MPU and jog sections from the polled data on every refresh.
     */
    private void initShow(List list) {
        if (list.contains("G_1_1_1")) {
            ll_pole_travel.setVisibility(View.VISIBLE);
        } else {
            ll_pole_travel.setVisibility(View.GONE);
        }
        if (list.contains("G_1_1_2")) {
            ll_dr_model.setVisibility(View.VISIBLE);
        } else {
            ll_dr_model.setVisibility(View.GONE);
        }
        if (list.contains("G_1_1_3")) {
            ll_dr_fault.setVisibility(View.VISIBLE);
        } else {
            ll_dr_fault.setVisibility(View.INVISIBLE);
        }
        if (list.contains("G_1_1_4")) {
            bt_clear.setVisibility(View.VISIBLE);
        } else {
            bt_clear.setVisibility(View.INVISIBLE);
        }
        if (list.contains("G_1_1_5")) {
            ll_state.setVisibility(View.VISIBLE);
        } else {
            ll_state.setVisibility(View.GONE);
        }
        if (list.contains("G_1_1_6")) {
            ll_led.setVisibility(View.VISIBLE);
        } else {
            ll_led.setVisibility(View.GONE);
        }
        if (list.contains("G_1_1_7")) {
            ll_dr_bt.setVisibility(View.VISIBLE);
            tv_warn.setVisibility(View.VISIBLE);
        } else {
            ll_dr_bt.setVisibility(View.GONE);
            tv_warn.setVisibility(View.GONE);
        }
        if (list.contains("G_1_1_8")) {
            ll_mpu_show.setVisibility(View.VISIBLE);
        } else {
            ll_mpu_show.setVisibility(View.GONE);
        }
        if (list.contains("G_1_1_9")) {
            ll_mpu_bt.setVisibility(View.VISIBLE);
        } else {
            ll_mpu_bt.setVisibility(View.GONE);
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. RESULT_OK from ProtectActivity opens the overheating tool and finishes
     * this screen, and any result closes the menu.
     */
    private final ActivityResultLauncher<Intent> launcherProtect = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            LogModel.i("YT**DrToolActivity", "launcherProtect");
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent it = new Intent(mContext, DrPTCActivity.class);
                startActivity(it);
                finish();
            }
            if (dialogList != null) {
                dialogList.cancel();
            }
        }
    });

    ///检修测试，一步一步处理
    private boolean isRetest = false;
    /**
     * Shown in the base line and passed to the status helpers until initBase replaces them.
     */
    private String version = "-";
    private String reg0000 = "-";

    //定时下发开关门指令并读取状态
    final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Skipped while paused. The timer keeps firing, so polling resumes as soon as isStop
            // is cleared.
            if (!isStop) {
                try {
                    // Locks the activity, so a tick and clearOrder never write register 2000 at
                    // the same time.
                    synchronized (DrToolActivity.this) {
                    switch (drOrder) {
                        case 1:
                            //0X000E    开门指令
                            DrRwModel.write1("2000", "000E");
                            // The command is written twice per tick, then the block is read so the
                            // screen follows the door while the button is held.
                            DrRwModel.write1("2000", "000E");
                            // Jog ticks redraw without updating status2100, stateCode or the fault
                            // and warning info; only idle ticks refresh those.
                            data = DrRwModel.read1("2100", 16);
                            handler.sendMessage(handler.obtainMessage(1));
                            break;
                        case 2:
                            //0X000F    关门指令
                            DrRwModel.write1("2000", "000F");
                            DrRwModel.write1("2000", "000F");
                            data = DrRwModel.read1("2100", 16);
                            handler.sendMessage(handler.obtainMessage(1));
                            break;
                        default:
                            data = DrRwModel.read1("2100", 16);
                            // Only a full 64-character block updates the decoded state. A shorter
                            // one is still passed on, and the main handler reports it.
                            if (data.length() == 64) {
                                status2100 = Integer.parseInt(data.substring(0, 4), 16);
                                stateCode = Integer.parseInt(data.substring(7, 8), 16);
                                int status2101 = Integer.parseInt(data.substring(4, 8), 16);
                                // Fault details are re-read only at state code 12, and warning
                                // details only when bit 7 of the second register is set; otherwise
                                // the previous bundles stay.
                                if (12 == stateCode) {
                                    errorBundle = DrModel.getErrorInfo(DrToolActivity.this);
                                }
                                if (NumberUtils.isBitV1(status2101, 7)) {
                                    warnBundle = DrModel.getWarnInfo(DrToolActivity.this);
                                }
                            }
                            handler.sendMessage(handler.obtainMessage(1));
                            break;
                    }
                    }
                } catch (Exception e) {
                    // Tick errors are only logged, not toasted, so a read that keeps failing every
                    // 500 ms does not raise a toast each time.
                    LogModel.printEx("YT**DrToolActivity", e);
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is hidden; the timer thread itself keeps running.
        isStop = true;
        LogModel.i("YT**DrToolActivity", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any jog left from a press whose release was never seen, so returning to the
        // screen does not resume an open or close command.
        drOrder = 0;
        isStop = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        // Stops the worker thread and the timer. quit drops any messages still queued for the
        // worker.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        LogModel.i("YT**DrToolActivity", "onDestroy");
    }

}
