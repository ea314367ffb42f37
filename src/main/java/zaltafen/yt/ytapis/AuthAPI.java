/*
 * Reads a fixed set of code values from a connected unit through one of two reader paths, stores
 * each set per mfg in the read_code_data table, and uploads pending rows to a server. Each row
 * carries a flag. getY15Code and getEntCode write "00" when a row is new or any stored value has
 * changed. uploadAuthKey sends every "00" row that has all five fields, then sets the sent rows to
 * "01" once the server answers with status 0. A read must therefore be stored before it can be
 * uploaded.
 */
package zaltafen.yt.ytapis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.authkey.KeyHttp;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.EntRW;

public class AuthAPI {
    private static final String TAG = "YT**AuthAPI";

    /**
     * Sends the pending rows in one POST and marks them as sent. The database belongs to the
     * caller and stays open; only the cursor is closed here. The method returns quietly when there
     * are no "00" rows or the response body is empty, and every flag is left as it was.
     */
    public static void uploadAuthKey(Context context, SQLiteDatabase sql) throws Exception {
        Cursor cr = null;
        List<String> mfgList = new ArrayList<>();
        try {
            String cr1_sql = "select * from read_code_data where flag =?";
            cr = sql.rawQuery(cr1_sql, new String[]{"00"});
            int mfg_position = cr.getColumnIndex("mfg");
            int cmcrc_position = cr.getColumnIndex("cmcrc");
            int cmsort_position = cr.getColumnIndex("cmsort");
            int cmver_position = cr.getColumnIndex("cmver");
            int authcrc_position = cr.getColumnIndex("authcrc");
            int mpuver_position = cr.getColumnIndex("mpuver");
            LogModel.i(TAG, "count:" + cr.getCount());
            if (cr.getCount() == 0) {
                return;
            }
            JSONArray array = new JSONArray();
            while (cr.moveToNext()) {
                String cmcrc = cr.getString(cmcrc_position);
                String cmsort = cr.getString(cmsort_position);
                String cmver = cr.getString(cmver_position);
                String authcrc = cr.getString(authcrc_position);
                String mpuver = cr.getString(mpuver_position);
                // A row missing any of the five values is neither sent nor added to mfgList, so it
                // keeps flag "00" and is tried again on the next call. If every row is skipped,
                // the request still goes out with an empty data array.
                if (TextUtils.isEmpty(cmcrc) || TextUtils.isEmpty(cmsort) || TextUtils.isEmpty(cmver) ||
                        TextUtils.isEmpty(authcrc) || TextUtils.isEmpty(mpuver)) {
                    continue;
                }
                Map<String, Object> temp = new HashMap<>();
                // mfgList is filled in step with the array and only for rows that are sent, so the
                // later update touches exactly the uploaded mfg values.
                String mfg = cr.getString(mfg_position);
                temp.put("mfg_no", mfg);
                mfgList.add(mfg);
                temp.put("in_cmcrc", cmcrc);
                temp.put("in_cmsort", cmsort);
                temp.put("cmver", cmver);
                temp.put("authcrc", authcrc);
                temp.put("mpuver", mpuver);
                // A new SharedUser is made for each row, and every row carries the same user
                // value.
                temp.put("get_empl", new SharedUser(context).getUser());
                temp.put("param_form_id", "mobile_upload");
                array.add(temp);
            }
            Map<String, Object> paramsPost = new HashMap<>();
            // The body has the shape {"data":[{mfg_no, in_cmcrc, in_cmsort, cmver, authcrc,
            // mpuver, get_empl, param_form_id}, ...]}.
            paramsPost.put("data", array);
            String strParamsPost = JSON.toJSONString(paramsPost);
            LogModel.i(TAG, "post," + strParamsPost);
            String get = KeyHttp.backParams(context, strParamsPost);
            LogModel.i(TAG, "get," + get);
            if (TextUtils.isEmpty(get)) {
                return;
            }
            JSONObject jsonObject = JSON.parseObject(get);
            int status = jsonObject.getInteger("status");
            String message = jsonObject.getString("message");
            LogModel.d(TAG, status + "--" + message);
            // Only status 0 counts as accepted. Any other status leaves the rows at "00", so they
            // are sent again later.
            if (status == 0) {
                // The updates share one transaction. If any execSQL throws,
                // setTransactionSuccessful is skipped and endTransaction rolls all of them back,
                // so the rows are never partly marked.
                sql.beginTransaction();
                try {
                    for (int i = 0; i < mfgList.size(); i++) {
                        String up_code_update = "update read_code_data set flag =? where mfg =?";
                        sql.execSQL(up_code_update, new String[]{"01", mfgList.get(i)});
                    }
                    sql.setTransactionSuccessful();
                } finally {
                    sql.endTransaction();
                }
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
    }

    /**
     * Reads the values through Y15RW and Y15Model, stores them for mfg, and returns cmcrc, cmsort,
     * cmver, authcrc and mpuver. cmlock is stored but not returned. A substring on a read result
     * that is too short throws before the database is touched.
     */
    @SuppressLint("Range")
    public static Map<String, Object> getY15Code(Context c, String mfg) throws Exception {
        /*
        Map -- cmcrc,cmsort,cmver,authcrc,mpuver
         */
        Map<String, Object> map1 = new HashMap<>();
        // cmcrc,cmsort,cmver,authcrc,mpuver
        // 407B07
        String cm05_str = Y15RW.readAddr(4225799L, 9);
        // Each value is a fixed character slice of the read result: [20,24) gives four characters
        // for cmcrc, [8,10) two for cmsort and [6,8) two for cmver. The string must therefore be
        // at least 24 characters long.
        String cm05_cmcrc = cm05_str.substring(20, 24);
        String cm05_cmsort = cm05_str.substring(8, 10);
        String cm05_cmver = cm05_str.substring(6, 8);
        // 407A60
        String cm_auth_pgm_crc_str = Y15RW.readAddr(4225632L, 2);
        // The slice [6,10) takes four characters, so this result must be at least 10 characters
        // long.
        String cm05_authcrc = cm_auth_pgm_crc_str.substring(6, 10);
        // mpuver  name
        String mpuver = null;
        String mpuver_json = Y15Model.getU8(false).getString("name");
        // The name is cut to its first 14 characters, which is the length of the version string it
        // is compared with below. A name of 14 characters or fewer is kept whole.
        if (mpuver_json != null && mpuver_json.length() > 14) {
            mpuver = mpuver_json.substring(0, 14);
        } else {
            mpuver = mpuver_json;
        }
        // cmlock
        boolean is_v1 = "MPASF3R00.00.0".compareToIgnoreCase(mpuver) <= 0;
        String cmlock = null;
        if (is_v1) {
            String temp = Y15RW.readAddr(4225868L, 3);
            // Characters 6 and 7 are parsed as one base-16 value from 0 to 255, so "0A" gives 10.
            // cmlock becomes "81" when isBitV1 reports bit 1 of that value, and "80" otherwise.
            int temp2 = Integer.valueOf(temp.substring(6, 8), 16);
            if (Y15Model.isBitV1(temp2, 1)) {
                cmlock = "81";
            } else {
                cmlock = "80";
            }
        } else {
            // This branch reads a different address and length but decodes the byte the same way.
            String temp = Y15RW.readAddr(4225880L, 1);
            int temp2 = Integer.valueOf(temp.substring(6, 8), 16);
            if (Y15Model.isBitV1(temp2, 1)) {
                cmlock = "81";
            } else {
                cmlock = "80";
            }
        }
        LogModel.i(TAG, "cmlock," + cmlock);
        ///////////////// save to yt_database /////////////////
        SQLiteDatabase sql = YTDBHelper.getDBHelper(c).openLink();
        Cursor cursor = null;
        try {
            String sql1 = "select * from read_code_data where mfg =? ";
            cursor = sql.rawQuery(sql1, new String[]{mfg});
            LogModel.i(TAG, "cr1:" + cursor.getCount());
            // Only the first row for mfg is examined. A new row starts at flag "00", so the next
            // upload picks it up.
            if (cursor.getCount() == 0) {
                // 1. not exist, insert data
                String insert1 = "insert into read_code_data (mfg,cmcrc,cmsort,cmver,authcrc,mpuver,cmlock,flag) values (?,?,?,?,?,?,?,?)";
                sql.execSQL(insert1, new String[]{mfg, cm05_cmcrc, cm05_cmsort, cm05_cmver, cm05_authcrc, mpuver, cmlock, "00"});
            } else {
                // 2.1 exist, judge same | different
                if (cursor.moveToFirst()) {
                    String exist_cmcrc = cursor.getString(cursor.getColumnIndex("cmcrc"));
                    String exist_cmsort = cursor.getString(cursor.getColumnIndex("cmsort"));
                    String exist_cmver = cursor.getString(cursor.getColumnIndex("cmver"));
                    String exist_authcrc = cursor.getString(cursor.getColumnIndex("authcrc"));
                    String exist_mpuver = cursor.getString(cursor.getColumnIndex("mpuver"));
                    String exist_cmlock = cursor.getString(cursor.getColumnIndex("cmlock"));
                    // 2.2 -- exist, and have same data
                    if (exist_cmcrc.equals(cm05_cmcrc) && exist_cmsort.equals(cm05_cmsort) && exist_cmver.equals(cm05_cmver) &&
                            exist_authcrc.equals(cm05_authcrc) && exist_mpuver.equals(mpuver) && exist_cmlock.equals(cmlock)) {
                        // do nothing
                    } else {
                        // 2.3 -- exist, but have different data
                        String up_code_update = "update read_code_data set cmcrc =?, cmsort =?, cmver =?, authcrc =?, mpuver =? ,cmlock =? ,flag =? where mfg =?";
                        // Any difference in the six values, cmlock included, rewrites all of them
                        // and resets flag to "00". A changed row is therefore uploaded again even
                        // if it was already sent, while an unchanged row keeps its flag.
                        sql.execSQL(up_code_update,
                                new String[]{cm05_cmcrc, cm05_cmsort, cm05_cmver, cm05_authcrc, mpuver, cmlock, "00", mfg});
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            YTDBHelper.getDBHelper(c).closeLink();
        }
        ////////////////////////////////////////////////////////
        // add map, return map1
        map1.put("cmcrc", cm05_cmcrc);
        map1.put("cmsort", cm05_cmsort);
        map1.put("cmver", cm05_cmver);
        map1.put("authcrc", cm05_authcrc);
        map1.put("mpuver", mpuver);
        return map1;
    }

    /**
     * This follows the same store-and-return flow as getY15Code, but the values come from EntRW
     * and EntModel. cmlock is always "80", so a row stored by this method never differs on cmlock.
     */
    @SuppressLint("Range")
    public static Map<String, Object> getEntCode(Context c, String mfg) throws Exception {
        /*
         * Map -- cmcrc,cmsort,cmver,authcrc,mpuver
         */
        Map<String, Object> map1 = new HashMap<>();

        // cmcrc,cmsort,cmver,authcrc,mpuver
        String sn_cmcrc = EntRW.read("2707", 2, 100);
        String sn_cmver = EntRW.read("2714", 2, 80);
        // The second read is split in order: characters 0–1 become cmver and 2–3 become cmsort.
        // For example, "0A03" gives cmver "0A" and cmsort "03".
        String cmsort = sn_cmver.substring(2, 4);
        String cmver = sn_cmver.substring(0, 2);
        String authcrc = EntRW.read("E195", 2, 150);
        // mpuver
        String mpuver = EntModel.getU31();
        // cmlock
        String cmlock = "80";

        ///////////////// save to yt_database /////////////////
        SQLiteDatabase sql = YTDBHelper.getDBHelper(c).openLink();
        Cursor cursor = null;
        try {
            String sql1 = "select * from read_code_data where mfg =? ";
            cursor = sql.rawQuery(sql1, new String[]{mfg});
            if (cursor.getCount() == 0) {
                // 1. not exist, insert data
                String insert1 = "insert into read_code_data (mfg,cmcrc,cmsort,cmver,authcrc,mpuver,cmlock,flag) values (?,?,?,?,?,?,?,?)";
                sql.execSQL(insert1, new String[]{mfg, sn_cmcrc, cmsort, cmver, authcrc, mpuver, cmlock, "00"});
            } else {
                // 2.1 exist, judge same | different
                if (cursor.moveToFirst()) {
                    String exist_cmcrc = cursor.getString(cursor.getColumnIndex("cmcrc"));
                    String exist_cmsort = cursor.getString(cursor.getColumnIndex("cmsort"));
                    String exist_cmver = cursor.getString(cursor.getColumnIndex("cmver"));
                    String exist_authcrc = cursor.getString(cursor.getColumnIndex("authcrc"));
                    String exist_mpuver = cursor.getString(cursor.getColumnIndex("mpuver"));
                    String exist_cmlock = cursor.getString(cursor.getColumnIndex("cmlock"));
                    // 2.2 -- exist, and have same data
                    if (exist_cmcrc.equals(sn_cmcrc) && exist_cmsort.equals(cmsort) && exist_cmver.equals(cmver) &&
                            exist_authcrc.equals(authcrc) && exist_mpuver.equals(mpuver) && exist_cmlock.equals(cmlock)) {
                        // do nothing
                    } else {
                        // 2.3 -- exist, but have different data
                        String up_code_update = "update read_code_data set cmcrc =?, cmsort =?, cmver =?, authcrc =?, mpuver =? ,cmlock =? ,flag =? where mfg =?";
                        // As in getY15Code, a change resets flag to "00" so that the row is
                        // uploaded again.
                        sql.execSQL(up_code_update,
                                new String[]{sn_cmcrc, cmsort, cmver, authcrc, mpuver, cmlock, "00", mfg});
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            YTDBHelper.getDBHelper(c).closeLink();
        }
        ////////////////////////////////////////////////////////
        // add map, return map1
        map1.put("cmcrc", sn_cmcrc);
        map1.put("cmsort", cmsort);
        map1.put("cmver", cmver);
        map1.put("authcrc", authcrc);
        map1.put("mpuver", mpuver);
        return map1;
    }
}
