/*
 * Backs up and restores a set of device values for one mfg_no. A worker HandlerThread reads each
 * address listed in the base_ent.json asset, stores the single bytes in surveypara and the whole
 * value, encrypted with mfg_no, in ent_temp, and can later decrypt those rows and write them back.
 * Button clicks post codes to the worker's childHandler. The worker reports back through the
 * main-thread handler with codes that show or hide the spinner, show a result dialog or toast, or
 * open the confirm-code request. mfg_no is shared by the startup thread, the worker and the click
 * handlers.
 */
package zaltafen.yt.ytentann.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zaltafen.yt.R;
import zaltafen.yt.authkey.ApplyActivity;
import zaltafen.yt.model.AesModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapis.Addr09API;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ytentann.YTMPUCheck;

public class EntRemedyActivity extends Local09Activity
        implements View.OnClickListener {

    /**
     * Worker thread whose looper runs childHandler. It is started in initData and quit in
     * onDestroy, so the device and database work started by the buttons runs off the UI thread.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;
    private ProgressDialog mProgress;

    /**
     * Starts as the "mfg_no" intent extra, then prepare replaces it with EntModel.getNumEnt. read,
     * write and the write check fall back to the same call if it is still empty.
     */
    private String mfg_no;
    private Button bt_write, bt_read;
    private Button bt_base;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ent_remedy;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initData();
        } catch (Exception e) {
            LogModel.printEx("YT**EntRemedyActivity", e);
            // Failures while building the screen show as a long toast through code 90; the
            // activity stays open.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initView() {
        // mProgress is only cancelled on code 80. The spinner for codes 61 and 70 comes from
        // showProgressDialog.
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getString(R.string.please_wait));
        bt_read = findViewById(R.id.bt_read);
        bt_write = findViewById(R.id.bt_write);
        bt_read.setOnClickListener(this);
        bt_write.setOnClickListener(this);
        bt_base = findViewById(R.id.bt_base);
        bt_base.setOnClickListener(this);
    }

    private void initData() {
        handlerThread = new HandlerThread("ent remedy");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Messages still queued after the activity starts finishing are dropped without
                // running.
                if (isFinishing()) {
                    return false;
                }
                switch (message.what) {
                    // read sends its own spinner codes 70 and 71, so nothing is wrapped around it
                    // here.
                    case 1:
                        read(EntRemedyActivity.this);
                        break;
                    case 2:
                        // Writing goes ahead only when YTMPUCheck.Estop() is true and the one byte
                        // read from E154 equals "00". Any other byte sends code 21 with mfg_no so
                        // the UI offers a confirm-code request. A false Estop becomes an exception
                        // reported by code 80. Code 71 in finally hides the spinner on every path.
                        try {
                            handler.sendMessage(handler.obtainMessage(70));
                            if (TextUtils.isEmpty(mfg_no)) {
                                mfg_no = EntModel.getNumEnt();
                            }
                            if (YTMPUCheck.Estop()) {
                                String ans = EntRW.read("E154", 1);
                                LogModel.i("YT**EntRemedyActivity", mfg_no + "/" + ans);
                                if ("00".equals(ans)) {
                                    write(EntRemedyActivity.this);
                                } else {
                                    handler.sendMessage(handler.obtainMessage(21, mfg_no));
                                }
                            } else {
                                throw new Exception(getString(R.string.estop_confirm));
                            }
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                        } finally {
                            handler.sendMessage(handler.obtainMessage(71));
                        }
                        break;
                    // This code 21 is separate from the main handler's 21. It runs
                    // Addr09API.collectBase("2", 1) between spinner codes 61 and 62 and reports
                    // failures as a toast.
                    case 21:
                        handler.sendMessage(handler.obtainMessage(61));
                        try {
                            Addr09API A6API = new Addr09API(EntRemedyActivity.this);
                            A6API.collectBase("2", 1);
                        } catch (Exception e) {
                            LogModel.printEx("YT**EntRemedyActivity", e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        } finally {
                            handler.sendMessage(handler.obtainMessage(62));
                        }
                        break;
                }

                return false;
            }
        });
        // The intent extra is used until the thread started by prepare overwrites it.
        mfg_no = getIntent().getStringExtra("mfg_no");
        initTitle(getString(R.string.more), handler);
        prepare();
    }

    private void prepare() {
        // Runs on its own thread rather than on childHandler, so it may finish before or after the
        // first button press. A failure only shows a toast, and mfg_no keeps its earlier value.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    mfg_no = EntModel.getNumEnt();
                    setTitle(mfg_no, handler);
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }.start();
    }

    /**
     * Runs on the main looper, so worker threads post every UI change here by code. Like the
     * worker, it ignores messages once the activity is finishing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 61:
                case 70:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                case 71:
                    hideProgressDialog();
                    break;
                // Reached when the E154 byte is not "00". The mfg_no passed as obj is forwarded to
                // ApplyActivity as the "mfg" extra. The dialog has only a positive button, so
                // closing it does nothing else.
                case 21:
                    // 这里需要一个申请界面
                    String mfg = "" + msg.obj.toString();
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(EntRemedyActivity.this
                            , AlertDialog.THEME_HOLO_LIGHT)
                            .setMessage("写入需要申请带修改功能确认码")
                            .setPositiveButton("申请确认码",
                                    (dialog, which) -> {
                                        Intent intent = new Intent(EntRemedyActivity.this, ApplyActivity.class);
                                        intent.putExtra("mfg", mfg);
                                        startActivity(intent);
                                    });

                    alertDialog.show();
                    break;
                // Carries both the success text from read and write and the error text from the
                // write path. It cancels mProgress before DialogUtils shows msg.
                case 80:
                    if (mProgress != null) {
                        mProgress.cancel();
                    }
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
            }
        }
    };

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Read and base ask for confirmation first. Write posts straight to the worker, where its
        // E-stop and E154 checks run. Each confirmed action is logged through RecordLog with the
        // button label and the current mfg_no.
        switch (view.getId()) {
            case R.id.bt_read:
                CustomDialog.showAlertDialog(mContext, "确认要备份现场数据吗？\n读取会覆盖原备份数据"
                        , "数据备份", "取消", new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                RecordLog.record(mContext, new RecordLog("EntRemedyA", bt_read.getText().toString(), mfg_no));
                                childHandler.sendMessage(childHandler.obtainMessage(1));
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });

                break;
            case R.id.bt_base:
                CustomDialog.showAlertDialog(mContext, "电梯是否正常运行？"
                        , "是", "否", new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                RecordLog.record(mContext, new RecordLog("EntRemedyA", bt_base.getText().toString(), mfg_no));
                                childHandler.sendMessage(childHandler.obtainMessage(21));
                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                break;
            case R.id.bt_write:
                RecordLog.record(mContext, new RecordLog("EntRemedyA", bt_write.getText().toString(), mfg_no));
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            default:
                break;
        }
    }

    /**
     * Restores each base_ent.json entry from ent_temp. For the entry's mark it selects the stored
     * rows for mfg_no, decrypts each value with mfg_no as the key, and writes it to the entry's
     * address with its length. The transaction only wraps the queries. A mark with no rows throws
     * and stops at that entry, after earlier entries were already written to the device. The
     * caller reports the exception through code 80.
     */
    private void write(Context context) throws Exception {
        if (TextUtils.isEmpty(mfg_no)) {
            mfg_no = EntModel.getNumEnt();
        }
        SQLiteDatabase sql = MTDBHelper.getDBHelper(context).openLink();
        Cursor cursor = null;
        try {
            List<Map<String, String>> list = getList();
            sql.beginTransaction();
            for (int i = 0; i < list.size(); i++) {
                String mark = list.get(i).get("mark");
                String length = list.get(i).get("length");
                String address = list.get(i).get("address");

                LogModel.d("YT**EntRemedyActivity", mark + "-" + address + "-" + length);
                // Entries without a length stop the restore. A non-numeric length throws
                // NumberFormatException from Integer.valueOf.
                if (length == null) {
                    throw new AssertionError();
                }
                int len = Integer.valueOf(length);
                String sqlcmd = "select * from ent_temp where mfg_no= ?" + "and mark=?";
                // The cursor from the previous entry is closed before the variable is reused; the
                // last one is closed in finally.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = sql.rawQuery(sqlcmd, new String[]{mfg_no, mark});
                int index_value = cursor.getColumnIndex("value");
                int mount = cursor.getCount();
                if (mount != 0) {
                    // Each matching row is written in turn, so duplicate rows for one mark write
                    // the same address once per row.
                    while (cursor.moveToNext()) {
                        String value = AesModel.decrypt(mfg_no, cursor.getString(index_value));
                        LogModel.d("YT**EntRemedyActivity",mfg_no+"-"+value);

                        EntRW.write(address, len, value,150);

                    }

                } else {
                    throw new Exception("未查询到该作番对应数据" + mark);
                }
            }
            sql.setTransactionSuccessful();
            handler.sendMessage(handler.obtainMessage(80
                    , getString(R.string.successfully)));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sql.endTransaction();
            MTDBHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Backs up every base_ent.json entry for mfg_no. It deletes the old ent_temp rows and reads
     * len bytes from each address. For each address it inserts one surveypara row per byte and one
     * ent_temp row holding the whole read, encrypted with mfg_no. Exceptions are logged here, not
     * shown. Code 71 hides the spinner either way, and only a full run sends the code 80 success
     * dialog.
     */
    private void read(Context context) {
        String address;
        String length;
        List<Map<String, String>> list;
        try {
            handler.sendMessage(handler.obtainMessage(70));
            if (TextUtils.isEmpty(mfg_no)) {
                mfg_no = EntModel.getNumEnt();
            }
            // One timestamp is taken for the whole backup, so every surveypara and ent_temp row
            // from this run shares it.
            String read_data = TimeModel.getCurrentTime(20);
            String employee_no = new SharedUser(context).getUser();
            SQLiteDatabase sql = MTDBHelper.getDBHelper(context).openLink();
            try {
                // The old backup for this mfg_no is deleted inside the transaction, so it stays
                // when a later read fails.
                sql.beginTransaction();
                String del = "delete from ent_temp where mfg_no=? ";
                sql.execSQL(del, new String[]{mfg_no});

                list = getList();
                for (int i = 0; i < list.size(); i++) {
                    address = list.get(i).get("address");
                    length = list.get(i).get("length");
                    String mark = list.get(i).get("mark");
                    // Unlike write, which uses Integer.valueOf, length is parsed with
                    // Integer.parseInt; both throw on non-numeric text.
                    if (length != null) {
                        int len = Integer.parseInt(length);
                        LogModel.d("YT**EntRemedyActivity", address + ":" + length);

                        if (address == null) {
                            throw new AssertionError();
                        }
                        // 读取从该地址开始的 len 个字节
                        String read = EntRW.read(address, len);
                        // For address "E154" and len 2, b=0 gives 0xE154 formatted as "E154" and
                        // characters 0 to 2 of read. b=1 gives "E155" and characters 2 to 4, since
                        // len*2-(len-b)*2 reduces to 2*b. read must hold at least 2*len characters
                        // or substring throws. %4X pads with spaces to width four, so an address
                        // below 0x1000 starts with a space.
                        for (int b = 0; b < len; b++) {
                            Object[] addr = {Long.parseLong(address, 16) + b};
                            String surveyAddr = String.format("%4X", addr);
                            String data1 = read.substring((len * 2 - (len - b) * 2), (len * 2 - (len - b) * 2) + 2);

                            LogModel.d("YT**EntRemedyActivity", surveyAddr + "，值:" + data1);
                            ContentValues values = new ContentValues();
                            values.put("mfg_no", mfg_no);
                            values.put("address", surveyAddr);
                            values.put("data1", data1);
                            values.put("read_data", read_data);
                            values.put("employee_no", employee_no);
                            sql.insert("surveypara", null, values);
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("mfg_no", mfg_no);
                        cv.put("mark", mark);
                        LogModel.d("YT**EntRemedyActivity",mfg_no+"-"+read);
                        // The full read string is stored under mark and encrypted with mfg_no.
                        // write decrypts it with the same key, so it only finds these rows while
                        // mfg_no matches.
                        cv.put("value", AesModel.encrypt(mfg_no, read));
                        cv.put("length", length);
                        cv.put("readTime", read_data);
                        sql.insert("ent_temp", null, cv);
                    } else {
                        throw new AssertionError();
                    }
                }
                // Without this call, endTransaction rolls back the inserts and the earlier delete
                // together.
                sql.setTransactionSuccessful();
            } finally {
                sql.endTransaction();
                MTDBHelper.getDBHelper(context).closeLink();
            }
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully)));

        } catch (Exception e) {
            LogModel.printEx("YT**EntRemedyActivity", e);
        } finally {
            handler.sendMessage(handler.obtainMessage(71));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper discards messages still queued on the worker. A job already running
        // continues, and the main handler's isFinishing check drops its updates.
        handlerThread.quit();
    }

    /**
     * Parses the asset base_ent.json, read line by line into one string. It expects an object
     * whose Data.base_ent is an array. Each element becomes a map of its address, length and mark
     * as strings, kept in array order, which sets the order read and write visit addresses. A
     * missing key throws JSONException from getString. read and write each call this anew, so both
     * walk the same list.
     */
    public List getList() throws IOException, JSONException {
        int i;
        List<Map<String, String>> list = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = getAssets();
        BufferedReader bf = new BufferedReader(new InputStreamReader(
                assetManager.open("base_ent.json")));
        String line;
        while ((line = bf.readLine()) != null) {
            stringBuilder.append(line);
        }
        String jsonString = stringBuilder.toString();
        JSONObject jsonObject = new JSONObject(jsonString);
        JSONObject object = jsonObject.getJSONObject("Data");
        JSONArray convenient = object.getJSONArray("base_ent");
        for (i = 0; i < convenient.length(); i++) {
            JSONObject innerObject = convenient.getJSONObject(i);
            String address = innerObject.getString("address");
            String length = innerObject.getString("length");
            String mark = innerObject.getString("mark");
            Map<String, String> map = new HashMap<>();
            map.put("address", address);
            map.put("length", length);
            map.put("mark", mark);
            list.add(map);
        }
        return list;
    }

}
