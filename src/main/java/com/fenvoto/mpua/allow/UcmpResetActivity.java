/*
 * Shows the UCMP reset screen, whose only action button opens FaultCurrentActivity. At setup and
 * on each swipe refresh, prepare runs on a worker thread and passes the main-looper handler to
 * startRead; an exception from that call reaches the handler as toast message 90. The handler
 * turns codes 80 and 81 into dialogs and 90 into a long toast, and ignores every other code. The
 * back key and the title back button both return to Y15AllowActivity and close this screen.
 */
package com.fenvoto.mpua.allow;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.fault.FaultCurrentActivity;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class UcmpResetActivity extends LocalY15Activity {

    private Button bt_fault;

    /**
     * Runs on the main looper, so worker threads post dialogs and toasts here rather than touching
     * views themselves.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                case 80:
                case 81:
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
                default:
                    break;
            }
        }
    };



    @Override
    protected int getContentViewId() {
        return R.layout.y15_ucmp_reset;
    }

    @Override
    protected void initViews() {
        // initView must run before initListener, which sets a click listener on the bt_fault that
        // initView looks up.
        super.initViews();
        initView();
        initSwipe();
        initListener();
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        disposeTitle();
    }

    /**
     * Starts this screen with a plain intent that carries no extras and expects no result.
     */
    public static void jump(Context context) {
        Intent starter = new Intent(context, UcmpResetActivity.class);
        context.startActivity(starter);
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts a new thread for prepare; the spinner is stopped 100 ms later
                // from the handler on the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        prepare();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }

    private void disposeTitle() {
        initTitle("UCMP " + getString(R.string.reset));
        setTitle(null, handler);
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });

        // The first read starts as soon as events are set up, without waiting for a refresh.
        new Thread() {
            @Override
            public void run() {
                prepare();
            }
        }.start();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15AllowActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void prepare() {
        try {
            startRead(handler);
        } catch (Exception e) {
            LogModel.printEx("YT**UcmpResetActivity", e);
            // This method runs off the main thread, so the exception text is sent to the handler
            // to be shown as a toast.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initView() {
        bt_fault = (Button) findViewById(R.id.bt_fault);
    }

    private void initListener(){
        bt_fault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FaultCurrentActivity.jump(mContext);
            }
        });
    }
}
