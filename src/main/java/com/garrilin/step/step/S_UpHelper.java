/*
 * Gives one shared SQLiteOpenHelper for dataUpload.db, whose seven tables, from tbl_connect_log to
 * tbl_total, are created by createDB. openLink and closeLink share a counter. The writable handle
 * is opened on the first link and closed on the last, and every caller in between shares it, so
 * each openLink needs exactly one closeLink.
 */
package com.garrilin.step.step;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

import zaltafen.yt.util.LogModel;

public class S_UpHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "/storage/emulated/0/Android/data/zaltafen.yt/cache/step/dataUpload.db";
    private static final String TAG = "YT**S_UpHelper";
    private static final int version = 2;
    private static final String name = "dataUpload.db";
    /**
     * volatile makes the double-checked locking in getDBHelper publish a fully constructed helper
     * across threads.
     */
    private static volatile S_UpHelper helper = null;
    private SQLiteDatabase sql;

    // 打开多个数据库 计数器
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private S_UpHelper(Context context) {
        // The plain name places the file in the app's default database folder, not at an
        // external-storage path.
        super(context, name, null, version);
    }

    /**
     * The first caller's context builds the instance; later calls get that instance back and their
     * context is not used.
     */
    public static S_UpHelper getDBHelper(Context context) {
        if (helper == null) {
            synchronized (S_UpHelper.class) {
                if (helper == null) {
                    helper = new S_UpHelper(context);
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
        // Reopens only when no link is outstanding, so a handle closed by the last closeLink is
        // replaced on the next open.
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
        // Read before the decrement, a value of 1 marks the last outstanding link, the only case
        // that closes the handle.
        if (mOpenCounter.get() == 1) {
            // Closing database
            if (sql != null && sql.isOpen()) {
                sql.close();
            }
        }
        // An extra closeLink with no matching open drives the counter negative, and the next
        // openLink then hands back the closed handle.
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
        // Overriding this keeps SQLiteOpenHelper from throwing on a downgrade; missing tables are
        // simply created.
        LogModel.i(TAG,"database from version " + oldVersion + " to " + newVersion);
        createDB(db);
    }

    private void createDB(SQLiteDatabase db) {
        // Every column except _id is text, so counts and dates are stored as strings and compare
        // as text in queries.
        String sql="create table if not exists tbl_connect_log ( _id Integer primary key  , User text , Mfg_no text ,connectDate text,Type text,readData text)";
        db.execSQL(sql);
        sql="create table if not exists tbl_para_log ( _id Integer primary key  , User text , Mfg_no text ,Address text,Odata text,Ndata text,dealDate text)";
        db.execSQL(sql);
        sql="create table if not exists tbl_taskwrite_log ( _id Integer primary key  , User text , Mfg_no text ,Address text ,dealDate text)";
        db.execSQL(sql);
        sql="create table if not exists tbl_taskread_log ( _id Integer primary key  , User text , Mfg_no text ,Address text ,Length text,readData text,dealDate text)";
        db.execSQL(sql);
        sql="create table if not exists tbl_faultcnt ( _id Integer primary key  , User text , Mfg_no text ,faultCode text,Faultcnt text,readDate text)";
        db.execSQL(sql);

        sql="create table if not exists tbl_faultinfo ( _id Integer primary key  , User text , Mfg_no text ,faultCode text,faultsubCode text,Nowflr text,Speed text,Door text,Lock text , Load text ,Servermode text,faultDate text,readDate text)";
        db.execSQL(sql);
        sql="create table if not exists tbl_total ( _id Integer primary key  , User text , Mfg_no text ,Runtime text,Runcount text,Ropebend text,Dooropen text , Distance text ,Softversion text,Eid text,readDate text)";
        db.execSQL(sql);

    }

}
