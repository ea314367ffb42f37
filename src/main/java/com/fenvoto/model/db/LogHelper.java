/*
 * Holds one process-wide SQLiteOpenHelper for "LogDB" at schema version 2, whose only table is
 * log_record. Each openLink must be matched by one closeLink. A count in the instance opens the
 * writable database on the first open and closes it when the last holder releases it.
 */
package com.fenvoto.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

import zaltafen.yt.util.LogModel;

public class LogHelper extends SQLiteOpenHelper {

    private static volatile LogHelper helper;
    //Java atomic package mOpenCounter
    private final AtomicInteger mOpenCounter = new AtomicInteger();

    private SQLiteDatabase sql;

    private LogHelper(Context context) {
        super(context, "LogDB", null, 2);
    }


    public static LogHelper getDBHelper(Context context) {
        if (helper == null) {
            synchronized (LogHelper.class) {
                if (helper == null) {
                    helper = new LogHelper(context);
                }
            }
        }
        return helper;
    }

    /**
     * Synchronized with closeLink so the zero check, the open and the increment happen as one
     * step; later callers get the same handle from sql.
     */
    public synchronized SQLiteDatabase openLink() {
        LogModel.i("YT##LogHelper","open:" + mOpenCounter.get());
        if(mOpenCounter.get() == 0)
        {
            sql = helper.getWritableDatabase();
        }
        mOpenCounter.incrementAndGet();
        return sql;
    }

    public synchronized void closeLink()
    {
        LogModel.i("YT##LogHelper","close:" + mOpenCounter.get());
        if(mOpenCounter.get() == 1)
        {
            if(sql != null && sql.isOpen())
                sql.close();
        }
        mOpenCounter.decrementAndGet();

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createDB(sqLiteDatabase);
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // newVersion is always 2, the value passed to the constructor, so every upgrade drops
        // log_record with all its rows and recreates it empty.
        if (newVersion == 2) {
            dropDB(db);
        }
        createDB(db);
    }

    /**
     * Overrides the default that throws on a downgrade; createDB then only adds log_record if it
     * is missing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogModel.i("YT##LogHelper", "database from version " + oldVersion + " to " + newVersion);
        //delete databases or not
        if (newVersion == 1) {
            dropDB(db);
        }
        createDB(db);
    }


    /**
     * 创建数据库
     * @param db SQLiteDatabase
     */
    private void createDB(SQLiteDatabase db)
    {
        String log_record_tab = "create table if not exists log_record ( "
                + "_id Integer primary key  , "
                + "page text ,"
                + "data text,"
                + "tag text,"
                + "data1 text,"
                + "data2 text,"
                + "read_date text)";
        db.execSQL(log_record_tab);

    }

    /**
     * Removes log_record and every row in it; both callers follow it with createDB so the table
     * exists again.
     */
    private void dropDB(SQLiteDatabase db)
    {
        LogModel.i("YT##LogHelper","drop DB");
        String log_record_tab = "drop table if exists log_record";
        db.execSQL(log_record_tab);
    }

}
