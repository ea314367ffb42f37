/*
 * Shows the checklist of tasks for one item identified by mfg and pcb, and runs or launches the
 * work behind each task. Task loading and the B2 and B6 work run on a background HandlerThread
 * through childHandler. UI updates go back through the main-looper handler, using numeric message
 * codes. Message 1001 reloads the list; it is sent from onResume, from the result launchers and
 * after B2 finishes. Clicking a row stores the clicked entity in a field before messaging the
 * worker, so the worker reads shared fields that the UI thread sets.
 */
package com.fenvoto.task;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.fenvoto.mpua.activity.RemedyAdActivity;
import com.fenvoto.mpua.activity.RemedyGtActivity;
import com.fenvoto.mpua.activity.Y15PcbActivity;
import com.fenvoto.mpua.activity.Y15TaskSurveyActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.fdt.MotCheckActivity;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.DistanceUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytentann.activity.EntPcbActivity;
import zaltafen.yt.ytloc.GPSLocation;
import zaltafen.yt.ytloc.GpsDbHelper;
import zaltafen.yt.zaltafen.LocalMainActivity;

public class TaskActivity extends LocalMainActivity {

    private static final String TAG = "YT**TaskActivity";

    private TextView tv_msg;
    private ListView lv_item;
    /**
     * Set once from the "task" bundle in initData and used as query and update keys; they stay
     * null if that bundle is absent.
     */
    private String mfg, pcb;
    /**
     * Flags that decide whether the A1 and A2 tasks are listed or marked with "1" straight away in
     * checkWork.
     */
    private boolean isUp, isRemedy;
    /**
     * Replaced on every checkWork run, pointing at the same list the adapter receives.
     */
    private List taskEntities;
    /**
     * Written on the UI thread when a row is clicked; entityB2 and entityB6 are then read by the
     * worker thread for messages 1202 and 1206.
     */
    private TaskEntity entityA1, entityA2, entityB1, entityB2, entityB6, entityB7;
    private HandlerThread handlerThread;
    /**
     * Null until initThread runs, which is why onResume checks it before sending the first reload.
     */
    private Handler childHandler;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_task;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            this.initView();
            this.initTitle();
        } catch (Exception e) {
            LogModel.d(TAG, e.toString());
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        try {
            this.initData();
            this.initThread();
        } catch (Exception e) {
            LogModel.d(TAG, e.toString());
        }
    }

    /**
     * Sends 1001 again each time the screen returns to the foreground, so tasks finished in
     * activities started without a result launcher (B3, B6) are reloaded here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (childHandler != null) {
            this.childHandler.sendMessage(this.childHandler.obtainMessage(1001));
        }
    }

    private void initView() {
        tv_msg = findViewById(R.id.tv_msg);
        lv_item = findViewById(R.id.lv_item);
    }

    private void initTitle() {

        this.initTitle(getString(R.string.task_list));
        this.initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
    }

    /**
     * Reads the launch bundle "task"; "up" and "remedy" default to false, which makes checkWork
     * mark A1 and A2 instead of listing them.
     */
    private void initData() {
        Bundle extras = getIntent().getBundleExtra("task");
        if (extras != null) {
            mfg = extras.getString("mfg");
            setTitle(mfg, handler);
            pcb = extras.getString("pcb");
            isUp = extras.getBoolean("up", false);
            isRemedy = extras.getBoolean("remedy", false);
        }
    }

    /**
     * Runs on the worker thread and checks the distance between the stored location for mfg and
     * the target in the task data. Each pass passes "1" (in range or bad data) or "2" (still out
     * of range on the third pass while progress is "0") to TaskModel.updateTask for B2 and saves
     * the measurement. It always ends by hiding the dialog and sending 2 so the list reloads.
     */
    private void doB2(TaskEntity entityB2) {
        int count = 0;
        boolean isRepeat = true, isMatch = true;
        try {
            this.handler.sendMessage(this.handler.obtainMessage(61, entityB2.getName()));
            // retry up to three times while the location is still out of range
            while (isRepeat & isMatch) {
                // Each pass builds a new GPSLocation and then waits one second before reading the
                // table, giving the location a chance to be stored first.
                GPSLocation location = new GPSLocation(this, this.mfg, this.handler);
                Thread.sleep(1000);

                String lon = "", lat = "", mLon, mLat, gRange = "-1";
                // Only the first row for this mfg is used; with no row, lon and lat stay empty
                // strings.
                SQLiteDatabase database = new GpsDbHelper(mContext).getWritableDatabase();
                Cursor cursor = null;
                boolean isError = false, isSave = false;
                try {
                    String sql = "select * from mfg_location_up where mfg=? ";
                    cursor = database.rawQuery(sql, new String[]{this.mfg});
                    if (cursor.getCount() != 0) {
                        int lonIndex = cursor.getColumnIndex("long");
                        int latIndex = cursor.getColumnIndex("lat");
                        if (cursor.moveToFirst()) {
                            lon = cursor.getString(lonIndex);  //获取数据
                            lat = cursor.getString(latIndex);
                        }
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                // Task data is "lon,lat,range"; null, empty or fewer than three comma parts counts
                // as an error, which ends the loop.
                String data = entityB2.getData();
                if (data == null || data.isEmpty()) {
                    isError = true;
                } else {
                    LogModel.i(TAG, "data," + data);
                    String[] strings = data.split(",");
                    if (strings.length >= 3) {
                        LogModel.i(TAG, strings[0] + "-" + strings[1] + "-" + strings[2]);
                        mLon = strings[0];
                        mLat = strings[1];
                        String sRang = strings[2];
                        if (lon.isEmpty() || lat.isEmpty() || mLon.isEmpty() || mLat.isEmpty()) {
                            isError = true;
                        }
                        gRange = DistanceUtils.getDistance(lon, lat, mLon, mLat);
                        LogModel.i(TAG, "gRange," + gRange);
                        // Example: data "120.1,30.2,500" with a computed distance of "650.3" gives
                        // 650.3 > 500, so the pass counts as out of range and the loop retries; a
                        // distance of "120" passes "1" and stops the loop.
                        long lRange = Long.parseLong(sRang);
                        if (Double.parseDouble(gRange) > lRange) {
                            isMatch = true;
                        } else {
                            isMatch = false;
                        }

                        if (isMatch) {
                            LogModel.i(TAG, "B2.getProgress()1,"+entityB2.getProgress());
                            // count is 2 only on the third pass, so "2" is recorded once, after
                            // all retries have failed.
                            if (("0".equals(entityB2.getProgress()) & count == 2)) {
                                isSave = true;
                                TaskModel.updateTask(this.mContext, this.mfg, "2", "B2");
                            }
                        } else {
                            isSave = true;
                            TaskModel.updateTask(this.mContext, this.mfg, "1", "B2");
                        }
                    } else {
                        isError = true;
                    }
                }
                // An error overrides the range result: the loop stops and "1" is recorded for B2.
                if (isError) {
                    isMatch = false;
                    isSave = true;
                    TaskModel.updateTask(this.mContext, this.mfg, "1", "B2");
                }

                // Passes that neither finish nor reach the third try save nothing; saved data_up
                // is "storedLon,storedLat,distance", with distance "-1" when it was never
                // computed.
                if (isSave) {
                    TaskEntity entity = new TaskEntity();
                    entity.setMfg(entityB2.getMfg());
                    entity.setSeq(entityB2.getSeq());
                    entity.setCode(entityB2.getCode());
                    entity.setData_up(lon + "," + lat + "," + gRange);
                    TaskModel.saveTaskData(this.mContext, entity);
                }
                count++;
                // With isMatch still true, the loop runs at most three passes: count goes 1, 2, 3.
                isRepeat = count < 3;
            }
        } catch (Exception e) {
            // Parse failures such as a non-numeric range end up here and are shown in a dialog
            // through message 80.
            LogModel.printEx(TAG, e);
            this.handler.sendMessage(this.handler.obtainMessage(80, e.toString()));
        } finally {
            // Runs even after an exception, so the progress dialog shown by message 61 is always
            // hidden and the list is reloaded.
            this.handler.sendMessage(this.handler.obtainMessage(62));
            this.handler.sendMessage(this.handler.obtainMessage(2));
        }
    }

    /**
     * Task data is '#'-separated with code at index 1 and name at index 2; for "x#C01#Name" the
     * extras are code "C01" and name "Name". Fewer than three parts throws an index exception on
     * the UI thread.
     */
    private void doB3(TaskEntity entity) {
        Intent intent = new Intent(this.mContext, RemedyGtActivity.class);
        String data = entity.getData();
        String[] split = data.split("#");
        LogModel.i(TAG, "code," + split[1]);
        intent.putExtra("code", split[1]);
        intent.putExtra("name", split[2]);
        intent.putExtra("data", data);
        intent.putExtra("tCode", entity.getCode());
        intent.putExtra("tSeq", entity.getSeq());
        intent.putExtra("tMfg", entity.getMfg());
        // Started without a result launcher, so the list is only reloaded through onResume.
        startActivity(intent);
    }

    private void doB4(TaskEntity entity) {
        Intent intent = new Intent(this.mContext, Y15TaskSurveyActivity.class);
        String data = entity.getData();// '#'-separated: name first, code second
        String[] splits = data.split("#");
        LogModel.i(TAG, "data," + data);
        intent.putExtra("name", splits[0]);
        intent.putExtra("code", splits[1]);
        intent.putExtra("data", data);
        intent.putExtra("tCode", entity.getCode());
        intent.putExtra("tSeq", entity.getSeq());
        intent.putExtra("tMfg", entity.getMfg());
        // launcherB4 reloads on RESULT_OK but does not call updateTask itself.
        this.launcherB4.launch(intent);
    }

    /**
     * Runs on the worker thread for message 1206 and picks the screen from the model's spec1:
     * "Y15" or "ENT".
     */
    private void doB6(TaskEntity entity) {
        try {
            String mfg = entity.getMfg();
            Bundle type = FunctionModel.getType(this.mContext, mfg);
            String spec1 = type.getString("spec1");
            String spec = type.getString("spec");
            String data = entity.getData();
            LogModel.i(TAG, spec + "," + spec1);
            Intent intent;
            if ("Y15".equals(spec1)) {
                intent = new Intent(this.mContext, Y15PcbActivity.class);

            } else if ("ENT".equals(spec1)) {
                intent = new Intent(this.mContext, EntPcbActivity.class);
            } else {
                // Any other spec1 is reported with both spec values.
                throw new Exception("机型异常，" + spec + "," + spec1 + "," + YTConstants.PLEASE_CONTACT);
            }
            intent.putExtra("data", data);
            intent.putExtra("tCode", entity.getCode());
            intent.putExtra("tSeq", entity.getSeq());
            intent.putExtra("tMfg", entity.getMfg());
            intent.putExtra("name", entity.getName());
            startActivity(intent);
        } catch (Exception e) {
            // The wrapped exception reaches the childHandler catch, which shows it as a long toast
            // through message 90.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the main thread. Codes: 2 reloads through the worker, 90 and 91 show long and short
     * toasts, 61 and 62 show and hide the progress dialog, and 80 shows a dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive after finish() so no dialog or toast is shown on a
            // closing screen.
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 2:
                        childHandler.sendMessage(childHandler.obtainMessage(1001));
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 91:
                        ToastUtils.showShort(mContext, msg);
                        break;
                    case 61:
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
    };
    /**
     * Registered as field initializers, which satisfies the AndroidX rule that launchers be
     * registered before the activity is started.
     */
    private final ActivityResultLauncher launcherB4 = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    LogModel.i(TAG, "launcher B4," + result.getResultCode());
                    if (result.getResultCode() == RESULT_OK) {
                        childHandler.sendMessage(childHandler.obtainMessage(1001));
                    }
                }
            });
    private final ActivityResultLauncher launcherB1 = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    LogModel.i(TAG, "launcher B1," + result.getResultCode());
                    if (result.getResultCode() == RESULT_OK) {
                        TaskModel.updateTask(mContext, mfg, "1", "B1");
                        childHandler.sendMessage(childHandler.obtainMessage(1001));
                    }
                }
            });
    private final ActivityResultLauncher launcherB7 = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    LogModel.i(TAG, "launcher B7," + result.getResultCode());
                    if (result.getResultCode() == RESULT_OK) {
                        TaskModel.updateTask(mContext, mfg, "1", "B7");
                        childHandler.sendMessage(childHandler.obtainMessage(1001));
                    }
                }
            });
    private final ActivityResultLauncher launcherA2 = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    LogModel.i(TAG, "launcher A2," + result.getResultCode());
                    if (RESULT_OK == result.getResultCode()) {
                        TaskModel.updateTask(mContext, mfg, "1", "A2");
                        childHandler.sendMessage(childHandler.obtainMessage(1001));
                    }
                }
            });
    private final ActivityResultLauncher launcherA1 = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    LogModel.i(TAG, "launcher A1," + result.getResultCode());
                    // Unlike the other launchers, this one passes "1" for A1 and reloads whatever
                    // result code comes back.
                    TaskModel.updateTask(mContext, mfg, "1", "A1");
                    childHandler.sendMessage(childHandler.obtainMessage(1001));
                }
            });

    /**
     * Must run before any 1001, 1202 or 1206 is sent; the worker processes them one at a time in
     * arrival order, so a reload queued during B2 waits until B2 ends.
     */
    private void initThread() {
        this.handlerThread = new HandlerThread("thread");
        this.handlerThread.start();
        this.childHandler = new Handler(this.handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                try {
                    switch (msg.what) {
                        case 1001:
                            checkWork();
                            break;
                        case 1202:
                            doB2(entityB2);
                            break;
                        case 1206:
                            doB6(entityB6);
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets the Handler's own handleMessage also run, which does
                // nothing for a plain Handler.
                return false;
            }
        });
    }

    /**
     * Runs on the worker thread. It loads the tasks for mfg and pcb and filters them; A1 and A2
     * are hidden and passed "1" unless their flag is set. B1, B2 and B7 are always kept, and other
     * codes only if they are listed in TaskModel.codes. It then hands the list to the UI thread.
     */
    private void checkWork() {
        try {
            List<TaskEntity> data = TaskModel.checkTask(this.mContext, this.mfg, this.pcb);
            final List<TaskEntity> entities = new ArrayList<TaskEntity>();
            taskEntities = entities;
            // A null list from checkTask throws here and is reported through message 80.
            if (!data.isEmpty()) {
                for (int i = 0; i < data.size(); i++) {
                    TaskEntity entity = data.get(i);
                    String code = entity.getCode();
                    String name = entity.getName();
                    String progress = entity.getProgress();
                    String dataa = entity.getData();
                    String rank = entity.getRank();
                    LogModel.i(TAG, "100," + code + "," + rank + "," + progress);
                    LogCollect.collectLog(this.mContext, "0039", this.mfg, code + "," + name + "," + rank + "," + progress);
                    // A null code would throw in this string switch and abort the whole load.
                    switch (code) {
                        case "A1":
                            if (this.isUp) {
                                LogModel.i(TAG, "isUpdate");
                                taskEntities.add(entity);
                            } else {
                                TaskModel.updateTask(this.mContext, this.mfg, "1", "A1");
                            }
                            break;
                        case "A2":
                            if (this.isRemedy) {
                                taskEntities.add(entity);
                            } else {
                                TaskModel.updateTask(this.mContext, this.mfg, "1", "A2");
                            }
                            break;
                        case "B7":
                        case "B1":
                        case "B2":
                            taskEntities.add(entity);
                            break;
                        default:
                            if (Arrays.asList(TaskModel.codes).contains(code)) {
                                taskEntities.add(entity);
                            }
                    }
                }
            }
            // The adapter is built and attached on the main thread because ListView may only be
            // touched from there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TaskAdapter adapter = new TaskAdapter(mContext, entities, new TaskAdapter.Callback() {
                        @Override
                        public void click(View v, TaskEntity entity) {
                            LogModel.i(TAG, entity.getName());
                            String code = entity.getCode();
                            String name = entity.getName();
                            String progress = entity.getProgress();
                            String data = entity.getData();
                            RecordLog.record(mContext, new RecordLog("TaskA", name, mfg));
                            // Rows whose progress is "1" only show a finished dialog; B3 to B6
                            // skip that check and always run.
                            switch (code) {
                                case "A1":
                                    entityA1 = entity;
                                    if ("1".equals(progress)) {
                                        handler.sendMessage(handler.obtainMessage(80, name + "已完成"));
                                    } else {
                                        Intent intent = new Intent(mContext, MotCheckActivity.class);
                                        intent.putExtra("mfg",entity.getMfg());
                                        launcherA1.launch(intent);
                                    }
                                    break;
                                case "A2":
                                    entityA2 = entity;
                                    if ("1".equals(progress)) {
                                        handler.sendMessage(handler.obtainMessage(80, name + "已完成"));
                                    } else {
                                        Intent intent = new Intent(mContext, RemedyAdActivity.class);
                                        intent.putExtra("tab", "remedy_content");
                                        launcherA2.launch(intent);
                                    }
                                    break;
                                case "B1":
                                    entityB1 = entity;
                                    if ("1".equals(progress)) {
                                        handler.sendMessage(handler.obtainMessage(80, name + "已完成"));
                                    } else {
                                        Intent intent = new Intent(mContext, PcbScanActivity.class);
                                        intent.putExtra("mfg", mfg);
                                        intent.putExtra("seq", entity.getSeq());
                                        intent.putExtra("code", entity.getCode());
                                        intent.putExtra("name", entity.getName());
                                        launcherB1.launch(intent);
                                    }
                                    break;
                                case "B7":
                                    entityB7 = entity;
                                    if ("1".equals(progress)) {
                                        handler.sendMessage(handler.obtainMessage(80, name + "已完成"));
                                    } else {
                                        Intent intent = new Intent(mContext, PcbScanActivity.class);
                                        intent.putExtra("mfg", mfg);
                                        intent.putExtra("seq", entity.getSeq());
                                        intent.putExtra("code", entity.getCode());
                                        intent.putExtra("name", entity.getName());
                                        launcherB7.launch(intent);
                                    }
                                    break;
                                case "B2":
                                    // Stored before sending 1202 so the worker's doB2 reads this
                                    // entity.
                                    entityB2 = entity;
                                    if ("1".equals(progress)) {
                                        handler.sendMessage(handler.obtainMessage(80, name + "已完成"));
                                    } else {
                                        childHandler.sendMessage(childHandler.obtainMessage(1202));
                                    }
                                    break;
                                case "B3":
                                    doB3(entity);
                                    break;
                                case "B4":
                                case "B5":
                                    doB4(entity);
                                    break;
                                case "B6":
                                    // Same hand-off as B2: doB6 runs on the worker and reads
                                    // entityB6.
                                    entityB6 = entity;
                                    childHandler.sendMessage(childHandler.obtainMessage(1206));
                                    break;
                            }
                        }
                    });
                    lv_item.setAdapter(adapter);
                }
            });

        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * The back key returns RESULT_OK to the caller, while the title back button only calls
     * finish().
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit() stops the worker looper, and messages still queued there are not processed.
        if (handlerThread != null)
            handlerThread.quit();
    }

}
