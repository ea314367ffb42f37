/*
 * Prepares and inspects the app's SQLite databases. initDB opens and then closes each database
 * helper in turn, which makes SQLiteOpenHelper run onCreate, onUpgrade or onDowngrade for every
 * schema before other code uses it. Each step has its own try/catch, so a failing database is
 * logged and the rest still initialize. The save methods only write every row of one table to the
 * log as name:value pairs. They take the connection through a helper's reference-counted openLink
 * and release it in finally with closeLink.
 */
package com.fenvoto.model.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garrilin.mnk.mnk.MnkModel;

import java.io.File;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.ytloc.GpsDbHelper;

public class DbModel {

    public static void initDB(Context mContext) {
        try {
            // Creating this external directory tree can fail without external storage permission.
            // A throw lands in the catch and also skips the MTDBHelper step below.
            File andPath = new File("/storage/emulated/0/andPath/ythttps");
            if (!andPath.exists()) andPath.mkdirs();
            String ANDMTDB = "/storage/emulated/0/andPath/ythttps/ANDMTDB";
            File mtDB = new File(ANDMTDB);

            // Opening through openLink and closing at once forces the version check and schema
            // creation, then releases the connection when its count returns to zero.
            MTDBHelper.getDBHelper(mContext).openLink();
            MTDBHelper.getDBHelper(mContext).closeLink();

        } catch (Exception e) {
            LogModel.printEx("YT**DbModel", e);
        }

        try {
            MyDBHelper.getDBHelper(mContext).openLink();
            MyDBHelper.getDBHelper(mContext).closeLink();
        } catch (Exception e) {
            LogModel.printEx("YT**DbModel", e);
        }


        try {
            DnHelper2.getDBHelper(mContext).openLink();
            DnHelper2.getDBHelper(mContext).closeLink();
        } catch (Exception e) {
            LogModel.printEx("YT**DbModel", e);
        }

        try {
            // This helper is built directly rather than fetched as a shared instance.
            // getWritableDatabase triggers the schema check, and close() releases it.
            GpsDbHelper gpsDbHelper = new GpsDbHelper(mContext);
            SQLiteDatabase sqlite = gpsDbHelper.getWritableDatabase();
            gpsDbHelper.close();
        } catch (Exception e) {
            LogModel.printEx("YT**DbModel", e);
        }


        try {
            LocalHelper.getDBHelper(mContext).openLink();
            LocalHelper.getDBHelper(mContext).closeLink();
        } catch (Exception e) {
            LogModel.printEx("YT**DbModel", e);
        }

        try {
            DnHelper.getDBHelper(mContext).openLink();
            DnHelper.getDBHelper(mContext).closeLink();
        } catch (Exception e) {
            LogModel.printEx("YT**DbModel", e);
        }

        try {
            UpHelper.getDBHelper(mContext).openLink();
            UpHelper.getDBHelper(mContext).closeLink();
        } catch (Exception e) {
            LogModel.printEx("YT**DbModel", e);
        }

        try {

            // Creates the external step folder before MnkModel.initDB runs.
            File wfDownload = new File("/storage/emulated/0/Android/data/zaltafen.yt/cache/step/");
            if (!wfDownload.exists()) wfDownload.mkdirs();
            String ANDMTDB = "/storage/emulated/0/Android/data/zaltafen.yt/cache/step//dataDownload.db";
            String binDB = "/storage/emulated/0/Android/data/zaltafen.yt/cache/step//dataUpload.db";
            File mtDB = new File(ANDMTDB);
            File binDB_file = new File(binDB);

            MnkModel.initDB(mContext);
        } catch (Exception e) {
            LogModel.printEx("YT**DbModel", e);
        }


        try {
            // This try is separate, so the call still runs if the block above threw before or
            // during its own MnkModel.initDB call.
            MnkModel.initDB(mContext);

        } catch (Exception e) {
            LogModel.printEx("YT**DbModel", e);
        }

        try {
            YTDBHelper.getDBHelper(mContext).openLink();
            YTDBHelper.getDBHelper(mContext).closeLink();
        } catch (Exception e) {
            LogModel.printEx("YT**DbModel", e);
        }

        try {
            LogHelper.getDBHelper(mContext).openLink();
            LogHelper.getDBHelper(mContext).closeLink();
        } catch (Exception e) {
            LogModel.printEx("YT**DbModel", e);
        }


        // This line is reached after every step, even ones that failed, because each exception was
        // caught and logged above.
        Log.i("YT**", "DB OK");
    }


    /**
     * Logs the row count and column count, then one line per row. Nothing is written anywhere
     * else. Exceptions propagate to the caller after the finally block releases the cursor and
     * connection.
     */
    public static void saveMTDBHelper(Context mContext, String tab) {
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = MTDBHelper.getDBHelper(mContext).openLink();
            // quotes in the table name are doubled so it stays one identifier
            String sel = "select * from '" + tab.replace("'", "''") + "'";
            // The single-quoted name is accepted by SQLite as a table identifier in the FROM
            // position. An empty args array is passed because the query has no placeholders.
            cursor = sql.rawQuery(sel, new String[]{});
            int colum_sum = cursor.getColumnCount();
            LogModel.i("YT**DbModel", cursor.getCount() + "," + colum_sum);
            while (cursor.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < colum_sum; i++) {
                    int keyIndex = i;
                    String name = cursor.getColumnName(keyIndex);
                    // getString renders numeric columns as text. SQL NULL comes back as null and
                    // is appended as "null", for example "mark:null,".
                    String value = cursor.getString(keyIndex);
                    sb.append(name).append(":").append(value).append(",");
                }
                LogModel.i("YT**DbModel", sb.toString());
                sb.append("\n");
            }

        } finally {
            if (cursor != null)
                cursor.close();
            MTDBHelper.getDBHelper(mContext).closeLink();
        }
    }

    /**
     * Same dump as saveMTDBHelper, but for the fixed table plan in MyDBHelper's database.
     */
    public static void saveMyDBHelper(Context mContext) {
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = MyDBHelper.getDBHelper(mContext).openLink();
            String sel = "select * from 'plan'";
            cursor = sql.rawQuery(sel, new String[]{});
            int colum_sum = cursor.getColumnCount();
            LogModel.i("YT**DbModel", cursor.getCount() + "," + colum_sum);
            while (cursor.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < colum_sum; i++) {
                    int keyIndex = i;
                    String name = cursor.getColumnName(keyIndex);
                    String value = cursor.getString(keyIndex);
                    sb.append(name).append(":").append(value).append(",");
                }
                LogModel.i("YT**DbModel", sb.toString());
                sb.append("\n");
            }

        } finally {
            if (cursor != null)
                cursor.close();
            MyDBHelper.getDBHelper(mContext).closeLink();
        }
    }

    /**
     * Unlike the two methods above, this one catches every exception and only logs it, so the
     * caller never sees a failure. It logs the row count before reading the columns.
     */
    public static void saveUpHelper(Context mContext, String tab) {
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = UpHelper.getDBHelper(mContext).openLink();
            // quotes in the table name are doubled so it stays one identifier
            String sel = "select * from '" + tab.replace("'", "''") + "'";
            cursor = sql.rawQuery(sel, new String[]{});
            LogModel.i("YT**DbModel", "cursor.getCount()," + cursor.getCount());
            int colum_sum = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < colum_sum; i++) {
                    int keyIndex = i;
                    String name = cursor.getColumnName(keyIndex);
                    String value = cursor.getString(keyIndex);
                    sb.append(name).append(":").append(value).append(",");
                }
                LogModel.i("YT**DbModel", sb.toString());
            }
        } catch (Exception e) {
            LogModel.printEx("YT**DbModel", e);
        } finally {
            if (cursor != null)
                cursor.close();
            UpHelper.getDBHelper(mContext).closeLink();
        }
    }


}
