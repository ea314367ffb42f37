/*
 * Offers two actions for the FT3.x group-control board's base parameters: export from the board
 * and import. Export runs on a worker thread: it reads the version (up to three tries), rejects
 * versions "00" and "01", reads a block of data and stores it under the job number found inside
 * that data. A progress dialog covers the read, opened with message 61 and closed with 62. Import
 * only opens Ft3ImportActivity.
 */
package zaltafen.yt.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.fenvoto.mpua.activity.LocalY15Activity;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.zaltafen.YTModel;

/**
 * @description: 群控FT3.x基本参数
 */
public class Ft3ParamActivity extends LocalY15Activity implements View.OnClickListener {

    private Button bt_export;
    private Button bt_import;
    private Handler childHandler;
    private HandlerThread handlerThread;

    /**
     * Main-thread handler: 61 shows a progress dialog with the message text plus a "please wait"
     * line, 62 hides it, 90 shows a long toast and 80 shows a dialog.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 61:
                        // 开启进度条
                        showProgressDialog(msg.obj.toString() + "\n" + getString(R.string.please_wait));
                        break;
                    case 62:
                        // 关闭进度条
                        hideProgressDialog();
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog("YT**Ft3ParamActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ft3_param;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
        initData();
    }

    private void initView() {

        bt_export = findViewById(R.id.bt_export);
        bt_import = findViewById(R.id.bt_import);
    }

    private void initData() {
    }

    private void initListener() {
        bt_export.setOnClickListener(this);
        bt_import.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_export:
                // Export talks to the board over serial, so it runs on the worker thread as
                // message 11.
                childHandler.sendMessage(childHandler.obtainMessage(11));
                break;
            case R.id.bt_import:
                Ft3ImportActivity.jump(mContext);
                break;
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        try {
            initTitle(getString(R.string.ft3_param));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printLog("YT**Ft3ParamActivity", e);
        }
        // initThread creates childHandler, so it must come before the send below; message 0 runs
        // prepare on the worker thread.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Ft3ParamActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) handlerThread.quit();
    }

    private void initThread() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 11:
                            read();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**Ft3ParamActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    private void prepare() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void read() {
        try {
            // The export button's own label is used as the progress dialog's title line.
            handler.sendMessage(handler.obtainMessage(61, bt_export.getText().toString()));
            // 判断版本为01或00不能操作
            String ver;
            int version = 0;
            // Retries while the version is "00", with at most three reads in all, as in the main
            // screen.
            do {
                ver = Ft3xSend.getVersion();
            } while ("00".equals(ver) && ++version < 3);
            LogModel.i("YT**Ft3ParamActivity", "ver," + ver);
            if ("01".equals(ver) || "00".equals(ver)) {
                throw new Exception("群控版本太低，请升级后重试 - " + ver);
            }

            Thread.sleep(200);
            int len = 1036;
            // 跳过前4个字符，取2048个字符
            String rData = Ft3xSend.readData(len).substring(4, 2052);
            // The job number is the 14 characters at offsets 2000 to 2013 of that slice; one
            // containing '*' is rejected, and nothing is saved.
            String mfg = YTModel.getASCII(rData.substring(2000, 2014));
            if (mfg.contains("*")) {
                throw new Exception("作番异常 - " + mfg);
            }
            LogModel.i("YT**Ft3ParamActivity", "rData:" + rData.length());
            // The data is saved in the new format under the extracted job number, with "2" as the
            // last argument.
            Ft3Model.saveBaseNew(mContext, mfg, rData, "2");
            handler.sendMessage(handler.obtainMessage(90, getString(R.string.successfully)));
        } catch (Exception e) {
            LogModel.printLog("YT**Ft3ParamActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // Closes the progress dialog whether the export succeeded or failed.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

}
