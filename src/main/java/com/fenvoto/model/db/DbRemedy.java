/*
 * Looks up rows in the remedy tables of DnHelper's database by mark, and also by mfg in the first
 * method, and passes the mfg column values to a caller-supplied CallBack. Each method first
 * reports the row count through onInfo with flag 10, then calls onResult once: true with a list
 * when rows exist, false with null when there are none. Both callbacks run synchronously on the
 * calling thread while the shared connection is still open. The finally block closes the cursor
 * and calls closeLink even when a callback throws.
 */
package com.fenvoto.model.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DbRemedy {


    /**
     * Uses the remedy_mfg_dn1 table. Because mfg is part of the filter, every list element equals
     * the mfg argument, one per matching row; two matches give [mfg, mfg]. Both arguments are
     * bound as parameters.
     */
    public static void checkMfg1(Context mContext, String mfg, String mark, CallBack callBack) {
        Cursor cr = null;
        try {
            SQLiteDatabase sql = DnHelper.getDBHelper(mContext).openLink();
            String sel = "select * from remedy_mfg_dn1 where mfg=? and mark=?";
            cr = sql.rawQuery(sel, new String[]{mfg, mark});
            callBack.onInfo(10, "count," + cr.getCount());
            if (cr.getCount() > 0) {
                int index_mfg = cr.getColumnIndex("mfg");
                List<String> list = new ArrayList<>();
                while (cr.moveToNext()) {
                    list.add(cr.getString(index_mfg));
                }
                callBack.onResult(true, list);
            } else {
                callBack.onResult(false, null);
            }
        } finally {
            if (cr != null)
                cr.close();
            DnHelper.getDBHelper(mContext).closeLink();
        }
    }

    public static void checkMark(Context mContext, String mark, CallBack callBack) {
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = DnHelper.getDBHelper(mContext).openLink();
            String sel = "select * from remedy_mfg_dn where mark=?";
            cursor = sql.rawQuery(sel, new String[]{mark});
            callBack.onInfo(10, "count," + cursor.getCount());
            if (cursor.getCount() > 0) {
                int index_mfg = cursor.getColumnIndex("mfg");
                List<String> list = new ArrayList<>();
                // A fixed prompt string goes first, so the list has count + 1 entries. With 3
                // matching rows the list holds 4 items, with the prompt at index 0.
                list.add("请选择作番");
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(index_mfg));
                }
                callBack.onResult(true, list);
            } else {
                callBack.onResult(false, null);
            }
        } finally {
            if (cursor != null)
                cursor.close();
            DnHelper.getDBHelper(mContext).closeLink();
        }
    }


    public interface CallBack {
        /**
         * The list is a raw type. When result is true it holds Strings; when result is false it is
         * null.
         */
        void onResult(boolean result, List list);

        void onInfo(int flag, String value);
    }


}
