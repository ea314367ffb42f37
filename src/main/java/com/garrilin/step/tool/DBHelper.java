/*
 * Manages two SQLite files through SQLiteOpenHelper and gives small insert, delete, update,
 * raw-query and logging-query helpers over their tables. The constructor uses the name it is given
 * to decide where the file lives, and onCreate uses the same name to create either four download
 * tables (users, parameter levels, write and read task lists) or seven upload log tables. Each of
 * insertData, deleteRow and updateDate opens the writable database, runs one statement, closes it
 * and swallows any exception, so the only sign of failure a caller gets back is a 0 from
 * updateDate. getDataRow leaves the database open because the Cursor it returns still reads from
 * it. The static copyDatabase moves a database file between the app's databases folder and the
 * external cache folder.
 */
package com.garrilin.step.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garrilin.step.view.log.LogActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import zaltafen.yt.util.LogModel;

/**
 * Opens one of two SQLite files, and builds a different table set for each, chosen in onCreate by
 * the name passed in: the download file is S_DnHelper's STEP file in sdcardPath, the upload file is
 * opened by name in the app's database folder.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = "YT**DBHelper";
    /**
     * External cache folder of the STEP files: the download file is opened here, and copyDatabase
     * uses it as the other end of each copy.
     */
    private static final String sdcardPath = "/storage/emulated/0/Android/data/zaltafen.yt/cache/step/";
    /**
     * These are the bare file names callers pass to the constructor. Only download is turned into
     * an absolute path under sdcardPath and gets the first table set; every other name gets the
     * second set.
     */
    public static final String download = "dataDownload.db";
    public static final String upload = "dataUpload.db";

    //库1参数列表
    public final String userInfo = "tbl_mob_ctl";   //用户信息
    public final String paramLevel = "tb_param_step"; //参数等级

    public final String parameterWrite = "tbl_taskwrite"; //参数写文件
    public final String parameterRead = "tbl_taskread";  //参数读文件

    //库2参数列表
    public final String connectHistory = "tbl_connect_log"; //连接记录
    public final String paramModify = "tbl_para_log";      //参数修改
    public final String taskWrite = "tbl_taskwrite_log";  //写文件记录
    public final String taskRead = "tbl_taskread_log";   //读文件记录
    public final String faultCount = "tbl_faultcnt"; //故障类型记录
    public final String fault_protocol = "tbl_fault_protocol"; //故障10条
    public final String faultinfo = "tbl_faultinfo"; //详细故障信息
    public final String totalEle = "tbl_total"; //统计信息

    // Names the screens use for the same tables
    public final String tb_param_step = paramLevel;
    public final String tbl_taskwrite = parameterWrite;
    public final String tbl_taskread = parameterRead;
    public final String tblFaultInfo = faultinfo;
     // 原数据库名
    private String DB_NAME;


    /**
     * SQLiteOpenHelper treats an absolute name as a full path, so the download file opens in the
     * external cache folder, while any other name resolves inside the app's databases directory.
     * DB_NAME keeps the bare name because the path handed to super no longer equals download.
     * Version 2 is compared with the version stored in the file to decide whether onCreate or
     * onUpgrade runs.
     */
    public DBHelper(@Nullable Context context,
                    String name) {
        super(context, download.equals(name) ? sdcardPath + name : name, null, 2);
        DB_NAME = name;
    }

    /**
     * SQLiteOpenHelper calls this only when the file has no schema version yet. The branch on
     * DB_NAME decides which tables the new file gets, so opening any name other than download
     * creates the upload set.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        if (download.equals(DB_NAME)) {
            // Every column of the user table except _id is declared varchar, including Cnt and
            // Authlevel.
            String sql_user = "create table " + userInfo + "(_id integer primary key autoincrement," +
                    "User varchar, " +
                    "Password varchar, " +
                    "deviceId varchar, " +
                    "userGroup varchar," +
                    "sdate varchar," +
                    "Cnt varchar," +
                    "Version varchar," +
                    "Authlevel varchar)";
            db.execSQL(sql_user);

            String sql_level = "create table " + paramLevel + "(_id integer primary key autoincrement," +
                    "address varchar, " +
                    "param_level varchar)";
            db.execSQL(sql_level);

            // Both task lists are keyed by Mfg_no, with Address and Length as integer columns;
            // only the write list has a Data column.
            String sql_w = "create table " + parameterWrite + "(_id integer primary key autoincrement," +
                    "Mfg_no varchar, " +
                    "Address integer, " +
                    "Length integer, " +
                    "Data varchar)";
            db.execSQL(sql_w);

            String sql_r = "create table " + parameterRead + "(_id integer primary key autoincrement," +
                    "Mfg_no varchar, " +
                    "Address integer, " +
                    "Length integer)";
            db.execSQL(sql_r);

        } else {
            // Every upload table records the User and the Mfg_no a row belongs to, and keeps its
            // dates as varchar text.
            String sql_connect = "create table " + connectHistory + "(_id integer primary key autoincrement," +
                    "User varchar, " +
                    "Mfg_no varchar, " +
                    "connectDate varchar, " +
                    "Type integer," +
                    "readData varchar)";
            db.execSQL(sql_connect);

            String sql_modify = "create table " + paramModify + "(_id integer primary key autoincrement," +
                    "User varchar, " +
                    "Mfg_no varchar, " +
                    "Address integer, " +
                    "Odata varchar, " +
                    "Ndata varchar," +
                    "dealDate varchar)";
            db.execSQL(sql_modify);

            String sql_write = "create table " + taskWrite + "(_id integer primary key autoincrement," +
                    "User varchar, " +
                    "Mfg_no varchar, " +
                    "Address integer, " +
                    "dealDate varchar)";
            db.execSQL(sql_write);

            String sql_read = "create table " + taskRead + "(_id integer primary key autoincrement," +
                    "User varchar, " +
                    "Mfg_no varchar, " +
                    "Address integer, " +
                    "Length integer," +
                    "readData integer," +
                    "dealDate varchar)";
            db.execSQL(sql_read);

            //故障类型记录
            String sql_fCount = "create table " + faultCount + "(_id integer primary key autoincrement," +
                    "User varchar, " +
                    "Mfg_no varchar, " +
                    "faultCode integer, " +
                    "Faultcnt integer, " +
                    "readDate varchar)";
            db.execSQL(sql_fCount);

            //所有故障信息
            String sql_faultInfo = "create table " + faultinfo + "(_id integer primary key autoincrement," +
                    "User varchar, " +
                    "Mfg_no varchar, " +
                    "faultCode integer, " +
                    "faultsubCode integer, " +
                    "Nowflr integer, " +
                    "Speed varchar,"+
                    "Door varchar,"+
                    "Lock varchar,"+
                    "Load varchar,"+
                    "Servermode varchar,"+
                    "faultDate varchar," +
                    "readDate varchar)";
            db.execSQL(sql_faultInfo);

            //统计信息
            String sql_statistics = "create table " + totalEle + "(_id integer primary key autoincrement," +
                    "User varchar, " +
                    "Mfg_no varchar, " +
                    "Runtime varchar, " +
                    "Runcount varchar, " +
                    "Ropebend integer, " +
                    "Dooropen varchar,"+
                    "Distance varchar,"+
                    "Softversion varchar,"+
                    "Eid varchar,"+
                    "readDate varchar)";
            db.execSQL(sql_statistics);
        }
    }

    /**
     * SQLiteOpenHelper calls this when an existing file's stored version is below the 2 given to
     * the constructor, and marks the file as version 2 afterwards.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        boolean isUpload = upload.equals(DB_NAME);

        if (isUpload) {

        }
    }

    /**
     * 插入数据操作
     *
     * @param tableName 表名
     * @param values    数据
     */
    public void insertData(String tableName, ContentValues values) {
        // Only rows for the fault-detail table are reported to LogActivity, both on success and on
        // failure.
        boolean isFault = tableName.equals(faultinfo);
        try {
            SQLiteDatabase sd = getWritableDatabase();
            // insert returns the new row id, or -1 when the row could not be inserted; that value
            // is what gets logged.
            long count = sd.insert(tableName, null, values);
            if (isFault)
            LogActivity.addLog("插入数据长度" + count,"插入故障信息");
            // Closing after each insert means the next helper call reopens the file through
            // getWritableDatabase.
            sd.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (isFault)
            LogActivity.addLog(e.getMessage() + "|" + e.getCause(),"插入故障异常");
        }
    }

    /**
     * 删除数据操作
     *
     * @param tableName 表名
     * @param selection 字段名
     * @param args      条件
     */
    public void deleteRow(String tableName, String selection, String[] args) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            // A null selection deletes every row of the table. The args fill the ? placeholders in
            // selection in order; for example, selection "Mfg_no=?" with args {"A1"} removes that
            // unit's rows.
            int count = database.delete(tableName, selection, args);
            Log.e("TAGGG", "deleteCount=" + count);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAGGG", "deleteError=" + e.getCause());
            Log.e("TAGGG", "deleteError=" + e.getMessage());
        }
    }

    //更新数据
    public int updateDate(String tableName, ContentValues values, String selection, String[] args) {
        // The count stays 0 when getWritableDatabase or update throws, so callers cannot tell a
        // failure from a selection that matched no rows.
        int count = 0;
        try {
            SQLiteDatabase database = getWritableDatabase();
            // update returns the number of rows it changed; a null selection updates every row.
            count = database.update(tableName, values, selection, args);
            Log.e("TAGGG", "count=" + count);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAGGG", "updateDate=" + e.getCause());
            Log.e("TAGGG", "updateDate=" + e.getMessage());
        }
        return count;
    }


    /**
     * This debug helper returns nothing; it only writes the row count and the text of each
     * requested column to Logcat.
     */
    public void query(String tableName, String selection, String[] columns, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getWritableDatabase();
            // The empty orderBy string adds no ORDER BY clause.
            cursor = database.query(tableName, columns, selection, selectionArgs, null, null, "");
            int count = cursor.getCount();
            Log.e("TAGGG", "count=" + count);
            cursor.moveToFirst();
            while (cursor.moveToNext()) {
                // A null columns array, or a name missing from the result (getColumnIndex gives -1
                // and getString then throws), sends control to the catch.
                for (String column : columns) {
                    int index = cursor.getColumnIndex(column);
                    Log.e("TAGGG", "columnIndex=" + index);
                    String text = cursor.getString(index);
                    Log.e("TAGGG", "text=" + text);
                }
            }
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * 主要用在查询，返回游标
     * @param sql sql语句
     * @return 游标
     */
    public Cursor getDataRow(String sql) {
        // The cursor stays null when the query throws, so callers must null-check the result.
        Cursor cursor = null;
        try {
            // The database is not closed here because closing it would invalidate the returned
            // Cursor; the caller closes the Cursor when done.
            SQLiteDatabase database = getWritableDatabase();
            // The sql runs as given with no bound arguments, so any values must already be inside
            // the string.
            cursor = database.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
            LogModel.printEx(TAG,e);
            Log.e(TAG, "getDataRow=" + e.getCause());
            Log.e("TAGGG", "getDataRow=" + e.getMessage());
        }
        return cursor;
    }

    /**
     * 复制数据库
     */
    public static void copyDatabase(String fileName, boolean flag) {
        String filePath1;
        String filePath2;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // This is the app's fixed internal databases folder. With flag true it is the source
            // and sdcardPath the target; with flag false the direction is reversed.
            String path = "/data/data/zaltafen.yt/databases/";
            if (flag) { //手机 -> sdcard
                filePath1 = path + fileName;
                filePath2 = sdcardPath + fileName;
            } else {//sdcard -> 手机
                filePath1 = sdcardPath + fileName;
                filePath2 = path + fileName;
            }
            File f = new File(filePath1);
            // A missing source file copies nothing and reports no error.
            if (f.exists()) {
                File destFile = new File(filePath2);
                File file = destFile.getParentFile(); //得到父文件夹
                // mkdirs creates the whole chain of target folders on first use.
                if (!file.exists()) {
                    file.mkdirs();  //创建文件夹
                }
                // Any existing target file is replaced, not merged.
                if (destFile.exists()) destFile.delete();
                destFile.createNewFile();   //创建文件
                fis = new FileInputStream(f);
                fos = new FileOutputStream(destFile);
                // The file is copied in 1024-byte chunks; read returns -1 at end of file, which
                // ends the loop.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    fos.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogModel.printEx(TAG,e);
            Log.e("TAGGG", "异常信息" + e.getMessage());
            Log.e("TAGGG", "异常信息" + e.getCause());
        } finally {
            try {
                // Both streams are closed here whether the copy finished or threw.
                if (fis != null) fis.close();
                if (fos != null) fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
