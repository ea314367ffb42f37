/*
 * Screen template on LocalMainActivity that splits work between a background HandlerThread and a
 * main-thread handler. The base onCreate calls initViews and then initEvents; initEvents starts
 * the worker thread and posts message 1001 to it. An exception on the worker comes back to the
 * main handler as message 90 and is shown as a long toast. The main handler maps codes to UI
 * actions: 61 and 62 show and hide the wait dialog, 91 and 90 show short and long toasts, and 80
 * opens a dialog. onDestroy clears both queues and stops the worker.
 */
package com.garrilin.local;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class LocalDemoActivity extends LocalMainActivity {

    private Handler childHandler;
    private HandlerThread handlerThread;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive while the activity is finishing are dropped, so no dialog or
            // toast is shown over a closing window.
            if (LocalDemoActivity.this.isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 61:
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 91:
                        ToastUtils.showShort(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**LocaleDemoActivity", e);
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_assist;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initTitle();
        } catch (Exception e) {
            LogModel.d("YT**LocaleDemoActivity", e.toString());
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        try {
            initData();
            // childHandler exists only after initThread, which is why the post comes after it and
            // checks for null.
            initThread();
            if (childHandler != null)
                childHandler.sendMessage(childHandler.obtainMessage(1001));
        } catch (Exception e) {
            LogModel.d("YT**LocaleDemoActivity", e.toString());
        }
    }

    private void initView() {

    }

    private void initData() {

    }

    public void initTitle() {

    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {

                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**LocaleDemoActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false makes the Handler also call its own handleMessage, which is
                // empty for this plain Handler.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pending work is cleared before super.onDestroy unregisters the activity. quit also
        // discards whatever is still queued on the worker looper.
        if (childHandler != null) {
            childHandler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
