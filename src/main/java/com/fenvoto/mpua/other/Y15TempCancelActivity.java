/*
 * Shows a grid of temporary-cancel functions and runs the controller work behind them on a worker
 * thread. initEvents starts a HandlerThread and queues message 0, which calls startRead and then
 * builds the grid from the function codes that FunctionModel.selectItem4 returns; pull-to-refresh
 * reruns the same prepare() on the worker. Tapping a cell opens another cancel screen or, for the
 * fire entry, queues message 1, which reads a status byte, writes one of two values depending on
 * its bit 0, waits a second and reports the new state. The worker sends codes 60 and 62 for the
 * progress dialog and 80 and 90 for errors and notices to the main-looper handler. Both back paths
 * return to Y15OtherActivity.
 */
package com.fenvoto.mpua.other;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.zaltafen.adapter.GvAdapter;
import zaltafen.yt.zaltafen.adapter.GvEntity;

public class Y15TempCancelActivity extends LocalY15Activity {

    GridView gv_show;
    HandlerThread handlerThread;
    Handler childHandler;
    /**
     * Time of the last accepted grid tap in epoch milliseconds; taps within 1000 ms of it are
     * refused.
     */
    private long mLastClickTime;
    private final long currentTime = 0;

    /**
     * All worker results pass through this main-looper handler so dialogs and toasts are shown on
     * the UI thread; nothing is shown once finish() has begun.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    // setFire sends 60 before its first read and 62 from its finally, so the
                    // dialog opened here always closes, even when the read or write fails.
                    case 60:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 61:
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15TempCancelActivity", e);
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_temp_cancel;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // An error from either step is logged and shown as a code 80 dialog instead of escaping
        // initViews.
        try {
            initView();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**Y15TempCancelActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void initSwipe() {
        // srl is captured by the delayed runnable that stops the spinner, so it must stay
        // effectively final.
        SwipeRefreshLayout srl =  findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare() does blocking controller reads, so a refresh runs on the worker thread.
                // The spinner is cleared on the main looper 100 ms after prepare() returns.
                childHandler.post(new Runnable() {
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
                });
            }
        });
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.temp_cancel));//标题
        setTitle(null, handler);
        // The toolbar back and the hardware back key both open Y15OtherActivity before finishing,
        // so leaving this screen always lands there.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15OtherActivity.jump(mContext);
                finish();
            }
        });

        // The refresh listener and the fire tap both use childHandler, so they rely on initThread
        // having run here; message 0 does the first grid load on the worker.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15OtherActivity.jump(mContext);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15TempCancelActivity.class);
        context.startActivity(intent);
    }

    private void initView() {
        gv_show = (GridView) findViewById(R.id.gv_show);
        gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The action is picked by comparing the cell's visible text with localized
                // strings, so a cell label must match one of these resources exactly; an empty
                // label is ignored.
                TextView tv = view.findViewById(R.id.tv);
                String name = tv.getText().toString();
                if (name.length() == 0) return;
                long nowTime = System.currentTimeMillis();
                // A tap less than 1000 ms after the last accepted one only shows a toast: taps at
                // 5000 ms and 5600 ms differ by 600, so the second is refused and does not move
                // mLastClickTime.
                if (nowTime - mLastClickTime < 1000L) {
                    Toast.makeText(mContext, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        if (name.equals(getString(R.string.bksw_cancel))) {
                            Y15CancelBkswActivity.jump(mContext);
                        } else if (name.equals(getString(R.string.brake_cancel))) {
                            Y15CancelBrakeActivity.jump(mContext);
                        } else if (name.equals(getString(R.string.seal_cancel))) {
                            Y15CancelSealingActivity.jump(mContext);
                        }else if (name.equals(getString(R.string.cancel_fire))) {
                            // The fire entry has no screen of its own; it is queued to the worker,
                            // which runs setFire().
                            childHandler.sendMessage(childHandler.obtainMessage(1));
                        }
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    } finally {
                        // Set in finally, so a tap that throws still starts a new 1000 ms window.
                        mLastClickTime = nowTime;
                    }
                }
            }
        });
    }

    /**
     * Runs on the worker thread: it adds a fire cell and a sealing cell only when their codes are
     * in the list, fire first, and posts the adapter to the main looper because views may only be
     * changed there.
     */
    private void initGv() throws Exception {
        final List<GvEntity> entityList = new ArrayList<>();
        // If neither code is present, the grid is given an empty adapter.
        List<String> list = FunctionModel.selectItem4(mContext);

        if (list.contains("E_9_3_1")) {//火灾/消防临时取消
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.cancel_fire));
            entityList.add(entity);
        }
        if (list.contains("E_9_3_2")) {//密封临时取消
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.seal_cancel));
            entityList.add(entity);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                GvAdapter adapter = new GvAdapter(mContext, entityList);
                gv_show.setAdapter(adapter);
            }
        });
    }

    private void initThread() {
        handlerThread = new HandlerThread("brake");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Work that was queued before finish() but runs after it is skipped.
                if (isFinishing()) return false;
                try {
                    switch (msg.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            setFire();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15TempCancelActivity", e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }
                return false;
            }
        });
    }

    private void setFire() {
        try {
            handler.sendMessage(handler.obtainMessage(60));
            // readAddr returns a hex string, and characters 6 and 7 are taken as the status byte;
            // for example "00000005" gives "05" and i = 5. A reply shorter than 8 characters makes
            // substring throw, which ends in a code 90 toast.
            String sta = Y15RW.readAddr(4223462L, 1);
            int i = Integer.parseInt(sta.substring(6, 8), 16);
            // The bit tested here picks which 4-byte value is written, and the same bit is read
            // again after the write.
            if (Y15Model.isBitV1(i, 0)) {//二进制第0位
                Y15RW.writeAddr(4223536L, 4, "80100000");
            } else {
                Y15RW.writeAddr(4223536L, 4, "8010FFFF");
            }
            // The one-second pause comes before the status is read again, so the toast reports the
            // state read back, not the value written.
            Thread.sleep(1000);
            sta = Y15RW.readAddr(4223462L, 1);
            i = Integer.parseInt(sta.substring(6, 8), 16);
            if (Y15Model.isBitV1(i, 0)) {
                // The two texts name the fire temporary-cancel state and the fire-permitted state.
                handler.sendMessage(handler.obtainMessage(90, "火灾/消防临时取消"));
            } else {
                handler.sendMessage(handler.obtainMessage(90, "火灾/消防许可"));
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private void prepare() {
        try {
            // startRead gets the main handler and runs before the grid is built; a failure in
            // either step shows only a code 90 toast and leaves the grid as it was.
            startRead(handler);
            initGv();
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

}
