/*
 * Password gate shown as a dialog before protected operations. The caller passes a flag that picks
 * the warning title. On confirm, the typed code is checked against two fixed codes: a match
 * returns RESULT_OK to the caller and closes the activity, while a mismatch shows an error dialog
 * through the main-thread handler. Back closes without a result, which the caller sees as
 * RESULT_CANCELED. With flag 2, a successful check also calls SharedFlag.setKeyTime.
 */
package zaltafen.yt.zaltafen.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.zaltafen.Dialog1Activity;

/**
 * 处理密码
 */
public class ProtectActivity extends Dialog1Activity implements View.OnClickListener {
    private EditText et_password;
    private TextView tv_info, tv_title;

    /**
     * Message 80 opens a dialog with the message content, and 90 shows a long toast with the text
     * LogModel.getMsg extracts. Other codes are ignored, as are all messages once the activity is
     * finishing.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) { //防止报错
                return;
            }
            try {
                switch (msg.what) {
                    case 80://80确定
                        DialogUtils.showDialog(ProtectActivity.this, msg);
                        break;
                    case 90://90Toast
                        Toast.makeText(ProtectActivity.this, LogModel.getMsg(msg), Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (Exception ex) {
                LogModel.printEx("YT**ProtectActivity", ex);
            }
        }
    };
    /**
     * Set once from the intent in initData and read again on confirm; it is 0 when the extra is
     * absent.
     */
    int flag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protect);
        try {
            initView();
            initData();
        } catch (Exception ex) {
            LogModel.printEx("YT**ProtectActivity", ex);
        }
    }

    private void initData() {
        flag = getIntent().getIntExtra("flag", 0);
        tv_info.setText(YTConstants.PASSWORD_CONTACT + "（K012）");

        // Flags 0 to 2 share the generic warning, and flags outside 0 to 7 leave the layout's
        // title unchanged.
        switch (flag) {
            case 0:
            case 1:
            case 2:
                tv_title.setText("请在专业人员指导下操作");
                break;
            case 3:
                tv_title.setText("作番异常，如需继续操作，请在专业人员指导下操作");
                break;
            case 4://开启
                tv_title.setText("当前低温保护关闭，确认要开启，请在专业人员指导下操作");
                break;
            case 5://关闭
                tv_title.setText("当前低温保护开启，确认要关闭，请在专业人员指导下操作");
                break;
            case 6://作番修改
                tv_title.setText("作番修改，请在专业人员指导下操作");
                break;
            case 7://地址读写
                tv_title.setText("地址读写，请在专业人员指导下操作");
                break;
        }
    }

    private void initView() {
        setWindow(0.8f);

        tv_info = findViewById(R.id.tv_info);
        tv_title = findViewById(R.id.tv_title);

        Button bt_check = findViewById(R.id.bt_check);
        bt_check.setOnClickListener(this);
        Button bt_back = findViewById(R.id.bt_back);
        bt_back.setOnClickListener(this);

        et_password = findViewById(R.id.et_password);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_check:
                // The keyboard is hidden before the check, so it is gone whether the error dialog
                // opens or the activity closes.
                SoftKeyboardUtils.hideSoftKeyboard(this);
                try {
                    // The input is upper-cased before comparing, so letter case in the typed text
                    // does not affect the match.
                    if (et_password.getText().toString().toUpperCase().equals("9876") || et_password.getText().toString().toUpperCase().equals("6666")) {
                        // Only flag 2 calls setKeyTime, and only after a correct code, before the
                        // result is set.
                        if (2 == flag) {
                            new SharedFlag(this).setKeyTime();
                        }
                        Intent intent = new Intent();
                        // The intent carries no extras, so RESULT_OK is the only signal returned
                        // to the caller.
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        handler.sendMessage(handler.obtainMessage(80, getString(R.string.password_check4)));
                    }
                } catch (Exception ex) {
                    // Any exception is shown as its toString through the same dialog path, and the
                    // activity stays open.
                    handler.sendMessage(handler.obtainMessage(80, ex.toString()));
                }
                break;

            case R.id.bt_back:
                finish();
        }
    }
}
