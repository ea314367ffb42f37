/*
 * Runs a Y15 or ENT authorization flow in a dialog-styled activity, chosen by the intent's "type"
 * extra. Button clicks post codes 11, 12 and 13 to a background HandlerThread, whose handler runs
 * handle, getData or setData and posts UI codes back to the main-looper handler. Fields mfg,
 * isNetError and checkCode carry state between those steps and are written on the background
 * thread. setData writes only after getData has set checkCode, and mfg is filled only by handle.
 * Both skip and a confirmed success return RESULT_OK with the "Flag" extra set to true.
 */
package zaltafen.yt.authkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenvoto.model.https.HttpApi;
import com.fenvoto.mpua.Y15Model;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.zaltafen.Dialog1Activity;

/**
 * Description Y15 和 ENT 授权
 */
@SuppressLint("SetTextI18n")
public class KeyAutoActivity extends Dialog1Activity implements View.OnClickListener {
    private static final String TAG = "YT**ProtectActivity";
    private TextView tv_info;
    private TextView tv_title;
    private Button bt_sync;
    private Button bt_set;
    private Button bt_skip;
    private Button bt_auto;
    /**
     * Background thread and its handler, so handle, getData and setData run off the main thread;
     * quit in onDestroy.
     */
    private HandlerThread thread;
    private Handler childHandler;
    /**
     * Set only when the token call in handle fails and never reset, so every later successful
     * getData tells the user to press bt_set.
     */
    private boolean isNetError;
    /**
     * Filled only in handle from the Y15 or ENT model; stays null if type matches neither or if
     * sync or set runs before auto.
     */
    private String mfg;
    /**
     * Only "Y15" and "ENT" select a branch in handle and setData; any other value skips the model
     * calls.
     */
    String type = "";

    /**
     * Main-looper handler for UI codes: 11 and 12 show text and reveal the sync or set button, 61
     * and 62 show and hide progress, 80 shows a dialog, 81 the success dialog, 90 a toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Background posts can still arrive after finish(), so a finishing activity ignores
            // them instead of touching views or showing dialogs.
            if (KeyAutoActivity.this.isFinishing()) {
                return;
            }
            // A failing UI update is logged rather than thrown out of the main looper.
            try {
                switch (msg.what) {
                    case 11:
                        tv_info.setText(LogModel.getMsg(msg));
                        bt_sync.setVisibility(View.VISIBLE);
                        break;
                    case 12:
                        tv_info.setText(LogModel.getMsg(msg));
                        bt_set.setVisibility(View.VISIBLE);
                        break;
                    case 61:
                        KeyAutoActivity.this.showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62:
                        KeyAutoActivity.this.hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(KeyAutoActivity.this.mContext, msg);
                        break;
                    case 81:
                        CustomDialog.showAlertDialog(KeyAutoActivity.this.mContext,
                                getString(R.string.successfully), getString(R.string.confirm),
                                null, new CustomDialog.CustomClickListener() {

                                    @Override
                                    public void clickPositive() {
                                        // Same result as the skip button: RESULT_OK with Flag
                                        // true, then close.
                                        Intent intent = new Intent();
                                        intent.putExtra("Flag", true);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_auto);
        try {
            // initView must run before initData, which reads the auto and skip button labels; any
            // exception is only logged and the activity stays open.
            initView();
            initData();
            initThread();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        String name = intent.getStringExtra("name");
        LogModel.i(TAG, " name," + name);

        // Instruction text names the auto and skip buttons by their current labels, so it follows
        // whatever the layout shows.
        String info = "1、若需处理，请点击 " + bt_auto.getText().toString() + " 按钮（第一次建议选自动处理）\n\n2、本次暂不处理，请点击 " + bt_skip.getText().toString() + " 按钮";
        tv_info.setText(info);
        tv_title.setText(name);
    }

    private void initView() {
        WindowManager m = getWindowManager();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // A null window manager aborts initView with an AssertionError, which onCreate catches and
        // logs.
        if (m == null) throw new AssertionError();
        int screenWidth = dm.widthPixels;  // 屏幕宽度（像素）
        int screenHeight = dm.heightPixels;  // 屏幕高度（像素）

        WindowManager.LayoutParams p = getWindow().getAttributes();  // 获取对话框当前的参数值
        // Sizes the window to 4/5 of screen width and 3/5 of height with integer division;
        // 1080x1920 gives 864x1152.
        p.width = screenWidth * 4 / 5;
        p.height = screenHeight * 3 / 5;
        getWindow().setAttributes(p);

        tv_info = ((TextView) findViewById(R.id.tv_info));
        tv_title = ((TextView) findViewById(R.id.tv_title));
        bt_sync = ((Button) findViewById(R.id.bt_sync));
        bt_set = ((Button) findViewById(R.id.bt_set));
        bt_skip = ((Button) findViewById(R.id.bt_skip));
        bt_auto = ((Button) findViewById(R.id.bt_auto));

        bt_sync.setOnClickListener(this);
        bt_set.setOnClickListener(this);
        bt_skip.setOnClickListener(this);
        bt_auto.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // These codes target childHandler and differ from the UI codes of handler, where 11 and 12
        // mean reveal-button updates.
        switch (v.getId()) {
            case R.id.bt_auto:
                childHandler.sendMessage(childHandler.obtainMessage(11));
                break;
            case R.id.bt_sync:
                childHandler.sendMessage(childHandler.obtainMessage(12));
                break;
            case R.id.bt_set:
                childHandler.sendMessage(childHandler.obtainMessage(13));
                break;
            case R.id.bt_skip:
                // Skip reports the same result as a confirmed success, so the caller cannot tell
                // them apart from this intent.
                Intent intent = new Intent();
                intent.putExtra("Flag", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    private void initThread() {
        thread = new HandlerThread("thread");
        // start() must come before getLooper(); on an unstarted thread getLooper returns null.
        thread.start();
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // 11 runs the full flow, 12 only getData, 13 only setData; each first shows
                    // progress, prefixed "G" or "S" for the single steps.
                    switch (msg.what) {
                        case 11:
                            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
                            handle();
                            break;
                        case 12:
                            handler.sendMessage(handler.obtainMessage(61, "G" + getString(R.string.please_wait)));
                            getData();
                            break;
                        case 13:
                            handler.sendMessage(handler.obtainMessage(61, "S" + getString(R.string.please_wait)));
                            setData();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    // Posted after the code-61 message on the same queue, so progress is always
                    // hidden after being shown, on success or failure.
                    handler.sendMessage(handler.obtainMessage(62));
                }
                // Returning false lets the Handler's own handleMessage run too, which does nothing
                // for a plain Handler.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (thread != null) {
            // quit drops pending messages; a task already running finishes and may still post to
            // handler, which is why handler checks isFinishing.
            thread.quit();
        }
    }

    private void handle() throws Exception {
        if ("Y15".equals(type)) {
            mfg = Y15Model.getNumY15();
        } else if ("ENT".equals(type)) {
            mfg = EntModel.getNumEnt();
        }
        // On token failure, flags the network error, reveals the sync button with code 11, then
        // throws so getData and setData are skipped and the same text appears in a dialog.
        try {
            HttpApi.getToken(mContext);
        } catch (Exception e) {
            isNetError = true;
            String info = "请至网络好的地方," + "点击 " + bt_sync.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(11, info));
            throw new Exception(info);
        }
        // getData must precede setData, since setData refuses to write unless checkCode is true.
        getData();
        setData();
    }


    /**
     * Result of the last KeyAutoModel.handleCode call; written by getData and read by setData,
     * both on the background thread.
     */
    private boolean checkCode = false;

    private void getData() throws Exception {
        checkCode = KeyAutoModel.handleCode(mContext, mfg);
        // A passing check after an earlier network error reveals bt_set; a failing check reveals
        // bt_sync; both also show the text as a dialog.
        if (checkCode) {
            if (isNetError) {
                String info = "请点击 " + bt_set.getText().toString() + " 按钮";
                handler.sendMessage(handler.obtainMessage(12, info));
                handler.sendMessage(handler.obtainMessage(80, info));
            }
        } else {
            String info = "请至网络好的地方," + "点击 " + bt_sync.getText().toString() + " 按钮";
            handler.sendMessage(handler.obtainMessage(11, info));
            handler.sendMessage(handler.obtainMessage(80, info));
        }
    }

    private void setData() throws Exception {
        // Refuses to write unless the last getData check passed; the thrown text ends up in the
        // code-80 dialog.
        if (!checkCode) throw new Exception("请点击 " + bt_sync.getText().toString() + " 按钮");

        // A type other than Y15 or ENT writes nothing here, yet still reaches the success message
        // below.
        if ("Y15".equals(type)) {

            KeyAutoModel.input15(mContext, mfg);

        } else if ("ENT".equals(type)) {

            KeyAutoModel.inputEnt(mContext, mfg);

        }

        // Code 81 opens the success dialog whose confirm button sets the result and finishes the
        // activity.
        handler.sendMessage(handler.obtainMessage(81, getString(R.string.successfully)));
    }

}
