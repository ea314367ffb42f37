/*
 * Runs a local phone-connection debug session. On creation it checks the connection and starts a
 * PreTaskController, whose callbacks update the tip text and finally hand over the switch value.
 * onFinished then loads the parameter table into the shared DebugContext, logs the connection,
 * starts fault reading and shows the parameter and fault fragments, which the two tab layouts
 * switch between. A missing table or a pre-task error is saved as a connection error log and shown
 * in a dialog that closes the activity. Back is blocked while the pre-task runs, and lifecycle
 * hooks pause, resume and stop the fault reader.
 */
package com.garrilin.mnk.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.blankj.utilcode.util.LogUtils;
import com.garrilin.mnk.constants.ConnectType;
import com.garrilin.mnk.constants.DebugErrors;
import com.garrilin.mnk.constants.TaskStep;
import com.garrilin.mnk.controller.fault.FaultCallback;
import com.garrilin.mnk.controller.fault.FaultController;
import com.garrilin.mnk.controller.fault.RecoveryCallback;
import com.garrilin.mnk.dialog.AlertDialog;
import com.garrilin.mnk.fragment.FaultFragment;
import com.garrilin.mnk.fragment.ParamGroupFragment;
import com.garrilin.mnk.model.FaultDesc;
import com.garrilin.mnk.model.database.ConnectErrorLog;
import com.garrilin.mnk.model.database.ConnectLog;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.model.event.OnFaultEvent;
import com.garrilin.mnk.model.parameter.ParameterTable;
import com.garrilin.mnk.tools.ActivityUtils;
import com.garrilin.mnk.tools.DateUtils;
import com.garrilin.mnk.tools.DebugContext;
import com.garrilin.mnk.tools.ParameterTableLoader;

import org.greenrobot.eventbus.EventBus;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

/*
 * 此类为本地连接界面
 *   主要有两个内容：
 *     第一个是解析参数，具体参数
 *     第二个是故障界面，
 * */
public class LocalDebugActivity extends DebugBaseActivity implements PreTaskController.PreTaskCallback {

    private static final String TAG = "YT**LocalDebugActivity";

    // 启动本界面
    public static void jump(Context context) {
        // No extras are passed; everything the screen needs is read from the global DebugContext.
        Intent intent = new Intent(context, LocalDebugActivity.class);
        context.startActivity(intent);
    }

    private PreTaskController taskController;         // 前置任务控制

    /**
     * Set true just before the pre-task starts and back to false in onFinished or onError;
     * onBackPressed reads it.
     */
    private boolean isPreTaskRunning = false;   // 任务是否正在执行

    /**
     * Null until loadParameterTable succeeds, so resetFault and the lifecycle hooks check it
     * first.
     */
    private FaultController faultController;          // 故障读取控制
    /**
     * Returned by start(); its elevNo, softVersion and factoryCode are read by the callbacks and
     * the log records.
     */
    private PreTaskController.PreTaskContext taskContext;
    private LinearLayout lyTips;
    private TextView txTips;
    private TextView txParam;
    private TextView txFault;
    private LinearLayout debugLay;
    /**
     * Both fragments stay null until showParameterGroup runs, and select ignores clicks until
     * then.
     */
    private FaultFragment faultFragment;
    private ParamGroupFragment paramGroupFragment;

    private View redPoint;
    private TextView tv_mfg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_deubg);
        displayActionBar(R.string.local_debug);

        // On a failed check the method returns before any view or controller is set, leaving the
        // fields null; onDestroy copes with that through its null checks.
        if (!checkConnection()) return;

        taskController = new PreTaskController(DebugContext.getGlobalContext(), this);
        lyTips = findViewById(R.id.lyTips);
        txTips = findViewById(R.id.txTips);
        txParam = findViewById(R.id.text_param);
        txFault = findViewById(R.id.text_fault);
        debugLay = findViewById(R.id.debug_lay);
        redPoint = findViewById(R.id.red_point);
        tv_mfg = findViewById(R.id.tv_mfg);
        FrameLayout layoutParam = findViewById(R.id.layout_param);
        RelativeLayout layoutFault = findViewById(R.id.layout_fault);


        layoutParam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 shows the parameter fragment and 1 the fault fragment; see select.
                select(0);
            }
        });

        layoutFault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(1);
            }
        });

        // The flag is raised before start so that a callback clearing it during start is not
        // overwritten afterwards.
        isPreTaskRunning = true;
        taskContext = taskController.start();
    }

    /*
     * 加载解析参数：根据软件版本号加载对应的参数表
     *
     * */
    private void loadParameterTable(String softwareVersion, int authLevel, byte[] switchValue) {
        // Any exception here is only logged, so the tip text stays on screen and fault reading may
        // never start.
        try {
            // 正在加载
            showTips(getString(R.string.loading_parameter_table));

            // 加载完成，将解析表的解析存储在上下文
            ParameterTable parameterTable = ParameterTableLoader.load(this,
                    softwareVersion, authLevel, switchValue);
            // A null table ends the session through debugError, whose dialog finishes the
            // activity, and nothing is stored in the context.
            if (parameterTable == null) {
                debugError(DebugErrors.NoParameterTable, softwareVersion);
                return;
            }

            // The table and elevator number must be stored before faultWatch, which builds its
            // controller from these same context fields.
            DebugContext.getGlobalContext().parameterTable = parameterTable;
            DebugContext.getGlobalContext().elevNo = taskContext.elevNo;
            // 记录连接日志
            debugStarted();
            //开始读取故障
            faultWatch();
            showParameterGroup();

            //设置mfg
            String temp = taskContext.elevNo;
            // The label becomes the mfg string, a full-width colon and the number; a null or empty
            // number leaves the layout's default text.
            if (temp != null && !temp.isEmpty()) {
                tv_mfg.setText(getString(R.string.mfg) + "：" + temp);
            }

        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /*
     *  显示参数组界面与故障界面
     * */
    private void showParameterGroup() {
        try {
            lyTips.setVisibility(View.GONE);
            LogUtils.d("开始展示组列表");
            debugLay.setVisibility(View.VISIBLE);
            faultFragment = FaultFragment.getInstance();
            paramGroupFragment = ParamGroupFragment.getInstance();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Both fragments go into the same container in one transaction; select(0) then hides
            // the fault fragment, so the parameter list shows first.
            transaction.add(R.id.debug_frame, faultFragment);
            transaction.add(R.id.debug_frame, paramGroupFragment);
            transaction.commit();

            select(0);
        } catch (Exception e){
            LogModel.printEx(TAG, e);
        }
    }

    // 根据获取到的TYPE返回不同的界面展示
    private void select(int type) {
        try {
            // Before showParameterGroup has run, tab clicks do nothing.
            if (faultFragment == null || paramGroupFragment == null) {
                return;
            }

            // The enabled state marks the active tab: type 0 enables the parameter label, and any
            // other value enables the fault label.
            if (type == 0) {
                txParam.setEnabled(true);
                txFault.setEnabled(false);
            } else {
                txParam.setEnabled(false);
                txFault.setEnabled(true);
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Values other than 0 and 1 add no operation, so the committed transaction leaves the
            // fragments as they were.
            switch (type) {
                case 0: //参数界面参数显示
                    transaction.hide(faultFragment);
                    transaction.show(paramGroupFragment);
                    break;
                case 1: // 故障信息
                    transaction.hide(paramGroupFragment);
                    transaction.show(faultFragment);
                    break;
            }
            transaction.commit();
        }catch (Exception e){
            LogModel.printEx(TAG, e);
        }
    }

    private void showTips(String tips) {
        txTips.setText(tips);
    }

    private void faultWatch() {
        DebugContext debugContext = DebugContext.getGlobalContext();
        // The reader gets the connection, database, user and elevator number stored by
        // loadParameterTable.
        faultController = new FaultController(debugContext.connection,
                debugContext.databaseModel, debugContext.user, debugContext.elevNo);
        faultController.startFaultRead(new FaultCallback() {
            @Override
            public void onFault(FaultDesc fault) {
                LogUtils.d("fault desc: " + fault);

                // Every result, including null for no fault, is broadcast on the default EventBus
                // before the red point is updated, so subscribers can receive an event carrying
                // null.
                EventBus.getDefault().post(new OnFaultEvent(fault));

                if (fault == null)
                    onNoneFault();
                else
                    onGotFault(fault);
            }

            @Override
            public void onError(String error) {
                // Read errors are only logged; the red point keeps its last state.
                LogUtils.e("read fault error: " + error);
            }
        });
    }

    private void onNoneFault() {
        // Posting through the view runs the change on the UI thread, which matters when the fault
        // callback arrives on another thread.
        txFault.post(new Runnable() {
            @Override
            public void run() {
                redPoint.setVisibility(View.GONE);
            }
        });
    }

    private void onGotFault(FaultDesc fault) { // 有故障时显示红点，不展示具体的故障细节
        txFault.post(new Runnable() {
            @Override
            public void run() {
                redPoint.setVisibility(View.VISIBLE);
            }
        });
    }

    public void resetFault(RecoveryCallback recoveryCallback) {
        // Before fault reading has started there is nothing to recover, and the callback is never
        // invoked.
        if (faultController == null) return;
        faultController.recovery(recoveryCallback);
    }

    private void debugError(final DebugErrors errors, final String detail) {
        // 显示和保存连接错误信息
        User user = DebugContext.getGlobalContext().user;
        // The record stores the current time twice, the phone connection type, the error code, and
        // the message joined to the detail, e.g. message M and detail D give "M, detail: D".
        ConnectErrorLog log = new ConnectErrorLog(user.getUser(),
                taskContext.elevNo,
                DateUtils.current(),
                ConnectType.PhoneConnect.getType(),
                errors.getErrorCode(),
                errors.getMessage() + ", detail: " + detail,
                DateUtils.current());
        DebugContext.getGlobalContext().databaseModel.insertConnectErrLog(log);

        // 显示错误提示
        ActivityUtils.showDialog(new ActivityUtils.DialogBuilder() {
            @Override
            public Dialog build(Context context) {
                AlertDialog dialog = new AlertDialog(context);
                // The dialog shows "M(D)" for message M and detail D; confirming finishes the
                // activity, so every pre-task or table error ends the session.
                dialog.setMessage(getString(R.string.notice), errors.getMessage() + "(" + detail + ")");
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                return dialog;
            }
        });
    }

    private void debugStarted() {
        User user = DebugContext.getGlobalContext().user;
        // Called only after the parameter table is in place, so a session is logged as started
        // only once parsing can begin.
        ConnectLog log = new ConnectLog(user.getUser(),
                taskContext.elevNo,
                DateUtils.current(),  //记录当前时间
                ConnectType.PhoneConnect.getType(),
                DateUtils.current()); // 最后同步
        DebugContext.getGlobalContext().databaseModel.insertConnectLog(log);
    }

    @Override
    public void onBackPressed() {
        // While the pre-task runs, back only shows a wait toast.
        if (isPreTaskRunning) {
            Toast.makeText(this, R.string.run_predecessor_task_and_wait, Toast.LENGTH_SHORT).show();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onFinished(PreTaskController.PreTaskContext context) {
        // The software version comes from the context returned by start, and the switch value from
        // the one passed here; the flag is cleared after loading returns, whether it succeeded or
        // not.
        loadParameterTable(taskContext.softVersion,
                DebugContext.getGlobalContext().user.getAuthLevel(),
                context.switchValue);
        isPreTaskRunning = false;
        LogUtils.d("基本信息", taskContext.elevNo, taskContext.softVersion, taskContext.factoryCode);
    }

    @Override
    public void onError(DebugErrors errors, String detail) {
        // The error dialog will finish the activity; clearing the flag lets back work while it is
        // shown.
        debugError(errors, detail);
        isPreTaskRunning = false;
        LogUtils.d("基本信息", taskContext.elevNo, taskContext.softVersion, taskContext.factoryCode);
    }

    @Override
    public void onStep(TaskStep step) {
        LogModel.i(TAG, "step," + getString(step.stringRes()) + "," + step.name());
        LogUtils.d("start step: " + step.name());
        // Each step's string replaces the tip text, showing progress until showParameterGroup
        // hides the tips.
        showTips(getString(step.stringRes()));
    }

    @Override
    public void onLog(String log) {
        // Pre-task logs appear as long toasts prefixed with "log,".
        ToastUtils.showLong(this, "log," + log);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Fault reading is paused while the activity is in the background and resumed on return;
        // both are skipped until loading succeeds.
        if (faultController != null)
            faultController.resumeRead();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (faultController != null)
            faultController.pauseRead();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Either controller may be null if onCreate returned early or loading failed.
        if (faultController != null) {
            faultController.stopFaultRead();
        }

        if (taskController != null) {
            taskController.release();
        }
    }
}
