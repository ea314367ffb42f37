/*
 * Uploads the location records in mfg_location_up of the GPS database, then deletes the records
 * the server acknowledges. upData opens one writable database and passes it first to upMfgGPS,
 * which removes duplicates and reads every remaining row. The same handle then goes to deleteData,
 * which applies the server's per-row results in a transaction, and upData's finally closes it
 * after all steps. Request and reply use the same encrypted envelope as the other upload classes:
 * the user plus mfg_data, AES-encrypted with a key from the task JSON and posted with the task
 * token.
 */
package com.fenvoto.model.https;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.base.AESModel;

import java.util.HashMap;
import java.util.Map;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ythttps.OkHttpModel;
import zaltafen.yt.ytloc.GpsDbHelper;

public class UpApi3 {

    /**
     * Throws on a non-zero reply code or a non-JSON reply. Returns silently when there is nothing
     * to send or encryption yields nothing. In every case it closes the database opened here.
     */
    public static void upData(Context context, String Dr_task) throws Exception {

        JSONObject jsonObject = JSON.parseObject(Dr_task);
        //令牌
        String token = jsonObject.getString("token");
        String tempKey = jsonObject.getString("key");
        //密钥
        String key = NativeHandler.DecryptServerData(context, tempKey);
        //===================================

        //灯机号信息
        HashMap<String, Object> map = new HashMap<>();
        //用户登录信息
        map.put("user", new SharedUser(context).getUser());

        // upData owns this handle; deleteData only borrows it and must not close it.
        SQLiteDatabase sql = new GpsDbHelper(context).getWritableDatabase();
        try {
            JSONObject upData = upMfgGPS(sql);
            // upMfgGPS returns null rather than an empty object when the table has no rows, hence
            // both checks.
            if (upData == null || upData.isEmpty()) {
                return;
            }
            map.put("mfg_data", upData);
            String json = JSON.toJSONString(map);

            //加密
            String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);
            if (encryptJson == null || encryptJson.isEmpty()) {
                //数据异常
                LogCollect.collect(context, "2002", "UpApi 3", json);
                LogCollect.collect(context, "2002", "UpApi 3", encryptJson);
                return;
            }
            //=================================
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("data", encryptJson);
            String bodyJson = JSON.toJSONString(hashMap);
            String getData = OkHttpModel.init().postSync1(HttpSettings.YT_UPLOAD, bodyJson, token);
            if (HttpModel.isJson(getData)) {
                JSONObject object = JSON.parseObject(getData);
                int code = object.getInteger("code");
                String message = object.getString("message");
                if (code == 0) {
                    //取回传的数据data
                    String data = object.getString("data");
                    //解密
                    String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
                    //移除已上传的数据
                    deleteData(context, decryptData, sql);
                } else {
                    //异常数据
                    LogModel.i("YT**UpApi3", "message:" + message);
                    throw new Exception(code + "," + message);
                }
            } else {
                throw new Exception(context.getString(R.string.net_data_error) + getData);
            }
        } finally {
            sql.close();
        }
    }

    /**
     * Synchronized on the class, so two calls cannot interleave the duplicate purge and the read.
     * The purge keeps only the row with the highest _id for each mfg and sdate pair: rows 3 and 7
     * sharing both values leave just 7. Column 0 is sent as an int under id, the rest as strings
     * under their column names.
     */
    private static synchronized JSONObject upMfgGPS(SQLiteDatabase sql) {

        //删除重复数据
        String deleteSql = "delete from mfg_location_up where _id not in (select t.max_id from (select max(_id) as max_id from mfg_location_up group by mfg,sdate) as t)";
        // Runs outside the try, so a failure here propagates before any cursor is opened.
        sql.execSQL(deleteSql);
        Cursor cursor = null;
        JSONObject mfg_data = null;
        try {
            String sql_select = "select * from mfg_location_up";
            cursor = sql.rawQuery(sql_select, null);
            LogModel.i("YT**UpApi3", "Count():" + cursor.getCount());
            if (cursor.getCount() > 0) {
                mfg_data = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                while (cursor.moveToNext()) {
                    Map<String, Object> map = new HashMap<>();

                    for (int j = 0; j < cursor.getColumnCount(); j++) {
                        if (j == 0) {
                            map.put("id", cursor.getInt(0));
                        } else {
                            map.put(cursor.getColumnName(j), cursor.getString(j));
                        }
                    }
                    jsonArray.add(map);
                }
                mfg_data.put("mfg_location_up", jsonArray);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return mfg_data;
    }

    /**
     * Unlike the other variants, it neither opens nor closes a connection and works on the
     * caller's handle. Rows are deleted only where r equals 1, all in one transaction that rolls
     * back if any delete throws. Other results are logged and left for a later upload.
     */
    private static void deleteData(Context context, String data, SQLiteDatabase sql) {

        JSONArray res = JSON.parseArray(data);
        //使用事物
        sql.beginTransaction();
        try {
            for (int i = 0; i < res.size(); i++) {
                JSONObject object = res.getJSONObject(i);
                String result = object.getString("r");
                String id = object.getString("id");
                String table_name = object.getString("key");
                //数据上传成功
                if ("1".equals(result)) {
                    // 表名按标识符引用，_id 通过参数绑定
                    String del = "delete from \"" + String.valueOf(table_name).replace("\"", "\"\"") + "\" where _id= ?";
                    sql.execSQL(del, new Object[]{id});
                } else {
                    //返回结果异常
                    LogCollect.collect(context, "2001", "UpApi 3", table_name + ",result," + result);
                    LogModel.i("YT**UpApi3", table_name + " 结果异常 " + result);
                }
            }
            sql.setTransactionSuccessful();
        } finally {
            //结束事务
            sql.endTransaction();
        }
    }

}
