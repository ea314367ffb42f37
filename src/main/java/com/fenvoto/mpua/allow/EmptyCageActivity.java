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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;

/*
 * 空载曳引力 (chip types other than 32; EmptyCageGDActivity serves type 32)
 * Same test as the GD screen, on the type-15 test mailbox only: W 0x4072A0 "8005FFFFA585" starts
 * the empty-cage mode (the controller then ignores the limit switches), "80050000A585" ends it;
 * the result block is polled at 0x407290[16] and floor calls go to 0x407230.
 */
public class EmptyCageActivity extends LocalY15Activity implements View.OnClickListener {
    private static final String TAG = "YT**EmptyCageActivity";
    private TextView tv_empty_cage;
    private TextView tv_adjust;
    private ImageView allow;
    private String hint;
    private boolean eroOn = false;
    private volatile boolean isStop = false;
    private volatile boolean _running = false;
    private HandlerThread thread;
    private Handler childHandler;
    private Timer timer;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_empty_cage;
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, EmptyCageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initSwipe();
        disposeTitle();
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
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

    private void initView() {
        tv_empty_cage = findViewById(R.id.tv_empty_cage);
        tv_empty_cage.setOnClickListener(this);
        tv_adjust = findViewById(R.id.tv_adjust);
        allow = findViewById(R.id.iv_ero);
        Button btflr1 = findViewById(R.id.bt_down1);
        Button btflrU = findViewById(R.id.bt_up1);
        Button btcancel = findViewById(R.id.bt_cancel);
        Button btstart = findViewById(R.id.bt_start);
        btflr1.setOnClickListener(this);
        btflrU.setOnClickListener(this);
        btcancel.setOnClickListener(this);
        btstart.setOnClickListener(this);

        hint = "1、电梯空载位于最上阶、轿厢空载无人，切入“紧急电动”旋钮；\n" +
                "2、点击“测定开始”按钮；\n" +
                "3、电梯忽略限位开关，请操作紧急电动运行+上行按钮测试。\n" +
                "4、观察到钢丝绳打滑、或绳头开关断开、或电梯故障。\n" +
                "5、退出测试模式，紧急电动驶离端阶。\n";
        TextView tv_hint = findViewById(R.id.tv_hint);
        tv_hint.setText(hint);
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
        timer = new Timer();
        // Status and result are polled every 200 ms after the first second; a tick is skipped
        // while the previous one is still reading or the screen is paused.
        timer.schedule(task, 1000, 200);
    }

    final TimerTask task = new TimerTask() {
        public void run() {
            if (isStop || _running) {
                return;
            }
            _running = true;
            try {
                //当前层
                String cf = Y15RW.readAddr(0x407123L, 1);
                int currentFlr = Integer.parseInt(cf.substring(6, 8), 16);
                //轿内载重
                String s = Y15RW.readAddr(0x40713AL, 2);
                int load = Integer.parseInt(s.substring(6, 10), 16);
                handler.sendMessage(handler.obtainMessage(0, "当前阶：" + currentFlr + ",载重：" + load + "%"));
                childHandler.sendMessage(childHandler.obtainMessage(3));
            } catch (Exception e) {
                LogModel.i(TAG, e.toString());
            } finally {
                _running = false;
            }
        }
    };

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 0:
                        tv_adjust.setText("" + LogModel.getMsg(msg));
                        break;
                    case 2:
                        // "01" in the result byte means the empty-cage traction test is running.
                        if ("01".equals(msg.obj.toString())) {
                            tv_empty_cage.setText("空载曳引力测试中");
                        } else {
                            tv_empty_cage.setText("空载曳引力测试");
                        }
                        break;
                    case 3:
                        // Bit 5 of the status byte: emergency electric operation is on.
                        int ero = Integer.parseInt(msg.obj.toString(), 16);
                        if (StringUtils.isBitV1(ero, 5)) {//1符合
                            allow.setImageResource(R.drawable.check_right);
                            eroOn = true;
                        } else {//0不合格
                            allow.setImageResource(R.drawable.check_wrong);
                            eroOn = false;
                        }
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception ex) {
                LogModel.printEx(TAG, ex);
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
            Y15AllowActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initThread() {
        thread = new HandlerThread("thread");
        thread.start();
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            // Start is refused unless emergency electric operation was seen on
                            // the last result read.
                            if (!eroOn) {
                                throw new Exception("请先切入紧急电动");
                            }
                            Y15RW.writeAddr(0x4072A0L, 6, "8005FFFFA585");
                            break;
                        case 2:
                            //退出
                            Y15RW.writeAddr(0x4072A0L, 6, "80050000A585");
                            break;
                        case 3:
                            disposeEmptyCage();
                            break;
                        case 23:
                            Y15RW.writeAddr(0x407230L, 4, "8004FFFF");
                            break;
                        case 24:
                            Y15RW.writeAddr(0x407230L, 4, "8002FFFF");
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }
                return false;
            }
        });
    }

    private void prepare() {
        try {
            isStop = true;
            startRead(handler);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Controller access runs on the worker thread, in order with the result reads.
        switch (view.getId()) {
            case R.id.bt_down1:
                childHandler.sendMessage(childHandler.obtainMessage(24));
                break;
            case R.id.bt_up1:
                childHandler.sendMessage(childHandler.obtainMessage(23));
                break;
            case R.id.bt_cancel:
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            case R.id.bt_start:
                if (eroOn) {//紧急电动打开
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                } else {
                    handler.sendMessage(handler.obtainMessage(90, "请先切入紧急电动"));
                }
                break;
            case R.id.tv_empty_cage:
                childHandler.sendMessage(childHandler.obtainMessage(3));
                break;
        }
    }

    private void disposeEmptyCage() throws Exception {
        String s = Y15RW.readAddr(0x407290L, 16);
        //空载曳引力测试结果
        handler.sendMessage(handler.obtainMessage(2, s.substring(30, 32)));
        //电梯紧急电动运行有效 第五位
        handler.sendMessage(handler.obtainMessage(3, s.substring(14, 16)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            // Leaves the test mode, so the car is not left ignoring its limit switches.
            Y15RW.writeAddr(0x4072A0L, 6, "80050000A585");
        } catch (Exception ignored) {
        }
        if (thread != null) {
            thread.quit();
            thread = null;
        }
    }
}
