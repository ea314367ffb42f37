package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;

/*
 * 空载曳引力 光电
 */
public class EmptyCageGDActivity extends  LocalY15Activity implements View.OnClickListener {
    private TextView tv_empty_cage;
    private TextView tv_overhaul;
    private ImageView allow;
    private Button bt_up,bt_down,btflr1,btflrU,btcancel,btstart;
    private String emptyCage,ero;
    private boolean isStop = false;
    private boolean eroOn = false,canRead;
    private LinearLayout ll_run;
    private TextView tv_adjust;
    private String hint;
    private String order;
    private HandlerThread thread;
    private Handler childHandler;
    private int currentFlr,headFlr;
    private int load;
    @Override
    protected int getContentViewId() {
        return R.layout.activity_emptycage_gd;
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, EmptyCageGDActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
        initSwipe();
        disposeTitle();
    }
    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                tv_overhaul.setVisibility(View.VISIBLE);
                new Thread() {
                    @Override
                    public void run() {
                        prepare();
                        // prepare() runs on a plain thread here, not on the worker. The spinner is
                        // cleared on the main thread 100 ms after prepare returns.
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

    private void initView() {
        tv_empty_cage = (TextView) findViewById(R.id.tv_empty_cage);
        tv_overhaul = (TextView) findViewById(R.id.tv_overhaul);
        tv_empty_cage.setOnClickListener(this);
        tv_overhaul.setOnClickListener(this);
        ll_run = findViewById(R.id.ll_run);
        ll_run.setVisibility(View.GONE);
        bt_up=findViewById(R.id.bt_up);
        bt_down=findViewById(R.id.bt_down);
        btflr1=findViewById(R.id.bt_down1);
        btflrU=findViewById(R.id.bt_up1);
        btcancel=findViewById(R.id.bt_cancel);
        btstart=findViewById(R.id.bt_start);
        btflr1.setOnClickListener(this);
        btflrU.setOnClickListener(this);
        btcancel.setOnClickListener(this);
        btstart.setOnClickListener(this);
        tv_adjust = (TextView) findViewById(R.id.tv_adjust);
        allow = findViewById(R.id.iv_ero);
        Button bt_retry = findViewById(R.id.bt_retry);
        bt_retry.setOnClickListener(this);
        bt_retry.setVisibility(View.GONE);

        hint = "1、电梯空载位于最上阶、轿厢空载无人，切入“紧急电动”旋钮；\n" +
                "2、点击“测定开始”按钮；\n" +
                "3、电梯忽略限位开关，请操作紧急电动运行+上行按钮测试。\n" +
                "4、观察到钢丝绳打滑、或绳头开关断开、或电梯故障。\n" +
                "5、退出测试模式，紧急电动驶离端阶。\n";
        TextView tv_hint = (TextView) findViewById(R.id.tv_hint);
        tv_hint.setText(hint);

    }
    private void initListener() {
        bt_up.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LogModel.i("YT**EmptyCageGDActivity","Action:"+motionEvent.getAction());
                // ACTION_MOVE repeats the pressed state so the order stays set while the finger
                // slides. Returning false lets the button keep its normal touch handling.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN||
                        (motionEvent.getAction() == MotionEvent.ACTION_MOVE)) {
                    LogModel.i("YT**EmptyCageGDActivity","01");
                    canRead=true;
                    order="8001FFFF";
                    bt_up.setBackgroundResource(R.drawable.btnup);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    LogModel.i("YT**EmptyCageGDActivity","02");
                    canRead=false;
                    order="80010000";
                    bt_up.setBackgroundResource(R.drawable.btnup2);
                }
                return false;
            }
        });

        bt_down.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LogModel.i("YT**EmptyCageGDActivity","Action:"+motionEvent.getAction());
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN||
                        (motionEvent.getAction() == MotionEvent.ACTION_MOVE)) {
                    LogModel.i("YT**EmptyCageGDActivity","03");
                    canRead=true;
                    order="8002FFFF";
                    bt_down.setBackgroundResource(R.drawable.btndn);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    LogModel.i("YT**EmptyCageGDActivity","04");
                    canRead=false;
                    order="80020000";
                    bt_down.setBackgroundResource(R.drawable.btndn2);
                }
                return false;
            }
        });

    }
    @Override
    protected void initEvents() {
        super.initEvents();
        Timer timer = new Timer();
        // The first tick waits one second, which leaves time for initThread below to create
        // childHandler before the task posts to it. After that, ticks are requested every 5 ms on
        // the Timer's own thread.
        timer.schedule(task, 1000, 5);
        initThread();
        // Message 0 runs prepare() once on the worker when the screen opens.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }
    final TimerTask task = new TimerTask() {
        public void run() {
                try {
                    // Reentry guard: a tick that finds a read still marked running returns without
                    // touching the bus. The finally block always clears the flag, including after
                    // a failed read or parse.
                    if(!_running){
                        _running=true;
                        //当前层
                        String cf = Y15RW.readAddr(0x407123L, 1);
                        // Characters 6 and 7 of the reply hold the floor as one hex byte. For
                        // example, "0A" gives floor 10. A short reply or non-hex text throws here
                        // and the tick is only logged.
                        currentFlr = Integer.parseInt(cf.substring(6, 8), 16);
                        //轿内载重
                        String s = Y15RW.readAddr(0x40713AL, 2);
                        // Four hex characters give the load percentage. For example, "0032" gives
                        // 50.
                        load = Integer.parseInt(s.substring(6, 10), 16);
                        handler.sendMessage(handler.obtainMessage(0, "当前阶：" + currentFlr + 
                                ",载重：" + load + "%"));
                        // Every tick also queues a result read on the worker thread, so the pass
                        // mark and test state refresh at the tick rate.
                        childHandler.sendMessage(childHandler.obtainMessage(3));
                    }
                } catch (Exception e) {
                    LogModel.i("YT**EmptyCageGDActivity",e.toString()+new Date());
                }finally{
                    _running=false;
                }
        }
    };

    private final long addr1=0x4071D0L;
    private final long addr2=0x4071B0L;
    private final int len = 18;
    volatile private boolean _running=false;
    final Handler handler =  new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Timer and worker messages can still arrive after finish(), so views are left alone
            // once the activity is finishing.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 0:
                        tv_adjust.setText(""+LogModel.getMsg(msg));
                        break;
                    case 2:
                        // "01" in the result byte means the empty-cage traction test is running;
                        // any other value shows the idle label.
                        if("01".equals(msg.obj.toString())){
                            tv_empty_cage.setText("空载曳引力测试中");
                        }else{
                            tv_empty_cage.setText("空载曳引力测试");
                        }
                        break;
                    case 3:
                        // The obj is the two hex characters taken from the result block. The tick
                        // on the pass mark follows the bit that StringUtils.isBitV1 checks at
                        // index 5, and eroOn mirrors it for the start button and worker message 1.
                        int ero_gd = Integer.parseInt(msg.obj.toString(),16);
                        if (StringUtils.isBitV1(ero_gd,5)) {//1符合
                            allow.setImageResource(R.drawable.check_right);
                            eroOn = true;
                        } else {//0不合格
                            allow.setImageResource(R.drawable.check_wrong);
                            eroOn = false;
                        }
                        break;
                    case 11:
                        CustomDialog.showAlertDialog(mContext,
                                "请电梯运行至最低/最高阶后，重试", getString(R.string.confirm)
                                , null, new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                    }
                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    case 12:
                        CustomDialog.showAlertDialog(mContext,
                                hint, getString(R.string.confirm)
                                , null, new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                    }
                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 91:
                        ToastUtils.showShort(mContext, msg);
                        break;
                }
            } catch (Exception ex) {
                LogModel.printEx("YT**EmptyCageGDActivity",ex);
            }
        }
    };

    private void disposeTitle() {
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });
        initTitle(getString(R.string.empty_cage));
        setTitle(null, handler);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Hardware back behaves like the title back button: it returns to the allow menu
            // rather than the previous screen.
            Y15AllowActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    private void initThread() {
        //开启线程
        thread = new HandlerThread("thread");
        thread.start();
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    LogModel.v("YT**EmptyCageGDActivity",  String.valueOf(message.what));
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            // Start is refused unless emergency electric operation was seen on the
                            // last result read. The exception turns into an error dialog through
                            // message 80.
                            if (!eroOn) {
                                throw new Exception("请先切入紧急电动");
                            }
                            Y15RW.writeAddr(0x4072A0L, 6, "8005FFFFA585");
                            break;
                        case 3:
                            disposeEmptyCage();
                            break;
                        case 22:
                            Y15RW.writeAddr(0x2001C2A0L, 6, "80050000A585");
                            break;
                        case 23:
                            Y15RW.writeAddr(0x407230L, 4, "8004FFFF");
                            break;
                        case 24:
                            Y15RW.writeAddr(0x407230L, 4, "8002FFFF");
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**EmptyCageGDActivity",e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    // Runs after every message, successful or not, and posts message 62 to the UI
                    // handler.
                    isStop = false;
                    handler.sendMessage(handler.obtainMessage(62));
                }
                return false;
            }
        });
    }
    protected void prepare() {
        try {
            startRead(handler);
            String floor = Y15RW.readAddr(0x40713EL, 3);
            // The top floor is four hex characters from character 6 onward. For example, "000C"
            // gives 12.
            headFlr = Integer.parseInt(floor.substring(6, 10), 16);//头层
            // Writes the preparation command after reading the top floor. The 100 ms sleep holds
            // back the next bus access.
            Y15RW.writeAddr(0x2001C2A0L, 4, "CCCC" + "8005");
            Thread.sleep(100);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.bt_down1:
                    Y15RW.writeAddr(0x407230L, 4, "8002FFFF");
                    break;
                case R.id.bt_up1:
                    Y15RW.writeAddr(0x407230L, 4, "8004FFFF");
                    break;
                case R.id.bt_cancel:
                    //退出
                    Y15RW.writeAddr(0x4072A0L, 6, "80050000A585");
                    break;
                case R.id.bt_start:
                    // eroOn comes from the last result read on the UI thread, so the check
                    // reflects the most recent tick.
                    if (eroOn) {//紧急电动打开
                        // Same start command as worker message 1. It is written directly on the UI
                        // thread.
                        Y15RW.writeAddr(0x4072A0L, 6, "8005FFFFA585");
                    } else {
                        handler.sendMessage(handler.obtainMessage(90,"请先切入紧急电动"));
                    }
                    break;
                case R.id.tv_empty_cage:
                    childHandler.sendMessage(childHandler.obtainMessage(3));
                    break;
                case R.id.tv_overhaul:
                    childHandler.sendMessage(childHandler.obtainMessage(5));
                    break;
                case R.id.bt_retry:
                    tv_overhaul.setVisibility(View.VISIBLE);
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                    break;
            }
        } catch (Exception ea) {
            LogModel.printEx("YT**EmptyCageGDActivity",ea);
            handler.sendMessage(handler.obtainMessage(80, ea.toString()));
        }
    }
    private void disposeEmptyCage() {
        try {
            // Reinitialises the Y15 read before each result read.
            Y15RW.initReadY15();
            String s = Y15RW.readAddr(0x407290L, 16);
            //空载曳引力测试结果
            emptyCage = s.substring(30, 32);
            ero = s.substring(14, 16);//电梯紧急电动运行有效 第五位
            handler.sendMessage(handler.obtainMessage(2, emptyCage));
            handler.sendMessage(handler.obtainMessage(3, ero));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Leaves test mode before the worker thread stops, so the cage is not left in test
            // mode when the screen closes. A write failure is ignored so teardown continues.
            Y15RW.writeAddr(0x4072A0L, 6, "80050000A585");
        } catch (Exception ignored) {
        }
        if (task != null) {
            task.cancel();
        }
        isStop = true;
        if (thread != null) {
            // quit() discards queued worker messages, including result reads queued by the last
            // ticks.
            thread.quit();
            thread = null;
        }
    }
}
