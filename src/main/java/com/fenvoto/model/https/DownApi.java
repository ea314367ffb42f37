/*
 * Brings local SQLite tables up to date from the server's download endpoint. For a tag, down picks
 * a list of table names, and getMap reads each table's stored md5 from tab_record, adding a row
 * for any name not yet recorded. getData then posts that list encrypted with a key taken from the
 * token JSON, checks the reply's code, decrypts its data and hands it to DownApi1, DownApi2 or
 * DownApi3. The single-map getData instead stores the reply through insertData here, which writes
 * each table's md5 back into tab_record and replaces the table's rows via insertTab.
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
import zaltafen.yt.ytapp.YTInstance;
import zaltafen.yt.ythttps.OkHttpModel;

public class DownApi {

    /**
     * Tags 1 to 7 map to fixed table lists; any other tag falls through to the empty list, so down
     * then posts an empty data array.
     */
    private static List getTabList(int tag) {
        List list = new ArrayList();
        switch (tag) {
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
     * Builds one {table, md5} map per tab_record row of each name. For ["A","B"], where only A has
     * a row with md5 "x", the result is [{table:A, md5:x}, {table:B, md5:""}] and a row for B is
     * inserted. Duplicate rows for one name give duplicate maps. On any exception it logs and
     * returns the maps built so far, and the link is closed in finally either way.
     */
    public static List getMap(Context context, List list) {
        List lists = new ArrayList();
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = DnHelper2.getDBHelper(context).openLink();
            for (int i = 0; i < list.size(); i++) {
                String tab = (String) list.get(i);
                StringBuilder selBuilder = new StringBuilder();
                selBuilder.append("select * from tab_record where tab=?");
                // Closes the previous name's cursor before reusing the variable; the last one is
                // closed in finally.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = sql.rawQuery(selBuilder.toString(), new String[]{tab});
                if (cursor.getCount() > 0) {
                    int columnIndex = cursor.getColumnIndex("md5");
                    while (cursor.moveToNext()) {
                        StringBuilder tableBuilder = new StringBuilder();
                        tableBuilder.append("");
                        tableBuilder.append(tab);
                        HashMap hashMap = new HashMap();
                        hashMap.put("table", tableBuilder.toString());
                        StringBuilder md5Builder = new StringBuilder();
                        md5Builder.append("");
                        // A null md5, as left by the insert in the else branch, is appended as the
                        // text "null" rather than "".
                        md5Builder.append(cursor.getString(columnIndex));
                        hashMap.put("md5", md5Builder.toString());
                        lists.add(hashMap);
                    }
                } else {
                    // first download of this table: register it with an empty md5
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("tab", tab);
                    sql.insert("tab_record", null, contentValues);
                    HashMap emptyMap = new HashMap<>();
                    StringBuilder emptyTableBuilder = new StringBuilder();
                    emptyTableBuilder.append("");
                    emptyTableBuilder.append(tab);
                    emptyMap.put("table", emptyTableBuilder.toString());
                    emptyMap.put("md5", "");
                    lists.add(emptyMap);
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**DownApi", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper2.getDBHelper(context).closeLink();
        }
        return lists;
    }

    /**
     * In sub mode each table is requested on its own with a one-entry array, one after another; an
     * exception from any request ends the loop and skips the remaining tables. Otherwise all
     * tables go in a single request.
     */
    public static void down(Context context, String get, int tag, OnCallBack callBack) throws Exception {
        List tabList = getTabList(tag);
        if (YTInstance.getInstance().isSub()) {
            for (int index = 0; index < tabList.size(); index++) {
                List listOnly = new ArrayList();
                listOnly.add(tabList.get(index));
                JSONArray parseArray = JSON.parseArray(JSON.toJSONString(getMap(context, listOnly)));
                getData(context, get, tag, parseArray, callBack);
            }
            return;
        }
        JSONArray allArray = JSON.parseArray(JSON.toJSONString(getMap(context, tabList)));
        getData(context, get, tag, allArray, callBack);
    }

    /**
     * The get argument is JSON holding a token and an encrypted key, and the key comes back from
     * NativeHandler.DecryptServerData. The payload {empl, data} is AES-encrypted with that key and
     * YTConstants.IV, wrapped as {data: cipher} and posted synchronously with the token. A JSON
     * reply with a nonzero code throws its message. A reply that is not JSON throws with the
     * net_data_error text followed by the raw response.
     */
    public static void getData(Context context, String get, int tag, JSONArray array, OnCallBack callBack) throws Exception {
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        String key = NativeHandler.DecryptServerData(context, jsonObject.getString("key"));
        HashMap hashMap = new HashMap();
        hashMap.put("empl", new SharedUser(context).getUser());
        hashMap.put("data", array);
        String encrypt = AESModel.encrypt(JSON.toJSONString(hashMap), key, YTConstants.IV);
        hashMap = new HashMap();
        hashMap.put("data", "" + encrypt);
        String response = OkHttpModel.init().postSync(HttpSettings.YT_DOWNLOAD, JSON.toJSONString(hashMap), token);
        if (HttpModel.isJson(response)) {
            JSONObject object = JSON.parseObject(response);
            int code = object.getInteger("code");
            String message = object.getString("message");
            if (code != 0) {
                LogModel.i("YT**DownApi", "message:" + message);
                throw new Exception(message);
            }
            String decrypt = AESModel.decrypt(object.getString("data"), key, YTConstants.IV);
            // Local tasks are cleared only when the reply carries COMMONMISSION, whose rows then
            // replace the stored ones; a failed request or a reply without it keeps them.
            if (hasTable(decrypt, "COMMONMISSION")) {
                TaskModel.deleteTask(context);
            }
            // Tag 1 goes to DownApi1, tag 2 to DownApi2, and every other tag, 3 to 7 included, to
            // DownApi3. Exceptions from the insert are logged and swallowed, so the caller only
            // sees request and reply errors.
            switch (tag) {
                case 1:
                    try {
                        DownApi1.insertData(context, decrypt, callBack);
                        return;
                    } catch (Exception e) {
                        LogModel.printEx("YT**DownApi", e);
                        return;
                    }
                case 2:
                    try {
                        DownApi2.insertData(context, decrypt, callBack);
                        return;
                    } catch (Exception e) {
                        LogModel.printEx("YT**DownApi", e);
                        return;
                    }
                default:
                    try {
                        DownApi3.insertData(context, decrypt, callBack);
                        return;
                    } catch (Exception e) {
                        LogModel.printEx("YT**DownApi", e);
                        return;
                    }
            }
        }
        throw new Exception(context.getString(R.string.net_data_error) + response);
    }

    // True when the reply carries tab
    private static boolean hasTable(String reply, String tab) {
        // The reply is expected to be a JSON array of objects with a "table" field. A null array
        // ends the loop at once. A parse failure or a non-object element is logged and gives
        // false.
        try {
            JSONArray arr = JSON.parseArray(reply);
            for (int i = 0; arr != null && i < arr.size(); i++) {
                if (tab.equals(arr.getJSONObject(i).getString("table"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**DownApi", e);
        }
        return false;
    }

    /**
     * Unlike the overload above, this one fetches the token itself through HttpApi.getToken and
     * sends only the given map as a one-element data array. It logs both the plaintext request and
     * the decrypted reply. The reply is stored with insertData in this class, with no
     * COMMONMISSION handling.
     */
    public static void getData(Context context, HashMap dateMap) throws Exception {
        String get = HttpApi.getToken(context);
        JSONObject jsonObject = JSON.parseObject(get);
        String token = jsonObject.getString("token");
        String key = NativeHandler.DecryptServerData(context, jsonObject.getString("key"));
        List mapList = new ArrayList();
        mapList.add(dateMap);
        JSONArray parseArray = JSON.parseArray(JSON.toJSONString(mapList));
        HashMap map = new HashMap();
        map.put("empl", new SharedUser(context).getUser());
        map.put("data", parseArray);
        String json = JSON.toJSONString(map);
        LogModel.i("YT**DownApi", "json:" + json);
        String encrypt = AESModel.encrypt(json, key, YTConstants.IV);
        map = new HashMap();
        map.put("data", "" + encrypt);
        String response = OkHttpModel.init().postSync(HttpSettings.YT_DOWNLOAD, JSON.toJSONString(map), token);
        if (HttpModel.isJson(response)) {
            JSONObject object = JSON.parseObject(response);
            int code = object.getInteger("code");
            String message = object.getString("message");
            if (code != 0) {
                LogModel.i("YT**DownApi", "message:" + message);
                throw new Exception(message);
            }
            String decryptData = AESModel.decrypt(object.getString("data"), key, YTConstants.IV);
            LogModel.i("YT**DownApi", "decryptData:" + decryptData);
            insertData(context, decryptData);
            return;
        }
        throw new Exception(context.getString(R.string.net_data_error) + response);
    }

    /**
     * Each element is expected as {table, md5, data}, where data is itself a JSON array string.
     * The md5 update only changes an existing tab_record row, which getMap creates before the
     * request. An empty data array still clears the table in insertTab. Tables are handled one at
     * a time, so an exception on a later element leaves the earlier ones already written.
     */
    public static void insertData(Context context, String getData) {
        JSONArray parseArray = JSON.parseArray(getData);
        SQLiteDatabase sql = DnHelper2.getDBHelper(context).openLink();
        try {
            for (int i = 0; i < parseArray.size(); i++) {
                JSONObject tableObject = parseArray.getJSONObject(i);
                String table = tableObject.getString("table");
                sql.execSQL("update tab_record set md5=? where tab=?", new String[]{tableObject.getString("md5"), table});
                String tableData = tableObject.getString("data");
                JSONArray dataArray = JSON.parseArray(tableData);
                if (dataArray.isEmpty()) {
                    LogModel.i("YT**DownApi", table + "," + dataArray.size());
                } else {
                    LogModel.i("YT**DownApi", table + "," + dataArray.get(0).toString());
                }
                insertTab(sql, table, tableData);
            }
        } finally {
            DnHelper2.getDBHelper(context).closeLink();
        }
    }

    /**
     * The table name is wrapped in single quotes with any embedded quote doubled, so O'x becomes
     * 'O''x'. If the first select fails, the method logs and returns before anything is deleted.
     * Otherwise every row is deleted, the column names are read, and each JSON row is inserted
     * inside one transaction. The delete runs before that transaction begins.
     */
    public static void insertTab(SQLiteDatabase sql, String table, String data) {
        String quotedTable = table.replace("'", "''");
        Cursor cr;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("select * from '");
            stringBuilder.append(quotedTable);
            stringBuilder.append("'");
            cr = sql.rawQuery(stringBuilder.toString(), new String[0]);
        } catch (Exception e) {
            // table does not exist locally
            LogModel.printEx("YT**DownApi", e);
            return;
        }
        // The cursor is closed straight away, because this query serves only to check that the
        // table exists.
        if (cr != null) {
            cr.close();
        }
        StringBuilder delBuilder = new StringBuilder();
        delBuilder.append("delete from '");
        delBuilder.append(quotedTable);
        delBuilder.append("'");
        sql.execSQL(delBuilder.toString());
        JSONArray parseArray = JSON.parseArray(data);
        Cursor cursor = null;
        List columnNames = new ArrayList();
        try {
            StringBuilder selBuilder = new StringBuilder();
            selBuilder.append("select * from '");
            selBuilder.append(quotedTable);
            selBuilder.append("'");
            cursor = sql.rawQuery(selBuilder.toString(), new String[0]);
            // Reads the column names from the cursor's metadata, so this works even though the
            // table has just been emptied.
            int columnCount = cursor.getColumnCount();
            // the first column is skipped
            for (int c = 1; c < columnCount; c++) {
                columnNames.add(cursor.getColumnName(c));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        sql.beginTransaction();
        try {
            for (int m = 0; m < parseArray.size(); m++) {
                JSONObject row = parseArray.getJSONObject(m);
                ContentValues contentValues = new ContentValues();
                for (int n = 0; n < columnNames.size(); n++) {
                    // Values are looked up by column name and stored as strings, and a key missing
                    // from the row is stored as null. With columns [name, qty] and row
                    // {"name":"a","qty":3}, the insert gets name="a" and qty="3".
                    contentValues.put((String) columnNames.get(n), row.getString((String) columnNames.get(n)));
                }
                sql.insert(table, null, contentValues);
            }
            // Commits all rows of this table together; any exception before this line leaves
            // endTransaction to roll the inserts back.
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
    }

    /**
     * Passed unchanged to the DownApi1, DownApi2 and DownApi3 insertData methods; nothing in this
     * class calls it.
     */
    public interface OnCallBack {
        void onInfo(String info);
    }
}
