package zaltafen.yt.ytpmdr.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrilin.local.LocalActivity;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * Base of the PMDR door-controller screens, with a shared title bar. Subclasses supply the
 * layout id; onCreate sets it, then calls initViews and then initEvents (overrides call super).
 * The layout must contain layout_base_title, tv_base_title and tv_base_mfg, and iv_base_back or
 * iv_base_more if initBack or initMore is called.
 */
public abstract class LocalDrActivity extends LocalActivity {

    private LinearLayout layout_base_title;
    private TextView tv_base_title;
    private TextView tv_base_mfg;
    private ImageView iv_base_back;
    private ImageView iv_base_more;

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

    /**
     * The callback receives the "more" view (the screen menu). The view is made visible only
     * after its listener is set.
     */
    public void initMore(final TCallback callback) {
        iv_base_more = findViewById(R.id.iv_base_more);
        iv_base_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.click(iv_base_more);
            }
        });
        iv_base_more.setVisibility(View.VISIBLE);
    }

    public interface TCallback {
        void click(View v);
    }

    /**
     * Sets the title text and resets the bar to colour zb. Safe from any thread: the views are
     * changed on the UI thread (at once when called there, posted otherwise), as
     * DrToolActivity.initBase calls this from its worker.
     */
    public void initTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_base_title.setText(title);
                layout_base_title.setBackgroundResource(R.color.zb);
            }
        });
    }

    /**
     * Runs on the handler's thread (the handler must run on the main looper). A non-empty mfg is
     * shown; if it differs from the stored value, it is stored and used to reload the MFG info,
     * which sets the base flag. Null or empty shows the stored value instead.
     */
    public void setTitle(final String mfg, final Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mfg != null && !mfg.isEmpty()) {
                    tv_base_mfg.setText(mfg);
                    try {
                        if (!mfg.equals(MyApplication.getInstance().getMfg_no())) {
                            MyApplication.getInstance().setMfg_no(mfg);
                            FunctionModel.selectMfgInfo(mContext);
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**LocalDrActivity", e);
                    }
                } else {
                    tv_base_mfg.setText(MyApplication.getInstance().getMfg_no());
                }

                // Flags 0, 1 and 2 pick the title colour. Any other value leaves the current
                // background.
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
