/*
 * Reads device memory through Y15RW and stores survey snapshots in a local SQLite database. Each
 * survey method first collects address and length rows from survey_para through MyDBHelper and
 * closes that link. It then reads each address and inserts the results into surveypara through
 * MTDBHelper inside one transaction. surveyY15 reads raw bytes with readData and stores one row
 * per byte, while surveyInv stores one row per address from InvModel.readModel. Errors in either
 * phase are logged, not thrown.
 */
package com.fenvoto.mpua.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;

public class Y15DataModel {
    private static final String TAG = "YT**Y15DataModel";

    /**
     * Returns the bytes from addr, a hex string, as two hex characters per byte, reading 100 bytes
     * at a time: length 250 reads addr and addr+100, then the last 50 bytes at addr+200. A length
     * of 0 returns an empty string.
     */
    public static String readData(String addr, int length) throws Exception {
        // 每次最多讀100個位元組
        int datanum = 100;
        int Top = length % datanum;
        int Txt01 = length / datanum;
        StringBuilder sb = new StringBuilder();

        String tmp = "";
        if(Txt01 > 0) {
            for(int loopcnt = 0; loopcnt < Txt01; loopcnt++) {
                long Addr = Long.parseLong(addr,16) + datanum * loopcnt;
                tmp = Y15RW.readAddr(Addr, datanum);
                //略過前6個字元
                tmp = tmp.substring(6,6 + datanum * 2);
                sb.append(tmp);
                // A one-byte read at 0x407A63 follows each full chunk; its reply is not added to
                // the result.
                tmp = Y15RW.readAddr(0x407A63, 1);
            }
        }
        if (Top > 0) {
            // The remainder starts at addr + length - Top, right after the last full chunk.
            long Addr = Long.parseLong(addr, 16) + length - Top;
            tmp = Y15RW.readAddr(Addr, Top);
            tmp = tmp.substring(6, 6 + Top * 2);
            sb.append(tmp);
        }
        return sb.toString();

    }

    /**
     * If the query phase throws, the error is logged and the rows collected so far are still
     * written. A failure in the write phase skips setTransactionSuccessful, so endTransaction
     * rolls back every row inserted in this call.
     */
    public static void surveyY15(Context context, String tmp_mfg_no) {
        try {
            Cursor cr = null;

            List<Map<String, String>> paraList = new ArrayList<Map<String, String>>();
            MyDBHelper dn_sql = MyDBHelper.getDBHelper(MyApplication.getContext());
            SQLiteDatabase db = dn_sql.openLink();
            try {
                String sql = "select * from survey_para where pda_ele_type= ? and(mfg_no = ? or mfg_no = ?)";
                // Matches Y15 rows whose mfg_no equals either the fixed literal or the given
                // number, so rows under both are combined.
                String tmpArgs[] = new String[]{"Y15", "???????", tmp_mfg_no};
                cr = db.rawQuery(sql, tmpArgs);
                int addrCol = cr.getColumnIndex("address");
                int lenCol = cr.getColumnIndex("readlength");


                if (cr.getCount() != 0) {
                    while (cr.moveToNext()) {
                        Map<String, String> paraMap = new HashMap<String, String>();
                        paraMap.put("addr", cr.getString(addrCol));
                        paraMap.put("len", cr.getString(lenCol));
                        paraList.add(paraMap);
                    }
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            } finally {
                if (cr != null ) {
                    cr.close();
                }
                // The MyDBHelper link is closed before the MTDBHelper link is opened.
                MyDBHelper.getDBHelper(MyApplication.getContext()).closeLink();
            }

            SharedUser userS = new SharedUser(context);
            String user = userS.getUser();
            MTDBHelper dn_sql2 = MTDBHelper.getDBHelper(context);
            SQLiteDatabase survey_pra_db = dn_sql2.openLink();
            try {
                survey_pra_db.beginTransaction();
                for (int i = 0; i < paraList.size(); i++) {
                    Map<String, String> paraMap = paraList.get(i);
                    String startAddr = paraMap.get("addr");
                    if (TextUtils.isEmpty(startAddr)) {
                        continue;
                    }
                    String tmplen = paraMap.get("len");
                    // A row without a read length is skipped.
                    if (tmplen == null) {
                        continue;
                    }
                    // A non-numeric length throws NumberFormatException, which rolls back the
                    // whole transaction.
                    int len = Integer.parseInt(tmplen);
                    String data = readData(startAddr, len);
                    // 每個位元組各存一筆
                    for (int idx = 0; idx < len; idx++) {
                        long sAddress = Long.parseLong(startAddr, 16);
                        // Start "407A80" with length 3 gives addresses 00407A80 to 00407A82, each
                        // paired with the two hex characters at offsets 0, 2 and 4 of the data.
                        String address = String.format("%08X", sAddress + idx);
                        String data1 = data.substring(idx * 2, idx * 2 + 2);
                        android.content.ContentValues content = new android.content.ContentValues();
                        content.put("mfg_no", tmp_mfg_no);
                        content.put("address", address);
                        content.put("data1", data1);
                        // The timestamp is taken for each row, so rows from one survey can carry
                        // different times.
                        String currentTime = TimeModel.getCurrentTime(20);
                        content.put("read_data", currentTime);
                        content.put("employee_no", user);
                        survey_pra_db.insert("surveypara", null, content);

                    }
                }
                survey_pra_db.setTransactionSuccessful();
            } finally {
                survey_pra_db.endTransaction();
                MTDBHelper.getDBHelper(context).closeLink();
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * Same two phases as surveyY15, but for INV rows, and each address is stored once under its
     * text as given, with the whole InvModel.readModel result as data1.
     */
    public static void surveyInv(Context context, String tmp_mfg_no) {
        try {
            Cursor cr = null;
            List<Map<String, String>> paraList = new ArrayList<Map<String, String>>();
            MyDBHelper dn_sql = MyDBHelper.getDBHelper(MyApplication.getContext());
            SQLiteDatabase db = dn_sql.openLink();
            try {
                String sql = "select * from survey_para where pda_ele_type= ? and(mfg_no = ? or mfg_no = ?)";
                String tmpArgs[] = new String[]{"INV", "???????", tmp_mfg_no};
                cr = db.rawQuery(sql, tmpArgs);
                int addrCol = cr.getColumnIndex("address");
                int lenCol = cr.getColumnIndex("readlength");


                if (cr.getCount() != 0) {
                    while (cr.moveToNext()) {
                        Map<String, String> paraMap = new HashMap<String, String>();
                        paraMap.put("addr", cr.getString(addrCol));
                        paraMap.put("len", cr.getString(lenCol));
                        paraList.add(paraMap);
                    }
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            } finally {
                if (cr != null ) {
                    cr.close();
                }
                MyDBHelper.getDBHelper(MyApplication.getContext()).closeLink();
            }

            SharedUser userS = new SharedUser(context);
            String user = userS.getUser();
            MTDBHelper dn_sql2 = MTDBHelper.getDBHelper(context);
            SQLiteDatabase survey_pra_db = dn_sql2.openLink();
            try {
                survey_pra_db.beginTransaction();
                for (int i = 0; i < paraList.size(); i++) {
                    LogModel.i(TAG, "address:" + paraList.get(i).get("addr"));
                    Map<String, String> paraMap = paraList.get(i);
                    String startAddr = paraMap.get("addr");
                    if (TextUtils.isEmpty(startAddr)) {
                        continue;
                    }

                    // As in surveyY15, a failure here rolls back every row inserted so far in this
                    // call.
                    String data = InvModel.readModel(startAddr);

                    String data1 = data;
                    android.content.ContentValues content = new android.content.ContentValues();
                    content.put("mfg_no", tmp_mfg_no);
                    content.put("address", startAddr);
                    content.put("data1", data1);
                    String currentTime = TimeModel.getCurrentTime(20);
                    content.put("read_data", currentTime);
                    content.put("employee_no", user);
                    survey_pra_db.insert("surveypara", null, content);
                }
                survey_pra_db.setTransactionSuccessful();
            } finally {
                survey_pra_db.endTransaction();
                MTDBHelper.getDBHelper(context).closeLink();

            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }
}
