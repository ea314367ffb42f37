/*
 * Loads the balance-coefficient readings stored for the current unit number, shows them in a list
 * and judges them from the upward and downward currents. initEvents starts a HandlerThread and
 * posts message 0, and the worker runs prepare. prepare reads the unit number, builds the list
 * through getList, which also fills the six current fields, and posts message 1 to the main-thread
 * handler. Message 1 binds the list and calls getInfo, which posts message 2 or 3; only message 3
 * enables saving. Saving copies the readings into pda_qc_electricity, writes one pda_qc_eleresult
 * row holding judge_result, and then deletes the source rows from balance_message.
 */
package com.fenvoto.mpua.allow;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.LocalY15Activity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytdatabase.MTDBHelper;

/**
 * 平衡系数测试结果
 */
public class BcShowActivity extends LocalY15Activity implements View.OnClickListener {

    /**
     * Worker handler bound to handlerThread's looper, so that prepare and its database query run
     * off the main thread; only message 0 does any work.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    private Button bt_save, bt_back;
    private ListView lv_show;
    /**
     * Rows for the ListView: entry 0 is a header map of column titles and each later entry is one
     * database row, so getInfo's size check of 17 means the header plus 16 rows.
     */
    private List list;
    /**
     * Unit number from Y15Model; it is the query key for every balance_message read and delete,
     * and getInfo branches on its third character (index 2).
     */
    private String mfg;
    private TextView tv_show;
    /**
     * Currents parsed from the "current" column, u_ for upward and d_ for downward rows at 40%,
     * 45% and 50% load; a field stays 0 when no matching row parses, and getInfo treats 0 as
     * missing data.
     */
    private float u_40, d_40, u_45, d_45, u_50, d_50;
    /**
     * "02" after message 2 and "01" after message 3; it is the judgeresult value that saveInfo
     * writes.
     */
    private String judge_result;
    // The reason of a failed judgement, kept by message 1 for message 2 to show.
    private String info = "";
    //判断是否点击,监听
    private volatile boolean isClick = false;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_bc_show;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
    }

    private void initView() {
        bt_save = findViewById(R.id.bt_save);
        bt_back = findViewById(R.id.bt_back);
        lv_show = findViewById(R.id.lv_show);
        tv_show = findViewById(R.id.tv_show);
    }

    private void initListener() {
        bt_save.setOnClickListener(this);
        bt_back.setOnClickListener(this);
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The title-bar back action closes the screen the same way bt_back does.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        try {
            initTitle(getString(R.string.bc_test));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**BcShowActivity", e);
        }
        initThread();
        // Posted only after initThread so that childHandler exists; this starts the data load on
        // the worker thread.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initThread() {
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages arriving after the activity has started finishing are dropped.
                if (isFinishing()) return false;
                try {
                    switch (msg.what) {
                        case 0:
                            prepare();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**BcShowActivity", e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(62));
                }
                return false;
            }
        });
    }

    /**
     * 结束线程,释放资源
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // Stops the worker looper when the activity is destroyed; messages still queued on it
            // are never handled.
            handlerThread.quit();
        }
    }

    /**
     * Runs on the worker thread. The list is built before message 1 is posted, so the main handler
     * never binds a null list on this path; any exception becomes message 90, a long toast.
     */
    private void prepare() {
        try {
            mfg = Y15Model.getNumY15();
            startRead(handler);
            list = getList();
            Thread.sleep(100);
            handler.sendMessage(handler.obtainMessage(1));
        } catch (Exception e) {
            LogModel.printEx("YT**BcShowActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Main-thread handler: 1 binds and judges, 2 and 3 set the failed or passed state, 9 shows a
     * dialog that closes the screen on confirm, and 90 shows a toast. An exception thrown in any
     * case is turned into a message 90 toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 1:
                        try {
                            // The key array and id array are paired by position, so "load" fills
                            // tv_i1 and so on through "voltage" into tv_i6; entry 0 of the list
                            // therefore shows the column titles.
                            SimpleAdapter adapter = new SimpleAdapter(BcShowActivity.this, list, R.layout.list_item_vi,
                                    new String[]{"load", "load_r", "way", "speed", "current", "voltage"},
                                    new int[]{R.id.tv_i1, R.id.tv_i2, R.id.tv_i3, R.id.tv_i4, R.id.tv_i5, R.id.tv_i6});
                            lv_show.setAdapter(adapter);
                            // getInfo posts message 2 or 3, which sets judge_result and the save
                            // button; the reason it returns is kept for message 2.
                            info = getInfo();
                        } catch (Exception e) {
                            LogModel.printEx("YT**BcShowActivity", e);
                            handler.sendMessage(handler.obtainMessage(9, e.toString()));
                        }
                        break;
                    case 2:
                        judge_result = "02";
                        bt_save.setEnabled(false);
                        StyleUtils.changeButton(bt_save, 10);
                        // getInfo posts this message from inside case 1 on the same looper, so it
                        // is handled only after case 1 has assigned info, and the text shows the
                        // reason just computed.
                        String str_no = getString(R.string.result_no) + "\n" + info;
                        tv_show.setText(str_no);
                        break;
                    case 3:
                        judge_result = "01";
                        bt_save.setEnabled(true);
                        StyleUtils.changeButton(bt_save, 11);
                        String str_yes = getString(R.string.result_yes);
                        tv_show.setText(str_yes);
                        break;
                    case 9:
                        // Confirming closes the activity; the negative action leaves the dialog's
                        // message on screen and does nothing else.
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {
                                finish();
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    case 90:
                        // The whole Message is passed to the toast helper, not only its obj
                        // string.
                        ToastUtils.showLong(mContext, msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    /**
     * Called from prepare on the worker thread. Rows come from balance_message for mfg, ordered by
     * flag and then by way, and every row is added to the list whether or not its current parses.
     */
    private List getList() {
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        map.put("load", getString(R.string.load));
        map.put("load_r", getString(R.string.load_current));
        map.put("way", getString(R.string.direction));
        map.put("speed", getString(R.string.speed));
        map.put("current", getString(R.string.electricity));
        map.put("voltage", getString(R.string.voltage));
        list.add(map);
        SQLiteDatabase mLink = MTDBHelper.getDBHelper(this).openLink();
        String sql = "select * from balance_message where mfg_no = ?  order by flag , way asc";
        Cursor cursor = null;
        try {
            cursor = mLink.rawQuery(sql, new String[]{mfg});
            int load = cursor.getColumnIndex("load");
            int load_r = cursor.getColumnIndex("load_r");
            int way = cursor.getColumnIndex("way");
            int speed = cursor.getColumnIndex("speed");
            int current = cursor.getColumnIndex("current");
            int voltage = cursor.getColumnIndex("voltage");
            while (cursor.moveToNext()) {
                map = new HashMap<>();
                map.put("load", cursor.getString(load));
                map.put("load_r", cursor.getString(load_r));
                map.put("way", cursor.getString(way));
                map.put("speed", cursor.getString(speed));
                map.put("current", cursor.getString(current));
                map.put("voltage", cursor.getString(voltage));
                try {
                    // A row counts only if its load text is exactly "40%", "45%" or "50%" and its
                    // way equals the upward or downward string; a later matching row overwrites an
                    // earlier field value.
                    if ("40%".equals(cursor.getString(load))) {
                        if (getString(R.string.upward).equals(cursor.getString(way))) {
                            u_40 = Float.parseFloat(cursor.getString(current));
                        } else if (getString(R.string.downward).equals(cursor.getString(way))) {
                            d_40 = Float.parseFloat(cursor.getString(current));
                        }
                    }
                    if ("45%".equals(cursor.getString(load))) {
                        if (getString(R.string.upward).equals(cursor.getString(way))) {
                            u_45 = Float.parseFloat(cursor.getString(current));
                        } else if (getString(R.string.downward).equals(cursor.getString(way))) {
                            d_45 = Float.parseFloat(cursor.getString(current));
                        }
                    }
                    if ("50%".equals(cursor.getString(load))) {
                        if (getString(R.string.upward).equals(cursor.getString(way))) {
                            u_50 = Float.parseFloat(cursor.getString(current));
                        } else if (getString(R.string.downward).equals(cursor.getString(way))) {
                            d_50 = Float.parseFloat(cursor.getString(current));
                        }
                    }
                } catch (Exception e) {
                    // A current that fails to parse leaves its field at its earlier value and
                    // posts message 2. This is queued before prepare's message 1, so the message 2
                    // or 3 that getInfo posts later decides the final state.
                    handler.sendMessage(handler.obtainMessage(2, 0));
                }
                list.add(map);
            }
        } catch (Exception e) {
            // A failed query shows dialog 9, but the list is still returned with the header and
            // any rows read before the failure.
            handler.sendMessage(handler.obtainMessage(9, e.toString()));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs after the cursor is closed, on both success and failure.
            MTDBHelper.getDBHelper(this).closeLink();
        }
        return list;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // A click that arrives while the flag is set is ignored rather than queued.
        if (isClick) return;
        isClick = true;
        try {
            switch (v.getId()) {
                case R.id.bt_save:
                    saveInfo();
                    break;
                case R.id.bt_back:
                    finish();
                    break;
                default:
                    break;
            }
        } finally {
            isClick = false;
        }
    }

    /**
     * Runs on the main thread from onClick. It re-reads the same rows and inserts each one into
     * pda_qc_electricity under new column names (load_r as actualload, way as updown, current as
     * electricity), all with one shared read_date. It then inserts one pda_qc_eleresult row and
     * deletes the balance_message rows for mfg, so a second save would find no readings to copy.
     */
    private void saveInfo() {
        try {
            SQLiteDatabase mLink = MTDBHelper.getDBHelper(this).openLink();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // One timestamp is taken before the loop, so every reading row and the result row
            // carry the same read_date and judge_date.
            String read_date = sdf.format(new Date());
            String sel = "select * from balance_message where mfg_no = ?  order by flag , way asc";
            Cursor cursor = null;
            try {
                cursor = mLink.rawQuery(sel, new String[]{mfg});
                int load = cursor.getColumnIndex("load");
                int load_r = cursor.getColumnIndex("load_r");
                int way = cursor.getColumnIndex("way");
                int speed = cursor.getColumnIndex("speed");
                int current = cursor.getColumnIndex("current");
                int voltage = cursor.getColumnIndex("voltage");
                // The inserts go through this second handle, while the delete goes through mLink.
                SQLiteDatabase sql = MTDBHelper.getDBHelper(this).openLink();
                while (cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    String user = new SharedUser(mContext).getUser();
                    cv.put("employee_no", user);
                    cv.put("mfg_no", mfg);
                    cv.put("load", cursor.getString(load));
                    cv.put("actualload", cursor.getString(load_r));
                    cv.put("updown", cursor.getString(way));
                    cv.put("speed", cursor.getString(speed));
                    cv.put("electricity", cursor.getString(current));
                    cv.put("voltage", cursor.getString(voltage));
                    cv.put("read_date", read_date);
                    sql.insert("pda_qc_electricity", null, cv);
                }
                cursor.close();
                ContentValues cv = new ContentValues();
                String user = new SharedUser(mContext).getUser();
                cv.put("employee_no", user);
                cv.put("mfg_no", mfg);
                cv.put("judgeresult", judge_result);
                cv.put("judge_date", read_date);
                sql.insert("pda_qc_eleresult", null, cv);
                String del = "delete from balance_message where mfg_no = ? ";
                // The delete runs only after both inserts, because an exception in either of them
                // skips it and jumps to the outer catch.
                mLink.execSQL(del, new String[]{mfg});
                bt_save.setEnabled(false);
                // After a successful save the button is disabled, so the same readings cannot be
                // saved twice from this screen.
                StyleUtils.changeButton(bt_save, 10);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Any failure in opening, reading or writing is logged and shown through dialog 9,
            // whose confirm closes the screen.
            Log.i("YT**", e.toString());
            handler.sendMessage(handler.obtainMessage(9, e.toString()));
        } finally {
            MTDBHelper.getDBHelper(this).closeLink();
        }
    }

    /**
     * 根据上下行电流判断平衡系数是否合格
     */
    private String getInfo() {
        String str = "";
        if ("Q".equals(mfg.substring(2, 3))) {
            if (d_40 == 0 || u_40 == 0) {
                str = getString(R.string.data_incomplete);
                handler.sendMessage(handler.obtainMessage(2));
                return str;
            }
            // Written as !(d_40 > u_40), so equal currents also fail, as does NaN.
            if (!(d_40 > u_40)) {
                str = "40%" + getString(R.string.heavy_underweight);
                handler.sendMessage(handler.obtainMessage(2));
                return str;
            }
            if (d_45 == 0 || u_45 == 0) {
                str = getString(R.string.data_incomplete);
                handler.sendMessage(handler.obtainMessage(2));
                return str;
            }
            if (u_45 <= d_45) {
                str = "45%" + getString(R.string.heavy_overweight);
                handler.sendMessage(handler.obtainMessage(2));
                return str;
            }
        } else {
            if (d_40 == 0 || u_40 == 0) {
                str = getString(R.string.data_incomplete);
                handler.sendMessage(handler.obtainMessage(2));
                return str;
            }
            if (!(d_40 > u_40)) {
                str = "40%" + getString(R.string.heavy_underweight);
                handler.sendMessage(handler.obtainMessage(2));
                return str;
            }
            if (d_50 == 0 || u_50 == 0) {
                str = getString(R.string.data_incomplete);
                handler.sendMessage(handler.obtainMessage(2));
                return str;
            }
            if (u_50 <= d_50) {
                str = "50%" + getString(R.string.heavy_overweight);
                handler.sendMessage(handler.obtainMessage(2));
                return str;
            }
        }
        // Requires exactly 16 data rows besides the header; fewer or more rows are reported as
        // incomplete even when all the currents pass.
        if (list.size() != 17) {
            str = getString(R.string.data_incomplete);
            handler.sendMessage(handler.obtainMessage(2));
            return str;
        }
        handler.sendMessage(handler.obtainMessage(3));
        return str;
    }
}
