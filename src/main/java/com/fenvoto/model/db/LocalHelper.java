/*
 * Keeps one process-wide SQLiteOpenHelper for the "LocalDB" file at schema version 10 and shares
 * one writable connection among its users. Callers take the instance from getDBHelper and pair
 * each openLink with one closeLink. A count in the instance decides when the connection is really
 * opened and closed. createDB builds every table with create-if-not-exists statements, so running
 * it on creation, upgrade or downgrade leaves existing tables and rows untouched.
 */
package com.fenvoto.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

import zaltafen.yt.util.LogModel;

public class LocalHelper extends SQLiteOpenHelper {

    /**
     * Volatile so the unlocked first null check in getDBHelper cannot see a partly constructed
     * helper published by another thread.
     */
    private static volatile LocalHelper helper;
    private final AtomicInteger mOpenCounter = new AtomicInteger();

    private SQLiteDatabase sql;

    private LocalHelper(Context context) {
        super(context, "LocalDB", null, 10);
    }


    /**
     * Double-checked locking: only the first call constructs the helper, and the context passed by
     * later calls is not used.
     */
    public static LocalHelper getDBHelper(Context context) {
        if (helper == null) {
            synchronized (LocalHelper.class) {
                if (helper == null) {
                    helper = new LocalHelper(context);
                }
            }
        }
        return helper;
    }

    /**
     * Synchronized with closeLink so the zero check, the open and the increment act as one step.
     * Only a caller that finds the count at zero fetches the database; every other caller reuses
     * the handle already in sql.
     */
    public synchronized SQLiteDatabase openLink() {
        LogModel.i("YT**LocalHelper","open:" + mOpenCounter.get());
        //如果数据库没有打开，重新打开
        if(mOpenCounter.get() == 0)
        {
            sql = helper.getWritableDatabase();
        }
        //增加一次计数值
        mOpenCounter.incrementAndGet();
        return sql;
    }

    public synchronized void closeLink()
    {
        LogModel.i("YT**LocalHelper","close:" + mOpenCounter.get());
        // Only the last holder closes. After two openLink calls the count is 2, so the first close
        // just lowers it to 1. The second close sees 1, closes the handle and leaves 0, so the
        // next openLink opens it again.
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
        // Every old version takes the default branch. Because createDB only adds missing tables,
        // any table that already exists keeps its old columns and rows.
        switch (oldVersion){
            default:
                db.execSQL("DROP TABLE IF EXISTS 'plan_data'");
                createDB(db);
        }
    }

    /**
     * Overrides SQLiteOpenHelper's default, which throws on a downgrade; here missing tables are
     * added and existing rows stay.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogModel.i("YT**LocalHelper", "database from version " + oldVersion + " to " + newVersion);
        createDB(db);
    }


    /**
     * 创建数据库
     * @param db SQLiteDatabase
     */
    private void createDB(SQLiteDatabase db)
    {
        // SQLite does not enforce varchar lengths, so these sizes are not limits. Each _id integer
        // primary key aliases the rowid and is assigned a value when inserted as null or left out.
        String quality_data = "create table if not exists quality_data ( "
                + "_id Integer primary key  , "
                + "ids varchar (3) , "
                + "tbs varchar (3) , "
                + "time varchar(5),"
                + "send varchar (9) , "
                + "r_right varchar (9) , "
                + "r_wrong varchar(9),"
                + "address varchar (9))";
        db.execSQL(quality_data);

        String burn_data = "create table if not exists burn_data ( "
                + "_id Integer primary key  , "
                + "address varchar (8) , "
                + "data text ,"
                + "flag varchar(10))";
        db.execSQL(burn_data);

        String plan_time = "create table if not exists plan_time ( "
                + "_id Integer primary key  , "
                + "mfg varchar (8) , "
                + "due_data text ,"
                + "photo_time text,"
                + "mpu_time text, "
                + "server_time text)";
        db.execSQL(plan_time);

        String mfg_data = "create table if not exists mfg_data ( _id Integer primary key,"
                + "mfg varchar(8),"
                + "run_count varchar(12),"
                + "run_time varchar (12),"
                + "read_time varchar(16))";
        db.execSQL(mfg_data);

        String plan_count = "create table if not exists plan_count ( "
                + "_id Integer primary key  , "
                + "mfg varchar (8) , "
                + "count Integer ,"
                + "deal_time text,"
                + "flag text)";
        db.execSQL(plan_count);

        String dr_test_data = "create table if not exists dr_test_data ( "
                + "_id Integer primary key  , "
                + "mfg varchar (8), "
                + "data text, "
                + "deal_time text, "
                + "flag text)";
        db.execSQL(dr_test_data);

        String inv_cp_data = "create table if not exists inv_cp_data ( "
                + "_id Integer primary key  , "
                + "mfg varchar (8), "
                + "value text, "
                + "address text, "
                + "flag text)";
        db.execSQL(inv_cp_data);

        String task_tab = "create table if not exists task_data ( "
                + "_id Integer primary key  , "
                + "seq varchar (20), "
                + "code varchar (5) ,"
                + "name text, "
                + "mfg varchar (8),"
                + "rank varchar (5), "
                + "tag varchar (5), "
                + "data text,"
                + "progress varchar (5),"
                + "pcb varchar (12) )";
        db.execSQL(task_tab);
    }

}
