/*
 * Runs a screen that drives an over-speed test on a controller through Y15RW address reads and
 * writes. A Timer polls a 16-byte status block every second and posts it to the main-thread
 * handler, which decodes one status word into text and enables or disables the buttons. Button
 * clicks and setup post message codes to a background HandlerThread, which performs the blocking
 * writes and reports progress, errors and results back to the same handler. The shared isStop flag
 * pauses the polling while a background operation runs or the screen is paused.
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
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytlibs.MyApplication;

public class OverSpeedGDActivity extends LocalY15Activity implements View.OnClickListener {

    private TextView tv_info;
    private Button bt_test, bt_cancel, bt_up, bt_down;
    private Timer timer;
    /**
     * Holds the most recent error dialog from message 80, so a new error cancels the previous one
     * instead of stacking them; the confirm dialog in onClick is a local and is not tracked here.
     */
    private DialogInfo dialog;
    /**
     * Set to true to make the timer task skip its read; it is cleared by onResume and by the
     * finally blocks of background work.
     */
    private boolean isStop;
    /**
     * Bound to the HandlerThread's looper, so every controller write it triggers runs off the main
     * thread.
     */
    private Handler childHandler;
    private HandlerThread thread;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_overspeed_gd;
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, OverSpeedGDActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Setup failures are only logged, so the screen still opens with whatever views were
        // found.
        try {
            initView();
            initListener();
        } catch (Exception e) {
            LogModel.printEx("YT**OverSpeedGDActivity", e);
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        try {
            disposeTitle();
            // childHandler exists only after initThread, so it must run before message 0 is
            // posted; message 0 makes the background thread call prepare.
            initThread();
            childHandler.sendMessage(childHandler.obtainMessage(0));
        } catch (Exception e) {
            LogModel.printEx("YT**OverSpeedGDActivity", e);
        }
        // Scheduled outside the try, so polling starts even if setup threw: the first read comes
        // 2000 ms after this call, then one every 1000 ms.
        timer = new Timer();
        timer.schedule(task, 2000, 1000);
    }

    private void initView() {
        tv_info = findViewById(R.id.tv_info);
        bt_test = findViewById(R.id.bt_test);
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_up = findViewById(R.id.bt_up);
        bt_down = findViewById(R.id.bt_down);
        TextView tv_hint = findViewById(R.id.tv_hint);
        String hint = "1、测试时，确保轿厢、井道内无人员滞留，且所有层门、轿门始终处于关闭状态！\n" +
                "2、电梯空载位于最下阶,切入“紧急电动”旋钮。\n" +
                "3、点击“上行超速测试”进入上超测试模式，本次电梯无输出打开抱闸，紧急时请及时拍下急停。\n" +
                "4、电梯停止后自动退出上超测试模式。";
        tv_hint.setText(hint);
    }

    private void disposeTitle() {
        // The title back arrow and the hardware back key both open Y15AllowActivity and finish
        // this screen, instead of returning to the previous screen.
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
        bt_cancel.setOnClickListener(this);
        bt_up.setOnClickListener(this);
        bt_down.setOnClickListener(this);
    }

    private void initThread() {
        thread = new HandlerThread("thread");
        thread.start();
        // Maps message codes to work: 0 runs prepare, 1 runs dispose, and 2, 21 and 22 each issue
        // a single write. The finally block clears isStop and hides progress after every code. As
        // a result, the isStop=true that dispose leaves behind is undone right away, and polling
        // resumes.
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
                        case 2:
                            Y15RW.writeAddr(536986272L, 6, "80020000A5A5");
                            break;
                        case 21:
                            Y15RW.writeAddr(4223536L, 4, "8004FFFF");
                            break;
                        case 22:
                            Y15RW.writeAddr(4223536L, 4, "8002FFFF");
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**OverSpeedGDActivity", e);
                    // Any failure here is shown as a modal dialog (message 80) with the exception
                    // text.
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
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
        // Stops the timer from reading while the screen is not in the foreground.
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
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (thread != null) {
            // Quitting the looper ends the background thread and drops any commands still queued
            // for it.
            thread.quit();
        }
    }

    private void prepare() {
        try {
            // Pauses polling so the timer does not read while startRead and the initial write are
            // in progress.
            isStop = true;
            handler.sendMessage(handler.obtainMessage(61));
            startRead(handler);
            Y15RW.writeAddr(536986272L, 4, "CCCC8000");
        } catch (Exception e) {
            LogModel.printEx("YT**OverSpeedGDActivity", e);
            // Errors during preparation are shown as a toast, not a dialog.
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
                // ero is set only by refresh, and only when the chip type is 32. On any other chip
                // type it stays false, so this button only shows the toast.
                if (!ero) {
                    handler.sendMessage(handler.obtainMessage(90, "紧急电动未切入"));
                    return;
                }
                // Clearing the text is temporary, because the next poll rewrites tv_info.
                tv_info.setText("");
                DialogInfo.Builder builder = new DialogInfo.Builder(mContext);
                builder.setMessage(getString(R.string.over_speed_test) + "?");
                builder.setPositive(getString(R.string.test_continue));
                builder.setNegative(getString(R.string.cancel));
                builder.addClick(new DialogInfo.ClickListener() {
                    @Override
                    public void clickPositive(View view) {
                        // The test itself runs only after confirmation, on the background thread
                        // through dispose; the negative choice does nothing.
                        childHandler.sendMessage(childHandler.obtainMessage(1));
                    }

                    @Override
                    public void clickNegative(View view) {
                    }
                });
                DialogInfo dialog = builder.create();
                dialog.show();
                dialog.setSize(mContext);
                break;
            case R.id.bt_cancel:
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            case R.id.bt_up:
                childHandler.sendMessage(childHandler.obtainMessage(21));
                break;
            case R.id.bt_down:
                childHandler.sendMessage(childHandler.obtainMessage(22));
                break;
        }
    }

    /**
     * Runs on the Timer's own thread. A failed read sets isStop, which stops later reads until
     * onResume or the end of a background command clears it.
     */
    final TimerTask task = new TimerTask() {
        public void run() {
            if (!isStop) {
                try {
                    String bData = Y15RW.readAddr(4223632L, 16);
                    handler.sendMessage(handler.obtainMessage(0, bData));
                } catch (Exception e) {
                    isStop = true;
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }
    };

    /**
     * Bound to the main looper, so all view and dialog updates happen here. Codes: 61 shows
     * progress, 62 hides it, 80 shows an error dialog, 0 refreshes from a status read, and 90
     * shows a toast. Messages that arrive after finish() are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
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
                    case 0:
                        refresh(msg.obj.toString());
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**OverSpeedGDActivity", e);
            }
        }
    };

    /**
     * Written by refresh on the main thread and read by the bt_test click, which also runs on the
     * main thread.
     */
    boolean ero = false;
    boolean allow = false;

    /**
     * Runs on the background thread, so the two one-second sleeps do not block the UI. The steps
     * are: show progress, pause polling, write, wait, read status. If bit 15 of the status word is
     * set, a second write follows. Otherwise the read is shown and a dialog explains the result.
     * Exceptions are only logged, so a failed write gives no message beyond the closing of the
     * progress dialog.
     */
    private void dispose() {
        try {
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
            isStop = true;
            Thread.sleep(1000);
            Y15RW.writeAddr(4223648L, 6, "8002FFFFA5A5");
            Thread.sleep(1000);
            String bData = Y15RW.readAddr(4223632L, 16);
            // The status word is the four hex characters at offsets 14 to 17, so the read must be
            // at least 18 characters long or substring throws. For example, "8000" parses to
            // 32768.
            if (NumberUtils.isBitV1(Integer.parseInt(bData.substring(14, 18), 16), 15)) {
                Y15RW.writeAddr(4223648L, 6, "8102FFFFA5A5");
            } else {
                handler.sendMessage(handler.obtainMessage(0, bData));
                handler.sendMessage(handler.obtainMessage(80, getString(R.string.super_test_info5)));
            }
        } catch (Exception e) {
            LogModel.printEx("YT**OverSpeedGDActivity", e);
        } finally {
            isStop = true;
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Empty or null reads are skipped, which leaves the previous text and button states in place.
     */
    private void refresh(String bData) {
        if (bData == null || bData.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int status = Integer.parseInt(bData.substring(14, 18), 16);
        // Bits 1 to 4 report a message when they are clear. Bits 5, 6, 7, 15 and 14 report one
        // when they are set. Each message ends with a newline.
        if (!NumberUtils.isBitV1(status, 1)) {
            sb.append(getString(R.string.super_test_info7)).append("\n");
        }
        if (!NumberUtils.isBitV1(status, 2)) {
            sb.append(getString(R.string.super_test_info8)).append("\n");
        }
        if (!NumberUtils.isBitV1(status, 3)) {
            sb.append(getString(R.string.super_test_info9)).append("\n");
        }
        if (!NumberUtils.isBitV1(status, 4)) {
            sb.append(getString(R.string.super_test_info10)).append("\n");
        }
        if (NumberUtils.isBitV1(status, 5)) {
            sb.append("速度超过限制值").append("\n");
        }
        if (NumberUtils.isBitV1(status, 6)) {
            sb.append("2min限制时间到").append("\n");
        }
        if (NumberUtils.isBitV1(status, 7)) {
            sb.append("上超测试中(Bit14=1)时间限制到").append("\n");
        }
        if (NumberUtils.isBitV1(status, 15)) {
            sb.append("进入上超测试模式").append("\n");
        }
        if (NumberUtils.isBitV1(status, 14)) {
            sb.append("上超测试中(抱闸开始打开)").append("\n");
        }
        // Bit 13 has two readings. On chip type 32 it also updates ero, which gates the test
        // button; on other chip types it only adds a message.
        if (MyApplication.getInstance().getChipType() != 32) {
            if (NumberUtils.isBitV1(status, 13)) {
                sb.append("上超测试许可(上超测试开关已持续按压超过5秒)").append("\n");
            }
        } else {
            if (NumberUtils.isBitV1(status, 13)) {
                ero = true;
                sb.append("紧急电动已切入").append("\n");
            } else {
                sb.append("紧急电动未切入").append("\n");
                ero = false;
            }
        }
        tv_info.setText(sb.toString());

        //上测试
        if(NumberUtils.isBitV1(status, 4) && NumberUtils.isBitV1(status, 3) && NumberUtils.isBitV1(status, 2)
                && NumberUtils.isBitV1(status, 1) && ero){
            bt_test.setEnabled(true);
            if (NumberUtils.isBitV1(status, 14)) {
                StyleUtils.changeButton(bt_test, 12);
            } else {
                StyleUtils.changeButton(bt_test, 11);
            }
        }else{
            bt_test.setEnabled(false);
            StyleUtils.changeButton(bt_test, 0);
        }

        //停测试
        if(NumberUtils.isBitV1(status, 14)) {
            StyleUtils.changeButton(bt_test, 12);
            bt_cancel.setEnabled(true);
            StyleUtils.changeButton(bt_cancel, 11);
        } else {
            bt_cancel.setEnabled(false);
            StyleUtils.changeButton(bt_cancel, 0);
        }
    }
}
