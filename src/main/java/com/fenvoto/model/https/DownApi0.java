/*
 * Keeps local SQLite tables in step with the server's download endpoint. getMap lists, for the
 * tables of a numeric type, each table name with its stored md5, and registers unseen tables in
 * tab_record with an empty md5. The first getData encrypts that list with the user and a key from
 * NativeHandler, posts it with the token, checks the reply code, decrypts the data and hands it to
 * the type's own insertData in DownApi1, DownApi2 or DownApi3. The second getData sends one
 * caller-given map and stores the reply through this class's insertData, which records each new
 * md5 and lets insertTab wipe and refill the table.
 */
package com.fenvoto.model.https;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.base.AESModel;
import com.fenvoto.model.db.DnHelper2;
import com.fenvoto.task.TaskModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ythttps.OkHttpModel;

public class DownApi0 {
    /**
     * Types 3 to 7 all take their lists from DownApi3; any other type keeps the empty list, so
     * getMap then requests no tables at all.
     */
    private static List getTabList(int type) {
        List<String> list = new ArrayList<>();
        switch (type) {
            case 1:
                list = DownApi1.getTabList();
                break;
            case 2:
                list = DownApi2.getTabList();
                break;
            case 3:
                list = DownApi3.getTabList();
                break;
            case 4:
                list = DownApi3.getTabList4();
                break;
            case 5:
                list = DownApi3.getTabList5();
                break;
            case 6:
                list = DownApi3.getTabList6();
                break;
            case 7:
                list = DownApi3.getTabList7();
                break;
        }
        return list;
    }

    /**
     * Example: table A has a stored md5 "x" and table B has no row yet, so the result is
     * [{table:A, md5:x}, {table:B, md5:""}], and a bare row is inserted for B. A table with
     * several tab_record rows yields one entry per row.
     */
    public static List getMap(Context context, int type) {
        SQLiteDatabase sql = null;
        Cursor cr = null;
        List<HashMap<String, String>> list = new ArrayList<>();
        try {
            sql = DnHelper2.getDBHelper(context).openLink();
            List<String> list_tab = getTabList(type);
            for (int i = 0; i < list_tab.size(); i++) {
                String tab = list_tab.get(i);
                LogModel.i("YT**DownApi0", "tab," + tab);
                // Stored tasks are deleted in getData, only once the reply carries COMMONMISSION.
                String sel = "select * from tab_record where tab=?";
                // The selection argument binds the table name, so it is not spliced into the SQL
                // text.
                cr = sql.rawQuery(sel, new String[]{tab});
                if (cr.getCount() > 0) {
                    int index_md5 = cr.getColumnIndex("md5");
                    while (cr.moveToNext()) {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("table", "" + tab);
                        hashMap.put("md5", "" + cr.getString(index_md5));
                        list.add(hashMap);
                    }
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("tab", tab);
                    sql.insert("tab_record", null, cv);
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("table", "" + tab);
                    hashMap.put("md5", "");
                    list.add(hashMap);
                }
            }
        } catch (Exception e) {
            LogModel.printLog("YT**DownApi0", e);
        } finally {
            if (cr != null) {
                cr.close();
            }
            DnHelper2.getDBHelper(context).closeLink();
        }
        return list;
    }

    /**
     * ss must be JSON with "token" and "key". The decrypted key is the AES key for both the
     * request and the reply, always with YTConstants.IV. The posted body is {"data":
     * encrypted({"empl": user, "data": [table/md5 entries]})}.
     */
    public static void getData(Context context, String ss, int type) throws Exception {
        JSONObject obj = JSON.parseObject(ss);
        String token = obj.getString("token");
        String key = obj.getString("key");
        String secret_key = NativeHandler.DecryptServerData(context, key);
        List<HashMap<String, String>> list = getMap(context, type);
        // Round-trips through a JSON string to turn the list of maps into a fastjson JSONArray.
        JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(list));
        HashMap<String, Object> map = new HashMap<>();
        map.put("empl", new SharedUser(context).getUser());
        map.put("data", jsonArray);
        String json = JSON.toJSONString(map);
        String en_json = AESModel.encrypt(json, secret_key, YTConstants.IV);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", "" + en_json);
        String params = JSON.toJSONString(hashMap);
        String retrofitStr = OkHttpModel.init().postSync(HttpSettings.YT_DOWNLOAD, params, token);
        // A reply that is not JSON or has a nonzero code throws, so nothing is stored or deleted
        // in those cases.
        if (!HttpModel.isJson(retrofitStr)) {
            throw new Exception(context.getString(R.string.net_data_error) + retrofitStr);
        }
        JSONObject jsonObject = JSON.parseObject(retrofitStr);
        int code = jsonObject.getInteger("code");
        String message = jsonObject.getString("message");
        if (code != 0) {
            LogModel.i("YT**DownApi0", "message:" + message);
            throw new Exception(message);
        }

        String getData = jsonObject.getString("data");
        String decryptData = AESModel.decrypt(getData, secret_key, YTConstants.IV);
        // This check runs before insertion, so tasks are deleted even if the following insert
        // fails.
        if (hasTable(decryptData, "COMMONMISSION")) {
            TaskModel.deleteTask(context);
        }
        // Insert failures are logged and swallowed here, so getData returns normally unless the
        // network, the reply code or the decryption fails.
        switch (type) {
            case 1:
                try {
                    DownApi1.insertData(context, decryptData);
                } catch (Exception e) {
                    LogModel.printLog("YT**DownApi0", e);
                }
                break;
            case 2:
                try {
                    DownApi2.insertData(context, decryptData);
                } catch (Exception e) {
                    LogModel.printLog("YT**DownApi0", e);
                }
                break;
            default:
                try {
                    DownApi3.insertData(context, decryptData);
                } catch (Exception e) {
                    LogModel.printLog("YT**DownApi0", e);
                }
                break;
        }
    }


    /**
     * Fetches the token and key itself through HttpApi.getToken. dateMap is sent as the only
     * element of the data array. The reply is stored by this class's insertData rather than per
     * type, and no COMMONMISSION check is made.
     */
    public static void getData(Context context, HashMap dateMap) throws Exception {
        String ss = HttpApi.getToken(context);
        JSONObject obj = JSON.parseObject(ss);
        String token = obj.getString("token");
        String key = obj.getString("key");
        String secret_key = NativeHandler.DecryptServerData(context, key);
        List<HashMap<String, String>> list = new ArrayList<>();
        list.add(dateMap);
        JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(list));
        HashMap<String, Object> map = new HashMap<>();
        map.put("empl", new SharedUser(context).getUser());
        map.put("data", jsonArray);
        String json = JSON.toJSONString(map);
        LogModel.i("YT**DownApi0", "json:" + json);
        String en_json = AESModel.encrypt(json, secret_key, YTConstants.IV);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", "" + en_json);
        String params = JSON.toJSONString(hashMap);
        String getData = OkHttpModel.init().postSync(HttpSettings.YT_DOWNLOAD, params, token);
        if (!HttpModel.isJson(getData)) {
            throw new Exception(context.getString(R.string.net_data_error) + getData);
        }
        JSONObject jsonObject = JSON.parseObject(getData);
        int code = jsonObject.getInteger("code");
        String message = jsonObject.getString("message");
        if (code != 0) {
            LogModel.i("YT**DownApi0", "message:" + message);
            throw new Exception(message);
        }
        String data = jsonObject.getString("data");
        String decryptData = AESModel.decrypt(data, secret_key, YTConstants.IV);
        LogModel.i("YT**DownApi0", "decryptData:" + decryptData);
        insertData(context, decryptData);
    }

    /**
     * The reply must be an array of objects holding "table", "md5" and "data", where data is
     * itself a JSON array of row objects.
     */
    public static void insertData(Context context, String getData) {
        JSONArray jsonArray = JSON.parseArray(getData);
        SQLiteDatabase sql = DnHelper2.getDBHelper(context).openLink();
        try {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String tab = jsonObject.getString("table");
                String md5 = jsonObject.getString("md5");
                String up = "update tab_record set md5=? where tab=?";
                // The md5 is written before the rows are replaced. The update changes nothing when
                // tab_record has no row for that table.
                sql.execSQL(up, new String[]{md5, tab});

                String data = jsonObject.getString("data");
                JSONArray dataArr = JSON.parseArray(data);
                if (dataArr.size() == 0) {
                    LogModel.i("YT**DownApi0", tab + "," + dataArr.size());
                } else {
                    LogModel.i("YT**DownApi0", tab + "," + dataArr.get(0).toString());
                }
                // An exception here stops the loop. Tables handled earlier stay updated, and
                // closeLink still runs.
                insertTab(sql, tab, data);
            }
        } finally {
            DnHelper2.getDBHelper(context).closeLink();
        }
    }

    // True when the reply carries tab, whose rows (even none) then replace the stored ones
    private static boolean hasTable(String reply, String tab) {
        try {
            // Parse errors are logged and count as the table being absent.
            JSONArray arr = JSON.parseArray(reply);
            for (int i = 0; arr != null && i < arr.size(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (tab.equals(o.getString("table"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogModel.printLog("YT**DownApi0", e);
        }
        return false;
    }

    // Escapes single quotes so the table name stays inside its quoted identifier
    private static String quoteName(String name) {
        // String.valueOf turns a null name into the text "null" instead of throwing.
        return String.valueOf(name).replace("'", "''");
    }

    /**
     * The first select only checks that the table can be read; if that fails, the method returns
     * before anything is deleted.
     */
    public static void insertTab(SQLiteDatabase sql, String tab, String data) {
        Cursor cr = null;
        try {
            String sel = "select * from '" + quoteName(tab) + "'";
            cr = sql.rawQuery(sel, new String[]{});
        } catch (Exception ex) {
            // table cannot be read, skip it
            LogModel.printLog("YT**DownApi0", ex);
            return;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        // The delete runs before and outside the insert transaction.
        String del = "delete from '" + quoteName(tab) + "'";
        sql.execSQL(del);

        JSONArray jsonArray = JSON.parseArray(data);
        Cursor cr1 = null;
        List<String> list = null;
        try {
            String sel = "select * from '" + quoteName(tab) + "'";
            cr1 = sql.rawQuery(sel, new String[]{});
            list = new ArrayList<>();
            int cl_cout = cr1.getColumnCount();
            // Starts at column 1, so the first column gets no value from the data and is left to
            // SQLite. Example: with columns (id, name, value) and the row
            // {"name":"a","value":"1","extra":"z"}, the insert is name=a, value=1, and "extra" is
            // ignored.
            for (int i = 1; i < cl_cout; i++) {
                list.add(cr1.getColumnName(i));
            }
        } finally {
            if (cr1 != null) {
                cr1.close();
            }
        }
        sql.beginTransaction();
        try {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ContentValues cv = new ContentValues();
                for (int j = 0; j < list.size(); j++) {
                    // A key missing from the row object gives null for that column.
                    String cl_data = jsonObject.getString(list.get(j));
                    cv.put(list.get(j), cl_data);
                }
                // SQLiteDatabase.insert reports a constraint failure by returning -1 rather than
                // throwing, so such a row is skipped and the transaction is still committed.
                sql.insert(tab, null, cv);
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
    }
}
