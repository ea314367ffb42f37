/*
 * Runs a self-learning routine for the INV unit and watches its status until it succeeds or fails.
 * Clicks and the exit dialog post numbered messages to childHandler, which runs blocking reads and
 * writes on a background HandlerThread. A Timer task polls a status block every 100 ms into rDate
 * and posts message 1 to the main-thread handler, whose refreshView decodes it. The flags isStop,
 * isOldVer and isTest, plus retryCount, are shared across the timer, background and main threads
 * and choose which completion check runs. On success, the INV parameters listed by
 * InvModel.getInvLearn are read and inserted into the chip_param table.
 */
package com.fenvoto.mpua.rw;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.model.db.UpHelper;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.InvModel;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogBack;
import com.garrilin.view.dialog.DialogInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.zaltafen.adapter.GvEntity;
import zaltafen.yt.zaltafen.adapter.GvMainAdapter;

/**
 * @Description: INV自学习
 */
public class InvLearnActivity extends LocalY15Activity implements View.OnClickListener {
    /**
     * While true, the timer task skips polling. It is set by onPause, by a failed poll, while the
     * learning command is written and on exit; onResume and the end of message 1 clear it.
     */
    private boolean isStop;
    /**
     * Set by invLearn for MPU versions at or above the threshold, so refreshView judges status
     * bits 3 and 4; cleared on either final outcome.
     */
    private boolean isTest;
    /**
     * Set by invLearn for MPU versions below the threshold; the timer task then waits for register
     * 2418 bit 0 and zeros in 0500 and 0F10 instead.
     */
    private boolean isOldVer;
    /**
     * Reset only in invLearn. Both the failure and the success bit patterns add to it, so the
     * fifth counted poll settles the result by whichever pattern that poll shows.
     */
    private int retryCount;
    private String mpuVersion;
    /**
     * The 14 characters kept from each status read; refreshView takes characters 10-12 as the
     * fault code and 12-14 as hex flags.
     */
    private String rDate;
    private HandlerThread thread;
    private Handler childHandler;
    private Timer timer;
    private TextView tv_inv, tv_fault;
    private Button bt_learn;
    private GridView gv_info;
    private DialogBack dialogBack;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_inv_learn;
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, InvLearnActivity.class);
        context.startActivity(intent);
    }

    /**
     * 下拉刷新
     */
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        //设置样式刷新显示的位置
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);
        //设置监听事件
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare blocks on device reads, so it runs on a new thread; the spinner is
                // cleared 100 ms after it returns.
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

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
        initSwipe();
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The title-bar back button opens the same exit dialog as the hardware back key.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                showDialog();
            }
        });
        try {
            initTitle(getString(R.string.inv_learn));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**InvLearnActivity", e);
        }
        initThread();
        // Message 0 reads the versions before the first poll, which comes 1000 ms later and then
        // every 100 ms.
        childHandler.sendMessage(childHandler.obtainMessage(0));
        timer = new Timer();
        timer.schedule(task, 1000, 100);
    }


    private void initView() {
        tv_inv = findViewById(R.id.tv_inv);
        tv_fault = findViewById(R.id.tv_fault);
        bt_learn = findViewById(R.id.bt_learn);
        gv_info = findViewById(R.id.gv_info);
    }


    private void initListener() {
        bt_learn.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // The cast assumes only Buttons register this listener; bt_learn is the only one in
        // initListener.
        Button bt = (Button) view;
        RecordLog.record(mContext, new RecordLog("InvLearnA", bt.getText().toString(), LOG_TAG));
        switch (view.getId()) {
            case R.id.bt_learn:
                // invLearn sleeps for two seconds, so it runs on the background thread rather than
                // the UI thread.
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            default:
        }
    }

    /**
     * Timer thread body: it stores the status slice and asks the UI thread to refresh. During
     * old-version learning it also checks for completion itself.
     */
    final TimerTask task = new TimerTask() {

        @Override
        public void run() {
            if (!isStop) {
                try {
                    rDate = Y15RW.readAddr(0x4078D0L, 7).substring(6, 20);
                    if (isOldVer) {
                        // Register 2418 is read as hex; only bit 0 is tested before the two other
                        // registers are compared.
                        int bit = Integer.parseInt(InvModel.readModel1("2418"), 16);
                        if (NumberUtils.isBitV1(bit, 0)) {
                            String data0500 = InvModel.readModel1("0500");
                            String dataF10 = InvModel.readModel1("0F10");
                            // Both registers at "0000" mark the old-version learning as finished.
                            // The watch is switched off first so that message 2, which saves
                            // parameters, is sent only once.
                            if ("0000".equals(data0500) && "0000".equals(dataF10)) {
                                isOldVer = false;
                                childHandler.sendMessage(childHandler.obtainMessage(2));
                            }
                        }
                    }
                    //发送给主线程更新UI
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    // Stops polling after the first failure so the error toast is not repeated
                    // every 100 ms. Polling resumes only through onResume or the end of a learning
                    // run.
                    isStop = true;
                    LogModel.printEx("YT**InvLearnActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }
    };

    /******************************子线程******************************/
    private void initThread() {
        // Background looper that serialises device I/O. Messages 0, 1, 2 and 11 run one at a time
        // in arrival order.
        thread = new HandlerThread("thread");
        thread.start();
        childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:// 读取版本信息
                            prepare();
                            break;
                        case 2:// 读取INV参数并保存
                            readInv();
                            break;
                        case 1: //自学习
                            handler.sendMessage(handler.obtainMessage(61, "自学习中"));
                            try {
                                // Polling pauses while the command is written. The finally block
                                // resumes it and hides the progress dialog even if invLearn
                                // throws.
                                isStop = true;
                                invLearn();
                            } catch (Exception e) {
                                LogModel.printEx("YT**InvLearnActivity", e);
                                handler.sendMessage(handler.obtainMessage(80,
                                        e.toString()));
                            } finally {
                                isStop = false;
                                handler.sendMessage(handler.obtainMessage(62));
                            }
                            break;
                        case 11:
                            LogModel.i("YT**InvLearnActivity", "11");
                            // Message 11 stops polling, writes the end command "8004", waits 100
                            // ms and then has the UI thread close the screen.
                            isStop = true;
                            //写入结束命令后关闭页面
                            startRead(handler);
                            Y15RW.writeAddr(0x4078E0L, 2, "8004");
                            Thread.sleep(100);
                            handler.sendMessage(handler.obtainMessage(2));
                            break;
                        default:
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**InvLearnActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets Handler.handleMessage run as well; a plain Handler does
                // nothing there.
                return false;
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling and cancels the timer so no device reads happen while the screen is in the
        // background.
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A TimerTask cannot be scheduled twice, so the new timer gets a fresh wrapper that
        // delegates to task.
        if (timer == null) {
            isStop = false;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    task.run();
                }
            }, 1000, 100);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (thread != null) {
            // Ends the background looper; any messages still queued to childHandler are dropped.
            thread.quit();
        }
    }

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish has been called are ignored, so no dialogs open on
            // a closing screen.
            if (isFinishing()){return;}
            switch (msg.what) {
                case 1: // handler 定時
                    refreshView();
                    break;
                case 2:// 关闭页面
                    finish();
                    break;
                case 61:
                    LogModel.i("YT**InvLearnActivity", LogModel.getMsg(msg));
                    hideProgressDialog();
                    showProgressDialog(LogModel.getMsg(msg));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 80:
                    // Both buttons only close the dialog; it just shows the message from msg.obj.
                    DialogInfo dialogInfo = new DialogInfo.Builder(mContext)
                            .setMessage(LogModel.getMsg(msg))
                            .setPositive(getString(R.string.confirm))
                            .setNegative(getString(R.string.cancel))
                            .addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View view) {

                                }

                                @Override
                                public void clickNegative(View view) {

                                }
                            })
                            .create();
                    dialogInfo.show();
                    dialogInfo.setSize(mContext);
                    break;
                case 90:
                    // Message 90 carries the exception text from the background or timer threads.
                    ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                    break;
                default:
            }
        }
    };

    /**
     * @Description: 读取MPU与INV版本
     */
    private void prepare() {
        try {
            startRead(handler);
            // The MPU version is kept in a field because invLearn compares it with the threshold
            // later.
            mpuVersion = Y15Model.getU8(false).getString("name");
            String invVersion = Y15Model.getU40(false).getString("name");
            // prepare runs on childHandler's thread or the refresh thread, so the grid is built on
            // the main looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //list数据源
                    List<GvEntity> arrayList = new ArrayList<>();
                    GvEntity gvEntity = new GvEntity();
                    gvEntity.setName("MPU版本：" + mpuVersion);
                    arrayList.add(gvEntity);
                    gvEntity = new GvEntity();
                    gvEntity.setName("INV版本：" + invVersion);
                    arrayList.add(gvEntity);
                    //设置适配器
                    GvMainAdapter gvMainAdapter = new GvMainAdapter(mContext, arrayList);
                    gv_info.setAdapter(gvMainAdapter);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**InvLearnActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * @Description: INV自学习
     */
    private void invLearn() throws Exception {
        //子线程等1s
        TimeUnit.SECONDS.sleep(1);
        //写入自学习命令
        Y15RW.writeAddr(0x4078E0L, 2, "8003");
        TimeUnit.SECONDS.sleep(1);
        // If prepare failed, mpuVersion stays null and neither check is armed, so the command is
        // written but its result is not tracked.
        if (null != mpuVersion) {
            // The comparison is lexicographic. For example, "MPBSF3R15.00.0" differs at '5' versus
            // '6', which is negative, so the old-version path is taken.
            if (mpuVersion.compareToIgnoreCase("MPBSF3R16.00.0") < 0) {
                isOldVer = true;
                handler.sendMessage(handler.obtainMessage(90, "INV自学习中"));
            } else {
                LogModel.i("YT**InvLearnActivity", mpuVersion);
                isTest = true;
                retryCount = 0;
            }
        }
    }

    /**
     * @Description: INV学习数据刷新
     */
    private void refreshView() {
        try {
            // Flags are hex. For example, "18" is 24, which sets bits 3 and 4 and shows that
            // learning is still in progress.
            int mv = Integer.parseInt(rDate.substring(12, 14), 16);
            String fv = rDate.substring(10, 12);
            // "00" means no fault, and the previous fault text stays in place.
            if (!"00".equals(fv)) {
                Map<String, String> map = InvModel.getContent(mContext, fv);
                String content = " " + map.get("content");
                tv_fault.setText("INV 故障码：" + fv + content);
            }
            if (isTest) {
                //Bit 3 Bit 4标记
                if (NumberUtils.isBitV1(mv, 3) && NumberUtils.isBitV1(mv, 4)) {
                    tv_fault.setText("INV自学习中");
                }
                //当表示INV自学习标记的Bit3为1，且自行归零标记Bit4为0时说明自行归零识别有误
                if (NumberUtils.isBitV1(mv, 3) && !NumberUtils.isBitV1(mv, 4)) {
                    retryCount++;
                    // Five counted polls take at least 500 ms at the 100 ms timer period.
                    if (retryCount >= 5) {
                        tv_fault.setText("INV自学习失败,请电梯关送电");
                        isTest = false;
                        handler.sendMessage(handler.obtainMessage(80,
                                "INV自学习失败,请电梯关送电"));
                    }
                }
                //当且前标记为正常状态时
                if (!NumberUtils.isBitV1(mv, 3) && !NumberUtils.isBitV1(mv, 4)) {
                    retryCount++;
                    if (retryCount >= 5) {
                        tv_fault.setText("INV自学习成功");
                        // Success queues message 2 so the learned parameters are read and saved on
                        // the background thread.
                        childHandler.sendMessage(childHandler.obtainMessage(2));
                        isTest = false;
                    }
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**InvLearnActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * @Description: 读取INV参数并存入数据库
     */
    private void readInv() {
        try {
            // A progress dialog is shown because readInv reads each listed address from the device
            // one after another.
            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
            String tableName = "chip_param";
            // Every row is tagged with this number, the chip name "inv", the address, the value
            // read and a timestamp.
            String num = Y15Model.getNumY15();
            List<String> invLearn = InvModel.getInvLearn(mContext);
            UpHelper helper = UpHelper.getDBHelper(mContext);
            SQLiteDatabase db = helper.openLink();
            try {
                // All inserts commit together. Any exception from a read skips
                // setTransactionSuccessful, so endTransaction rolls back the rows already
                // inserted.
                db.beginTransaction();
                try {
                    for (int i = 0; i < invLearn.size(); i++) {
                        String ad = invLearn.get(i);
                        String value = InvModel.readModel1(ad);
                        LogModel.i("YT**InvLearnActivity", ad + "," + value);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("mfg", num);
                        contentValues.put("chip", "inv");
                        contentValues.put("ad", ad);
                        contentValues.put("value", value);
                        contentValues.put("read_date", TimeModel.getCurrentTime(20));
                        db.insert(tableName, null, contentValues);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                // The link is closed even when the transaction fails. Exceptions are only logged,
                // with no toast.
                UpHelper.getDBHelper(mContext).closeLink();
            }
        } catch (Exception e) {
            LogModel.printEx("YT**InvLearnActivity", e);
        } finally {
            // The progress dialog is hidden whatever the outcome.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so leaving always goes through the exit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 返回弹出框
     */
    private void showDialog() {
        // Any earlier dialog is cancelled so repeated back presses do not stack dialogs.
        if (dialogBack != null) {
            dialogBack.cancel();
        }
        dialogBack = new DialogBack.Builder(mContext)
                .setTitle("退出自学习")
                .setInfo(getString(R.string.set_value_confirm))
                .addCallBack(new DialogBack.clickCallBack() {
                    @Override
                    public void click(View view) {
                        switch (view.getId()) {
                            case R.id.bt_back:
                                LogModel.i("YT**InvLearnActivity", "001");
                                dialogBack.cancel();
                                break;
                            case R.id.bt_save:
                                LogModel.i("YT**InvLearnActivity", "002");
                                // bt_save sends the end command through message 11 before closing;
                                // bt_only closes without writing it.
                                childHandler.sendMessage(childHandler.obtainMessage(11));
                                break;
                            case R.id.bt_only:
                                LogModel.i("YT**InvLearnActivity", "003");
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .create();
        dialogBack.show();
        dialogBack.setSize(mContext);
        dialogBack.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal, including bt_back's cancel, queues message 0 so the versions are
                // read again.
                childHandler.sendMessage(childHandler.obtainMessage(0));
            }
        });

    }
}
