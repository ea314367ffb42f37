/*
 * Uploads the tables listed by MTDBInterface.getSql from the MTDBHelper database, one table at a
 * time, and deletes the rows the server acknowledges. For each entry, the per-table upData reads
 * the named columns and wraps them with the stored user. It then AES-encrypts them with the key
 * unwrapped from the task JSON and posts them with the task token. A zero reply code leads to
 * deleteData, which removes acknowledged rows in one transaction. getUpHelper and deleteData each
 * open and close the MTDBHelper link themselves, and the outer upData catches each table's failure
 * so the remaining tables still run.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MTDBInterface;
import zaltafen.yt.ythttps.OkHttpModel;

public class UpApi4 {

    /**
     * 遍历数据库表
     * name=表名，sql=查询字段
     */
    public static void upData(Context context, String Dr_task) {
        // Each entry gives name, the table, and sql, a comma-separated column list whose first
        // column is read as the row id.
        List<Map<String, String>> mapList = MTDBInterface.getSql();
        for (int i = 0; i < mapList.size(); i++) {
            Map<String, String> map = mapList.get(i);
            try {
                upData(context, Dr_task, map.get("name"), map.get("sql"));
                // The pause sits inside the try, so a table that throws moves straight on to the
                // next one without it.
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (Exception e) {
                LogModel.printEx("YT**UpApi4",e);
            }
        }
    }

    /**
     * Uploads one table; the task JSON is parsed and its key unwrapped again on every call. Throws
     * on a non-zero code or a non-JSON reply, and returns silently when no rows are read or
     * encryption yields nothing.
     */
    public static void upData(Context context, String Dr_task, String tb_name, String sql_str) throws Exception {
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

        //读取上传数据库内容
        JSONObject upData = getUpHelper(context, tb_name, sql_str);

        // getUpHelper logs and swallows its own errors, so a bad column list or table name ends
        // here as an empty upload.
        if (upData.isEmpty()) {
            return;
        }
        map.put("mfg_data", upData);
        String json = JSON.toJSONString(map);
        //加密
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);
        if (encryptJson == null || encryptJson.isEmpty()) {
            //数据异常
            LogCollect.collect(context, "2002", "UpApi 4", json);
            LogCollect.collect(context, "2002", "UpApi 4", encryptJson);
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
                deleteData(context, decryptData);
            } else {
                //异常数据
                LogModel.i("YT**UpApi4", "message:" + message);
                throw new Exception(code + "," + message);
            }
        } else {
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        }
    }

    /**
     * Reads the columns in sql_str from tb_name and returns {tb_name:[row,...]}. Column 0 is read
     * as an int under id; columns 1 onward are read as strings and keyed by the matching split
     * names. So sql_str must list plain column names in query order, and the first name is never
     * used as a key.
     */
    private static JSONObject getUpHelper(Context context, String tb_name, String sql_str) {
        Cursor cursor = null;
        JSONObject mfg_data = new JSONObject();
        try {
            int count_max = 2000;
            int count_temp;
            SQLiteDatabase sql = MTDBHelper.getDBHelper(context).openLink();
            // split keeps surrounding spaces, so a list written as a, b keys the second column as
            // " b" with its leading space.
            String[] field = sql_str.split(",");
            int clos = field.length;

            //select 字段 from 表名
            String sel = "select " + sql_str + " from " + tb_name;
            cursor = sql.rawQuery(sel, new String[]{});

            int count = cursor.getCount();
            if (count > 0) {
                // Ceiling of count / count_max: 4000 rows give 2 passes, while 4500 rows give 2 +
                // 1 = 3.
                if (count % count_max == 0) {
                    count_temp = count / count_max;
                } else {
                    count_temp = count / count_max + 1;
                }
                // The counting cursor is closed before the passes, each of which opens its own.
                cursor.close();
                int br;
                for (int m = 0; m < count_temp; m++) {
                    cursor = sql.rawQuery(sel, new String[]{});
                    if (cursor.getCount() == 0) {
                        break;
                    }
                    br = 0;
                    JSONArray jsonArray = new JSONArray();
                    while (cursor.moveToNext()) {
                        Map<String, Object> map = new HashMap<>();
                        int id = cursor.getInt(0);
                        map.put("id", id);
                        //表中的其他字段为下标1开始，0为_id
                        for (int j = 1; j < clos; j++) {
                            map.put(field[j], cursor.getString(j));
                        }
                        jsonArray.add(map);
                        br++;
                        // Caps one pass at count_max rows.
                        if (br == count_max) {
                            break;
                        }
                    }
                    if (!jsonArray.isEmpty()) {
                        //整表名上传
                        mfg_data.put(tb_name, jsonArray);
                    }
                }
            }

        } catch (Exception e) {
            LogModel.printEx("YT**UpApi4", e);
        } finally {
            // Closes the cursor from the last pass and the link on every path, including after an
            // exception.
            if (cursor != null) cursor.close();
            MTDBHelper.getDBHelper(context).closeLink();
        }
        return mfg_data;
    }

    /**
     * Mirrors the UpApi2 deletion against the MTDBHelper database: one transaction, rows removed
     * only where r is 1, and other entries logged under 2001 and kept. The link is closed in
     * finally even when parsing fails.
     */
    private static void deleteData(Context context, String data) {

        try {
            JSONArray res = JSON.parseArray(data);
            SQLiteDatabase sql = MTDBHelper.getDBHelper(context).openLink();
            //使用事物
            sql.beginTransaction();
            try {
                for (int i = 0; i < res.size(); i++) {
                    JSONObject object = res.getJSONObject(i);
                    String result = object.getString("r");
                    String id = object.getString("id");
                    String table_name = object.getString("key");
                    if ("1".equals(result)) {
                        // 表名按标识符引用，_id 通过参数绑定
                        String del = "delete from \"" + String.valueOf(table_name).replace("\"", "\"\"") + "\" where _id= ?";
                        sql.execSQL(del, new Object[]{id});
                    } else {
                        //返回结果异常
                        LogCollect.collect(context, "2001", "UpApi 4", table_name + ",result," + result);
                        LogModel.i("YT**UpApi4", table_name + " 结果异常 " + result);
                    }
                }
                sql.setTransactionSuccessful();
            } finally {
                //结束事务
                sql.endTransaction();
            }
        } finally {
            MTDBHelper.getDBHelper(context).closeLink();
        }
    }

}
