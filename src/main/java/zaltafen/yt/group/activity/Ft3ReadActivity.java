/*
 * Lets the user choose a machine number from the group_control table and then reads its base
 * specification with Ft3Model.readBase. onCreate fills the spinner from the database on the main
 * thread and then starts a worker HandlerThread. Confirm validates the choice and shows a
 * confirmation dialog. Its positive button posts message 1, where the worker checks the version
 * and whether parameters are already stored, then reads, asks to re-read (message 22, then 2), or
 * reports and finishes. Progress (61/62), errors (80) and toasts (1/90) go back to the main-thread
 * handler, and message 1 also closes the screen.
 */
package zaltafen.yt.group.activity;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.group.Ft3Model;
import zaltafen.yt.group.Ft3xSend;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.zaltafen.Dialog1Activity;

public class Ft3ReadActivity extends Dialog1Activity implements View.OnClickListener {

    private Spinner sp_mfg;
    private Button bt_confirm;
    private String mfg;

    private HandlerThread handlerThread;
    private Handler childHandler;

    /**
     * Rows loaded from group_control, each a map with "txt" and "mfg_no". Entry i matches spinner
     * position i + 1, because position 0 holds the prompt.
     */
    List mapList = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initThread runs last, so childHandler exists only after the views, data and listener are
        // set up. The confirm dialog that posts to it can only appear after onCreate returns.
        setContentView(R.layout.activity_ft3_read);
        try {
            initView();
            initData();
            initListener();
            initTitle();
            initThread();
        } catch (Exception e) {
            LogModel.printEx("YT**Ft3ReadActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void initTitle(){

    }

    private void initView() {
        setWindow(0.8f);
        sp_mfg = (Spinner) findViewById(R.id.sp_mfg);
        bt_confirm = (Button) findViewById(R.id.bt_confirm);
    }

    private void initListener() {
        bt_confirm.setOnClickListener(this);

        sp_mfg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Position 0 is the prompt and leaves mfg unchanged. Any other position maps back
                // to the list, so position 3 reads mapList.get(2).
                if (position > 0) {
                    Map map = (Map) mapList.get(position - 1);
                    mfg = (String) map.get("mfg_no");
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
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                // Work queued before the activity started finishing is skipped.
                if (isFinishing())
                    return false;
                try {
                    switch (message.what) {
                        case 1:
                            handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
                            // Gets the version, waits 100 ms, then looks up stored parameters for
                            // the chosen mfg. A null result means none are stored yet.
                            String ver = Ft3xSend.getVersion();
                            Thread.sleep(100);
                            LogModel.i("YT**Ft3ReadActivity", "ver:" + ver);
                            String old_value = Ft3Model.selectParam(mContext, mfg);

                            // Closes the "please wait" progress before branching. read() opens its
                            // own progress dialog.
                            handler.sendMessage(handler.obtainMessage(62));
                            if (old_value == null) {
                                read();
                            } else {
                                // Parameters are already stored: any version other than "02" asks
                                // whether to re-read (dialog 22), while "02" only shows message 1,
                                // which toasts and finishes.
                                if(!"02".equals(ver)) {
                                handler.sendMessage(handler.obtainMessage(22));
                                } else {
                                    handler.sendMessage(handler.obtainMessage(1, "仕样已读取"));
                                }
                            }
                            break;
                        case 2:
                            read();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Ft3ReadActivity", e);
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
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm:
                // Only a non-empty value of exactly seven characters is accepted, for example
                // "1234567". Any other value shows error dialog 80 and no confirmation.
                if (TextUtils.isEmpty(mfg) || mfg.length() != 7) {
                    handler.sendMessage(handler.obtainMessage(80, "作番异常，重选"));
                    return;
                }
                // Message 21 shows the confirmation dialog on the main thread. Its negative button
                // does nothing, so the user can pick another entry.
                handler.sendMessage(handler.obtainMessage(21));
                break;
        }
    }

    private void read() {
        handler.sendMessage(handler.obtainMessage(61, "仕样读取中"));
        try {
            // The readBase result is not kept. Success sends message 1, which toasts and closes
            // the screen. Failure shows error dialog 80 and leaves the screen open, and the
            // finally block always hides the progress.
            Ft3Model.readBase(mContext, mfg);
            handler.sendMessage(handler.obtainMessage(1, "仕样读取成功"));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }

    }

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Once finishing, every message is ignored apart from the base-class call.
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 1:
                        ToastUtils.showLong(Ft3ReadActivity.this, msg);
                        Ft3ReadActivity.this.finish();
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
                        // Re-read posts message 2, which calls read() directly without the version
                        // check. "否" closes the screen.
                        CustomDialog.showAlertDialog(mContext, "该作番仕样已读取，是否重新读取？",
                                "重读", "否", new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        childHandler.sendMessage(childHandler.obtainMessage(2));
                                    }

                                    @Override
                                    public void clickNegative() {
                                        Ft3ReadActivity.this.finish();
                                    }
                                });
                        break;
                    // Replaces any visible progress dialog with one showing the message text
                    // followed by an ellipsis. The empty text sent from initData shows only the
                    // ellipsis.
                    case 61:
                        hideProgressDialog();
                        showProgressDialog(msg.obj.toString() + "…");
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        DialogUtils.showDialog(Ft3ReadActivity.this, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(Ft3ReadActivity.this, msg);
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Ft3ReadActivity", e);
                // An exception raised while building a dialog or toast is logged and reported
                // again as toast 90.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }

        }
    };

    private void initData() {
        handler.sendMessage(handler.obtainMessage(61, ""));
        try {
            // Reads every row of group_control on the main thread. The column indexes are looked
            // up once and reused for each row.
            SQLiteDatabase sql = MyDBHelper.getDBHelper(this).openLink();
            Cursor cursor = null;
            try {
                String sel = "select * from  group_control";
                cursor = sql.rawQuery(sel, new String[]{});
                int index_text = cursor.getColumnIndex("text");
                int index_mfg_no = cursor.getColumnIndex("mfg_no");
                while (cursor.moveToNext()) {
                    String txt = cursor.getString(index_text);
                    String mfg_no = cursor.getString(index_mfg_no);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("txt", txt);
                    map.put("mfg_no", mfg_no);
                    mapList.add(map);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
                MyDBHelper.getDBHelper(this).closeLink();
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Ft3ReadActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62, ""));
        }

        // The adapter is built even if loading failed, in which case the spinner holds only the
        // prompt.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, getSpinner());
        sp_mfg.setAdapter(adapter);
    }

    private List getSpinner() {
        // Builds the spinner entries: the prompt string first, then each mfg_no in mapList order,
        // so spinner positions line up with mapList indexes plus one. The "txt" column is not
        // shown.
        List<String> list = new ArrayList();
        list.add(getString(R.string.select_mfg));
        for (int i = 0; i < mapList.size(); i++) {
            Map map = (Map) mapList.get(i);
            String temp = (String) map.get("mfg_no");
            list.add(temp);
        }
        return list;
    }
}
