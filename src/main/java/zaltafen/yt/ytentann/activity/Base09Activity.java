/*
 * Abstract base activity that sets the layout a subclass supplies, finds a shared title bar and
 * hides it, then gives subclasses an event hook. setTitle later shows that bar by posting to a
 * given Handler. It fills the title and the mfg text, storing or reading the mfg value on the
 * MyApplication singleton, colours the bar from the application's flag and makes the back arrow
 * finish the activity. initViews must have run before setTitle, because setTitle uses the views it
 * finds.
 */
package zaltafen.yt.ytentann.activity;

import android.annotation.SuppressLint;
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

public abstract class Base09Activity  extends LocalActivity {
    /**
     * Layout id passed to setContentView; it must contain ll_base_title and its child views,
     * otherwise initViews only logs the failure.
     */
    protected abstract int getContentViewId();
    /** 返回箭头*/
    private ImageView iv_base_back;
    /** 流水号 */
    private TextView tv_base_mfg;
    /** 标题*/
    private TextView tv_base_title;
    private LinearLayout ll_base_title;

    /**
     * oncreate
     * @param savedInstanceState saved
     */
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, because findViewById searches the current
        // content view.
        setContentView(getContentViewId());
        mContext = this;
        initViews();
        initEvents();
    }

    protected void initViews() {
        try {
            ll_base_title = (LinearLayout) findViewById(R.id.ll_base_title);
            tv_base_mfg = (TextView) findViewById(R.id.tv_base_mfg);
            tv_base_title = (TextView) findViewById(R.id.tv_base_title);
            iv_base_back = (ImageView) findViewById(R.id.iv_base_back);// 返回箭头
            // The bar stays hidden until setTitle makes it visible.
            ll_base_title.setVisibility(View.GONE);// 自建页先不显示
        } catch (Exception err) {
            LogModel.printLog("YT**Base09Activity",err);
        }
    }

    /**
     * Empty hook that runs after initViews, so overrides can already use the views found there.
     */
    protected void initEvents() {

    }

    /**
     * destroy
     */
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }


    /**
     * The updates run on the handler's thread, so a main-looper Handler lets callers on other
     * threads update these views. A null or empty title keeps the old title text. A non-empty mfg
     * is stored on MyApplication first, so setTitle("A","X1",h) followed by setTitle("B","",h)
     * shows X1 both times.
     */
    public void setTitle(final String title, final String mfg, Handler handler){
        handler.post(new Runnable() {
            public void run() {
                ll_base_title.setVisibility(View.VISIBLE);
               if(title == null || title.length() == 0){

               }else
                {
                    tv_base_title.setText(title);
                }
                if(mfg == null || mfg.length() == 0){
                    tv_base_mfg.setText(MyApplication.getInstance().getMfg_no());
                }else {
                    MyApplication.getInstance().setMfg_no(mfg);
                    tv_base_mfg.setText(mfg);
                }

                int flag = MyApplication.getInstance().getBaseFlag();
                // Flag values other than 0, 1 and 2 leave the bar's background unchanged.
                switch (flag){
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

                // Each call replaces the previous listener, so repeated setTitle calls do not
                // stack handlers.
                iv_base_back.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });

            }});

    }
}
