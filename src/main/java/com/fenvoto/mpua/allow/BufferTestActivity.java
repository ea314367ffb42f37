/*
 * Shows a buffer test screen with fixed numbered safety steps, and reads data through the
 * inherited startRead off the UI thread, both when the screen opens and on each pull-to-refresh.
 * Each read posts message codes to the main-thread handler: 61 shows a progress dialog, 62 hides
 * it, 80 opens an info dialog and 90 a long toast with the error text. The first read runs on a
 * HandlerThread through childHandler, which initThread must create before initEvents sends it
 * message 0. The back key and the title back button both open Y15AllowActivity and finish this
 * screen.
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
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.garrilin.view.dialog.DialogInfo;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class BufferTestActivity extends LocalY15Activity implements View.OnClickListener{

    /**
     * Bound to the worker thread's looper and null until initThread runs, which is why initEvents
     * creates it before sending to it.
     */
    private Handler childHandler;
    private HandlerThread thread;
    /**
     * Set true while a read runs and on pause, and false when a read ends and on destroy.
     */
    private boolean isStop;
    /**
     * Holds the last error dialog so that a new error cancels it before opening a replacement.
     */
    private DialogInfo dialog;

    /**
     * Starts the screen from any context, with no extras or flags.
     */
    public static void jump(Context context){
        Intent intent=new Intent(context,BufferTestActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_buffer_test;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // A failure is logged instead of crashing the screen, but it skips the remaining setup
        // steps, so a failure in initView leaves the swipe refresh without a listener.
        try {
            initView();
            initListener();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**BufferTestActivity",e);
        }
    }

    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh read runs on a new plain thread rather than childHandler, so it can
                // overlap a read still running on the worker.
                new Thread() { // 耗时操作需要启动工作线程处理，并且工作线程不能更新UI,所以这里使用Handler
                    @Override
                    public void run() {
                        prepare();
                        // The spinner is hidden through the main handler because the view must be
                        // touched on the UI thread; this runs 100 ms after prepare returns,
                        // whether the read succeeded or failed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false); // 隐藏刷新进度条
                            }
                        },100);
                    }
                }.start();
            }
        });
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        try {
            disposeTitle();
            initThread();
            // Code 0 is the only code the worker acts on, and this message triggers the first read
            // when the screen opens.
            childHandler.sendMessage(childHandler.obtainMessage(0));
        } catch (Exception e) {
            LogModel.printEx("YT**BufferTestActivity",e);
        }
    }

    private void initView(){
        TextView tv_hint=findViewById(R.id.tv_hint);
        String hint="1、确认缓冲器固定牢靠，液压油位符合标准，缓冲距离符合标准值。\n" +
                "2、确认轿厢无人，电梯处于空载状态停于最底层。\n" +
                "3、点击下行按钮直至电梯停止运转（如有实体限位需将LSD的3、4短接）。\n" +
                "4、将LSD的1、2短接，点击下行按钮直至缓冲器完全压缩。\n" +
                "5、慢车上行,缓冲器正常恢复，将短接线拔除（电气开关复位），恢复电梯，并检查缓冲器整体状况。";
        tv_hint.setText(hint);
    }

    /**
     * 设置标题
     * 如：返回键点击事件，titleBar (中文，英文)可以为空
     * 数据初始化（根据初始化标识位设置数据值）
     */
    private void disposeTitle(){
        // Does the same as the back key in onKeyDown, so both exits return to the same screen.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });

        //set titleBar
        initTitle(getString(R.string.buffer_test));

        //初始化各界面的数据
        setTitle(null,handler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15AllowActivity.jump(mContext);
            finish();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    private void initListener(){
    }

    /**
     * 初始化子线程
     */
    private void initThread() {
        //创建handler处理的线程
        thread = new HandlerThread("thread");
        //调用线程start方法启动该线程
        thread.start();
        //围绕thread线程创建Handler对象childHandler，复写handleMessage方法。
        //这样childHandler就有两个功能了：
        // 1. 在ui线程给子线程发消息，
        // 2. 在子线程中处理ui线程发过来的消息
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                //运行在子线程
                try {
                    // Any other code skips prepare but still reaches the finally block and sends
                    // 62.
                    switch (message.what){
                        case 0:
                            prepare();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**BufferTestActivity",e);
                    // An error that escapes prepare is shown as a dialog (code 80), with
                    // e.toString carried in the message's obj.
                    handler.sendMessage(handler.obtainMessage(80,e.toString()));
                }finally {
                    // Runs after prepare's own finally block, so 62 is sent twice per read, and
                    // the progress dialog is hidden even after a failure.
                    isStop=false;
                    handler.sendMessage(handler.obtainMessage(62));
                }
                // Returning false lets the Handler go on to its own handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        });
    }

    /**
     * 页面中止
     */
    @Override
    protected void onPause() {
        super.onPause();
        isStop=true;
    }

    /***
     * 退出界面
     *
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop=false;
        // quit stops the worker looper and drops any messages still queued on it.
        if(thread!=null)
            thread.quit();
    }

    /**
     * 读取数据
     */
    private void prepare(){
        try {
            // The flag and code 61 come before startRead, so the main looper shows the spinner
            // before any message that startRead posts to the same handler.
            isStop=true;
            handler.sendMessage(handler.obtainMessage(61));
            startRead(handler);
        } catch (Exception e) {
            LogModel.printEx("YT**BufferTestActivity",e);
            // A read failure reaches the user as a long toast (code 90).
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }finally {
            // Clears the flag and hides the progress dialog on both success and failure.
            isStop=false;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Created as a field initializer, so it exists from construction, before any lifecycle method
     * passes it to setTitle or posts to it.
     */
    final Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finishing has begun are dropped, so no dialog or toast
            // opens on a closing screen.
            if(isFinishing())
                return;
            try {
                switch (msg.what){
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));   //进度条
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        // Cancelling first leaves at most one error dialog open when errors
                        // repeat.
                        if(dialog!=null)
                            dialog.cancel();
                        dialog = new DialogInfo.Builder(mContext)
                                .setMessage(LogModel.getMsg(msg))
                                .setPositive(getString(R.string.confirm))
                                .setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                    }
                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                })
                                .create();
                        dialog.show();
                        dialog.setSize(mContext);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext,LogModel.getMsg(msg));
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**BufferTestActivity",e);
            }
        }
    };
}
