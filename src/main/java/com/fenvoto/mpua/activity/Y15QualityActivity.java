/*
 * Reads a 132-byte block from the Y15 device at a fixed start address, picks nine 4-byte counters
 * out of it (three each for the SDC, front and back links), and shows each counter with its change
 * since the previous read. Reads run on a private HandlerThread: a READ message is sent once when
 * events are set up and again on each refresh click, and it calls readQuality on that thread.
 * readQuality fills the shared bundle field and posts message 1 to the main-thread handler, which
 * copies the bundle into the TextViews through showView. Messages 61 and 62 put a progress dialog
 * around every read, and failures arrive as message 90 and show as a toast.
 */
package com.fenvoto.mpua.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvoto.mpua.models.Y15RW;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class Y15QualityActivity extends LocalY15Activity {

    /**
     * Cleared on each successful read.
     */
    private TextView tv_show;
    /**
     * SDC row of absolute values: sent, received correct, received wrong, and sent minus both
     * received counts, filled from bundle keys s1 to s4.
     */
    private TextView sdc_send, sdc_receive_true, sdc_receive_false, sdc_not_receive;
    /**
     * SDC difference row, filled from keys s11 to s41; the not-received difference is always
     * blank.
     */
    private TextView sdc_send1, sdc_receive_true1, sdc_receive_false1, sdc_not_receive1;
    /**
     * Front rows use keys f1 to f4 and f11 to f41, in the same layout as the SDC rows.
     */
    private TextView front_send, front_receive_true, front_receive_false, front_not_receive;
    private TextView front_send1, front_receive_true1, front_receive_false1, front_not_receive1;
    /**
     * Back rows use keys b1 to b4 and b11 to b41, in the same layout as the SDC rows.
     */
    private TextView back_send, back_receive_true, back_receive_false, back_not_receive;
    private TextView back_send1, back_receive_true1, back_receive_false1, back_not_receive1;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_quality;
    }

    @Override
    protected void initViews() {
        super.initViews();
        Button bt_refresh = findViewById(R.id.bt_refresh);
        tv_show = findViewById(R.id.tv_show);

        sdc_send = findViewById(R.id.sdc_send);
        sdc_receive_true = findViewById(R.id.sdc_receive_true);
        sdc_receive_false = findViewById(R.id.sdc_receive_false);
        sdc_not_receive = findViewById(R.id.sdc_not_receive);

        sdc_send1 = findViewById(R.id.sdc_send1);
        sdc_receive_true1 = findViewById(R.id.sdc_receive_true1);
        sdc_receive_false1 = findViewById(R.id.sdc_receive_false1);
        sdc_not_receive1 = findViewById(R.id.sdc_not_receive1);

        front_send = findViewById(R.id.front_send);
        front_receive_true = findViewById(R.id.front_receive_true);
        front_receive_false = findViewById(R.id.front_receive_false);
        front_not_receive = findViewById(R.id.front_not_receive);

        front_send1 = findViewById(R.id.front_send1);
        front_receive_true1 = findViewById(R.id.front_receive_true1);
        front_receive_false1 = findViewById(R.id.front_receive_false1);
        front_not_receive1 = findViewById(R.id.front_not_receive1);

        back_send = findViewById(R.id.back_send);
        back_receive_true = findViewById(R.id.back_receive_true);
        back_receive_false = findViewById(R.id.back_receive_false);
        back_not_receive = findViewById(R.id.back_not_receive);

        back_send1 = findViewById(R.id.back_send1);
        back_receive_true1 = findViewById(R.id.back_receive_true1);
        back_receive_false1 = findViewById(R.id.back_receive_false1);
        back_not_receive1 = findViewById(R.id.back_not_receive1);

        // A click only queues a READ on the worker thread, so it returns at once, and repeated
        // clicks are read one after another.
        bt_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                childHandler.sendMessage(childHandler.obtainMessage(READ));
            }
        });
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.quality_connect));
        // Must run before the READ send, because initThread is what creates childHandler.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(READ));
    }

    /**
     * Starts this screen from any Context without extras.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15QualityActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker looper; any READ still queued is not run.
        if (handlerThread != null)
            handlerThread.quit();
    }

    /**
     * Worker thread that runs each blocking device read away from the main thread.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;
    private final int READ = 1;

    private void initThread() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        // Catches anything readQuality throws, including the RuntimeException it wraps around
        // failures, logs it and posts the text as message 90 for a toast. Returning false lets the
        // plain Handler's own empty handleMessage run too.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case READ:
                            readQuality();
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15QualityActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Built on the worker thread by readQuality and read on the main thread by showView after
     * message 1; each read replaces it with a new Bundle.
     */
    private Bundle bundle;
    /**
     * Previous reading of each counter, with -1 meaning none yet so the first difference shows
     * blank; parsed values are never negative, so -1 cannot clash with a real reading.
     */
    private long sdc1 = -1;
    private long sdc2 = -1;
    private long sdc3 = -1;
    private long sdc4;
    private long front1 = -1;
    private long front2 = -1;
    private long front3 = -1;
    private long front4;
    private long back1 = -1;
    private long back2 = -1;
    private long back3 = -1;
    private long back4;

    /**
     * 读取通道质量
     */
    private void readQuality() {
        try {
            // Shows the progress dialog before the blocking read; the finally step posts 62 to
            // hide it even when the read fails.
            handler.sendMessage(handler.obtainMessage(61));
            // Counters sit at these byte offsets from the start: SDC at 0, 4 and 12, front at 108,
            // 112 and 116, back at 120, 124 and 128.
            long pdoStart = 100663808;
            int len = 132;
            // The reply is hex text at two chars per byte; the last substring ends at char 270 (6
            // + 128 * 2 + 8), so a shorter reply throws and ends as a toast with no view update.
            String bDate = Y15RW.readAddr(pdoStart, len);
            bundle = new Bundle();
            // Per-read totals that the not-received counts are computed from; they restart at 0 on
            // every read.
            long SDCSend = 0;
            long SDCReceiveTrue = 0;
            long front_HD = 0;
            long front_HD_TrueReceive = 0;
            long back_HD = 0;
            long back_HD_TrueReceive = 0;
            // Every byte offset is parsed, though only nine match a branch; because offsets
            // ascend, the sent and correct counts of a link are set before its wrong-count branch
            // uses them.
            for (int i = 0; i < len - 3; i++) {
                long temp = i + pdoStart;
                // Each index i is a byte offset from pdoStart, and 8 hex chars are the 4-byte
                // value starting at that byte. The first 6 chars of the reply are skipped; the
                // last offset is len - 4, the last counter's first byte.
                String hex = bDate.substring(6 + i * 2, 6 + i * 2 + 8);
                // Eight hex digits fit in a long without sign trouble, so values range from 0 to
                // 4294967295.
                long value = Long.parseLong(hex, 16);

                if (temp == 100663808) {//SDC发送同步脉冲个数
                    bundle.putString("s1", String.valueOf(value));
                    if (sdc1 != -1) {//发送个数差值
                        // Example: previous reading 1000, new reading 1250, so "250" is shown; a
                        // counter lower than before gives a negative difference.
                        bundle.putString("s11", String.valueOf(value - sdc1));
                    } else {
                        bundle.putString("s11", "");
                    }
                    sdc1 = value;
                    SDCSend = value;

                } else if (temp == 100663812) {//SDC接收到正确同步脉冲个数
                    bundle.putString("s2", String.valueOf(value));
                    if (sdc2 != -1) {
                        bundle.putString("s21", String.valueOf(value - sdc2));
                    } else {
                        bundle.putString("s21", "");
                    }
                    sdc2 = value;
                    SDCReceiveTrue = value;

                } else if (temp == 100663820) {//SDC接收到错误同步脉冲个数

                    bundle.putString("s3", String.valueOf(value));
                    if (sdc3 != -1) {
                        bundle.putString("s31", String.valueOf(value - sdc3));
                    } else {
                        bundle.putString("s31", "");
                    }
                    sdc3 = value;

                    // Not received is sent minus correct minus wrong, e.g. 1000 - 990 - 4 = 6; its
                    // difference slot is always blank.
                    bundle.putString("s4", String.valueOf(SDCSend - SDCReceiveTrue - value));
                    bundle.putString("s41", "");
                    sdc4 = SDCSend - SDCReceiveTrue - value;

                } else if (temp == 100663916) {//前向传感器发送同步脉冲个数
                    bundle.putString("f1", String.valueOf(value));
                    if (front1 != -1) {//发送个数差值
                        bundle.putString("f11", String.valueOf(value - front1));
                    } else {
                        bundle.putString("f11", "");
                    }
                    front1 = value;
                    front_HD = value;

                } else if (temp == 100663920) {//前向传感器接收到正确同步脉冲个数
                    bundle.putString("f2", String.valueOf(value));
                    if (front2 != -1) {
                        bundle.putString("f21", String.valueOf(value - front2));
                    } else {
                        bundle.putString("f21", "");
                    }
                    front2 = value;
                    front_HD_TrueReceive = value;

                } else if (temp == 100663924) {//前向传感器接收到错误同步脉冲个数
                    bundle.putString("f3", String.valueOf(value));
                    if (front3 != -1) {
                        bundle.putString("f31", String.valueOf(value - front3));
                    } else {
                        bundle.putString("f31", "");
                    }
                    front3 = value;

                    // Same not-received rule for the front link, using the totals set at offsets
                    // 108 and 112.
                    bundle.putString("f4", String.valueOf(front_HD - front_HD_TrueReceive - value));
                    bundle.putString("f41", "");
                    front4 = front_HD - front_HD_TrueReceive - value;

                } else if (temp == 100663928) {//后向传感器发送同步脉冲个数
                    bundle.putString("b1", String.valueOf(value));
                    if (back1 != -1) {//发送个数差值
                        bundle.putString("b11", String.valueOf(value - back1));
                    } else {
                        bundle.putString("b11", "");
                    }
                    back1 = value;
                    back_HD = value;

                } else if (temp == 100663932) {//后向传感器接收到正确同步脉冲个数
                    bundle.putString("b2", String.valueOf(value));
                    if (back2 != -1) {
                        bundle.putString("b21", String.valueOf(value - back2));
                    } else {
                        bundle.putString("b21", "");
                    }
                    back2 = value;
                    back_HD_TrueReceive = value;

                } else if (temp == 100663936) {//后向传感器接收到错误同步脉冲个数
                    bundle.putString("b3", String.valueOf(value));
                    if (back3 != -1) {
                        bundle.putString("b31", String.valueOf(value - back3));
                    } else {
                        bundle.putString("b31", "");
                    }
                    back3 = value;

                    // Same not-received rule for the back link, using the totals set at offsets
                    // 120 and 124.
                    bundle.putString("b4", String.valueOf(back_HD - back_HD_TrueReceive - value));
                    bundle.putString("b41", "");
                    back4 = back_HD - back_HD_TrueReceive - value;
                }
            }
            // Sent only after the whole loop, so the main thread sees a complete bundle; a failed
            // read skips it and leaves the old text on screen, though some previous-reading fields
            // may already hold new values.
            handler.sendMessage(handler.obtainMessage(1));
        } catch (Exception e) {
            // Rethrown so the worker callback logs it and shows the toast.
            throw new RuntimeException(e);
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private void showView() {
        sdc_send.setText(bundle.getString("s1"));
        sdc_receive_true.setText(bundle.getString("s2"));
        sdc_receive_false.setText(bundle.getString("s3"));
        sdc_not_receive.setText(bundle.getString("s4"));

        sdc_send1.setText(bundle.getString("s11"));
        sdc_receive_true1.setText(bundle.getString("s21"));
        sdc_receive_false1.setText(bundle.getString("s31"));
        sdc_not_receive1.setText(bundle.getString("s41"));

        front_send.setText(bundle.getString("f1"));
        front_receive_true.setText(bundle.getString("f2"));
        front_receive_false.setText(bundle.getString("f3"));
        front_not_receive.setText(bundle.getString("f4"));

        front_send1.setText(bundle.getString("f11"));
        front_receive_true1.setText(bundle.getString("f21"));
        front_receive_false1.setText(bundle.getString("f31"));
        front_not_receive1.setText(bundle.getString("f41"));

        back_send.setText(bundle.getString("b1"));
        back_receive_true.setText(bundle.getString("b2"));
        back_receive_false.setText(bundle.getString("b3"));
        back_not_receive.setText(bundle.getString("b4"));

        back_send1.setText(bundle.getString("b11"));
        back_receive_true1.setText(bundle.getString("b21"));
        back_receive_false1.setText(bundle.getString("b31"));
        back_not_receive1.setText(bundle.getString("b41"));
    }

    /**
     * Main-thread handler: 61 and 62 show and hide progress, 80 opens a dialog, 90 shows a toast,
     * and 1 puts the read results on screen.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops UI messages once the screen is finishing, e.g. a read that completes after the
            // user has left.
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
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
                    case 1:
                        tv_show.setText("");
                        showView();
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15QualityActivity", e);
                // Errors while updating views are reported through this same handler as a toast.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }
}
