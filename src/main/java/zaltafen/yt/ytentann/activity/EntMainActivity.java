/*
 * Runs a device session screen: a button connects to a serial port (USB directly, otherwise
 * through a device picker), and a worker thread then reads the unit's serial number and data,
 * refreshes the key, saves details and checks pending tasks. The result decides the next step: a
 * task screen, a countdown dialog, a key screen or the function grid. Blocking work runs on
 * `childHandler`, which sits on its own `HandlerThread`. Every UI change is a numbered message to
 * `handler` on the main looper. The two threads share fields such as `mfg_no`, `isFirst`, `isUp`,
 * `proMax` and `isEnd`, which the worker writes before posting the message that reads them.
 */
package zaltafen.yt.ytentann.activity;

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
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.fenvoto.model.db.LocalHelper;
import com.fenvoto.task.TaskActivity;
import com.fenvoto.task.TaskEntity;
import com.fenvoto.task.TaskModel;
import com.garrilin.view.dialog.DialogInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.authkey.KeyAutoActivity;
import zaltafen.yt.authkey.KeyAutoModel;
import zaltafen.yt.authkey.KeyModel;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.HintException;
import zaltafen.yt.model.IdModel;
import zaltafen.yt.model.VersionModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.PermitUtils;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CircleProgressBar;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.ytapis.Addr09API;
import zaltafen.yt.ytapis.AuthAPI;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ytentann.YTMPUCheck;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytloc.GPSLocation;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.zaltafen.adapter.GvAdapter;
import zaltafen.yt.zaltafen.adapter.GvEntity;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.ytoffline.read.ReadActivity;

/**
 * The worker thread sets most fields in `prepare`, `checkTask` and `doTask`. Main-thread code in
 * `handler` and the click listeners reads them, and it only does so after a message that the
 * worker sends once the values are written.
 */
public class EntMainActivity extends Local09Activity implements View.OnClickListener {
    /**
     * Becomes true only partway through `prepare`. A grid click is accepted only when this flag is
     * set and the application's serial port reports connected.
     */
    private boolean isPermit = false;
    private Button bt_blue;
    private UserGridView gv_show;
    /**
     * Function codes from `FunctionModel.selectItem2`. `showView` turns the codes "D_1", "D_2",
     * "B_1" and "D_3" into tiles and ignores any other entries.
     */
    private List itemList;
    private String mfg_no;
    private AlertDialog alertDialog;
    private CircleProgressBar cp_bar;
    private int proMax;
    private TextView tv_info;
    private LinearLayout ll_warn, ll_wait;
    private String olmGroup;
    /**
     * `isFirst` comes from `checkFirst`, `isUp` from `VersionModel`, and `isAuth` from
     * `selectMfgInfo`. The dialog's OK button sets `isEnd`, which ends the countdown loop in
     * `doTask`. `prepare` sets `isRemedy` to false, and `do501` passes it to the task screen.
     */
    private boolean isFirst, isUp, isGps, isEnd, isRemedy, isAuth;
    private String pcb;
    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * Time of the last grid click that got past the 1000 ms guard; used to reject quick repeat
     * taps.
     */
    private long mLastClickTime = 0;

    /**
     * Message codes for `handler`: T0 opens the task screen through `do501`, and T2 runs `do521`
     * after the task check.
     */
    private final int T0 = 501;
    private final int T2 = 521;

    /**
     * Only on RESULT_OK does doTask run again, on the worker thread.
     */
    private final ActivityResultLauncher launcherTask = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            LogModel.i("YT**EntMainActivity", "launcher task1," + result.getResultCode());
            if (result.getResultCode() == RESULT_OK) {
                // Message 50 makes the worker run `doTask` again. If rank-A tasks are still open,
                // it sends T0 and the task screen opens again, so the loop repeats until none are
                // left or the user cancels.
                childHandler.sendMessage(childHandler.obtainMessage(50));
            }
        }
    });

    /**
     * Returns from the key screen opened by message 1010. On RESULT_OK the worker resumes with
     * `checkTask`; any other result stops the flow at that point.
     */
    private final ActivityResultLauncher launcherKey = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            LogModel.i("YT**EntMainActivity", "launcher key1," + result.getResultCode());
            if (result.getResultCode() == RESULT_OK) {
                childHandler.sendMessage(childHandler.obtainMessage(1010));
            }
        }
    });


    /**
     * Main-thread receiver for every UI step the worker asks for. Messages that arrive after
     * `finish()` are dropped, so no dialog is shown on a closing screen. Any exception in a case
     * is logged and does not crash the loop.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    // Builds a fresh dialog and shows its waiting layout instead of the warning
                    // layout.
                    case 10:
                        initDialog(EntMainActivity.this);
                        ll_warn.setVisibility(View.GONE);
                        ll_wait.setVisibility(View.VISIBLE);
                        break;
                    // Sent by `doTask` before the countdown starts. It builds a new dialog, shows
                    // the HTML list of pending rank-B tasks, and sets the ring's maximum to
                    // `proMax`, which the worker assigned earlier.
                    case 31:
                        initDialog(mContext);
                        tv_info.setText(Html.fromHtml(LogModel.getMsg(msg)));
                        ll_wait.setVisibility(View.GONE);
                        ll_warn.setVisibility(View.VISIBLE);
                        cp_bar.setMax(proMax);
                        break;
                    case 32:
                        // The label shows the seconds left, not the seconds elapsed: with max 5
                        // and progress 2 it reads "3s".
                        cp_bar.setProgressFormatter(new CircleProgressBar.ProgressFormatter() {
                            @Override
                            public CharSequence format(int progress, int max) {
                                return "" + (max - progress) + "s";
                            }
                        });
                        // `msg.obj` holds the worker's loop counter, boxed as an Integer, so it is
                        // parsed back from its string form.
                        cp_bar.setProgress(Integer.parseInt(msg.obj.toString()));
                        break;
                    case 33:
                        // Sent from `doTask`'s finally block, so the countdown dialog closes
                        // whether the loop ran to the end or stopped early.
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        break;
                    case 35:
                        // Passes the serial number to the read screen only if one was read, then
                        // closes this screen.
                        Intent intent = new Intent(EntMainActivity.this, ReadActivity.class);
                        if (mfg_no != null) {
                            intent.putExtra("mfg", mfg_no);
                        }
                        startActivity(intent);
                        finish();
                        break;
                    case T2:
                        do521();
                        break;
                    case T0:
                        do501();
                        break;
                    case 61:
                        LogModel.i("YT**EntMainActivity", "61");
                        // Messages 61 and 62 pair up: `prepare`, `readBase` and `doTask` send 61
                        // at the start and 62 in a finally block. Hiding before showing keeps only
                        // one progress dialog on screen.
                        hideProgressDialog();
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62:
                        LogModel.i("YT**EntMainActivity", "62");
                        hideProgressDialog();
                        break;
                    case 201:
                        // Makes the grid visible again after the connect button hid it. The tiles
                        // are rebuilt only if `prepare` loaded a non-empty item list.
                        gv_show.setVisibility(View.VISIBLE);
                        if (itemList != null && !itemList.isEmpty()) {
                            showView(itemList);
                        }
                        break;
                    case 8:
                        // Code 8 shows a toast and closes the screen, codes 9 and 90 show a long
                        // toast, and code 80 shows a dialog. Error text from the worker uses 90 or
                        // 80.
                        ToastUtils.showShort(mContext, msg);
                        finish();
                        break;
                    case 9:
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 1010:
                        // Opens the key screen for the state in `arg2`, which `prepare` takes from
                        // `KeyAutoModel.checkEnt` (1 to 3). Each state picks its own label, and
                        // any other value launches with no "name" extra.
                        Intent intentKey = new Intent(mContext, KeyAutoActivity.class);
                        intentKey.putExtra("type", "ENT");
                        LogModel.i("YT**EntMainActivity", " arg," + msg.arg2);
                        switch (msg.arg2) {
                            case 1:
                                intentKey.putExtra("name", getString(R.string.code_state1));
                                break;
                            case 2:
                                intentKey.putExtra("name", getString(R.string.code_state2));
                                break;
                            case 3:
                                intentKey.putExtra("name", getString(R.string.code_state3));
                                break;
                        }
                        launcherKey.launch(intentKey);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**EntMainActivity", e);
            }
        }
    };

    /**
     * Returns from the device picker that `disposeBT` opened. On RESULT_OK the worker runs
     * `prepare` with the chosen port.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                LogModel.i("YT**EntMainActivity", "launcher");
                childHandler.sendMessage(childHandler.obtainMessage(2));
            }
        }
    });


    @Override
    protected int getContentViewId() {
        return R.layout.activity_ent_main;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            // Clears the serial number held by the application, so nothing from an earlier session
            // is seen before `prepare` stores a new one. Setup failures show up as a dialog.
            MyApplication.getInstance().setMfg_no(null);
            initView();
            initListeners();
        } catch (Exception e) {
            LogModel.printEx("YT**EntMainActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void initView() {
        bt_blue = findViewById(R.id.bt_connect);
        gv_show = findViewById(R.id.gv_show);
        // `initThread` must run before `initListeners`, because both click handlers post to
        // `childHandler`.
        initThread();
        initTitle(getString(R.string.ent_main), handler);
    }

    public void initListeners() {
        bt_blue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the grid until `prepare` or `readBase` sends message 201. A missing
                // permission only produces a warning toast, and the connect request (worker
                // message 1) is sent anyway.
                gv_show.setVisibility(View.GONE);
                boolean isLocation = PermitUtils.checkBTPermission(EntMainActivity.this);
                LogModel.i("YT**EntMainActivity", "isLocation:" + isLocation);
                if (!isLocation) {
                    Toast.makeText(EntMainActivity.this, getString(R.string.open_permission), Toast.LENGTH_SHORT).show();
                }
                RecordLog.record(mContext, new RecordLog("EntMainA", bt_blue.getText().toString(), mfg_no));
                childHandler.sendMessage(childHandler.obtainMessage(1));
            }
        });
        gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                TextView tv = view.findViewById(R.id.tv);
                String name = tv.getText().toString();
                // Tiles with an empty label are ignored.
                if (!name.isEmpty()) {
                    //防止快速点击
                    long nowTime = System.currentTimeMillis();
                    // A click less than 1000 ms after the last accepted one is rejected before the
                    // try block, so it does not reset the timer. Every accepted click, even one
                    // that throws, sets `mLastClickTime` in the finally block.
                    if ((nowTime - mLastClickTime) < (1000)) {
                        Toast.makeText(EntMainActivity.this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        LogModel.i("YT**EntMainActivity", "isPermit:" + isPermit);
                        ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                        // The empty branch is the pass case. The click goes on only after
                        // `prepare` set `isPermit` and while the port is connected; otherwise the
                        // hint is shown in a dialog.
                        if (isPermit && mISerialPort != null && mISerialPort.getConnectionStatus()) {
                        } else {
                            throw new HintException(getString(R.string.click_con_button));
                        }
                        // When `prepare` found the unit not authorised, `IdModel.disposeControl`
                        // runs again with the serial number on every accepted click.
                        if (!isAuth) {
                            Bundle b = new Bundle();
                            b.putString("mfg", mfg_no);
                            IdModel.disposeControl(mContext, b);
                        }
                        RecordLog.record(mContext, new RecordLog("EntMainA", name, mfg_no));
                        // Picks the screen by comparing the tile label with the same string
                        // resources that `showView` used to create the tiles.
                        if (name.equals(getString(R.string.ann))) {
                            startActivity(new Intent(mContext, EntAnnActivity.class));
                        } else if (name.equals(getString(R.string.el_statue))) {
                            startActivity(new Intent(mContext, EntStateActivity.class));
                        } else if (name.equals(getString(R.string.connect1))) {
                            Intent it = new Intent(mContext, ReadActivity.class);
                            if (mfg_no != null) {
                                it.putExtra("mfg", mfg_no);
                            }
                            startActivity(it);
                        } else if (name.equals(getString(R.string.more))) {
                            Intent intent = new Intent(EntMainActivity.this, EntRemedyActivity.class);
                            intent.putExtra("mfg_no", mfg_no);
                            startActivity(intent);
                        }
                    } catch (HintException e) {
                        handler.sendMessage(handler.obtainMessage(80, e.getMessage()));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    } finally {
                        mLastClickTime = nowTime;
                    }
                }
            }
        });
    }

    /**
     * Runs on the worker thread. If a port is already connected, it calls `change(9)` and goes
     * straight to `prepare`. Otherwise it searches with `findSerialPort`. A USB port found that
     * way also goes straight to `prepare`. Any other result opens the device picker, and
     * `launcher` later starts `prepare`.
     */
    private void disposeBT() {
        try {
            SerialModel serialModel = new SerialModel(this);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                serialModel.change(9);
                prepare();
            } else {
                serialModel.findSerialPort(9, false, handler);
                ISerialPort mISerialPort1 = MyApplication.getInstance().getSerialPort();
                if (mISerialPort1 instanceof UsbSerialPort) {
                    prepare();
                } else {
                    // Posted to the main looper so the picker is launched from the UI thread; the
                    // same 9 is passed as "eltype".
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(EntMainActivity.this, DeviceListActivity.class);
                            intent.putExtra("eltype", 9);
                            launcher.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**EntMainActivity", e);
            SerialModel.initBt(e.toString());
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Session setup on the worker thread. The serial number is read and stored in the application
     * before the other calls that use it. `KeyModel.refreshEnt` must return "OK", or a
     * HintException (code K011) skips every later step. Each error ends in a dialog, and the
     * finally block hides the spinner. The last step depends on `KeyAutoModel.checkEnt`: 0 runs
     * `checkTask` on this thread, 1 to 3 open the key screen through message 1010, and any other
     * value ends the flow here.
     */
    private void prepare() {
        handler.sendMessage(handler.obtainMessage(61, "R " + getString(R.string.please_wait)));
        try {
            // Sets the application's allow flag to true so `showView` can list the D_2 tile;
            // `doTask` clears it again when rank-B tasks are pending.
            MyApplication.getInstance().setAllow(true);
            String group = new SharedUser(mContext).getGroup();
            olmGroup = group;
            LogModel.i("YT**EntMainActivity", "001");
            mfg_no = EntModel.getNumEnt();
            MyApplication.getInstance().setMfg_no(mfg_no);
            Bundle bundle = FunctionModel.selectMfgInfo(this);
            handler.sendMessage(handler.obtainMessage(90, "tag:" + bundle.getString("tag")));
            // When the unit is not authorised, `IdModel.disposeControl` runs once here; grid
            // clicks repeat it later.
            if (bundle.getBoolean("auth")) {
                isAuth = true;
            } else {
                isAuth = false;
                Bundle b = new Bundle();
                b.putString("mfg", mfg_no);
                IdModel.disposeControl(mContext, b);
            }
            setTitle(mfg_no, handler);
            itemList = FunctionModel.selectItem2(this);
            boolean isDelivery = YTMPUCheck.isDelivery();
            // Set before the key refresh, so grid clicks pass the `isPermit` check even if a later
            // step here throws.
            isPermit = true;
            YTModel.getTime(this, mfg_no, "ENT,A");
            EntRW.writeProtect();
            String result = KeyModel.refreshEnt(this);
            String er = "";
            LogModel.i("YT**EntMainActivity", "result:" + result);
            // Putting "OK" first keeps a null result from throwing a NullPointerException; a null
            // result then counts as a failure.
            if (!("OK".equals(result))) {
                er = getString(R.string.retry_later1) + "YT**（K011）\n" + result;
                throw new HintException(er);
            }
            AuthAPI.getEntCode(this, mfg_no);
            try {
                // Any failure in `surveyPara`, or in the 100 ms pause before it, is swallowed, so
                // setup goes on to save details.
                Thread.sleep(100);
                EntModel.surveyPara(this, mfg_no);
            } catch (Exception e) {
            }
            LogModel.i("YT**EntMainActivity", "002");
            String deliver;
            // The delivery check picks which of two codes, "00" or "81", `saveEntDetail` stores.
            if (isDelivery) {
                deliver = "00";
            } else {
                deliver = "81";
            }
            EntModel.saveEntDetail(this, mfg_no, deliver, group, "88");
            EntModel.saveVersion(this, mfg_no);
            LogModel.i("YT**EntMainActivity", "003");
            isRemedy = false;
            // `checkFirst` must run before `doFirst`, because `doFirst` resets the `read_time`
            // that `checkFirst` measures.
            isFirst = checkFirst();
            doFirst(mfg_no);
            disposeOther(mfg_no);
            int state = KeyAutoModel.checkEnt();
            switch (state) {
                case 0:
                    checkTask();
                    break;
                case 1:
                case 2:
                case 3:
                    handler.sendMessage(handler.obtainMessage(1010, 1, state));
                    break;
            }
            LogModel.i("YT**EntMainActivity", "2");
        } catch (HintException e) {
            handler.sendMessage(handler.obtainMessage(80, e.getMessage()));
        } catch (Exception e) {
            LogModel.printEx("YT**EntMainActivity", e);
            LogModel.d("YT**EntMainActivity", e.toString());
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Adds tiles in a fixed order: D_1, D_2, B_1, D_3. D_2 also needs the application's allow
     * flag. For example, ["B_1","D_2"] with the flag cleared by `doTask` gives only the connect1
     * tile.
     */
    private void showView(List itemList) {
        List<GvEntity> entityList = new ArrayList();
        if (itemList.contains("D_1")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.ann));
            entityList.add(entity);
        }

        if (itemList.contains("D_2") && MyApplication.getInstance().isAllow()) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.el_statue));
            entityList.add(entity);
        }

        if (itemList.contains("B_1")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.connect1));
            entityList.add(entity);
        }

        if (itemList.contains("D_3")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.more));
            entityList.add(entity);
        }
        GvAdapter adapter = new GvAdapter(this, entityList);
        gv_show.setAdapter(adapter);
    }

    /**
     * Returns true when the `mfg_data` table has no row for the serial number (one is inserted) or
     * when the stored `read_time` is at least 86,400,000 ms (24 h) old. A true result starts
     * `GPSLocation` and stamps `read_time` with the current time. For example, a `read_time` 25 h
     * ago gives 90,000,000 ≥ 86,400,000, so the result is true.
     */
    private boolean disposeOther(String mfg) {
        boolean isOk = false;
        Cursor cr = null;
        try {
            SQLiteDatabase sql = LocalHelper.getDBHelper(this).openLink();
            String sel = "select * from mfg_data where mfg=?";
            cr = sql.rawQuery(sel, new String[]{mfg});
            if (cr.getCount() > 0) {
                if (cr.moveToFirst()) {
                    String read_time = cr.getString(cr.getColumnIndex("read_time"));
                    long temp = System.currentTimeMillis() - Long.parseLong(read_time);
                    LogModel.i("YT**EntMainActivity", "time:" + temp);
                    if (temp >= 86400000) {
                        isOk = true;
                    }
                }
            } else {
                //insert
                ContentValues cv = new ContentValues();
                cv.put("mfg", mfg);
                cv.put("read_time", System.currentTimeMillis());
                sql.insert("mfg_data", null, cv);
                isOk = true;
            }
            if (isOk) {
                new GPSLocation(this, mfg, handler);
                String up = "update mfg_data set read_time=?  where mfg=?";
                sql.execSQL(up, new String[]{"" + System.currentTimeMillis(), mfg});
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
            // The link is closed in the finally block even when the query throws; the exception
            // itself reaches `prepare`'s handlers.
            LocalHelper.getDBHelper(this).closeLink();
        }
        return isOk;
    }

    /**
     * Started from the "yes" button of the `do521` dialog. A failure only produces a toast, and
     * the finally block shows the grid (201) and hides the spinner (62) in every case.
     */
    private void readBase() {
        handler.sendMessage(handler.obtainMessage(61, "B " + getString(R.string.please_wait)));
        try {
            Addr09API addr09API = new Addr09API(this);
            addr09API.collectBase("3", 1);
        } catch (Exception e) {
            LogModel.printEx("YT**EntMainActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(201));
            handler.sendMessage(handler.obtainMessage(62));
        }

    }

    /**
     * Left empty: the button and the grid each have their own listeners.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Packs the session state into the "task" bundle for the task screen. The values are the ones
     * the worker wrote before it sent T0. The result comes back through `launcherTask`.
     */
    private void do501() {
        Bundle bundle = new Bundle();
        bundle.putString("mfg", mfg_no);
        bundle.putBoolean("up", isUp);
        bundle.putBoolean("remedy", isRemedy);
        bundle.putBoolean("gps", isGps);
        bundle.putString("pcb", pcb);
        LogModel.i("YT**EntMainActivity", "bundle," + bundle);
        Intent intent = new Intent(mContext, TaskActivity.class);
        intent.putExtra("task", bundle);
        launcherTask.launch(intent);
    }

    private void do521() {
        // Only a first or 24-hour-stale session asks the yes/no question: "yes" sends message 52
        // so the worker runs `readBase`, and "no" shows the grid at once. Any other session just
        // shows the grid.
        if (isFirst) {
            if (alertDialog != null) {
                alertDialog.cancel();
            }
            String nGroup;
            if ("1".equals(olmGroup)){
                nGroup = "1";
            }else{
                nGroup = "2";
            }
            DialogInfo dialogInfo = new DialogInfo.Builder(mContext)
                    .setMessage("电梯是否正常运行？").setPositive("是").setNegative("否")
                    .addClick(new DialogInfo.ClickListener() {
                        @Override
                        public void clickPositive(View view) {
                            childHandler.sendMessage(childHandler.obtainMessage(52));
                        }

                        @Override
                        public void clickNegative(View view) {
                            handler.sendMessage(handler.obtainMessage(201));
                        }
                    }).create();
            dialogInfo.show();
            dialogInfo.setSize(mContext);
        } else {
            handler.sendMessage(handler.obtainMessage(201));
        }
    }

    /**
     * Same 24-hour rule as `disposeOther` (no row, or `read_time` at least 86,400,000 ms old), but
     * without GPS or a timestamp update. A missing row is inserted with the current time.
     */
    private boolean checkFirst() {
        boolean isOk = false;
        Cursor cr = null;
        try {
            SQLiteDatabase sql = LocalHelper.getDBHelper(mContext).openLink();
            String sel = "select * from mfg_data where mfg=?";
            cr = sql.rawQuery(sel, new String[]{mfg_no});
            if (cr.getCount() > 0) {
                if (cr.moveToFirst()) {
                    int r = cr.getColumnIndex("read_time");
                    String read_time = cr.getString(r);
                    long temp = System.currentTimeMillis() - Long.parseLong(read_time);
                    LogModel.i("YT**EntMainActivity", "time:" + temp);
                    if (temp >= 86400000) {
                        isOk = true;
                        LogModel.i("YT**EntMainActivity", "003");
                    }
                }
            } else {
                //insert
                ContentValues cv = new ContentValues();
                cv.put("mfg", mfg_no);
                cv.put("read_time", System.currentTimeMillis());
                sql.insert("mfg_data", null, cv);
                isOk = true;
                LogModel.i("YT**EntMainActivity", "002");
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
            LocalHelper.getDBHelper(mContext).closeLink();
        }
        return isOk;
    }

    /**
     * For a first or stale session, starts `GPSLocation` and stamps `read_time` with the current
     * time, so the 24-hour window starts again before `disposeOther` runs.
     */
    private void doFirst(String mfg) {
        if (isFirst) {
            LogModel.i("YT**EntMainActivity", "001");
            new GPSLocation(mContext, mfg, handler);
            try {
                SQLiteDatabase sql = LocalHelper.getDBHelper(mContext).openLink();
                String up = "update mfg_data set read_time=?  where mfg=?";
                sql.execSQL(up, new String[]{"" + System.currentTimeMillis(), mfg});
            } finally {
                LocalHelper.getDBHelper(mContext).closeLink();
            }
        }
    }

    /**
     * Runs on the worker thread. The rank filter is applied only when `isFirst` is set; otherwise
     * `listRank` stays empty and the flow goes straight to `doTask`. A non-empty result opens the
     * task screen, and its RESULT_OK sends 50, which leads back to `doTask`.
     */
    private void checkTask() throws Exception {
        LogModel.i("YT**EntMainActivity", "checkTask1");
        pcb = EntModel.getPcbNo();
        Bundle bUp = VersionModel.isUpdate(mContext, mfg_no);
        isUp = bUp.getBoolean("is_up", false);
        LogModel.i("YT**EntMainActivity", "isUp," + isUp);
        List<TaskEntity> listRank = new ArrayList<>();
        LogModel.i("YT**EntMainActivity", "isFirst," + isFirst);
        List<TaskEntity> entities = TaskModel.checkTask(mContext, mfg_no, pcb);
        if (isFirst) {
            //filter by isUp & isRemedy
            Bundle bundleT = new Bundle();
            bundleT.putBoolean("isUp", isUp);
            bundleT.putBoolean("isRemedy", false);
            listRank = TaskModel.checkTask(entities, bundleT);
        }
        LogModel.i("YT**EntMainActivity", "listRank," + listRank.size());
        if (!listRank.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(T0));
        } else {
            doTask();
        }
    }

    /**
     * Marks task A1 with "0" or "1" depending on `isUp`, then reloads the tasks. Entries whose
     * progress is not "1" are split by rank, and other ranks are ignored. Any open rank-A task
     * sends T0 and returns; the outer finally still hides the spinner. Otherwise the open rank-B
     * tasks are joined into lines of the form "code , name , rank" for the countdown dialog.
     */
    private void doTask() throws Exception {
        LogModel.i("YT**EntMainActivity", "doTask1");
        handler.sendMessage(handler.obtainMessage(61, "T " + getString(R.string.please_wait)));
        try {
            pcb = EntModel.getPcbNo();
            Bundle bUp = VersionModel.isUpdate(mContext, mfg_no);
            isUp = bUp.getBoolean("is_up", false);
            if (isUp) {
                TaskModel.updateTask(mContext, mfg_no, "0", "A1");
            } else {
                TaskModel.updateTask(mContext, mfg_no, "1", "A1");
            }
            List<TaskEntity> entities = TaskModel.checkTask(mContext, mfg_no, pcb);
            List<TaskEntity> listRankA = new ArrayList<>();
            List<TaskEntity> listRankB = new ArrayList<>();
            StringBuilder workSb = new StringBuilder();
            boolean haveWork = false;
            if (!entities.isEmpty()) {
                for (int i = 0; i < entities.size(); i++) {
                    TaskEntity entity = entities.get(i);
                    String code = entity.getCode();
                    String name = entity.getName();
                    String progress = entity.getProgress();
                    String data = entity.getData();
                    String rank = entity.getRank();
                    // The countdown length comes from A1's data, or 5 when that data is null. If
                    // no A1 entry exists, `proMax` keeps its earlier value, which is 0 before it
                    // is first set.
                    if ("A1".equals(code)) {
                        if (data != null) {
                            proMax = Integer.parseInt(data);
                        } else {
                            proMax = 5;
                        }
                    }
                    LogModel.i("YT**EntMainActivity", code + "," + rank + "," + progress);
                    if (!"1".equals(progress)) {
                        if ("A".equals(rank)) {
                            listRankA.add(entity);
                        } else if ("B".equals(rank)) {
                            listRankB.add(entity);
                        }
                    }
                }
                LogModel.i("YT**EntMainActivity", "rank a," + listRankA.size());
                LogModel.i("YT**EntMainActivity", "rank b," + listRankB.size());
                if (!listRankA.isEmpty()) {
                    handler.sendMessage(handler.obtainMessage(T0));
                    return;
                } else if (!listRankB.isEmpty()) {
                    haveWork = true;
                    for (int i = 0; i < listRankB.size(); i++) {
                        TaskEntity entity = listRankB.get(i);
                        workSb.append(entity.getCode());
                        workSb.append(" , ");
                        workSb.append(entity.getName());
                        workSb.append(" , ");
                        workSb.append(entity.getRank());
                        workSb.append("\n");
                    }
                }
            }
            try {
                // Message 31 is sent first, so the dialog exists and its maximum is set before the
                // ticks arrive. The do-while runs at least once and sleeps 1 s per tick until
                // `proMax` is reached or OK sets `isEnd`. With `proMax` 5, ticks 0 to 4 show "5s"
                // down to "1s".
                if (haveWork) {
                    LogModel.i("YT**EntMainActivity", "haveWork");
                    // Clears the allow flag so that the grid omits the D_2 tile while rank-B tasks
                    // are pending.
                    MyApplication.getInstance().setAllow(false);
                    LogModel.i("YT**EntMainActivity", "proMax," + proMax);
                    handler.sendMessage(handler.obtainMessage(31, workSb.toString() + "<br/><br/>请至点击 任务列表 处理对应任务"));
                    int temp = 0;
                    do {
                        LogModel.i("YT**EntMainActivity", temp + "," + isEnd);
                        handler.sendMessage(handler.obtainMessage(32, temp));
                        TimeUnit.SECONDS.sleep(1);
                        temp++;
                    } while (temp < proMax && isEnd == false);
                }
                // T2 is queued before 33, so the main thread runs `do521` before the dialog is
                // cancelled.
                handler.sendMessage(handler.obtainMessage(T2));
                LogModel.i("YT**EntMainActivity", "1isAllow:" + MyApplication.getInstance().isAllow());
            } finally {
                handler.sendMessage(handler.obtainMessage(33));
            }
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }

    }

    /**
     * Creates a new AlertDialog on each call and points `ll_wait`, `ll_warn`, `cp_bar` and
     * `tv_info` at its views, so messages 31 and 32 update the newest dialog. Must run on the main
     * thread.
     */
    private void initDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme2);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_progress, null);
        ll_wait = view.findViewById(R.id.ll_wait);
        ll_warn = view.findViewById(R.id.ll_warn);
        cp_bar = view.findViewById(R.id.cp_bar);
        Button bt_ok = view.findViewById(R.id.bt_ok);
        tv_info = view.findViewById(R.id.tv_info);

        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK ends the countdown loop through `isEnd` and opens the task screen through T0.
                isEnd = true;
                handler.sendMessage(handler.obtainMessage(T0));
            }
        });
        builder.setView(view);
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        // `show()` comes before `getWindow()` and `setLayout()`, so the size is applied to a
        // window that is already showing.
        if (!isFinishing() && alertDialog != null) {
            alertDialog.show();

            Window window = alertDialog.getWindow();
            if (window == null) {
                throw new AssertionError();
            }
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            if (manager == null) {
                throw new AssertionError();
            }
            manager.getDefaultDisplay().getMetrics(dm);

            // 对话框宽度为屏幕宽度的75%
            int width = dm.widthPixels;
            // Integer division comes first: a width of 1080 gives 270 × 3 = 810 px, and 1081 also
            // gives 810.
            window.setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker looper; messages still queued for `childHandler` are discarded.
        handlerThread.quit();
    }

    /**
     * A single worker thread handles messages one at a time and in order, so `disposeBT`,
     * `prepare`, `doTask`, `readBase` and `checkTask` never overlap. An exception from any of them
     * ends in a long toast.
     */
    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 1:
                            disposeBT();
                            break;
                        case 2:
                            prepare();
                            break;
                        case 50:
                            doTask();
                            break;
                        case 52:
                            readBase();
                            break;
                        case 1010:
                            checkTask();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**EntMainActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Time of the last back press that showed the exit hint.
     */
    private long mExitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //短时间内按两次返回键就退出Activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second back press within 2000 ms closes the screen. For example, presses at t and
            // t+1500 exit, while presses at t and t+2500 show the hint twice.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, R.string.back_info, Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
