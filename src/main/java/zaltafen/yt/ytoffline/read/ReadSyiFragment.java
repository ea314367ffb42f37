/*
 * Reads a connected unit's data in the background and shows the progress and results in this
 * fragment. onCreateView binds the views and then queues message 1 on a private HandlerThread,
 * where read() checks the unit's number against the one passed in the arguments. read() then takes
 * one of two paths: dispose1 reads and saves data and may go on to a base read (message 2), while
 * dispose2 checks the plan and saves the base record. Worker code never touches views directly; it
 * sends numbered messages to the main-thread handler or calls fCallBack, which posts to that
 * handler to show, update or hide the progress overlay. The worker writes state such as mfg_no,
 * runTime, runCount, list and is_on, and the main handler reads it.
 */
package zaltafen.yt.ytoffline.read;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.fenvoto.mpua.models.Y15RW;
import com.fenvoto.mpua.units.DialogFCallBack;
import com.garrilin.syi.model.SyiModel;
import com.garrilin.view.dialog.DialogInfo;

import java.text.SimpleDateFormat;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.fdt.MotCheckActivity;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.IdModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.CountAdapter;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTInstance;
import zaltafen.yt.ytcallback.ProgressCallBack;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytloc.GPSLocation;
import zaltafen.yt.zaltafen.YTModel;

@SuppressWarnings("FieldCanBeLocal")
public class ReadSyiFragment extends Fragment {
    /**
     * get_mfg_no is the expected number from the arguments and mfg_no is the one read from the
     * unit; read() throws when they differ.
     */
    String get_mfg_no, mfg_no, due_date;
    private TextView tv_hint, tv_runt, tv_runc;
    /**
     * Found in the host activity's layout, not in this fragment's view.
     */
    private Button bt_read;
    /**
     * is_on is set by read() on the worker and cleared only by main-thread messages 13 and 20;
     * isSurvey decides whether message 88 step labels reach the user; isPlan picks between the
     * plan path and dispose1.
     */
    private boolean is_on, isSurvey, isPlan;
    private Bundle getBundle;
    private String plan_no, showInfo;
    /**
     * runTime and runCount are written by save() on the worker and shown by message 21, which
     * dispose1 sends only after save() returns.
     */
    private String runTime, runCount, kind;
    private ListView lv_tcd;
    private final String PAGE = "ReadSyiF";
    private View fl;
    /**
     * Set in checkTask1 on the worker and read by doBase on the main thread, which checkTask1
     * posts after setting it.
     */
    boolean isFirst;
    private TextView tv_msg;
    /**
     * Raw list from errCount; message 21 builds an adapter only when it is non-null and non-empty.
     */
    List list;
    /**
     * Registered in a field initializer so the registration happens before the fragment is
     * started, as the result API requires.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult o) {
            int resultCode = o.getResultCode();
            // Any other result code, such as a cancel, is ignored; RESULT_OK queues the base read
            // (message 2) on the worker thread.
            if (resultCode == Activity.RESULT_OK) {
                LogModel.i("YT**ReadSyiFragment", "launcher");
                childHandler.sendMessage(childHandler.obtainMessage(2));
            }
        }
    });

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initData, because initData starts the worker, and the worker's
        // UI messages expect bt_read and the overlay views to be bound already.
        View view = inflater.inflate(R.layout.fragment_read_syi, container, false);
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {
        Context mContext = getActivity();
        tv_runt = view.findViewById(R.id.tv_runt);
        tv_runc = view.findViewById(R.id.tv_runc);
        lv_tcd = view.findViewById(R.id.lv_tcd);
        tv_hint = view.findViewById(R.id.tv_hint);
        // The host must be a ReadActivity; a different host throws ClassCastException in the cast,
        // and a missing one throws AssertionError.
        ReadActivity readA = (ReadActivity) getActivity();
        if (readA == null) {
            throw new AssertionError();
        }
        bt_read = readA.findViewById(R.id.bt_read);
        // The overlay views come from this fragment's own layout, so initDialog must run before
        // any show, message or dismiss call from fCallBack.
        fCallBack.initDialog(view);
    }

    private void initData() {
        getBundle = getArguments();
        // Without arguments get_mfg_no stays null, so the comparison in read() throws and the
        // error ends up in disposeError as an "-e2" dialog.
        if (getBundle != null) {
            get_mfg_no = getBundle.getString("mfg_no");
            due_date = getBundle.getString("due_date");
            plan_no = getBundle.getString("plan_no");
            isPlan = getBundle.getBoolean("is_plan");
            kind = getBundle.getString("kind");
            LogModel.i("YT**ReadSyiFragment", "bundle:" + getBundle.toString());
        }
        // The thread and childHandler must exist before message 1 is sent to them.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    /**
     * Bound to the background looper, so all unit and database work runs off the main thread, one
     * message at a time in the order queued.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;

    private void initThread() {
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // If the fragment is detached or its activity is finishing, the message is dropped
                // without any work.
                Context context = getActivity();
                if (context == null || getActivity().isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 1:
                            try {
                                // A positive shared counter marks this run as a survey and uses up
                                // one unit; for example, a count of 2 sets isSurvey and leaves 1,
                                // while 0 clears isSurvey.
                                int ordered = YTInstance.getInstance().atomicInteger.get();
                                if (ordered > 0) {
                                    isSurvey = true;
                                    YTInstance.getInstance().atomicInteger.decrementAndGet();
                                } else {
                                    isSurvey = false;
                                }
                            } catch (Exception ep) {
                                LogModel.printEx("YT**ReadSyiFragment", ep);
                            }
                            // read() catches and reports its own exceptions, so nothing from it
                            // reaches the outer catch.
                            read();
                            break;
                        case 2:
                            try {
                                // Message 31 shows the overlay, and the finally block always sends
                                // 30 to hide it, even when taskReadBase throws; that exception
                                // then goes to the outer catch and is shown as message 90.
                                handler.sendMessage(handler.obtainMessage(31));
                                Bundle bSyi = new Bundle();
                                bSyi.putString("mfg", mfg_no);
                                bSyi.putString("node", "3");
                                SyiModel syiM = new SyiModel(context);
                                syiM.taskReadBase(bSyi, new ProgressCallBack() {
                                    @Override
                                    public void onProgress(int pType, int percent) {
                                        // Only type-10 progress below 100 updates the overlay
                                        // text; for example, percent 40 shows the label followed
                                        // by "-40".
                                        if (10 == pType) {
                                            if (percent < 100) {
                                                handler.sendMessage(handler.obtainMessage(32, "式样读取-" + percent));
                                            }
                                        }
                                    }
                                });
                                // Reached only when taskReadBase returns normally.
                                stepEnd(context);
                            } finally {
                                handler.sendMessage(handler.obtainMessage(30));
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**ReadSyiFragment", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private void read() {
        Context mContext = getActivity();
        try {
            // Because is_on is cleared on the main thread by message 13, a read queued on the
            // worker before that message is handled returns here at once.
            if (is_on) {
                return;
            }
            // Message 11 disables the read button until message 13 re-enables it.
            handler.sendMessage(handler.obtainMessage(11));
            is_on = true;
            fCallBack.showDialog();
            fCallBack.showMessage(getString(R.string.please_wait));
            Thread.sleep(10);
            SyiModel.shakeHand(1);
            Thread.sleep(10);
            // The number read is stored as the app's base number before the comparison, so a
            // mismatched number is still recorded when the exception is thrown.
            mfg_no = SyiModel.getSyiNo();
            MyApplication.getInstance().setMfgBase(mfg_no);
            if (!get_mfg_no.equals(mfg_no)) {
                throw new Exception(getString(R.string.mfg_error));
            }
            LogModel.i("YT**ReadSyiFragment", "0011");
            // The location helper gets the main handler to post its own messages.
            new GPSLocation(mContext, mfg_no, handler);
            LogModel.i("YT**ReadSyiFragment", "0012");
            handler.sendMessage(handler.obtainMessage(88, "correct time"));
            handler.sendMessage(handler.obtainMessage(88, "mfg"));
            // Outside a plan the count check is skipped and the full read in dispose1 always runs.
            if (!isPlan) {
                showInfo = getString(R.string.connect1) + " - ";
                dispose1();
                return;
            }
            String mpu_time = "";
            try {
                // The returned string must have at least 20 characters: 6-7 become the year after
                // "20", 8-9 the month, 10-11 the day, 12-13 are skipped, and 14-19 the hours,
                // minutes and seconds.
                String time = Y15RW.readAddr(4223282, 8);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                mpu_time = "20" + time.substring(6, 8) + "-" + time.substring(8, 10) + "-" + time.substring(10, 12) + " " + time.substring(14, 16) + ":" + time.substring(16, 18) + ":" + time.substring(18, 20);
                // The parse result is thrown away; it only rejects a malformed value, and any
                // failure leaves mpu_time empty, as does a short string.
                sdf.parse(mpu_time);
            } catch (Exception e) {
                LogModel.printEx("YT**ReadSyiFragment", e);
                mpu_time = "";
            }
            Bundle bundle = new Bundle();
            bundle.putString("mfg_no", mfg_no);
            bundle.putString("due_date", due_date);
            bundle.putString("type", "SYI");
            bundle.putString("kind", kind);
            bundle.putString("mpu_time", mpu_time);
            // Only counts 1 and 2 are handled; any other value does nothing more, and the finally
            // block still resets the button and overlay.
            int count = ReadModel.checkCount(mContext, bundle, handler);
            LogModel.i("YT**ReadSyiFragment", "count:" + count);
            switch (count) {
                case 1:
                    LogCollect.collect(getActivity(), "0023", mfg_no, "1," + TimeModel.getCurrentTime(20));
                    showInfo = getString(R.string.connect1) + " - ";
                    dispose1();
                    break;
                case 2:
                    LogCollect.collect(getActivity(), "0023", mfg_no, "2," + TimeModel.getCurrentTime(20));
                    showInfo = getString(R.string.connect1) + " -- ";
                    dispose2(bundle);
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**ReadSyiFragment", e);
            LogModel.d("YT**ReadSyiFragment", "51" + e.toString());
            disposeError(e);
        } finally {
            handler.sendMessage(handler.obtainMessage(13));
        }
    }

    /**
     * Runs the full read in a fixed order. Each step's failure goes to read()'s catch, except
     * taskRead's; the numbered suffixes in the overlay text show how far it got.
     */
    private synchronized void dispose1() throws Exception {
        fCallBack.showMessage(showInfo + "11");
        Context mContext = getActivity();
        MyApplication.getInstance().setMfg_no(mfg_no);
        MyApplication.getInstance().setMfgBase(mfg_no);
        Bundle bundle = FunctionModel.selectMfgInfo(mContext);
        // The tag is always shown through message 90, whatever isSurvey is.
        handler.sendMessage(handler.obtainMessage(90, "tag:" + bundle.getString("tag")));
        boolean isTcd = bundle.getBoolean("auth");
        // disposeControl also runs when the bundle has no "auth" key, because getBoolean then
        // returns false.
        if (!isTcd) {
            Bundle bIds = new Bundle();
            bIds.putString("mfg", mfg_no);
            IdModel.disposeControl(mContext, bIds);
        }
        YTModel.getTime(mContext, mfg_no, "SYI,B");
        fCallBack.showMessage(showInfo + "21");
        handler.sendMessage(handler.obtainMessage(88, "refresh"));
        fCallBack.showMessage(showInfo + "31");
        Thread.sleep(100);
        handler.sendMessage(handler.obtainMessage(88, "survey param"));
        SyiModel syiModel = new SyiModel(mContext);
        // A taskRead failure does not stop the sequence; it is shown with a "-tr" suffix and the
        // version reads go on.
        try {
            syiModel.taskRead(mfg_no);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e + "-tr"));
        }
        fCallBack.showMessage(showInfo + "41");
        handler.sendMessage(handler.obtainMessage(88, "version"));
        SyiModel.versionMcb();
        SyiModel.versionDsp();
        fCallBack.showMessage(showInfo + "51");
        // save() must come before message 21, because that message shows runTime, runCount and
        // list, which save() sets.
        save(mContext);
        syiModel.taskWrite(mfg_no);
        fCallBack.showMessage(showInfo + "91");
        handler.sendMessage(handler.obtainMessage(21, "显示资料"));
        checkTask1(mContext);
    }

    /**
     * Clears the unit's error counts only after save() has read the error details and counts, then
     * posts doBase to the main thread because it may show a dialog.
     */
    private void checkTask1(final Context mContext) throws Exception {
        SyiModel.errCountClear();
        SyiModel.errRecovery();
        isFirst = ReadModel.checkFirst(mContext, mfg_no);
        handler.post(new Runnable() {
            @Override
            public void run() {
                doBase(mContext);
            }
        });
    }


    /**
     * A failed plan check is reported as message 80 and ends normally, so read() does not send it
     * through disposeError as well.
     */
    private synchronized void dispose2(Bundle bPass) throws Exception {
        fCallBack.showMessage(showInfo + "12");
        Context mContext = getActivity();
        try {
            PlanModel.checkDJ(mContext, getBundle);
        } catch (Exception e2) {
            handler.sendMessage(handler.obtainMessage(13));
            handler.sendMessage(handler.obtainMessage(80, e2.toString()));
            return;
        }
        checkTask2(bPass);
    }

    /**
     * Saves the base record from the bundle built in read() (number, due date, type "SYI", kind
     * and unit time), with the overlay shown around it; a saveBase exception skips the completion
     * message and reaches read()'s catch.
     */
    private void checkTask2(Bundle bPass) throws Exception {
        LogModel.i("YT**ReadSyiFragment", "checkTask2");
        Context context = getActivity();
        fCallBack.showMessage(showInfo + "52");
        try {
            handler.sendMessage(handler.obtainMessage(31));
            ReadModel.saveBase(context, bPass, new ProgressCallBack() {
                @Override
                public void onProgress(int pType, int percent) {
                    LogModel.i("YT**ReadSyiFragment", "p," + pType + "," + percent);
                    if (10 == pType) {
                        if (percent < 100) {
                            handler.sendMessage(handler.obtainMessage(32, "式样读取-" + percent));
                        }
                    }
                }
            });
        } finally {
            handler.sendMessage(handler.obtainMessage(30));
        }
        // Message 22 disables the button and shows a dialog whose confirm button finishes the
        // activity.
        handler.sendMessage(handler.obtainMessage(22, "保养作业已完成"));
    }

    /**
     * Ends both the base-read path and the "no" or skip path of doBase; it only sends and posts
     * messages, so it can be called from the worker or the main thread.
     */
    private void stepEnd(Context mContext) {
        handler.sendMessage(handler.obtainMessage(88, "0K"));
        fCallBack.showMessage(showInfo + "95");
        handler.sendMessage(handler.obtainMessage(20, "ok"));
    }

    /**
     * Builds one bundle that saveRunData, errDetail and errCount all use; it carries the user,
     * group, plan number, a mark derived from the group and plan, and the run figures from the
     * unit.
     */
    private void save(Context mContext) throws Exception {
        handler.sendMessage(handler.obtainMessage(88, "runs"));
        String user = new SharedUser(mContext).getUser();
        String olmGroup = new SharedUser(mContext).getGroup();
        String mark = YTModel.getMark(olmGroup, plan_no);
        String deliver = "00";
        Bundle bPass = new Bundle();
        bPass.putString("mfg_no", mfg_no);
        bPass.putString("mark", mark);
        bPass.putString("user", user);
        bPass.putString("plan_no", plan_no);
        bPass.putString("olmGroup", olmGroup);
        bPass.putBoolean("isSave", true);
        bPass.putString("deliver", deliver);
        bPass.putString("page", "81");
        // runData returns the values under the keys "TIME", "COUNT" and "DISTANCE"; the first two
        // are also kept in fields for message 21.
        Bundle bundleRun = SyiModel.runData();
        runTime = bundleRun.getString("TIME");
        runCount = bundleRun.getString("COUNT");
        String distance = bundleRun.getString("DISTANCE");
        bPass.putString("TIME", runTime);
        bPass.putString("COUNT", runCount);
        bPass.putString("DISTANCE", distance);
        SyiModel syiModel = new SyiModel(mContext);
        syiModel.saveRunData(bPass);
        fCallBack.showMessage(showInfo + "61");
        // detail
        handler.sendMessage(handler.obtainMessage(88, "detail"));
        syiModel.errDetail(bPass);
        fCallBack.showMessage(showInfo + "71");
        list = syiModel.errCount(bPass);
        fCallBack.showMessage(showInfo + "81");
    }

    /**
     * Turns message codes from the worker into UI work; it stops early once the fragment is
     * detached, because the cases need the activity as a Context.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            Context mContext = getActivity();
            try {
                switch (msg.what) {
                    // Shows the text and then opens the check screen for the current number; a
                    // failure there is shown as message 90.
                    case 6:
                        ToastUtils.showLong(mContext, LogModel.getMsg(msg));
                        try {
                            Intent intentFDT = new Intent(mContext, MotCheckActivity.class);
                            intentFDT.putExtra("mfg", mfg_no);
                            startActivity(intentFDT);
                        } catch (Exception e) {
                            LogModel.printEx("YT**ReadSyiFragment", e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        }
                        break;
                    case 11:
                        bt_read.setEnabled(false);
                        StyleUtils.changeButton(bt_read, 10);
                        break;
                    // Clears the re-entry guard, so message 1 can start a new read.
                    case 13:
                        is_on = false;
                        fCallBack.dismissDialog();
                        bt_read.setEnabled(true);
                        StyleUtils.changeButton(bt_read, 11);
                        break;
                    // Ends a successful run by clearing the guard and overlay and showing the
                    // saved-data notice.
                    case 20:
                        is_on = false;
                        fCallBack.dismissDialog();
                        DialogUtils.showDialog(mContext, getString(R.string.data_save_ok));
                        break;
                    // Clears the hint and shows the run time and count; the list is left as it is
                    // when there are no error counts.
                    case 21:
                        tv_hint.setText("");
                        tv_runt.setText(getString(R.string.run_t) + " : " + runTime);
                        tv_runc.setText(getString(R.string.run_c) + " : " + runCount);
                        if (list != null && !list.isEmpty()) {
                            CountAdapter countA = new CountAdapter(mContext, list);
                            lv_tcd.setAdapter(countA);
                        }
                        break;
                    // The alert has no negative label, and its confirm button finishes the host
                    // activity.
                    case 22:
                        handler.sendMessage(handler.obtainMessage(11));
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg),
                                getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        getActivity().finish();
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    case 30:
                        fCallBack.dismissDialog();
                        break;
                    case 31:
                        fCallBack.showDialog();
                        break;
                    case 32:
                        fCallBack.showMessage(msg.obj.toString());
                        break;
                    // The whole Message, not just its text, is passed to the dialog helper.
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    // Step labels are always logged but reach the screen only in survey mode.
                    case 88:
                        LogModel.i("YT**ReadSyiFragment", LogModel.getMsg(msg));
                        if (isSurvey) {
                            String synEnv = LogModel.getMsg(msg);
                            tv_hint.setText(synEnv);
                            ToastUtils.showLong(mContext, synEnv);
                        }
                        break;
                    // Unlike 88, this always shows the text, both in the hint and in a toast.
                    case 90:
                        String synEnv = LogModel.getMsg(msg);
                        tv_hint.setText(synEnv);
                        ToastUtils.showLong(mContext, synEnv);
                        break;
                    case 91:
                        ToastUtils.showShort(mContext, LogModel.getMsg(msg));
                        break;
                    case 111:
                        // Confirm deletes the plan and restarts the full read through message 1;
                        // back finishes the host activity.
                        CustomDialog.showAlertDialog(mContext, msg.obj.toString(),
                                getString(R.string.confirm), getString(R.string.back), new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        try {
                                            PlanModel.deletePlan(mContext);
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
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**ReadSyiFragment", e);
            }
        }
    };

    private void disposeError(Exception e) {
        try {
            if (e.toString().contains("SQLITE")) {
                StringBuilder errorInfo = new StringBuilder();
                for (int i = 0; i < e.getStackTrace().length; i++) {
                    StackTraceElement element = e.getStackTrace()[i];
                    errorInfo.append("F,").append(element.getFileName()).append("\t");
                    errorInfo.append(" L,").append(element.getLineNumber()).append("\t");
                    errorInfo.append(" M,").append(element.getMethodName());
                }
                handler.sendMessage(handler.obtainMessage(80, errorInfo.toString() + getString(R.string.enter) + e.toString()
                        + "-e1" + getString(R.string.enter) + getString(R.string.retry_later)));
            } else {
                handler.sendMessage(handler.obtainMessage(80, e.toString() + "-e2"));
            }
        } catch (Exception e2) {
            LogModel.printEx("YT**ReadSyiFragment", e2);
        }
    }

    /**
     * Every method except initDialog posts to the main handler, so the worker can call them; each
     * call runs in posting order after any messages already queued.
     */
    private final DialogFCallBack fCallBack = new DialogFCallBack() {
        @Override
        public void initDialog(View dialogView) {
            try {
                fl = dialogView.findViewById(R.id.fl);
                tv_msg = dialogView.findViewById(R.id.tv_msg);
            } catch (Exception e) {
                LogModel.printEx("YT**ReadSyiFragment", e);
            }
        }

        @Override
        public void showDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogModel.i("YT**ReadSyiFragment", "showDialog");
                    try {
                        fl.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        LogModel.printEx("YT**ReadSyiFragment", e);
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
                        // A null or empty message leaves the current overlay text unchanged.
                        if (message != null && !message.isEmpty()) {
                            tv_msg.setText(message);
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**ReadSyiFragment", e);
                    }
                }
            });
        }

        @Override
        public void dismissDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogModel.i("YT**ReadSyiFragment", "dismissDialog");
                    try {
                        // Clears the text so the next showDialog does not briefly show the last
                        // step's label.
                        tv_msg.setText("");
                        fl.setVisibility(View.GONE);
                    } catch (Exception e) {
                        LogModel.printEx("YT**ReadSyiFragment", e);
                    }
                }
            });
        }
    };

    // on first read outside a plan, ask whether the elevator runs normally before reading the base data
    private void doBase(Context mContext) {
        // Yes queues message 2 on the worker, which reads the base and then calls stepEnd; No, or
        // a run that is not first or is part of a plan, ends at once through stepEnd.
        if (isFirst && !isPlan) {
            DialogInfo dialogInfo = new DialogInfo.Builder(mContext)
                    .setMessage("电梯是否正常运行？")
                    .setPositive("是")
                    .setNegative("否")
                    .addClick(new DialogInfo.ClickListener() {
                        @Override
                        public void clickPositive(View view) {
                            childHandler.sendMessage(childHandler.obtainMessage(2));
                        }

                        @Override
                        public void clickNegative(View view) {
                            stepEnd(mContext);
                        }
                    }).create();
            dialogInfo.show();
            // The size is set after show(), once the dialog has been shown.
            dialogInfo.setSize(mContext);
        } else {
            stepEnd(mContext);
        }
    }
}
