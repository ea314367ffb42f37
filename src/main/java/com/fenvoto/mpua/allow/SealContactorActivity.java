/*
 * Runs a seal contactor check on a Y15 controller through Y15RW register reads and writes, spread
 * over three threads. A Timer polls the controller. Before a test it reads precondition values and
 * asks the main-thread handler to light a seven-item grid. During a test it reads a status byte
 * and has the handler act on its bits. A HandlerThread runs the blocking work queued by clicks or
 * by the main handler: preparation, toggling the door-lock command, and starting or cancelling the
 * test. The shared flags isStop and isTest decide whether a poll runs and which branch it takes.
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
import com.fenvoto.mpua.adapter.Light2Adapter;
import com.fenvoto.mpua.entity.Light2Entity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.ytapp.RecordLog;

/**
 * MPUA-Y15 封星接触器检测
 */
public class SealContactorActivity extends LocalY15Activity implements View.OnClickListener {
    /**
     * First byte of the test status block, parsed from hex; refreshView and the timeout check test
     * bits 0 to 3. Example: a block starting with "05" gives 5, so bits 0 and 2 are set.
     */
    private int statusBits;
    private Handler childHandler;
    private HandlerThread handlerThread;
    private TextView tv_info, tv_hint;
    private Button bt_drc;
    private UserGridView gv_prepare;
    private Light2Adapter prepareAdapter;
    /**
     * isStop makes each poll return early while the child thread uses the controller or after
     * destroy. isTest switches the poll from precondition reads to status reads. isOk is set once
     * bit 0 has been seen.
     */
    private boolean isStop, isTest, isOk;
    /**
     * Hex text taken from register replies and compared with fixed codes in showPrepare and
     * checkPrepare; date keeps 32 hex characters of the test status block.
     */
    private String acdStatus, sealFunctionStatus, travelCommandStatus, doorZoneStatus, clsInputStatus, detectModeStatus, doorLockCommand, date;
    /**
     * Time of the start command write, the base for the 2-second timeout.
     */
    private long startTime;
    private Timer timer;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_seal_contactor;
    }

    @Override
    protected void initViews() {
        super.initViews();
        Button bt_seal = findViewById(R.id.bt_seal);
        bt_seal.setOnClickListener(this);
        tv_info = findViewById(R.id.tv_info);
        tv_hint = findViewById(R.id.tv_hint);
        bt_drc = findViewById(R.id.bt_drc);
        bt_drc.setOnClickListener(this);
        gv_prepare = findViewById(R.id.gv_prepare);
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.seal_contactor));
        setTitle(null, handler);
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                // The title back button leaves the same way as the hardware back key.
                Y15SealStarActivity.jump(mContext);
                finish();
            }
        });

        // childHandler is created in initThread, so this must come before any message is queued to
        // it.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
        timer = new Timer();
        // First poll after one second, then a 10 ms fixed delay between polls.
        timer.schedule(task, 1000, 10);

        String hint = getString(R.string.safety_clamp_note);
        tv_hint.setText(hint);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15SealStarActivity.jump(mContext);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 跳转
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, SealContactorActivity.class);
        context.startActivity(intent);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // 记录log
        Button button = (Button) v;
        // Both views with this listener are Buttons, so the cast holds; the button text is logged
        // before acting.
        RecordLog.record(mContext, new RecordLog("SealContactorA", button.getText().toString(), LOG_TAG));

        switch (v.getId()) {
            // 01.开始检测
            case R.id.bt_seal:
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;

            // 02.DOOR_LOCK
            case R.id.bt_drc:
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
        }
    }

    /**
     * 状态轮询
     */
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            LogModel.i("YT**SealContactorActivity", isStop + "," + isTest);
            // Set by prepare and setDrc for the duration of their controller access, and
            // permanently by onDestroy.
            if (isStop) {
                return;
            }
            try {
                if (isTest) {
                    // The reply's first six characters are skipped, leaving 32 hex characters; the
                    // first two form the status byte.
                    date = Y15RW.readAddr(4223632L, 16).substring(6, 38);
                    statusBits = Integer.parseInt(date.substring(0, 2), 16);
                    LogModel.i("YT**SealContactorActivity", (System.currentTimeMillis() - startTime) + "," + statusBits);
                    // 超过2s且b0未置位, 认为超时
                    if (System.currentTimeMillis() - startTime > 2000 && !NumberUtils.isBitV1(statusBits, 0)) {
                        LogModel.i("YT**SealContactorActivity", "1212");
                        isTest = false;
                        handler.sendMessage(handler.obtainMessage(12));
                    }
                    LogModel.i("YT**SealContactorActivity", isOk + "," + date);
                    handler.sendMessage(handler.obtainMessage(11));
                } else {
                    // Outside a test, five precondition values are refreshed on every tick;
                    // sealFunctionStatus and detectModeStatus are read only in prepare.
                    doorLockCommand = Y15RW.readAddr(4223600L, 2).substring(6, 10);
                    acdStatus = Y15RW.readAddr(4223279L, 3).substring(6, 8);
                    travelCommandStatus = Y15RW.readAddr(4206223L, 1).substring(6, 8);
                    doorZoneStatus = Y15RW.readAddr(4205930L, 2).substring(6, 8);
                    clsInputStatus = Y15RW.readAddr(4205884L, 3).substring(6, 8);
                    handler.sendMessage(handler.obtainMessage(21));
                }
            } catch (Exception e) {
                LogModel.printEx("YT**SealContactorActivity", e);
            }
        }
    };

    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity starts finishing are dropped.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 11:
                        refreshView();
                        break;
                    case 12:
                        // Timeout: the cancel write is queued on the child thread, then the
                        // failure text goes to tv_info through message 13.
                        childHandler.sendMessage(childHandler.obtainMessage(3));
                        handler.sendMessage(handler.obtainMessage(13, getString(R.string.seal_contactor) + "进入失败" + getString(R.string.check_retry)));
                        break;
                    case 13:
                        tv_info.setText(LogModel.getMsg(msg));
                        break;
                    // Like 13, and also shown as a toast.
                    case 14:
                        ToastUtils.showLong(mContext, msg);
                        tv_info.setText(LogModel.getMsg(msg));
                        break;
                    case 21:
                        showPrepare();
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                // Any failure while handling a message is reported as a toast through message 90.
                LogModel.printEx("YT**SealContactorActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isStop makes any further poll body return early before the timer and worker thread are
        // shut down.
        isStop = true;
        if (timer != null) {
            timer.cancel();
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * 初始化子线程
     */
    private void initThread() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        // Runs the controller writes off the main thread, one message at a time in queue order, so
        // start, cancel and toggle never overlap.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:// 准备
                            prepare();
                            break;
                        case 1:// 切换开门禁止
                            setDrc();
                            break;
                        case 2:// 进入
                            // 开始
                            handler.sendMessage(handler.obtainMessage(61, "中"));
                            try {
                                // The one-second pause lets the timer refresh the precondition
                                // values before checkPrepare reads them.
                                Thread.sleep(1000);
                                String str = checkPrepare();
                                // If any condition is unmet, the numbered list is shown in a
                                // dialog and the start command is never written; the finally block
                                // still sends 62.
                                if (!str.isEmpty()) {
                                    handler.sendMessage(handler.obtainMessage(80, str));
                                    return false;
                                }

                                Y15RW.initPDA();
                                Y15RW.writeAddr(4223648L, 6, "8010FFFF6040");
                                // startTime and isOk are set before isTest, so the first test poll
                                // measures elapsed time from this write.
                                startTime = System.currentTimeMillis();
                                isOk = false;
                                isStop = false;
                                isTest = true;
                                String s2 = Y15RW.readAddr(4223648L, 6);
                                LogModel.i("YT**SealContactorActivity", "2s," + s2.substring(6));
                            } finally {
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                        case 3:// 取消
                            handler.sendMessage(handler.obtainMessage(61, getString(R.string.seal_contactor) + "取消"));
                            try {
                                // Clearing isTest first sends the poll back to precondition reads
                                // before the stop command is written.
                                isTest = false;
                                Y15RW.writeAddr(4223648L, 6, "801000006040");
                                // After 100 ms the register is read back and logged.
                                Thread.sleep(100);
                                String s2 = Y15RW.readAddr(4223648L, 6);
                                LogModel.i("YT**SealContactorActivity", "3s," + s2.substring(6));
                            } finally {
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**SealContactorActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * 准备
     */
    private void prepare() {
        // Pauses polling while the controller is set up and the two prepare-only values are read;
        // the finally block resumes polling even when a read throws.
        isStop = true;
        try {
            startRead(handler);
            Y15RW.initPDA();
            Y15RW.writeAddr(4223648L, 4, "CCCC8010");
            sealFunctionStatus = Y15RW.readAddr(8389644L, 2).substring(6, 8);
            detectModeStatus = Y15RW.readAddr(8389985L, 1).substring(6, 8);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
        }
    }

    /**
     * 切换开门禁止指令
     */
    private void setDrc() {
        try {
            // Polling is paused across the read and the write so the timer does not use the
            // controller between them.
            isStop = true;
            String temp;
            String str = Y15RW.readAddr(4223600L, 8).substring(6, 10);
            // Toggle: a current value of "FFFF" leads to writing 80000000, anything else to
            // 8000FFFF, so each click flips the command that the poll reads back as
            // doorLockCommand.
            if ("FFFF".equals(str)) {
                temp = "80000000";
            } else {
                temp = "8000FFFF";
            }
            Y15RW.writeAddr(4223616L, 4, temp);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            isStop = false;
        }
    }

    /**
     * 刷新view
     */
    private void refreshView() {
        LogModel.i("YT**SealContactorActivity", "b0," + statusBits);
        // Each bit is tested on its own, so one read can both report progress and end the test.
        // Bits 1, 2 and 3 each clear isTest, which sends the poll back to precondition reads.
        // Example: status 5 shows "in progress", then the normal result.
        if (NumberUtils.isBitV1(statusBits, 0)) {
            isOk = true;
            handler.sendMessage(handler.obtainMessage(13, getString(R.string.seal_contactor) + "中"));
        }
        if (NumberUtils.isBitV1(statusBits, 1)) {
            isTest = false;
            handler.sendMessage(handler.obtainMessage(90, getString(R.string.seal_contactor) + "完成"));
        }
        if (NumberUtils.isBitV1(statusBits, 2)) {
            isTest = false;
            handler.sendMessage(handler.obtainMessage(14, getString(R.string.seal_contactor) + "结果正常"));
        }
        if (NumberUtils.isBitV1(statusBits, 3)) {
            isTest = false;
            handler.sendMessage(handler.obtainMessage(14, getString(R.string.seal_contactor) + "结果异常" + getString(R.string.check_retry)));
        }
    }

    /**
     * 初始化准备适配器
     */
    private void initPrepareAdapter() {
        // Seven entries, in the order matching indexes 0 to 6 in showPrepare; light -1 is the
        // state before any poll result.
        List<Light2Entity> list = new ArrayList<>();
        Light2Entity model = new Light2Entity();
        model.setName("ACD为自动运转");
        model.setLight(-1);
        list.add(model);
        model = new Light2Entity();
        model.setName("封星接触器功能正常");
        model.setLight(-1);
        list.add(model);
        model = new Light2Entity();
        model.setName("无走行指令");
        model.setLight(-1);
        list.add(model);
        model = new Light2Entity();
        model.setName("在门区");
        model.setLight(-1);
        list.add(model);
        model = new Light2Entity();
        model.setName("CLS入力");
        model.setLight(-1);
        list.add(model);
        model = new Light2Entity();
        model.setName("侦测方式满足");
        model.setLight(-1);
        list.add(model);
        model = new Light2Entity();
        model.setName("开门禁止");
        model.setLight(-1);
        list.add(model);
        prepareAdapter = new Light2Adapter(mContext, list);
        // Attaching the adapter is posted to the main looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                gv_prepare.setAdapter(prepareAdapter);
            }
        });
    }

    /**
     * 显示准备
     */
    private void showPrepare() {
        // The grid is built on the first poll result.
        if (prepareAdapter == null) {
            initPrepareAdapter();
        }
        // Each light is set to 1 when its value equals the expected code and to 0 otherwise,
        // including when the value is still null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // ACD为自动运转
                if ("37".equals(acdStatus)) {
                    prepareAdapter.notifyLight(gv_prepare, 0, 1);
                } else {
                    prepareAdapter.notifyLight(gv_prepare, 0, 0);
                }
                // 封星接触器功能正常
                if ("81".equals(sealFunctionStatus)) {
                    prepareAdapter.notifyLight(gv_prepare, 1, 1);
                } else {
                    prepareAdapter.notifyLight(gv_prepare, 1, 0);
                }
                // 无走行指令
                if ("00".equals(travelCommandStatus)) {
                    prepareAdapter.notifyLight(gv_prepare, 2, 1);
                } else {
                    prepareAdapter.notifyLight(gv_prepare, 2, 0);
                }
                // 在门区
                if ("01".equals(doorZoneStatus)) {
                    prepareAdapter.notifyLight(gv_prepare, 3, 1);
                } else {
                    prepareAdapter.notifyLight(gv_prepare, 3, 0);
                }
                // CLS入力
                if ("01".equals(clsInputStatus)) {
                    prepareAdapter.notifyLight(gv_prepare, 4, 1);
                } else {
                    prepareAdapter.notifyLight(gv_prepare, 4, 0);
                }
                // 侦测方式满足
                if ("0A".equals(detectModeStatus)) {
                    prepareAdapter.notifyLight(gv_prepare, 5, 1);
                } else {
                    prepareAdapter.notifyLight(gv_prepare, 5, 0);
                }
                // 开门禁止
                if ("FFFF".equals(doorLockCommand)) {
                    StyleUtils.changeButton(bt_drc, 12);
                    prepareAdapter.notifyLight(gv_prepare, 6, 1);
                } else {
                    StyleUtils.changeButton(bt_drc, 11);
                    prepareAdapter.notifyLight(gv_prepare, 6, 0);
                }
            }
        });
    }

    /**
     * 检测准备
     */
    private String checkPrepare() {
        // Each unmet condition appends a numbered line with the value read. An empty result means
        // all seven conditions hold. Example: with only doorZoneStatus at "00", the result is
        // "1、未在门区- 00\n".
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // ACD为自动运转
        if (!"37".equals(acdStatus)) {
            sb.append(++i).append("、ACD非自动运转- ").append(acdStatus).append("\n");
        }
        // 封星接触器功能正常
        if (!"81".equals(sealFunctionStatus)) {
            sb.append(++i).append("、封星接触器功能未打开- ").append(sealFunctionStatus).append("\n");
        }
        // 无走行指令
        if (!"00".equals(travelCommandStatus)) {
            sb.append(++i).append("、有走行指令- ").append(travelCommandStatus).append("\n");
        }
        // 在门区
        if (!"01".equals(doorZoneStatus)) {
            sb.append(++i).append("、未在门区- ").append(doorZoneStatus).append("\n");
        }
        // CLS入力
        if (!"01".equals(clsInputStatus)) {
            sb.append(++i).append("、CLS未入力- ").append(clsInputStatus).append("\n");
        }
        // 侦测方式满足
        if (!"0A".equals(detectModeStatus)) {
            sb.append(++i).append("、侦测方式不满足- ").append(detectModeStatus).append("\n");
        }
        // 开门禁止
        if (!"FFFF".equals(doorLockCommand)) {
            sb.append(++i).append("、开门禁止指令未切入- ").append(doorLockCommand).append("\n");
        }
        return sb.toString();
    }
}
