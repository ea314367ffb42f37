/*
 * Runs an up-overspeed protection test screen against a device reached through Y15RW. A Timer
 * polls a status block every second and posts it to a main-thread Handler, which decodes a 16-bit
 * status word into text. A HandlerThread worker does the blocking steps: an initial read when the
 * screen opens and, after the user confirms, a write, read and repeated-write command sequence.
 * The shared isStop flag pauses polling while the worker holds the device or the screen is paused.
 * Message codes 0, 61, 62, 80 and 90 carry results, progress and dialogs back to the UI.
 */
package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogInfo;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * @ClassName : OverSpeedActivity  上超测试
 */
public class OverSpeedActivity extends LocalY15Activity implements View.OnClickListener {
    private TextView tv_info;

    /**
     * The worker thread and its handler: message 0 runs prepare and message 1 runs dispose, so the
     * sleeps and device I/O stay off the main thread.
     */
    private HandlerThread thread;
    private Handler childHandler;
    /**
     * While true, the TimerTask skips its read. It is written from the main, worker and timer
     * threads.
     */
    private boolean isStop;
    /**
     * Holds the last dialog shown for message 80 so that a new one can cancel it first.
     */
    private DialogInfo dialog;
    private Timer timer;
    private Button bt_test;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_over_speed;
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, OverSpeedActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initListener();
        } catch (Exception e) {
            LogModel.printEx("YT**OverSpeedActivity", e);
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        try {
            disposeTitle();

            // initThread must run before the send, because childHandler is created there.
            initThread();
            childHandler.sendMessage(childHandler.obtainMessage(0));
        } catch (Exception e) {
            LogModel.printEx("YT**OverSpeedActivity", e);
        }
        // Created outside the try, so polling starts even if thread setup failed. The first read
        // comes after 2000 ms, then one every 1000 ms, on the Timer's own thread.
        timer = new Timer();
        timer.schedule(task, 2000, 1000);
    }


    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        bt_test = findViewById(R.id.bt_test);

        TextView tv_hint = findViewById(R.id.tv_hint);
        String hint = "1、测试时，确保轿厢、井道内无人员滞留，且所有层门、轿门始终处于关闭状态！\n" +
                "2、查看限速器出厂调试记录或限速器定期校验报告，确认触发上行超速保护装置动作值是否符合要求。\n" +
                "3、测试前首先确认限速器运转灵活，动作可靠，电气开关有效。\n" +
                "4、 轿厢空载从最下阶往上正常运行，电梯在到达额定速度，且过中间阶位置前，人为动作限速器电气开关（无机房拔掉GOV插件），如制动器有效制动并使轿厢停下来，上行超速保护装置动作可靠符合要求。\n" +
                "5、测试完成后，恢复限速器开关，电梯救出运转，直到电梯进入正常运行状态。";
        tv_hint.setText(hint);
    }

    /**
     * 标题设置
     */
    private void disposeTitle() {
        // The title back button and the hardware back key both open Y15AllowActivity and finish,
        // instead of only closing this screen.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                Y15AllowActivity.jump(mContext);
                finish();
            }
        });

        initTitle(getString(R.string.over_speed_test));
        setTitle(null, handler);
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

    private void initListener() {
        bt_test.setOnClickListener(this);
    }

    /**
     * 初始化线程
     */
    private void initThread() {
        thread = new HandlerThread("thread");
        thread.start();
        // Runs prepare or dispose on the worker looper. Other message codes fall through to the
        // finally block.
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            dispose();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**OverSpeedActivity", e);
                    // Exceptions escaping prepare or dispose are shown to the user as a dialog
                    // through message 80.
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    // Runs after either task: it clears isStop so timer polling resumes and hides
                    // the progress dialog.
                    isStop = false;
                    handler.sendMessage(handler.obtainMessage(62));
                }
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops timer reads while the screen is in the background; onResume clears the flag again.
        isStop = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = false;
        // Cancelling the timer and quitting the looper end both background threads; anything still
        // queued on the worker is dropped.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (thread != null) {
            thread.quit();
        }
    }

    private void prepare() {
        try {
            // Blocks timer reads while startRead uses the device with the UI handler.
            isStop = true;
            handler.sendMessage(handler.obtainMessage(61));
            startRead(handler);
        } catch (Exception e) {
            LogModel.printEx("YT**OverSpeedActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_test:
                tv_info.setText("");
                // Only the positive button queues message 1, so the test runs on the worker and
                // cancelling does nothing. The info text is cleared first.
                final DialogInfo.Builder builder = new DialogInfo.Builder(mContext);
                builder.setMessage(getString(R.string.over_speed_test) + "?");
                builder.setPositive(getString(R.string.test_continue));
                builder.setNegative(getString(R.string.cancel));
                builder.addClick(new DialogInfo.ClickListener() {
                    @Override
                    public void clickPositive(View view) {
                        childHandler.sendMessage(childHandler.obtainMessage(1));
                    }

                    @Override
                    public void clickNegative(View view) {

                    }
                });
                DialogInfo dialogInfo = builder.create();
                dialogInfo.show();
                // setSize is called after show.
                dialogInfo.setSize(mContext);
                break;
        }
    }

    private void dispose() {
        try {
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
            // Setting isStop before the first write keeps later timer ticks from reading during
            // the command sequence.
            isStop = true;
            Thread.sleep(1000);
            Y15RW.writeAddr(4223648L, 6, "8002FFFFA5A5");
            Thread.sleep(1000);
            // The status word is hex characters 14 to 17 of this read, the same slice that refresh
            // decodes.
            String bData = Y15RW.readAddr(4223632L, 16);
            // When isBitV1 reports bit 15 of the status word, the second command is written 15
            // times, 500 ms apart (about 7.5 s). Otherwise the status is displayed and
            // super_test_info5 is raised as a dialog.
            if (NumberUtils.isBitV1(Integer.parseInt(bData.substring(14, 18), 16), 15)) {
                int i = 0;
                do {
                    Y15RW.writeAddr(4223648L, 6, "8102FFFFA5A5");
                    Thread.sleep(500);
                    i++;
                } while (i < 15);
            } else {
                handler.sendMessage(handler.obtainMessage(0, bData));
                handler.sendMessage(handler.obtainMessage(80, getString(R.string.super_test_info5)));
            }
        } catch (Exception e) {
            LogModel.printEx("YT**OverSpeedActivity", e);
        } finally {
            // Although this sets isStop, the worker callback's finally clears it right afterwards,
            // so polling resumes after the test.
            isStop = true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Bits 0 to 4 add a line when clear; bits 5, 6, 7, 15 and 14 add one when set; bit 13 counts
     * only when the chip type is not 32; bits 8 to 12 add nothing. Example: characters "8001" give
     * 0x8001. Bit 0 is set, so info6 is skipped. Info7 to info10 are added for clear bits 1 to 4,
     * and bit 15 adds the test-mode line.
     */
    private void refresh(String bData) {
        // Null or empty data leaves the current text untouched. A string shorter than 18
        // characters throws, and the handler's catch logs it.
        if (bData == null || bData.isEmpty()) {
            return;
        }
        //取状态字（第14-17个十六进制字符）逐位解析
        StringBuilder sb = new StringBuilder();
        int value = Integer.parseInt(bData.substring(14, 18), 16);
        if (!NumberUtils.isBitV1(value, 0)) {
            sb.append(getString(R.string.super_test_info6));
            sb.append("\n");
        }
        if (!NumberUtils.isBitV1(value, 1)) {
            sb.append(getString(R.string.super_test_info7));
            sb.append("\n");
        }
        if (!NumberUtils.isBitV1(value, 2)) {
            sb.append(getString(R.string.super_test_info8));
            sb.append("\n");
        }
        if (!NumberUtils.isBitV1(value, 3)) {
            sb.append(getString(R.string.super_test_info9));
            sb.append("\n");
        }
        if (!NumberUtils.isBitV1(value, 4)) {
            sb.append(getString(R.string.super_test_info10));
            sb.append("\n");
        }
        if (NumberUtils.isBitV1(value, 5)) {
            sb.append("速度超过限制值");
            sb.append("\n");
        }
        if (NumberUtils.isBitV1(value, 6)) {
            sb.append("2min限制时间到");
            sb.append("\n");
        }
        if (NumberUtils.isBitV1(value, 7)) {
            sb.append("上超测试中(Bit14=1)时间限制到");
            sb.append("\n");
        }
        if (NumberUtils.isBitV1(value, 15)) {
            sb.append("进入上超测试模式");
            sb.append("\n");
        }
        if (NumberUtils.isBitV1(value, 14)) {
            sb.append("上超测试中(抱闸开始打开)");
            sb.append("\n");
        }
        if (MyApplication.getInstance().getChipType() != 32) {
            if (NumberUtils.isBitV1(value, 13)) {
                sb.append("上超测试许可(上超测试开关已持续按压超过5秒)");
                sb.append("\n");
            }
        }
        // Replaces the whole text each time, so only the flags of the latest read are shown.
        tv_info.setText(sb.toString());
    }

    /**
     * Polls the same status block as dispose and hands the raw string to message 0.
     */
    final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!isStop) {
                try {
                    String bData = Y15RW.readAddr(4223632L, 16);
                    handler.sendMessage(handler.obtainMessage(0, bData));
                } catch (Exception e) {
                    // A failed read stops polling until onResume or the worker's next finally
                    // clears isStop, and the error is shown as a toast.
                    isStop = true;
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }
    };

    /**
     * Created with the main looper, so dialogs and view updates always run on the UI thread,
     * whichever thread posted the message.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive once the activity is finishing, so no dialog is shown on
            // a closing window.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 61:
                        // Always shows the please_wait text, even when the message carries its own
                        // object.
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        // Cancelling the earlier dialog keeps at most one result dialog on screen.
                        if (dialog != null) {
                            dialog.cancel();
                        }
                        dialog = new DialogInfo.Builder(mContext)
                                .setMessage(LogModel.getMsg(msg))
                                .setPositive(getString(R.string.confirm))
                                .setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {

                                    }

                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                })
                                .create();
                        dialog.show();
                        dialog.setSize(mContext);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                        break;
                    case 0:
                        // Carries status from the timer or from dispose; msg.obj must be non-null,
                        // or the catch below only logs.
                        refresh(msg.obj.toString());
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**OverSpeedActivity", e);
            }
        }
    };

}
