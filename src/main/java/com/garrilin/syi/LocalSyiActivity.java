/*
 * Base screen for device pages that use `SyiRw` and `SyiModel`. `onCreate` inflates the subclass
 * layout, then calls `initViews` before `initEvents`, so overrides of `initEvents` can rely on
 * views already being found. `initEvents` schedules a `TimerTask` that calls `SyiRw.readM` every
 * second after a one-second delay. `onPause` stops that timer and `onResume` restarts it with a
 * fresh task. The title helpers set up the back button and title bar. `setTitle` writes the
 * manufacturer label through a caller-supplied `Handler`, so callers on other threads can use it.
 */
package com.garrilin.syi;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrilin.local.LocalActivity;
import com.garrilin.syi.model.SyiModel;
import com.garrilin.syi.model.SyiRw;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public abstract class LocalSyiActivity extends LocalActivity {

    ImageView iv_base_back;
    ImageView iv_base_more;
    private LinearLayout layout_base_title;
    private TextView tv_base_title;
    private TextView tv_base_mfg;
    private Timer timer;

    /**
     * Built at construction and scheduled by `initEvents`; `onResume` replaces it with a new
     * instance each time it rebuilds the timer.
     */
    TimerTask timerTask = newReadTask();

    private TimerTask newReadTask() {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    // Exceptions are caught and logged here because an exception escaping a
                    // `TimerTask` would end the `Timer` thread and stop all later reads.
                    SyiRw.readM("9AD2", 1);
                } catch (Exception e) {
                    LogModel.printEx("YT**LocalSyiActivity", e);
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());
        mContext = this;
        initViews();
        initEvents();
    }

    protected abstract int getContentViewId();

    protected void initViews(){
        layout_base_title = findViewById(R.id.layout_base_title);
        tv_base_title = findViewById(R.id.tv_base_title);
        tv_base_mfg = findViewById(R.id.tv_base_mfg);
    }

    protected void initEvents(){
        LogModel.i("YT**LocalSyiActivity","timer");
        // `onCreate` reaches here before the first `onResume`, so that `onResume` finds the timer
        // already set and does not schedule a second one.
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(timerTask, 1000, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogModel.i("YT**LocalSyiActivity", "onPause");
        // Cancelling ends the Timer thread. Clearing the reference makes onResume create a new
        // Timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only true after `onPause` has cancelled and cleared the timer, which keeps repeated
        // resumes from stacking timers.
        if (timer == null) {
            timer = new Timer();
            // A new task is needed because a `TimerTask` that was already scheduled cannot be
            // scheduled again, even on a new `Timer`.
            timerTask = newReadTask();
            timer.schedule(timerTask, 1000, 1000);
        }
    }

    public void startRead(Handler handler){
        try {
            // The device number from `SyiModel` becomes both the log tag and the manufacturer
            // label; if reading it fails, the label keeps its previous text.
            LOG_TAG = SyiModel.getSyiNo();
            setTitle(LOG_TAG, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**LocalSyiActivity", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void initBaseTitle(String title) {
        initBack();
        initTitle(title);
    }

    public void initBack() {
        iv_base_back = findViewById(R.id.iv_base_back);
        iv_base_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_base_back.setVisibility(View.VISIBLE);
    }

    public void initTitle(String title) {
        tv_base_title.setText(title);
        // Relies on `initViews` having run, since `tv_base_title` and `layout_base_title` are only
        // found there.
        layout_base_title.setBackgroundResource(R.color.zb);
    }

    public void setTitle(final String mfg,Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null or empty value leaves the label unchanged rather than blanking it.
                if(mfg != null && !mfg.isEmpty())
                    tv_base_mfg.setText(mfg);
            }
        });
    }

    public interface TCallback {
        void click(View view);
    }
}
