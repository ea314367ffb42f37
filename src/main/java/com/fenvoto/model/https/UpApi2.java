/*
 * Uploads rows from the local upload database to the server, then removes the rows the server
 * acknowledges. A tag or an explicit list of table names picks the tables. getUpHelper reads every
 * row of each table into a JSON object keyed by table name. upData wraps that object with the
 * stored user, AES-encrypts it with the key unwrapped from the task JSON, and posts it
 * synchronously with the task token. On a zero reply code the encrypted reply is decrypted into
 * per-row results, and deleteData removes the acknowledged rows in one transaction. Each helper
 * opens and closes the UpHelper link itself.
 */
package com.fenvoto.model.https;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.base.AESModel;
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

public class UpApi2 {

    /**
     * 标签1 ，burn_result、y15_research_up、import_result、ft3x_param、ft3x_param_old
     * 标签2 ，modify_param、chip_param、mission_up、dr_record
     * 标签3 ，icver_upgrade
     *
     * @param tag 请求标签
     */
    public static String[] getTab(int tag) {
        // Starts empty, so an unknown tag yields no tables; getUpHelper then returns an empty
        // object and upData returns before any network call.
        String[] tabs = new String[0];
        switch (tag) {
            case 1:
                tabs = new String[]{"burn_result", "y15_research_up", "import_result", "ft3x_param", "ft3x_param_old"};
                break;
            case 2:
                tabs = new String[]{"modify_param", "chip_param", "mission_up", "dr_record"};
                break;
            case 3:
                tabs = new String[]{"icver_upgrade"};
                break;
            default:
        }
        return tabs;
    }


    /**
     * Runs the whole upload for the tables of one tag. Dr_task must be JSON with token and key
     * fields. Returns silently when nothing is read or encryption yields nothing, and throws on a
     * non-zero code or a non-JSON reply so the caller sees the failure.
     */
    public static void upData(Context context, String Dr_task, int tag) throws Exception {

        JSONObject jsonObject = JSON.parseObject(Dr_task);
        //令牌
        String token = jsonObject.getString("token");
        // The key field is not used directly: NativeHandler turns it into the AES key that both
        // encrypts the request and decrypts the reply.
        String tempKey = jsonObject.getString("key");
        //密钥
        String key = NativeHandler.DecryptServerData(context, tempKey);
        //===================================
        //灯机号信息
        HashMap<String, Object> map = new HashMap<>();
        //用户登录信息
        map.put("user", new SharedUser(context).getUser());

        // 表名
        String[] tab = getTab(tag);
        // getUpHelper swallows its own read errors, so a failed read looks the same here as having
        // no rows.
        JSONObject upData = getUpHelper(context, tab);
        if (upData.isEmpty()) {
            return;
        }
        // Payload shape is {user, mfg_data:{table:[rows]}}.
        map.put("mfg_data", upData);
        String json = JSON.toJSONString(map);
        //加密
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);
        // A null or empty cipher text means nothing is sent and no rows are deleted; both the
        // plain JSON and that result are logged under 2002.
        if (encryptJson == null || encryptJson.isEmpty()) {
            //数据异常
            LogCollect.collect(context, "2002", "UpApi 2", json);
            LogCollect.collect(context, "2002", "UpApi 2", encryptJson);
            return;
        }
        //=================================
        HashMap<String, Object> hashMap = new HashMap<>();
        // The cipher text travels as the single data field of the body; the token is passed
        // separately to postSync1.
        hashMap.put("data", encryptJson);
        String bodyJson = JSON.toJSONString(hashMap);
        String getData = OkHttpModel.init().postSync1(HttpSettings.YT_UPLOAD, bodyJson, token);
        // Only a JSON reply is parsed; anything else raises an exception carrying the localized
        // error text followed by the raw reply.
        if (HttpModel.isJson(getData)) {
            JSONObject object = JSON.parseObject(getData);
            // getInteger returns an Integer, so unboxing into int throws if the reply has no code
            // field.
            int code = object.getInteger("code");
            String message = object.getString("message");
            // Only code 0 leads to deletion. The reply's data is decrypted with the same key and
            // IV and must be a JSON array of {r, id, key} entries.
            if (code == 0) {
                //取回传的数据data
                String data = object.getString("data");
                //解密
                String decryptData = AESModel.decrypt(data, key, YTConstants.IV);
                //移除已上传的数据
                deleteData(context, decryptData);
            } else {
                //异常数据
                LogModel.i("YT**UpApi2", "message:" + message);
                // The exception text joins code and message with a comma, e.g. code 5 with message
                // expired gives 5,expired.
                throw new Exception(code + "," + message);
            }
        } else {
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        }

    }

    /**
     * Same flow as the tag overload, but the caller supplies the table names; any change to
     * request or reply handling has to be made in both.
     */
    public static void upData(Context context, String Dr_task, String[] tab) throws Exception {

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

        // 表名
        JSONObject upData = getUpHelper(context, tab);
        if (upData.isEmpty()) {
            return;
        }
        map.put("mfg_data", upData);
        String json = JSON.toJSONString(map);
        //加密
        String encryptJson = AESModel.encrypt(json, key, YTConstants.IV);
        if (encryptJson == null || encryptJson.isEmpty()) {
            //数据异常
            LogCollect.collect(context, "2002", "UpApi 2", json);
            LogCollect.collect(context, "2002", "UpApi 2", encryptJson);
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
                LogModel.i("YT**UpApi2", "message:" + message);
                throw new Exception(code + "," + message);
            }
        } else {
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        }

    }

    /**
     * Builds {table:[row,...]} for each name in tab and skips tables with no rows. Column 0 is
     * read as an int under id; every other column is read as a string under its own name, so
     * numbers reach the server as text. Any exception stops the loop and returns the tables
     * collected so far.
     */
    private static JSONObject getUpHelper(Context context, String[] tab) {

        Cursor cursor = null;
        JSONObject mfg_data = new JSONObject();
        try {
            SQLiteDatabase sql = UpHelper.getDBHelper(context).openLink();
            for (String s : tab) {
                // Each name from tab is spliced into the SQL text inside single quotes, so it must
                // be a plain table name.
                String sql_select = "select * from'" + s + "'";
                // Closes the previous table's cursor before the next query; the last one is closed
                // in finally.
                if (cursor != null) cursor.close();
                cursor = sql.rawQuery(sql_select, new String[]{});
                int br = 0;
                if (cursor.getCount() > 0) {
                    JSONArray jsonArray = new JSONArray();
                    while (cursor.moveToNext()) {
                        Map<String, Object> map = new HashMap<>();
                        //_id
                        map.put("id", cursor.getInt(0));
                        for (int j = 1; j < cursor.getColumnCount(); j++) {
                            map.put(cursor.getColumnName(j), cursor.getString(j));
                        }
                        jsonArray.add(map);
                        br++;
                    }
                    mfg_data.put(s, jsonArray);
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**UpApi2", e);
        } finally {
            // Runs even after an exception, so the cursor and the UpHelper link are released on
            // every path.
            if (cursor != null) cursor.close();
            UpHelper.getDBHelper(context).closeLink();
        }
        return mfg_data;
    }

    /**
     * Deletes the rows the server acknowledged. An entry counts only when r is the string 1; any
     * other entry is logged under 2001 and its row stays for the next upload. If data fails to
     * parse, this throws before the database is opened, and finally still calls closeLink.
     */
    private static void deleteData(Context context, String data) {

        try {
            JSONArray res = JSON.parseArray(data);
            SQLiteDatabase sql = UpHelper.getDBHelper(context).openLink();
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
                        LogCollect.collect(sql, "2001", "UpApi 2", table_name + ",result," + result);
                        LogModel.i("YT**UpApi2", table_name + " 结果异常 " + result);
                    }
                }
                sql.setTransactionSuccessful();
            } finally {
                //结束事务
                sql.endTransaction();
            }
        } finally {
            UpHelper.getDBHelper(context).closeLink();
        }
    }

}
