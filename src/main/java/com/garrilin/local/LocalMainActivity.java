/*
 * Abstract base that adds a shared title bar to LocalActivity. onCreate sets the subclass layout
 * from getContentViewId, then calls the overridable initViews and initEvents in that order.
 * initViews looks up the bar views, and initTitle and initBack, which subclasses call later, rely
 * on those lookups or do their own. The view fields are package-visible so that MfgRunnable and
 * the click listeners in this package can update the bar.
 */
package com.garrilin.local;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

public abstract class LocalMainActivity extends LocalActivity {

    LinearLayout layout_base_title;
    ImageView iv_base_back, iv_base_more;
    private TextView tv_base_title;
    TextView tv_base_mfg;

    protected abstract int getContentViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, or the findViewById calls return null.
        setContentView(getContentViewId());
        initViews();
        initEvents();
    }

    protected void initViews() {
        try {
            // 标题栏
            layout_base_title = findViewById(R.id.layout_base_title);
            tv_base_title = (TextView)findViewById(R.id.tv_base_title);
            tv_base_mfg = (TextView)findViewById(R.id.tv_base_mfg);
        } catch (Exception e) {
            LogModel.printEx("YT**LocaleMainActivity", e);
        }
    }

    protected void initEvents() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    public void initBack() {
        // iv_base_back is assigned only here, so BackClickListener passes null until initBack has
        // run.
        iv_base_back = (ImageView) findViewById(R.id.iv_base_back);
        iv_base_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LocalMainActivity.this.finish();
            }
        });
        iv_base_back.setVisibility(View.VISIBLE);
    }

    public void initTitle(String title) {
        // initViews must have run first, or tv_base_title is null; the bar color is reset to zb.
        tv_base_title.setText(title);
        layout_base_title.setBackgroundResource(R.color.zb);
    }

    /**
     * Used by BackClickListener and MoreClickListener to receive clicks on the title-bar icons.
     */
    public interface TCallback {
        void click(View v);
    }

}
