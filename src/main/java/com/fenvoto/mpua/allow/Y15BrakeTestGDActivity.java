/*
 * Runs a brake test screen. Device reads and writes go through Y15RW on a background
 * HandlerThread, and results come back to the main thread as message codes. Button clicks post
 * codes to childHandler: 1 starts the test, 21, 22 and 23 write fixed strings to fixed addresses,
 * and 0 runs prepare. A Timer reads a 16-unit block at TEMP into data every 100 ms. Each read asks
 * the main-thread handler to redraw through refreshView. isRun is cleared while prepare or setTest
 * run, so the timer skips its reads during those steps. Back navigation always returns to
 * Y15AllowActivity.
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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;

public class Y15BrakeTestGDActivity extends LocalY15Activity implements View.OnClickListener {

    private Button bt_up;
    private Button bt_down;
    private Button bt_start;
    private Button bt_cancel;
    //电动使能
    private boolean emergencyPower = false;
    /**
     * Created in initThread, which initEvents calls. Every command from a click or a refresh is
     * posted here, not run on the main thread.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;

    //显示信息
    private TextView tv_info;
    private TextView tv_msg;

    private TextView acdView;
    private TextView load;
    private TextView floorView;
    private ImageView allow;

    /**
     * Hex text of the last read at TEMP, written by the timer task and by setTest. refreshView
     * slices it up to character 32, so the read is expected to return at least that many
     * characters.
     */
    private String data;

    /**
     * Gate for the timer task: the task reads only while this is true. It is cleared around
     * prepare and setTest and set again in their finally blocks and in onResume.
     */
    private boolean isRun;


    /**
     * Starts this screen from any context, with no extras.
     */
    public static void jump(Context context){
        Intent intent=new Intent(context,Y15BrakeTestGDActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_braketest_gd;
    }

    /**
     * initView must bind the views before initSwipe and the title logic use them.
     */
    @Override
    protected void initViews() {
        super.initViews();
        initView();
        disposeTitle();
        initSwipe();
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl= findViewById(R.id.srl);
        //设置下拉控件转圈的颜色
        srl.setColorSchemeResources(R.color.colorAccent);
        //设置下拉控件的尺寸，会影响转圈的大小
        srl.setSize(SwipeRefreshLayout.LARGE);
        //设置下拉多远距离松手的距离
        srl.setProgressViewEndTarget(true, 400);
        // A pull reruns prepare on the worker thread. Once prepare returns, the spinner is stopped
        // 100 ms later through the main handler.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                childHandler.post(new Runnable() {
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
                });
            }
        });
        //解决滑动冲突，使没有到达顶部时下拉刷新控件不可用
        final ScrollView scrollView= (ScrollView) findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                //如果能够继续向上滑动，则设置下拉刷新不可用（即使用户手指向下，但是应该响应ScrollView的上滑，不该跟刷新控件冲突）
                srl.setEnabled(scrollView.getScrollY() == 0);
            }
        });
    }

    private void initView() {
        tv_info=findViewById(R.id.tv_info);
        tv_msg=findViewById(R.id.tv_msg);
        acdView =findViewById(R.id.tv_acd);
        load=findViewById(R.id.tv_load);
        floorView=findViewById(R.id.tv_fl);

        bt_up=findViewById(R.id.bt_up);
        bt_down=findViewById(R.id.bt_down);
        bt_start=findViewById(R.id.bt_start);
        bt_cancel=findViewById(R.id.bt_cancel);

        allow=findViewById(R.id.iv_ero);
        initListener();
    }

    private void initListener(){
        bt_start.setOnClickListener(this);
        bt_up.setOnClickListener(this);
        bt_down.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
    }

    /**
     * Maps the buttons to worker message codes: up 21, down 22, start 1, cancel 23. The worker
     * switch in initThread decides what each code does.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_up:
                childHandler.sendMessage(childHandler.obtainMessage(21));//8004FFFF
                break;
            case R.id.bt_down:
                childHandler.sendMessage(childHandler.obtainMessage(22));//8002FFFF
                break;
            case R.id.bt_start:
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_cancel:
                childHandler.sendMessage(childHandler.obtainMessage(23));//801500006040
                break;
            default:
                break;
        }
    }

    /**
     * The timer's first tick comes 1 s after scheduling. Message 0 then loads the screen once
     * through prepare.
     */
    @Override
    protected void initEvents() {
        super.initEvents();
        timer=new Timer();
        timer.schedule(task,1000,100);
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    /**
     * Sets the title from the seal_star string and routes the title's back control to
     * Y15AllowActivity, matching onKeyDown.
     */
    private void disposeTitle(){

        initTitle(getString(R.string.seal_star));
        setTitle(null,handler);

        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });
    }

    private void initThread(){
        handlerThread=new HandlerThread("brake");
        handlerThread.start();
        // Worker callback: it ignores messages once the activity is finishing. An exception from
        // any branch is logged and shown as a long toast (code 90) with the exception text. It
        // always returns false.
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
                        case 1:
                            setTest();
                            break;
                        case 21:
                            Y15RW.writeAddr(4223536L,4,UpServer);
                            break;
                        case 22:
                            Y15RW.writeAddr(4223536L,4,DownServer);
                            break;
                        case 23:
                            Y15RW.writeAddr(536986272L,6,ZXXM);
                            break;
                        default:
                            break;

                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15BrakeTest125GDActivity",e);
                    handler.sendMessage(handler.obtainMessage(90,e.toString()));
                }
                return false;
            }
        });
    }


    /**
     * Base address of the 16-unit status block that the timer and setTest read.
     */
    private final static int TEMP=536986256;
    private final static int NUMBER=8389280;// 当前速度



    /**
     * Filled by prepare from hex characters 6-10 of a 2-unit read at NUMBER.
     */
    private int speed;

    private Timer timer;

    private final static String UpServer="8004FFFF";//向上
    private final static String DownServer="8002FFFF";//向下
    private final static String ZXXM="801500006040";//取消自学习定位
    private int headFlr=0;//顶层

    /**
     * Shows the wait dialog (61) and pauses polling while it reads speed and headFlr and writes a
     * fixed value. It then posts show to the main thread. Failures are only logged. The finally
     * block always resumes polling and hides the dialog (62), even after an error.
     */
    private void prepare(){

        handler.sendMessage(handler.obtainMessage(61,getString(R.string.please_wait)));
        try {
            isRun=false;

            startRead(handler);
            Thread.sleep(100);
            // Four hex characters are parsed as one number; for example "00C8" at characters 6-10
            // gives speed 200.
            speed = Integer.parseInt(Y15RW.readAddr(NUMBER, 2).substring(6,10),16);
            headFlr = Integer.parseInt(Y15RW.readAddr(4223294L,3).substring(6,10),16);
            Y15Model.getNumY15();
            Y15RW.writeAddr(536986272L,4,"CCCC8015");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });

        } catch (Exception e) {
            LogModel.printEx("YT**Y15BrakeTest125GDActivity",e);
        } finally {
            isRun=true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Polling is paused for the whole sequence. Without emergency electric mode it throws at once,
     * and the main handler shows the message as a dialog (code 80).
     */
    private void setTest() {
        try {
            isRun = false;

            if (!emergencyPower){
                throw new Exception("请切入紧急电动模式");
            }else {
                // The two init calls are each followed by a 100 ms pause before the start value is
                // written.
                Y15RW.initReadY15();
                Thread.sleep(100);
                Y15RW.initPDA();
                Thread.sleep(100);
            }

            Y15RW.writeAddr(536986272L,6,"8015FFFF6040");

            // Reads the status block right after the write so the screen updates without waiting
            // for the next timer tick. The 200 ms sleep keeps polling paused a little longer
            // before the finally block resumes it.
            data = Y15RW.readAddr(TEMP,16);
            LogModel.i("YT**Y15BrakeTest125GDActivity","002 temp:"+data);
            handler.sendMessage(handler.obtainMessage(1));
            Thread.sleep(200);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80,e.toString()));
        }finally {
            isRun =true;
        }
    }



    /**
     * Re-enables polling each time the screen comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isRun =true;
    }
    /**
     * The back key is consumed and always navigates to Y15AllowActivity instead of the default
     * behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15AllowActivity.jump(mContext);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    /**
     * Stops polling, quits the worker looper and cancels the timer so no further reads are
     * scheduled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRun =false;
        if (handlerThread!=null){
            handlerThread.quit();
        }
        if (timer!=null){
            timer.cancel();
            timer=null;
        }
    }

    /**
     * Fills tv_info with fixed step-by-step test instructions. prepare calls it on the main
     * thread.
     */
    private void show() {
        String info="1、电梯满载处于最高层或空载处于最低层，门已关好。\n" +
                "2、操作“紧急电动”开关动作。\n" +
                "3、点击“开始测试”。电梯自动松闸溜车1.2m或15s后自动抱闸停止，以确认溜车速度是否大于0.3m/s。\n" +
                "4、测试结束，电梯自动救出至平层位置。\n";
        tv_info.setText(info);
    }

    /**
     * Runs on the Timer's own thread. A failed read is only logged, so data keeps its previous
     * value until the next successful tick.
     */
    private final TimerTask task=new TimerTask() {
        @Override
        public void run() {
            if (isRun) {
                try {
                    data = Y15RW.readAddr(TEMP, 16);
                    LogModel.i("YT**Y15BrakeTest125GDActivity", "data:" + data);
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15BrakeTest125GDActivity", e);
                }
            }
        }
    };

    /**
     * Must run on the main thread because it touches views. It decodes fixed two-character slices
     * of data. For example, "1E" at characters 28-30 shows load as 30, while characters 30-32 are
     * shown raw without parsing.
     */
    private void refreshView(){
        emergencyPower= StringUtils.isBitV1(Integer.parseInt(data.substring(8,10),16),3);
        if (emergencyPower){
            allow.setImageResource(R.drawable.check_right);
        }else {
            allow.setImageResource(R.drawable.check_wrong);
        }

        acdView.setText(data.substring(30,32));
        load.setText(String.valueOf(Integer.parseInt(data.substring(28,30),16)));
        floorView.setText(String.valueOf(Integer.parseInt(data.substring(26,28),16)));

        // Bit 6 of the byte at characters 6-8 selects button style 12, and any other value selects
        // style 11.
        if (StringUtils.isBitV1(Integer.parseInt(data.substring(6,8),16),6)){
            StyleUtils.changeButton(bt_start,12);
        }else {
            StyleUtils.changeButton(bt_start,11);
        }

        // Bits 4 and 3 of the same byte set the result text. If both are set, the abnormal text
        // wins because it is written last. If neither is set, tv_msg keeps whatever it showed
        // before.
        if (StringUtils.isBitV1(Integer.parseInt(data.substring(6,8),16),4)){
            tv_msg.setText("侦测结果正常");
        }
        if (StringUtils.isBitV1(Integer.parseInt(data.substring(6,8),16),3)){
            tv_msg.setText("侦测结果异常");
        }
    }

    /**
     * Main-thread dispatcher: 1 redraws from data, 61 and 62 show and hide the progress dialog, 80
     * shows a dialog and 90 a long toast. Messages are dropped once the activity is finishing.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (isFinishing()) {
                return;
            }

            switch (msg.what) {

                case 1:
                    refreshView();
                    break;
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
