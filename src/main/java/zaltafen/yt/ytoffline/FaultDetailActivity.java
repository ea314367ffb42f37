/*
 * Shows the stored fault records for one unit, named by the "mfg_no" intent extra. initViews binds
 * the views and then starts a worker thread. That thread first deletes the unit's old rows from
 * the local SQLite table, then reads the rest into the shared list field and posts code 1. The
 * main-looper handler then builds the list adapter. Errors and empty results also go through this
 * handler, as codes 2 or 3 (dialog) or 90 (long toast), so every UI change runs on the main
 * thread.
 */
package zaltafen.yt.ytoffline;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y12Deal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyApplication;

@SuppressWarnings("ALL")
public class FaultDetailActivity extends LocalY15Activity {
    private View show;
    private ListView lv_info;
    private String mfg_no;
    private ArrayList list;

    /**
     * Every message first checks isFinishing, so nothing touches the views of a closing activity;
     * codes 2 and 3 both hide the progress view and hand the message to a dialog.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    show.setVisibility(View.GONE);
                    show();
                    break;
                case 2:
                case 3:
                    show.setVisibility(View.GONE);
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 90:
                    ToastUtils.showLong(FaultDetailActivity.this, msg);
                    break;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_fault_info;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // initView must run before initData, because initData sets the visibility of show; an
        // exception from either one is reported as a toast through code 90.
        try {
            initView();
            initData();
        } catch (Exception e) {
            LogModel.printEx("YT**FaultDetailActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initView() {
        show = findViewById(R.id.show);
        lv_info = (ListView) findViewById(R.id.lv_info);
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initBack(new LocalY15Activity.TCallback() {
            public void click(View v) {
                FaultDetailActivity.this.finish();
            }
        });
        try {
            initTitle(getString(R.string.fault_detail));
            // The title is set here with null; the worker thread in initData calls setTitle again
            // with the mfg_no once it has read the extra.
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**FaultDetailActivity", e);
        }
    }

    private void initData() {
        show.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    Intent intent = getIntent();
                    mfg_no = intent.getStringExtra("mfg_no");
                    // Without the extra no query runs, and code 2 shows a dialog instead.
                    if (mfg_no != null) {
                        setTitle(mfg_no, handler);
                        selectInfo();
                        Thread.sleep(100);
                        // selectInfo runs synchronously on this thread, so list is fully built
                        // before code 1 is posted.
                        handler.sendMessage(handler.obtainMessage(1));
                    } else {
                        handler.sendMessage(handler.obtainMessage(2, Messages.getString("FaultDetailActivity.10")));
                    }
                } catch (Exception e) {
                    // Any failure ends in the dialog, including a NumberFormatException from
                    // parsing direction or dr in selectInfo.
                    handler.sendMessage(handler.obtainMessage(2, e.toString()));
                }
            }
        }.start();
    }

    private void show() {
        // An empty result shows a dialog through code 3 instead of setting an adapter.
        if (list != null && list.size() == 0) {
            handler.sendMessage(handler.obtainMessage(3, Messages.getString("FaultDetailActivity.12")));
        } else {
            // Each row map's keys bind in order to the item layout's view ids; for example,
            // "speed" fills y12speeddata and "dr" fills y12imdroc.
            SimpleAdapter listItemAdapter = new SimpleAdapter(this, list,//数据源
                    R.layout.y12_errrecord, //ListItem的XML实现
                    //与下面数据元素对应的域
                    new String[]{"seq", "time", "runcode", "errcode", "direction", "speed", "currentf", "targef", "dr"},
                    new int[]{R.id.y12errseq, R.id.y12occurtime, R.id.y12errruncode, R.id.y12errcode,
                            R.id.y12imdirection, R.id.y12speeddata, R.id.y12floornow, R.id.y12floorend, R.id.y12imdroc}
            );
            lv_info.setAdapter(listItemAdapter);
        }
    }

    private void selectInfo() {
        SQLiteDatabase db = MTDBHelper.getDBHelper(this).openLink();
        Cursor cursor = null;
        String sql;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // The cutoff is now minus 15 × 86,400,000 ms, formatted as yyyyMMdd. This unit's rows
        // whose savetime compares <= that string are deleted before the read.
        long s = System.currentTimeMillis() - 1296000000;//1296000000为15天的毫秒数
        sql = "delete from localinfo where savetime <= ? and mfg_no = ?";
        db.execSQL(sql, new String[]{sdf.format(s), mfg_no});
        sql = "select * from localinfo where mfg_no = ? order by time desc";
        try {
            cursor = db.rawQuery(sql, new String[]{mfg_no});
            list = new ArrayList();
            // The outer loop runs once per row. The inner while advances the cursor by one row and
            // then breaks, so each pass reads the next row with seq i counting from 1 in
            // time-descending order; three rows give seq 1, 2 and 3.
            for (int i = 1; i < cursor.getCount() + 1; i++) {
                int index_speed = cursor.getColumnIndex("speed");
                while (cursor.moveToNext()) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("seq", i);
                    map.put("time", cursor.getString(cursor.getColumnIndex("time")));
                    map.put("runcode", cursor.getString(cursor.getColumnIndex("runcode")));
                    map.put("errcode", cursor.getString(cursor.getColumnIndex("errcode")));
                    String direction = cursor.getString(cursor.getColumnIndex("direction"));
                    // direction is parsed as a decimal integer, while dr below is parsed as hex
                    // (for example, "1A" becomes 26) before Y12Deal converts it.
                    map.put("direction", Y12Deal.GetDirect(Integer.parseInt(direction)));
                    map.put("speed", cursor.getString(index_speed));
                    map.put("currentf", cursor.getString(cursor.getColumnIndex("currentf")));
                    map.put("targef", cursor.getString(cursor.getColumnIndex("targef")));
                    map.put("dr", Y12Deal.GetDoor(Integer.parseInt(cursor.getString(cursor.getColumnIndex("dr")), 16)));
                    list.add(map);
                    break;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The cursor and the connection are closed even when reading throws.
            MTDBHelper.getDBHelper(this).closeLink();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the base teardown, the activity is passed to removeActivity on the application
        // instance.
        MyApplication.getInstance().removeActivity(this);
    }
}
