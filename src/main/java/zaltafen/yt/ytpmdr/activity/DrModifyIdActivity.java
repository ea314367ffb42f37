/*
 * Lets the user pick a replacement MFG value from rows stored under the mark "dr_id_modify" and
 * write it to the device through DrModel. A worker HandlerThread loads the rows and performs the
 * write. A main-looper handler turns numbered messages into UI: 61 and 62 show and cancel a
 * progress dialog, 1 rebuilds the spinner from the shared list field, 80 shows an alert and 90 a
 * toast. The spinner listener fills the mfg field. The confirm button checks that value and, once
 * the user agrees, posts message 1 to the worker, which runs dispose. A write counts as done only
 * when reading the MFG back returns the chosen value; that row is then deleted and the list
 * reloaded.
 */
package zaltafen.yt.ytpmdr.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.fenvoto.model.db.DbRemedy;
import com.fenvoto.model.db.DnHelper;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.CustomProgress;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytpmdr.model.DrModel;

public class DrModifyIdActivity extends BaseDrActivity implements View.OnClickListener {
    private static final String TAG = "YT**DrModifyIdActivity";
    /**
     * The value chosen in the spinner. The selection listener sets it on the main thread, and
     * dispose reads and clears it on the worker thread.
     */
    private String mfg;
    /**
     * Rows from DbRemedy.checkMark. selectMFG replaces it on the worker thread, and message 1
     * reads it on the main thread, so it must be assigned before that message is posted.
     */
    private List list;
    private HandlerThread handlerThread;
    private Spinner sp;
    /**
     * Bound to handlerThread's looper and null until initThread runs, which is why initData
     * creates the thread before posting message 0.
     */
    private Handler childHandler;
    /**
     * The progress dialog shown by message 62's partner 61; it stays null until 61 first arrives,
     * hence the null check in 62.
     */
    private AlertDialog pd;

    public static void jump(Context context) {
        Intent intent = new Intent(context, DrModifyIdActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_modify_id;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // An exception here is only logged, so the screen can still open without its spinner
        // listener or loaded list.
        try {
            initView();
            initListener();
            initData();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    private void initData() {
        setTitle(getString(R.string.modify_mfg), handler);
        initThread();
        // Message 0 makes the worker call selectMFG, which keeps the database query off the main
        // thread.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initView() {
        Button bt_confirm = findViewById(R.id.bt_confirm);
        StyleUtils.changeButton(bt_confirm, 1);
        bt_confirm.setOnClickListener(this);
        sp = findViewById(R.id.sp);
    }

    /**
     * Runs on the worker thread, so the sleeps block only that thread. It expects mfg to have
     * passed the seven-character check in onClick. If an exception is thrown, the catch shows its
     * text, and message 62 in finally cancels the progress dialog on every path.
     */
    private void dispose() {
        handler.sendMessage(handler.obtainMessage(61));
        try {
            String mfg_old = DrModel.getMFG();
            DrModel.setMFG(mfg);
            // The second read, taken after a one-second pause, is the success test. For example,
            // choosing "ABC1234" succeeds only if getMFG then returns "ABC1234", whatever the old
            // value was.
            Thread.sleep(1000);
            String mfg_new = DrModel.getMFG();
            Thread.sleep(200);
            if (mfg.equals(mfg_new)) {
                deleteMFG(this, mfg);
                // The last argument joins the old and read-back values with a comma, for example
                // "OLD0001,ABC1234".
                LogCollect.collect(this, "0026", mfg, mfg_old + "," + mfg_new);
                // The used mfg is no longer offered, so it cannot be confirmed again.
                mfg = null;
                Thread.sleep(100);
                // Reloads list from the database, which no longer holds the deleted row, and posts
                // message 1 so the spinner shows it.
                selectMFG(this);
                Thread.sleep(100);
                handler.sendMessage(handler.obtainMessage(80, "作番修改成功"));
            } else {
                handler.sendMessage(handler.obtainMessage(80, "作番修改失败，请稍后重试"));
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Runs on the main looper, so views and dialogs are touched only there. Messages that arrive
     * after finish() are dropped, and exceptions while building dialogs are logged instead of
     * propagating.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 61:
                        pd = CustomProgress.showAlertDialog(DrModifyIdActivity.this, getString(R.string.please_wait), new CustomProgress.CustomClickListener() {
                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case 62:
                        if (pd != null) {
                            pd.cancel();
                        }
                        break;
                    case 1:
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(DrModifyIdActivity.this, R.layout.list_item_one,
                                R.id.tv_key, list);
                        sp.setAdapter(adapter);
                        // Selects index 0, which the listener ignores, so rebuilding the spinner
                        // never sets mfg by itself.
                        sp.setSelection(0, true);
                        break;
                    case 80:
                        // Shows the text the sender put in obj with a single confirm button; both
                        // click callbacks are empty.
                        CustomDialog.showAlertDialog(DrModifyIdActivity.this, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {

                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case 90:
                        Toast.makeText(DrModifyIdActivity.this, LogModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit() stops the worker looper and discards messages it has not handled yet.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * Message 0 loads the list and message 1 applies mfg. Both run one at a time, in posting
     * order, on this single thread, so a confirm cannot overlap the initial load. Returning false
     * lets Handler fall through to its own empty handleMessage.
     */
    private void initThread() {
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 0:
                            selectMFG(DrModifyIdActivity.this);
                            break;
                        case 1:
                            dispose();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    // Worker errors are shown as a toast through message 90.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_confirm:
                // Only a non-empty value of exactly seven characters passes, for example
                // "ABC1234". Anything else shows the reselect alert, including null, which is what
                // mfg holds after a successful change.
                if (!TextUtils.isEmpty(mfg) && mfg.length() == 7) {
                    CustomDialog.showAlertDialog(this, "选择作番为：" + mfg, getString(R.string.confirm), "重选", new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            // The write is queued to the worker rather than run here, because
                            // dispose sleeps.
                            childHandler.sendMessage(childHandler.obtainMessage(1));
                        }

                        @Override
                        public void clickNegative() {

                        }
                    });
                } else {
                    handler.sendMessage(handler.obtainMessage(80, "作番异常，重选"));
                }
                break;
        }
    }

    private void initListener() {
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                // Position 0 is never taken as a choice, so selecting it leaves mfg at its
                // previous value.
                if (position > 0) {
                    mfg = (String) list.get(position);
                    LogModel.i(TAG, "mfg:" + mfg);
                }
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });
    }

    /**
     * list is replaced by the rows when checkMark reports rows; otherwise it becomes empty.
     * Message 1 is posted after checkMark returns, whatever the result, so the spinner is rebuilt
     * from whatever list holds.
     */
    private void selectMFG(Context context) {
        DbRemedy.checkMark(mContext, "dr_id_modify", new DbRemedy.CallBack() {
            @Override
            public void onResult(boolean isHave, List stringList) {
                if (isHave) {
                    list = stringList;
                } else {
                    list = new ArrayList<>();
                }
            }

            @Override
            public void onInfo(int code, String info) {
                // Info from the lookup is shown as a toast through message 90.
                handler.sendMessage(handler.obtainMessage(90, info));
            }
        });
        handler.sendMessage(handler.obtainMessage(1));
    }

    /**
     * Deletes only the row matching both the mark and the chosen mfg, which are bound as
     * parameters. closeLink runs in finally even if execSQL throws. In that case the exception
     * reaches the catch in dispose, and message 1 is not posted.
     */
    private void deleteMFG(Context context, String mfg) {
        try {
            SQLiteDatabase sql = DnHelper.getDBHelper(context).openLink();
            String deleteSql = "delete from remedy_mfg_dn where mark=? and mfg=?";
            sql.execSQL(deleteSql, new String[]{"dr_id_modify", mfg});
        } finally {
            DnHelper.getDBHelper(context).closeLink();
        }
        handler.sendMessage(handler.obtainMessage(1));
    }
}
