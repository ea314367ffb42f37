/*
 * Shows a live status screen for the device reached through Y15RW, drawing door images and the
 * state of two toggle buttons from raw hex strings. prepare runs once at start and again on each
 * swipe-to-refresh. It fills the Y15INFO counters and decides which panels and buttons are
 * visible. A Timer polls on a background thread and passes each result to the main-thread handler
 * as message 0. Button clicks write toggle values on worker threads and pause polling through the
 * shared isRun flag, while every view change goes through handler.
 */
package com.fenvoto.mpua.run;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y12Deal;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytapp.RecordLog;

/**
 * BData, isAllow and isRun are written by the timer or click threads and read on the main thread,
 * so worker code reaches views only through handler.
 */
public class Y15DrcActivity extends LocalY15Activity implements View.OnClickListener {
    private Button bt_drc,bt_allow;
    private ImageView frontdoor, backdoor, frontdz, backdz;
    private LinearLayout linearfront, linearback;
    /**
     * Filled by disposeMore on a worker thread and read by the dialog built on the main thread.
     */
    private List itemList3;
    /**
     * Kept so that opening the menu again, or picking an item, cancels the dialog already shown.
     */
    private DialogList dialogList;
    /**
     * The last status bit read by the timer. It picks the label and style of bt_allow and which
     * value a bt_allow click writes.
     */
    private boolean isAllow;

    /**
     * Starts this screen from any Context.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15DrcActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.y12_formrunstate;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // initView must run first, because the threads started by disposeTitle and initSwipe post
        // code that touches linearfront, linearback and bt_allow. An error here is logged and
        // shown as a long toast through message 90.
        try {
            initView();
            disposeTitle();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**Y15DrcActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initView() {
        bt_drc = findViewById(R.id.bt_drc);
        bt_drc.setOnClickListener(this);
        frontdoor = findViewById(R.id.y12frontdoor);
        frontdz = findViewById(R.id.y12frontdz);
        backdoor = findViewById(R.id.y12backdoor);
        backdz = findViewById(R.id.y12backdz);
        bt_allow = findViewById(R.id.bt_allow);
        bt_allow.setOnClickListener(this);
        linearfront = findViewById(R.id.y12linfront);
        linearback = findViewById(R.id.y12linback);
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        timer = new Timer();
        // The first poll comes after 1000 ms and the rest every 800 ms, on the Timer's own thread
        // and not the UI thread.
        timer.schedule(task, 1000, 800);
    }

    private void initSwipe() {
        // 下拉刷新
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        // 设置刷新控件颜色
        srl.setColorSchemeResources(R.color.colorAccent);
        // 设置刷新进度控件样式大小，SwipeRefreshLayout.LARGE（大尺寸）
        srl.setSize(SwipeRefreshLayout.LARGE);
        // 设置刷新进度控件下拉结束位置
        srl.setProgressViewEndTarget(true, 400);
        // 刷新事件回调监听  获取数据
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 开启一条线程读取数据
                new Thread() {
                    @Override
                    public void run() {
                        prepare();
                        // 利用Handler延迟100毫秒结束刷新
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

        initTitle(getString(R.string.drc));
        setTitle(null, handler);

        // The menu needs a list loaded off the UI thread, so disposeMore runs in a new thread and
        // builds the dialog itself.
        initMore(new LocalY15Activity.TCallback() {
            @Override
            public void click(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        disposeMore();
                    }
                }.start();
            }
        });

        initBack(new LocalY15Activity.TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });

        // Initial read of visibility and version data, kept off the main thread.
        new Thread() {
            @Override
            public void run() {
                prepare();
            }
        }.start();
    }

    private void disposeMore() {
        try {
            // Loaded on the calling worker thread; only building and showing the dialog is posted
            // to the main thread.
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.operation))
                            .setList(y15Dialog.getItemOperation(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String content) {
                                    RecordLog.record(mContext, new RecordLog("Y15DrcA", content, LOG_TAG));
                                    // After jumping to the chosen operation, this screen closes
                                    // itself.
                                    y15Dialog.jumpOperation(content);
                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }
                                    finish();
                                }
                            }).create();
                    dialogList.show();
                    // Sized after show().
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15DrcActivity", e);
        }
    }

    private void prepare() {
        try {
            startRead(handler);
            // Reads the Mode00 block as a hex string. The fields below are sliced from it by
            // character offset.
            String BData = Y15RW.readAddr(Y15INFO.Mode00.AddrR, Y15INFO.Mode00.LenR);
            // The guard keeps substring(86, 88) below in range. A shorter reply leaves Y15INFO
            // unchanged and the panels as the layout has them.
            if (BData.length() > 88) {
                Y15INFO.FloCnt = Y12Deal.S2Int(BData, 66, 4);
                Y15INFO.SdsCnt = Y12Deal.S2Int(BData, 74, 4);
                Y15INFO.HOption = Y12Deal.S2Int(BData, 86, 4);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Two hex characters are parsed as one byte (for example "40" gives 64)
                        // and tested with isBitV1 at index 6. When that bit test fails, the back
                        // panel is hidden, while the front panel is always shown once the guard
                        // passes.
                        if (!Y15Model.isBitV1(Integer.parseInt(BData.substring(86, 88), 16), 6)) {
                            linearback.setVisibility(View.GONE);
                        }
                        linearfront.setVisibility(View.VISIBLE);
                    }
                });
            }

            // The "name" string read through Y15Model decides whether bt_allow appears at all.
            String ver = Y15Model.getU8(false).getString("name");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (ver != null && ver.startsWith("MPB")) {
                        // The comparison is lexicographic, character by character. For example
                        // "MPBSF3R06.01.0" passes and shows the button, while "MPBSF3R05.99.9"
                        // does not; names not starting with "MPB" never show it from here.
                        if (ver.compareToIgnoreCase("MPBSF3R06.00.0") >= 0) {//版本不低于

                            bt_allow.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15DrcActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Runs on the main thread for each message 0, with the latest Mode07 string. Characters 10–12
     * and 12–14 pick the front and back door images, and 14–18 and 18–22 pick the front and back
     * images set by GetDZImg.
     */
    private void FunDoorStop(String bData) {
        Y15Model.GetDoorImg(bData.substring(10, 12), frontdoor);
        Y15Model.GetDZImg(bData.substring(14, 18), frontdz);
        Y15Model.GetDoorImg(bData.substring(12, 14), backdoor);
        Y15Model.GetDZImg(bData.substring(18, 22), backdz);

        // Four characters from offset 6 equal to "FFFF" give bt_drc style 10; any other value
        // gives style 11.
        if (Y12Deal.GetString(bData, 6, 4).equals("FFFF")) {
            StyleUtils.changeButton(bt_drc, 10);
        } else {
            StyleUtils.changeButton(bt_drc, 11);
        }

        LogModel.i("YT**Y15DrcActivity", "isAllow:" + isAllow);
        // Only the true branch makes bt_allow visible. The false branch changes its text and style
        // but leaves its visibility as prepare or an earlier tick set it.
        if (isAllow) {

            bt_allow.setVisibility(View.VISIBLE);
            bt_allow.setText("外呼叫车禁止中");
            StyleUtils.changeButton(bt_allow, 10);
        } else {
            bt_allow.setText("外呼叫车禁止");
            StyleUtils.changeButton(bt_allow, 11);
        }
    }

    private Timer timer;

    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                // While isRun is false (paused screen, a write in progress, or an earlier
                // failure), ticks do nothing. After a failure, polling starts again only when
                // onResume sets isRun back to true.
                if (isRun) {
                    BData = Y15RW.readAddr(Y15INFO.Mode07.AddrR, Y15INFO.Mode07.LenR);
                    // A failure of this second read is only logged, so isAllow keeps its previous
                    // value and the door refresh is still sent.
                    try{
                        String s = Y15RW.readAddr(225766L, 1);
                        isAllow = Y15Model.isBitV1(Integer.parseInt(s.substring(6, 8), 16),0);
                    }catch (Exception e) {
                        LogModel.printEx("YT**Y15DrcActivity", e);
                    }
                    handler.sendMessage(handler.obtainMessage(0, "flush"));
                }
            } catch (Exception e) {
                isRun = false;
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    String BData = "";
    private boolean isRun = true;
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after finish() are dropped, so late timer or worker posts do
            // not touch a closing screen.
            if (Y15DrcActivity.this.isFinishing())
                return;

            switch (msg.what) {
                // 0 redraws from BData, 80 shows a dialog with the message, and 90 shows a long
                // toast.
                case 0: {

                    if (BData != null) {
                        FunDoorStop(BData);
                    }
                    break;
                }
                case 80: {
                    DialogUtils.showDialog(mContext, msg);
                    break;
                }
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
            }
        }
    };


    @Override
    public void onResume() {
        // Set before super.onResume() so polling restarts as the screen returns.
        isRun = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer from reading while the screen is not in front; the Timer itself keeps
        // running until onDestroy.
        isRun = false;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.bt_drc:
                new Thread() {
                    @Override
                    public void run() {
                        // Pausing polling here makes timer ticks that start during the write skip
                        // their reads. finally restores the flag even when the write fails.
                        isRun = false;
                        try {
                            String mode;
                            String cs = Y15RW.readAddr(4223600L, 8);
                            // Toggle: when characters 6–10 of the read are "FFFF" it writes
                            // "80000000", otherwise "8000FFFF". The button's new style then
                            // arrives with the next timer refresh.
                            if ("FFFF".equals(cs.substring(6, 10))) {
                                mode = "80000000";
                            } else {
                                mode = "8000FFFF";
                            }
                            Y15RW.writeAddr(4223616L, 4, mode);
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        } finally {
                            isRun = true;
                        }
                    }
                }.start();
                break;
            case R.id.bt_allow:
                new Thread() {
                    @Override
                    public void run() {
                        isRun = false;
                        try {
                            // When isAllow is already set, only the first value is written and the
                            // label waits for the next timer tick. The other branch writes, waits
                            // 1 s, and rereads the same status bit the timer uses so it can update
                            // the button at once.
                            if (isAllow) {
                                Y15RW.writeAddr(4223536L, 4, "80100000");
                            } else {
                                Y15RW.writeAddr(4223536L, 4, "8010FFFF");

                                Thread.sleep(1000);
                                String s = Y15RW.readAddr(225766L, 1);
                                boolean canCall = Y15Model.isBitV1(Integer.parseInt(s.substring(6, 8), 16),0);

                                handler.post(() -> {
                                    if (canCall) {
                                        bt_allow.setText("外呼叫车禁止中");
                                        bt_allow.setBackgroundResource(R.drawable.btn_shape_open);
                                    } else {
                                        bt_allow.setText("外呼叫车禁止");
                                        bt_allow.setBackgroundResource(R.drawable.btn_shape_close);
                                    }
                                });
                                // If the bit is still unset after the wait, a dialog is shown
                                // through message 80 as well as resetting the label.
                                if (!canCall) handler.sendMessage(handler.obtainMessage(80, "当前版本暂无此功能"));
                            }

                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        } finally {
                            isRun = true;
                        }
                    }
                }.start();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The Timer is cancelled before super.onDestroy() and then set to null, so its thread
        // stops and a second cancel is never attempted.
        isRun = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }
}
