/*
 * Drives one read-and-save pass against a Y15 controller from a fragment hosted by ReadActivity.
 * Creating the view starts a worker HandlerThread and queues message 1, which runs readY15 on that
 * thread. readY15 reads the controller's serial and checks it against the one passed in the
 * arguments. It then runs either disposeY15 (time and key refresh, MtrY15, saveY15, remedy and
 * task checks, stepEnd) or, when a plan read gets 2 from ReadModel.checkCount, disposeY152 and
 * checkTask2. The worker reaches the UI only by posting numbered messages to the main-thread
 * handler and through the FCallBack overlay, and TaskActivity results re-enter the worker as
 * message 50.
 */
package zaltafen.yt.ytoffline.read;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.fenvoto.mpua.Y15MainModel;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.RemedyRuleActivity;
import com.fenvoto.mpua.models.RemedyModel;
import com.fenvoto.mpua.models.Y10Deal;
import com.fenvoto.mpua.models.Y15DataModel;
import com.fenvoto.mpua.models.Y15FaultModel;
import com.fenvoto.mpua.models.Y15RW;
import com.fenvoto.mpua.units.DialogFCallBack;
import com.fenvoto.task.TaskActivity;
import com.fenvoto.task.TaskEntity;
import com.fenvoto.task.TaskModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.authkey.KeyModel;
import zaltafen.yt.fdt.MotCheckActivity;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.HintException;
import zaltafen.yt.model.IdModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.model.VersionModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.CountAdapter;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytapis.AuthAPI;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTInstance;
import zaltafen.yt.ytcallback.ProgressCallBack;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytloc.GPSLocation;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytpda.MTDBSave;
import zaltafen.yt.ytpda.YTFunction;

/**
 * The view must be inflated inside a ReadActivity, because initView casts the host to it and takes
 * the read button from the host's layout.
 */
public class Read15Fragment extends Fragment {

    private static final String TAG = "YT**Read15Fragment";

    /**
     * Show the run time and run count that getRunY15 reads and saveY15 then replaces with the
     * stored values; message 21 writes them.
     */
    private TextView tv_runt, tv_runc;

    private TextView tv_hint;

    /**
     * Operator name from SharedUser, stored as the empl column of the height and gtime rows
     * written by saveY15.
     */
    String user ;


    private Bundle getBundle;

    private Button bt_read;

    private ListView lv_tcd;
    /**
     * Rows returned by Y15FaultModel.getCountY15 in saveY15; message 21 binds them to lv_tcd only
     * when the list is non-null and non-empty.
     */
    List list;

    /**
     * Group code from SharedUser; MtrY15 treats groups "11" and "12" like a plan read, and saveY15
     * passes it to YTModel.getMark and the fault count.
     */
    private String olmGroup;

    //子线程
    private HandlerThread handlerThread;
    /**
     * Handler on handlerThread's looper; every controller and database step runs here so the main
     * thread stays free for the UI messages.
     */
    private Handler childHandler;
    /**
     * Filled by Y15Model.getU8 in disposeY15 and read by MtrY15 for the "name" and "rule" entries,
     * so getU8 has to run before MtrY15.
     */
    private Bundle mapH8;


    /**
     * On RESULT_OK, hands control back to the worker with message 2, which runs stepEnd to clear
     * faults and show the finished dialog.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i(TAG, "launcher");

                        // stepEnd talks to the controller and sleeps, so it is queued on the
                        // worker rather than run inside this main-thread callback.
                        childHandler.sendMessage(childHandler.obtainMessage(2));
                    }
                }
            });

    /**
     * Receives the result of the TaskActivity started by message 501; on RESULT_OK, message 50
     * makes the worker run checkTask1 again, so the task screen reopens until no pending task
     * remains.
     */
    private final ActivityResultLauncher launcherTask1 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    LogModel.i(TAG, "launcher task1," + result.getResultCode());

                    if (result.getResultCode() == Activity.RESULT_OK) {
                        childHandler.sendMessage(childHandler.obtainMessage(50));
                    }
                }
            });

    /**
     * Argument copied into the params bundle that readY15 passes to ReadModel.checkCount on plan
     * reads.
     */
    private String kind;
    /**
     * mfg_no is the serial read from the controller and used by every later step; get_mfg_no is
     * the expected serial from the arguments and must equal it.
     */
    String mfg_no, due_date, plan_no ,get_mfg_no;
    /**
     * True when the arguments mark this as a plan read; it selects the plan branch in readY15 and
     * allows the 45-day fallback in MtrY15.
     */
    private boolean isPlan;
    /**
     * Set when message 1 consumes one count from the shared YTInstance counter; only then does
     * message 88 show step names on screen.
     */
    private boolean isSurvey;


    /**
     * Written on the worker thread and read by the main handler in message 21, which is only sent
     * after saveY15 has set both values.
     */
    private String runNumber,runt;
    /**
     * Progress overlay and its text; FCallBack.initDialog finds both in the fragment view, and
     * every later change to them is posted to the main thread.
     */
    private View fl;
    private TextView tv_msg;

    /**
     * PCB number read in checkTask1 or checkTask2 and passed to TaskModel.checkTask and to
     * TaskActivity in messages 501 and 502.
     */
    private String pcb;
    /**
     * Result of checkRemedy on the full path, forced false on the plan path; it feeds the task
     * filter and the TaskActivity bundle.
     */
    private boolean isRemedy;
    /**
     * "isUp" flag from VersionModel.checkUp15; it filters tasks and, in checkTask2, picks the "0"
     * or "1" status given to TaskModel.updateTask.
     */
    private boolean isUp;
    /**
     * Re-entry guard: readY15 sets it before touching the controller, and messages 13 and 20 clear
     * it on the main thread, so a second message 1 during a pass returns at once.
     */
    private boolean is_on;
    /**
     * Prefix for overlay messages; each step appends a stage marker such as "10" or "45", and the
     * prefix ends in " - " on the full path and " -- " on the two-step plan path.
     */
    private String showInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout must exist before initData, because message 1 queued there can reach the
        // worker and post UI messages straight away.
        View view = inflater.inflate(R.layout.fragment_read_15, container, false);
        initView(view);
        initData();

        return view;
    }

    private void initView(View view) {
        Context context = getActivity();

        tv_runt = view.findViewById(R.id.tv_runt);
        tv_runc = view.findViewById(R.id.tv_runc);


        lv_tcd = view.findViewById(R.id.lv_tcd);
        tv_hint = view.findViewById(R.id.tv_hint);
        // The read button lives in the host activity's layout, not in this fragment's view, so it
        // is looked up through the activity.
        ReadActivity activity = (ReadActivity) getActivity();

        assert activity != null;
        bt_read = activity.findViewById(R.id.bt_read);
        // Binds the overlay views now so that the show and dismiss calls posted from the worker
        // find them.
        FCallBack.initDialog(view);
    }


    private void initData() {

        // The worker thread and childHandler must exist before message 1 is sent at the end of
        // this method.
        initThread();


        // Missing arguments leave get_mfg_no null; readY15 still calls equals on it.
        getBundle = getArguments();
        if (getBundle != null) {
            get_mfg_no = getBundle.getString("mfg_no");
            isPlan = getBundle.getBoolean("is_plan");
            due_date = getBundle.getString("due_date");
            plan_no = getBundle.getString("plan_no");
            isPlan = getBundle.getBoolean("is_plan");
            kind= getBundle.getString("kind");
            LogModel.i(TAG, "bundle:" + getBundle.toString());

        }

        Context context = getActivity();
        assert context != null;
        SharedUser sUser = new SharedUser(context);

        // Group and user come from the stored login, read once per view creation.
        olmGroup = sUser.getGroup();
        user = sUser.getUser();


        // Starts the read pass on the worker; the same message is sent again after a plan is
        // deleted in message 111.
        childHandler.sendMessage(childHandler.obtainMessage(1));

    }


    private void initThread() {

        // Each view creation starts a new thread, and onDestroy quits it.
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages that arrive after the host activity is gone or finishing are dropped
                // without running any step.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return false;
                }
                try {
                    // The codes mean: 1 runs a full read, 2 runs only stepEnd after the launcher
                    // result, 50 re-checks tasks after TaskActivity returns OK.
                    switch (msg.what) {
                        case 2:

                            stepEnd(getActivity());
                            break;

                        case 50:
                            checkTask1();
                            break;

                        case 1:
                            try {
                                // Shared counter in YTInstance: a positive value is decremented by
                                // one and turns on isSurvey for this pass, so each counted request
                                // makes exactly one pass verbose.
                                int count = YTInstance.getInstance().atomicInteger.get();
                                if (count > 0) {
                                    isSurvey = true;
                                    YTInstance.getInstance().atomicInteger.decrementAndGet();
                                } else {
                                    isSurvey = false;
                                }
                            } catch (Exception e) {
                                LogModel.printEx(TAG, e);
                            }

                            // Counter failures are only logged, so the read always goes ahead,
                            // with isSurvey left as last set.
                            readY15();
                            break;

                        default:
                            break;
                    }

                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    // Failures from stepEnd or checkTask1 are shown as a hint and toast by message
                    // 90; failures inside readY15 are handled there first.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });

    }


    /**
     * 销毁时退出子线程
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops queued worker messages, so a read that has not started yet
        // never runs after the fragment is destroyed.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }


    private final int page = 15;
    /**
     * Message code for the remedy-rule screen, sent by disposeY15 when Y15MainModel.checkRule is
     * true; code 35 opens the same screen.
     */
    private final int h34 = 34;
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // A detached fragment has no context, so the message is dropped.
            if (getActivity() == null) {
                return;
            }
            Context context = getActivity();
            try {

                switch (msg.what) {
                    // Shows the text, then opens MotCheckActivity for the current serial; a launch
                    // failure is shown through message 90.
                    case 6:
                        ToastUtils.showLong(context, LogModel.getMsg(msg));
                        try {
                            Intent intentFDT = new Intent(context, MotCheckActivity.class);
                            intentFDT.putExtra("mfg", mfg_no);
                            startActivity(intentFDT);
                        } catch (Exception e) {
                            LogModel.printEx(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        }
                        break;
                    // Code 11 disables the read button while a pass or the final alert is running;
                    // code 13 re-enables it, clears is_on and hides the overlay.
                    case 11:
                        bt_read.setEnabled(false);
                        StyleUtils.changeButton(bt_read, 10);
                        break;

                    case 13:
                        is_on = false;
                        FCallBack.dismissDialog();
                        bt_read.setEnabled(true);
                        StyleUtils.changeButton(bt_read, 11);
                        break;



                    // Code 35 and code h34 (34) both open RemedyRuleActivity.
                    case 35:
                        RemedyRuleActivity.jump(context);
                        break;

                    // Disables the read button, then shows a confirm-only alert whose confirm
                    // closes the host activity; the plan path sends this after saving the plan.
                    case 22:
                        handler.sendMessage(handler.obtainMessage(11));
                        CustomDialog.showAlertDialog(context,LogModel.getMsg(msg),
                                getString(R.string.confirm),null,new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        getActivity().finish();                                    }

                                    @Override
                                    public void clickNegative() {

                                    }
                                });
                        break;

                    // Dialog with the message text, used for HintException messages and for errors
                    // formatted by disposeError.
                    case 80:
                        DialogUtils.showDialog(context, msg);
                        break;

                    // Clears the hint and shows runt and runNumber as set by saveY15; the fault
                    // list is bound only when it has rows.
                    case 21:
                        tv_hint.setText("");
                        tv_runt.setText(getString(R.string.run_t) + " : " + runt);
                        tv_runc.setText(getString(R.string.run_c) + " : " + runNumber);
                        // An empty list leaves any adapter from an earlier pass in place.
                        if (list != null && list.size() != 0) {
                            CountAdapter adapter = new CountAdapter(context, list);
                            lv_tcd.setAdapter(adapter);
                        }
                        break;

                    // Success end of the full path, sent last by stepEnd.
                    case 20:
                        is_on = false;
                        FCallBack.dismissDialog();
                        DialogUtils.showDialog(context, getString(R.string.data_save_ok));
                        break;

                    // Puts the text in the hint line and also toasts it, so it stays visible after
                    // the toast is gone.
                    case 90:
                        String info = LogModel.getMsg(msg);
                        tv_hint.setText(info);
                        ToastUtils.showLong(context, info);
                        break;


                    case 91:
                        ToastUtils.showShort(context, LogModel.getMsg(msg));
                        break;

                    // Code h34 is the constant 34 and shares the action of code 35.
                    case h34:
                        RemedyRuleActivity.jump(context);
                        break;

                    // Step names are always logged, but shown only when isSurvey is set for this
                    // pass.
                    case 88:
                        LogModel.i(TAG,LogModel.getMsg(msg));
                        if (isSurvey) {
                            String show = LogModel.getMsg(msg);
                            tv_hint.setText(show);
                            ToastUtils.showLong(context, show);
                        }
                        break;

                    // Confirm deletes the stored plan and starts a new read with message 1; back
                    // closes the host activity.
                    case 111:
                        CustomDialog.showAlertDialog(context, msg.obj.toString(),
                                getString(R.string.confirm), getString(R.string.back), new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        try {
                                            // The delete runs on the main thread here, and only
                                            // the read that follows is queued on the worker.
                                            PlanModel.deletePlan(context);
                                            childHandler.sendMessage(childHandler.obtainMessage(1));
                                        } catch (Exception e) {
                                            handler.sendMessage(handler.obtainMessage(60, e.toString()));
                                        }
                                    }

                                    @Override
                                    public void clickNegative() {
                                        getActivity().finish();
                                    }
                                });
                        break;


                    // Launched through launcherTask1 so that an OK result sends message 50; code
                    // 502 builds the same bundle but starts TaskActivity without waiting for a
                    // result.
                    case 501:
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("mfg", mfg_no);
                        bundle1.putBoolean("up",isUp);
                        bundle1.putBoolean("remedy",isRemedy);
                        bundle1.putString("pcb",pcb);
                        LogModel.i(TAG, "bundle," + bundle1);

                        Intent intent = new Intent(getActivity(), TaskActivity.class);
                        intent.putExtra("task", bundle1);
                        // The extras are nested under "task": serial, update flag, remedy flag and
                        // PCB number.
                        launcherTask1.launch(intent);
                        break;

                    case 502:
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("mfg", mfg_no);
                        bundle2.putBoolean("up",isUp);
                        bundle2.putBoolean("remedy",isRemedy);
                        bundle2.putString("pcb",pcb);
                        LogModel.i(TAG, "bundle," + bundle2);

                        Intent intent2 = new Intent(getActivity(), TaskActivity.class);
                        intent2.putExtra("task", bundle2);
                        // No result comes back on this plan path, so the plan save in checkTask2
                        // does not run in this pass.
                        startActivity(intent2);
                        break;

                    default:
                        break;

                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }

        }
    };


    /**
     * Progress overlay used from the worker thread; every method except initDialog posts to the
     * main handler, so worker code may call them directly.
     */
    private final DialogFCallBack FCallBack = new DialogFCallBack() {
        @Override
        public void initDialog(View convertView) {
            try {
                // Called once from initView with the fragment's root view; a failed lookup is only
                // logged, and later calls then fail quietly inside their own try blocks.
                fl = convertView.findViewById(R.id.fl);
                tv_msg = convertView.findViewById(R.id.tv_msg);
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }

        @Override
        public void showDialog() {
            // Posting keeps view changes on the main thread, and the posted runnables run in the
            // same order as the calls.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogModel.i(TAG, "showDialog");
                    try {
                        fl.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                    }
                }
            });
        }

        @Override
        public void showMessage(final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        LogModel.i(TAG, "message:" + message);
                        // Null or empty text leaves the previous message on screen.
                        if (message != null && !message.isEmpty()) {
                            tv_msg.setText(message);
                        }
                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                    }
                }
            });
        }

        @Override
        public void dismissDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogModel.i(TAG, "dismissDialog");
                    try {
                        // Clears the text as well as hiding the overlay, so the next pass does not
                        // briefly show the old stage.
                        tv_msg.setText("");
                        fl.setVisibility(View.GONE);

                    } catch (Exception e) {
                        LogModel.printEx(TAG, e);
                    }
                }
            });
        }
    };


    /**
     * Runs the whole read on the worker; whatever happens, the finally block sends message 13 so
     * the button is re-enabled, is_on is cleared and the overlay is hidden.
     */
    private void readY15() {
        try {
            // A second message 1 while a pass is running is ignored, which keeps two passes from
            // talking to the controller at the same time.
            if (is_on) {
                return;
            }

            Context mContext = getActivity();

            // Message 11 is posted before is_on is set and before any controller access, so the
            // button is disabled for the whole pass.
            handler.sendMessage(handler.obtainMessage(11));
            is_on = true;

            FCallBack.showDialog();
            FCallBack.showMessage(getString(R.string.please_wait));
            Thread.sleep(10);
            // The controller content is initialised before the serial read below, with 10 ms
            // pauses on each side.
            Y15RW.initContent(false);
            Thread.sleep(10);
            // The serial read here becomes mfg_no for every later step and is also stored as the
            // base serial in MyApplication.
            mfg_no = Y15Model.getNumY15();
            MyApplication.getInstance().setMfgBase(mfg_no);

            //检查 mfg_pla get_mfg 的一致性
            if (!get_mfg_no.equals(mfg_no)) {
                // A serial that differs from the expected one stops the pass before anything is
                // written; the exception reaches disposeError and ends in a dialog.
                throw new Exception(getString(R.string.mfg_error));
            }
            LogModel.i(TAG, "0011");
            GPSLocation gpsLocation = new GPSLocation(mContext, mfg_no, handler);
            LogModel.i(TAG, "0012");

            // Step names sent as message 88 appear only when isSurvey is set.
            handler.sendMessage(handler.obtainMessage(88, "correct time"));

            // A failed time correction is shown as a short toast and the read continues.
            try {
                Y15Model.correctTime(mContext, mfg_no);
            } catch (Exception e) {
                handler.sendMessage(handler.obtainMessage(91, e.toString()));
            }

            handler.sendMessage(handler.obtainMessage(88, "mfg"));

            // A non-plan read always takes the full path.
            if (!isPlan) {
                showInfo = getString(R.string.connect1) + " - ";

                disposeY15();

            } else {
                String mpu_time;
                try {
                    // Builds a "yyyy-MM-dd HH:mm:ss" string from the data after the first six
                    // characters: two-digit year after "20", then month and day, skipping two
                    // characters, then hour, minute and second.
                    String time_mpu = Y15RW.readAddr(0x407132L, 8);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    mpu_time = "20" + time_mpu.substring(6, 8) + "-" + time_mpu.substring(8, 10)
                            + "-" + time_mpu.substring(10, 12) + " " + time_mpu.substring(14, 16)
                            + ":" + time_mpu.substring(16, 18) + ":" + time_mpu.substring(18, 20);
                    // Parsing only validates the built string; on any failure, including a short
                    // reply, mpu_time becomes an empty string and the plan check still runs.
                    sdf.parse(mpu_time);


                } catch (Exception e) {
                    mpu_time = "";
                    LogModel.printEx(TAG, e);
                }

                Bundle params = new Bundle();
                params.putString("mfg_no", mfg_no);
                params.putString("due_date", due_date);
                params.putString("type", "Y15");
                params.putString("kind", kind);
                params.putString("mpu_time", mpu_time);

                // ReadModel.checkCount picks the path: 1 runs the full path, 2 runs the plan path
                // with the same params, and any other value ends the pass with only the finally
                // message.
                int count = ReadModel.checkCount(mContext, params, handler);
                LogModel.i(TAG, "count:" + count);
                switch (count) {
                    case 1:

                        LogCollect.collect(getActivity(), "0023", mfg_no, "1" + "," + TimeModel.getCurrentTime(20));
                        showInfo = getString(R.string.connect1) + " - ";

                        disposeY15();
                        break;

                    // Each choice is logged with event "0023", the serial, and the chosen count
                    // with the current time.
                    case 2:
                        LogCollect.collect(getActivity(), "0023", mfg_no, "2" + "," + TimeModel.getCurrentTime(20));
                        showInfo = getString(R.string.connect1) + " -- ";

                        disposeY152(params);
                        break;

                    default:
                        break;
                }
            }

        } catch (HintException e) {
            // A HintException carries a message written for the user, so it is shown as-is in a
            // dialog.
            LogModel.printEx(TAG, e);

            handler.sendMessage(handler.obtainMessage(80, e.getMessage()));
        } catch (Exception e) {
            // Other failures go through disposeError, which adds a stack summary for SQLite
            // errors.
            LogModel.printEx(TAG, e);
            LogModel.d(TAG, "51" + e.toString());
            disposeError(e);
        } finally {
            handler.sendMessage(handler.obtainMessage(13));
        }

    }


    /**
     * Full path after the serial check: auth control, time, H8 version, key refresh, survey,
     * MtrY15, version save, then either the remedy-rule screen or saveY15 followed by the remedy
     * and task checks.
     */
    private synchronized void disposeY15() throws Exception {

        FCallBack.showMessage(showInfo + "10");

        Context mContext = getActivity();
        MyApplication.getInstance().setMfg_no(mfg_no);
        MyApplication.getInstance().setMfgBase(mfg_no);
        // FunctionModel.selectMfgInfo returns a bundle with "tag", shown in the hint, and "auth";
        // when "auth" is false, IdModel.disposeControl runs for this serial.
        Bundle bundle = FunctionModel.selectMfgInfo(mContext);
        String tag = bundle.getString("tag");


        handler.sendMessage(handler.obtainMessage(90, "tag:" + tag));
        boolean isAuth = bundle.getBoolean("auth");

        if (!isAuth) {
            Bundle b = new Bundle();
            b.putString("mfg", mfg_no);
            IdModel.disposeControl(mContext, b);
        }

        YTModel.getTime(mContext, mfg_no, "Y15,B");


        FCallBack.showMessage(showInfo + "15");

        // Stores the version bundle both for MtrY15 and in Y15INFO.H8Ver before Y15INFO.SetAll.
        mapH8 = Y15Model.getU8(false);
        Y15INFO.H8Ver=mapH8;

        Y15INFO.SetAll();

        handler.sendMessage(handler.obtainMessage(88, "refresh"));
        // Any reply other than "OK" stops the pass with a HintException that includes the reply,
        // so nothing after this point runs.
        String ret = KeyModel.refreshY15(mContext);
        if (!"OK".equals(ret)) {
            throw new HintException(getString(R.string.retry_later1) + "YT**（K011）\n" + ret);
        }


        AuthAPI.getY15Code(mContext, mfg_no);

        FCallBack.showMessage(showInfo + "20");
        Thread.sleep(100);

        handler.sendMessage(handler.obtainMessage(88, "survey param"));
        // Survey failures are shown with a "-151" suffix and do not stop the pass.
        try {
            Y15DataModel.surveyY15(mContext, mfg_no);
            Y15DataModel.surveyInv(mContext, mfg_no);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString() + "-151"));
        }


        handler.sendMessage(handler.obtainMessage(88, "mtr"));
        Thread.sleep(100);
        // The controller date is written before the version and run data are saved.
        MtrY15(mContext);


        FCallBack.showMessage(showInfo + "40");
        handler.sendMessage(handler.obtainMessage(88, "version"));

        Bundle exist_ver = Y15Model.saveVersion(mContext, mfg_no);
        exist_ver.putString("mfg", mfg_no);

        // When the rule check is true, only the remedy-rule screen opens: saveY15 and the task
        // checks are skipped, and the finally block in readY15 ends the pass.
        if (Y15MainModel.checkRule(exist_ver)) {

            handler.sendMessage(handler.obtainMessage(h34));
        } else {

            // saveY15 sets list, runt and runNumber, so message 21 must be sent after it.
            saveY15(mContext);

            handler.sendMessage(handler.obtainMessage(21,"显示资料"));
            // The result is kept in isRemedy because checkTask1 runs again later from message 50
            // without recomputing it.
            isRemedy = checkRemedy();
            checkTask1();
        }
    }

    /**
     * Finds pending tasks for this serial and PCB number, filtered by the update and remedy flags;
     * any match opens TaskActivity (message 501), otherwise stepEnd ends the pass.
     */
    private void checkTask1() throws Exception {
        LogModel.i(TAG,"checkTask1");

        FCallBack.showMessage(showInfo + "80");
        // The PCB number is read here and kept in pcb for message 501.
        pcb = Y15Model.getPcbNo();
        Context mContext = getActivity();
        Bundle bundle = VersionModel.checkUp15(mContext, mfg_no);
        isUp = bundle.getBoolean("isUp", false);
        // First call gets the tasks for the serial and PCB number; second call filters that list
        // with the "isUp" and "isRemedy" flags in b.
        List<TaskEntity> mList = TaskModel.checkTask(getActivity(), mfg_no, pcb);
        Bundle b =new Bundle();
        b.putBoolean("isUp", isUp);
        b.putBoolean("isRemedy", isRemedy);
        List<TaskEntity> taskEntityList= TaskModel.checkTask(mList,b);
        LogModel.i(TAG, "taskEntityList,"+taskEntityList.size());
        // When this runs from readY15, message 13 follows in readY15's finally block, so the
        // button is re-enabled while TaskActivity is open.
        if (!taskEntityList.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(501));
        } else {

            stepEnd(getActivity());
        }
    }


    /**
     * Plan path: PlanModel.checkDJ must pass before any task check or save; on failure the user
     * sees a dialog and the method returns without throwing.
     */
    private synchronized void disposeY152(Bundle params) throws Exception {

        FCallBack.showMessage(showInfo + "12");

        Context mContext = getActivity();
        try {
            PlanModel.checkDJ(mContext, getBundle);
        } catch (Exception e) {

            // Messages 13 and 80 are sent here directly because the exception is not rethrown to
            // readY15; readY15 still sends its own 13 afterwards.
            handler.sendMessage(handler.obtainMessage(13));
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
            return;
        }

        // The remedy check is not run on this path, so TaskActivity receives remedy false.
        isRemedy=false;
        checkTask2(params);
    }


    /**
     * Updates the "A1" task status from the update flag, then counts tasks whose progress is not
     * "1"; any such task opens TaskActivity, otherwise base data and the plan are saved and the
     * final alert is shown.
     */
    private void checkTask2(Bundle params) throws Exception {
        LogModel.i(TAG,"checkTask2");
        Context mContext = getActivity();
        boolean isTask = false;
        FCallBack.showMessage(showInfo + "52");
        pcb = Y15Model.getPcbNo();
        Bundle bundle = VersionModel.checkUp15(mContext, mfg_no);
        isUp = bundle.getBoolean("isUp", false);
        // isUp true gives status "0", false gives "1".
        TaskModel.updateTask(mContext,mfg_no,isUp?"0":"1","A1");
        List<TaskEntity> mList = TaskModel.checkTask(getActivity(), mfg_no, pcb);

        List<TaskEntity> finishList = new ArrayList<>();
        if (!mList.isEmpty()) {
            for (int i=0;i<mList.size();i++) {
                TaskEntity mEntity = mList.get(i);
                mEntity.getCode();
                mEntity.getName();
                String progress = mEntity.getProgress();
                mEntity.getData();
                // Only progress exactly "1" counts as done; a null progress is counted as not
                // done.
                if (!"1".equals(progress)) {
                    finishList.add(mEntity);
                }
            }
            // isTask only says the task list was non-empty and is used for the log line alone.
            isTask = true;
        }
        LogModel.i(TAG, "checkTask," + isTask);

        if (!finishList.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(502));
        } else {
            try {
                // A failed base save is shown through message 90, but the plan is still saved and
                // the final alert still appears.
                ReadModel.saveBase(mContext, params, new ProgressCallBack() {
                    @Override
                    public void onProgress(int tag, int percent) {

                    }
                });

            } catch (Exception e) {
                LogModel.printEx(TAG, e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
            FCallBack.showMessage(showInfo + "92");
            PlanModel.savePlan(getActivity(), getBundle);

            // Sends the final alert, whose confirm closes the host activity.
            handler.sendMessage(handler.obtainMessage(22, "保养作业已完成"));
        }

    }


    /**
     * Asks RemedyModel for "remedy_content" for this serial, shows the count in the hint and logs
     * event "0015" with "1" or "0" followed by "remedy" and the count.
     */
    private boolean checkRemedy() {
        Context mContext = getActivity();
        Bundle bundle = RemedyModel.checkRemedy(mContext, mfg_no, "remedy_content");
        boolean isRemedy = bundle.getBoolean("isRemedy");
        int count = bundle.getInt("count");
        handler.sendMessage(handler.obtainMessage(90, "remedy" + count));
        FCallBack.showMessage(showInfo + "75");
        if (isRemedy) {
            LogCollect.collect(mContext, "0015", mfg_no, "1" + " " + "remedy" + count);
        } else {
            LogCollect.collect(mContext, "0015", mfg_no, "0" + " " + "remedy" + count);

        }
        return isRemedy;
    }


    /**
     * End of the full path: clears faults and records, waits, then shows the saved dialog through
     * message 20, which also clears is_on and hides the overlay.
     */
    private void stepEnd(Context mContext) throws Exception {
        FCallBack.showMessage(showInfo + "85");

        Y15FaultModel.clearFault();
        Y15FaultModel.clearRecord();

        // Type 15 waits 100 ms; any other type waits 7000 ms before the pass is reported finished.
        int type = Y15Model.getType(mContext);
        if (15 == type) {
            Thread.sleep(100);
        } else {
            Thread.sleep(7000);
        }

        handler.sendMessage(handler.obtainMessage(88, "0K"));
        FCallBack.showMessage(showInfo + "95");
        handler.sendMessage(handler.obtainMessage(20, "ok"));
    }


    /**
     * 根据 mtr 截止日期写入主板下次时间，并记录当前时间
     */
    private void MtrY15(Context mContext) throws Exception {

        // Works out the next date to write to the board (the Chinese comment above calls it the
        // next time) from the latest mtr deadline and the board's own date, writes it, reads it
        // back and logs the result as event "0008".
        String mtr = null;
        Date data_now;
        boolean isOk = false;
        SimpleDateFormat sdf6 = new SimpleDateFormat("yyMMdd");
        // The board date is taken from characters 6 to 12 of this reply as yyMMdd, and characters
        // 12 to 22 are kept unchanged in the value written back.
        String BData = Y15RW.readAddr(0x407132L, 8);

        try {
            // A reply that does not parse stops the pass with a HintException that asks the user
            // to correct the board time.
            data_now = sdf6.parse(BData.substring(6, 12));
        } catch (Exception e) {
            throw new HintException("主板时间异常，请矫正时间(时间格式异常)");
        }

        // mapH8 must already be set by disposeY15; a missing name leaves isOk false unless the
        // name starts with "MPB".
        String H8 = mapH8.getString("name", null);
        boolean rule = mapH8.getBoolean("rule", false);

        if (H8 != null && H8.startsWith("MPA")) {
            // The full write is allowed when the first eight characters of the name sort at or
            // after "MPASF2RE", or when "rule" is true.
            isOk = "MPASF2RE".compareTo(H8.substring(0, 8)) <= 0 || rule;
        }
        if (H8 != null && H8.startsWith("MPB")) {
            isOk = true;
        }

        String time_next = null;
        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(mContext).openLink();
        Cursor cr1 = null;
        String mtrY15 = "FFFF";
        // Sorting by deadline, descending, makes the first row the latest deadline for this
        // serial.
        String sel = "select * from mtr where mfg_no = ? order by deadline desc";
        try {

            cr1 = dnDb.rawQuery(sel, new String[]{mfg_no});
            if (cr1.moveToFirst()) {
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                String deadline = cr1.getString(cr1.getColumnIndex("deadline"));
                // Formatting and parsing today drops the time of day, so the difference below
                // counts whole days.
                Date d1 = sdf1.parse(sdf1.format(new Date()));
                Date d2 = sdf1.parse(deadline);
                assert d2 != null;
                assert d1 != null;
                long diff = d2.getTime() - d1.getTime();
                // Example: a deadline 30 days after today gives days = 30, so the board date is
                // moved 30 days forward; a past deadline gives a negative shift.
                int days = (int) (diff / (1000 * 60 * 60 * 24));
                Calendar calendar1 = Calendar.getInstance();
                assert data_now != null;
                calendar1.setTime(data_now);
                calendar1.add(Calendar.DATE, days);
                Date data_next = calendar1.getTime();

                // The written value is "FFFF", then the new yyMMdd date, then characters 12 to 22
                // of the original reply.
                time_next = mtrY15 + sdf6.format(data_next) + BData.substring(12, 22);
            } else {
                // Without an mtr row, only plan reads and groups "11" and "12" get a default of
                // the board date plus 45 days; everyone else leaves time_next null.
                if (isPlan || "11".equals(olmGroup) || "12".equals(olmGroup)) {
                    Calendar calendar1 = Calendar.getInstance();
                    assert data_now != null;
                    calendar1.setTime(data_now);
                    calendar1.add(Calendar.DATE, 45);
                    Date data_next = calendar1.getTime();

                    time_next = mtrY15 + sdf6.format(data_next) + BData.substring(12, 22);
                }
            }

        } finally {
            if (cr1 != null) {
                cr1.close();
            }
            // The database link is closed even when parsing fails, before any board write.
            MyDBHelper.getDBHelper(mContext).closeLink();
        }

        // With no date to write, nothing is written and nothing is logged.
        if (time_next == null) {
            return;
        }

        // The full write sends 10 units starting at the prefix; otherwise only the 2-unit "FFFF"
        // prefix is written.
        if (isOk) {
            Y15RW.writeAddr(0x407106L, 10, time_next);
        } else {
            Y15RW.writeAddr(0x407106L, 2, mtrY15);
        }

        // Waits a second so the read-back below sees the written value.
        Thread.sleep(1000);

        try {

            // c_time is characters 6 to 22 of a fresh read; d_time is characters 6 to 14 of a
            // 4-unit read at a second address.
            String c_time = Y15RW.readAddr(0x407132L, 8).substring(6, 22);
            String d_time = Y15RW.readAddr(0x407B10L, 4).substring(6, 14);
            if (isOk) {
                mtr = c_time + "," + d_time;

            } else {

                try {
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date data1 = sdf2.parse("20000101000000");

                    Calendar calendar1 = Calendar.getInstance();
                    assert data1 != null;
                    calendar1.setTime(data1);
                    // In the short-write case d_time is read as hex seconds from the base time
                    // parsed above and converted to whole minutes; for example "00000E10" is 3600
                    // seconds, so 60 minutes are added. Seconds below one minute are dropped.
                    int minute = (int) (Long.parseLong(d_time, 16) / 60);
                    LogModel.i(TAG, "minute," + minute);
                    calendar1.add(Calendar.MINUTE, minute);
                    Date data_next = calendar1.getTime();
                    d_time = sdf2.format(data_next);

                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                }
                // If the conversion fails, the raw hex d_time is logged instead.
                mtr = c_time + "," + d_time;
            }

            LogModel.i(TAG, "mtr," + mtr);
            // Read-back and log failures are only logged, so MtrY15 never fails after the write.
            LogCollect.collect(mContext, "0008", mfg_no, "81" + "," + mtr);

        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }


    }


    /**
     * Reads run time and run count from the controller and, when a run_bias row exists for this
     * serial, writes the counts minus the bias back and records old, new and bias values in
     * runs_up.
     */
    private void getRunY15(Context mContext) throws Exception {
        String hours_old = "0";
        String times_old = "0";
        String hours_bias = "0";
        String times_bias = "0";
        String hours_new;
        String times_new;

        String bData = Y15RW.readAddr(0x407150L, 54);
        // Run time comes from offset 6 and run count from offset 94 of the same reply, each 8
        // characters long.
        runt = Y10Deal.S2LongS(bData, 6, 8);
        runNumber = Y10Deal.S2LongS(bData, 94, 8);

        // Longer results are cut to their last eight characters, which limits them to at most 8
        // digits.
        if (runt.length() > 8) {
            runt = runt.substring(runt.length() - 8);
        }

        if (runNumber.length() > 8) {
            runNumber = runNumber.substring(runNumber.length() - 8);
        }

        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(mContext).openLink();
        Cursor cursor = null;
        // run_bias holds one pending bias per serial; the row is deleted before the write, so each
        // bias is applied in at most one pass.
        String sel = "select * from run_bias where MFG_NO =?";        //读取偏移值
        try {
            cursor = dnDb.rawQuery(sel, new String[]{mfg_no});
            LogModel.i(TAG, "cursor.getCount():" + cursor.getCount());
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    hours_bias = cursor.getString(cursor.getColumnIndex("RUN_HOURS_BIAS"));
                    times_bias = cursor.getString(cursor.getColumnIndex("RUN_TIMES_BIAS"));

                }
                //清除偏移值
                String del = "delete from run_bias where MFG_NO =?";
                dnDb.execSQL(del, new String[]{mfg_no});

                // Values read before the write; success means the new reading equals old minus
                // bias.
                hours_old = runt;
                times_old = runNumber;
                LogModel.i(TAG, "时间：" + runt + "，次数:" + runNumber);

                boolean isOkH = false;
                boolean isOkT = false;
                //写偏移值
                int rCount = 0;
                String flag;
                // Tries up to three times: rCount goes up on each miss and the loop ends once it
                // passes 2 or both values match.
                while (true) {

                    // A bias larger than the current value is not written and counts as done, so
                    // the value never goes below zero.
                    if (Long.parseLong(hours_old) < Long.parseLong(hours_bias)) {
                        isOkH = true;

                    } else {
                        // Example: 1500 hours and a bias of 200 leave 1300, formatted as eight
                        // upper-case hex digits "0000051C" after the "8000" prefix.
                        long remain = Long.parseLong(hours_old) - Long.parseLong(hours_bias);
                        String hour_remain = String.format("%08X", remain);
                        Y15RW.writeAddr(0x407190L, 10, "8000" + hour_remain + "00000000");
                    }

                    if (Long.parseLong(times_old) < Long.parseLong(times_bias)) {
                        isOkT = true;
                    } else {
                        long remain = Long.parseLong(times_old) - Long.parseLong(times_bias);
                        String runs_remain = String.format("%08X", remain);
                        // The remaining count is written twice, with prefixes "8002" and "8003".
                        Y15RW.writeAddr(0x407190L, 6, "8002" + runs_remain);
                        Y15RW.writeAddr(0x407190L, 6, "8003" + runs_remain);
                    }


                    // Waits 200 ms before reading the counters again.
                    Thread.sleep(200);

                    bData = Y15RW.readAddr(0x407150L, 54);

                    runt = Y10Deal.S2LongS(bData, 6, 8);

                    runNumber = Y10Deal.S2LongS(bData, 94, 8);

                    LogModel.i(TAG, "时间：" + runt + "，次数:" + runNumber);
                    hours_new = runt;
                    times_new = runNumber;


                    // Compares old minus bias with the fresh reading; a match marks that value
                    // done even if an earlier pass wrote it.
                    if ((Long.parseLong(hours_old) - Long.parseLong(hours_bias)) == Long.parseLong(hours_new)) {
                        isOkH = true;
                    }

                    if ((Long.parseLong(times_old) - Long.parseLong(times_bias)) == Long.parseLong(times_new)) {
                        isOkT = true;
                    }

                    if (isOkH && isOkT) {
                        flag = "Y";
                        break;
                    } else {
                        flag = "N";
                        rCount++;
                        LogModel.i(TAG, "rCount:" + rCount);
                        if (rCount > 2) {
                            break;
                        }
                    }
                }

                // The outcome goes to the MTDB runs_up table, replacing any earlier row for this
                // serial; flag "Y" means both values matched.
                SQLiteDatabase upDb = MTDBHelper.getDBHelper(mContext).openLink();
                try {
                    String del1 = "delete from runs_up where mfg_no =?";
                    upDb.execSQL(del1, new String[]{mfg_no});

                    ContentValues cv = new ContentValues();
                    cv.put("mfg_no", mfg_no);
                    cv.put("times_bias", times_bias);
                    cv.put("hours_bias", hours_bias);
                    cv.put("times_old", times_old);
                    cv.put("hours_old", hours_old);
                    cv.put("times_new", times_new);
                    cv.put("hours_new", hours_new);
                    cv.put("flag", flag);
                    upDb.insert("runs_up", null, cv);
                } finally {
                    MTDBHelper.getDBHelper(mContext).closeLink();
                }

            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric bias, is shown through message 90 and the read
            // carries on without runs_up data.
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            MyDBHelper.getDBHelper(mContext).closeLink();
        }
    }

    /**
     * 更新密码
     *
     * @param mContext 上下文
     */
    protected void updatePwdY15(Context mContext) {
        String company, create_time;
        try {
            // Company comes from characters 6 to 8 of a 1-unit read and the creation time from
            // characters 6 to 10 of a 2-unit read; both go to MTDBSave.upLoadPwd with "1".
            String date1 = Y15RW.readAddr(0x403A18L, 1);
            company = date1.substring(6, 8);
            date1 = Y15RW.readAddr(0x403A1EL, 2);
            create_time = date1.substring(6, 10);

            // Errors are only logged, so a failed upload never stops saveY15.
            MTDBSave mtdbSave = new MTDBSave(mContext, mfg_no, create_time, company, "1");
            mtdbSave.upLoadPwd();

        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }


    /**
     * Saves one full read: run counters and bias (getRunY15), the password upload, the fault
     * counts and details, building height and run data in MTDB, then a gtime row in the local
     * database.
     */
    private void saveY15(Context mContext) throws Exception {
        String cdata;
        String plan_flag;

        handler.sendMessage(handler.obtainMessage(88, "runs"));

        // getRunY15 runs first so any bias is applied before Y15Model.saveRunData reads the run
        // data below.
        getRunY15(getActivity());
        FCallBack.showMessage(showInfo + "45");
        handler.sendMessage(handler.obtainMessage(88, "pwd"));
        updatePwdY15(getActivity());


        FCallBack.showMessage(showInfo + "50");
        String mark;

        String dealtime =TimeModel.getCurrentTime(20);
        // The mark from YTModel.getMark for this group and plan number is stored on the MTDB gtime
        // row.
        mark = YTModel.getMark(olmGroup, plan_no);

        handler.sendMessage(handler.obtainMessage(88, "detail"));

        // A delivered controller is saved with flag "00", any other with "81".
        if (Y15Model.isDeliver()) {
            plan_flag = "00";
        } else {
            plan_flag = "81";
        }

        Bundle params = new Bundle();
        params.putString("mfg_no", mfg_no);
        params.putString("plan_no", plan_no);
        params.putString("olmGroup", olmGroup);
        params.putBoolean("isSave", true);
        params.putString("deliver", plan_flag);
        params.putString("page", "81");
        // This list is what message 21 shows, so it must be filled before disposeY15 sends message
        // 21.
        list = Y15FaultModel.getCountY15(mContext, params);


        FCallBack.showMessage(showInfo + "55");
        Y15FaultModel.saveY15Detail(mContext, params);


        FCallBack.showMessage(showInfo + "60");
        cdata = dealtime;

        SQLiteDatabase upDb = MTDBHelper.getDBHelper(mContext).openLink();
        try {
            YTFunction yt = new YTFunction(mContext);
            String buildingHeight = yt.getBuildingHeight("Y15");

            // Adds a height row for each save, with no delete first.
            String cmd = "insert into height(mfg_no,height,empl,wdate) "
                    + "values(?,?,?,?)";
            upDb.execSQL(cmd, new String[]{String.valueOf(mfg_no), String.valueOf(buildingHeight),
                    String.valueOf(user), String.valueOf(cdata)});

            // gtime keeps one row per serial in MTDB: the old row is deleted before the new run
            // data is inserted.
            String del = "delete from gtime where mfg_no = ? ";
            upDb.execSQL(del, new String[]{mfg_no});


            ContentValues cValues = Y15Model.saveRunData();
            // runt and runNumber are replaced with the saved run_times and run_hours values, so
            // the screen and the local gtime row show what was stored.
            runNumber = cValues.getAsString("run_times");
            runt = cValues.getAsString("run_hours");
            cValues.put("mfg_no", mfg_no);
            cValues.put("cdate", cdata);
            cValues.put("mark", mark);
            cValues.put("empl", user);
            upDb.insert("gtime", null, cValues);
        } finally {
            MTDBHelper.getDBHelper(mContext).closeLink();
        }


        FCallBack.showMessage(showInfo + "65");
        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(mContext).openLink();
        try {
            // The local gtime row uses the same date and the values just saved in MTDB.
            String mygtime = "insert into gtime(mfg_no,cdate,run_hours,run_times) "
                    + "values(?,?,?,?)";

            dnDb.execSQL(mygtime, new String[]{String.valueOf(mfg_no), String.valueOf(cdata),
                    String.valueOf(runt), String.valueOf(runNumber)});
        } finally {
            MyDBHelper.getDBHelper(mContext).closeLink();
        }


        FCallBack.showMessage(showInfo + "70");

    }


    /**
     * Turns a failure from readY15 into dialog text: errors whose text contains "SQLITE" get each
     * stack frame's file, line and method, then the error and a retry hint; all others get the
     * error text with "-e2".
     */
    private void disposeError(Exception e) {
        try {
            if (e.toString().contains("SQLITE")) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < e.getStackTrace().length; i++) {
                    StackTraceElement eElement = e.getStackTrace()[i];
                    builder.append("F,").append(eElement.getFileName()).append("\t L,").append(eElement.getLineNumber())
                            .append("\t M,").append(eElement.getMethodName());
                }

                handler.sendMessage(handler.obtainMessage(80, builder.toString() + getString(R.string.enter)
                        + e.toString() + "-e1"
                        + getString(R.string.enter) + getString(R.string.retry_later)));
            } else {
                // The "-e1" and "-e2" suffixes show which branch produced the message.
                handler.sendMessage(handler.obtainMessage(80, e.toString() + "-e2"));
            }
        } catch (Exception er) {
            LogModel.printEx(TAG, er);
        }
    }


}
