/*
 * Lets the user pick a job number (mfg_no) from the local group_control table and then reads its
 * specification from the controller through Ft3Model.readBase. onCreate fills mapList from the
 * database and builds a spinner whose first entry is a prompt, so spinner position p maps to
 * mapList entry p - 1. Confirm checks that the number has seven characters and asks the user to
 * confirm. The background HandlerThread then checks the version and any stored parameters before
 * reading. It reports back through the main-thread handler, which shows progress, dialogs and
 * toasts and closes the screen on success.
 */
package zaltafen.yt.group;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.zaltafen.Dialog1Activity;

public class Ft3ReadActivity extends Dialog1Activity implements View.OnClickListener {
    private Spinner sp_mfg;
    private Button bt_confirm;
    /**
     * The chosen job number; it stays null until a non-prompt spinner entry is selected.
     */
    private String mfg;
    /**
     * Holds one map per database row, with keys "txt" and "mfg_no"; only mfg_no is read back, for
     * the spinner labels and the selection.
     */
    List<Map<String, String>> mapList = new ArrayList<>();
    private HandlerThread handlerThread;
    private Handler childHandler;

    /**
     * Message codes: 1 shows a toast and finishes, 80 shows an error dialog, 90 shows a toast, 61
     * shows a progress dialog with obj plus an ellipsis after hiding any current one, and 62 hides
     * it. 21 asks the user to confirm the chosen mfg, and confirming sends 1 to the worker. 22
     * asks whether to read again: yes sends 2 and no finishes.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Once the activity is finishing, messages go only to the base handler and are
            // otherwise ignored.
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 1:
                        ToastUtils.showLong(Ft3ReadActivity.this, msg);
                        finish();
                        break;
                    case 80:
                        DialogUtils.showDialog(Ft3ReadActivity.this, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(Ft3ReadActivity.this, msg);
                        break;
                    case 61:
                        hideProgressDialog();
                        showProgressDialog(msg.obj.toString() + "…");
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 21:
                        CustomDialog.showAlertDialog(mContext, "选择作番为：" + mfg,
                                getString(R.string.confirm), "重选", new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        childHandler.sendMessage(childHandler.obtainMessage(1));
                                    }

                                    @Override
                                    public void clickNegative() {

                                    }
                                });
                        break;
                    case 22:
                        CustomDialog.showAlertDialog(mContext, "该作番仕样已读取，是否重新读取？",
                                "重读", "否", new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        childHandler.sendMessage(childHandler.obtainMessage(2));
                                    }

                                    @Override
                                    public void clickNegative() {
                                        finish();
                                    }
                                });
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog("YT**Ft3ReadActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ft3_read);

        // Any failure during setup is logged and shown in an error dialog (80).
        try {
            initView();
            initData();
            initListener();
            initTitle();
            initThread();
        } catch (Exception e) {
            LogModel.printLog("YT**Ft3ReadActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void initTitle() {

    }

    private void initView() {
        setWindow(0.8F);

        sp_mfg = findViewById(R.id.sp_mfg);
        bt_confirm = findViewById(R.id.bt_confirm);
    }

    private void initListener() {
        bt_confirm.setOnClickListener(this);
        sp_mfg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt added by getSpinner, so real entries are offset by one;
                // choosing the prompt leaves the previous mfg in place.
                if (position > 0) {
                    mfg = mapList.get(position - 1).get("mfg_no");
                    LogModel.i("YT**Ft3ReadActivity", "mfg:" + mfg);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initThread() {
        handlerThread = new HandlerThread("brake");
        handlerThread.start();
        // Worker messages: 1 is the confirmed first read and 2 a forced re-read. Work is skipped
        // once the activity is finishing.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                if (isFinishing()) return false;
                try {
                    switch (message.what) {
                        case 1:
                            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
                            String ver= Ft3xSend.getVersion();
                            Thread.sleep(100);
                            LogModel.i("YT**Ft3ReadActivity", "ver:" + ver);
                            // A null result means nothing is stored for this mfg, so the
                            // specification is read at once. Otherwise a version of "02" ends with
                            // a toast saying it was already read, and any other version asks
                            // whether to read again (22).
                            String old_value = Ft3Model.selectParam(mContext, mfg);
                            handler.sendMessage(handler.obtainMessage(62));
                            if(old_value==null) {
                                read();
                            } else {
                                if("02".equals(ver)) {
                                    handler.sendMessage(handler.obtainMessage(1, "仕样已读取"));
                                } else {
                                    handler.sendMessage(handler.obtainMessage(22));
                                }
                            }
                            break;
                        case 2:
                            read();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**Ft3ReadActivity", e);
                    handler.sendMessage(handler.obtainMessage(62));
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) handlerThread.quit();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm:
                // Checks the selection before any controller work: a missing mfg, or one that is
                // not exactly seven characters, shows an error dialog. For example, "1234567"
                // passes and "123456" does not.
                if (TextUtils.isEmpty(mfg) || mfg.length() != 7) {
                    handler.sendMessage(handler.obtainMessage(80, "作番异常，重选"));
                    return;
                }
                handler.sendMessage(handler.obtainMessage(21));
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the worker: shows a reading progress dialog and calls Ft3Model.readBase. On success
     * it sends 1, which shows a toast and closes the screen; an exception shows an error dialog
     * instead. The finally block sends 62 after either result.
     */
    private void read() {
        handler.sendMessage(handler.obtainMessage(61, "仕样读取中"));
        try {
            Ft3Model.readBase(mContext, mfg);
            handler.sendMessage(handler.obtainMessage(1, "仕样读取成功"));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }


    /**
     * Runs on the main thread during onCreate and reads every row of group_control into mapList.
     * The cursor and the database link are closed even when the query throws. The adapter is set
     * in every case, with whatever rows were read.
     */
    private void initData() {
        handler.sendMessage(handler.obtainMessage(61, ""));
        try {
            SQLiteDatabase sql = MyDBHelper.getDBHelper(this).openLink();
            String sel = "select * from  group_control";
            Cursor cursor = null;
            try {
                cursor = sql.rawQuery(sel, new String[]{});
                int index_text = cursor.getColumnIndex("text");
                int index_mfg_no = cursor.getColumnIndex("mfg_no");
                while (cursor.moveToNext()) {
                    final String txt = cursor.getString(index_text);
                    final String mfg_no = cursor.getString(index_mfg_no);
                    Map<String, String> map = new HashMap<>();
                    map.put("txt", txt);
                    map.put("mfg_no", mfg_no);
                    mapList.add(map);
                }
            } finally {
                if (cursor != null) cursor.close();
                MyDBHelper.getDBHelper(this).closeLink();
            }
        } catch (Exception e) {
            LogModel.printLog("YT**Ft3ReadActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62, ""));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getSpinner());
        sp_mfg.setAdapter(adapter);
    }

    /**
     * Builds the spinner labels: the select_mfg prompt first, then each mfg_no in mapList order,
     * so two rows give three entries.
     */
    private List<String> getSpinner() {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.select_mfg));
        for (int i = 0; i < mapList.size(); i++) {
            list.add(mapList.get(i).get("mfg_no"));
        }
        return list;
    }
}
