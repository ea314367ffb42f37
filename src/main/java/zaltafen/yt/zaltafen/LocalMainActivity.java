package zaltafen.yt.zaltafen;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * The title-bar template of com.garrilin.local.LocalMainActivity (getContentViewId, initViews,
 * initEvents, initTitle, TCallback), plus a back button that reports to a callback and the MFG
 * number in the title bar. The layout must contain layout_base_title, tv_base_title and
 * tv_base_mfg, and iv_base_back if initBack is called.
 */
public abstract class LocalMainActivity extends com.garrilin.local.LocalMainActivity {

    private ImageView iv_base_back;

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
     * Runs on the handler's thread (the handler must run on the main looper). A non-empty mfg is
     * shown and its spec looked up, which sets the base flag; the flag then picks the bar colour.
     * A null or empty mfg keeps the text and sets colour zb.
     */
    public void setTitle(final String mfg, final Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LinearLayout layout_base_title = findViewById(R.id.layout_base_title);
                    TextView tv_base_mfg = findViewById(R.id.tv_base_mfg);
                    if (mfg != null && !mfg.isEmpty()) {
                        tv_base_mfg.setText(mfg);
                        FunctionModel.selectMfgInfo(mContext, mfg);
                    } else {
                        layout_base_title.setBackgroundResource(R.color.zb);
                    }
                    // Flags 0, 1 and 2 replace the colour set above; any other flag leaves it.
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
                    LogModel.printEx("YT**LocalMainActivity", e);
                }
            }
        });
    }
}
