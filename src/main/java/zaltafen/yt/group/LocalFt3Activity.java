/*
 * Base activity for the FT3 screens: onCreate inflates the subclass's layout from
 * getContentViewId, sets mContext, then calls initViews and initEvents, so subclasses override
 * those hooks with the views already in place. It also owns a shared title bar. initTitle sets its
 * text, and initBack shows the back icon and routes its click to a TCallback. setTitle posts onto
 * a given Handler to show the mfg text and pick the bar colour from the application's base flag.
 */
package zaltafen.yt.group;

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

public abstract class LocalFt3Activity extends LocalActivity {
    private LinearLayout layout_base_title;
    private TextView tv_base_title;
    /**
     * Package-private, unlike the other title views, so BaseMoreClickListener in this package can
     * hand it to its callback.
     */
    ImageView iv_base_more;
    private TextView tv_base_mfg;
    private ImageView iv_base_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());
        // Set before initViews so overriding hooks and the runnable in setTitle can use mContext
        // as a Context.
        mContext = this;
        initViews();
        initEvents();
    }

    /**
     * 初始化视图
     */
    protected void initViews() {
        // Subclasses that override initViews must call super first, or these fields stay null and
        // initTitle and setTitle throw.
        layout_base_title = findViewById(R.id.layout_base_title);
        tv_base_title = findViewById(R.id.tv_base_title);
        tv_base_mfg = findViewById(R.id.tv_base_mfg);
    }

    /**
     * 初始化监听
     */
    protected void initEvents() {
    }

    /**
     * 获取布局文件名ID
     *
     * @return：布局文件名
     */
    protected abstract int getContentViewId();

    @Override
    protected void onPause() {
        super.onPause();
        LogModel.i("YT**LocalFt3Activity", "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 获取"返回"的监听事件
     */
    public void initBack(TCallback callback) {
        // The back view is looked up here rather than in initViews, and it is only made visible
        // once a subclass calls this.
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
        void click(View view);
    }

    /**
     * 设置标题栏文字
     */
    public void initTitle(String title) {
        tv_base_title.setText(title);
        layout_base_title.setBackgroundResource(R.color.zb);
    }

    /**
     * 异步设置标题栏背景色
     */
    public void setTitle(final String mfg, final Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mfg != null && !mfg.isEmpty()) {
                    tv_base_mfg.setText(mfg);
                    FunctionModel.selectMfgInfo(mContext, mfg);
                } else {
                    layout_base_title.setBackgroundResource(R.color.zb);
                }
                // The flag overrides the colour chosen above for values 0, 1 and 2; for example,
                // flag 1 gives jc even when mfg is empty, while any other flag keeps the earlier
                // colour.
                int flag = MyApplication.getInstance().getBaseFlag();
                switch (flag) {
                    case 0:
                        layout_base_title.setBackgroundResource(R.color.zb);
                        break;
                    case 1:
                        layout_base_title.setBackgroundResource(R.color.jc);
                        break;
                    case 2:
                        layout_base_title.setBackgroundResource(R.color.md);
                        break;
                }
            }
        });
    }
}
