/*
 * Manages maintenance-plan records across four SQLite helpers. LocalHelper holds plan_time and the
 * daily plan_count counter, MTDBHelper holds the 'plan' rows and the 'important' drawing records,
 * MyDBHelper holds 'plan' rows carrying y_mark, and DnHelper2 supplies MFGSPEC and the MOB limit.
 * Every method opens a link, runs its statements and closes the link in finally, so links are
 * released when a statement throws. checkPlanCount and checkDJ act as gates that throw an
 * Exception carrying a user-facing message. savePlan records completion, bumps the counter for
 * kinds containing K and clears plan_time.
 */
package zaltafen.yt.ytoffline.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.fenvoto.model.base.PhoneModel;
import com.fenvoto.model.db.DnHelper2;
import com.fenvoto.model.db.LocalHelper;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;

public class PlanModel {

    /**
     * Empties plan_time in the local store; savePlan runs the same delete as its last step.
     */
    public static void deletePlan(Context context) {
        SQLiteDatabase myDB = null;
        try {
            myDB = LocalHelper.getDBHelper(context).openLink();
            myDB.execSQL("delete from plan_time", new String[]{});
            LogModel.i("YT**PlanModel", "deletePlan");
        } finally {
            LocalHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Inserts a MT 'plan' row stamped with the current time, sets y_mark to 1 on the matching MyDB
     * 'plan' row, then empties plan_time. Each store has its own try/finally, so a failure in a
     * later step leaves the earlier writes in place. A kind containing K, such as K1, first adds
     * one to the daily counter, so that increment happens even if a later step throws.
     */
    public static void savePlan(Context context, Bundle bundle) {
        String mfg_no = bundle.getString("mfg_no");
        String due_date = bundle.getString("due_date");
        String kind = bundle.getString("kind");
        if (kind != null && kind.contains("K")) {
            updatePlanCount(context);
        }
        // checkPlanFinish treats a non-empty deal_date as done, so this stamp is what makes that
        // check pass for the saved number and due date.
        String dealTime = TimeModel.getCurrentTime(20);
        try {
            SQLiteDatabase upDb = MTDBHelper.getDBHelper(context).openLink();
            String myPlan = "insert into 'plan'(mfg_no,due_date,deal_date) values(?,?,?)";
            upDb.execSQL(myPlan, new String[]{mfg_no, due_date, dealTime});
        } finally {
            MTDBHelper.getDBHelper(context).closeLink();
        }
        //更新y_mark标记
        try {
            SQLiteDatabase dnDb = MyDBHelper.getDBHelper(context).openLink();
            String myPlan = "update 'plan' set y_mark='1' where mfg_no=? and due_date=?";
            dnDb.execSQL(myPlan, new String[]{mfg_no, due_date});

        } finally {
            MyDBHelper.getDBHelper(context).closeLink();
        }

        try {
            SQLiteDatabase myDB = LocalHelper.getDBHelper(context).openLink();
            myDB.execSQL("delete from plan_time", new String[]{});
        } finally {
            LocalHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Adds one to every plan_count row. checkPlanCount deletes rows from other periods and seeds a
     * current row, so after it runs this bumps the current count; when the table is empty the
     * update changes nothing.
     */
    public static void updatePlanCount(Context context) {

        try {
            SQLiteDatabase myDB = LocalHelper.getDBHelper(context).openLink();
            myDB.execSQL("update plan_count set count = count+1", new String[]{});
        } finally {
            LocalHelper.getDBHelper(context).closeLink();
        }

    }

    /**
     * Returns true only when a MT 'plan' row matches and the first such row has a non-empty
     * deal_date. No matching row, or a null or empty deal_date, gives false. Exceptions propagate,
     * but the cursor and link are still closed.
     */
    public static boolean checkPlanFinish(Context context, String mfg_no, String due_date) {
        boolean isOk = true;
        Cursor cur = null;
        try {
            SQLiteDatabase upDb = MTDBHelper.getDBHelper(context).openLink();
            String sql = "select * from 'plan' where mfg_no=? and due_date=?";
            cur = upDb.rawQuery(sql, new String[]{mfg_no, due_date});
            if (cur.getCount() > 0) {
                int index_deal_date = cur.getColumnIndex("deal_date");
                if (cur.moveToFirst()) {
                    String deal_date = cur.getString(index_deal_date);
                    if (deal_date == null || deal_date.length() == 0) {//deal_date为空说明没做保养
                        isOk = false;
                    }
                }
            } else {
                isOk = false;
            }

        } finally {
            if (cur != null) {
                cur.close();
            }
            MTDBHelper.getDBHelper(context).closeLink();
        }
        return isOk;
    }

    /**
     * Unlike checkPlanFinish, any matching MT 'plan' row passes, whatever its deal_date. Query
     * errors are logged and reported as false instead of thrown.
     */
    public static boolean checkDue(Context context, Bundle bundle) {
        Cursor cur = null;
        boolean isPass = false;
        try {
            SQLiteDatabase upDb = MTDBHelper.getDBHelper(context).openLink();
            String sql = "select * from 'plan' where mfg_no=? and due_date=?";
            cur = upDb.rawQuery(sql, new String[]{bundle.getString("mfg_no"), bundle.getString("due_date")});
            if (cur.getCount() > 0) {
                isPass = true;
            }

        } catch (Exception e) {
            LogModel.printLog("YT**PlanModel", e);
        } finally {
            if (cur != null)
                cur.close();
            MTDBHelper.getDBHelper(context).closeLink();
        }
        return isPass;
    }


    /**
     * Throws once the stored counter reaches the limit in MOB.LIMIT_NUM. For example, counter 3
     * with LIMIT_NUM "3" gives 3 >= 3 and throws, while counter 2 passes. If MOB has no row the
     * limit stays 0, so even a zero counter throws. A non-numeric LIMIT_NUM throws
     * NumberFormatException from parseInt.
     */
    public static void checkPlanCount(Context context) throws Exception {
        Cursor cur = null;
        int planCount = 0;
        try {
            String deal_time = TimeModel.getCurrentTime(10);
            SQLiteDatabase myDB = LocalHelper.getDBHelper(context).openLink();
            //删除过期的
            myDB.execSQL("delete from plan_count where deal_time<>?", new String[]{deal_time});

            cur = myDB.rawQuery("select * from plan_count", new String[]{});
            // An empty table, as after the expiry delete above, is seeded with a zero-count row
            // for the current time string so updatePlanCount has a row to increment; planCount
            // stays 0.
            if (cur.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("deal_time", deal_time);
                values.put("count", 0);
                myDB.insert("plan_count", null, values);
            } else {
                if (cur.moveToFirst())
                    planCount = cur.getInt(cur.getColumnIndex("count"));
            }

        } finally {
            if (cur != null)
                cur.close();
            LocalHelper.getDBHelper(context).closeLink();
        }
        int count = 0;
        try {
            SQLiteDatabase myDB = DnHelper2.getDBHelper(context).openLink();
            // cur is reused for the limit query; the first cursor was already closed in the
            // finally above.
            cur = myDB.rawQuery("select LIMIT_NUM from MOB", new String[]{});
            if (cur.moveToFirst()) {
                String limit_num = cur.getString(cur.getColumnIndex("LIMIT_NUM"));
                count = Integer.parseInt(limit_num);
            }
        } finally {
            if (cur != null)
                cur.close();
            DnHelper2.getDBHelper(context).closeLink();
        }

        String taskNo = PhoneModel.getPhoneId(context);
        // The counter, the limit and the phone id are sent to LogCollect before the comparison, so
        // they are recorded whether or not the check throws.
        LogCollect.collect(context,"0013","LIMIT",planCount+","+count+","+taskNo);

        LogModel.i("YT**PlanModel", planCount + "," + count);
        if (planCount >= count) {
            throw new Exception("今天保养计划笔数已满" + count + "笔，无法继续作业");
        }

    }

    /**此方法只控制 K1 计划内保养 **/

    public static void checkDJ(Context context, Bundle bundle) throws Exception {
        // Throws dj_error when a K1 plan lacks two drawing records with a file path, unless its
        // MFGSPEC row has DJ_MARK set to Y. Other kinds pass unchecked, and so does a number with
        // no MFGSPEC row whose second character is not S. cur holds the drawing query and cur1 the
        // MFGSPEC lookup; both cursors and both links are closed in finally.
        Cursor cur = null;
        Cursor cur1 = null;

        try {
            String kind = bundle.getString("kind");//保养类别
            String mfg_no = bundle.getString("mfg_no");
            String due_date = bundle.getString("due_date");
            SQLiteDatabase myDB = DnHelper2.getDBHelper(context).openLink();
            // Both links stay open together because the spec row comes from DnHelper2 while the
            // drawing records come from MTDBHelper.
            SQLiteDatabase upDb = MTDBHelper.getDBHelper(context).openLink();

            String sql = "select * from MFGSPEC  where MFG_NO=?";
            cur1 = myDB.rawQuery(sql, new String[]{mfg_no});
            String spec1 = "";
            // charAt(1) is read directly, so a non-null mfg_no must have at least two characters
            // or StringIndexOutOfBoundsException is thrown.
            if (mfg_no != null && mfg_no.charAt(1) == 'S') {//第2码为S时须有对应机种SPEC1
                if (cur1.getCount() > 0) {
                    int index_spec1 = cur1.getColumnIndex("SPEC1");
                    if (cur1.moveToFirst()) {
                        spec1 = cur1.getString(index_spec1);
                    }
                } else {
                    throw new Exception("请维护作番第2码为S对应机种SPEC1");
                }
            }
            if (cur1.getCount() > 0) {
                int i_if_online = cur1.getColumnIndex("IF_ONLINE");
                int i_dj_mark = cur1.getColumnIndex("DJ_MARK");
                if (cur1.moveToFirst()) {
                    String dj_mark = cur1.getString(i_dj_mark);

                    String if_online = cur1.getString(i_if_online);
                    LogModel.i("YT**PlanModel", dj_mark + "," + if_online);

                    // Class A covers numbers whose second character is neither B nor S, plus S
                    // numbers whose SPEC1 is not ET. B numbers and S numbers with SPEC1 ET take
                    // the else branch, which requires drawings 31 and 32 instead.
                    String tempmarka = "";
                    if (kind != null && kind.equals("K1")) {
                        if (mfg_no != null && mfg_no.charAt(1) != 'B' && mfg_no.charAt(1) != 'S') {
                            tempmarka = "A";
                        }
                        if (mfg_no != null && mfg_no.charAt(1) == 'S') {//第2码为S且SPEC1不是ET
                            if (!spec1.equals("ET")) {
                                tempmarka = "A";
                            }
                        }
                        //A类判断图纸周期
                        if (tempmarka.equals("A")) {

                            if (!dj_mark.equals("Y")) {//DJ_MARK不为Y时判断图纸

                                // The month is read from characters 5 and 6 of due_date, so the
                                // string must be at least seven characters long and hold a number
                                // there.
                                String dueQuarter = due_date.substring(5, 7);//截取到期月份,后面判断对应保养图纸
                                String where = "";
                                // Month "05" gives ceil(5 / 3.0) = 2, which requires drawings 9
                                // and 13, and month "12" gives quarter 4, which requires drawings
                                // 7 and 13. A month outside 1 to 12 hits default and leaves where
                                // empty, so any two matching drawing rows with a file path satisfy
                                // the check.
                                String quarter = String.valueOf((int) Math.ceil(Integer.parseInt(dueQuarter) / 3.0));
                                switch (quarter) {//判断季度
                                    case "1":
                                        where = " and no in ('10','13') ";
                                        break;
                                    case "2":
                                        where = " and no in ('9','13') ";
                                        break;
                                    case "3":
                                        where = " and no in ('6','13') ";
                                        break;
                                    case "4":
                                        where = " and no in ('7','13') ";
                                        break;
                                    default:
                                        break;
                                }
                                // The quarter filter is appended into the SQL text, while mfg_no
                                // and due_date stay bound parameters. Only rows with a non-empty
                                // filepath count toward the two required.
                                String importantPlan = "select * from important where mfg_no=? and due_date=?  " + where + "  and  filepath !=''  ";
                                cur = upDb.rawQuery(importantPlan, new String[]{String.valueOf(mfg_no), String.valueOf(due_date)});
                                if (cur == null || cur.getCount() < 2) {//保养图纸不足2张
                                    throw new Exception(context.getString(R.string.dj_error));
                                }
                            }

                        } else {
                            if (!dj_mark.equals("Y")) {//DJ_MARK不为Y时判断图纸
                                String sql_es = "select * from important where mfg_no=? and due_date=? and  no in ('31','32')  and  filepath !=''  ";
                                cur = upDb.rawQuery(sql_es, new String[]{String.valueOf(mfg_no), String.valueOf(due_date)});
                                if (cur == null || cur.getCount() < 2) {//保养图纸不足2张
                                    throw new Exception(context.getString(R.string.dj_error));
                                }
                            }
                        }
                    }

                }
            }
        } finally {
            if (cur1 != null)
                cur1.close();
            if (cur != null)
                cur.close();
            MTDBHelper.getDBHelper(context).closeLink();
            DnHelper2.getDBHelper(context).closeLink();
        }
    }

}
