/*
 * Lets the user pick a replacement mfg value from a locally stored list and write it to the
 * controller through EsMPUG. A worker HandlerThread loads the list through DbRemedy and runs the
 * write. Every UI change goes back through the main-looper handler by message code: 1 rebinds the
 * spinner, 61 and 62 open and close the progress dialog, 80 shows a dialog and 90 a toast. The
 * spinner listener stores the pick in mfg, the confirm button checks it, and the worker's dispose
 * reads it. The list field is filled on the worker side and read on the main side when message 1
 * arrives.
 */
package zaltafen.yt.ytyesann.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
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

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.CustomProgress;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytyesann.model.EsMPUG;

public class EsModifyIdActivity extends BaseEsActivity implements View.OnClickListener {
    private Spinner sp;
    /**
     * Current spinner pick. It is null while position 0 is selected, and the worker reads it in
     * dispose.
     */
    private String mfg;
    /**
     * Rows from the last DbRemedy lookup that reported isHave; otherwise the previous contents
     * stay.
     */
    private List list;
    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * Latest progress dialog. Each message 61 overwrites this reference, so message 62 cancels
     * only the most recent one.
     */
    private AlertDialog pd;

    /**
     * Bound to the main looper so worker threads can post UI work here; each case is keyed by
     * msg.what and is skipped once the activity is finishing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 1:
                        // A fresh adapter is built over the current list on every message 1, so a
                        // reload after a delete shows the shorter list.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(EsModifyIdActivity.this, R.layout.list_item_one, R.id.tv_key, list);
                        sp.setAdapter(adapter);
                        sp.setSelection(0, true);
                        break;
                    case 61:
                        pd = CustomProgress.showAlertDialog(EsModifyIdActivity.this, getString(R.string.please_wait),
                                new CustomProgress.CustomClickListener() {
                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    case 62:
                        if (pd != null){
                            pd.cancel();
                        }
                        break;
                    case 80:
                        CustomDialog.showAlertDialog(EsModifyIdActivity.this, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    case 90:
                        Toast.makeText(EsModifyIdActivity.this, LogModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**EsModifyIdActivity", e);
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_modify_id;
    }

    @Override
    protected void initViews() {
        // Order matters: initView finds sp before initListener attaches to it, and initData starts
        // the worker before posting to it.
        super.initViews();
        try {
            initView();
            initListener();
            initData();
        } catch (Exception e) {
            LogModel.printEx("YT**EsModifyIdActivity", e);
        }
    }

    private void initData() {
        setTitle(getString(R.string.modify_mfg), handler);
        initThread();
        // Message 0 makes the worker load the list, which then posts message 1 to fill the
        // spinner.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initView() {
        Button bt_confirm = findViewById(R.id.bt_confirm);
        StyleUtils.changeButton(bt_confirm, 1);
        bt_confirm.setOnClickListener(this);
        sp = findViewById(R.id.sp);
    }

    /**
     * Runs on the worker thread: it reads the old value, writes mfg, and reads the value back
     * after 1000 ms. Only an exact match of mfg with the read-back value counts as success. On
     * success it removes that entry, records the old and new values and reloads the list.
     */
    private void dispose(){
        // Message 61 is posted first and 62 in finally, so the progress dialog closes on success,
        // on mismatch and on exception alike.
        handler.sendMessage(handler.obtainMessage(61));
        try {
            // The old value is used only in the log record below.
            String mfg_old = EsMPUG.getNumES();
            EsMPUG.writeMfg(mfg);
            Thread.sleep(1000);
            String mfg_new = EsMPUG.getNumES();
            Thread.sleep(200);
            if (mfg.equals(mfg_new)){
                // Removes the applied value so it no longer appears in the spinner after the
                // reload below.
                deleteMFG(EsModifyIdActivity.this, mfg);
                // The last argument joins old and new with a comma; for example, old value X and
                // new value Y give "X,Y".
                LogCollect.collect(EsModifyIdActivity.this, "0022", mfg, mfg_old + "," + mfg_new);
                Thread.sleep(100);
                selectMFG(EsModifyIdActivity.this);
                Thread.sleep(100);
                handler.sendMessage(handler.obtainMessage(80, "作番修改成功"));
            }else {
                handler.sendMessage(handler.obtainMessage(80, "作番修改失败，请稍后重试"));
            }
        }catch (Exception e){
            LogModel.printEx("YT**EsModifyIdActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when initViews failed before initThread ran; quitting stops the worker looper and
        // drops its pending messages.
        if (handlerThread!=null){
            handlerThread.quit();
        }
    }

    private void initThread(){
        // One worker looper runs list loading and writes in turn, so a confirm tapped during a
        // load waits for the load to finish.
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) return false;
                try {
                    switch (msg.what){
                        case 0:
                            selectMFG(EsModifyIdActivity.this);
                            break;
                        case 1:
                            dispose();
                            break;
                        default:
                            break;
                    }
                }catch (Exception e){
                    LogModel.printEx("YT**EsModifyIdActivity", e);
                    // Exceptions that escape the called method surface as a toast (90), whereas
                    // errors caught inside dispose use a dialog (80).
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bt_confirm:
                // Only a non-null pick of exactly 7 characters is accepted. A null pick (position
                // 0) or any other length, such as 6, shows the error dialog instead.
                if (!TextUtils.isEmpty(mfg) && mfg.length() == 7){
                    CustomDialog.showAlertDialog(EsModifyIdActivity.this, "选择作番为：" + mfg, getString(R.string.confirm),
                            "重选", new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                    // The write is posted to the worker only after the user
                                    // confirms the shown value; the other button sends nothing.
                                    childHandler.sendMessage(childHandler.obtainMessage(1));
                                }

                                @Override
                                public void clickNegative() {
                                }
                            });
                }else {
                    handler.sendMessage(handler.obtainMessage(80, "作番异常，重选"));
                }
                break;
        }
    }

    private void initListener() {
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                // Position 0 never sets mfg, so choosing it clears the previous pick.
                if (position > 0){
                    mfg = (String) list.get(position);
                    LogModel.i("YT**EsModifyIdActivity", "mfg:" + mfg);
                } else {
                    mfg = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        });
    }

    /**
     * Posts message 1 right after checkMark returns, so the spinner shows whatever list holds at
     * that moment. Any onInfo text is shown as a toast.
     */
    private void selectMFG(Context context){
        DbRemedy.checkMark(mContext, "es_id_modify", new DbRemedy.CallBack() {
            @Override
            public void onInfo(int code, String info) {
                handler.sendMessage(handler.obtainMessage(90, info));
            }

            @Override
            public void onResult(boolean isHave, List stringList) {
                if (isHave){
                    list = stringList;
                }
            }
        });
        handler.sendMessage(handler.obtainMessage(1));
    }

    private void deleteMFG(Context context, String mfg){
        try {
            // The link is closed in finally even when the delete throws; the exception then
            // reaches the catch in dispose.
            SQLiteDatabase sql = DnHelper.getDBHelper(context).openLink();
            // Deletes only the rows that carry both the es_id_modify mark and this mfg; the two
            // parameters are bound in that order.
            String sel = "delete from remedy_mfg_dn where mark=? and mfg=?";
            sql.execSQL(sel, new String[]{"es_id_modify", mfg});
        } finally {
            DnHelper.getDBHelper(context).closeLink();
        }
        // Rebinds the spinner with the list as it stands, before dispose calls selectMFG to reload
        // it.
        handler.sendMessage(handler.obtainMessage(1));
    }
}
