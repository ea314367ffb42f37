/*
 * Entry screen for remote assistance that routes bt_apply to AssistApplyActivity and bt_job to
 * AssistListActivity. initEvents also starts a HandlerThread and sends it message 1001, which the
 * worker's switch reaches only through a default that does nothing. A main-thread handler maps
 * message codes 61, 62, 90, 80 and 91 to a progress dialog, toasts or a dialog, and it ignores
 * messages once the activity is finishing. onDestroy quits the worker thread.
 */
package com.garrilin.assist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.garrilin.local.LocalMainActivity;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class AssistMainActivity extends LocalMainActivity implements View.OnClickListener {

    private HandlerThread handlerThread;
    /**
     * Set by initThread; stays null if starting the worker failed, and initEvents then sends
     * nothing.
     */
    private Handler childHandler;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_assist;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Binding the buttons and setting the title share one try, so a failure in either is only
        // logged.
        try {
            initView();
            initTitle();
        } catch (Exception e) {
            LogModel.d("YT**AssistActivity", e.toString());
        }

    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, AssistMainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initEvents() {

        super.initEvents();

        try {

            initData();
            initThread();

            if (childHandler != null) {
                // Message 1001 goes to the worker callback below.
                childHandler.sendMessage(childHandler.obtainMessage(1001));
            }

        } catch (Exception e) {
            LogModel.d("YT**AssistActivity", e.toString());
        }
    }

    private void initView() {

        // Both buttons report to this activity's onClick, which tells them apart by view id.
        Button bt_job = findViewById(R.id.bt_job);
        Button bt_apply = findViewById(R.id.bt_apply);

        bt_job.setOnClickListener(this);
        bt_apply.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        // Switching on resource ids needs them to be constants, which the SuppressLint above
        // acknowledges; any other view id does nothing.
        switch (v.getId()) {
            case R.id.bt_apply:
                AssistApplyActivity.jump(mContext);
                break;
            case R.id.bt_job:
                AssistListActivity.jump(mContext);
                break;
        }
    }


    private void initData() {

    }

    public void initTitle() {
        // Sets up the back action before the title text.
        initBack();
        initTitle(getString(R.string.assist_help));
    }


    private void initThread() {
        // 创建HandlerThread实例对象
        handlerThread = new HandlerThread("thread");
        // 启动一个分线程
        handlerThread.start();

        // 处理耗时任务的操作类，其handleMessage()方法运行在分线程。
        // 主线程向工作线程发送任务消息
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                try {

                    switch (msg.what) {
                        // 耗时操作放在分线程 不用放在主线程 实现handler消息机制。

                        default:

                            break;
                    }

                } catch (Exception e) {
                    LogModel.printEx("YT**AssistActivity", e);

                    // Worker errors are shown as the code-90 long toast.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // Ends the worker looper so the thread does not outlive the activity.
            handlerThread.quit();
        }
    }

    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 如果已经退出会面 就不再处理消息
            if (isFinishing()) {
                return;
            }

            try {
                // Same code mapping as the assist list screen; other codes are ignored.
                switch (msg.what) {
                    case 61:

                        showProgressDialog(LogModel.getMsg(msg));

                        break;
                    case 62:

                        hideProgressDialog();

                        break;
                    case 90:

                        ToastUtils.showLong(mContext, msg);

                        break;
                    case 80:

                        DialogUtils.showDialog(mContext, msg);

                        break;
                    case 91:

                        ToastUtils.showShort(mContext, msg);

                        break;
                }
            } catch (Exception e) {
                // Failures while showing feedback are only logged.
                LogModel.printEx("YT**AssistActivity", e);
            }
        }
    };

}
