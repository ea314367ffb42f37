/*
 * Replaces the rows of local SQLite tables with rows sent by the server. insertData parses a JSON
 * array in which each entry has a table name, an md5 and a data array. For each entry it reports
 * progress, stores the md5 in tab_record and passes the data to insertTab. insertTab empties the
 * table and re-inserts the rows by column name inside one transaction. The getTabList methods
 * return fixed groups of table names that callers use to choose which tables to request.
 */
package com.fenvoto.model.https;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.db.DnHelper2;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.util.LogModel;

public class DownApi3 {

    /**
     * Builds a new mutable list on every call, so a caller may change it without affecting later
     * calls.
     */
    public static List getTabList() {
        List<String> tabList = new ArrayList<>();
        tabList.add("MOB");
        tabList.add("USERPERMISSION");
        tabList.add("MFGSPEC");
        tabList.add("UNFAULTPOWER");//停电故障码
        tabList.add("IOTMFG");
        return tabList;
    }


    public static List getTabList4() {
        List<String> tabList = new ArrayList<>();
        tabList.add("XDRMOD");
        return tabList;
    }

    public static List getTabList5() {
        List<String> tabList = new ArrayList<>();
        tabList.add("COMPENSATION");//半自动电梯补偿
        tabList.add("COMPENSATIONRESET");//半自动电梯补偿复位
        tabList.add("DESSPEC");//半自动电梯对象规格下载
        tabList.add("IMPO");//安全回路
        return tabList;
    }

    public static List getTabList6() {
        List<String> tabList = new ArrayList<>();
        tabList.add("COMMONMISSION");//通用任务
        return tabList;
    }

    public static List getTabList7() {
        List<String> tabList = new ArrayList<>();
        tabList.add("GROUPTAG");
        tabList.add("LOSEMFG");
        return tabList;
    }


    /**
     * insertData without a listener: the per-table progress is only logged (DownApi0's path).
     */
    public static void insertData(Context context, String getData) {
        // Progress strings in the form "r,<table>" are written to the log under this tag instead
        // of going to a listener.
        insertData(context, getData, info -> LogModel.i("YT**DownApi3", info));
    }

    /**
     * The link is opened once for the whole array, and the finally block releases it even when a
     * later table throws.
     */
    public static void insertData(Context context, String getData, DownApi.OnCallBack onCallBack) {
        JSONArray jsonArray = JSON.parseArray(getData);
        SQLiteDatabase db = DnHelper2.getDBHelper(context).openLink();
        try {
            for (int n = 0; n < jsonArray.size(); n++) {
                JSONObject jsonObject = jsonArray.getJSONObject(n);
                String tab = jsonObject.getString("table");
                // Progress is reported before the table is touched, for example "r,MOB".
                onCallBack.onInfo("r," + tab);
                String md5 = jsonObject.getString("md5");
                // An UPDATE changes only an existing tab_record row for this table; if no row
                // matches, none is added.
                db.execSQL("update tab_record set md5=? where tab=?", new String[]{md5, tab});

                String data = jsonObject.getString("data");
                JSONArray jsonData = JSON.parseArray(data);
                // an empty data set still clears the table in insertTab
                jsonData.isEmpty();
                insertTab(db, tab, data);
            }
        } finally {
            DnHelper2.getDBHelper(context).closeLink();
        }
    }

    public static void insertTab(SQLiteDatabase db, String tab, String data) {
        Cursor cursor_chk = null;
        try {
            // This is a probe query: if the table does not exist, rawQuery throws, the error is
            // logged and the method returns, so an unknown table is neither cleared nor filled.
            String sql_chk = "select * from " + quoteName(tab);
            cursor_chk = db.rawQuery(sql_chk, new String[]{});
        } catch (Exception ex) {
            LogModel.printEx("YT**DownApi3", ex);
            return;
        } finally {
            if (cursor_chk != null) {
                cursor_chk.close();
            }
        }
        // All old rows are removed here, outside the insert transaction below.
        String sql = "delete from " + quoteName(tab);
        db.execSQL(sql);
        JSONArray jsonData = JSON.parseArray(data);
        Cursor cursor = null;
        List<String> columns;
        try {
            sql = "select * from " + quoteName(tab);
            // The column names are read from the now-empty table. The loop starts at index 1, so
            // the first column is never filled from JSON; for example, columns _id,a,b yield
            // [a,b].
            cursor = db.rawQuery(sql, new String[]{});
            columns = new ArrayList<>();
            int i = cursor.getColumnCount();
            for (int n = 1; n < i; n++) {
                columns.add(cursor.getColumnName(n));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // One transaction covers all rows; if an insert throws, endTransaction runs without
        // setTransactionSuccessful and every row of this table is rolled back.
        db.beginTransaction();
        try {
            for (int n = 0; n < jsonData.size(); n++) {
                JSONObject json = jsonData.getJSONObject(n);
                if ("".equals(tab)) {
                    LogModel.i("YT**DownApi3", tab + "," + jsonData.get(n).toString());
                }
                ContentValues values = new ContentValues();
                for (int i = 0; i < columns.size(); i++) {
                    String column = columns.get(i);
                    // Values are looked up by column name; a key missing from the JSON row gives
                    // null, so that column is stored as NULL.
                    values.put(column, json.getString(columns.get(i)));
                }
                // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing,
                // so such a row does not abort the transaction.
                db.insert(tab, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Wraps the name in single quotes and doubles any inner quote so it stays one SQL name; for
     * example, o'k becomes 'o''k'.
     */
    private static String quoteName(String name) {
        return "'" + name.replace("'", "''") + "'";
    }
}
