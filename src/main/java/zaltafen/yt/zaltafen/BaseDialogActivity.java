package zaltafen.yt.zaltafen;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * Template for dialog-window screens: subclasses supply the layout id; onCreate sets it, then
 * calls initViews and then initEvents (overrides should call super). The title bar views
 * (layout_base_title, tv_base_title, tv_base_mfg, iv_base_refresh) are optional: a layout without
 * them simply has no title bar.
 */
public abstract class BaseDialogActivity extends Dialog1Activity {

    private LinearLayout layout_base_title;
    private TextView tv_base_title;
    private TextView tv_base_mfg;
    private ImageView iv_base_refresh;

    /**
     * 获取布局ID
     *
     * @return 布局ID
     */
    protected abstract int getContentViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    /**
     * Shows the title and the stored MFG number, and colours the bar by the base flag. The views
     * are changed in a runnable posted to handler, which must run on the main looper, so this may
     * be called from any thread.
     */
    public void initTitle(final String title, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tv_base_title != null && title != null) {
                        tv_base_title.setText(title);
                    }
                    if (tv_base_mfg != null) {
                        tv_base_mfg.setText(MyApplication.getInstance().getMfg_no());
                    }
                    if (layout_base_title != null) {
                        // Flags 0, 1 and 2 pick the bar colour; any other flag keeps zb.
                        switch (MyApplication.getInstance().getBaseFlag()) {
                            case 1:
                                layout_base_title.setBackgroundResource(R.color.jc);
                                break;
                            case 2:
                                layout_base_title.setBackgroundResource(R.color.md);
                                break;
                            case 0:
                            default:
                                layout_base_title.setBackgroundResource(R.color.zb);
                                break;
                        }
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**BaseDialogActivity", e);
                }
            }
        });
    }

    /**
     * The callback receives the refresh view. The view is made visible only after its listener
     * is set.
     */
    public void initRefresh(final TCallback callback) {
        iv_base_refresh = findViewById(R.id.iv_base_refresh);
        iv_base_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.click(iv_base_refresh);
            }
        });
        iv_base_refresh.setVisibility(View.VISIBLE);
    }

    public interface TCallback {
        void click(View v);
    }
}
