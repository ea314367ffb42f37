/*
 * Builds two local SQLite stores from the signed-in user and a server file list, and moves
 * collected field records from one database into another. downData clears and refills tbl_mob_ctl
 * from UserUtil, then calls getParamList on the same open connection to reconcile tb_param_list
 * with the server and download any pending files into the app's file folder. copyData runs three
 * private copiers in a fixed order, each reading every row of a source table in the M_UpHelper
 * database, inserting a reshaped row into the MTDBHelper database and then emptying the source
 * table. Each public method closes the links it opens in a finally block.
 */
package com.garrilin.mnk.mnk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.base.PathModel;
import com.fenvoto.model.base.PhoneModel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.UserUtil;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ythttps.OkHttpModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.YTModel;

public class MnkModel  {

    /**
     * Opens and closes each helper's link once so that both databases are opened before other
     * calls use them. Any exception is logged and swallowed, so callers cannot tell whether setup
     * succeeded.
     */
    public static void initDB(Context context) {
        try {
            LogModel.i("YT**MnkModel", "001");
            M_DnHelper.getDBHelper(context).openLink();
            M_DnHelper.getDBHelper(context).closeLink();
            LogModel.i("YT**MnkModel", "002");
            M_UpHelper.getDBHelper(context).openLink();
            M_UpHelper.getDBHelper(context).closeLink();
            LogModel.i("YT**MnkModel", "003");
        } catch (Exception e) {
            LogModel.printEx("YT**MnkModel", e);
        }

    }

    /**
     * The row delete, the insert and the parameter sync all use one link, which is closed in
     * finally even when getParamList throws.
     */
    public static void downData(Context context) throws Exception {
        UserUtil user = UserUtil.selUserInfo(context);
        try {
            SQLiteDatabase sql = M_DnHelper.getDBHelper(context).openLink();
            String del1 = "delete from tbl_mob_ctl";
            // The table is always emptied, so at most one control row exists afterwards, and none
            // if no user is stored.
            sql.execSQL(del1);
            ContentValues cv1 = new ContentValues();
            if (user != null) {
                String User = user.getEmployee_no();
                String deviceId = user.getImei();
                String userGroup = user.getOlm_group();
                String sdate = user.getSdate();
                String Cnt = user.getCnt();
                String Version = user.getVersion();
                String auth_level = user.getAuth_level();
                LogModel.i("YT**MnkModel", userGroup + ":" + Version);
                // Only non-null, non-empty values are put, so an empty field leaves that column
                // out of the insert rather than writing an empty string.
                if (User != null && User.length() > 0) {
                    cv1.put("User", User);
                }
                if (deviceId != null && deviceId.length() > 0) {
                    cv1.put("deviceId", deviceId);
                }
                if (userGroup != null && userGroup.length() > 0) {
                    // Group is an SQL keyword, so the column name is quoted inside the key to keep
                    // the generated INSERT valid.
                    cv1.put("'Group'", userGroup);
                }
                if (sdate != null && sdate.length() > 0) {
                    cv1.put("sdate", sdate);
                }
                if (Cnt != null && Cnt.length() > 0) {
                    cv1.put("Cnt", Cnt);
                }
                if (Version != null && Version.length() > 0) {
                    cv1.put("Version", Version);
                }
                LogModel.i("YT**MnkModel", "auth_level,"+auth_level);
                if(auth_level!=null && auth_level.length()>0){
                    cv1.put("Authlevel",auth_level);
                }
                sql.insert("tbl_mob_ctl", null, cv1);
            }
            // Runs even when user is null, so the file list is still synced without a control row.
            getParamList(context, sql);
        } finally {
            M_DnHelper.getDBHelper(context).closeLink();
        }
    }


    /**
     * Syncs tb_param_list with the server list using the flag column. A negative value means not
     * seen in this response, 0 means new or changed and still to be downloaded, and 1 means
     * present and downloaded. Nothing in the table is touched unless the response code is 0.
     */
    public static void getParamList(final Context context, final SQLiteDatabase sql) throws Exception {
        final String PARAM_LIST = "https://cloud.example:8443/clientApi/mobile/index.php/invoPara/paramList";
        Map<String, String> map = new HashMap<>();
        // An empty map serializes to an empty JSON object, which is the whole request body.
        String data = JSON.toJSONString(map);
        Cursor cursor = null;
        String get = OkHttpModel.init().postSync(PARAM_LIST, data);
            LogModel.i("YT**MnkModel", "get:"+get);
        JSONObject jsonObject = JSON.parseObject(get);
        // getInteger returns a boxed value, so a response without code throws on unboxing here,
        // before any table change, and the exception reaches downData.
        int code = jsonObject.getInteger("code");
        if (code == 0) {
            try {
                {
                    // Every row is marked stale first by shifting its flag below zero. Rows the
                    // server still lists get their earlier flag back below, and the rest are
                    // deleted afterwards.
                    final String up = "update tb_param_list set flag=flag-2";
                    sql.execSQL(up);
                    JSONArray array = jsonObject.getJSONArray("data");
                    String file_name;
                    String md5;
                    String url;
                    for (int i=0;i<array.size();i++){
                        // Each element is re-read as a string and parsed again, yielding a
                        // standalone JSONObject per entry.
                        JSONObject object = JSON.parseObject(array.getString(i));
                        file_name = object.getString("filename");
                        md5 = object.getString("md5");
                        url = object.getString("url");
                        LogModel.i("YT**MnkModel", "file_name:" + file_name + "url:" + url);
                        final String sel1 = "select *from tb_param_list where file_name =? and md5=?";
                        cursor= sql.rawQuery(sel1, new String[]{file_name,md5});
                        // The match is on both file_name and md5. A changed md5 for the same name
                        // becomes a new row with flag 0, and the old row stays negative and is
                        // removed.
                        if (cursor.getCount() == 0) {
                            LogModel.i("YT**MnkModel", "0");
                            ContentValues cv = new ContentValues();
                            cv.put("file_name", file_name);
                            cv.put("md5", md5);
                            cv.put("url", url);
                            cv.put("flag", "0");
                            sql.insert("tb_param_list", null, cv);
                        } else {
                            LogModel.i("YT**MnkModel", "1");
                            // Worked example: a downloaded row has flag 1, the earlier shift makes
                            // it -1, and this restores 1; a pending row goes 0 to -2 and back to
                            // 0. The flag<0 guard stops a name and md5 pair listed twice from
                            // being raised a second time.
                            final String up1 = "update tb_param_list set flag=flag+2 where file_name =? and md5=? and flag<0";
                            sql.execSQL(up1, new String[]{file_name,md5});
                        }
                    }
                    {
                        // This must run after the loop. Anything still negative was absent from
                        // the server list.
                        final String del = "delete from tb_param_list where flag<0";
                        sql.execSQL(del);
                    }
                    {
                        // Selects only rows still marked pending, which includes new rows and rows
                        // whose earlier download failed.
                        String sel1 = "select *from tb_param_list where flag =?";
                        cursor = sql.rawQuery(sel1, new String[]{"0"});
                        LogModel.i("YT**MnkModel", "cursor.getCount():"+cursor.getCount());
                        if (cursor.getCount() > 0) {
                            LogModel.i("YT**MnkModel", "11");
                            // The base folder and its file/ subfolder are created only when at
                            // least one download is pending.
                            String path = PathModel.getYtFiles(context);
                            File file1 = new File(path);
                            if (!file1.exists()) {
                                file1.mkdirs();
                            }
                            File file = new File(file1,"file/");
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            final int index_file_name = cursor.getColumnIndex("file_name");
                            final int index_url = cursor.getColumnIndex("url");
                            while (cursor.moveToNext()) {
                                final String file_name1 = cursor.getString(index_file_name);
                                // Files are saved under the server file name with a param_ prefix.
                                final String name = "param_" + file_name1;
                                final String url1 = cursor.getString(index_url);
                                // Skips any name that would resolve outside the target folder; for
                                // example, a file_name of a/../../x gives param_a/../../x, which
                                // resolves above file/.
                                if (!isInsideFolder(file, name)) {
                                    LogModel.i("YT**MnkModel", "skip file_name:" + file_name1);
                                    continue;
                                }
                                // Each download waits 50 ms before it starts.
                                TimeUnit.MILLISECONDS.sleep(50);
                                LogModel.d("YT**MnkModel", url1);
                                try {
                                    LogModel.i("YT**MnkModel", file.getPath());
                                    // The listener writes through the same sql link, so that link
                                    // must stay open until downloadSync returns.
                                    OkHttpModel.init().downloadSync(url1, file.getPath(), name, new OkHttpModel.OnDownloadListener() {
                                        @Override
                                        public void onDownloadSuccess(File file) {
                                            LogModel.i("YT**MnkModel", "Success:" + file.getName());
                                            String up = "update tb_param_list set flag=? where file_name=? and  url=?";
                                            // Only a successful download sets flag 1, so on the
                                            // next sync the row is kept and not fetched again.
                                            sql.execSQL(up, new String[]{"1", file_name1, url1});
                                        }

                                        @Override
                                        public void onDownloading(int progress) {

                                        }

                                        @Override
                                        public void onDownloadFailed(Exception e) {
                                            // A failed download is only logged; the flag stays 0,
                                            // so the next sync tries it again if the server still
                                            // lists it.
                                            LogModel.i("YT**MnkModel", e.toString());
                                        }
                                    });

                                } catch (Exception e) {
                                    LogModel.printEx("YT**MnkModel", e);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors after the flag shift are logged and not rethrown, so rows already marked
                // or deleted stay that way.
                LogModel.printEx("YT**MnkModel", e);
            } finally {
                if (cursor!=null){
                    cursor.close();
                }
            }
        }

    }

    /**
     * Compares canonical paths, so .. segments and links are resolved before the prefix test; the
     * trailing separator stops a sibling such as file2 from matching file.
     */
    private static boolean isInsideFolder(File folder, String name) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return new File(folder, name).getCanonicalPath().startsWith(base);
    }

    /**
     * The order of the three copiers fixes which tables are already moved if one throws;
     * exceptions are not caught here, so the remaining copiers are skipped and the error reaches
     * the caller.
     */
    public static void copyData(Context context) {
        try {
            SQLiteDatabase upSql = MTDBHelper.getDBHelper(context).openLink();
            SQLiteDatabase sql = M_UpHelper.getDBHelper(context).openLink();
            saveFaultCount(upSql, sql);
            saveFaultDetail(upSql, sql);
            saveRun(upSql, sql);
        } finally {
            M_UpHelper.getDBHelper(context).closeLink();
            MTDBHelper.getDBHelper(context).closeLink();
        }
    }


    /**
     * Copies each tbl_faultcnt row into tcd with the same MARK value, seq empty and TYPE2 set to
     * N, then empties tbl_faultcnt.
     */
    private static void saveFaultCount(SQLiteDatabase upSql, SQLiteDatabase sql) {
        String mark=YTModel.getMark("");
        Cursor cr = null;
        try {
            String sel = "select *from tbl_faultcnt";
            cr = sql.rawQuery(sel,new String[0] );
            int indexUser = cr.getColumnIndex("User");
            int indexMfgNo = cr.getColumnIndex("Mfg_no");
            int indexFaultCode = cr.getColumnIndex("faultCode");
            int indexFaultcnt = cr.getColumnIndex("Faultcnt");
            int indexReadDate = cr.getColumnIndex("readDate");
            while (cr.moveToNext()){
                ContentValues cv = new ContentValues();
                String m=cr.getString(indexMfgNo);
                // Rows with a null or shorter-than-7 Mfg_no are skipped; a value such as 1234567AB
                // is stored as 1234567.
                if (m==null || (m.length())<7)continue;
                String mfg_no = m.substring(0, 7);
                LogModel.i("YT**MnkModel", "mfg:"+mfg_no);
                cv.put("mfg_no",mfg_no );
                cv.put("tcd",cr.getString(indexFaultCode));
                cv.put("err_times",cr.getString(indexFaultcnt));
                cv.put("empl",cr.getString(indexUser));
                cv.put("recdtime",cr.getString(indexReadDate));
                cv.put("MARK",mark);
                cv.put("seq","");
                cv.put("TYPE2","N");
                upSql.insert("tcd", null, cv);
            }
            // Runs only after the loop completes and removes every source row, skipped ones
            // included.
            String del = "delete from tbl_faultcnt";
            sql.execSQL(del);
        } finally {
            if(cr!=null){
            cr.close();}
        }
    }


    /**
     * Copies each tbl_faultinfo row into info, mapping fields onto numbered str columns, then
     * empties tbl_faultinfo once every row has been copied.
     */
    private static void saveFaultDetail(SQLiteDatabase upSql, SQLiteDatabase sql) {
        Cursor cr = null;
        try {
            String select = "select *from tbl_faultinfo";
            cr = sql.rawQuery(select, new String[0]);
            int indexMfgNo = cr.getColumnIndex("Mfg_no");
            // The app package version is read once and written into str17 of every row.
            String packageVer = PhoneModel.getPackageVer(MyApplication.getContext());
            int indexUser = cr.getColumnIndex("User");
            // 编号
            int indexFaultCode = cr.getColumnIndex("faultCode");
            int indexFaultSubCode = cr.getColumnIndex("faultsubCode");
            int indexNowFlr = cr.getColumnIndex("Nowflr");
            int indexSpeed = cr.getColumnIndex("Speed");
            int indexDoor = cr.getColumnIndex("Door");
            int indexLock = cr.getColumnIndex("Lock");
            int indexLoad = cr.getColumnIndex("Load");
            int indexServerMode = cr.getColumnIndex("Servermode");
            // 日期
            int indexFaultDate = cr.getColumnIndex("faultDate");
            int indexReadDate = cr.getColumnIndex("readDate");
            while (cr.moveToNext()) {
                ContentValues cv = new ContentValues();
                String m = cr.getString(indexMfgNo);
                if (m == null) {
                    continue;
                }
                if ((m.length()) < 7) continue;
                String mfg_no = m.substring(0, 7);
                LogModel.i("YT**MnkModel", "mfg:" + mfg_no);
                cv.put("mfg_no", mfg_no);
                cv.put("empl", cr.getString(indexUser));
                cv.put("r_date", cr.getString(indexReadDate));
                cv.put("tcd", cr.getString(indexFaultCode));
                cv.put("str1", cr.getString(indexNowFlr));
                cv.put("str2", "");
                // Strips m/s, parses the rest as hex, scales it by 60/1000 with integer division
                // and formats it as two uppercase hex digits; for example 3C is 60, which gives
                // 3600/1000 = 3, written as 03. A non-hex or null Speed throws, which ends the
                // copy before the delete, so the source rows stay.
                String speed =String.format("%02X",(Integer.parseInt(cr.getString(indexSpeed).replace("m/s","").trim(),16)*60/1000));
                LogModel.i("YT**MnkModel", "speed:" + speed);
                cv.put("str3", ""+speed);
                cv.put("str4", cr.getString(indexDoor));
                cv.put("str5", cr.getString(indexLock));
                cv.put("str6", cr.getString(indexLoad));
                cv.put("str7", "");
                cv.put("str8", "");
                cv.put("str9", cr.getString(indexServerMode));
                String faultData = cr.getString(indexFaultDate);
                // Slices assume a layout like yyyy-MM-dd HH:mm:ss: characters 2–3 give the
                // two-digit year, then month, day, hour, minute and second at fixed offsets. A
                // shorter faultDate throws StringIndexOutOfBoundsException.
                String cYear = faultData.substring(2, 4);
                cv.put("str10", cYear);
                String cMonth = faultData.substring(5, 7);
                cv.put("str11", cMonth);
                String cDay = faultData.substring(8, 10);
                cv.put("str12", cDay);
                String cHour = faultData.substring(11, 13);
                cv.put("str13", cHour);
                String cMinute = faultData.substring(14, 16);
                cv.put("str14", cMinute);
                String cSecond = faultData.substring(17, 19);
                cv.put("str15", cSecond);
                cv.put("str16", cr.getString(indexFaultSubCode));
                cv.put("str17", packageVer);
                cv.put("str18", "");
                cv.put("str19", "");
                cv.put("str20", "257261126".substring(1, 3));
                cv.put("str21", "");
                cv.put("str22", "");
                cv.put("str23", "");
                cv.put("str24", "");
                cv.put("str25", "");
                cv.put("str26", "");
                cv.put("str27", "");
                cv.put("str28", "");
                cv.put("str29", "");
                cv.put("str30", "257261126".substring(7, 9));
                cv.put("str31", "");
                cv.put("deliver", "");
                upSql.insert("info", null, cv);
            }
            // Reached only if every row converted without throwing, so a failure leaves
            // tbl_faultinfo intact.
            String del = "delete from tbl_faultinfo";
            sql.execSQL(del);
        } finally {
            if(cr != null){
            cr.close();}
        }
    }


    /**
     * Copies tbl_total rows into gtime, keeping run hours, run count and distance and writing the
     * count columns as empty strings.
     */
    private static void saveRun(SQLiteDatabase upSql, SQLiteDatabase sql) {
        Cursor cr = null;
        String mark=YTModel.getMark("");
        try {
            String select = "select * from tbl_total";
            cr = sql.rawQuery(select, new String[0]);
            int indexUser = cr.getColumnIndex("User");
            int indexMfgNo = cr.getColumnIndex("Mfg_no");
            int indexRuntime = cr.getColumnIndex("Runtime");
            int indexRuncount = cr.getColumnIndex("Runcount");
            int indexRopebend = cr.getColumnIndex("Ropebend");
            int indexDooropen = cr.getColumnIndex("Dooropen");
            int indexDistance = cr.getColumnIndex("Distance");
            int indexSoftversion = cr.getColumnIndex("Softversion");
            int indexEid = cr.getColumnIndex("Eid");
            int indexReadDate = cr.getColumnIndex("readDate");
            while (cr.moveToNext()) {
                ContentValues cv = new ContentValues();
                String m = cr.getString(indexMfgNo);
                if (m == null) {
                    continue;
                }
                if ((m.length()) < 7) continue;
                String mfg_no = m.substring(0, 7);
                LogModel.i("YT**MnkModel", "mfg:" + mfg_no);
                cv.put("mfg_no", mfg_no);
                cv.put("cdate", cr.getString(indexReadDate));
                cv.put("run_hours", cr.getString(indexRuntime));
                cv.put("run_times", cr.getString(indexRuncount));
                cv.put("count_15b", "");
                cv.put("count_10t", "");
                cv.put("bend_count", "");
                cv.put("door_count", "");
                cv.put("run_distance", cr.getString(indexDistance));
                cv.put("mark", mark);
                cv.put("empl", cr.getString(indexUser));
                upSql.insert("gtime", null, cv);
            }
            // As in the other copiers, all source rows are removed, including those skipped for a
            // short Mfg_no.
            String del = "delete from tbl_total";
            sql.execSQL(del);
        } finally {
            if(cr != null){
            cr.close();}
        }
    }
}
