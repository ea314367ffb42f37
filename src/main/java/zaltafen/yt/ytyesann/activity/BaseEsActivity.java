/*
 * Base activity for screens with a shared title bar. onCreate sets the subclass layout, binds and
 * hides the title views, then runs the initEvents hook. setTitle(title, handler) reads a number
 * through EsMPUG.getNumES on a worker thread, then posts the bar update through the handler; that
 * handler must run on the UI thread because it touches views. On destroy the activity takes itself
 * off the application's activity list.
 */
package zaltafen.yt.ytyesann.activity;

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
import zaltafen.yt.ytyesann.model.EsMPUG;

public abstract class BaseEsActivity extends LocalActivity {

    /**
     * The layout must include the base title views; if any are missing, hiding the bar throws, and
     * initViews catches and logs the error.
     */
    protected abstract int getContentViewId();

    private LinearLayout ll_base_title;

    private TextView tv_base_title, tv_base_mfg;

    private ImageView iv_base_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view has to be set before initViews, because findViewById searches it.
        setContentView(getContentViewId());
        initViews();
        initEvents();
    }

    protected void initViews() {
        try {
            ll_base_title = (LinearLayout) findViewById(R.id.ll_base_title);
            tv_base_mfg = (TextView) findViewById(R.id.tv_base_mfg);
            tv_base_title = (TextView) findViewById(R.id.tv_base_title);
            iv_base_back = (ImageView) findViewById(R.id.iv_base_back);

            // The bar stays hidden until a setTitle call makes it visible.
            ll_base_title.setVisibility(View.GONE);
        } catch (Exception e) {
            LogModel.printEx("YT**BaseY15Activity", e);
        }
    }

    protected void initEvents() {
    }

    /**
     * 从应用的Activity列表中移除
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    /**
     * 顶部
     */
    public void setTitle(final String title, final Handler handler) {
        // getNumES runs off the calling thread; if it throws, es_id stays null and the bar gets
        // the default zb background with no mfg text.
        new Thread() {
            @Override
            public void run() {
                super.run();
                String es_id = null;
                try {
                    es_id = EsMPUG.getNumES();
                } catch (Exception e) {
                    LogModel.printEx("YT**BaseY15Activity", e);
                }
                setTitle(title, es_id, handler);
            }
        }.start();
    }

    public void setTitle(final String title, final String mfg, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ll_base_title.setVisibility(View.VISIBLE);
                if (title != null && title.length() != 0) {
                    tv_base_title.setText(title);
                }
                // An mfg that is null, empty or contains '*' leaves the old mfg text in place and
                // forces the zb background.
                if (mfg != null && mfg.length() != 0 && !mfg.contains("*")) {
                    tv_base_mfg.setText(mfg);
                    int flag = MyApplication.getInstance().getBaseFlag();
                    // Flags other than 0–2 keep whatever background the bar already had.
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
                    }
                } else {
                    ll_base_title.setBackgroundResource(R.color.zb);
                }
                // Each call replaces the previous listener, so repeated setTitle calls never stack
                // handlers on the back button.
                iv_base_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseEsActivity.this.finish();
                    }
                });
            }
        });
    }
}
