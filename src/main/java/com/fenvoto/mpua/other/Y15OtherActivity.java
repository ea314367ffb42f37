/*
 * Shows a grid of extra Y15 adjustment functions, filtered by permission codes and chip type, and
 * runs all device reads and writes on a background HandlerThread. Grid taps open sibling screens
 * and finish, send a fixed top-rescue write after a confirmation, or pass through a
 * ProtectActivity result before toggling parameter 0628. Work messages go to childHandler (what 0,
 * 20, 21, 22), which reports back to the main-thread handler. The main handler shows loading
 * (61/62), result dialogs (0x50, i.e. 80), long toasts (0x5A, i.e. 90) and retry dialogs (71, 72).
 * childHandler stays null until initEvents calls initThread, so every path that posts to it
 * depends on that call having run.
 */
package com.fenvoto.mpua.other;

import android.app.Activity;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.activity.WarnInfoActivity;
import com.fenvoto.mpua.adjust.Y15HighActivity;
import com.fenvoto.mpua.models.InvModel;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.zaltafen.adapter.GvAdapter;
import zaltafen.yt.zaltafen.adapter.GvEntity;

/**
 * mContext, LOG_TAG, startRead, the title helpers, TCallback and the progress dialog methods are
 * used here but not declared in this class, so they come from LocalY15Activity or its ancestors.
 */
public class Y15OtherActivity extends LocalY15Activity {

    private GridView gv_show;
    private TextView tv_info;

    /**
     * Set true by prepare() while it works with the device and reset in its finally block;
     * onDestroy also sets it.
     */
    private boolean isStop;
    /**
     * Permission list, reloaded each time the More menu opens.
     */
    private List itemList3;
    /**
     * The menu dialog currently on screen, kept so that opening a new one cancels the old one
     * first.
     */
    private DialogList dialogList;
    private HandlerThread handlerThread;
    /**
     * Null until initThread runs; all posts to it assume initEvents has already run.
     */
    private Handler childHandler;
    private Timer timer;
    private String bData;
    /**
     * Time of the last accepted grid tap; rejected taps return before the finally block, so they
     * never move this value.
     */
    private long mLastClickTime;

    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i("YT**Y15OtherActivity", "launcher");
                        Intent data = result.getData();
                        if (data == null) throw new AssertionError();
                        boolean getUCMFlag = data.getBooleanExtra("ucmFlag", false);
                        if (getUCMFlag) {
                            handler.sendMessage(handler.obtainMessage(1));
                        }
                    }
                }
            });

    /**
     * Receives the ProtectActivity result started by lowSetPrepare; only RESULT_OK continues to
     * lowSet through what 21 on the worker, and any other result leaves 0628 untouched.
     */
    private final ActivityResultLauncher launcher1 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i("YT**Y15OtherActivity", "launcher1");
                        childHandler.sendMessage(childHandler.obtainMessage(21));
                    }
                }
            });

    final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                if (isStop) {
                    bData = Y15RW.readAddr(4223632L, 14);
                    handler.sendMessage(handler.obtainMessage(0, "refresh"));
                }
            } catch (Exception e) {
                isStop = true;
                LogModel.printEx("YT**Y15OtherActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_y15_allow;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initListener();
            initData();
            initSwipe();
        } catch (Exception e) {
            LogModel.printEx("YT**Y15OtherActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Pull-to-refresh repeats the same device sequence as the first load, what 0, which is
     * prepare().
     */
    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // Scales the indicator while it is pulled and stops it 400 px from the top.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 主线程写入太慢，这里单独一个线程
                childHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        prepare();  // 获取数据
                        // Posted from the worker only after prepare() returns, so the spinner
                        // keeps turning until the device work ends, plus 100 ms.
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

    /**
     * Called on the worker thread, for message 0 and for the swipe refresh. isStop stays true
     * while the device is being read and written, and the finally block resets it to false even
     * when an exception occurs.
     */
    private void prepare() {
        isStop = true;
        try {
            startRead(handler);
            Y15RW.initPDA();
            // Any exception from startRead, initPDA or this write is sent as what 90, which the
            // main handler shows as a long toast (0x5A).
            Y15RW.writeAddr(4223648L, 4, "CCCC0000");
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            isStop = false;
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initTitle(getString(R.string.other_adjust));
        setTitle(null, handler);
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                // 返回上一页
                Y15HighActivity.jump(mContext);
                finish();
            }
        });
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                disposeMore();
            }
        });
        // The worker thread must exist before this first message; what 0 runs prepare() as the
        // initial device read.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    /**
     * Reloads the permission list on every tap of More and builds the menu on the main thread, so
     * the menu reflects the current permissions.
     */
    private void disposeMore() {
        try {
            itemList3 = FunctionModel.selectItem3(mContext);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogList != null) dialogList.cancel();
                    Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.adjustment_y15))
                            .setList(y15Dialog.getListItemA(0, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    // Any chosen entry jumps through Y15Dialog, closes the menu
                                    // and finishes this screen.
                                    y15Dialog.jumpA(name);
                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }
                                    finish();
                                }
                            })
                            .create();

                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15OtherActivity", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so the user lands on Y15HighActivity instead of the previous
        // activity in the stack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回上一页
            Y15HighActivity.jump(mContext);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15OtherActivity.class);
        context.startActivity(intent);
    }

    private void initView() throws Exception {
        gv_show = findViewById(R.id.gv_show);
        tv_info = findViewById(R.id.tv_info);
        initGv();
    }


    private void initListener() {
        gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The visible label is the routing key for the tap; a blank label does nothing.
                TextView tv = view.findViewById(R.id.tv);
                String name = tv.getText().toString();
                if (!name.isEmpty()) {
                    tv_info.setText("");
                    long nowTime = System.currentTimeMillis();
                    // Global one-second guard, for example taps at 0 ms and 800 ms: the second
                    // shows the retry toast and is dropped. A tap at 1200 ms is accepted because
                    // the rejected tap did not update mLastClickTime.
                    if (nowTime - mLastClickTime < 1000) {
                        Toast.makeText(Y15OtherActivity.this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        // 点击记录
                        RecordLog.record(mContext, new RecordLog("Y15OtherA", name, LOG_TAG));
                        if (name.equals(getString(R.string.low_t_set))) {
                            // Extra three-second guard for the low-temperature toggle, on top of
                            // the one-second guard, so repeated taps cannot queue several
                            // ProtectActivity launches.
                            if (System.currentTimeMillis() - currentTime > 3000) {
                                currentTime = System.currentTimeMillis();
                                childHandler.sendMessage(childHandler.obtainMessage(20));
                            }
                        } else if (name.equals(getString(R.string.limit_switch_test))) {
                            Intent it = new Intent(Y15OtherActivity.this, WarnInfoActivity.class);
                            // WarnInfoActivity is opened with tag 1, and this screen finishes.
                            it.putExtra("tag", 1);
                            startActivity(it);
                            finish();
                        } else if (name.equals(getString(R.string.temp_cancel))) {
                            Y15TempCancelActivity.jump(Y15OtherActivity.this);
                            finish();
                        } else if (name.equals(getString(R.string.coast_distance))) {
                            Y15CoastActivity.jump(Y15OtherActivity.this);
                            finish();
                        } else if (name.equals(getString(R.string.remote_rescue))) {
                            Y15RemoteRescueActivity.jump(Y15OtherActivity.this);
                            finish();
                        } else if (name.equals(getString(R.string.top_rescue))) {
                            // Top rescue is not sent directly: what 73 shows a confirmation
                            // dialog, and only its confirm button sends what 22 to the worker.
                            handler.sendMessage(handler.obtainMessage(73, ""));
                        }


                    } catch (Exception e1) {
                        // Failures here are sent as what 80, which the main handler shows as a
                        // dialog (0x50).
                        handler.sendMessage(handler.obtainMessage(80, e1.toString()));
                    } finally {
                        // 记录上次点击时间
                        mLastClickTime = nowTime;
                    }
                }
            }
        });
    }

    private void initThread() {
        // A single looper serializes all device work, so prepare, lowSetPrepare, lowSet and
        // sendTopRescue never run at the same time.
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // 子线程，执行耗时操作
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            prepare();
                            break;
                        case 20:
                            lowSetPrepare();
                            break;
                        case 21:
                            lowSet();
                            break;
                        case 22:
                            // 顶层救援
                            sendTopRescue();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets the Handler's own handleMessage run as well, and for a
                // plain Handler that does nothing.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handlerThread != null) {
            // quit() discards messages still queued, and later sends to childHandler are not
            // delivered.
            handlerThread.quit();
        }
    }

    /**
     * Each entry is added only when its permission code is in the selectItem3 list, and top rescue
     * is added only when the chip type equals 0x20. The order of these checks sets the order of
     * the grid.
     */
    private void initGv() throws Exception {
        List<GvEntity> entityList = new ArrayList<>();
        // 加入权限判断
        List<String> list = FunctionModel.selectItem3(this);
        if (list.contains("E_9_1")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.low_t_set));
            entityList.add(entity);
        }
        if (list.contains("E_9_2")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.limit_switch_test));
            entityList.add(entity);
        }
        if (list.contains("E_9_3")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.temp_cancel));
            entityList.add(entity);
        }
        if (list.contains("E_9_4")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.coast_distance));
            entityList.add(entity);
        }
        if (MyApplication.getInstance().getChipType() == 0x20) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.top_rescue));
            entityList.add(entity);
        }

        GvAdapter adapter = new GvAdapter(this, entityList);
        gv_show.setAdapter(adapter);
    }

    private void initData() {

    }

    /**
     * Reads 0628 to choose the flag passed to ProtectActivity: 5 when it reads "0002", 4 for any
     * other value. Null also gives 4, because equals is called on the literal.
     */
    private void lowSetPrepare() {
        try {
            startRead(handler);
            String d28 = InvModel.readModel("0628");  // 读取原始状况
            int flag;
            if ("0002".equals(d28)) {
                flag = 5;
            } else {
                flag = 4;
            }
            final int finalFlag = flag;
            // The launch is posted to the main thread, and its result comes back through
            // launcher1.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent1 = new Intent(mContext, ProtectActivity.class);
                    intent1.putExtra("flag", finalFlag);
                    launcher1.launch(intent1);
                }
            });
        } catch (Exception e) {
            // What 72 shows a retry dialog whose confirm button reruns this method through what
            // 20.
            handler.sendMessage(handler.obtainMessage(72, e.toString()));
        }
    }

    /**
     * Time of the last accepted low-temperature tap, used by the three-second guard.
     */
    private long currentTime = 0;

    /**
     * Toggles 0628. If it reads "0002", the method writes "0000"; for any other value it writes
     * "0002". The step counts as successful only when writeModel returns exactly the target, so
     * reading "0002" and getting "0000" back passes, while any other return value fails.
     */
    private void lowSet() {
        try {
            // Loading is shown first, and the finally block sends 62 to hide it, even when a read
            // or write throws.
            handler.sendMessage(handler.obtainMessage(61));
            boolean isOk = false;
            startRead(handler);
            String value;
            String d28 = InvModel.readModel("0628");  // 读取原始状况
            if ("0002".equals(d28)) {
                String target = "0000";
                value = InvModel.writeModel("0628", target); // 写入  0628
                if (target.equals(value)) {
                    isOk = true;
                }
            } else {
                String target = "0002";
                value = InvModel.writeModel("0628", target); // 写入  0628
                if (target.equals(value)) {
                    isOk = true;
                }
            }

            if (isOk) {
                String mfg = Y15Model.getNumY15();
                // The log is collected only on success and records the value that was returned.
                LogCollect.collect(this, "0011", mfg, value);
                handler.sendMessage(handler.obtainMessage(80, "设定成功"));
            } else {
                // arg1 is left at 0, so the retry button in case 71 sends what 21 and reruns
                // lowSet directly, without going through ProtectActivity again.
                handler.sendMessage(handler.obtainMessage(71, "设定成失败，请重试"));
            }

        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(71, "设定成失败，请重试\n" + e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * The log entry is collected before the write, so it is recorded even when the write then
     * fails.
     */
    private void sendTopRescue() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            String mfg = Y15Model.getNumY15();
            LogCollect.collect(this, "0011", mfg, "Top-Level Rescue");
            Thread.sleep(100);
            // 100 ms pauses surround the single fixed write; success is reported as what 80.
            Y15RW.writeAddr(536986272L, 6, "8017FFFFA581");
            Thread.sleep(100);
            handler.sendMessage(handler.obtainMessage(80, "指令已下发"));
        } catch (Exception e) {
            // arg1 is set to 22 so that the retry button in case 71 reruns this method rather than
            // lowSet.
            handler.sendMessage(handler.obtainMessage(71, 22, 0, "顶层救援指令下发失败，请重试\n" + e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Bound to the main looper so the worker can update views and dialogs through it. Messages
     * that arrive after the activity starts finishing are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 61:
                        // 显示loading
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        // 隐藏loading
                        hideProgressDialog();
                        break;
                    case 1:
                        tv_info.setText("" + msg.obj.toString());
                        break;
                    case 9:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    // Retry resends 22 (top rescue) when arg1 is 22, otherwise 21, which reruns
                    // lowSet() on the worker thread.
                    case 71:
                        final int retryWhat = msg.arg1 == 22 ? 22 : 21;
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.retry), getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                childHandler.sendMessage(childHandler.obtainMessage(retryWhat));
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case 72:
                        // Retry reruns lowSetPrepare (what 20), which reads 0628 again before
                        // reopening ProtectActivity.
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.retry), getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                childHandler.sendMessage(childHandler.obtainMessage(20));
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case 73:
                        // Confirming sends what 22, which runs sendTopRescue on the worker;
                        // cancelling sends nothing.
                        CustomDialog.showAlertDialog(mContext, "请确认是否进行顶层救援？", getString(R.string.confirm), getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                childHandler.sendMessage(childHandler.obtainMessage(22));
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    // Receives what 80, the success messages and the click-handler errors, and
                    // shows them as a dialog.
                    case 0x50:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    // Receives what 90, the worker exceptions from prepare() and initThread, and
                    // shows them as a long toast.
                    case 0x5A:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15OtherActivity", e);
            }
        }
    };
}
