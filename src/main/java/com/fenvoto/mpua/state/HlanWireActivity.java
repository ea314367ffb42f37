/*
 * Reads three device values off the main thread, turns them into one of six wiring variants (A to
 * F), and shows the matching image and status text. initEvents starts a HandlerThread and posts
 * message 0 to it, which runs prepare: it shows progress (61), calls startRead, runs check, then
 * hides progress (62). check posts a letter as what=1 to the main-looper handler, which sets the
 * image and re-posts the text as what=2. Pulling to refresh runs prepare again on a new plain
 * thread. onDestroy quits the worker thread.
 */
package com.fenvoto.mpua.state;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

/**
 * HLAN接线
 */
public class HlanWireActivity extends LocalY15Activity {
    private TextView tv_msg;
    private ImageView iv_wire;
    /**
     * 异步线程
     */
    private HandlerThread handlerThread;

    /**
     * Bound to handlerThread's looper in initThread, so it stays null until initEvents runs;
     * what=0 runs prepare and what=1 runs check, both off the main thread.
     */
    private Handler childHandler;

    /**
     * Every UI change passes through this main-looper handler: 1 takes a wiring letter, 2 sets
     * status text, 61 and 62 show and hide progress, 90 toasts, 80 shows a dialog, and 81 shows a
     * dialog whose confirm button finishes the activity. Messages that arrive once finishing has
     * begun are dropped.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 1://显示
                        // The letter comes from check; any value other than A to F misses every
                        // inner case and changes nothing on screen.
                        String info = "" + msg.obj.toString();
                        switch (info) {
                            case "A":
                                // The text goes out as a separate what=2 message rather than a
                                // direct setText, so it is applied on a later pass of the main
                                // loop, after the image below.
                                handler.sendMessage(handler.obtainMessage(2, "\u5916\u547c\u63a5\u7ebf\u65b9\u5f0fA"));
                                iv_wire.setImageResource(R.drawable.hlan_a);
                                break;
                            case "B":
                                handler.sendMessage(handler.obtainMessage(2, "1\u53f7SEBA\u6269\u5c55HF33\u63a5\u5165\u524d\u4fa732\u5c42\u4ee5\u4e0a\uff0c\u63a5\u7ebf\u65b9\u5f0fB"));
                                iv_wire.setImageResource(R.drawable.hlan_b);
                                break;
                            case "C":
                                handler.sendMessage(handler.obtainMessage(2, "HF01\u6269\u5c55\u63a5\u5165\u524d\u4fa732\u5c42\u4ee5\u4e0a\u5916\u547c\uff0c\u63a5\u7ebf\u65b9\u5f0fC"));
                                iv_wire.setImageResource(R.drawable.hlan_c);
                                break;
                            case "D":
                                handler.sendMessage(handler.obtainMessage(2, "\u4f7f\u7528SEBA2\u53f7\u6269\u5c55\u677f\u63a5\u5165\u540e\u4fa7\u5916\u547c\uff0c\u63a5\u7ebf\u65b9\u5f0fD"));
                                iv_wire.setImageResource(R.drawable.hlan_d);
                                break;
                            case "E":
                                handler.sendMessage(handler.obtainMessage(2, "HF01\u6269\u5c55\u63a5\u5165\u540e\u4fa7\u5916\u547c\uff0c\u63a5\u7ebf\u65b9\u5f0fE"));
                                iv_wire.setImageResource(R.drawable.hlan_e);
                                break;
                            case "F":
                                handler.sendMessage(handler.obtainMessage(2, "HF01\u6269\u5c55\u63a5\u5165\u540e\u4fa7\u5916\u547c\uff0c\u63a5\u7ebf\u65b9\u5f0fF"));
                                iv_wire.setImageResource(R.drawable.hlan_f);
                                break;
                        }
                        break;
                    case 2://消息
                        tv_msg.setText(LogModel.getMsg(msg));
                        break;
                    case 61://开启进度
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62://取消进度
                        hideProgressDialog();
                        break;
                    case 90://提示
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 80://弹框提示
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 81://Dialog提示后退出
                        DialogInfo dialog = new DialogInfo.Builder(mContext).setMessage(msg.obj.toString()).setPositive(getString(R.string.confirm)).setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                        finish();
                                    }

                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                }).create();
                        dialog.show();
                        dialog.setSize(mContext);
                        break;
                }
            } catch (Exception e) {
                // Any exception in a UI step, such as a null msg.obj for what=1 or 81, is logged
                // and then shown as a toast through what=90.
                LogModel.printEx("YT**HlanWireActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    protected int getContentViewId() {
        return R.layout.activity_hlan_wire;
    }

    protected void initViews() {
        super.initViews();
        initView();
        initSwipe();
    }

    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // With scale true, the spinner grows in as it is pulled and comes to rest 400 px from the
        // top.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare blocks on the device reads, so it runs on a fresh thread; clearing the
                // spinner is posted back to the main handler 100 ms after prepare returns.
                new Thread() {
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

    protected void initEvents() {
        super.initEvents();
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        try {
            initTitle(getString(R.string.hlan_wire));
            // Title setup failures are only logged so that initThread and the first read below
            // still run.
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**HlanWireActivity", e);
        }
        // Must come before the send, because childHandler is created inside initThread; message 0
        // starts the first read automatically on opening.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initView() {
        iv_wire = findViewById(R.id.iv_wire);
        tv_msg = findViewById(R.id.tv_msg);
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, HlanWireActivity.class);
        context.startActivity(intent);
    }

    private void prepare() {
        try {
            // Progress is shown before startRead, and the finally always sends 62, so the dialog
            // closes even when startRead or check throws.
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
            startRead(handler);
            check();
        } catch (Exception e) {
            LogModel.printEx("YT**HlanWireActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }


    /**
     * 读取参数，判断外呼接线方式
     */
    private void check() throws Exception {
        // Each read keeps characters 6 and 7 of the returned string as a two-digit hex byte; a
        // shorter result throws, and the exception reaches the caller's catch.
        String data488 = Y15RW.readAddr(0x800488, 3).substring(6, 8);
        String data421 = Y15RW.readAddr(0x800421, 1).substring(6, 8);
        String dataddb = Y15RW.readAddr(0x8004DB, 2).substring(6, 8);
        // Only the byte from 0x800421 is compared as a number; the other two are compared as exact
        // strings.
        int num = Integer.parseInt(data421, 16);
        // With data488 equal to "81", a num below 0x21 (33) picks D for dataddb "00" or E for
        // "82", and 33 or more picks F. Otherwise, num below 33 picks A, and 33 or more picks B
        // for "00" or C for "81". Any other dataddb where it is tested posts a fixed text through
        // what=2 instead of a letter. Example: data488 "00", data421 "25" gives 37, and dataddb
        // "81" gives C.
        if ("81".equals(data488)) {
            if (num < 0x21) {
                if ("00".equals(dataddb)) {
                    handler.sendMessage(handler.obtainMessage(1, "D"));
                } else if ("82".equals(dataddb)) {
                    handler.sendMessage(handler.obtainMessage(1, "E"));
                } else {
                    handler.sendMessage(handler.obtainMessage(2, "\u53c2\u6570\u8bbe\u7f6e\u9519\u8bef"));
                }
            } else {
                handler.sendMessage(handler.obtainMessage(1, "F"));
            }
        } else {
            if (num < 0x21) {
                handler.sendMessage(handler.obtainMessage(1, "A"));
            } else {
                if ("00".equals(dataddb)) {
                    handler.sendMessage(handler.obtainMessage(1, "B"));
                } else if ("81".equals(dataddb)) {
                    handler.sendMessage(handler.obtainMessage(1, "C"));
                } else {
                    handler.sendMessage(handler.obtainMessage(2, "\u53c2\u6570\u8bbe\u7f6e\u9519\u8bef"));
                }
            }
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) {
                    // Returning before the try skips the finally, so no 62 is sent for messages
                    // that arrive after finishing begins.
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            check();
                            break;
                    }
                } catch (Exception e) {
                    // prepare catches its own exceptions, so this catch mainly receives failures
                    // from check under what=1; they are shown as a dialog (what=80) rather than a
                    // toast.
                    LogModel.printEx("YT**HlanWireActivity", e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    // Sent after every handled message, so progress is hidden even when check runs
                    // alone without prepare.
                    handler.sendMessage(handler.obtainMessage(62));
                }
                return false;
            }
        });
    }

    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where initEvents never ran; quit stops the looper and
        // discards any messages still queued for childHandler.
        if (null != handlerThread) {
            handlerThread.quit();
        }
    }
}
