package zaltafen.yt.ytentann.activity;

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
 * Base of the ENT (entrance/announcer board) screens, with a shared title bar. Subclasses supply
 * the layout id; onCreate sets it, then calls initViews and then initEvents (overrides call
 * super). The layout must contain layout_base_title, tv_base_title and tv_base_mfg, and
 * iv_base_back if initBack is called.
 */
public abstract class Local09Activity extends LocalActivity {

    private LinearLayout layout_base_title;
    private TextView tv_base_title;
    private TextView tv_base_mfg;
    private ImageView iv_base_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initViews, which looks up views in it.
        setContentView(getContentViewId());
        mContext = this;
        initViews();
        initEvents();
    }

    protected void initViews() {
        layout_base_title = findViewById(R.id.layout_base_title);
        tv_base_title = findViewById(R.id.tv_base_title);
        tv_base_mfg = findViewById(R.id.tv_base_mfg);
    }

    protected void initEvents() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The callback receives the back view. The view is made visible only after its listener is
     * set.
     */
    public void initBack(final TCallback callback) {
        iv_base_back = findViewById(R.id.iv_base_back);
        iv_base_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.click(iv_base_back);
            }
        });
        iv_base_back.setVisibility(View.VISIBLE);
    }

    public interface TCallback {
        void click(View v);
    }

    /**
     * Sets the title text and resets the bar to colour zb, in a runnable posted to handler (which
     * must run on the main looper), so callers on any thread may use it. A null or empty title
     * keeps the layout's text.
     */
    public void initTitle(final String title, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (title != null && title.length() != 0) {
                        tv_base_title.setText(title);
                    }
                    layout_base_title.setBackgroundResource(R.color.zb);
                } catch (Exception e) {
                    LogModel.printEx("YT**Local09Activity", e);
                }
            }
        });
    }

    /**
     * Runs on the handler's thread (main looper). An empty or null mfg shows the number stored in
     * the application; a given one replaces that stored number for later pages. The base flag
     * then picks the bar colour (0 zb, 1 jc, 2 md; any other value keeps the background).
     */
    public void setTitle(final String mfg, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mfg == null || mfg.length() == 0) {
                        tv_base_mfg.setText(MyApplication.getInstance().getMfg_no());
                    } else {
                        MyApplication.getInstance().setMfg_no(mfg);
                        tv_base_mfg.setText(mfg);
                    }
                    switch (MyApplication.getInstance().getBaseFlag()) {
                        case 0:
                            layout_base_title.setBackgroundResource(R.color.zb);
                            break;
                        case 1:
                            layout_base_title.setBackgroundResource(R.color.jc);
                            break;
                        case 2:
                            layout_base_title.setBackgroundResource(R.color.md);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Local09Activity", e);
                }
            }
        });
    }

    /**
     * 获取布局ID
     *
     * @return 布局ID
     */
    protected abstract int getContentViewId();
}
