/*
 * Screen with two actions: export reads the board's parameter block on a background thread and
 * stores it under the board's mfg number, and import opens Ft3ImportActivity. The main-thread
 * handler shows and hides a progress dialog (61, 62) and reports results as a dialog (80) or toast
 * (90). The background handler runs read for message 11, and initEvents must create that thread
 * before any message goes to childHandler.
 */
package zaltafen.yt.group.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import zaltafen.yt.R;
import zaltafen.yt.group.Ft3Model;
import zaltafen.yt.group.Ft3xSend;
import zaltafen.yt.group.LocalFt3Activity;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.zaltafen.YTModel;

public class Ft3ParamActivity extends LocalFt3Activity implements View.OnClickListener {
    private Button bt_export;
    private Button bt_import;

    private Handler childHandler;
    private HandlerThread handlerThread;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 61:
                        // read passes the export button's label as msg.obj; a message without obj
                        // would throw here and end up as a toast.
                        showProgressDialog(msg.obj.toString() + "\n" + getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Ft3ParamActivity", e);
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
                childHandler.sendMessage(childHandler.obtainMessage(11));
                break;
            case R.id.bt_import://导入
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
                Ft3ParamActivity.this.finish();
            }
        });
        try {
            initTitle(getString(R.string.ft3_param));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**Ft3ParamActivity", e);
        }
        // childHandler is created here, so the send below and every export tap depend on this call
        // having run.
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
        // Quitting drops queued messages, so an export not yet started is discarded when the
        // screen closes.
        if (handlerThread != null) handlerThread.quit();

    }

    private void initThread() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        // Message 0 runs prepare and message 11 runs read; errors become a toast (90).
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 11://读取
                            read();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Ft3ParamActivity", e);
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

    /**
     * Shows progress, checks the board version, reads the data block, takes the mfg number from it
     * and saves the block with Ft3Model.saveBaseNew. The progress dialog is hidden in finally
     * whether this succeeds or fails.
     */
    private void read() {
        try {
            handler.sendMessage(handler.obtainMessage(61, bt_export.getText().toString()));

            String ver;
            String rData;
            String mfg;

            // 0x200 * 2 + 12 = 1036 is the length passed to readData.
            int len = (0x200 * 2) + 12;

            int retry = 0;
            // Retries only while the reply is "00", with three reads at most; a final "00" or "01"
            // is rejected just below.
            do {
                ver = Ft3xSend.getVersion();
            } while ("00".equals(ver) && ++retry < 3);
            LogModel.i("YT**Ft3ParamActivity", "ver," + ver);

            if ("01".equals(ver) || "00".equals(ver)) {
                throw new Exception("群控版本太低，请升级后重试 - " + ver);
            }

            Thread.sleep(200);
            rData = Ft3xSend.readData(len);
            // Keeps 0x200 * 4 = 2048 characters starting at index 4, that is indices 4 to 2051 of
            // the reply.
            rData = rData.substring(4, 4 + (0x200 * 4));

            // Characters 2000 to 2013 of the trimmed block hold the mfg number, the same offsets
            // readBase in Ft3MainActivity uses; a '*' in it aborts the export with an error toast.
            mfg = YTModel.getASCII(rData.substring(2000, 2014));
            setTitle(mfg, handler);

            if (mfg.contains("*")) {
                throw new Exception("作番异常 - " + mfg);
            }

            LogModel.i("YT**Ft3ParamActivity", "rData:" + rData.length());

            Ft3Model.saveBaseNew(mContext,mfg,rData,"2");

            handler.sendMessage(handler.obtainMessage(90, getString(R.string.successfully)));
        } catch (Exception e) {
            LogModel.printEx("YT**Ft3ParamActivity",e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }

    }
}
