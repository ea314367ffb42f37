/*
 * Shows a menu for one MFG passed in the "mfg_no" extra. It offers the PMDRMain screen and a data
 * download, plus a parameter screen when FunctionModel's result for that MFG contains "G_2".
 * Downloads take two steps on a worker HandlerThread. Message 1 reads the MFG from the device,
 * falling back to the extra, then asks the main handler to confirm it through message 11. On
 * confirm, message 2 validates the value again and calls DrModel.downDate between progress
 * messages 61 and 62. The parameter screen opens directly when the current time string matches the
 * stored key time; otherwise it opens only after ProtectActivity returns RESULT_OK.
 */
package zaltafen.yt.ytpmdr.activity;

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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.view.dialog.DialogInfo;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.ytpmdr.DrParamActivity;
import zaltafen.yt.ytpmdr.PMDRMain;
import zaltafen.yt.ytpmdr.model.DrModel;

public class DrMoreActivity extends LocalDrActivity implements View.OnClickListener {
    private static final String TAG = "YT**DrMoreActivity";
    private Button bt_old;
    private Button bt_down;
    private Button bt_param;
    /**
     * Set by worker message 1, then read by the message 11 dialog on the main thread and by
     * message 2 on the worker.
     */
    String mfg;
    /**
     * The MFG from the launching intent; it is null when the extra is absent, and it serves as the
     * fallback for mfg.
     */
    String getMfg;
    private HandlerThread handlerThread;
    private Handler childHandler;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_more;
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, DrMoreActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initSwipe();
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // Created here so that childHandler exists before the download button posts to it.
        initThread();
        getMfg = getIntent().getStringExtra("mfg_no");
        LogModel.i(TAG, "mfg," + getMfg);
        try {
            // If the lookup fails, the error is only logged and bt_param keeps the visibility the
            // layout gives it.
            if (FunctionModel.selectItem2(mContext, getMfg).contains("G_2")) {
                bt_param.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        initTitle();
    }


    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        // A pull to refresh does no work here; it only clears the spinner after 100 ms.
        srl.setSize(SwipeRefreshLayout.LARGE);
        // true lets the indicator scale, and 400 is its end offset in pixels.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // setRefreshing has to run on the main thread, so this thread only posts the reset
                // to the main-looper handler.
                new Thread() {
                    public void run() {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and consumes the key, so the superclass's onKeyDown is skipped
        // for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initTitle() {
        initTitle(getString(R.string.more));
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        setTitle(getMfg, handler);
    }

    private void initListener() {
        bt_old.setOnClickListener(this);
        bt_down.setOnClickListener(this);
    }

    private void initView() {
        bt_old = findViewById(R.id.bt_old);
        bt_down = findViewById(R.id.bt_down);
        bt_param = findViewById(R.id.bt_param);
        bt_param.setOnClickListener(this);
        initListener();
        initTitle(getString(R.string.more));
    }

    private void initThread() {
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) {
                    return false;
                }
                // Messages run one at a time on this thread. Message 2 is only posted from the
                // dialog raised after message 1, so it sees the mfg that message 1 set.
                switch (msg.what) {
                    case 1:
                        try {
                            // The inner catch turns a failed device read into the fallback below
                            // instead of an error dialog. After such a throw, mfg keeps its
                            // previous value; on first use that is null, so the extra is used.
                            try {
                                mfg = DrModel.getMFG();
                            } catch (Exception e) {
                                LogModel.printEx(TAG, e);
                            }
                            if (mfg == null || mfg.contains("*")) {
                                mfg = getMfg;    // 以传值为准
                            }
                            handler.sendMessage(handler.obtainMessage(11));
                        } catch (Exception e) {
                            LogModel.printEx(TAG, e);
                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                        }
                        break;
                    case 2:
                        try {
                            // Checked again because the fallback taken from the extra may itself
                            // be null or contain '*'. In that case the error dialog shows the
                            // value, no progress dialog opens, and finally still sends 62.
                            if (mfg == null || mfg.contains("*")) {
                                throw new Exception("作番异常，" + mfg);
                            }
                            handler.sendMessage(handler.obtainMessage(61));
                            // Runs on the worker, so the progress dialog stays up until downDate
                            // returns or throws.
                            DrModel.downDate(mContext, mfg);    // 下载数据
                        } catch (Exception e) {
                            LogModel.printEx(TAG, e);
                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                        } finally {
                            handler.sendMessage(handler.obtainMessage(62));
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * Handles UI messages on the main looper and skips them all once the activity is finishing, so
     * no dialog is shown on a closing screen.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 80:
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 11:
                    // Reads mfg on the main thread after the worker has set it. Only the positive
                    // button continues, by posting message 2; the negative button does nothing.
                    DialogInfo dialog = new DialogInfo.Builder(mContext).setMessage("作番为：" + mfg).setPositive(getString(R.string.confirm)).setNegative(getString(R.string.cancel))
                            .addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View v) {
                                    childHandler.sendMessage(childHandler.obtainMessage(2));
                                }

                                @Override
                                public void clickNegative(View v) {

                                }
                            }).create();
                    dialog.show();
                    dialog.setSize(mContext);
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
            }
        }
    };

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_old:
                Intent intentTool = new Intent(mContext, PMDRMain.class);
                startActivity(intentTool);
                break;
            case R.id.bt_down:
                // The network is checked before any work is queued. Without a connection, only the
                // alert appears and the worker receives nothing.
                if (!YTModel.isNetWorkConnected(mContext)) {
                    handler.sendMessage(handler.obtainMessage(80, getString(R.string.network_confirm)));
                    return;
                }
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_param:
                String time = TimeModel.getCurrentTime(10);
                String getTime = new SharedFlag(mContext).getKeyTime();
                // The direct path opens only when the two strings are equal. Any difference,
                // including a null stored time, goes through ProtectActivity with flag 2.
                if (time.equals(getTime)) {
                    startActivity(new Intent(mContext, DrParamActivity.class));
                } else {
                    Intent protectIntent = new Intent(mContext, ProtectActivity.class);
                    protectIntent.putExtra("flag", 2);
                    launcher11.launch(protectIntent);
                }
                break;
        }
    }

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. Only RESULT_OK opens DrParamActivity; any other result
     * leaves this screen unchanged.
     */
    private final ActivityResultLauncher launcher11 = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        LogModel.i(TAG, "launcher");
                        Intent intent = new Intent(mContext, DrParamActivity.class);
                        startActivity(intent);
                    }
                }
            });
}
