/*
 * Owns the "DnDB" SQLite database at schema version 13 as a process-wide singleton. Callers share
 * one connection through openLink and closeLink. A counter tracks current users: the first
 * openLink opens the writable database and the matching last closeLink closes it, so each openLink
 * must be paired with exactly one closeLink. Any version change, up or down, drops the listed
 * tables and recreates them empty, so stored rows are lost whenever the version number changes.
 */
package com.fenvoto.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import zaltafen.yt.util.LogModel;

public class DnHelper extends SQLiteOpenHelper {


    /**
     * The connection shared by all current users. It is valid only while the counter is above
     * zero.
     */
    private SQLiteDatabase sql;
    /**
     * Only changed inside the synchronized openLink and closeLink, so the check and the update
     * happen together.
     */
    private final AtomicInteger mOpenCounter = new AtomicInteger();
    /**
     * volatile lets the unlocked null check in getDBHelper see a fully constructed instance.
     */
    private static volatile DnHelper helper;

    /**
     * Double-checked locking. The first caller's Context builds the instance, and later calls
     * ignore their argument.
     */
    public static DnHelper getDBHelper(Context context) {
        if (helper == null) {
            synchronized (DnHelper.class) {
                if (helper == null) {
                    helper = new DnHelper(context);
                }
            }
        }
        return helper;
    }

    private DnHelper(Context context) {
        // A null factory means default cursors. Changing the version number 13 triggers onUpgrade
        // or onDowngrade on the next open.
        super(context, "DnDB", null, 13);
    }

    /**
     * 打开是用这个
     */
    public synchronized SQLiteDatabase openLink() {
        LogModel.i("DnHelper", "open:" + mOpenCounter.get());
        // Only the first user opens the database, and that is when schema callbacks run. For
        // example, count 0 opens and becomes 1; count 1 reuses the same connection and becomes 2.
        if (mOpenCounter.get() == 0) sql = helper.getWritableDatabase();
        mOpenCounter.incrementAndGet();
        return sql;
    }

    /**
     * 关闭时用这个
     */
    public synchronized void closeLink() {
        LogModel.i("DnHelper", "close:" + mOpenCounter.get());
        // Closes only when this caller is the last user. Count 2 just drops to 1; count 1 closes
        // the connection and drops to 0.
        if (mOpenCounter.get() == 1) {
            if (sql != null && sql.isOpen()) {
                sql.close();
            }
        }
        mOpenCounter.decrementAndGet();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createDB(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop-then-create discards all rows on an upgrade. It reuses createDB, so there are no
        // per-version migration steps.
        dropDB(db);
        createDB(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogModel.i("DnHelper", "database from version " + oldVersion + " to " + newVersion);
        dropDB(db);
        createDB(db);
    }

    private void createDB(SQLiteDatabase db) {
        LogModel.i("DnHelper", "create DB");

        // "if not exists" lets createDB run again over tables that already exist without error.
        String mpu_version_tab = "create table if not exists mpu_version ( _id Integer primary key  , mfg_no varchar (8) , mpu_name text ,target_version text,flag varchar (3))";
        db.execSQL(mpu_version_tab);

        String fdt_mot_tab = "create table if not exists  fdt_mot ( _id integer primary key  ,spec text , keyword text , mot_name text ,burn_link text , memo text , chip_type  text ,chip_name text ,version_code text ,flag varchar (3));";
        db.execSQL(fdt_mot_tab);

        String y15_research_tb = "create table if not exists  y15_research ( _id integer primary key  ,mfg_no varchar (8) , content_id varchar (5) , content_name text ,in_value text );";
        db.execSQL(y15_research_tb);

        String fault_description_y15 = "create table if not exists fault_description_y15 ( _id Integer primary key  , code varchar (3) , description text ,reason text ,solution text , reset text ,level varchar(2))";
        db.execSQL(fault_description_y15);

        String user_permission_dn = "create table if not exists user_permission_dn ( _id Integer primary key  , subfunction_code varchar (10) , subfunction_content text ,function_code varchar (10) , function_content text ,submodule_code varchar (10) , submodule_content text ,tag varchar (10),module_code varchar (10) , module_content text)";
        db.execSQL(user_permission_dn);

        String remedy_mfg_dn = "create table if not exists remedy_mfg_dn ( _id Integer primary key  , mfg varchar (8) ,mark varchar (20) )";
        db.execSQL(remedy_mfg_dn);

        String remedy_mfg_dn1 = "create table if not exists remedy_mfg_dn1( _id Integer primary key  , mfg varchar (8) ,mark varchar (20) )";
        db.execSQL(remedy_mfg_dn1);

        String remedy_a_dn = "create table if not exists remedy_a_dn ( _id Integer primary key  , mark varchar (3) ,value varchar (5) )";
        db.execSQL(remedy_a_dn);

        String olm_version_tab = "create table if not exists olm_version ( _id Integer primary key  , mpu_name text , target_version text ,white_list_version text , black_list_version text)";
        db.execSQL(olm_version_tab);

        String param_remedy_tab = "create table if not exists param_remedy ( _id Integer primary key  , mfg varchar (8) , addr varchar (5) ,modify_value varchar (5) , kind varchar (6))";
        db.execSQL(param_remedy_tab);

        String fault_description_es_tab = "create table if not exists fault_description_es ( _id Integer primary key  , fault_code varchar (3) , fault_description text ,fault_level varchar (3) , fault_type text)";
        db.execSQL(fault_description_es_tab);

        String dn_param_tab = "create table if not exists dn_param (_id integer primary key , data text, tag text, tag1 text)";
        db.execSQL(dn_param_tab);

        String sql_dn_remedy1 = "create table if not exists remedy_content1 (_id integer primary key ,mfg varchar (8),seq varchar (4),groupseq varchar (10),mpu_version varchar (16),content text )";
        db.execSQL(sql_dn_remedy1);

        String sql_dn_remedy = "create table if not exists remedy_content (_id integer primary key ,mfg varchar (8),seq varchar (4),groupseq varchar (10),mpu_version varchar (16),content text )";
        db.execSQL(sql_dn_remedy);
    }

    /**
     * IF EXISTS skips absent names without error. That includes xdr_mod_dn and dn_spec, which
     * createDB never creates.
     */
    private void dropDB(SQLiteDatabase db) {
        LogModel.i("DnHelper", "drop DB");
        List<String> list = new ArrayList<>();
        list.add("mpu_version");
        list.add("fdt_mot");
        list.add("y15_research");
        list.add("fault_description_y15");
        list.add("user_permission_dn");
        list.add("xdr_mod_dn");
        list.add("remedy_mfg_dn");
        list.add("remedy_mfg_dn1");
        list.add("remedy_a_dn");
        list.add("olm_version");
        list.add("param_remedy");
        list.add("fault_description_es");
        list.add("dn_param");
        list.add("dn_spec");
        list.add("remedy_content1");
        list.add("remedy_content");
        for (int i = 0; i < list.size(); i++) {
            // Single quotes around the name are read by SQLite as a table identifier here.
            db.execSQL("DROP TABLE IF EXISTS '" + list.get(i) + "'");
        }

    }


}
