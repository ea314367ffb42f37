/*
 * Keeps the daily maintenance-plan records and their checks in several SQLite stores, each reached
 * through its own helper. LocalHelper holds the temporary plan_time list and the one-row
 * plan_count counter. MTDBHelper holds the uploaded 'plan' and important rows. MyDBHelper holds
 * the 'plan' table that carries y_mark. DnHelper2 holds the MOB limit and MFGSPEC machine data.
 * Every method opens a link, runs its statements and closes that link in a finally or catch.
 * checkPlanCount resets and reads the counter that updatePlanCount, which savePlan calls,
 * increments. savePlan writes both 'plan' tables and clears plan_time.
 */
package zaltafen.yt.ytoffline.read;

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
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;

public class PlanModel {

    //删除筛选的保养列表
    public static void deletePlan(Context context) {
        // Removes every row of plan_time unconditionally. Any SQL error propagates after the link
        // is closed.
        try {
            SQLiteDatabase dnDb = LocalHelper.getDBHelper(context).openLink();
            String deleteSql="delete from plan_time";
            dnDb.execSQL(deleteSql,new String[]{});
            LogModel.i("YT**PlanModel","deletePlan");
        }finally {
            LocalHelper.getDBHelper(context).closeLink();
        }
    }



    /**
     * 检查该作番在该到期日的计划记录是否已存在
     */
    public static boolean checkDue(Context context, Bundle bundlePlan) {
        // Returns true if at least one 'plan' row matches the bundle's mfg_no and due_date.
        Cursor cursor=null;
        boolean flag=false;
        // The link is opened outside the try, so a failure to open propagates instead of being
        // swallowed.
        SQLiteDatabase upDb = MTDBHelper.getDBHelper(context).openLink();
        try {

            int count=0;
            String due_date = bundlePlan.getString("due_date");
            String mfg_no = bundlePlan.getString("mfg_no");
            String selSql="select * from 'plan' where mfg_no=? and due_date=?";
            cursor = upDb.rawQuery(selSql, new String[]{mfg_no, due_date});
            count=cursor.getCount();
            if(count>0) {
                flag=true;
            }
        }  catch (Exception e) {
            // Any query error is logged and swallowed, so this method then reports false, which
            // means not present.
            LogModel.printEx("YT**PlanModel",e);
        }finally {
            if(cursor!=null) {cursor.close();}
            MTDBHelper.getDBHelper(context).closeLink();
        }
        return flag;
    }

    //pl_count限制
    public static void checkPlanCount(Context context) throws Exception{
        // 保养计划笔数检测
        Cursor c = null;
        int haveCount = 0;             // 已经提交的笔数
        int limitCount = 0;                     // 限制的笔数

        // The date from getCurrentTime(10) is the key of the day's counter. Rows with any other
        // deal_time are deleted, so the count restarts at 0 once that value changes.
        try {
            // 取得当前时间
            String date = TimeModel.getCurrentTime(10);
            // 删除非今天的计划笔数 >表名为:plan_count
            SQLiteDatabase sql = LocalHelper.getDBHelper(context).openLink();
            String delSql = "delete from plan_count where deal_time<>?";
            sql.execSQL(delSql,new String[]{date});

            String selSql = "select * from plan_count";
            c = sql.rawQuery(selSql, new String[]{});
            int x = c.getCount();
            // With no row left, a zero-count row is inserted for today and haveCount stays 0.
            // Otherwise the count is read from the first row only.
            if (x == 0) {

                ContentValues values = new ContentValues();
                values.put("deal_time",date);
                values.put("count", 0);
                sql.insert("plan_count", null, values);

            } else {
                if (c.moveToFirst()) {
                    haveCount = c.getInt(c.getColumnIndex("count"));
                }
            }
        }catch (Throwable e){
            // Cursor and link are closed before rethrowing. On success, the same cleanup runs just
            // after the try.
            if (c != null) {c.close();}
            LocalHelper.getDBHelper(context).closeLink();
            throw e;
        }
        c.close();
        LocalHelper.getDBHelper(context).closeLink();


        c = null;
        try {
            // 取得限制的笔数
            SQLiteDatabase dnDb = DnHelper2.getDBHelper(context).openLink();
            String sql1 = "select LIMIT_NUM from MOB";
            c = dnDb.rawQuery(sql1, new String[]{});
            // Only the first MOB row is read. If MOB is empty, limitCount stays 0. A non-numeric
            // LIMIT_NUM throws NumberFormatException, which the catch rethrows after cleanup.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex("LIMIT_NUM");
                String itemName = c.getString(columnIndex);
                limitCount = Integer.parseInt(itemName);
            }

        }catch (Throwable e){
            if (c != null) {c.close();}

            DnHelper2.getDBHelper(context).closeLink();
            throw e;
        }

        c.close();
        DnHelper2.getDBHelper(context).closeLink();

        // 判断已经提交的笔数和限制的笔数
        String phoneID=PhoneModel.getPhoneId(context);
        LogCollect.collect(context, "0013", "LIMIT",
                haveCount + "," + limitCount + "," + phoneID);
        LogModel.i("YT**PlanModel",haveCount + "," + limitCount);
        // The check fails once the submitted count reaches the limit. Example: 5 submitted with a
        // limit of 5 throws, while 4 passes. An empty MOB makes the limit 0, so every call throws.
        if (haveCount >= limitCount) {
            throw new Exception("今天保养计划笔数已满"+limitCount+"笔，无法继续作业");
        }

    }

    // 计划是否完成 true:完成    false:未完成
    public static boolean checkPlanFinish(Context context, String mfgNo, String dueDate) {
        // Returns false when no 'plan' row matches, or when the first matching row has a null or
        // empty deal_date. Otherwise it returns true.
        boolean isFinish = true;
        Cursor c = null;
        try {
            SQLiteDatabase upDb = MTDBHelper.getDBHelper(context).openLink();
            String strSelect = "select * from 'plan' where mfg_no=? and due_date=?";
            c = upDb.rawQuery(strSelect, new String[]{mfgNo, dueDate});
            int count = c.getCount();

            if (count > 0) {
                // 已有计划记录

                int i = c.getColumnIndex("deal_date");
                // Only the first matching row is examined, even if several rows share the same
                // mfg_no and due_date.
                if (c.moveToFirst()) {
                    String deal_date = c.getString(i);
                    if (deal_date == null || deal_date.isEmpty()) {
                        // 未完成
                        isFinish = false;
                    }
                }
            } else {
                // 落后 & 未完成
                isFinish = false;
            }
        } catch (Throwable e) {
            if (c != null) { c.close();}
            MTDBHelper.getDBHelper(context).closeLink();
            throw e;
        }
        c.close();
        MTDBHelper.getDBHelper(context).closeLink();
        return isFinish;
    }

    /*        更新数据        */
    public static void savePlan(Context context, Bundle bundle) {
        // 存储到plan表
        String mfg_no = bundle.getString("mfg_no");
        String due_date = bundle.getString("due_date");
        String kind = bundle.getString("kind");

        // 更新保养笔数，只有kind含K的才需要更新
        if (kind != null && kind.contains("K")) {
            // The daily counter grows only for kinds containing "K", and it grows before the plan
            // rows are written.
            PlanModel.updatePlanCount(context);
        }

        // 重置计划状态flag
        SharedFlag sfState = new SharedFlag(context);
        // The plan state flag is cleared before any database write, so it stays false even if a
        // later step throws.
        sfState.setPlanState(false);

        // 存储到Plan表
        String startDate= TimeModel.getCurrentTime(20);
        // Each of the three steps has its own try/finally. A failure closes that step's link and
        // propagates, and the remaining steps are skipped. deal_date is recorded as the current
        // time in format 20.
        try {
            SQLiteDatabase upDb = MTDBHelper.getDBHelper(context).openLink();
            String upPlan="insert into 'plan'(mfg_no,due_date,deal_date) values(?,?,?)";
            upDb.execSQL(upPlan, new String[]{mfg_no, due_date, startDate});
        }finally {
            MTDBHelper.getDBHelper(context).closeLink();
        }


        // 更新plan表的y_mark为1
        try {
            // This marks the matching row of the MyDBHelper 'plan' table, which is a different
            // store from the MTDBHelper table that received the insert above.
            SQLiteDatabase dnDb = MyDBHelper.getDBHelper(context).openLink();
            String upPlan="update 'plan' set y_mark='1' where mfg_no=? and due_date=?";
            dnDb.execSQL(upPlan, new String[]{mfg_no, due_date});
        }finally {
            MyDBHelper.getDBHelper(context).closeLink();
        }

        // 删除临时保养表
        try {
            SQLiteDatabase sql = LocalHelper.getDBHelper(context).openLink();
            String sql1 = "delete from plan_time";
            sql.execSQL(sql1,new String[]{});
        }finally {
            LocalHelper.getDBHelper(context).closeLink();
        }

    }

    // 更新plan_count笔数
    public static void updatePlanCount(Context context) {
        // Adds one to count in every plan_count row. checkPlanCount leaves at most one row in
        // place, so that counter is the one that changes.
        try {
            SQLiteDatabase sql = LocalHelper.getDBHelper(context).openLink();
            String sql3 = "update plan_count set count = count+1";
            sql.execSQL(sql3,new String[]{});
        }finally {
            LocalHelper.getDBHelper(context).closeLink();
        }
    }

    // 检查是否已点检
    public static void checkDJ(Context context, Bundle bundle) throws Exception{
        // Throws when the machine's inspection files are required but not uploaded. Otherwise it
        // returns normally. The check runs only for kind "K1" and only when the MFGSPEC row's
        // DJ_MARK is not "Y". The second character of mfg_no selects the rule, so mfg_no needs at
        // least two characters.
        Cursor dncursor = null;
        Cursor cursor=null;
        try {
            String kind = bundle.getString("kind");
            String mfg_no = bundle.getString("mfg_no");
            String due_date = bundle.getString("due_date");
            SQLiteDatabase dnDb = DnHelper2.getDBHelper(context).openLink();
            SQLiteDatabase upDb = MTDBHelper.getDBHelper(context).openLink();
            String dnSql="select * from MFGSPEC  where MFG_NO=?";
            dncursor = dnDb.rawQuery(dnSql, new String[]{mfg_no});
            String spec1="";
            // A second character of 'S' requires an MFGSPEC row, whose SPEC1 is read from the
            // first row. Without that row the method throws with the mfg_no in the message.
            if (mfg_no != null && mfg_no.charAt(1) == 'S') {
                if(dncursor.getCount()>0){
                    int columnIndex = dncursor.getColumnIndex("SPEC1");
                    if (dncursor.moveToFirst()) {
                        spec1=dncursor.getString(columnIndex);
                    }}else{
                    throw new Exception("请维护作番第2码为S对应机种SPEC1"+mfg_no);
                }
            }

            // With no MFGSPEC row, and a second character other than 'S', nothing is checked and
            // the method returns normally. IF_ONLINE is only logged.
            int dnCount=dncursor.getCount();
            if(dnCount>0){
                int if_online = dncursor.getColumnIndex("IF_ONLINE");
                int dj_mark = dncursor.getColumnIndex("DJ_MARK");

                if (dncursor.moveToFirst()) {
                    String dj_mark1 = dncursor.getString(dj_mark);
                    String if_online1 = dncursor.getString(if_online);
                    LogModel.i("YT**PlanModel",dj_mark1+","+ if_online1);
                    String tempmarka = "";
                    if (kind != null && kind.equals("K1")) {
                           // 第2码非B、非S，或为S且SPEC1非ET时，按季度检测点检表
                           if(mfg_no!=null && mfg_no.charAt(1) != 'B'&& mfg_no.charAt(1) != 'S'){
                             // tempmarka becomes "A" for second characters other than 'B' and 'S',
                             // and for 'S' when SPEC1 is not "ET". Second character 'B', or 'S'
                             // with SPEC1 "ET", takes the else branch below instead.
                             tempmarka = "A";
                           }
                           if(mfg_no!=null && mfg_no.charAt(1) == 'S' && !spec1.equals("ET")){
                             tempmarka = "A";
                           }
                    if (tempmarka.equals("A")) {

                        // 点检表未完成，则检查important表中的文件记录
                        if (!dj_mark1.equals("Y")) {
                            // Characters 5–6 of due_date are read as the month, and the quarter is
                            // ceil(month/3). Example: "05" gives 5/3.0 = 1.67, which rounds up to
                            // quarter 2. A month outside 01–12 gives a quarter outside 1–4, so no
                            // file filter is added.
                            double d = Integer.parseInt(due_date.substring(5,7))/3.0;
                            String quarter=String.valueOf((int)Math.ceil(d));

                            String where1="";
                            // Each quarter requires file number '13' plus one quarter-specific
                            // number. Because two matching rows must exist, both files are
                            // normally needed.
                            switch (quarter){
                                case "1":
                                    where1=" and no in ('10','13') ";
                                    break;
                                case "2":
                                    where1=" and no in ('9','13') ";
                                    break;
                                case "3":
                                    where1=" and no in ('6','13') ";
                                    break;
                                case "4":
                                    where1=" and no in ('7','13') ";
                                    break;
                            }
                             // Only important rows with a non-empty filepath for this machine and
                             // due date count toward the requirement.
                             String selsql = "select * from important where mfg_no=?"
                                    + " and due_date=?  "+where1+ "  and  filepath !=''  ";

                            cursor = upDb.rawQuery(selsql, new String[]{mfg_no, due_date});

                            // Fewer than two qualifying file rows throws the dj_error message. Two
                            // or more lets the method return.
                            if (cursor == null || cursor.getCount() < 2) {
                                // 点检文件未上传
                                throw new Exception(context.getString(R.string.dj_error));
                            }
                        }
                  }else{// ES：检查31、32号点检文件
                        // This path requires file rows numbered '31' and '32', with at least two
                        // qualifying rows in total.
                        if (!dj_mark1.equals("Y")) {
                            String selsql_es="select * from important where mfg_no=?"
                                    + " and due_date=? and  no in ('31','32')  and  filepath !=''  ";
                            cursor = upDb.rawQuery(selsql_es, new String[]{mfg_no, due_date});

                            if (cursor == null || cursor.getCount() < 2) {
                                // 点检文件未上传
                                throw new Exception(context.getString(R.string.dj_error));
                            }
                        }
                    }
                    }
                }
            }

        }finally {
            // Only one of the two important queries runs per call, so cursor holds at most one
            // result. Both cursors and both links are closed whether the method returns or throws.
            if (dncursor != null) {
                dncursor.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            MTDBHelper.getDBHelper(context).closeLink();
            DnHelper2.getDBHelper(context).closeLink();
        }
    }
}
