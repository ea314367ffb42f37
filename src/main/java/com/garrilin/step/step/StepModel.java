/*
 * Keeps three local SQLite databases in step, reached through S_DnHelper, S_UpHelper and
 * MTDBHelper. downData rewrites tbl_mob_ctl in the S_DnHelper database so it holds at most one row
 * built from the current user's details. copyData empties tbl_faultcnt, tbl_faultinfo and
 * tbl_total of the S_UpHelper database into the tcd, info and gtime tables of the MTDBHelper
 * database, reshaping each row on the way. Every method opens its links through the helpers and
 * closes them in a finally block, so a caller only needs a Context.
 */
package com.garrilin.step.step;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvoto.model.base.PhoneModel;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.UserUtil;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.YTModel;

public class StepModel {

    private static final String TAG = "YT##StepModel";
    /**
     * Opens and closes each step database once so both are reached before real use; any exception
     * is logged and swallowed, so callers never see a failure here.
     */
    public static void initDB(Context ctx) {
        try {
            // The numbered log markers show how far initialisation got when an exception is
            // logged.
            LogModel.i(TAG,"001");
            S_DnHelper.getDBHelper(ctx).openLink();
            S_DnHelper.getDBHelper(ctx).closeLink();

            LogModel.i(TAG,"002");
            S_UpHelper.getDBHelper(ctx).openLink();
            S_UpHelper.getDBHelper(ctx).closeLink();
            LogModel.i(TAG,"003");
        }catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    @SuppressLint("Range")
    public static void downData(Context ctx){
        // The user is read before the table is cleared, and the delete runs even when no user is
        // found, leaving tbl_mob_ctl empty in that case.
        UserUtil user = UserUtil.selUserInfo(ctx);
        try {
            SQLiteDatabase sql = S_DnHelper.getDBHelper(ctx).openLink();
            String sqlStr = "delete from tbl_mob_ctl";
            sql.execSQL(sqlStr);

            // Only non-null, non-empty user fields are put, so an absent field leaves its column
            // to the table's default rather than storing an empty string.
            ContentValues values = new ContentValues();
            if (user != null) {
                String emp = user.getEmployee_no();
                String device = user.getImei();
                String group = user.getOlm_group();
                String last = user.getSdate();
                String cnt = user.getCnt();
                String ver = user.getVersion();
                String lev = user.getAuth_level();
                LogModel.i(TAG,group+":"+ver);
                if (emp != null && emp.length() > 0) {
                    values.put("User", emp);
                }
                if (device != null && device.length() > 0) {
                    values.put("deviceId", device);
                }
                if (group != null && group.length() > 0) {
                    // The key carries its own single quotes because GROUP is an SQL keyword, so
                    // the generated insert names the column as a quoted identifier.
                    values.put("'Group'", group);
                }
                if (last != null && last.length() > 0) {
                    values.put("sdate", last);
                }
                if (cnt != null && cnt.length() > 0) {
                    values.put("Cnt", cnt);
                }
                if (ver != null && ver.length() > 0) {
                    values.put("Version", ver);
                }
                LogModel.i(TAG,"level:"+lev);
                if (lev != null && lev.length() > 0) {
                    values.put("Authlevel", lev);
                }
                sql.insert("tbl_mob_ctl", null, values);
            }
        }finally {
            // The link is closed even when the delete or insert throws, and the exception still
            // reaches the caller.
            S_DnHelper.getDBHelper(ctx).closeLink();
        }
    }

    /**
     * Copies in a fixed order: fault counts, fault details, then run totals. Each step empties its
     * source table after its loop, so if a later step throws, the earlier tables are already
     * drained while the remaining ones keep their rows.
     */
    public static void copyData(Context ctx){
        SQLiteDatabase up;
        SQLiteDatabase sql;
        try {
            up = MTDBHelper.getDBHelper(ctx).openLink();
            sql = S_UpHelper.getDBHelper(ctx).openLink();

            StepModel.saveFaultCount(up, sql);
            StepModel.saveFaultDetail(up, sql);
            StepModel.saveRun(up, sql);
        }finally {
            // Both links are closed in the finally block even if opening the second one failed.
            S_UpHelper.getDBHelper(ctx).closeLink();
            MTDBHelper.getDBHelper(ctx).closeLink();
        }
    }

    /**
     * Turns each tbl_faultcnt row into a tcd row, then deletes every source row, including those
     * skipped by the loop.
     */
    private static void saveFaultCount(SQLiteDatabase up,SQLiteDatabase sql){
        String sqlStr = "select *from tbl_faultcnt";
        Cursor cur = null;
        // The mark is computed once per call, so every row copied in one run shares it.
        String mark = YTModel.getMark("");
        try {
            cur = sql.rawQuery(sqlStr,new String[]{});
            int userId = cur.getColumnIndex("User");
            int mfgId = cur.getColumnIndex("Mfg_no");
            int errcodeId = cur.getColumnIndex("faultCode");
            int cntId = cur.getColumnIndex("Faultcnt");
            int yearId = cur.getColumnIndex("readDate");

            while (cur.moveToNext()) {
                ContentValues values = new ContentValues();
                //mfg_no
                String mfg = cur.getString(mfgId);
                // Rows with a missing or shorter-than-seven-character Mfg_no are dropped; longer
                // ones are cut to seven, e.g. "ABC1234X9" becomes "ABC1234".
                if(mfg == null || mfg.length() < 7){
                    continue;
                }
                mfg = mfg.substring(0,7);
                LogModel.i(TAG,"mfg:"+mfg);

                values.put("mfg_no", mfg);
                //tcd
                values.put("tcd",cur.getString(errcodeId));
                //err_times
                values.put("err_times",cur.getString(cntId));
                //empl
                values.put("empl",cur.getString(userId));
                //recdtime
                values.put("recdtime",cur.getString(yearId));
                //mark
                values.put("MARK",mark);
                //seq
                values.put("seq","");
                //type2
                values.put("TYPE2","N");
                //up
                up.insert("tcd", null, values);
            }
            // The delete is not tied to the inserts by a transaction; it runs only if the whole
            // loop finished without throwing.
            sqlStr = "delete from tbl_faultcnt";
            sql.execSQL(sqlStr);
        }finally {
            if(cur != null){
                cur.close();
            }
        }
    }

    /**
     * Turns each tbl_faultinfo row into an info row with thirty-one string columns, most fixed to
     * "00", then deletes every source row.
     */
    private static void saveFaultDetail(SQLiteDatabase up,SQLiteDatabase sql){
        String sqlStr = "select *from tbl_faultinfo";
        Cursor cur = null;
        String zero = "00";
        try {
            cur = sql.rawQuery(sqlStr,new String[]{});
            // The package version is read once and written into str17 of every row.
            String ver = PhoneModel.getPackageVer(MyApplication.getContext());
            int userId = cur.getColumnIndex("User");
            int mfgId = cur.getColumnIndex("Mfg_no");
            int errcodeId = cur.getColumnIndex("faultCode");
            int errsubId = cur.getColumnIndex("faultsubCode");
            int nowflrId = cur.getColumnIndex("Nowflr");
            int speedId = cur.getColumnIndex("Speed");
            int doorId = cur.getColumnIndex("Door");
            int lockId = cur.getColumnIndex("Lock");
            int loadId = cur.getColumnIndex("Load");
            int modeId = cur.getColumnIndex("Servermode");
            int dateId = cur.getColumnIndex("faultDate");
            int rdateId = cur.getColumnIndex("readDate");

            while (cur.moveToNext()) {
                ContentValues values = new ContentValues();
                //mfg_no
                String mfg = cur.getString(mfgId);
                if(mfg == null){
                    continue;
                }
                if(mfg.length() < 7){
                    continue;
                }
                // Unlike the other copy methods, the cut Mfg_no is also upper-cased here.
                mfg = mfg.substring(0,7).toUpperCase();
                LogModel.i(TAG,"mfg:"+mfg);

                values.put("mfg_no", mfg);
                //empl
                values.put("empl",cur.getString(userId));
                //r_date
                values.put("r_date",cur.getString(rdateId));
                //tcd
                values.put("tcd",cur.getString(errcodeId));
                //str1
                values.put("str1",cur.getString(nowflrId));
                //str2
                values.put("str2",zero);
                //str3: speed in m/s, stored as m/min in two-digit hex
                String speed = cur.getString(speedId);
                // Speed must parse as a number once any "m/s" suffix and spaces are stripped;
                // otherwise the row is skipped.
                if(speed == null){
                    continue;
                }
                // Because a row is only inserted at the end of the loop body, any continue below
                // discards the partly filled values, so no half-built row reaches the info table.
                speed = speed.replace("m/s","");
                speed = speed.trim();
                double speed2;
                try {
                    speed2 = Double.parseDouble(speed);
                } catch (NumberFormatException e) {
                    continue;
                }
                // Worked example: "1.75 m/s" becomes 1.75, then 105.0 m/min, truncated to 105 and
                // formatted as "69"; 0.5 m/s gives 30 and "1E". %02X only pads, so speeds of 256
                // m/min or more give three or more digits.
                speed2 = speed2*60;

                speed = String.format("%02X",(int)speed2);
                LogModel.i(TAG,"speed:"+speed);

                values.put("str3",""+speed);
                //str4
                values.put("str4",cur.getString(doorId));
                //str5
                values.put("str5",cur.getString(lockId));
                //str6
                values.put("str6",zero);
                //str7
                values.put("str7",zero);
                //str8
                values.put("str8",zero);
                //str9
                values.put("str9",cur.getString(modeId));
                //str10
                String dStr = cur.getString(dateId);
                // This check runs after the first columns are filled, but a failing row is still
                // dropped whole.
                if(dStr == null || dStr.length() < 19){
                    continue;
                }
                // Rows whose faultDate is shorter than 19 characters are skipped; each slice skips one separator,
                // giving the two-digit year, then month, day, hour, minute and second.
                dStr = dStr.substring(2,4);
                values.put("str10",dStr);
                //str11
                dStr = cur.getString(dateId);
                dStr = dStr.substring(5,7);
                values.put("str11",dStr);
                //str12
                dStr = cur.getString(dateId);
                dStr = dStr.substring(8,10);
                values.put("str12",dStr);
                //str13
                dStr = cur.getString(dateId);
                dStr = dStr.substring(11,13);
                values.put("str13",dStr);
                //str14
                dStr = cur.getString(dateId);
                dStr = dStr.substring(14,16);
                values.put("str14",dStr);
                //str15
                dStr = cur.getString(dateId);
                dStr = dStr.substring(17,19);
                values.put("str15",dStr);
                //str16
                values.put("str16",cur.getString(errsubId));
                //str17
                values.put("str17",ver);
                //str18
                values.put("str18",zero);
                //str19
                values.put("str19",zero);
                // str20 and str30 take fixed two-character slices of this one constant, so every
                // row gets the same two values.
                String temp = "257261126";
                //str20
                values.put("str20",temp.substring(1,3));
                //str21
                values.put("str21",zero);
                //str22
                values.put("str22",zero);
                //str23
                values.put("str23",zero);

                //str 24-29
                values.put("str24",zero);
                values.put("str25",zero);
                values.put("str26",zero);
                values.put("str27",zero);
                values.put("str28",zero);
                values.put("str29",zero);

                //str30
                values.put("str30",temp.substring(7,9));
                //str31
                values.put("str31",zero);
                //deliver
                values.put("deliver",zero);
                //up
                up.insert("info", null, values);
            }
            // As with fault counts, rows skipped for a bad Mfg_no, speed or date are deleted along
            // with the copied ones.
            sqlStr = "delete from tbl_faultinfo";
            sql.execSQL(sqlStr);
        }finally {
            if(cur != null){
                cur.close();
            }
        }
    }

    /**
     * Turns each tbl_total row into a gtime row keyed by the seven-character Mfg_no and the read
     * date, then deletes every source row.
     */
    private static void saveRun(SQLiteDatabase up,SQLiteDatabase sql){
        String sqlStr = "select *from tbl_total";
        Cursor cur = null;
        // One mark per call, shared by every gtime row written in this run.
        String mark = YTModel.getMark("");
        try {
            cur = sql.rawQuery(sqlStr,new String[]{});
            int userId = cur.getColumnIndex("User");
            int mfgId = cur.getColumnIndex("Mfg_no");
            int runId = cur.getColumnIndex("Runtime");
            int runcntId = cur.getColumnIndex("Runcount");
            int ropeId = cur.getColumnIndex("Ropebend");
            int dooropenId = cur.getColumnIndex("Dooropen");
            int distId = cur.getColumnIndex("Distance");
            int verId = cur.getColumnIndex("Softversion");
            int eidId = cur.getColumnIndex("Eid");
            int yearId = cur.getColumnIndex("readDate");

            while (cur.moveToNext()) {
                ContentValues values = new ContentValues();
                //mfg_no
                String mfg = cur.getString(mfgId);
                if(mfg == null || mfg.length() < 7){
                    continue;
                }
                mfg = mfg.substring(0,7);
                LogModel.i(TAG,"mfg:"+mfg);

                values.put("mfg_no", mfg);
                //cdate
                values.put("cdate",cur.getString(yearId));
                //run_hours
                values.put("run_hours",cur.getString(runId));
                //run_times
                values.put("run_times",cur.getString(runcntId));
                //count_15b
                values.put("count_15b","");
                //count_10t
                values.put("count_10t","");
                //bend_count
                values.put("bend_count","");
                //door_count
                values.put("door_count","");
                //run_distance
                values.put("run_distance",cur.getString(distId));
                values.put("mark",mark);
                values.put("empl",cur.getString(userId));

                // The insert result is not checked, so a rejected row is lost once the delete
                // below runs.
                up.insert("gtime", null, values);
            }
            sqlStr = "delete from tbl_total";
            sql.execSQL(sqlStr);
        }finally {
            if(cur != null){
                cur.close();
            }
        }
    }


}
