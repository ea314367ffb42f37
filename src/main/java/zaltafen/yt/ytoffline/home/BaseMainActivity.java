/*
 * Gives the home menu activities a shared setup order: onCreate inflates the subclass layout, then
 * runs initViews and then initEvents, so overrides can already look up views. The base initViews
 * binds the shared title bar and hides it until setTitle shows it. onDestroy passes the activity
 * to removeActivity on the application instance.
 */
package zaltafen.yt.ytoffline.home;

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

public abstract class BaseMainActivity extends LocalActivity {

    private LinearLayout ll_base_title;
    private TextView tv_base_title;
    private ImageView iv_base_back;

    /**
     * 初始化xml布局文件
     *
     */
    protected abstract int getContentViewId();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getContentViewId());       // 设置布局文件
        initViews();        // 初始化View Item
        initEvents();       // 初始化Event Item

    }

    /**
     * Overrides call super first so the title fields are bound before setTitle runs. A failed
     * lookup is logged and swallowed, which can leave the fields null.
     */
    protected void initViews() {
        try {
            ll_base_title = (LinearLayout) findViewById(R.id.ll_base_title);
            tv_base_title = (TextView) findViewById(R.id.tv_base_title);
            iv_base_back = (ImageView) findViewById(R.id.iv_base_back);
            ll_base_title.setVisibility(View.GONE);
        } catch (Exception e) {
            LogModel.printEx("YT**BaseMainActivity", e);
        }
    }

    protected void initEvents() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MyApplication.getInstance().removeActivity(this);
    }

    /**
     * The work is posted to the given handler, so a worker thread can call this and the views are
     * still changed on that handler's thread. A null or empty title keeps the current text, but
     * the bar is still shown, tinted, and given a back arrow that finishes the activity.
     */
    public void setTitle(final String title, Handler handler) {
        handler.post(new Runnable() {
            public void run() {
                ll_base_title.setVisibility(View.VISIBLE);
                if (title != null && !title.isEmpty()) {
                    tv_base_title.setText(title);
                }
                ll_base_title.setBackgroundResource(R.color.blue);
                //后退按钮
                iv_base_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        });
    }
}
