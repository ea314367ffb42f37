/*
 * Shows a grid of the test screens enabled for this device and opens the one the user taps, while
 * a background HandlerThread talks to the device through Y15RW. The grid is built from the
 * function codes that FunctionModel.selectItem3 returns, plus the user group. A tap matches the
 * cell's label against the same strings to pick the next activity, and chip type 32 selects the GD
 * variants. Device work runs on childHandler's worker thread and reports back by posting
 * what-codes to the main-looper handler, which updates tv_info or shows dialogs and toasts.
 * initThread must run before anything posts to childHandler, and onDestroy quits that thread.
 */
package com.fenvoto.mpua.allow;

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

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.adjust.Y15HighActivity;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.adapter.GvAdapter;
import zaltafen.yt.zaltafen.adapter.GvEntity;

/**
 * Back, whether from the title bar or the hardware key, returns to Y15HighActivity and finishes
 * this screen. Most grid items also finish it after opening their screen.
 */
public class Y15AllowActivity extends LocalY15Activity {

    private GridView gv_show;
    private TextView tv_info;
    /**
     * Holds the currently shown "more" dialog, so that a second tap cancels the old dialog before
     * showing a new one.
     */
    private DialogList dialogList;
    /**
     * Set to true while prepare runs and false again in its finally block. onDestroy sets it to
     * true for good, and the timer task reads the device only while it is true.
     */
    private boolean isStop;
    private Timer timer;
    /**
     * Time of the last grid click that was accepted. Rejected clicks inside the one-second window
     * do not update it.
     */
    private long mLastClickTime;// 单击时间
    /**
     * Launches the UCMP premise screen for a result. Only RESULT_OK with the boolean extra
     * "ucmFlag" set to true leads to the reset prompt (what=11). An OK result without an Intent
     * throws AssertionError out of the callback.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        LogModel.i("YT**Y15AllowActivity", "launcher");
                        Intent data = result.getData();
                        if (data == null) {
                            throw new AssertionError();
                        }
                        boolean getUCMFlag = data.getBooleanExtra("ucmFlag", false);
                        if (getUCMFlag) {
                            handler.sendMessage(handler.obtainMessage(11));
                        }
                    }
                }
            }
    );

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
            LogModel.printEx("YT**Y15AllowActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * The refresh listener uses childHandler only when the user pulls, so the worker thread
     * created in initThread must exist by then.
     */
    private void initSwipe() {
        SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // A value of true scales the spinner while it is pulled. 400 is the end offset in pixels
        // at which it rests.
        srl.setProgressViewEndTarget(true, 400);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare blocks on device I/O, so it runs on the worker thread, after any queued
                // work. The spinner is stopped through the main-looper handler 100 ms after
                // prepare returns.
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

    /**
     * Runs on the worker thread, both from message 0 and from pull-to-refresh. The three device
     * steps run in this order, and the first one that throws skips the rest. The error text is
     * shown as a long toast (what=90), and isStop is still cleared by the finally block.
     */
    private void prepare() {
        isStop = true;
        try {
            startRead(handler);
            Y15RW.initPDA();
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

        initTitle(getString(R.string.allow_test));
        setTitle(null, handler);
        // Same behaviour as the hardware back key in onKeyDown, so both exits lead to
        // Y15HighActivity.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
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
        // Creates childHandler. The message 0 on the next line depends on it, and it queues the
        // first prepare on the worker thread.
        initThread();

        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    /**
     * Function codes fetched for the latest "more" dialog. They are kept in a field so the posted
     * Runnable can read them.
     */
    private List itemList3;

    /**
     * The function codes are fetched on the calling thread. Building and showing the dialog is
     * posted to the main looper. Picking an item hands the label to Y15Dialog.jumpA, cancels the
     * dialog and finishes this screen.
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
                                    y15Dialog.jumpA(name);
                                    if (dialogList != null) dialogList.cancel();
                                    finish();
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**Y15AllowActivity", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Y15HighActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts this screen from any Context, with no extras.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, Y15AllowActivity.class);
        context.startActivity(intent);
    }

    private void initView() throws Exception {
        gv_show = findViewById(R.id.gv_show);
        tv_info = findViewById(R.id.tv_info);

        initGv();
    }

    /**
     * Each cell is matched by its visible label text. These branches must stay in step with the
     * labels set in initGv, or a cell will do nothing when tapped.
     */
    private void initListener() {
        gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = view.findViewById(R.id.tv);
                String name = tv.getText().toString();
                // Cells with empty text are ignored. For any other cell, the info line is cleared
                // even when the click is then rejected as too fast.
                if (!name.isEmpty()) {
                    tv_info.setText("");
                    long nowTime = System.currentTimeMillis();
                    // Debounce example: if the last accepted click was at t=0, a tap at t=600 ms
                    // gets the retry toast and leaves mLastClickTime at 0, while a tap at t=1100
                    // ms is accepted.
                    if (nowTime - mLastClickTime < 1000) {
                        Toast.makeText(Y15AllowActivity.this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // Every accepted item is logged before navigation. An exception here
                            // or in a jump skips navigation and is shown as a dialog through
                            // what=80.
                            RecordLog.record(mContext, new RecordLog("Y15AllowA", name, LOG_TAG));

                            if (name.equals(getString(R.string.overload_test))) {
                                // Unlike most branches, the overload test leaves this screen open
                                // underneath.
                                OverLoadActivity.jump(mContext);
                            } else if (name.equals(getString(R.string.empty_cage))) {
                                // Chip type 32 opens the GD variant of the screen. Any other value
                                // opens the standard one.
                                if (MyApplication.getInstance().getChipType() != 32) {
                                    EmptyCageActivity.jump(mContext);
                                } else {
                                    EmptyCageGDActivity.jump(mContext);
                                }
                                finish();
                            } else if (name.equals(getString(R.string.buffer_test))) {
                                if (MyApplication.getInstance().getChipType() != 32) {
                                    BufferTestActivity.jump(mContext);
                                } else {
                                    BufferTestGDActivity.jump(mContext);
                                }
                                finish();
                            } else if (name.equals(getString(R.string.allow_rigorous))) {
                                OverloadOperateActivity.jump(mContext);
                                finish();
                            } else if (name.equals(getString(R.string.bc_test))) {
                                BcPrepareActivity.jump(mContext);
                                finish();
                            } else if (name.equals(getString(R.string.brake_alone_test))) {
                                if (MyApplication.getInstance().getChipType() != 32) {
                                    Y15SingleBrakeActivity.jump(mContext);
                                } else {
                                    Y15SingleBrakeGDActivity.jump(mContext);
                                }
                                finish();
                            } else if (name.equals(getString(R.string.over_speed_test))) {
                                if (MyApplication.getInstance().getChipType() != 32) {
                                    OverSpeedActivity.jump(mContext);
                                } else {
                                    OverSpeedGDActivity.jump(mContext);
                                }
                                finish();
                            } else if (name.equals(getString(R.string.ucmp_test))) {
                                Intent intentUcmp = new Intent(mContext, UcmpPremiseActivity.class);
                                // Started for a result and not finished, because this activity
                                // must stay alive to receive the ucmFlag result through launcher.
                                launcher.launch(intentUcmp);
                            } else if (name.equals(getString(R.string.safety_test))) {
                                Intent it = new Intent(mContext, SafetyGearActivity.class);
                                startActivity(it);
                                finish();
                            }
                            //判断是否为空载满载调车
                            else if (name.equals(getString(R.string.empty_load_bc))) {
                                BcPrepare0Activity.jump(mContext);
                                finish();
                            } else if (name.equals(getString(R.string.seal_star))) {
                                if (MyApplication.getInstance().getChipType() != 32) {
                                    Y15SealStarActivity.jump(mContext);
                                    finish();
                                } else {
                                    Y15BrakeTestGDActivity.jump(mContext);
                                    finish();
                                }
                            } else if (name.equals(getString(R.string.brake_test))) {
                                Y15BrakeActivity.jump(mContext);
                                finish();
                            }
                            //是否为超载操作试验
                            else if (name.equals(getString(R.string.overload_operation_test))) {
                                OverloadOperateActivity.jump(mContext);
                                finish();
                            } else if (name.equals("安全钳联动测试")) {
                                SCSTestMainActivity.jump(mContext);
                                finish();
                            } else if (name.equals("SCS开关确认测试")) {

                            } else if (name.equals("125%额定载重量制动试验")) {

                                Y15BrakeTest125GDActivity.jump(mContext);
                                finish();
                            }
                        } catch (Exception e1) {
                            handler.sendMessage(handler.obtainMessage(80, e1.toString()));
                        } finally {
                            // Runs whether or not navigation threw, so a failing item still starts
                            // the one-second window.
                            mLastClickTime = nowTime;
                        }
                    }
                }
            }
        });
    }

    private long currentTime = 0L;
    private HandlerThread handlerThread;
    private Handler childHandler;
    private String bData;

    /**
     * Messages on this thread run one at a time in order, so a toggle that sleeps one second
     * delays any prepare queued behind it.
     */
    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0://prepare

                            prepare();

                            break;
                        case 1://超载取消开关

                            // Expects a string of at least 14 characters: characters 6 to 9 hold
                            // this switch's state and 10 to 13 hold the SDS switch's state. A
                            // shorter reply throws and is reported as a toast.
                            bData = Y15RW.readAddr(4223632L, 14);
                            String d1 = bData.substring(6, 10);
                            // If the switch already reads "FFFF", the first value is written,
                            // otherwise the second. So each request sends the opposite of the
                            // value just read.
                            if ("FFFF".equals(d1)) {
                                Y15RW.writeAddr(4223648L, 4, "80000000");
                            } else {
                                Y15RW.writeAddr(4223648L, 4, "8000FFFF");
                            }
                            // Waits one second before reading back, so the state shown in tv_info
                            // is the one the device reports after the write.
                            Thread.sleep(1000);
                            bData = Y15RW.readAddr(4223632L, 14);
                            String info = "";
                            if ("FFFF".equals(bData.substring(6, 10))) {
                                info = "超载取消开关: ON";
                            } else {
                                info = "超载取消开关: OFF";
                            }
                            handler.sendMessage(handler.obtainMessage(1, info));

                            break;
                        case 2://SDS测试开关

                            bData = Y15RW.readAddr(4223632L, 14);
                            // Same read, toggle, wait and re-read sequence as case 1, but on
                            // characters 10 to 13 of the reply, with its own pair of write values.
                            String d2 = bData.substring(10, 14);
                            if ("FFFF".equals(d2)) {
                                Y15RW.writeAddr(4223648L, 4, "80010000");
                            } else {
                                Y15RW.writeAddr(4223648L, 4, "8002FFFF");
                            }
                            Thread.sleep(1000);

                            bData = Y15RW.readAddr(4223632L, 14);
                            String info2 = "";
                            if ("FFFF".equals(bData.substring(10, 14))) {
                                info2 = "SDS测试开关: ON";
                            } else {
                                info2 = "SDS测试开关: OFF";
                            }
                            handler.sendMessage(handler.obtainMessage(1, info2));
                            break;
                    }
                } catch (Exception e) {
                    // Any device or parsing failure on the worker thread ends up as a long toast,
                    // and the thread keeps serving later messages.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * quit stops the worker looper without running messages still queued, so a pending prepare or
     * toggle is dropped when the screen goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * Cells are added in a fixed order, one for each code present. For example, codes ["E_8_2",
     * "E_8_9"] with group "1" produce two cells, empty_cage and then ucmp_test.
     */
    private void initGv() throws Exception {
        List<GvEntity> entityList = new ArrayList<>();
        List<String> list = FunctionModel.selectItem3(mContext);

        if (list.contains("E_8_1")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.overload_test));
            entityList.add(entity);
        }
        if (list.contains("E_8_2")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.empty_cage));
            entityList.add(entity);
        }
        if (list.contains("E_8_3")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.buffer_test));
            entityList.add(entity);
        }
        if (list.contains("E_8_4")) {  //允许通行装置
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.allow_rigorous));
            entityList.add(entity);
        }

        String group = new SharedUser(mContext).getGroup();
        // Group "4" shows the bc test and the empty-load bc cells even when their codes are
        // absent.
        if (list.contains("E_8_5") || "4".equals(group)) {
            //调车试验
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.bc_test));
            entityList.add(entity);
        }
        if (list.contains("E_8_6") || "4".equals(group)) {
            //空载调车
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.empty_load_bc));
            entityList.add(entity);
        }

        if (list.contains("E_8_7")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.brake_alone_test));
            entityList.add(entity);
        }
        if (list.contains("E_8_8")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.over_speed_test));
            entityList.add(entity);
        }
        if (list.contains("E_8_9")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.ucmp_test));
            entityList.add(entity);
        }
        if (list.contains("E_8_10")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.safety_test));
            entityList.add(entity);
        }
        if (list.contains("E_8_11")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.seal_star));
            entityList.add(entity);
        }
        if (list.contains("E_8_12")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.brake_test));
            entityList.add(entity);
        }

        if (list.contains("E_8_13")) {  //增加超载操作试验 及新菜单
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.overload_operation_test));
            entityList.add(entity);
        }
        if (list.contains("E_8_14")) {  //安全钳联动测试
            GvEntity entity = new GvEntity();
            entity.setName("安全钳联动测试");
            entityList.add(entity);
        }
        // SCS开关确认测试 has no grid entry
        list.contains("E_8_15");
        if (list.contains("E_8_16")) {  //125%额定载重量制动试验
            GvEntity entity = new GvEntity();
            entity.setName("125%额定载重量制动试验");
            entityList.add(entity);
        }

        GvAdapter adapter = new GvAdapter(this, entityList);
        gv_show.setAdapter(adapter);
    }

    private void initData() {

    }

    /**
     * When run, it reads the device only while isStop is true. A read failure sets isStop to true
     * and reports the error as a toast.
     */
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
                LogModel.printEx("YT**Y15AllowActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };
    /**
     * Runs on the main looper, and is the only place where worker and callback results touch views
     * or show dialogs.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() are dropped, so no view update or dialog is
            // attempted on a closing activity.
            if (isFinishing()) return;

            try {
                switch (msg.what) {
                    case 1:
                        // what=1 carries a status string, such as a switch reading from the
                        // worker.
                        tv_info.setText("" + msg.obj.toString());
                        break;
                    case 9:
                        DialogUtils.showDialog(mContext, LogModel.getMsg(msg));
                        break;
                    case 11:
                        // Only the negative button does anything: it opens UcmpResetActivity. The
                        // positive button just closes the prompt.
                        CustomDialog.showAlertDialog(mContext, getString(R.string.ucmp_reset_confirm), getString(R.string.yes), getString(R.string.no), new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                            }

                            @Override
                            public void clickNegative() {
                                UcmpResetActivity.jump(mContext);
                            }
                        });
                        break;
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        // what=80 passes the whole Message to DialogUtils, while what=9 and
                        // what=90 first pass it through LogModel.getMsg.
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Y15AllowActivity", e);
            }
        }
    };
}
