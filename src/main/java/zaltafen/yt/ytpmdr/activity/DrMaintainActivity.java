/*
 * Maintenance screen that shows the registration sheet read through DrModel and lets the user
 * clear it or go on to IdInputActivity. initViews wires both buttons, reads the caller's flag
 * extra and shows the header. It then starts a HandlerThread and queues message 0, so the sheet is
 * read once on entry. The worker handles 0 by reading the sheet and 1 by clearing and then
 * re-reading it. Both send the text to the main-looper handler as message 1, or the exception text
 * as message 80 to show in a dialog.
 */
package zaltafen.yt.ytpmdr.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytpmdr.model.DrModel;

public class DrMaintainActivity extends BaseDrActivity {

    //Handler线程
    private Handler childHandler;
    private HandlerThread handlerThread;

    //变量定义
    private String flag;
    //控件定义
    private TextView tv_info;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_maintain;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // initView attaches the clear button before initThread creates childHandler. This works
        // because the handler is read only when the button is tapped, and any failure in these
        // steps is only logged.
        try {
            initView();
            initListener();
            initData();
            initThread();
        } catch (Exception e) {
            LogModel.printEx("YT**DrMaintainActivity", e);
        }
    }

    //控件数据初始化
    private void initData() {
        //获取来源
        flag = getIntent().getStringExtra("flag");
        //创建标头
        setTitle(getString(R.string.xdr_maintain), "", handler);
    }

    //控件初始化
    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        Button bt_confirm = findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentId = new Intent(DrMaintainActivity.this, IdInputActivity.class);
                // The same flag is passed on, so IdInputActivity sees the original source.
                intentId.putExtra("flag", flag);
                startActivity(intentId);
            }
        });
        Button bt_clear = findViewById(R.id.bt_clear);
        bt_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing runs on the worker thread through message 1, not on the UI thread.
                childHandler.sendMessage(childHandler.obtainMessage(1));
            }
        });
    }

    //监听器初始化
    private void initListener() {
    }

    //线程创建
    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 0:
                        prepare();
                        break;
                    case 1:
                        dispose();
                        break;
                }
                return false;
            }
        });
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    //释放页面
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // Quitting discards any queued read or clear that has not started yet.
            handlerThread.quit();
        }
    }


    //读取注册单
    private void prepare() {
        try {
            String mfg = DrModel.getMFG();
            handler.sendMessage(handler.obtainMessage(1, mfg));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    //清除注册单后重新读取
    private void dispose() {
        try {
            // The sheet is cleared first and then read back, so the text shown is whatever DrModel
            // returns after clearing.
            DrModel.clearMfg();
            String mfg = DrModel.getMFG();
            handler.sendMessage(handler.obtainMessage(1, mfg));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    //消息框
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Results that arrive while the activity is finishing are dropped.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 1:
                        // If the read returned null, toString throws. The catch below logs it and
                        // re-sends it as message 80, so the error appears in a dialog.
                        tv_info.setText(msg.obj.toString());
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**DrMaintainActivity", e);
                handler.sendMessage(handler.obtainMessage(80, e.toString()));
            }
        }
    };
}
