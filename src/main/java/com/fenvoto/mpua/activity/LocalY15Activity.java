/*
 * Base activity for screens that share a title bar. Subclasses supply the layout, and this class
 * binds the title views and runs a three-second heartbeat timer. The timer is cancelled on pause
 * and rebuilt on resume. startRead refreshes the connection when the last contact is older than 18
 * seconds. It then passes the device number to setTitle, which updates the title bar on the
 * handler's thread and colours it by the application's base flag.
 */
package com.fenvoto.mpua.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.local.LocalActivity;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

public abstract class LocalY15Activity extends LocalActivity {
    private LinearLayout layout_base_title;
    private TextView tv_base_title;
    private TextView tv_base_mfg;
    private ImageView iv_base_back;
    private ImageView iv_base_more;
    /**
     * Null while the activity is paused, and recreated by onResume.
     */
    private Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must contain the title ids looked up in initViews.
        setContentView(getContentViewId());
        // Set before any read so that setTitle can pass it to FunctionModel.selectMfgInfo.
        mContext = this;
        initViews();
        initEvents();
    }
    protected void initViews() {
        layout_base_title = (LinearLayout) findViewById(R.id.layout_base_title);
        tv_base_title = (TextView) findViewById(R.id.tv_base_title);
        tv_base_mfg = (TextView) findViewById(R.id.tv_base_mfg);
    }

    protected void initEvents() {
        LogModel.i("YT**LocaleY15Activity","timer");
        if(timer == null) {
            timer = new Timer();
        }
        // First run after 1 s, then every 3 s. A TimerTask can be scheduled only once, so
        // timerTask itself is scheduled only here.
        timer.schedule(timerTask, 1000, 3000);
    }
    @Override
    protected void onPause() {
        super.onPause();
        LogModel.i("YT**LocaleY15Activity", "onPause");
        // Cancelling stops the timer thread; clearing the field lets onResume build a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // After onCreate the timer already exists, so the first resume schedules nothing. After a
        // pause, a fresh wrapper task is needed because timerTask was already scheduled once.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerTask.run();
                }
            }, 1000, 3000);
        }
    }
    TimerTask timerTask = new TimerTask() {

        @Override
        public void run() {
            try {
                // The heartbeat read runs only for heart type 15 with no contact for over 18000
                // ms. If the last contact was 20 s ago, the read runs; if it was 10 s ago, nothing
                // happens.
                if (MyApplication.getInstance().getHeartByType() == 15) {
                    long last = MyApplication.getInstance().getLastTime();
                    if (System.currentTimeMillis() - last > 18000) {
                        LogModel.i("YT**LocaleY15Activity", "Heart Task");
                        Y15RW.readAddr(0x407A60L, 16);
                    }
                }
            } catch (Exception e) {
                // Catching here keeps an exception from ending the Timer's thread and halting
                // later heartbeats.
                LogModel.printEx("YT**LocaleY15Activity", e);
            }
        }
    };
    /**
     * Blocks the calling thread for one second when the connection is refreshed. The title update
     * is posted through the given handler.
     */
    public void startRead(Handler handler) {
        try {
            long last = MyApplication.getInstance().getLastTime();
            if (System.currentTimeMillis() - last > 18000) {
                Y15RW.initContent(true);
                Thread.sleep(1000);
            }
            // The inherited LOG_TAG field is reused to hold the number that setTitle shows.
            LOG_TAG = Y15Model.getNumY15();
            setTitle(LOG_TAG, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**LocaleY15Activity", e);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    public void initBack(final TCallback callback) {
        iv_base_back = (ImageView) findViewById(R.id.iv_base_back);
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

    public void initMore(final TCallback callback) {
        iv_base_more = (ImageView) findViewById(R.id.iv_base_more);
        iv_base_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.click(iv_base_more);
            }
        });
        iv_base_more.setVisibility(View.VISIBLE);
    }

    public void initTitle(String title) {
        tv_base_title.setText(title);
        layout_base_title.setBackgroundResource(R.color.zb);
    }

    /**
     * The handler decides which thread runs the view updates.
     */
    public void setTitle(final String mfg, final Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mfg != null && !mfg.isEmpty()) {
                    tv_base_mfg.setText(mfg);
                    try {
                        // Stores the new number and reloads its info only when it differs from the
                        // stored one, so repeated calls with the same number do no reload.
                        if(!mfg.equals(MyApplication.getInstance().getMfg_no())) {
                            MyApplication.getInstance().setMfg_no(mfg);
                            FunctionModel.selectMfgInfo(mContext);
                        }
                    }catch (Exception e){
                        LogModel.printEx("YT**LocaleY15Activity",e);
                    }
                }else{
                    // A null or empty number falls back to the stored one.
                    tv_base_mfg.setText(MyApplication.getInstance().getMfg_no());
                }

                int flag = MyApplication.getInstance().getBaseFlag();
                // Flags other than 0, 1 or 2 leave the current background unchanged.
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

    /**
     * 获取布局ID
     *
     * @return 布局ID
     */
    protected abstract int getContentViewId();
}
