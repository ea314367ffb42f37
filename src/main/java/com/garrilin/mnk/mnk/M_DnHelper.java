/*
 * Manages the dataDownload.db SQLite database through a single shared helper, with
 * reference-counted access. getDBHelper creates the singleton. openLink and closeLink share one
 * SQLiteDatabase handle and a counter, so nested users get the same connection. createDB makes
 * four tables whose columns, apart from _id, are text. A version change in either direction drops
 * only tb_param_list, then recreates whatever tables are missing.
 */
package com.garrilin.mnk.mnk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

import zaltafen.yt.util.LogModel;

public class M_DnHelper extends SQLiteOpenHelper {
    /**
     * volatile makes sure the double-checked lock in getDBHelper never hands another thread a
     * partly built instance.
     */
    private static volatile M_DnHelper helper;
    /**
     * Counts openLink calls not yet matched by closeLink; the handle is opened at 0 and closed
     * when the count drops from 1.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase sql;

    private M_DnHelper(Context context) {
        // 参数从左到右一次代表：上下文 数据库名 游标工厂 版本号
        super(context, "dataDownload.db", null, 2);
    }

    //单例设计模式
    public static M_DnHelper getDBHelper(Context context) {
        if (helper == null) {
            synchronized (M_DnHelper.class) {
                if (helper == null) {
                    helper = new M_DnHelper(context);
                }
            }
        }
        return helper;
    }

    /**
     * Example: two callers open, so the count goes 0 to 1 and the database opens, then 1 to 2 and
     * the same handle is returned. Closing twice goes 2 to 1 with no close, then 1 to 0 and the
     * handle is closed. synchronized keeps each check and change together.
     */
    public synchronized SQLiteDatabase openLink() {
        LogModel.i("YT**M_DnHelper", "open:" + mOpenCounter.get());
        if (mOpenCounter.get() == 0) {
            sql = helper.getWritableDatabase();
        }
        mOpenCounter.incrementAndGet();
        return sql;
    }

    public synchronized void closeLink() {
        LogModel.i("YT**M_DnHelper", "close:" + mOpenCounter.get());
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
        // Only tb_param_list is dropped, so its rows are lost. The other tables still exist and
        // createDB skips them through if not exists, which keeps their data.
        db.execSQL("drop table if exists tb_param_list");
        createDB(db);
    }
    //downgrade also rebuilds tb_param_list
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogModel.i("YT**M_DnHelper", "database from version " + oldVersion + " to " + newVersion);
        db.execSQL("drop table if exists tb_param_list");
        createDB(db);
    }

    private void createDB(SQLiteDatabase db) {
        LogModel.i("YT**M_DnHelper", "create DB");
        /*
         * 一：通讯模组控制数据表
         *   1：主键
         *   2：用户名
         *   3：密钥
         *   4：设备号
         *   5：群信息
         *   6：生效日期
         *   7：通讯次数
         *   8：版本号
         *   9：权限等级
         * */
        String tbl_mob_ctl = "create table if not exists tbl_mob_ctl ( _id Integer primary key  , " +
                "User text , Password text ," +
                "deviceId text,'Group'text,sdate text,Cnt text , Version text , Authlevel text)";
        // The Group column name is quoted in the statement above because GROUP is an SQL keyword.
        db.execSQL(tbl_mob_ctl);

        /*
         * 二：任务控制数据表(写控制数据)
         *   1：主键
         *   2：设备号
         *   3：开始地址
         *   4：写数据长度
         *   5：写入数据
         * */
        String tbl_taskwrite = "create table if not exists tbl_taskwrite ( _id Integer primary key  , Mfg_no text , " +
                "Address text ," +
                "Length text,Data text)";
        // Each _id Integer primary key column is an alias for the SQLite rowid, so an insert that
        // omits it gets a new unique id.
        db.execSQL(tbl_taskwrite);
        /*
         * 二：任务控制数据表(读控制数据)
         *   1：主键
         *   2：设备号
         *   3：开始地址
         *   4：读数据长度
         * */
        String tbl_taskread = "create table if not exists tbl_taskread ( _id Integer primary key  , Mfg_no text , " +
                "Address text ," +
                "Length text)";
        db.execSQL(tbl_taskread);

        /*
         * 三：part_matching_table folder table
         *   1：主键
         *   2：文件名
         *   3：软件版本
         *   4：参数表版本
         *   5：文件md5值
         *   6：文件下载地址
         *   7：文件是否已经下载的标志（1 是 ，0 否）
         * */
        String tb_param_list = "create table if not exists tb_param_list ( _id Integer primary key  , " +
                "file_name text , software_version text ," +
                "param_table_version text, md5 text , url text,flag text)";
        db.execSQL(tb_param_list);
    }

}
