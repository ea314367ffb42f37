/*
 * Imports server table snapshots into local SQLite databases and then fetches the firmware files
 * listed in fdt_mot. insertData parses a JSON array of objects holding a table name, an md5 and a
 * data array. It stores the md5 in tab_record, then hands the data to a loader chosen by the table
 * name; getTabList returns those same twelve names. Most loaders replace a whole table on the
 * shared DnHelper connection, BASESM and PARAMSTEP open their own helper databases, and FDTMOT
 * merges rows, flagging new or changed ones "Y". downloadMot then downloads flagged files into the
 * app folder and sets each successful row to "N", so a later call only handles rows still flagged.
 */
package com.fenvoto.model.https;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.base.PathModel;
import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.DnHelper2;
import com.garrilin.mnk.mnk.M_DnHelper;
import com.garrilin.step.step.S_DnHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.util.DeleteUtil;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ythttps.OkHttpModel;

/**
 * All members are static and the class keeps no state beyond the log tag. Database connections are
 * obtained from each helper's getDBHelper(context) and are opened and closed within each call.
 */
public class DownApi2 {

    private static final String TAG = "YT**DownApi2";

    /**
     * Returns the twelve table names that insertData's switch has cases for, in the same order. A
     * name added here also needs a case there; otherwise its md5 is stored but its rows are never
     * loaded.
     */
    public static List getTabList() {
        List<String> key = new ArrayList<>();
        key.add("MPUVERSION");
        key.add("FDTMOT");
        key.add("Y15RESEARCH");
        key.add("FAULTDESCRIPTION");
        key.add("FAULTDESCRIPTIONES");
        key.add("REMEDYMFGDN");
        key.add("REMEDYADN");
        key.add("OLMVERSION");
        key.add("ESIDMODIFY");
        key.add("COUNTERMEA1");
        key.add("BASESM");
        key.add("PARAMSTEP");
        return key;
    }

    /**
     * insertData without a listener: the per-table progress is only logged (DownApi0's path).
     */
    public static void insertData(Context context, String getData) {
        insertData(context, getData, info -> LogModel.i(TAG, info));
    }

    /**
     * Each array element must carry "table", "md5" and "data", where "data" is itself a JSON array
     * string. call.onInfo is told which table is being read before that table is loaded. After
     * every table is processed, both links are closed and downloadMot fetches any files that
     * FDTMOT flagged.
     */
    public static void insertData(Context context, String getData, DownApi.OnCallBack call) {
        JSONArray array = JSON.parseArray(getData);
        SQLiteDatabase sql = DnHelper.getDBHelper(context).openLink();
        SQLiteDatabase sql2 = DnHelper2.getDBHelper(context).openLink();
        try {
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                String table = object.getString("table");
                // Progress text is the prefix "r," followed by the table name, for example
                // "r,FDTMOT".
                call.onInfo("r," + table);
                // The md5 goes to the second database. UPDATE changes zero rows when tab_record
                // has no row for this table, so no new record is created here.
                sql2.execSQL("update tab_record set md5=? where tab=?", new String[]{object.getString("md5"), table});
                JSONArray jsonArray = JSON.parseArray(object.getString("data"));
                jsonArray.isEmpty();
                // A table name with no matching case is passed over silently: its data is parsed
                // but not stored.
                switch (table) {
                    case "MPUVERSION":
                        getMpuVersion(sql, jsonArray);
                        break;
                    case "FDTMOT":
                        getFdtMot(sql, jsonArray);
                        break;
                    case "Y15RESEARCH":
                        getY15Research(sql, jsonArray);
                        break;
                    case "FAULTDESCRIPTION":
                        getFaultDescription(sql, jsonArray);
                        break;
                    case "FAULTDESCRIPTIONES":
                        getFaultDescriptionEs(sql, jsonArray);
                        break;
                    case "REMEDYMFGDN":
                        getRemedyMfg(sql, jsonArray);
                        break;
                    case "REMEDYADN":
                        getRemedyA(sql, jsonArray);
                        break;
                    case "OLMVERSION":
                        getOlmVersion(sql, jsonArray);
                        break;
                    case "ESIDMODIFY":
                        // ESIDMODIFY fills remedy_mfg_dn, while REMEDYMFGDN above fills
                        // remedy_mfg_dn1; the two should not be confused.
                        getRemedyID(sql, jsonArray);
                        break;
                    case "COUNTERMEA1":
                        getCountermea1(sql, jsonArray);
                        break;
                    case "BASESM":
                        // BASESM and PARAMSTEP take the context because they write to other
                        // databases through their own helpers. They also catch and log their own
                        // exceptions, so a failure there does not stop the remaining tables.
                        getBaseSM(context, jsonArray);
                        break;
                    case "PARAMSTEP":
                        getParamStep(context, jsonArray);
                        break;
                }
            }
        } finally {
            // The links are closed before downloadMot, which opens DnHelper on its own. An
            // exception thrown by one of the other loaders still closes both links, then skips
            // downloadMot and reaches the caller.
            DnHelper.getDBHelper(context).closeLink();
            DnHelper2.getDBHelper(context).closeLink();
        }
        // false restricts the download to rows flagged "Y", which are those getFdtMot just
        // inserted or replaced.
        downloadMot(context, false);
    }

    /**
     * Empties remedy_content1 and inserts one row per element. COUNTERMEASURE is stored as content
     * and MPUVERSION as mpu_version. An empty array leaves the table empty.
     */
    private static void getCountermea1(SQLiteDatabase sql, JSONArray array) {
        sql.execSQL("delete from remedy_content1");
        try {
            sql.beginTransaction();
            for (int i = 0; i < array.size(); i++) {
                // Each element is read back as text and parsed again into an object before its
                // fields are taken.
                JSONObject j = JSON.parseObject(array.getString(i));
                String mfg = j.getString("MFG_NO");
                String content = j.getString("COUNTERMEASURE");
                String seq = j.getString("SEQ");
                String groupseq = j.getString("GROUPSEQ");
                String mpu_version = j.getString("MPUVERSION");
                ContentValues cv = new ContentValues();
                cv.put("mfg", mfg);
                cv.put("seq", seq);
                cv.put("groupseq", groupseq);
                cv.put("content", content);
                cv.put("mpu_version", mpu_version);
                sql.insert("remedy_content1", null, cv);
            }
            // The inserts are committed only if the whole loop finishes. If an insert throws,
            // endTransaction in the finally block runs without this mark and rolls the inserts
            // back. The other loaders follow the same pattern.
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }

    }

    /**
     * Empties remedy_mfg_dn and stores one MFG_NO/MARK pair per element.
     */
    private static void getRemedyID(SQLiteDatabase sql, JSONArray array) {
        sql.execSQL("delete from remedy_mfg_dn");
        try {
            sql.beginTransaction();
            for (int i = 0; i < array.size(); i++) {
                JSONObject j = JSON.parseObject(array.getString(i));
                String mfg = j.getString("MFG_NO");
                String mark = j.getString("MARK");
                ContentValues cv = new ContentValues();
                cv.put("mfg", mfg);
                cv.put("mark", mark);
                sql.insert("remedy_mfg_dn", null, cv);
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
    }

    /**
     * Empties olm_version and stores each MPU's target version together with its white-list and
     * black-list versions.
     */
    private static void getOlmVersion(SQLiteDatabase sql, JSONArray array) {
        sql.execSQL("delete from olm_version");
        try {
            sql.beginTransaction();
            for (int i = 0; i < array.size(); i++) {
                JSONObject j = JSON.parseObject(array.getString(i));
                String mpu = j.getString("MPU_NAME");
                String version = j.getString("TARGET_VERSION");
                String white_list_version = j.getString("WHITE_LIST_VERSION");
                String black_list_version = j.getString("BLACK_LIST_VERSION");
                ContentValues cv = new ContentValues();
                cv.put("mpu_name", mpu);
                cv.put("target_version", version);
                cv.put("white_list_version", white_list_version);
                cv.put("black_list_version", black_list_version);
                sql.insert("olm_version", null, cv);
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
    }

    /**
     * The inner finally closes the step database link even when the transaction fails. The outer
     * catch then logs the error instead of passing it to insertData.
     */
    private static void getParamStep(Context context, JSONArray array) {
        try {
            try {
                SQLiteDatabase sql = S_DnHelper.getDBHelper(context).openLink();
                // The empty bind array matches the statement, which has no placeholders.
                sql.execSQL("delete from tb_param_step", new String[]{});
                try {
                    sql.beginTransaction();
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject j = JSON.parseObject(array.getString(i));
                        String address = j.getString("ADDRESS");
                        String param_level = j.getString("PARAM_LEVEL");
                        ContentValues cv = new ContentValues();
                        cv.put("address", address);
                        cv.put("param_level", param_level);
                        sql.insert("tb_param_step", null, cv);
                    }
                    sql.setTransactionSuccessful();
                } finally {
                    sql.endTransaction();
                }
            } finally {
                S_DnHelper.getDBHelper(context).closeLink();
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * Writes rows to two databases at once. Both tbl_taskwrite tables are emptied, then each
     * element is routed by its MODEL value. The two links are closed in the inner finally, and any
     * exception is logged rather than rethrown.
     */
    private static void getBaseSM(Context context, JSONArray array) {
        try {
            SQLiteDatabase msql = M_DnHelper.getDBHelper(context).openLink();
            SQLiteDatabase sql = S_DnHelper.getDBHelper(context).openLink();
            try {
                // One statement text is run on both databases because each holds a table named
                // tbl_taskwrite.
                String tbl_taskwrite = "delete from tbl_taskwrite";
                msql.execSQL(tbl_taskwrite, new String[]{});
                sql.execSQL(tbl_taskwrite, new String[]{});
                try {
                    msql.beginTransaction();
                    sql.beginTransaction();
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject j = JSON.parseObject(array.getString(i));
                        String model = j.getString("MODEL");
                        String address = j.getString("ADDRESS");
                        String data = j.getString("DATA");
                        String mfg = j.getString("MFG_NO");
                        String len = j.getString("READLENGTH");
                        // Rows with MODEL "MONARCH" go to the M_DnHelper database and rows with
                        // "STEP" go to the S_DnHelper database. Any other model, or a missing one,
                        // matches neither check and the row is dropped.
                        if ("MONARCH".equals(model)) {
                            ContentValues cv = new ContentValues();
                            cv.put("Mfg_no", mfg);
                            cv.put("Address", address);
                            cv.put("Length", len);
                            cv.put("Data", data);
                            msql.insert("tbl_taskwrite", null, cv);
                        }
                        if ("STEP".equals(model)) {
                            ContentValues cv = new ContentValues();
                            cv.put("Mfg_no", mfg);
                            cv.put("Address", address);
                            cv.put("Length", len);
                            cv.put("Data", data);
                            sql.insert("tbl_taskwrite", null, cv);
                        }
                    }
                    // Both transactions are marked successful only after the loop has routed every
                    // element. An exception before this point leaves both unmarked, so both roll
                    // back.
                    msql.setTransactionSuccessful();
                    sql.setTransactionSuccessful();
                } finally {
                    msql.endTransaction();
                    sql.endTransaction();
                }
            } finally {
                M_DnHelper.getDBHelper(context).closeLink();
                S_DnHelper.getDBHelper(context).closeLink();
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * Empties remedy_a_dn and stores each MARK with its VALUE.
     */
    private static void getRemedyA(SQLiteDatabase sql, JSONArray array) {
        sql.execSQL("delete from remedy_a_dn");
        try {
            sql.beginTransaction();
            for (int i = 0; i < array.size(); i++) {
                JSONObject j = JSON.parseObject(array.getString(i));
                String mark = j.getString("MARK");
                String value = j.getString("VALUE");
                ContentValues cv = new ContentValues();
                cv.put("mark", mark);
                cv.put("value", value);
                sql.insert("remedy_a_dn", null, cv);
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
    }

    /**
     * Empties remedy_mfg_dn1 and stores MFG_NO/MARK pairs. This is the REMEDYMFGDN table, not
     * ESIDMODIFY's remedy_mfg_dn.
     */
    private static void getRemedyMfg(SQLiteDatabase sql, JSONArray array) {
        sql.execSQL("delete from remedy_mfg_dn1");
        try {
            sql.beginTransaction();
            for (int i = 0; i < array.size(); i++) {
                JSONObject j = JSON.parseObject(array.getString(i));
                String mfg = j.getString("MFG_NO");
                String mark = j.getString("MARK");
                ContentValues cv = new ContentValues();
                cv.put("mfg", mfg);
                cv.put("mark", mark);
                sql.insert("remedy_mfg_dn1", null, cv);
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
    }

    /**
     * Empties fault_description_es and stores each fault's code, description, level and type.
     */
    private static void getFaultDescriptionEs(SQLiteDatabase sql, JSONArray jsonArray) {
        sql.execSQL("delete from fault_description_es");
        try {
            sql.beginTransaction();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject j = JSON.parseObject(jsonArray.getString(i));
                String code = j.getString("FAULT_CODE");
                String content = j.getString("FAULT_DESCRIPTION");
                String level = j.getString("FAULT_LEVEL");
                String type = j.getString("FAULT_TYPE");
                ContentValues cv = new ContentValues();
                cv.put("fault_code", code);
                cv.put("fault_description", content);
                cv.put("fault_level", level);
                cv.put("fault_type", type);
                sql.insert("fault_description_es", null, cv);
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
    }

    /**
     * Empties fault_description_y15 and stores each fault's code, description, reason, solution,
     * reset and level under shorter column names.
     */
    private static void getFaultDescription(SQLiteDatabase sql, JSONArray jsonArray) {
        sql.execSQL("delete from fault_description_y15");
        try {
            sql.beginTransaction();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject j = JSON.parseObject(jsonArray.getString(i));
                String code = j.getString("FAULT_CODE");
                String description = j.getString("FAULT_DESCRIPTION");
                String reason = j.getString("FAULT_REASON");
                String solution = j.getString("FAULT_SOLUTION");
                String reset = j.getString("FAULT_RESET");
                String level = j.getString("FAULT_LEVEL");
                ContentValues cv = new ContentValues();
                cv.put("code", code);
                cv.put("description", description);
                cv.put("reason", reason);
                cv.put("solution", solution);
                cv.put("reset", reset);
                cv.put("level", level);
                sql.insert("fault_description_y15", null, cv);
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
    }

    /**
     * Unlike the other loaders this one is public. It uses the connection the caller passes in and
     * never opens or closes one itself.
     */
    public static void getY15Research(SQLiteDatabase sql, JSONArray jsonArray) {
        sql.execSQL("delete from y15_research");
        try {
            sql.beginTransaction();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject j = JSON.parseObject(jsonArray.getString(i));
                String mfg_no = j.getString("MFG_NO");
                String content_id = j.getString("CONTENT_ID");
                String content_name = j.getString("CONTENT_NAME");
                String in_value = j.getString("IN_VALUE");
                ContentValues cv = new ContentValues();
                cv.put("mfg_no", mfg_no);
                cv.put("content_id", content_id);
                cv.put("content_name", content_name);
                cv.put("in_value", in_value);
                sql.insert("y15_research", null, cv);
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
    }

    /**
     * Empties mpu_version. The server's FORCE_FLAG is stored in the local column named flag.
     */
    private static void getMpuVersion(SQLiteDatabase sql, JSONArray jsonArray) {
        sql.execSQL("delete from mpu_version");
        try {
            sql.beginTransaction();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject object = JSON.parseObject(jsonArray.getString(i));
                String mfg_no = object.getString("MFG_NO");
                String mpu_name = object.getString("MPU_NAME");
                String target_version = object.getString("TARGET_VERSION");
                String force_flag = object.getString("FORCE_FLAG");
                ContentValues cv = new ContentValues();
                cv.put("mfg_no", mfg_no);
                cv.put("mpu_name", mpu_name);
                cv.put("target_version", target_version);
                cv.put("flag", force_flag);
                sql.insert("mpu_version", null, cv);
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
    }

    /**
     * Merges rows instead of replacing the table, keyed by version_code and chip_name. Suppose
     * local has VERSION "2" and MPUNAME "A" with keyword k1, and the server sends keyword k2. The
     * old row is deleted and the new one is inserted with flag "Y". If the server also sends k1,
     * the row and its flag stay as they are. Local rows the server no longer lists are kept.
     */
    private static void getFdtMot(SQLiteDatabase sql, JSONArray jsonArray) {
        Cursor c = null;
        try {
            sql.beginTransaction();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject object = JSON.parseObject(jsonArray.getString(i));
                String spec = object.getString("SPEC");
                String chip_name = object.getString("MPUNAME");
                String mot_name = object.getString("BURN");
                String burn_link = object.getString("BURNLINK");
                String memo = object.getString("MEMO");
                String version_code = object.getString("VERSION");
                String keyword = object.getString("KEYWORD");
                String chip_type = object.getString("CHIP_TYPE");
                // This lookup finds whether this version and chip pair is already stored.
                c = sql.rawQuery("select * from fdt_mot where version_code=? and chip_name=? ", new String[]{version_code, chip_name});
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        int ok = c.getColumnIndex("keyword");
                        String okMd5 = c.getString(ok);
                        // The stored keyword is the only field compared. A change in any other
                        // field alone does not replace the row.
                        if (!keyword.equals(okMd5)) {
                            String fdt = "delete from fdt_mot where version_code=? and chip_name=?";
                            sql.execSQL(fdt, new String[]{version_code, chip_name});
                            ContentValues cv = new ContentValues();
                            cv.put("spec", spec);
                            cv.put("keyword", keyword);
                            cv.put("mot_name", mot_name);
                            cv.put("burn_link", burn_link);
                            cv.put("memo", memo);
                            cv.put("chip_type", chip_type);
                            cv.put("chip_name", chip_name);
                            cv.put("version_code", version_code);
                            // "Y" marks the row for downloadMot(context, false) to fetch its file.
                            cv.put("flag", "Y");
                            sql.insert("fdt_mot", null, cv);
                        }
                    }
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("spec", spec);
                    cv.put("keyword", keyword);
                    cv.put("mot_name", mot_name);
                    cv.put("burn_link", burn_link);
                    cv.put("memo", memo);
                    cv.put("chip_type", chip_type);
                    cv.put("chip_name", chip_name);
                    cv.put("version_code", version_code);
                    cv.put("flag", "Y");
                    sql.insert("fdt_mot", null, cv);
                }
                // The cursor is closed on each pass because c is reassigned on the next one. The
                // finally block closes it again only when an iteration throws before reaching this
                // line.
                c.close();
            }
            sql.setTransactionSuccessful();
        } finally {
            if (c != null) {
                c.close();
            }
            sql.endTransaction();
        }
    }

    /**
     * Downloads the files listed in fdt_mot into the folder from PathModel.getYtFiles. With
     * isDelete true, the folder is wiped and every row is fetched. With false, only rows flagged
     * "Y" are fetched. Each success sets the row's flag to "N". Failures are logged and leave the
     * flag at "Y", so the next non-deleting call tries those rows again.
     */
    public static void downloadMot(Context context, boolean isDelete) {
        SQLiteDatabase sql = DnHelper.getDBHelper(context).openLink();
        Cursor cursor = null;
        try {
            List<Map<String, String>> list = new ArrayList<>();
            if (isDelete) {
                // Every row is selected, whatever its flag, so together with the folder wipe below
                // every file is downloaded again.
                cursor = sql.rawQuery("select *from fdt_mot", new String[]{});
            } else {
                cursor = sql.rawQuery("select *from fdt_mot where flag=? ", new String[]{"Y"});
            }
            // The column indexes are looked up once and reused for each row.
            int link = cursor.getColumnIndex("burn_link");
            int name = cursor.getColumnIndex("mot_name");
            while (cursor.moveToNext()) {
                Map<String, String> map = new HashMap<>();
                //get link
                map.put("link", cursor.getString(link));
                LogModel.i(TAG, "name:" + cursor.getString(name));
                map.put("name", cursor.getString(name));
                list.add(map);
            }
            // Names and links are copied into the list first, so the cursor can be closed before
            // any network work starts.
            cursor.close();

            String path = PathModel.getYtFiles(context);
            if (isDelete) {
                // The folder is deleted only in the full mode, after the rows were read, and is
                // recreated just below.
                DeleteUtil.delete(path);
            }
            // The anonymous listener below needs an effectively final reference to the connection.
            final SQLiteDatabase dnSql = sql;
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
            for (int i = 0; i < list.size(); i++) {
                String name1 = list.get(i).get("name");
                String link1 = list.get(i).get("link");
                // Each download waits 50 ms before it starts.
                TimeUnit.MILLISECONDS.sleep(50);
                LogModel.d(TAG, link1);
                try {
                    // Rows whose name is null, empty, or resolves outside the folder are skipped
                    // and keep their "Y" flag.
                    if (!isInFolder(f, name1)) {
                        LogModel.i(TAG, "invalid name:" + name1);
                        continue;
                    }
                    // Each file is fetched by its own downloadSync call. An exception for one file
                    // is caught and logged below, and the loop moves on to the next file.
                    OkHttpModel.init().downloadSync(link1, path, name1, new OkHttpModel.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            String up = "update fdt_mot set flag=? where mot_name=?";
                            // The row is found by the downloaded file's name, so this only works
                            // when that name equals the stored mot_name.
                            dnSql.execSQL(up, new String[]{"N", file.getName()});
                        }

                        @Override
                        public void onDownloading(int progress) {

                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            // A failed download is only logged here. The row's flag is left
                            // unchanged.
                            LogModel.i(TAG, e.toString());
                        }
                    });
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                }
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
                // Closes the DnHelper link that this method opened at the top, even after an
                // error.
                DnHelper.getDBHelper(context).closeLink();
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
    }

    /**
     * Checks that name stays inside base once paths are resolved. With base "/f", "a.mot" gives
     * "/f/a.mot" and passes, while "../x" gives "/x" and fails. Resolving canonical paths can
     * throw IOException, which the caller's per-file catch logs.
     */
    private static boolean isInFolder(File base, String name) throws IOException {
        if (name == null || name.isEmpty()) {
            return false;
        }
        String basePath = base.getCanonicalPath();
        String target = new File(base, name).getCanonicalPath();
        // The separator is appended before comparing. Without it, "/f" would wrongly match "/fx/a"
        // as a plain prefix.
        return target.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }
}
