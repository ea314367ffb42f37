/*
 * Gives one shared SQLiteOpenHelper for a database file at a fixed path, holding four tables
 * created by createDB. Callers pair openLink with closeLink. A counter opens the writable handle
 * on the first link and closes it when the last link is released, so all callers in between share
 * one handle.
 */
package com.garrilin.step.step;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

import zaltafen.yt.util.LogModel;

public class S_DnHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "/storage/emulated/0/Android/data/zaltafen.yt/cache/step/dataDownload.db";
    private static final String TAG = "YT**S_DnHelper";
    private static final int version = 2;
    private static final String name = "dataDownload.db";
    /**
     * volatile lets the double-checked locking in getDBHelper hand other threads a fully
     * constructed helper.
     */
    private static volatile S_DnHelper helper = null;
    private SQLiteDatabase sql;

    // 打开多个数据库 计数器
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private S_DnHelper(Context context) {
        // The STEP file in the STEP folder (DbModel makes the folder at start), apart from the
        // MNK dataDownload.db that M_DnHelper keeps in the app's database folder.
        super(context, DB_NAME, null, version);
    }

    /**
     * Only the context from the first call reaches the constructor; later calls return that same
     * instance whatever context they pass.
     */
    public static S_DnHelper getDBHelper(Context context) {
        if (helper == null) {
            synchronized (S_DnHelper.class) {
                if (helper == null) {
                    helper = new S_DnHelper(context);
                }
            }
        }
        return helper;
    }

    /**
     * 打开数据库
     *
     * @return
     */
    public synchronized SQLiteDatabase openLink() {
        LogModel.i(TAG, "open:" + mOpenCounter.get());
        // Example: open, open, close, close gets the handle on the first call only and closes it
        // on the second close.
        if (mOpenCounter.get() == 0) {
            // Opening new database
            sql = helper.getWritableDatabase();
        }
        mOpenCounter.incrementAndGet();
        return sql;
    }

    /**
     * 关闭数据库
     */
    public synchronized void closeLink() {
        LogModel.i(TAG, "close:" + mOpenCounter.get());
        // The count is read before the decrement, so a value of 1 means this is the last
        // outstanding link.
        if (mOpenCounter.get() == 1) {
            // Closing database
            if (sql != null && sql.isOpen()) {
                sql.close();
            }
        }
        // An unmatched closeLink takes the counter to -1, and the next openLink then returns the
        // closed handle without reopening it.
        mOpenCounter.decrementAndGet();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createDB(sqLiteDatabase);
    }

    // 数据库版本更新
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createDB(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade, with a
        // rerun of the table creation.
        LogModel.i(TAG,"database from version " + oldVersion + " to " + newVersion);
        createDB(db);
    }

    private void createDB(SQLiteDatabase db) {
        LogModel.i(TAG, "create DB");
        // Group is quoted because it is an SQL keyword. if not exists leaves existing tables and
        // rows untouched, so reruns from upgrade or downgrade only add missing tables.
        String sql="create table if not exists tbl_mob_ctl ( _id Integer primary key  , User text , Password text ,deviceId text,'Group'text,sdate text,Cnt text , Version text , Authlevel text)";
        db.execSQL(sql);
        sql="create table if not exists tbl_taskwrite ( _id Integer primary key  , Mfg_no text , Address text ,Length text,Data text)";
        db.execSQL(sql);
        sql="create table if not exists tbl_taskread ( _id Integer primary key  , Mfg_no text , Address text ,Length text)";
        db.execSQL(sql);
        sql="create table if not exists tb_param_step ( _id Integer primary key  , address text ,param_level text)";
        db.execSQL(sql);

    }

}
