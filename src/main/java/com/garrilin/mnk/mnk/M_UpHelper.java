/*
 * Manages the dataUpload.db SQLite database through a single shared helper, using the same
 * reference-counted openLink and closeLink pair as the download helper. createDB makes seven log
 * and statistics tables, each keyed by an integer _id, with every other column stored as text.
 * Upgrade and downgrade both only rerun createDB, so no table is dropped and existing tables keep
 * their columns and rows.
 */
package com.garrilin.mnk.mnk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

import zaltafen.yt.util.LogModel;

public class M_UpHelper extends SQLiteOpenHelper {
    /**
     * volatile makes sure the double-checked lock in getDBHelper never hands another thread a
     * partly built instance.
     */
    private static volatile M_UpHelper helper;
    /**
     * Counts openLink calls not yet matched by closeLink; all users share the one handle in sql.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase sql;

    private M_UpHelper(Context context) {
        // 参数从左到右一次代表：上下文 数据库名 游标工厂 版本号
        super(context, "dataUpload.db", null, 2);
    }

    //单例设计模式
    public static M_UpHelper getDBHelper(Context context) {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (helper == null) {
            synchronized (M_UpHelper.class) {
                if (helper == null) {
                    helper = new M_UpHelper(context);
                }
            }
        }
        return helper;
    }


    public synchronized SQLiteDatabase openLink() {
        LogModel.i("YT**M_UpHelper", "open:" + mOpenCounter.get());
        // Only the first open at count 0 calls getWritableDatabase; later calls return the cached
        // handle.
        if (mOpenCounter.get() == 0) {
            sql = helper.getWritableDatabase();
        }
        mOpenCounter.incrementAndGet();
        return sql;
    }

    public synchronized void closeLink() {
        LogModel.i("YT**M_UpHelper", "close:" + mOpenCounter.get());
        // The handle is closed only when this call takes the count from 1 to 0. With three open
        // users, the first two closes only decrement. The isOpen check skips a handle that is
        // already closed.
        if (mOpenCounter.get() == 1) {
            if(sql != null && sql.isOpen()) {
                sql.close();
            }
        }
        mOpenCounter.decrementAndGet();
    }
    //复写的方法
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createDB(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every statement in createDB uses if not exists, so an upgrade adds only missing tables.
        // A table that already exists keeps its old columns even if its statement here has
        // changed.
        createDB(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogModel.i("YT**M_UpHelper", "database from version " + oldVersion + " to " + newVersion);
        // Replaces the default downgrade handling with the same create-missing-tables step, after
        // logging both version numbers.
        createDB(db);
    }


    private void createDB(SQLiteDatabase db) {
        /*
         * 一：通讯日志表：
         *   1：主键
         *   2：用户名
         *   3：设备号
         *   4：登陆时间
         *   5：类型
         *   6：返回信息
         * */
        String tbl_connect_log = "create table if not exists tbl_connect_log ( _id Integer primary key  , " +
                "User text , Mfg_no text ," +
                "connectDate text, Type text , readData text)";
        // Each table gets its own execSQL call because execSQL runs a single statement.
        db.execSQL(tbl_connect_log);

        /*
         * 二：参数日志表：
         *   1：主键
         *   2：用户名
         *   3：设备号
         *   4：地址
         *   5：操作前值
         *   6：操作后值
         *   7：操作时间
         * */
        String tbl_para_log = "create table if not exists tbl_para_log ( _id Integer primary key  , " +
                "User text , Mfg_no text ," +
                "Address text, Odata text , Ndata text ,dealData text)";
        db.execSQL(tbl_para_log);

        /*
         * 三：任务读日志表：
         *   1：主键
         *   2：用户名
         *   3：设备号
         *   4：地址
         *   5：读取信息
         *   6：读取时间
         * */
        String tbl_taskread_log = "create table if not exists tbl_taskread_log ( _id Integer primary key  , " +
                "User text , Mfg_no text ," +
                "Address text, readData text , dealData text)";
        db.execSQL(tbl_taskread_log);
        /*
         * 四：故障统计表：
         *   1：主键
         *   2：用户名
         *   3：设备号
         *   4：故障代码
         *   5：故障总计
         *   6：上传时间
         * */
        String tbl_faultcnt = "create table if not exists tbl_faultcnt ( _id Integer primary key  , " +
                "User text , Mfg_no text ," +
                "faultCode text, Faultcnt text , readDate text)";
        // Counts, codes and times are all stored as text, so numeric sorting or arithmetic on them
        // needs a conversion first.
        db.execSQL(tbl_faultcnt);
        /*
         * 五：故障记录表：
         *   1：主键
         *   2：用户名
         *   3：设备号
         *   4：故障代码
         *   5：故障子代码
         *   6：发生楼层
         *   7：发生速度
         *   8：发生门位置
         *   9：发生锁位置
         *   10：载重情况
         *   11：维修模式
         *   12：发生时间
         *   13：上传时间
         * */
        String tbl_faultinfo = "create table if not exists tbl_faultinfo ( _id Integer primary key  , " +
                "User text , Mfg_no text ," +
                "faultCode text ,faultsubCode text, Nowflr text , Speed text ," +
                "Door text ,Lock text, Load text , Servermode text ,faultDate text, readDate text)";
        // With thirteen columns including _id, tbl_faultinfo is the widest table here.
        db.execSQL(tbl_faultinfo);
        /*
         * 六：总计参数表：
         *   1：主键
         *   2：用户名
         *   3：设备号
         *   4：运行总时间
         *   5：运行总次数
         *   6：弯折总次数
         *   7：开门总次数
         *   8：运行总里程
         *   9：主控板软件版本
         *   10：轿顶板软件版本
         *   11：上传时间
         * */
        String tbl_total = "create table if not exists tbl_total ( _id Integer primary key  , " +
                "User text , Mfg_no text ," +
                "Runtime text ,Runcount text, Ropebend text , Dooropen text ," +
                "Distance text ,Softversion text, Eid text , readDate text)";
        db.execSQL(tbl_total);
        /*
         * 七：通讯异常日志表：
         *   1：主键
         *   2：用户名
         *   3：设备号
         *   4：登陆时间
         *   5：异常类型
         *   6：异常代码
         *   7：异常信息
         *   8：上传时间
         * */
        String tbl_connect_err_log = "create table if not exists tbl_connect_err_log ( _id Integer primary key  , " +
                "User text , Mfg_no text ," +
                "connectDate text ,Type text, err_code text , err_message text ,readDate text)";
        db.execSQL(tbl_connect_err_log);
    }
}
