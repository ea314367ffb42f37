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
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrilin.local.LocalMainActivity;

import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ythttps.OkHttpModel;

/**
 * 远程协助申请: the technician names the lift (mfg number) and the application goes to the assist
 * server. An accepted application comes back in the job list (AssistListActivity) with
 * its id code.
 */
public class AssistApplyActivity extends LocalMainActivity implements View.OnClickListener {

    /**
     * POSTs {"user","liftid"} as JSON; the reply is {"code":0|…,"msg":…}.
     */
    private static final String MO_API_ASSIST_APPLY = "https://cloud.example:8443/clientApi/ilift/mobileApi.php/iLiftRemoteAssist/assistApply";

    private EditText et_mfg;

    private HandlerThread handlerThread;
    private Handler childHandler;

    public static void jump(Context context) {
        Intent intent = new Intent(context, AssistApplyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_apply;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            et_mfg = findViewById(R.id.et_mfg);
            Button bt_apply = findViewById(R.id.bt_apply);
            bt_apply.setOnClickListener(this);
        } catch (Exception e) {
            LogModel.d("YT**AssistApplyActivity", e.toString());
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initBack();
        initTitle(getString(R.string.assist_help));
        initThread();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_apply) {
            String mfg = et_mfg.getText().toString().trim().toUpperCase();
            if (mfg.isEmpty()) {
                handler.sendMessage(handler.obtainMessage(90, getString(R.string.mfg_error)));
                return;
            }
            if (childHandler != null) {
                childHandler.sendMessage(childHandler.obtainMessage(1, mfg));
            }
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    if (msg.what == 1) {
                        handler.sendMessage(handler.obtainMessage(61, getString(R.string.apply)));
                        apply((String) msg.obj);
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**AssistApplyActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(62));
                }
                return false;
            }
        });
    }

    private void apply(String mfg) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        map.put("user", new SharedUser(mContext).getUser());
        map.put("liftid", mfg);
        String reply = OkHttpModel.init().postSync(MO_API_ASSIST_APPLY, JSON.toJSONString(map));
        LogModel.i("YT**AssistApplyActivity", reply);
        JSONObject object = JSON.parseObject(reply);
        Integer code = object.getInteger("code");
        String message = object.getString("msg");
        if (code != null && code == 0) {
            handler.sendMessage(handler.obtainMessage(91, message == null ? "OK" : message));
        } else {
            handler.sendMessage(handler.obtainMessage(80, code + "," + message));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * 61/62 progress dialog, 90/91 long/short toast, 80 dialog, as in the other assist screens.
     */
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
                        showProgressDialog(LogModel.getMsg(msg));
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
                    case 91:
                        ToastUtils.showShort(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**AssistApplyActivity", e);
            }
        }
    };
}
