/*
 * Base screen that sets the layout from getContentViewId, then runs initViews and initEvents in
 * that order, so subclasses can find their views before they wire listeners. The shared header row
 * is hidden when the screen is created. It is shown only when setTitle posts its update to the
 * caller's Handler, which fills in the title and registration sheet and picks a background colour
 * from the application's base flag. One progress dialog is created lazily and reused, and on
 * destroy the activity is removed from the application's activity list.
 */
package zaltafen.yt.ytpmdr.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrilin.local.LocalActivity;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * 父类Activity：初始化onCreate()等方法，管理Activity类
 */
public abstract class BaseDrActivity extends LocalActivity {

    //进度框
    private ProgressDialog mProgressDialog;

    //控件
    private LinearLayout ll_base_title;
    private TextView tv_base_mfg;
    private TextView tv_base_title;
    private ImageView iv_base_back;

    //获取布局ID
    protected abstract int getContentViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because the findViewById calls there search
        // this content view.
        setContentView(getContentViewId());
        initViews();
        // This runs after initViews, so subclass listeners can rely on the views and handlers that
        // initViews created.
        initEvents();
    }

    //初始化控件方法：子类可重写该方法，在setContentView()之后调用
    protected void initViews() {
        try {
            ll_base_title = findViewById(R.id.ll_base_title);
            tv_base_mfg = findViewById(R.id.tv_base_mfg);
            tv_base_title = findViewById(R.id.tv_base_title);
            iv_base_back = findViewById(R.id.iv_base_back);
            // The header stays hidden until setTitle is called. If the layout lacks any of these
            // ids, the lookup returns null and setVisibility throws; the exception is only logged,
            // so onCreate still continues.
            ll_base_title.setVisibility(View.GONE);
        } catch (Exception e) {
            LogModel.printEx("YT**BaseDrActivity", e);
        }
    }

    //初始化监听器方法：子类可重写该方法，在initViews()之后调用
    protected void initEvents() {
    }

    //释放Activity
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    //创建标头(仅标题)
    public void setTitle(String title, Handler handler) {
        setTitle(title, null, handler);
    }

    //创建标头(含标题和注册单)
    public void setTitle(final String title, final String mfg, Handler handler) {
        // The update is posted rather than run here, so a caller on a worker thread can pass a
        // main-looper Handler and the views are changed on that Handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ll_base_title.setVisibility(View.VISIBLE);
                //给标头赋值
                if (title != null && title.length() != 0) {
                    tv_base_title.setText(title);
                }
                //给注册单赋值
                if (mfg != null && mfg.length() != 0 && !mfg.contains("*")) {
                    //将注册单显示到界面上
                    tv_base_mfg.setText(mfg);
                    //根据页面标志设置标头背景颜色
                    int flag = MyApplication.getInstance().getBaseFlag();
                    // Example: mfg "A1" with base flag 1 gives colour jc. Flag values other than
                    // 0, 1 and 2 leave the current background as it is. A null, empty or
                    // '*'-containing mfg skips this branch, uses zb and leaves the sheet text
                    // unchanged.
                    switch (flag) {
                        case 0:
                            ll_base_title.setBackgroundResource(R.color.zb);
                            break;
                        case 1:
                            ll_base_title.setBackgroundResource(R.color.jc);
                            break;
                        case 2:
                            ll_base_title.setBackgroundResource(R.color.md);
                            break;
                        default:
                            break;
                    }
                } else {
                    ll_base_title.setBackgroundResource(R.color.zb);
                }
                // Each call sets a new listener that replaces the earlier one; tapping back only
                // finishes this activity.
                iv_base_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * 显示进度等待对话框
     */
    @Override
    public void showProgressDialog(String msg) {
        // The dialog is created once and reused. If it is already showing, it is dismissed first
        // and then shown again with the new message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    /**
     * 隐藏对话框
     */
    @Override
    public void hideProgressDialog() {
        // Before any showProgressDialog call the field is null, so nothing happens.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
