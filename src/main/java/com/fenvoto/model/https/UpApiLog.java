/*
 * Uploads the rows of three local SQLite tables to the server and deletes the rows the server
 * confirms. Each public upload parses a JSON string for a token and an encoded key, and turns the
 * key into an AES key through NativeHandler. It then reads its whole table through a private
 * reader, encrypts {"user", "mfg_data"} with that key and YTConstants.IV, and posts it to
 * HttpSettings.YT_UPLOAD. On reply code 0 the reply's data is decrypted with the same key and
 * passed to the matching delete method, which removes the confirmed rows in one transaction.
 * Pipelines 1 and 2 use UpHelper's database and pipeline 3 uses LogHelper's, and every reader and
 * deleter closes its link in a finally block.
 */
package com.fenvoto.model.https;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.base.AESModel;
import com.fenvoto.model.db.LogHelper;
import com.fenvoto.model.db.UpHelper;

import java.util.HashMap;
import java.util.Map;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ythttps.OkHttpModel;

@SuppressWarnings("ConstantConditions")
public class UpApiLog {

    // 上传 pda_commoncollectdata 表的数据
    public static void upData1(Context context, String get) throws Exception {
        // get must be a JSON object string carrying "token" and "key"; the key decrypted from it
        // both encrypts the upload and decrypts the reply, so one call never mixes keys.
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        String tempKey = jsonObject.getString("key");

        String key = NativeHandler.DecryptServerData(context, tempKey);

        Map<String, Object> map = new HashMap<>();
        map.put("user", new SharedUser(context).getUser());
        // An empty object means either no rows or a read error that getUpCollect1 logged and
        // swallowed; in both cases nothing is sent and the caller sees a normal return.
        JSONObject upData = getUpCollect1(context);
        if (upData.isEmpty()) {
            return;
        }
        map.put("mfg_data", upData);

        String json = JSON.toJSONString(map);
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);
        // If encryption yields null or empty text, the plaintext and the bad result are logged and
        // the method returns without throwing, so the rows stay for a later call.
        if (encryptJson == null || encryptJson.isEmpty()) {
            LogCollect.collect(context, "2002", "UpData 1", json);
            LogCollect.collect(context, "2002", "UpData 1", encryptJson);
            return;
        }

        // The server receives only {"data": "<ciphertext>"}; the token travels separately through
        // postSync1.
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", encryptJson);
        String bodyJson = JSON.toJSONString(hashMap);
        String getData = OkHttpModel.init().
                postSync1(HttpSettings.YT_UPLOAD,
                        bodyJson, token);
        // A reply that is not JSON throws with the raw reply appended to the localized error text,
        // and no row is deleted.
        if (!HttpModel.isJson(getData)) {
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        }

        JSONObject object = JSON.parseObject(getData);
        // getInteger yields an Integer, so a reply without "code" fails while unboxing here,
        // before any row is touched.
        int code = object.getInteger("code");
        String message = object.getString("message");
        if (code == 0) {
            String data = object.getString("data");
            // The reply's data uses the same key and IV as the upload; its plaintext must be a
            // JSON array of {"r", "id", "key"} entries for deleteData1.
            String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
            deleteData1(context, decryptData);
        } else {
            LogModel.i("YT**UpApiLog", "message:" + message);
            // A non-zero code keeps the rows, so the next upload sends them again.
            throw new Exception(code + "," + message);
        }
    }

    /**
     * Same flow as upData1, but the rows come from collect_data through getUpCollect2, failures
     * are logged as "UpData 2", and confirmed rows are removed by deleteData2.
     */
    public static void upData2(Context context, String get) throws Exception {
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        String tempKey = jsonObject.getString("key");

        String key = NativeHandler.DecryptServerData(context, tempKey);

        Map<String, Object> map = new HashMap<>();
        map.put("user", new SharedUser(context).getUser());
        JSONObject upData = getUpCollect2(context);
        if (upData.isEmpty()) {
            return;
        }
        map.put("mfg_data", upData);

        String json = JSON.toJSONString(map);
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);
        if (encryptJson == null || encryptJson.isEmpty()) {
            LogCollect.collect(context, "2002", "UpData 2", json);
            LogCollect.collect(context, "2002", "UpData 2", encryptJson);
            return;
        }

        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", encryptJson);
        String bodyJson = JSON.toJSONString(hashMap);
        String getData = OkHttpModel.init().
                postSync1(HttpSettings.YT_UPLOAD,
                        bodyJson, token);
        if (!HttpModel.isJson(getData)) {
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        }

        JSONObject object = JSON.parseObject(getData);
        int code = object.getInteger("code");
        String message = object.getString("message");
        if (code == 0) {
            String data = object.getString("data");
            String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
            // deleteData2 deletes from collect_data, the same table getUpCollect2 read, so the
            // returned ids refer to the rows just sent.
            deleteData2(context, decryptData);
        } else {
            LogModel.i("YT**UpApiLog", "message," + message);
            throw new Exception(code + "," + message);
        }
    }

    /**
     * Reads every row of pda_commoncollectdata, ordered by read_date and then flag, into
     * {"pda_commoncollectdata": [row, ...]}. The object is filled only after the loop ends, so an
     * exception midway returns an empty object rather than a partial list; an empty table returns
     * an empty object too.
     */
    private static JSONObject getUpCollect1(Context context) {
        String sql_select;
        Cursor cursor = null;
        JSONObject mfg_data = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            SQLiteDatabase sql = UpHelper.getDBHelper(context).openLink();
            sql_select = "select * from " + "pda_commoncollectdata" + " order by read_date , flag";
            cursor = sql.rawQuery(sql_select, new String[]{});
            int br = 0;
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> map = new HashMap<>();
                    // Column 0 goes out as an integer "id", and the delete methods later match the
                    // returned id against _id, so the table's first column is expected to be _id.
                    map.put("id", cursor.getInt(0));
                    for (int j = 1; j < cursor.getColumnCount(); j++) {
                        // Every other column is sent as text under its own name: an integer 7
                        // becomes "7", and a NULL column becomes a null value.
                        map.put(cursor.getColumnName(j), cursor.getString(j));
                    }
                    jsonArray.add(map);

                    br++;
                }
                mfg_data.put("pda_commoncollectdata", jsonArray);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**UpApiLog", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs on success and failure alike, pairing with openLink above.
            UpHelper.getDBHelper(context).closeLink();
        }
        return mfg_data;
    }

    /**
     * Same as getUpCollect1 but reads collect_data; its rows are still placed under the
     * "pda_commoncollectdata" key.
     */
    @SuppressWarnings("ConstantConditions")
    private static JSONObject getUpCollect2(Context context) {
        String sql_select;
        Cursor cursor = null;
        JSONObject mfg_data = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            SQLiteDatabase sql = UpHelper.getDBHelper(context).openLink();
            sql_select = "select * from " + "collect_data" + " order by read_date , flag";
            cursor = sql.rawQuery(sql_select, new String[]{});
            int br = 0;
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", cursor.getInt(0));
                    for (int j = 1; j < cursor.getColumnCount(); j++) {
                        map.put(cursor.getColumnName(j), cursor.getString(j));
                    }
                    jsonArray.add(map);

                    br++;
                }
                mfg_data.put("pda_commoncollectdata", jsonArray);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**UpApiLog", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            UpHelper.getDBHelper(context).closeLink();
        }
        return mfg_data;
    }

    /**
     * Each reply entry is {"r", "id", "key"}. When r is "1", the row with that _id is deleted; any
     * other value is logged and keeps that row.
     */
    private static void deleteData1(Context context, String data) {
        // The table is fixed here; the reply's "key" only appears in log messages and never
        // selects which table is deleted from.
        try {
            String db_tab = "pda_commoncollectdata";
            // The reply is parsed before the database is opened, so malformed text throws to
            // upData1 without starting a transaction.
            JSONArray res = JSON.parseArray(data);
            SQLiteDatabase sql = UpHelper.getDBHelper(context).openLink();
            // All deletes from one reply share this transaction: if anything in the loop throws,
            // setTransactionSuccessful is skipped, endTransaction rolls back every delete already
            // made, and the exception reaches upData1.
            sql.beginTransaction();// 开始事务
            try {
                String result, id, table_name;
                for (int i = 0; i < res.size(); i++) {
                    JSONObject object = res.getJSONObject(i);
                    result = object.getString("r");
                    id = object.getString("id");
                    table_name = object.getString("key");

                    // Only the string "1" counts as success; a numeric r of 1 still reads as "1"
                    // through getString, but "0", "ok" or a missing r keeps the row.
                    if (!"1".equals(result)) {
                        LogCollect.collect(sql, "2001", "UpApi 1L", table_name + ",result," + result);
                        LogModel.i("YT**UpApiLog", table_name + " 结果异常 " + result);
                        // The row stays, so the next upload sends it again.
                    } else {
                        // The id is bound as a parameter, so reply content never becomes part of
                        // the SQL text.
                        String del = "delete from '" + db_tab + "' where _id= ?";
                        sql.execSQL(del, new Object[]{id});
                    }
                }
                sql.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
            } finally {
                sql.endTransaction(); // 处理完成
            }
        } finally {
            UpHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Same as deleteData1 for collect_data, logging rejected entries as "UpApi 2L"; it must run
     * against UpHelper's database because getUpCollect2 read the rows there.
     */
    private static void deleteData2(Context context, String data) {
        try {
            String db_tab = "collect_data";
            JSONArray res = JSON.parseArray(data);
            SQLiteDatabase sql = UpHelper.getDBHelper(context).openLink();
            sql.beginTransaction();// 开始事务
            try {
                String result, id, table_name;
                for (int i = 0; i < res.size(); i++) {
                    JSONObject object = res.getJSONObject(i);
                    result = object.getString("r");
                    id = object.getString("id");
                    table_name = object.getString("key");

                    if (!"1".equals(result)) {
                        LogCollect.collect(sql, "2001", "UpApi 2L", table_name + ",result," + result);
                        LogModel.i("YT**UpApiLog", table_name + " 结果异常 " + result);
                    } else {
                        String del = "delete from '" + db_tab + "' where _id= ?";
                        sql.execSQL(del, new Object[]{id});
                    }
                }
                sql.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
            } finally {
                sql.endTransaction(); // 处理完成
            }
        } finally {
            UpHelper.getDBHelper(context).closeLink();
        }
    }


    // 上传 log_record 表的数据
    public static void upData3(Context context, String get) throws Exception {
        // Same flow as upData1, but the rows come from log_record in LogHelper's database and
        // confirmed rows are removed by deleteData3.
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        String tempKey = jsonObject.getString("key");

        String key = NativeHandler.DecryptServerData(context, tempKey);

        Map<String, Object> map = new HashMap<>();
        map.put("user", new SharedUser(context).getUser());
        JSONObject upData = getUpCollect3(context);
        if (upData.isEmpty()) {
            return;
        }
        map.put("mfg_data", upData);

        String json = JSON.toJSONString(map);
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);
        if (encryptJson == null || encryptJson.isEmpty()) {
            LogCollect.collect(context, "2002", "UpData 3", json);
            LogCollect.collect(context, "2002", "UpData 3", encryptJson);
            return;
        }

        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", encryptJson);
        String bodyJson = JSON.toJSONString(hashMap);
        String getData = OkHttpModel.init().
                postSync1(HttpSettings.YT_UPLOAD,
                        bodyJson, token);
        if (!HttpModel.isJson(getData)) {
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        }

        JSONObject object = JSON.parseObject(getData);
        int code = object.getInteger("code");
        String message = object.getString("message");
        if (code == 0) {
            String data = object.getString("data");
            String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
            deleteData3(context, decryptData);
        } else {
            LogModel.i("YT**UpApiLog", "message:" + message);
            throw new Exception(code + "," + message);
        }
    }

    /**
     * Reads every row of log_record from LogHelper's database, ordered by read_date only, into
     * {"log_record": [row, ...]}; as in getUpCollect1, any exception yields an empty object.
     */
    @SuppressWarnings("ConstantConditions")
    private static JSONObject getUpCollect3(Context context) {
        String sql_select;
        Cursor cursor = null;
        JSONObject mfg_data = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            SQLiteDatabase sql = LogHelper.getDBHelper(context).openLink();
            sql_select = "select * from " + "log_record" + " order by read_date";
            cursor = sql.rawQuery(sql_select, new String[]{});
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", cursor.getInt(0));
                    for (int j = 1; j < cursor.getColumnCount(); j++) {
                        map.put(cursor.getColumnName(j), cursor.getString(j));
                    }
                    jsonArray.add(map);
                }
                mfg_data.put("log_record", jsonArray);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**UpApiLog", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LogHelper.getDBHelper(context).closeLink();
        }
        return mfg_data;
    }

    /**
     * Deletes confirmed log_record rows in one transaction, logging rejected entries as "UpApi
     * 3L".
     */
    private static void deleteData3(Context context, String data) {
        try {
            String db_tab = "log_record";
            JSONArray res = JSON.parseArray(data);
            // Opens LogHelper's database, the one getUpCollect3 read from, so the ids returned by
            // the server name rows in the right table.
            SQLiteDatabase sql = LogHelper.getDBHelper(context).openLink();
            sql.beginTransaction();// 开始事务
            try {
                String result, id, table_name;
                for (int i = 0; i < res.size(); i++) {
                    JSONObject object = res.getJSONObject(i);
                    result = object.getString("r");
                    id = object.getString("id");
                    table_name = object.getString("key");

                    if (!"1".equals(result)) {
                        LogCollect.collect(sql, "2001", "UpApi 3L", table_name + ",result," + result);
                        LogModel.i("YT**UpApiLog", table_name + " 结果异常 " + result);
                    } else {
                        String del = "delete from '" + db_tab + "' where _id= ?";
                        sql.execSQL(del, new Object[]{id});
                    }
                }
                sql.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
            } finally {
                sql.endTransaction(); // 处理完成
            }
        } finally {
            LogHelper.getDBHelper(context).closeLink();
        }
    }
}
