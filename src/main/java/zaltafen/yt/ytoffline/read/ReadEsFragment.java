/*
 * Reads an ES unit for the serial number passed in the fragment arguments, saves what it reports,
 * and shows the result in this fragment. initData starts a HandlerThread whose childHandler runs
 * read, and every UI step that worker code needs is sent by message code to the main-looper
 * handler; fCallBack's progress overlay posts to that same handler. read compares the unit's
 * number with the expected one, and when the unit reports a number containing an asterisk it asks
 * the user to confirm writing it. It then runs disposeEs or disposeEs2, chosen by isPlan and
 * ReadModel.checkCount. mfg_no, list, cv_runs, isUp and showInfo are written on the worker thread
 * and read on the main thread.
 */
package zaltafen.yt.ytoffline.read;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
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

import com.fenvoto.mpua.units.DialogFCallBack;

import java.text.SimpleDateFormat;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.fdt.MotCheckActivity;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.CountAdapter;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytcallback.BaseCallBack;
import zaltafen.yt.ytcallback.ProgressCallBack;
import zaltafen.yt.ytcallback.ResultCallBack;
import zaltafen.yt.ytloc.GPSLocation;
import zaltafen.yt.ytyesann.activity.EsRfgRemedyActivity;
import zaltafen.yt.ytyesann.model.EsMPUG;
import zaltafen.yt.ytyesann.model.EsParamApi;
import zaltafen.yt.ytyesann.model.EsRemedyModel;
import zaltafen.yt.ytyesann.model.EsVersionModel;

public class ReadEsFragment extends Fragment {
    /**
     * Worker thread that owns childHandler's looper; started in initThread and quit in onDestroy.
     */
    private HandlerThread handlerThread;
    private TextView tv_runt;
    private TextView tv_runc;
    private Button bt_read;
    private ListView lv_tcd;
    /**
     * When false, read skips the time and count checks and goes straight to disposeEs.
     */
    private boolean isPlan;
    private String kind;
    /**
     * The arguments are kept whole because PlanModel.checkDJ and PlanModel.savePlan take the full
     * bundle, not single values.
     */
    private Bundle getBundle;
    /**
     * getMfgNo is the expected unit number; read compares the unit's number against it and writes
     * it to the unit after the asterisk confirmation.
     */
    private String getMfgNo, due_date, plan_no;
    /**
     * isUp is set by the version-check callback and decides whether MotCheckActivity opens;
     * isResult carries onResult's flag into the later onData log call.
     */
    private boolean isUp, isResult;
    List list;
    ContentValues cv_runs;
    /**
     * Prefix for the progress text; read sets it to " - " before disposeEs and " -- " before
     * disposeEs2, and each step appends its own number.
     */
    private String showInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_read_es, container, false);
        // initView must run before initData, because the worker may post a showDialog that touches
        // the overlay views as soon as initData starts it.
        initView(view);
        initData();
        return view;

    }

    private void initView(View view) {
        tv_runt = view.findViewById(R.id.tv_runt);
        tv_runc = view.findViewById(R.id.tv_runc);
        lv_tcd = view.findViewById(R.id.lv_tcd);
        // bt_read lives in the host activity's layout, not in this fragment's view, so the host
        // must be a ReadActivity or the cast throws.
        ReadActivity activity = (ReadActivity) getActivity();
        if(activity == null) throw new AssertionError();
        bt_read = activity.findViewById(R.id.bt_read);
        // Gives fCallBack the overlay views it toggles; showDialog and showMessage have nothing to
        // change until this has run.
        fCallBack.initDialog(view);
    }

    /**
     * Runs read and the other device steps off the main thread; created in initThread, so it is
     * null until initData has run.
     */
    private Handler childHandler;

    private void initData() {
        // The thread and childHandler must exist before message 1 is sent at the end of this
        // method.
        initThread();
        getBundle = getArguments();
        if (getBundle != null) {
            getMfgNo = getBundle.getString("mfg_no");
            due_date = getBundle.getString("due_date");
            plan_no = getBundle.getString("plan_no");
            isPlan = getBundle.getBoolean("is_plan");
            kind = getBundle.getString("kind");
            LogModel.i("YT**ReadEsFragment", "bundle:" + getBundle.toString());
        }
        // Queues the first read on the worker, so each time the view is created the unit is read
        // again.
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    /**
     * Registered in a field initializer because AndroidX requires registration before the fragment
     * is created; launched from message 12. Only RESULT_OK triggers message 2, which refreshes the
     * run and count display; any other result code changes nothing.
     */
    private final ActivityResultLauncher launcher1 = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    LogModel.i("YT**ReadEsFragment", "launcher task1," + result.getResultCode());
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        childHandler.sendMessage(childHandler.obtainMessage(2));
                    }
                }
            });

    /**
     * All three message codes (1, 2, 21) run in order on one thread, so two reads never overlap.
     */
    private void initThread() {
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Returning false drops the message once the host activity is gone or finishing,
                // so no device work starts for a closing screen.
                if (getActivity() == null || getActivity().isFinishing())
                    return false;
                try {
                    switch (msg.what) {
                        case 1:
                            read(getActivity());
                            break;
                        case 2:
                            // Message 11 redraws the run times, run hours and count list from the
                            // fields disposeEs filled; the 100 ms sleep holds the worker before it
                            // takes the next message.
                            handler.sendMessage(handler.obtainMessage(11));
                            Thread.sleep(100);
                            break;
                        case 21:
                            try {
                                // Reached after the user confirms the number from the main
                                // handler's case 21; write failures are shown as a toast and
                                // logged, and read still runs below.
                                EsMPUG.writeMfg(msg.obj.toString());
                            } catch (Exception e) {
                                handler.sendMessage(handler.obtainMessage(90, e.toString()));
                                LogCollect.collect(getActivity(), "0017", mfg_no, "MFG W," + e);
                            }
                            // The unit is read again after the write, so if its number still
                            // contains an asterisk the confirmation dialog comes back.
                            read(getActivity());
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**ReadEsFragment", e);
                }
                return false;
            }
        });
    }

    /**
     * Holds the number last read from the unit; it starts as the text "null", so log calls made
     * before any read still have a value to record.
     */
    private String mfg_no = "null";

    /**
     * Each exit from this method passes through the finally block, which hides the overlay and
     * re-enables bt_read with message 31. Errors from any step are shown in a dialog with message
     * 80 and logged with code 0017.
     */
    private void read(Context activity) {
        try {
            fCallBack.showDialog();
            fCallBack.showMessage(getString(R.string.please_wait));
            // EsMPUG.getNumES reads the number from the unit and overwrites the field, so later
            // steps and log entries use the unit's value.
            mfg_no = EsMPUG.getNumES();
            if (mfg_no.contains("*")) {
                // A number with an asterisk hands control to the main thread's confirmation
                // dialog; the return still runs the finally block, so the overlay closes while the
                // dialog waits.
                handler.sendMessage(handler.obtainMessage(21, getMfgNo));
                return;
            }

            if (!mfg_no.equals(getMfgNo)) {
                // A mismatch ends the read here: the exception text, the confirm_id string
                // followed by the unit's number, reaches the user through message 80.
                throw new Exception(getString(R.string.confirm_id) + mfg_no);
            }
            LogModel.i("YT**ReadEsFragment", "0011");

            new GPSLocation(activity, mfg_no, handler);
            LogModel.i("YT**ReadEsFragment", "0012");

            // Without a plan the count check is skipped and the full save and clear path runs.
            if (!isPlan) {
                showInfo = getString(R.string.connect1) + " - ";
                disposeEs(getActivity());
                return;
            }
            String mpu_time;
            try {
                String time = EsMPUG.correctTime(activity, mfg_no);
                LogModel.i("YT**ReadEsFragment", "time:" + time);
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Takes two-digit fields at positions 0, 2, 4, 8, 10 and 12 and skips positions 6
                // to 7; for example "24031502103045" becomes "2024-03-15 10:30:45".
                mpu_time = "20" + time.substring(0, 2) + "-" + time.substring(2, 4) + "-" +
                        time.substring(4, 6) + " " + time.substring(8, 10) + ":" + time.substring(10, 12)
                        + ":" + time.substring(12, 14);
                // The parse result is discarded; it only makes a badly formed time throw, and that
                // throw, or a string shorter than 14 characters, leaves mpu_time empty.
                sdf.parse(mpu_time);
            } catch (Exception e) {
                LogModel.printEx("YT**ReadEsFragment", e);
                mpu_time = "";
            }

            Bundle bundle = new Bundle();
            bundle.putString("mfg_no", mfg_no);
            bundle.putString("due_date", due_date);
            bundle.putString("type", "ES");
            bundle.putString("kind", kind);
            bundle.putString("mpu_time", mpu_time);
            // The count chooses the path: 1 runs disposeEs, 2 runs disposeEs2 after the plan
            // check, and any other value only reaches the finally block.
            int count = ReadModel.checkCount(activity, bundle, handler);
            LogModel.i("YT**ReadEsFragment", "count:" + count);
            switch (count) {
                case 1: {
                    LogCollect.collect(getActivity(), "0023", mfg_no, "1,"
                            + TimeModel.getCurrentTime(20));
                    showInfo = getString(R.string.connect1) + " - ";
                    disposeEs(getActivity());
                    break;
                }
                case 2: {
                    try {
                        PlanModel.checkDJ(getActivity(), getBundle);
                    } catch (Exception e) {
                        // If PlanModel.checkDJ fails, messages 103 and 80 are sent, with 80
                        // showing the exception text, and disposeEs2 is never run.
                        handler.sendMessage(handler.obtainMessage(103));
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                        return;
                    }
                    LogCollect.collect(getActivity(), "0023", mfg_no, "2,"
                            + TimeModel.getCurrentTime(20));
                    showInfo = getString(R.string.connect1) + " -- ";
                    disposeEs2(getActivity());
                    break;
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**ReadEsFragment", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
            LogCollect.collect(activity, "0017", mfg_no, "Read," + e.toString());
        } finally {
            // Both steps are queued to the main thread, so they take effect after any message the
            // paths above already sent.
            fCallBack.dismissDialog();
            handler.sendMessage(handler.obtainMessage(31));
        }
    }

    /**
     * Disables bt_read, checks the unit's version, saves the version, counts, faults and run data,
     * then clears the unit's records if all three saves succeeded. With no pending update it may
     * start the MPUG remedy, shows the saved data and may open the RFG2 remedy screen. Throws only
     * from the sleep or the remedy calls made outside try blocks.
     */
    private void disposeEs(Context activity) throws Exception {
        handler.sendMessage(handler.obtainMessage(30));
        fCallBack.showMessage(showInfo + "10");
        String ver = "";
        isUp = false;
        try {
            // If reading the version fails, ver stays empty and the later saves still run.
            ver = (String) EsMPUG.getMPUVersion().get("name");
            LogModel.i("YT**ReadEsFragment", "ver:" + ver);
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg_no);
            bundle.putString("mpu_name", "EMU/U1");
            bundle.putString("version", ver);
            // isUp is read further down, so only a callback that has fired by then can open
            // MotCheckActivity.
            EsVersionModel.checkUpdate(activity, bundle, new BaseCallBack() {
                @Override
                public void onCallBack(boolean b, String s) {
                    isUp = b;
                }
            });
        } catch (Exception e) {
            LogCollect.collect(activity, "0017", mfg_no, "Version," + e.toString());
        }
        fCallBack.showMessage(showInfo + "20");
        SharedUser sharedUser = new SharedUser(activity);
        String user = sharedUser.getUser();
        String olmGroup = sharedUser.getGroup();

        Bundle bundle = new Bundle();
        bundle.putString("mfg", mfg_no);
        // Appending "" turns a null version into the text "null" instead of storing null.
        bundle.putString("version_code", ver + "");
        bundle.putString("user", user);
        bundle.putString("page", "81");
        bundle.putString("plan_no", plan_no);
        bundle.putString("olmGroup", olmGroup);

        try {
            EsMPUG.saveVersion(activity, bundle);
        } catch (Exception e) {
            LogCollect.collect(activity, "0017", mfg_no, "Version S," + e.toString());
        }

        fCallBack.showMessage(showInfo + "30");
        // Starts true and is cleared by any failed count, fault or run save, so the unit's records
        // are kept if anything was not stored.
        boolean saved = true;
        try {
            // list and cv_runs are read later by the main handler's case 11; that case runs even
            // after a failed save here, and any exception it hits is caught and logged there.
            list = EsMPUG.saveErrCNT(activity, bundle);
        } catch (Exception e) {
            saved = false;
            LogCollect.collect(activity, "0017", mfg_no, "Count," + e.toString());
        }
        fCallBack.showMessage(showInfo + "40");
        try {
            EsMPUG.saveFault(activity, bundle);
        } catch (Exception e) {
            saved = false;
            LogCollect.collect(activity, "0017", mfg_no, "Fault," + e.toString());
        }
        fCallBack.showMessage(showInfo + "50");
        try {
            cv_runs = EsMPUG.saveRun(activity, bundle);
        } catch (Exception e) {
            saved = false;
            LogCollect.collect(activity, "0017", mfg_no, "Run," + e.toString());
        }
        fCallBack.showMessage(showInfo + "60");
        // The clears run only when the count, fault and run save steps all succeeded, so the
        // device records are stored before they are erased.
        try {
            if (saved) {
                EsMPUG.clearFault();
                EsMPUG.clearCount();
                EsMPUG.clearDetail();
            }
        } catch (Exception e) {
            LogCollect.collect(activity, "0017", mfg_no, "Clear," + e.toString());
        }
        fCallBack.showMessage(showInfo + "70");

        // A pending update skips the remedy checks and the data display; message 62 opens
        // MotCheckActivity instead.
        if (isUp) {
            handler.sendMessage(handler.obtainMessage(62));
        } else {
            fCallBack.showMessage(showInfo + "80");
            Bundle b = new Bundle();
            b.putString("mfg", mfg_no);
            b.putString("kind", "MPUG");
            if (EsRemedyModel.checkRemedy(activity, b)) {
                // onData logs success or failure from isResult, so it relies on onResult having
                // run before it.
                EsRemedyModel.onRemedy(getActivity(), b, new ResultCallBack() {
                    @Override
                    public void onResult(boolean b) {
                        isResult = b;
                    }

                    @Override
                    public void onData(String data) {
                        if (isResult) {
                            LogCollect.collect(getActivity(), "0016", mfg_no, "MPUG 技通对策,true");
                        } else {
                            LogCollect.collect(getActivity(), "0016", mfg_no, "MPUG 技通对策,false," + data);
                        }
                    }
                });
                // A failure to collect the base parameters is only logged and does not stop the
                // read.
                try {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("mfg_no", mfg_no);
                    bundle1.putString("node", "4");
                    bundle1.putString("tag", "MPUG");
                    bundle1.putString("tag1", "0");
                    EsParamApi.collectBase(getActivity(), bundle1);
                } catch (Exception e) {
                    LogModel.printEx("YT**ReadEsFragment", e);
                }
            }
            fCallBack.showMessage(showInfo + "90");
            Thread.sleep(100);

            Bundle b1 = new Bundle();
            b1.putString("mfg", mfg_no);
            b1.putString("kind", "RFG2");
            // Sent before the RFG2 check, so the saved data is shown whether or not the remedy
            // screen opens.
            handler.sendMessage(handler.obtainMessage(11));
            fCallBack.showMessage(showInfo + "97");
            if (EsRemedyModel.checkRemedy(getActivity(), b1)) {
                // Message 12 launches EsRfgRemedyActivity through launcher1; its RESULT_OK later
                // triggers a refresh of the display.
                handler.sendMessage(handler.obtainMessage(12));
            }
        }
    }

    /**
     * Runs for count 2: it checks the version and remedies like disposeEs but saves no counts,
     * faults or run data and clears nothing on the unit, so message 11 is never sent here. When no
     * RFG2 remedy is needed it saves the base data and the plan, then reports completion.
     */
    private void disposeEs2(Context activity) throws Exception {
        handler.sendMessage(handler.obtainMessage(30));
        fCallBack.showMessage(showInfo + "12");
        isUp = false;
        try {
            String ver = (String) EsMPUG.getMPUVersion().get("name");
            LogModel.i("YT**ReadEsFragment", "ver:" + ver);
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg_no);
            bundle.putString("mpu_name", "EMU/U1");
            bundle.putString("version", ver);
            EsVersionModel.checkUpdate(activity, bundle, new BaseCallBack() {
                @Override
                public void onCallBack(boolean b, String s) {
                    isUp = b;
                }
            });
        } catch (Exception e) {
            LogCollect.collect(activity, "0017", mfg_no, "Version," + e.toString());
        }
        // isUp reflects only a callback that has fired by this point; when true, MotCheckActivity
        // opens and no plan is saved.
        if (isUp) {
            handler.sendMessage(handler.obtainMessage(62));
        } else {
            fCallBack.showMessage(showInfo + "22");
            Bundle b = new Bundle();
            b.putString("mfg", mfg_no);
            b.putString("kind", "MPUG");
            if (EsRemedyModel.checkRemedy(activity, b)) {
                EsRemedyModel.onRemedy(getActivity(), b, new ResultCallBack() {
                    @Override
                    public void onResult(boolean b) {
                        isResult = b;
                    }

                    @Override
                    public void onData(String data) {
                        if (isResult) {
                            LogCollect.collect(getActivity(), "0016", mfg_no, "MPUG 技通对策,true");
                        } else {
                            LogCollect.collect(getActivity(), "0016", mfg_no, "MPUG 技通对策,false," + data);
                        }
                    }
                });
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("mfg_no", mfg_no);
                    bundle.putString("node", "4");
                    bundle.putString("tag", "MPUG");
                    bundle.putString("tag1", "0");
                    EsParamApi.collectBase(getActivity(), bundle);
                } catch (Exception e) {
                    LogModel.printEx("YT**ReadEsFragment", e);
                }
            }
            fCallBack.showMessage(showInfo + "32");
            Thread.sleep(100);

            Bundle b1 = new Bundle();
            b1.putString("mfg", mfg_no);
            b1.putString("kind", "RFG2");
            // Opening the RFG2 remedy screen takes the place of saving the plan here.
            if (EsRemedyModel.checkRemedy(getActivity(), b1)) {
                handler.sendMessage(handler.obtainMessage(12));
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("mfg_no", mfg_no);
                bundle.putString("type", "ES");
                try {
                    // Progress updates are ignored; only success or an exception matters.
                    ReadModel.saveBase(activity, bundle, new ProgressCallBack() {
                        @Override
                        public void onProgress(int tag, int progress) {

                        }
                    });
                } catch (Exception e) {
                    LogModel.printEx("YT**ReadEsFragment", e);
                    // A base-save failure is shown as a toast, but the plan is still saved.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                fCallBack.showMessage(showInfo + "82");
                // An exception here leaves this method and reaches read's catch, which shows it
                // with message 80, so message 110 is not sent.
                PlanModel.savePlan(activity, getBundle);
                fCallBack.showMessage(showInfo + "92");
                // Message 110 shows a dialog whose confirm button finishes the host activity.
                handler.sendMessage(handler.obtainMessage(110, "保养作业已完成"));
            }
        }
    }

    /**
     * Runs on the main looper and carries out every UI request the worker sends. Each case is
     * inside a try, so a failure in one message is logged and the next message is still handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the fragment is detached are dropped.
            if (getActivity() == null) return;
            Context activity = getActivity();
            try {
                switch (msg.what) {
                    case 62: {
                        try {
                            Intent intent = new Intent(activity, MotCheckActivity.class);
                            intent.putExtra("mfg", mfg_no);
                            // A failed start is shown as a toast via message 90.
                            startActivity(intent);
                        } catch (Exception e) {
                            LogModel.printEx("YT**ReadEsFragment", e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        }
                        break;
                    }
                    case 111: {
                        CustomDialog.showAlertDialog(activity, LogModel.getMsg(msg), getString(R.string.confirm), getString(R.string.back),
                                new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        try {
                                            // Deleting the stored plan and then queuing message 1
                                            // starts a fresh read; if the delete fails, message 60
                                            // is sent with the error and no read starts.
                                            PlanModel.deletePlan(activity);
                                            childHandler.sendMessage(childHandler.obtainMessage(1));
                                        } catch (Exception e) {
                                            handler.sendMessage(handler.obtainMessage(60, e.toString()));
                                        }
                                    }

                                    @Override
                                    public void clickNegative() {
                                        // Backing out closes the host activity instead of
                                        // retrying.
                                        getActivity().finish();
                                    }
                                });
                        break;
                    }
                    case 110: {
                        // Message 30 is queued while 110 is being handled, so it lands after any
                        // 31 that read's finally has already queued, and bt_read then ends up
                        // disabled.
                        handler.sendMessage(handler.obtainMessage(30));
                        CustomDialog.showAlertDialog(activity, LogModel.getMsg(msg), getString(R.string.confirm), null,
                                new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        getActivity().finish();
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    }
                    case 12: {
                        Intent intent1 = new Intent(activity, EsRfgRemedyActivity.class);
                        intent1.putExtra("mfg", mfg_no);
                        // Uses launcher1 so the remedy screen's result can trigger a refresh on
                        // the worker thread.
                        launcher1.launch(intent1);
                        break;
                    }
                    case 11: {
                        // Reads the fields disposeEs filled; the run count and hours come from the
                        // "run_times" and "run_hours" entries of cv_runs.
                        tv_runc.setText(getString(R.string.run_c) + " : " + cv_runs.getAsString("run_times"));
                        tv_runt.setText(getString(R.string.run_t) + " : " + cv_runs.getAsString("run_hours"));
                        CountAdapter adapter = new CountAdapter(getActivity(), list);
                        lv_tcd.setAdapter(adapter);
                        break;
                    }
                    case 30:
                        bt_read.setEnabled(false);
                        StyleUtils.changeButton(bt_read, 10);
                        break;
                    case 31:
                        bt_read.setEnabled(true);
                        StyleUtils.changeButton(bt_read, 11);
                        break;
                    case 90:
                        // Shows the message's text as a long toast; used for errors that do not
                        // stop the current read.
                        ToastUtils.showLong(activity, msg);
                        break;
                    case 21: {
                        String mfg = msg.obj.toString();
                        CustomDialog.showAlertDialog(activity, "作番为：" + mfg + "，请确认",
                                getString(R.string.confirm), getString(R.string.cancel),
                                new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        // Only a positive answer queues the write on the worker;
                                        // cancelling leaves the unit unchanged and no new read
                                        // starts.
                                        childHandler.sendMessage(childHandler.obtainMessage(21, mfg));
                                    }

                                    @Override
                                    public void clickNegative() {

                                    }
                                });
                        break;
                    }
                    case 80:
                        // Used for errors that end a read, such as a number mismatch or a failed
                        // plan check.
                        DialogUtils.showDialog(activity, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**ReadEsFragment", e);
            }
        }
    };

    /**
     * Overlay shown while the worker runs. Every method posts its view change to the main handler,
     * so the worker thread can call them directly. Each view access is in a try, so an overlay
     * that was never set up is logged instead of crashing.
     */
    private final DialogFCallBack fCallBack = new DialogFCallBack() {
        private View fl;
        private TextView tv_msg;

        @Override
        public void initDialog(View inflate) {
            try {
                fl = inflate.findViewById(R.id.fl);
                tv_msg = inflate.findViewById(R.id.tv_msg);
            } catch (Exception e) {
                LogModel.printEx("YT**ReadEsFragment", e);
            }
        }

        @Override
        public void showDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogModel.i("YT**ReadEsFragment", "showDialog");
                    try {
                        fl.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        LogModel.printEx("YT**ReadEsFragment", e);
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
                        LogModel.i("YT**ReadEsFragment", "message:" + message);
                        // Null or empty text leaves the current message shown.
                        if (message != null && message.length() > 0) {
                            tv_msg.setText(message);
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**ReadEsFragment", e);
                    }
                }
            });
        }

        @Override
        public void dismissDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogModel.i("YT**ReadEsFragment", "dismissDialog");
                    try {
                        // The text is cleared before hiding, so the next showDialog does not show
                        // the previous read's last step.
                        tv_msg.setText("");
                        fl.setVisibility(View.GONE);
                    } catch (Exception e) {
                        LogModel.printEx("YT**ReadEsFragment", e);
                    }
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        // Quitting the looper discards messages still waiting on the worker. Messages already
        // queued on the main handler still run, but they stop at its getActivity() check.
        super.onDestroy();
        if (handlerThread != null)
            handlerThread.quit();
    }
}
