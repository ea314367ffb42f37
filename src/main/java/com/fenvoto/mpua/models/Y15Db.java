/*
 * Looks up spec code 189 for a manufacturing number in the DESSPEC table through DnHelper2 and
 * returns its value.
 */
package com.fenvoto.mpua.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvoto.model.db.DnHelper2;

import zaltafen.yt.util.LogModel;

public class Y15Db {
    private static final String TAG = "YT**Y15Db";
    /**
     * Returns SPEC_VALUE from the first matching row, or "" when no row matches; a query error
     * reaches the caller after finally has closed the cursor and the link.
     */
    public static String get189(Context ctx, String tmp_mfg_no){
        SQLiteDatabase dn_db;

        Cursor CursorDesSpec = null;
        String str189 = "";
        try {
            dn_db = DnHelper2.getDBHelper(ctx).openLink();
            String sql = "select *from DESSPEC where MFG_NO=? and SPEC_CODE=?";
            String tmpArgs[] = new String[] {tmp_mfg_no, "189"};
            CursorDesSpec = dn_db.rawQuery(sql, tmpArgs);
            if (CursorDesSpec.getCount() != 0) {
                int colIndex = CursorDesSpec.getColumnIndex("SPEC_VALUE");
                if(CursorDesSpec.moveToFirst()) {   //先移到第一筆
                    str189 = CursorDesSpec.getString(colIndex);
                }
            }
        } finally {
            if (CursorDesSpec != null) {
                CursorDesSpec.close();
            }
            DnHelper2.getDBHelper(ctx).closeLink();
        }
        LogModel.i(TAG, tmp_mfg_no+","+str189);
        return str189;
    }
}
