/*
 * Runs the base-import screen: the user types a manufacturing number, and pressing the compare
 * button loads the matching import fragment. The number is kept in mfg_no by the text watcher on
 * the main thread and read by compare() on a background HandlerThread. The background work reports
 * back only through messages to the main-thread handler: progress, dialogs and toasts. compare()
 * validates the number, stores it in the application and looks up its info. It runs the IC check
 * when needed, asks the server for the spec, and swaps in the fragment for that spec. onDestroy
 * stops the thread.
 */
package com.fenvoto.import_base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.fenvoto.model.https.HttpApi;

import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.IdModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.home.BaseMainActivity;

public class ImportBaseActivity extends BaseMainActivity {
    private EditText et_mfg;
    private Button bt_compare;

    private Handler childHandler;
    private HandlerThread handlerThread;

    private String mfg_no;

    // 主线程处理：61 显示进度，62 隐藏进度，80 对话框，90 提示
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the activity is finishing, late messages from the worker are dropped so no
            // dialog or toast opens on a closing screen.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 61:
                    showProgressDialog(msg.obj.toString());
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
                default:
                    break;
            }
        }
    };

    public static void jump(Context context) {
        Intent intent = new Intent(context, ImportBaseActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_burn_base;
    }

    @Override
    protected void initViews() {
        super.initViews();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
        initView();
        // The click listener uses childHandler, which initData creates. This works because clicks
        // can only arrive after initViews has returned.
        initListener();
        initData();
    }

    private void initView() {
        et_mfg = (EditText) findViewById(R.id.et_mfg);
        bt_compare = (Button) findViewById(R.id.bt_compare);
    }

    private void initListener() {
        et_mfg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The length check is on the untrimmed text. For example, " ab1234" has 7
                // characters but trims to 6, so substring throws. The catch then shows the error
                // dialog and clears the field.
                if (et_mfg.getText().toString().length() >= 7) {
                    try {
                        // Only the first 7 characters are kept, uppercased: " ab12345x" gives
                        // "AB12345". Text shorter than 7 clears mfg_no.
                        mfg_no = editable.toString().trim().toUpperCase().substring(0, 7);
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(80, "作番异常，请重新输入"));
                        // Clearing the field fires afterTextChanged again with empty text, which
                        // sets mfg_no to null.
                        et_mfg.setText("");
                    }
                } else {
                    mfg_no = null;
                }
            }
        });
        bt_compare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoftKeyboardUtils.hideSoftKeyboard(ImportBaseActivity.this);
                // compare() makes blocking token and server calls, so it runs on the worker thread
                // rather than in the click handler.
                childHandler.sendMessage(childHandler.obtainMessage(1));
            }
        });
    }

    private void initData() {
        initThread();
        setTitle(getString(R.string.base_import), handler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends the worker thread, and any compare request still queued is
        // discarded.
        handlerThread.quit();
    }

    /**
     * 新建一个子线程
     */
    private void initThread() {
        handlerThread = new HandlerThread("base");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 1:
                            compare();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**BurnBaseActivity", e);
                    // Any failure in compare(), including its validation and unsupported-spec
                    // exceptions, is shown to the user as a dialog with the exception text.
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    // Message 62 is sent on every path, so the progress shown at the start of
                    // compare() is always hidden again.
                    handler.sendMessage(handler.obtainMessage(62));
                }
                return false;
            }
        });
    }

    private void compare() throws Exception {
        // Progress is shown before validation, so even the early throw below passes through the
        // finally block that hides it.
        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));

        // The text watcher only ever stores 7-character values or null, so this rejects a missing
        // or cleared number.
        if (mfg_no == null || mfg_no.trim().length() != 7) {
            throw new Exception("请先输入正确作番");
        }
        MyApplication.getInstance().setMfg_no(mfg_no);
        Bundle bundle = FunctionModel.selectMfgInfo(this);
        handler.sendMessage(handler.obtainMessage(90, "tag:" + bundle.getString("tag")));
        Bundle bundle_ic = new Bundle();
        bundle_ic.putString("mfg", mfg_no);
        // getBoolean returns false when "auth" is absent, so the IC check also runs when the
        // lookup gives no auth flag.
        if (!bundle.getBoolean("auth")) {
            IdModel.disposeControl(mContext, bundle_ic);//IC检查
        }

        String token = HttpApi.getToken(mContext);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("mfg_no", mfg_no.toUpperCase());
        String getJson = HttpImportApi.checkMPU(mContext, token, hashMap);
        String spec = JSON.parseObject(getJson).getString("spec");
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = null;
        // "Y15" selects ImportY15Fragment and "ENT" selects Import09Fragment. Any other value
        // throws with the spec appended, for example "--ABC". A missing spec is null, so the
        // switch throws NullPointerException, which is also caught and shown.
        switch (spec) {
            case "Y15":
                fragment = new ImportY15Fragment();
                break;
            case "ENT":
                fragment = new Import09Fragment();
                break;
            default:
                throw new Exception(getString(R.string.not_supported) + "--" + spec);
        }
        // The fragment receives the spec, the raw server JSON and the manufacturing number as its
        // arguments.
        Bundle bundle_sendCanId = new Bundle();
        bundle_sendCanId.putString("spec", spec);
        bundle_sendCanId.putString("getJson", getJson);
        bundle_sendCanId.putString("mfg", mfg_no);
        fragment.setArguments(bundle_sendCanId);
        // replace() removes whatever fragment is already in fl_fragment, so each successful
        // compare shows only the newest result.
        transaction.replace(R.id.fl_fragment, fragment);
        transaction.commit();
    }
}
