/*
 * Lists the pending maintenance plans stored in the local plan table and, for a chosen row, opens
 * the inspection, data-reading or report screen for it. onResume calls QueryPlan, which fills maps
 * with one HashMap per plan and binds maps to the ListView. The row methods take an index into
 * maps, look up MFGSPEC through DnHelper2 and the important table through MTDBHelper, and open,
 * query and close each database link within one try/finally. Errors and notices go through
 * handler, which shows them on the main thread. StartDJ and getDJStatus share the quarter and
 * where1 fields.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.model.db.DnHelper2;

import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytoffline.read.PlanModel;
import zaltafen.yt.ytoffline.read.ReadActivity;

public class FormMugn extends Activity {

    /**
     * Rows of the plan list, each a HashMap<String,Object> with keys mfg_no, due_date, mugiopcd,
     * no, address and y_mark. Index i in the row methods matches row i of lv_show because the
     * adapter is built from this same list.
     */
    private ArrayList maps = new ArrayList();
    private ListView lv_show;
    /**
     * Quarter of the due month, as text "1" to "4". StartDJ and getDJStatus recompute it before
     * each query of the important table.
     */
    private String quarter = "1";
    /**
     * Extra SQL condition that picks the two item numbers checked for the quarter. It is only
     * reassigned for quarters 1 to 4, so any other quarter reuses the clause left by the previous
     * call.
     */
    private String where1 = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Registers the activity with the application's activity list; onDestroy removes it
            // again.
            MyApplication.getInstance().addActivity(this);
            setContentView(R.layout.ofl_formmugn);
            initView();
            // lv_show is set here, before onResume runs QueryPlan, which sets its adapter.
            lv_show = (ListView) findViewById(R.id.listmugn);
        } catch (Exception e) {
            // The handler posts to the main looper, so this error toast appears after onCreate has
            // returned.
            handler.sendMessage(handler.obtainMessage(1, e.toString()));
        }
    }

    private void initView() {
        TextView tv_plan = (TextView) findViewById(R.id.tv_plan);
        // Tapping tv_plan asks for confirmation before PlanModel.deletePlan clears the stored plan
        // data; the negative button does nothing.
        tv_plan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog.showAlertDialog(FormMugn.this, "确认要清除保养计划资料，请谨慎操作", getString(R.string.confirm), getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                    @Override
                    public void clickNegative() {
                    }

                    @Override
                    public void clickPositive() {
                        try {
                            PlanModel.deletePlan(FormMugn.this);
                            Toast.makeText(FormMugn.this, "清除OK", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            // On failure the exception is only logged, so the success toast is
                            // skipped and the user sees no message.
                            LogModel.printEx("YT**FormMugn", e);
                        }
                    }
                });
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    /**
     * Guards QueryPlan against re-entry. It is set at the start of QueryPlan and reset in its
     * finally block.
     */
    private volatile boolean isRunning = false;

    /**
     * Bound to the main looper so that any method can post UI messages to it. Message 1 shows a
     * long toast and message 9 shows a dialog with only a confirm button; both take their text
     * from LogModel.getMsg(msg).
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            try {
                // Drops messages that arrive once the activity is finishing, so nothing is shown
                // on a closing window.
                if (isFinishing() == true) return;
                switch (msg.what) {
                    case 1:
                        ToastUtils.showLong(FormMugn.this, "" + LogModel.getMsg(msg));
                        break;
                    case 9:

                        new AlertDialog.Builder(FormMugn.this)
                                .setMessage("" + LogModel.getMsg(msg))

                                .setPositiveButton(getString(R.string.confirm),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int which) {


                                            }
                                        }).show();
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**FormMugn", e);
            }
        }
    };

    /**
     * Opens the important-item inspection form for plan row i unless both checked items already
     * have a file. The second character of mfg_no picks the route. Anything other than B or S, or
     * an S whose MFGSPEC SPEC1 is not ET, takes the quarterly route to FormImportant. B, or S with
     * SPEC1 ET, checks items 31 and 32 and goes to FormImportant_FuTi. Any exception becomes a
     * message-1 toast.
     */
    public void StartDJ(int i) {

        String sql = "";

        String mfg_no, due_date;

        String tempmarka = "";

        try {
            Intent intent = null;

            Cursor c = null, cr = null;

            int cnt;

            HashMap<String, Object> map = new HashMap<String, Object>();

            map = (HashMap<String, Object>) maps.get(i);
            mfg_no = map.get("mfg_no").toString();
            due_date = map.get("due_date").toString();

            String spec1 = "";

            // An S plan needs a SPEC1 row in MFGSPEC. Without one, a dialog is shown and nothing
            // opens, and the finally block still closes the cursor and link.
            if (mfg_no.charAt(1) == 'S') {
                try {
                    SQLiteDatabase dnDb = DnHelper2.getDBHelper(this).openLink();
                    sql = "select SPEC1 from MFGSPEC where MFG_NO =?";
                    cr = dnDb.rawQuery(sql, new String[]{mfg_no});
                    cnt = cr.getCount();
                    if (cnt > 0) {
                        cr.moveToNext();
                        spec1 = cr.getString(0);

                    } else {
                        handler.sendMessage(handler.obtainMessage(9, "请维护作番第2码为S对应机种SPEC1" + mfg_no));
                        return;

                    }
                } finally {
                    if (cr != null) {
                        cr.close();
                    }
                    DnHelper2.getDBHelper(this).closeLink();
                }

            }
            if (!((mfg_no.substring(1, 2)).equals("B") ||
                    (mfg_no.substring(1, 2)).equals("S"))) {
                tempmarka = "A";

            }

            if ((mfg_no.substring(1, 2)).equals("S") && (!("ET".equals(spec1)))) {
                tempmarka = "A";

            }
            if (tempmarka.equals("A")) {

                // Characters 5 and 6 of due_date are read as the month. For example, "08" gives 8
                // / 3.0 = 2.67, which ceil raises to 3, so quarter is "3" and items 6 and 13 are
                // checked.
                quarter = String.valueOf((int) Math.ceil(Integer.parseInt(due_date.substring(5, 7)) / 3.0));

                if (quarter.equals("1")) {
                    where1 = " and no in ('10','13') ";

                } else if (quarter.equals("2")) {
                    where1 = " and no in ('9','13') ";

                } else if (quarter.equals("3")) {
                    where1 = " and no in ('6','13') ";

                } else if (quarter.equals("4")) {
                    where1 = " and no in ('7','13') ";

                }

                // Only rows with a non-empty filepath count as done.
                sql = "select * from important "
                        + "where mfg_no=? and due_date=? "
                        + " " + where1 + " "
                        + " and  filepath !='' ";

                try {
                    SQLiteDatabase upDb = MTDBHelper.getDBHelper(this).openLink();
                    c = upDb.rawQuery(sql, new String[]{mfg_no, due_date});
                    if (c != null) {
                        // Two matching rows mean both items are done, so only a toast is shown.
                        // Fewer opens the form with RecordInfo {"D", mfg_no, due_date}.
                        if (c.getCount() >= 2) {
                            handler.sendMessage(handler.obtainMessage(1, "当前计划重要项目点检已完成！"));
                        } else {
                            intent = new Intent(FormMugn.this, FormImportant.class);
                            String[] rec_info = {"D", mfg_no, due_date};
                            intent.putExtra("RecordInfo", rec_info);
                            startActivity(intent);
                        }
                    } else {
                        intent = new Intent(FormMugn.this, FormImportant.class);
                        String[] rec_info = {"D", mfg_no, due_date};
                        intent.putExtra("RecordInfo", rec_info);
                        startActivity(intent);
                    }

                } finally {
                    if (c != null) {
                        c.close();
                    }
                    MTDBHelper.getDBHelper(this).closeLink();
                }

            } else {
                // Same completion check as the quarterly route, but with the fixed items 31 and
                // 32.
                sql = "select * from important "
                        + "where mfg_no=? and due_date=? "
                        + " "
                        + " and  no in ('31','32') "
                        + " and  filepath !='' ";

                try {
                    SQLiteDatabase upDb = MTDBHelper.getDBHelper(this).openLink();
                    c = upDb.rawQuery(sql, new String[]{mfg_no, due_date});
                    if (c != null) {
                        if (c.getCount() >= 2) {
                            handler.sendMessage(handler.obtainMessage(1, "当前计划重要项目点检已完成！"));
                        } else {
                            intent = new Intent(this, FormImportant_FuTi.class);
                            String[] rec_info = {"D", mfg_no, due_date};
                            intent.putExtra("RecordInfo", rec_info);
                            startActivity(intent);
                        }
                    } else {
                        intent = new Intent(this, FormImportant_FuTi.class);
                        String[] rec_info = {"D", mfg_no, due_date};
                        intent.putExtra("RecordInfo", rec_info);
                        startActivity(intent);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                    MTDBHelper.getDBHelper(this).closeLink();
                }

            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(1, e.toString()));
        }
    }

    /**
     * 用于点检状态的判断
     */
    public int getDJStatus(int i) {
        // Uses the same route and item choice as StartDJ, but returns a status instead of opening
        // a form: 1 when two matching rows with a filepath exist, otherwise 0. Exceptions are not
        // caught here and reach the caller.
        String sql = "";
        String mfg_no, due_date;
        Cursor cr = null;
        int cnt;
        String tempmarka = "";
        HashMap<String, Object> map = new HashMap<String, Object>();
        map = (HashMap<String, Object>) maps.get(i);
        mfg_no = map.get("mfg_no").toString();
        due_date = map.get("due_date").toString();

        String spec1 = "";
        // If an S plan has no MFGSPEC row, the dialog is queued but the method carries on with
        // spec1 empty. That empty value sends it down the quarterly route.
        if (mfg_no.substring(1, 2).equals("S")) {

            try {
                SQLiteDatabase dnDb = DnHelper2.getDBHelper(this).openLink();
                sql = "select SPEC1 from MFGSPEC  where MFG_NO=?";
                cr = dnDb.rawQuery(sql, new String[]{mfg_no});
                cnt = cr.getCount();
                if (cnt > 0) {
                    cr.moveToNext();
                    spec1 = cr.getString(0);

                } else {
                    handler.sendMessage(handler.obtainMessage(9, "请维护作番第2码为S对应机种SPEC1" + mfg_no));
                }
            } finally {
                if (cr != null) {
                    cr.close();
                }
                DnHelper2.getDBHelper(this).closeLink();
            }
        }
        if (!((mfg_no.substring(1, 2)).equals("B") ||
                (mfg_no.substring(1, 2)).equals("S"))) {
            tempmarka = "A";

        }

        if ((mfg_no.substring(1, 2)).equals("S") && (!("ET".equals(spec1)))) {
            tempmarka = "A";

        }
        int i_cnt = 0;

        // One MTDBHelper link serves whichever query runs; the finally block closes the last
        // cursor and the link.
        try {
            SQLiteDatabase upDb = MTDBHelper.getDBHelper(this).openLink();
            if (tempmarka.equals("A")) {
                int count = 0;

                // Writes the shared quarter and where1 fields, the same way StartDJ does.
                quarter = String.valueOf((int) Math.ceil(Integer.parseInt(due_date.substring(5, 7)) / 3.0));

                if (quarter.equals("1")) {
                    where1 = " and no in ('10','13') ";

                } else if (quarter.equals("2")) {
                    where1 = " and no in ('9','13') ";

                } else if (quarter.equals("3")) {
                    where1 = " and no in ('6','13') ";

                } else if (quarter.equals("4")) {
                    where1 = " and no in ('7','13') ";

                }

                sql = "select * from important "
                        + "where mfg_no=? and due_date=? "
                        + " " + where1 + " "
                        + " and  filepath !='' ";
                cr = upDb.rawQuery(sql, new String[]{mfg_no, due_date});
                if (cr != null) {
                    count = cr.getCount();
                    if (count >= 2) {
                        i_cnt = 1;
                    }
                }

            } else {
                String sql0 = "";

                sql0 = "select * from important "
                        + "where mfg_no=? and due_date=? "
                        + "  "
                        + " and  no in ('31','32') "
                        + "and filepath !='' ";

                cr = upDb.rawQuery(sql0, new String[]{mfg_no, due_date});
                int count = cr.getCount();//获取完成的数量
                if (count >= 2) {

                    i_cnt = 1;
                }
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
            MTDBHelper.getDBHelper(this).closeLink();
        }

        return i_cnt;

    }

    /**
     * Opens ReadActivity for plan row i. It passes PlanInfo as {"B", mfg_no, mugiopcd, due_date,
     * no, MyTime.TimeSys(1)}.
     */
    public void StartDTRead(int i) {

        String sql = "";

        try {
            Cursor cr = null;

            int cnt;
            HashMap<String, Object> map = new HashMap<String, Object>();

            map = (HashMap<String, Object>) maps.get(i);

            String[] plan_info = new String[6];

            plan_info[0] = "B";
            String mfg_no = map.get("mfg_no").toString();
            String due_date = map.get("due_date").toString();
            String mugiopcd = map.get("mugiopcd").toString();
            String y_mark = map.get("y_mark").toString();
            String no = map.get("no").toString();

            String ServerDate = MyTime.TimeSys(1);

            plan_info[1] = mfg_no;
            plan_info[2] = mugiopcd;
            plan_info[3] = due_date;
            plan_info[4] = no;
            plan_info[5] = ServerDate;

            // Rows with y_mark "1" are ignored without a message; QueryPlan's query already leaves
            // them out of maps.
            if (y_mark.equals("1")) return;

            try {
                SQLiteDatabase dnDb = DnHelper2.getDBHelper(this).openLink();
                // A missing MFGSPEC row for mfg_no ends in a message-9 dialog instead of the
                // reader.
                sql = "select IF_ONLINE,DJ_MARK from MFGSPEC  where MFG_NO=?";
                cr = dnDb.rawQuery(sql, new String[]{mfg_no});
                cnt = cr.getCount();
                if (cnt > 0) {
                    cr.moveToNext();

                    String if_online = cr.getString(0);
                    String dj_mark = cr.getString(1);

                    String spec1 = "";

                    cr = null;

                    // An S plan also needs a SPEC1 row. Without one, a dialog is shown and
                    // ReadActivity is not started.
                    if (mfg_no.charAt(1) == 'S') {
                        sql = "select SPEC1 from MFGSPEC where MFG_NO=?";
                        cr = dnDb.rawQuery(sql, new String[]{mfg_no});
                        cnt = cr.getCount();
                        if (cnt > 0) {
                            cr.moveToNext();
                            spec1 = cr.getString(0);

                        } else {

                            handler.sendMessage(handler.obtainMessage(9, "请维护作番第2码为S对应机种SPEC1" + mfg_no));
                            return;

                        }

                    }

                    // Only IF_ONLINE "Y" opens the reader; any other value shows a message-9
                    // dialog.
                    if (if_online.equals("Y")) {
                        Intent it = new Intent(FormMugn.this, ReadActivity.class);
                        it.putExtra("PlanInfo", plan_info);//传递点检信息
                        startActivity(it);
                    } else {
                        handler.sendMessage(handler.obtainMessage(9, "手动保养作番，请到online作业画面维护保养计划！"));
                    }

                } else {
                    handler.sendMessage(handler.obtainMessage(9, "您无权对该作番进行资料读取！！"));
                }
            } finally {
                if (cr != null) {
                    cr.close();
                }
                DnHelper2.getDBHelper(this).closeLink();
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(1, e.toString()));
        }

    }

    /**
     * Opens FormReportMain for plan row i with PlanInfo laid out as in StartDTRead but tagged "E".
     * The MFGSPEC lookup only checks that a row exists for mfg_no; when none exists, a dialog is
     * shown instead of the report.
     */
    public void StartReport(int i) {
        String sql = "";

        try {
            Cursor cr = null;
            int cnt;
            HashMap<String, Object> map = new HashMap<String, Object>();

            map = (HashMap<String, Object>) maps.get(i);

            String[] plan_info = new String[6];
            plan_info[0] = "E";
            String mfg_no = map.get("mfg_no").toString();
            plan_info[1] = mfg_no;
            String due_date = map.get("due_date").toString();
            plan_info[2] = map.get("mugiopcd").toString();
            plan_info[3] = due_date;
            String y_mark = map.get("y_mark").toString();
            plan_info[4] = map.get("no").toString();
            String ServerDate = MyTime.TimeSys(1);
            plan_info[5] = ServerDate;

            try {
                SQLiteDatabase dnDb = DnHelper2.getDBHelper(this).openLink();
                sql = "select * from MFGSPEC where MFG_NO=?";
                cr = dnDb.rawQuery(sql, new String[]{mfg_no});
                cnt = cr.getCount();
                if (cnt > 0) {
                    cr.moveToNext();
                    String if_online = cr.getString(0);
                } else {
                    handler.sendMessage(handler.obtainMessage(9, "您无权对该作番进行资料读取！！"));
                    return;

                }
            } finally {
                if (cr != null) {
                    cr.close();
                }
                DnHelper2.getDBHelper(this).closeLink();
            }
            // Started after the finally block, so the DnHelper2 link is already closed when the
            // report screen opens.
            Intent it = new Intent(FormMugn.this, FormReportMain.class);
            it.putExtra("PlanInfo", plan_info);//传递点检信息
            startActivity(it);

        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(1, e.toString()));
        }
    }

    /*
     * 查询计划
     */
    private void QueryPlan() {

        // Skips a call that arrives while a load is still in progress.
        if (isRunning) return;
        isRunning = true;

        Cursor cr = null;

        String sql, itemKey = "no";

        try {
            SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
            // Only plans whose y_mark is not '1' are listed, ordered by due date and then by
            // mfg_no.
            sql = "select * from 'plan' where y_mark!='1' order by due_date asc,mfg_no";

            cr = dnDb.rawQuery(sql, new String[]{});

            int cnt = cr.getCount();
            if (cnt > 0) {

                // maps is cleared before the rows are added. With no rows, maps and the list are
                // emptied and the "无" toast is shown.
                maps.clear();

                int index_mfg_no = cr.getColumnIndex("mfg_no");
                int index_due_date = cr.getColumnIndex("due_date");
                int index_mugiopcd = cr.getColumnIndex("mugiopcd");
                int index_no = cr.getColumnIndex("no");
                int index_address = cr.getColumnIndex("address");
                int index_y_mark = cr.getColumnIndex("y_mark");
                maps.clear();
                while (cr.moveToNext()) {
                    HashMap<String, Object> map = new HashMap<String, Object>();

                    map.put("mfg_no", cr.getString(index_mfg_no));
                    map.put("due_date", cr.getString(index_due_date));
                    map.put("mugiopcd", cr.getString(index_mugiopcd));
                    // itemKey is "no", the same key that StartDTRead and StartReport read back.
                    map.put(itemKey, cr.getString(index_no));
                    map.put("address", cr.getString(index_address));
                    map.put("y_mark", cr.getString(index_y_mark));

                    maps.add(map);
                }

                // Each key in the String array is shown in the view at the same index of the id
                // array.
                YTMugnAdapter adapter = new YTMugnAdapter(this, maps,
                        R.layout.ofl_mugnitem, new String[]{"mfg_no", "due_date",
                        "mugiopcd", itemKey, "address", "y_mark"}, new int[]{
                        R.id.mfg_mugn, R.id.mugn_due, R.id.iopcd, R.id.mugno,
                        R.id.address, R.id.ymark});

                lv_show.setAdapter(adapter);

            } else {
                maps.clear();
                // A null adapter empties the list, so rows that are no longer pending stop
                // showing.
                lv_show.setAdapter(null);
                handler.sendMessage(handler.obtainMessage(1, "无"));
            }
        } finally {
            // Reset in finally so that later loads still run after a query throws.
            isRunning = false;
            if (cr != null) {
                cr.close();
            }
            MyDBHelper.getDBHelper(this).closeLink();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list each time the activity returns to the foreground, so changes made in
        // screens started from here appear in it.
        QueryPlan();

    }
}
