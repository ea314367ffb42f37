/*
 * Dialog-style activity that shows an image with optional title and info text taken from the
 * launching intent. onCreate must run initView before initData, because initData writes into the
 * views that initView binds. Any failure is logged and leaves the layout's defaults in place. A
 * main-thread handler shows a dialog for message 80 and a long toast for message 90.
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
import android.widget.ImageView;
import android.widget.TextView;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.zaltafen.Dialog1Activity;

/**
 * 处理图片
 */
public class PhotoActivity extends Dialog1Activity implements View.OnClickListener {
    private ImageView iv;
    private TextView tv_info, tv_title;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages can still arrive after finish() has been called; skipping them avoids
            // showing UI on a closing activity.
            if (isFinishing()) { //防止报错
                return;
            }
            try {
                switch (msg.what) {
                    case 80://80信息提示
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90://90Toast
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception ex) {
                LogModel.printEx("YT**PhotoActivity", ex);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        try {
            initView();
            initData();
        } catch (Exception ex) {
            LogModel.printEx("YT**PhotoActivity", ex);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        try {
            // 获取传过来的参数
            int imageResource = intent.getIntExtra("imageResource", R.mipmap.bg_01);
            iv.setImageResource(imageResource);
            String title = intent.getStringExtra("title");
            if (title != null && !title.isEmpty()) {
                tv_title.setText(title);
            }
            String info = intent.getStringExtra("info");
            if (info != null && !info.isEmpty()) {
                tv_info.setText(info);
            }

        } catch (Exception e) {
            // The exception is rethrown so onCreate's catch logs it; views already set before the
            // failure keep their new values.
            throw new RuntimeException(e);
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
        iv = findViewById(R.id.iv);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Back finishes without setting a result, so a caller that started this activity for a
        // result receives RESULT_CANCELED.
        switch (v.getId()) {
            case R.id.bt_back:
                finish();
        }
    }
}
