/*
 * Provides a shared base for screens with a hidden title bar. onCreate inflates the layout id a
 * subclass supplies, then calls initViews and then initEvents. setTitle later shows the bar
 * through a Handler the caller supplies.
 */
package zaltafen.yt.group;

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

/**
 * Basic activity class
 * 
 */
public abstract class BaseFt3Activity extends LocalActivity {

    /**
     * Title bar views, bound in initViews and null until then; the runnable in setTitle uses them.
     */
    private LinearLayout ll_base_title;
    private TextView tv_base_mfg;
    private TextView tv_base_title;
    private ImageView iv_base_back;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout
        setContentView(getContentViewId());

        initViews();
        initEvents();

    }

    /**
     * This method is used to specify the layout file
     * 
     */
    protected abstract int getContentViewId();

    /**
     * Subclasses that override this should call super first so the title views exist. If the
     * layout lacks these ids, setVisibility throws and the error is only logged.
     */
    protected void initViews() {
        try {
            ll_base_title = (LinearLayout) findViewById(R.id.ll_base_title);
            tv_base_mfg = (TextView) findViewById(R.id.tv_base_mfg);
            tv_base_title = (TextView) findViewById(R.id.tv_base_title);
            iv_base_back = (ImageView) findViewById(R.id.iv_base_back);
            ll_base_title.setVisibility(View.GONE);
        } catch (Exception e) {
            LogModel.printLog("YT**BaseY15Activity",e);
        }
    };

    /**
     * This method is used to do events
     * 
     */
    protected void initEvents() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts the work to the given handler, which must not be null. A null or empty title keeps the
     * current text, but the bar is still shown and the back icon finishes the activity.
     */
    public void setTitle(String title, Handler handler) {
        handler.post(new Runnable() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void run() {
                ll_base_title.setVisibility(View.VISIBLE);
                if ((title != null) && (title.length() != 0)) {
                    tv_base_title.setText(title);
                }
                ll_base_title.setBackgroundResource(R.color.zb);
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
