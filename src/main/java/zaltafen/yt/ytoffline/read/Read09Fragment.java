/*
 * Runs one read session against a unit whose registers are read and written by hex address through
 * EntRW, YTMPUCheck and EntModel, and stores the results in two local SQLite databases.
 * onCreateView binds views, then initData loads the arguments and user settings and starts a
 * worker HandlerThread. Message 1 on that thread calls read(). read() first checks that the unit
 * number matches the one passed in, then branches. Plan results of 2 go to disposeEnt2, while
 * results of 1, and every non-plan read, go to dispose. dispose leads on to disposeEnt and
 * saveEnt. The worker never touches views; it sends what-codes to the main-thread handler, which
 * drives the read button, the progress overlay, hints, dialogs and follow-up activities. The is_on
 * flag, the showInfo prefix and the values read (mfg_no, runt, runc, list, isUp, pcb) are shared
 * between the two threads.
 */
package zaltafen.yt.ytoffline.read;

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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvoto.mpua.units.DialogFCallBack;
import com.fenvoto.task.TaskActivity;
import com.fenvoto.task.TaskEntity;
import com.fenvoto.task.TaskModel;
import com.garrilin.view.dialog.DialogInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import zaltafen.yt.ytapis.AuthAPI;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTInstance;
import zaltafen.yt.ytcallback.ProgressCallBack;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ytentann.YTMPUCheck;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytloc.GPSLocation;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytpda.MTDBSave;
import zaltafen.yt.ytpda.YTFunction;

/**
 * Holds the state of a single read. Fields written on the worker thread are later shown by the
 * main-thread handler, so a value such as runt must be set before the message that displays it is
 * sent.
 */
public class Read09Fragment extends Fragment {

    private TextView tv_runt;
    private TextView tv_runc;
    private TextView tv_hint;
    private ListView lv_tcd;
    private Button bt_read;
    /**
     * Page id handed to EntModel.saveEntDetail for this read.
     */
    private String page = "09";
    /**
     * get_mfg_no comes from the "mfg_no" argument and mfg_no is read from the unit. read() refuses
     * to continue unless they are equal. With no argument, the equals call throws and the read
     * ends in disposeError.
     */
    String mfg_no, get_mfg_no;
    private View fl;
    private TextView tv_msg;
    private String runt, runc;
    String user;
    String due_date;
    private String kind;
    /**
     * Count rows returned by EntModel.getCountEnt in saveEnt. What 21 shows them through a
     * CountAdapter, but only when the list is non-empty.
     */
    List list;
    /**
     * Guards against a second read while one is running. read() sets it on the worker thread, and
     * what 13 or 20 clears it on the main thread.
     */
    private boolean is_on;
    /**
     * User group from SharedUser. It is passed to getMark and getCountEnt, and the values "11" and
     * "12" turn on the default 45-day E170 deadline in MtrEnt.
     */
    private String olmGroup;
    /**
     * Worker thread named "part". childHandler runs on its looper, so every blocking register read
     * and sleep stays off the UI thread. onDestroy quits it.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * isUp comes from VersionModel and is forwarded to task handling. isAuthENT is decided in
     * disposeEnt and controls both the E800 clearing and the counting in saveEnt.
     */
    private boolean isUp, isAuthENT;
    private String pcb;
    /**
     * Comes from the "is_plan" argument and selects the plan branch in read(). It also enables the
     * default deadline in MtrEnt.
     */
    private boolean isPlan;
    private String plan_no;
    /**
     * The original arguments are kept because PlanModel.checkDJ and savePlan receive the whole
     * bundle, not just the extracted values.
     */
    private Bundle getBundle;
    /**
     * When true, the progress messages sent as what 88 are shown to the user as a hint and a toast
     * instead of only being logged.
     */
    private boolean isSurvey;
    private boolean isGps;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initView runs before initData because initData already queues the read, whose UI
        // messages need tv_hint, the overlay views and bt_read to be bound.
        View view = inflater.inflate(R.layout.fragment_read_09, container, false);
        initView(view);
        initData();
        return view;
    }

    // initViews
    private void initView(View view) {
        tv_runt = view.findViewById(R.id.tv_runt);
        tv_runc = view.findViewById(R.id.tv_runc);
        lv_tcd = view.findViewById(R.id.lv_tcd);
        tv_hint = view.findViewById(R.id.tv_hint);

        // initDialog
        fCallBack.initDialog(view);
        // The read button belongs to the host activity's layout, not this fragment's. The cast
        // means the fragment only works inside a ReadActivity; any other host throws
        // ClassCastException.
        ReadActivity activity = (ReadActivity) getActivity();
        assert activity != null;
        bt_read = activity.findViewById(R.id.bt_read);
    }

    /**
     * initThread must run first, because childHandler is created there and is used at the end of
     * this method.
     */
    private void initData() {
        // initThread
        initThread();

        // Arguments are optional. Without them every plan value stays null or false, so the
        // non-plan branch is taken.
        getBundle = getArguments();
        if (getBundle != null) {
            get_mfg_no = getBundle.getString("mfg_no");
            due_date = getBundle.getString("due_date");
            plan_no = getBundle.getString("plan_no");
            isPlan = getBundle.getBoolean("is_plan");
            kind = getBundle.getString("kind");
            LogModel.i("YT**Read09Fragment", "bundle:" + getBundle.toString());
        }

        Context context = getActivity();
        assert context != null;
        // User name and group are read once here and reused for every database row written during
        // this read.
        SharedUser sharedUser = new SharedUser(context);
        olmGroup = sharedUser.getGroup();
        user = sharedUser.getUser();

        // Starts the read on the worker thread. Arguments and user settings are already loaded at
        // this point, so read() sees them.
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    // init thread
    private void initThread() {
        // runThread
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Drops the message if the host activity is gone or finishing. This keeps a queued
                // read from starting after the screen has closed.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return false;
                }

                try {
                    switch (msg.what) {
                        case 1:
                            try {
                                // The shared counter acts as a pool of survey passes. Each read
                                // that finds it positive uses one unit and shows progress. For
                                // example, with a counter of 2 the next two reads are survey reads
                                // and the third is not.
                                int isSurvey1 = YTInstance.getInstance().atomicInteger.get();
                                if (isSurvey1 > 0) {
                                    isSurvey = true;
                                    YTInstance.getInstance().atomicInteger.decrementAndGet();
                                } else {
                                    // 是否进行了勘查
                                    isSurvey = false;
                                }
                            } catch (Exception e) {
                                LogModel.printEx("YT**Read09Fragment", e);
                            }
                            // read() runs synchronously inside this callback, so further messages
                            // to childHandler wait until it returns.
                            read(getActivity());
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Read09Fragment", e);
                }
                return false;
            }
        });
    }

    //read 处理
    private void read(Context context) {
        // Progress text is built from the showInfo prefix plus a step number, for example " - 5",
        // " - 10" … " - 90" on the full path, so a stuck dialog shows which step was reached.
        try {
            // On this early return the finally block still runs and sends what 13. That clears
            // is_on and re-enables the button even though another read may be running.
            if (is_on) {
                return;
            }
            // What 11 disables the read button on the main thread before the overlay is shown.
            handler.sendMessage(handler.obtainMessage(11));
            is_on = true;
            fCallBack.showDialog();
            fCallBack.showMessage(getString(R.string.please_wait));
            Thread.sleep(10);
            // The unit's number is read fresh on each read. A mismatch raises a HintException,
            // which is shown as a plain dialog rather than an error trace.
            mfg_no = EntModel.getNumEnt();
            if (!get_mfg_no.equals(mfg_no)) {
                throw new HintException(getString(R.string.mfg_error));
            }
            // 获取gps定位
            new GPSLocation(context, mfg_no, handler);
            // What 88 messages are progress markers. They are always logged, but only displayed
            // during survey reads.
            handler.sendMessage(handler.obtainMessage(88, "mfg"));
            LogModel.i("YT**Read09Fragment", "t001");
            // 校正MPU时间
            EntModel.correctTime(context, mfg_no);
            // The plan branch first reads the unit clock so that checkCount can compare it with
            // the due date.
            if (isPlan) {
                String time;
                try {
                    // FFF0 yields 12 hex characters laid out as YYMMDDhhmmss. They are reassembled
                    // into "20YY-MM-DD hh:mm:ss", so years are assumed to be in the 2000s.
                    String time1 = EntRW.read("FFF0", 6, 150);
                    time = "20" + time1.substring(0, 2) + "-" + time1.substring(2, 4) + "-" + time1.substring(4, 6) + " " +
                            time1.substring(6, 8) + ":" + time1.substring(8, 10) + ":" + time1.substring(10, 12);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The parse result is discarded; the call only validates the text. On any
                    // failure time becomes an empty string, which is still passed as mpu_time.
                    sdf.parse(time);
                } catch (Exception e) {
                    time = "";
                    LogModel.printEx("YT**Read09Fragment", e);
                }
                Bundle bundle = new Bundle();
                bundle.putString("mfg_no", mfg_no);
                bundle.putString("due_date", due_date);
                bundle.putString("kind", kind);
                bundle.putString("type", "ENT");
                bundle.putString("mpu_time", time);
                // checkCount decides the path. A result of 1 runs the full read through dispose,
                // and 2 runs the plan completion through disposeEnt2. Any other value falls
                // through, so the read only ends with the cleanup in finally.
                int i = ReadModel.checkCount(context, bundle, handler);
                switch (i) {
                    case 1:
                        // 读取主板信息
                        LogCollect.collect(getActivity(), "0023", mfg_no, "1," + TimeModel.getCurrentTime(20));
                        // The one-dash prefix marks the full-read path and the two-dash prefix
                        // marks the plan path in the progress text.
                        showInfo = getString(R.string.connect1) + " - ";
                        dispose(getActivity());
                        return;
                    case 2:
                        showInfo = getString(R.string.connect1) + " -- ";
                        disposeEnt2(context, bundle);
                        return;
                }
            } else {
                showInfo = getString(R.string.connect1) + " - ";
                dispose(getActivity());
            }
        } catch (HintException e) {
            // HintException messages go to what 80 as user-facing text. Every other exception goes
            // through disposeError, which adds diagnostics.
            handler.sendMessage(handler.obtainMessage(80, e.getMessage()));
        } catch (Exception e) {
            LogModel.printEx("YT**Read09Fragment", e);
            disposeError(e);
        } finally {
            // Sent on every exit, including returns from the switch. This restores the button and
            // hides the overlay after the worker finishes.
            handler.sendMessage(handler.obtainMessage(13));
        }
    }

    /**
     * Plan completion: PlanModel.checkDJ must pass before tasks are checked. Its failure is shown
     * through what 80 and ends this path without saving anything.
     */
    private void disposeEnt2(Context context, Bundle bundle) throws Exception {
        fCallBack.showMessage(showInfo + "12");
        try {
            PlanModel.checkDJ(getActivity(), getBundle);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
            return;
        }
        checkTask2(bundle);
    }

    /**
     * Marks the A1 task as "0" when an update is pending and "1" otherwise. It then collects tasks
     * whose progress is not "1", and either opens them or saves the base data and plan.
     */
    private void checkTask2(Bundle bundle) throws Exception {
        LogModel.i("YT**Read09Fragment", "checkTask2");
        boolean hadTask = false;
        Context mContext = getActivity();
        // The version check is repeated here because the plan path skips disposeEnt, where isUp
        // would otherwise be set.
        isUp = VersionModel.isUpdate(mContext, mfg_no).getBoolean("is_up", false);
        // 获取对应的PCB型号
        pcb = EntModel.getPcbNo();
        fCallBack.showMessage(showInfo + "32");
        if (isUp) {
            TaskModel.updateTask(mContext, mfg_no, "0", "A1");
        } else {
            TaskModel.updateTask(mContext, mfg_no, "1", "A1");
        }
        List<TaskEntity> taskEntityList = TaskModel.checkTask(getActivity(), mfg_no, pcb);
        List<TaskEntity> myTaskList = new ArrayList<>();
        // Only unfinished tasks are kept: any entry whose progress is not "1" goes into
        // myTaskList.
        if (!taskEntityList.isEmpty()) {
            for (int i = 0; i < taskEntityList.size(); i++) {
                TaskEntity taskEntity = taskEntityList.get(i);
                taskEntity.getCode();
                taskEntity.getName();
                String progress = taskEntity.getProgress();
                taskEntity.getData();
                if (!"1".equals(progress)) {
                    myTaskList.add(taskEntity);
                }
            }
            hadTask = true;
        }
        LogModel.i("YT**Read09Fragment", "checkTask," + hadTask);

        // Any unfinished task sends what 502, which opens TaskActivity, and nothing is saved. Only
        // an empty list leads on to saving the base data and the plan.
        if (!myTaskList.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(502));
        } else {
            try {
                LogCollect.collect(getActivity(), "0023", mfg_no, "2," + TimeModel.getCurrentTime(20));
                // 存入基础数据资料
                fCallBack.showMessage(showInfo + "52");
                // A saveBase failure is shown as a hint but does not stop the flow. The plan is
                // still saved and the completion dialog still appears.
                try {
                    ReadModel.saveBase(mContext, bundle, new ProgressCallBack() {
                        @Override
                        public void onProgress(int tag, int i) {
                        }
                    });
                } catch (Exception e) {
                    LogModel.printEx("YT**Read09Fragment", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                fCallBack.showMessage(showInfo + "92");
                PlanModel.savePlan(mContext, getBundle);
                // What 22 disables the button and shows a confirm dialog whose positive choice
                // finishes the activity.
                handler.sendMessage(handler.obtainMessage(22, "保养作业已完成"));
            } finally {
                // read()'s own finally sends a second 13 after this one, so the cleanup runs twice
                // on this path.
                handler.sendMessage(handler.obtainMessage(13));
            }
        }
    }

    /**
     * Full-read preparation: it requires E.Stop, refreshes authorization and then hands over to
     * disposeEnt. Being synchronized, overlapping calls on this fragment run one at a time.
     */
    private synchronized void dispose(Context context) throws Exception {
        fCallBack.showMessage(showInfo + "5");
        // 判断E.Stop状态,未切入则提示切入后重新点击读取
        if (!YTMPUCheck.Estop()) {
            throw new HintException("请切入E.STOP，重新点击读取按钮");
        }

        handler.sendMessage(handler.obtainMessage(88, "if online"));
        // set mfg_no
        MyApplication.getInstance().setMfg_no(mfg_no);
        // 查看授权信息
        Bundle id_code = FunctionModel.selectMfgInfo(context);
        handler.sendMessage(handler.obtainMessage(90, "tag:" + id_code.getString("tag")));
        if (!id_code.getBoolean("auth")) {
            // 非授权
            Bundle b = new Bundle();
            b.putString("mfg", mfg_no);
            IdModel.disposeControl(context, b);
        }
        // Any failure in this block, including the HintException for a refresh result that is not
        // "OK", is sent as what 2. That dialog lets the user continue with disposeEnt and skip the
        // authorization step.
        try {
            handler.sendMessage(handler.obtainMessage(88, "auth"));
            // 刷新前的E19B
            String stop_old = EntRW.read("E19B", 1, 100);
            // 刷新授权号
            LogModel.i("YT**Read09Fragment", "refreshEnt start");
            // refreshEnt must return exactly "OK". Any other text is appended to the error shown
            // to the user.
            String keyOK = KeyModel.refreshEnt(context);
            LogModel.i("YT**Read09Fragment", "refreshEnt:" + keyOK);
            if (!"OK".equals(keyOK)) {
                throw new HintException(getString(R.string.retry_later1) + "YT**（K011）" + "\n" + keyOK);
            }

            // Fetching the code from the server is best effort: failures are only logged and do
            // not block the read.
            try {
                // 根据电梯码获取授权号
                AuthAPI.getEntCode(context, mfg_no);
            } catch (Exception e) {
                LogModel.printEx("YT**Read09Fragment", e);
            }
            // E19B is compared before and after the refresh. On new versions, a change from "81"
            // to "00" triggers clearE800.
            String stop_new = EntRW.read("E19B", 1, 100);
            if (YTMPUCheck.isNewVer() && "81".equals(stop_old) && "00".equals(stop_new)) {
                // 如果是由旧版本E800更新至新版本
                YTMPUCheck.clearE800();
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(2, e.toString()));
            return;
        }

        // 进行基础数据的读取
        disposeEnt(context);
    }

    // 初始化存储资料
    private void disposeEnt(Context context) throws Exception {
        // mfg_no is read again because this method is also started from the what 2 dialog on a
        // separate thread, where the unit may have changed since the check in read().
        fCallBack.showMessage(showInfo + "10");
        mfg_no = EntModel.getNumEnt();
        YTModel.getTime(context, mfg_no, "ENT,B");
        // Write protection is set before the deadline, password and version steps below.
        EntRW.writeProtect();
        // 存入机器时间更新时间
        MtrEnt(context);
        fCallBack.showMessage(showInfo + "15");
        // Short pauses separate successive register accesses.
        Thread.sleep(20);
        handler.sendMessage(handler.obtainMessage(88, "update Pwd Ent"));
        // 存入密码记录
        updatePwdEnt(context);
        handler.sendMessage(handler.obtainMessage(88, "save Version"));
        // 存入版本
        EntModel.saveVersion(context, mfg_no);
        fCallBack.showMessage(showInfo + "20");
        // E600清除半自动复位
        disposeE600();
        Thread.sleep(20);

        // Deciding isAuthENT: old versions get false; new versions without the delivery flag get
        // true. With the delivery flag, auth 1 gives true and auth 2 gives false plus a hint. Any
        // other auth value leaves the previous value, which is false on a fresh fragment.
        if (YTMPUCheck.isNewVer()) {
            if (YTMPUCheck.isDelivery()) {
                // 有交付标志的版本
                int auth = EntModel.getAuth();
                if (1 == auth) {
                    isAuthENT = true;
                } else if (2 == auth) {
                    isAuthENT = false;
                    handler.sendMessage(handler.obtainMessage(90, "无授权或授权已到期,请重新申请授权码"));
                }
            } else {
                // 无交付标志的版本
                isAuthENT = true;
            }
        } else {
            // 不是新版本，无需授权
            isAuthENT = false;
        }

        fCallBack.showMessage(showInfo + "25");
        // saveEnt does the database writes and the record clearing. An exception it throws, such
        // as a failed clear, skips checkTask1 and the final what 20.
        saveEnt(context);
        fCallBack.showMessage(showInfo + "90");
        // 检查任务
        checkTask1();
        // 显示数据
        handler.sendMessage(handler.obtainMessage(20, "ok"));
    }

    /**
     * Filters the task list by isUp with remedy off, and opens TaskActivity through what 501 when
     * anything remains. disposeEnt still sends what 20 afterwards, so the save-confirmation dialog
     * appears as well.
     */
    private void checkTask1() throws Exception {
        LogModel.i("YT**Read09Fragment", "checkTask1");
        Context mContext = getActivity();
        isUp = VersionModel.isUpdate(mContext, mfg_no).getBoolean("is_up", false);
        // 获取对应的PCB型号
        pcb = EntModel.getPcbNo();
        fCallBack.showMessage(showInfo + "93");
        LogModel.i("YT**Read09Fragment", "isUp," + isUp);
        List<TaskEntity> taskEntityList = TaskModel.checkTask(getActivity(), mfg_no, pcb);
        Bundle bundleT = new Bundle();
        bundleT.putBoolean("isUp", isUp);
        bundleT.putBoolean("isRemedy", false);
        taskEntityList = TaskModel.checkTask(taskEntityList, bundleT);
        LogModel.i("YT**Read09Fragment", "taskEntityList," + taskEntityList.size());
        if (!taskEntityList.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(501));
        }
    }

    // 09清除半自动复位
    private void disposeE600() throws Exception {
        // Reads 32 bytes starting at E600, giving 64 hex characters. The byte at offset i sits at
        // characters 2i to 2i+2.
        String e600 = EntRW.read("E600", 32, 80);
        LogModel.i("YT**Read09Fragment", "e600:" + e600);
        // The odd addresses from E603 to E61D, 14 in all, are the only bytes checked when E600
        // holds 81.
        String[] address_need = new String[]{"E603", "E605", "E607", "E609", "E60B", "E60D", "E60F", "E611", "E613", "E615", "E617", "E619", "E61B", "E61D"};
        String temp = e600.substring(0, 2);
        // When the first byte is "00" nothing is written. Any other value except "81" resets E600
        // to 00 straight away.
        if (!TextUtils.isEmpty(temp) && !temp.equals("00")) {
            if (temp.equals("81")) {
                for (int i = 0; i < 32; i++) {
                    // For example, i=11 gives "E60B", whose value is taken from characters 22 to
                    // 24.
                    String addr = String.format("%04X", 0xE600 + i);
                    if (Arrays.asList(address_need).contains(addr)) {
                        int value = Integer.parseInt(e600.substring(i * 2, i * 2 + 2), 16);
                        LogModel.i("YT**Read09Fragment", addr + ":" + value);
                        // Each checked byte must lie in 32–39 (0x20–0x27) or be at least 192
                        // (0xC0). The first byte outside these ranges resets E600 to 00 and stops
                        // the scan. For example 0x25 (37) passes, while 0x10 (16) triggers the
                        // reset.
                        if (!((value >= 32 && value <= 39) || (value >= 192 && value <= 256))) {
                            EntRW.write("E600", 1, "00", 150);
                            return;
                        }
                    }
                }
            } else {
                EntRW.write("E600", 1, "00", 150);
            }
        }
    }

    /**
     * Reads one byte at 2715 and two at 2707 and uploads them through MTDBSave, passing 2707
     * before 2715. Failures are only logged, so the read goes on.
     */
    protected void updatePwdEnt(Context context) {
        try {
            String Key_02 = EntRW.read("2715", 1, 80);
            String Key_03 = EntRW.read("2707", 2, 100);
            new MTDBSave(context, mfg_no, Key_03, Key_02, "1").upLoadPwd();
        } catch (Exception e) {
            LogModel.printEx("YT**Read09Fragment", e);
        }
    }

    // 存入机器时间以及E170
    private void MtrEnt(Context context) throws Exception {
        Cursor cr1 = null;
        try {
            SQLiteDatabase dnDb = MyDBHelper.getDBHelper(context).openLink();
            String u31 = EntModel.getU31();
            // Only units whose U31 text starts with "MPUSB" get an E170 deadline. For older units
            // the log line carries U31 instead of E170.
            boolean isNewVer = u31.startsWith("MPUSB");
            if (isNewVer) {
                String time1 = EntRW.read("FFF0", 6, 150);
                String time = "20" + time1.substring(0, 2) + "-" + time1.substring(2, 4) + "-" + time1.substring(4, 6) + " " +
                        time1.substring(6, 8) + ":" + time1.substring(8, 10) + ":" + time1.substring(10, 12);
                SimpleDateFormat mp1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dt;
                try {
                    dt = mp1.parse(time);
                } catch (Exception e) {
                    // An unparsable clock aborts the read with a hint. Without it, no deadline
                    // could be computed from the unit's time.
                    throw new HintException("主板时间异常，请申请调试码并矫正时间(时间格式异常)");
                }
                // Only the row with the latest deadline for this unit is used.
                String sel = "select * from mtr where mfg_no = ? order by deadline desc";
                cr1 = dnDb.rawQuery(sel, new String[]{mfg_no});
                if (cr1.moveToFirst()) {
                    SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
                    String deadline = cr1.getString(cr1.getColumnIndex("deadline"));
                    // Formatting and re-parsing drops the time of day, so both dates fall at
                    // midnight. days is the whole-day gap from today to the deadline, negative
                    // once the deadline has passed. For example, a deadline 10 days ahead moves
                    // the unit's own clock forward by 10 days.
                    Date d1 = sd.parse(sd.format(new Date()));
                    Date d2 = sd.parse(deadline);
                    assert d2 != null;
                    assert d1 != null;
                    long diff = d2.getTime() - d1.getTime();
                    int days = (int) (diff / (1000 * 60 * 60 * 24));
                    Calendar calendar = Calendar.getInstance();
                    assert dt != null;
                    calendar.setTime(dt);
                    calendar.add(Calendar.DATE, days);
                    Date next = calendar.getTime();
                    String nexttime = mp1.format(next);
                    // The 14 digits yyyyMMddHHmmss lose the century through substring(2, 14),
                    // leaving the 12-digit layout that E170 expects, the same as FFF0.
                    String nexttime1 = nexttime.replace("-", "")
                            .replace(" ", "")
                            .replace(":", "").substring(2, 14);
                    EntRW.write("E170", 6, nexttime1, 150);
                } else if (isPlan || "11".equals(olmGroup) || "12".equals(olmGroup)) {
                    Calendar calendar = Calendar.getInstance();
                    assert dt != null;
                    calendar.setTime(dt);
                    calendar.add(Calendar.DATE, 45);
                    Date next = calendar.getTime();
                    String nexttime = mp1.format(next);
                    String nexttime1 = nexttime.replace("-", "")
                            .replace(" ", "")
                            .replace(":", "").substring(2, 14);
                    EntRW.write("E170", 6, nexttime1, 150);
                }
            }
            try {
                // After a two-second wait the clock and E170 are read back and logged under code
                // "0008". A failure here is only logged.
                Thread.sleep(2000);
                // 回写时间
                String c_time = EntRW.read("FFF0", 6, 150);
                String d_time = EntRW.read("E170", 6, 150);
                String mtr;
                if (isNewVer) {
                    mtr = c_time + "," + d_time;
                } else {
                    mtr = c_time + "," + u31;
                }
                LogModel.i("YT**Read09Fragment", "mtr," + mtr);
                LogCollect.collect(context, "0008", mfg_no, "82," + mtr);
            } catch (Exception e) {
                LogModel.printEx("YT**Read09Fragment", e);
            }
        } finally {
            // The cursor and the connection are released even when the deadline step throws.
            if (cr1 != null) {
                cr1.close();
            }
            MyDBHelper.getDBHelper(context).closeLink();
        }
    }

    // 存入保养基础数据
    private void saveEnt(Context context) throws Exception {
        // The survey and data-collection steps are best effort; their failures are logged and
        // saving continues.
        try {
            // 勘查时间
            Thread.sleep(10);
            handler.sendMessage(handler.obtainMessage(88, "survey Para"));
            EntModel.surveyPara(context, mfg_no);
            Thread.sleep(10);
            handler.sendMessage(handler.obtainMessage(88, "collect Data"));
            EntModel.collectData();
        } catch (Exception e) {
            LogModel.printEx("YT**Read09Fragment", e);
        }

        fCallBack.showMessage(showInfo + "30");

        // The delivery flag is stored in the unit detail: "00" for versions with the delivery
        // mark, "81" for the rest.
        String deliver;
        if (YTMPUCheck.isDelivery()) {
            deliver = "00";
        } else {
            deliver = "81";
        }
        String mark = YTModel.getMark(olmGroup, plan_no);
        handler.sendMessage(handler.obtainMessage(88, "Count Ent"));
        // 统计
        list = EntModel.getCountEnt(context, mfg_no, plan_no, olmGroup, isAuthENT, true);

        fCallBack.showMessage(showInfo + "40");

        handler.sendMessage(handler.obtainMessage(88, "Ent Detail"));
        // 保存电梯资料
        EntModel.saveEntDetail(context, mfg_no, deliver, olmGroup, page);

        fCallBack.showMessage(showInfo + "50");

        handler.sendMessage(handler.obtainMessage(88, "g time"));
        // In the upload database, gtime rows for this unit are deleted before the new one is
        // inserted, so the unit keeps a single current row. height rows are only appended.
        SQLiteDatabase upDb = MTDBHelper.getDBHelper(context).openLink();
        String dealTime = TimeModel.getCurrentTime(20);
        try {
            String del = "delete from gtime where mfg_no = ? ";
            upDb.execSQL(del, new String[]{mfg_no});

            ContentValues cv1 = EntModel.saveRunData();
            // run_times and run_hours are kept in fields because what 21 displays them after this
            // thread finishes.
            runc = cv1.getAsString("run_times");
            runt = cv1.getAsString("run_hours");

            cv1.put("mfg_no", mfg_no);
            cv1.put("cdate", dealTime);
            cv1.put("mark", mark);
            cv1.put("empl", user);
            upDb.insert("gtime", null, cv1);

            fCallBack.showMessage(showInfo + "60");

            // 获取楼高
            String height = new YTFunction(context).getBuildingHeight("ENT");
            String cmd = "insert into height(mfg_no,height,empl,wdate) values(?,?,?,?)";
            upDb.execSQL(cmd, new Object[]{String.valueOf(mfg_no), String.valueOf(height),
                    String.valueOf(user), String.valueOf(dealTime)});
        } finally {
            MTDBHelper.getDBHelper(context).closeLink();
        }

        fCallBack.showMessage(showInfo + "70");

        handler.sendMessage(handler.obtainMessage(88, "g1 time"));
        // save 归档数据
        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(context).openLink();
        try {
            // The archive database only appends to gtime, so it keeps one row for every read of
            // the unit.
            String mygtime = "insert into gtime(mfg_no,cdate,run_hours,run_times) values(?,?,?,?)";
            dnDb.execSQL(mygtime, new Object[]{String.valueOf(mfg_no), String.valueOf(dealTime),
                    String.valueOf(runt), String.valueOf(runc)});
        } finally {
            MyDBHelper.getDBHelper(context).closeLink();
        }

        Thread.sleep(20);
        Thread.sleep(20);

        // 清除保养记录，故障记录
        int times = 0;
        // Decides what happens when clearing fails: on old versions the read continues silently,
        // while new versions raise the "clear failed" hint.
        boolean isOld = !YTMPUCheck.isNewVer();
        boolean isSuccess = false;
        // Up to three attempts are made. Any exception from the clears counts as one failure, and
        // the loop stops after the third. mode02 errors are only logged and do not count as
        // failures.
        do {
            try {
                // 根据isAuth判断是否需要清除E800
                if (isAuthENT) {
                    // D100 is always cleared. E800 is cleared when isAuthENT is true or the
                    // version is new, so only old unauthorized units keep it.
                    YTMPUCheck.clearD100();
                    YTMPUCheck.clearE800();
                } else {
                    YTMPUCheck.clearD100();
                    if (YTMPUCheck.isNewVer()) {
                        // 如果新版本需要清除E800
                        YTMPUCheck.clearE800();
                    }
                }

                fCallBack.showMessage(showInfo + "80");
                try {
                    EntModel.mode02();
                } catch (Exception e) {
                    LogModel.d("YT**Read09Fragment", "mode02()：" + e.toString());
                }
                isSuccess = true;
                break;
            } catch (Exception e) {
                times++;
                LogModel.printEx("YT**Read09Fragment", e);
                LogModel.d("YT**Read09Fragment", "clear：" + e.toString());
                if (times >= 3) {
                    break;
                }
            }
        } while (true);
        handler.sendMessage(handler.obtainMessage(88, "Clear Success"));
        if (!isSuccess && !isOld) {
            throw new HintException("清除故障履历失败，请稍后重试");
        }

        // What 21 fills in the run data and the count list once all writes are done.
        Thread.sleep(100);
        // 显示电梯信息
        handler.sendMessage(handler.obtainMessage(21, "显示资料"));
    }

    // 显示
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        // Main-thread dispatcher for what-codes from the worker: 11 and 13 handle the button,
        // 20–22 results, 80 and 90 messages, 88 progress, 2 and 111 confirmations, and 501, 502
        // and 6 follow-up screens.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the fragment has detached are dropped.
            if (getActivity() == null) {
                return;
            }
            Context context = getActivity();
            try {
                switch (msg.what) {
                    case 11:
                        bt_read.setEnabled(false);
                        StyleUtils.changeButton(bt_read, 10);
                        break;
                    // Ends a read: the guard clears so the next press of the button can start a
                    // new one.
                    case 13:
                        is_on = false;
                        fCallBack.dismissDialog();
                        bt_read.setEnabled(true);
                        StyleUtils.changeButton(bt_read, 11);
                        break;
                    case 80:
                        DialogUtils.showDialog(context, msg);
                        break;
                    // Hides the overlay and confirms the save but leaves the button alone.
                    // read()'s finally sends 13 afterwards to re-enable it.
                    case 20:
                        is_on = false;
                        fCallBack.dismissDialog();
                        DialogUtils.showDialog(context, getString(R.string.data_save_ok));
                        break;
                    // Shows run hours and counts from the fields set in saveEnt. The list view is
                    // left unchanged when the count list is null or empty.
                    case 21:
                        tv_hint.setText("");
                        tv_runt.setText(getString(R.string.run_t) + " : " + runt);
                        tv_runc.setText(getString(R.string.run_c) + " : " + runc);
                        if (list != null && list.size() > 0) {
                            CountAdapter adapter = new CountAdapter(context, list);
                            lv_tcd.setAdapter(adapter);
                        }
                        break;
                    case 22:
                        // Disables the read button while the completion dialog is open. The only
                        // way out is the positive choice, which closes the screen.
                        handler.sendMessage(handler.obtainMessage(11));
                        CustomDialog.showAlertDialog(context, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                getActivity().finish();
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    // Both task codes open TaskActivity with the unit number, update flag, gps
                    // flag and PCB model packed in the "task" bundle. remedy is always false here.
                    case 501:
                    case 502: {
                        boolean remedy = false;
                        Bundle b = new Bundle();
                        b.putString("mfg", mfg_no);
                        b.putBoolean("up", isUp);
                        b.putBoolean("remedy", remedy);
                        b.putBoolean("gps", isGps);
                        b.putString("pcb", pcb);
                        LogModel.i("YT**Read09Fragment", "bundle," + b);
                        Intent intentTask = new Intent(getActivity(), TaskActivity.class);
                        intentTask.putExtra("task", b);
                        startActivity(intentTask);
                        break;
                    }
                    case 90: {
                        String info = LogModel.getMsg(msg);
                        tv_hint.setText(info);
                        ToastUtils.showLong(context, info);
                        break;
                    }
                    // Progress is always logged but only shown on screen during survey reads.
                    case 88: {
                        LogModel.i("YT**Read09Fragment", LogModel.getMsg(msg));
                        if (isSurvey) {
                            String info = LogModel.getMsg(msg);
                            tv_hint.setText(info);
                            ToastUtils.showLong(context, info);
                        }
                        break;
                    }
                    // Positive deletes the stored plan and queues message 1 again, restarting the
                    // whole read. Negative closes the screen.
                    case 111:
                        CustomDialog.showAlertDialog(context, msg.obj.toString(), getString(R.string.confirm), getString(R.string.back), new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                try {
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
                    // "Continue reading" runs disposeEnt on a new plain thread, bypassing read(),
                    // so no 11 or 13 is sent. The overlay is shown here and hidden by disposeEnt's
                    // what 20 on success; errors go to what 80.
                    case 2: {
                        DialogInfo dialog = new DialogInfo.Builder(context)
                                .setMessage(LogModel.getMsg(msg))
                                .setPositive("继续读取").setNegative(null)
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                        fCallBack.showDialog();
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    disposeEnt(context);
                                                } catch (Exception e) {
                                                    LogModel.printEx("YT**Read09Fragment", e);
                                                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                                                }
                                            }
                                        }.start();
                                    }

                                    @Override
                                    public void clickNegative(View view) {

                                    }
                                }).create();
                        dialog.show();
                        dialog.setSize(context);
                        break;
                    }
                    // Opens MotCheckActivity for the current unit. A failure to start it is shown
                    // as a hint.
                    case 6:
                        try {
                            Intent intent = new Intent(context, MotCheckActivity.class);
                            intent.putExtra("mfg", mfg_no);
                            startActivity(intent);
                        } catch (Exception e) {
                            LogModel.printEx("YT**Read09Fragment", e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        }
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Read09Fragment", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    // 错误处理
    private void disposeError(Exception e) {
        // When the exception text contains "SQLITE", the file, line and method of each stack frame
        // are concatenated ahead of the message, marked "-e1". Every other error is shown as its
        // text plus "-e2".
        try {
            if (e.toString().contains("SQLITE")) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < e.getStackTrace().length; i++) {
                    StackTraceElement traceElement = e.getStackTrace()[i];
                    builder.append("F:").append(traceElement.getFileName()).append("\t");
                    builder.append(" L:").append(traceElement.getLineNumber()).append("\t");
                    builder.append(" M:").append(traceElement.getMethodName());
                }
                handler.sendMessage(handler.obtainMessage(80, builder.toString() + getString(R.string.enter) + e.toString() + "-e1" + getString(R.string.enter) + getString(R.string.retry_later)));
            } else {
                handler.sendMessage(handler.obtainMessage(80, e.toString() + "-e2"));
            }
        } catch (Exception e1) {
            LogModel.printEx("YT**Read09Fragment", e1);
        }
    }

    // 显示进度
    private final DialogFCallBack fCallBack = new DialogFCallBack() {
        // The overlay callbacks are called from the worker thread. The show, message and dismiss
        // methods each post to the main handler, so the views are only touched on the UI thread.
        @Override
        public void initDialog(View view) {
            try {
                fl = view.findViewById(R.id.fl);
                tv_msg = view.findViewById(R.id.tv_msg);
            } catch (Exception e) {
                LogModel.printEx("YT**Read09Fragment", e);
            }
        }

        @Override
        public void showDialog() {
            // Posting also keeps calls in order with messages already sent, so overlay changes
            // follow earlier what-codes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogModel.i("YT**Read09Fragment", "showDialog");
                    try {
                        fl.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        LogModel.printEx("YT**Read09Fragment", e);
                    }
                }
            });
        }

        @Override
        public void showMessage(String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LogModel.i("YT**Read09Fragment", "message:" + message);
                        // A null or empty message is ignored, leaving the previous text on screen.
                        if (message != null && !message.isEmpty()) {
                            tv_msg.setText(message);
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**Read09Fragment", e);
                    }
                }
            });
        }

        @Override
        public void dismissDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogModel.i("YT**Read09Fragment", "dismissDialog");
                    try {
                        // Clearing the text means the next showDialog does not briefly show the
                        // last step of the previous read.
                        tv_msg.setText("");
                        fl.setVisibility(View.GONE);
                    } catch (Exception e) {
                        LogModel.printEx("YT**Read09Fragment", e);
                    }
                }
            });
        }
    };

    /**
     * Prefix for every progress message. read() sets it before calling dispose or disposeEnt2; the
     * dialog path of what 2 reuses whatever was set last.
     */
    private String showInfo = "";

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting stops the worker looper. Messages still queued, such as a read restarted from
        // what 111, are discarded.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private int retry = 0;

}
