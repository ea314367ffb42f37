/*
 * Owns the "DnDB2" SQLite database at schema version 14 as a process-wide singleton. It uses the
 * same pattern as DnHelper: the first openLink opens the writable database, the matching last
 * closeLink closes it, and each openLink needs exactly one closeLink. A version change in either
 * direction drops the tables named by getTabList, plus MFG and SPEC, and then runs createDB.
 * getTabList is public, so other code can enumerate the same table names.
 */
package com.fenvoto.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import zaltafen.yt.util.LogModel;

public class DnHelper2 extends SQLiteOpenHelper {


    /**
     * The connection shared by current users. It is valid only while the counter is above zero.
     */
    private SQLiteDatabase sql;
    private final AtomicInteger mOpenCounter = new AtomicInteger();
    /**
     * volatile makes the double-checked null test in getDBHelper see a fully built instance.
     */
    private static volatile DnHelper2 helper;

    /**
     * The first caller's Context builds the instance, and later calls ignore their argument.
     */
    public static DnHelper2 getDBHelper(Context context) {
        if (helper == null) {
            synchronized (DnHelper2.class) {
                if (helper == null) {
                    helper = new DnHelper2(context);
                }
            }
        }
        return helper;
    }

    private DnHelper2(Context context) {
        // Raising or lowering the version 14 makes the next open drop and recreate the tables.
        super(context, "DnDB2", null, 14);
    }

    /**
     * 打开是用这个
     */
    public synchronized SQLiteDatabase openLink() {
        LogModel.i("YT**DnHelper2", "open:" + mOpenCounter.get());
        // Only the first user opens the database and triggers schema callbacks. Count 0 opens and
        // becomes 1; higher counts reuse the same connection.
        if (mOpenCounter.get() == 0) sql = helper.getWritableDatabase();
        mOpenCounter.incrementAndGet();
        return sql;
    }

    /**
     * 关闭时用这个
     */
    public synchronized void closeLink() {
        LogModel.i("YT**DnHelper2", "close:" + mOpenCounter.get());
        // Count 1 closes the connection and then drops to 0. Any higher count is only decremented.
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
        // Upgrades and downgrades both discard rows in the dropped tables. There are no
        // per-version migrations.
        dropDB(db);
        createDB(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogModel.i("YT**DnHelper2", "database from version " + oldVersion + " to " + newVersion);
        dropDB(db);
        createDB(db);
    }

    private void createDB(SQLiteDatabase db) {
        LogModel.i("YT**DnHelper2", "create DB");

        // "if not exists" keeps existing tables and their rows, so tables skipped by dropDB keep
        // their old columns.
        String tab_record = "create table if not exists tab_record ( _id Integer primary key  , tab text , md5 text )";
        db.execSQL(tab_record);

        String mob_tad = "create table if not exists MOB ( _id Integer primary key  , SDATE text ,AUTHLEVEL text,OLM_GROUP text ,SIM text,AUTH text ,LIMIT_NUM text,IMSI text ,VERSION varchar (10),CNT varchar (2) ,IMEI text,LOCATION_TAG varchar (10) ,LOCATION_GAP varchar (10) ,EMPLOYEE_NO varchar (8) ,REMIND_TIME varchar (2),PHOTO_LOC varchar (2) )";
        db.execSQL(mob_tad);

        String dr_mod_tad = "create table if not exists XDRMOD ( _id Integer primary key  , MFG_NO varchar (8) ,MOD_BUS varchar (5) ,MOD_VALUE varchar (5) )";
        db.execSQL(dr_mod_tad);

        String compensation_tab = "create table if not exists COMPENSATION ( _id Integer primary key  , MFG_NO varchar (8) ,CONTENT text ,ADDR varchar (7) ,DATA varchar (5) )";
        db.execSQL(compensation_tab);

        String compensation_reset_tab = "create table if not exists COMPENSATIONRESET ( _id Integer primary key  , ADDR varchar (7) ,DATA varchar (5) )";
        db.execSQL(compensation_reset_tab);

        String user_permission_tab = "create table if not exists USERPERMISSION ( _id Integer primary key  , SUBFUNCTION_CODE varchar (10) , SUBFUNCTION_CONTENT text ,FUNCTION_CODE varchar (10) , FUNCTION_CONTENT text ,SUBMODULE_CODE varchar (10) , SUBMODULE_CONTENT text ,TAG varchar (10),MODULE_CODE varchar (10) , MODULE_CONTENT text)";
        db.execSQL(user_permission_tab);

        String mfg_spec_tab = "create table if not exists MFGSPEC ( _id Integer primary key  , MFG_NO varchar (8) ,SPEC text ,SPEC1 text ,TAG varchar (8),IF_ONLINE varchar (4) ,DJ_MARK varchar (4) )";
        db.execSQL(mfg_spec_tab);

        String des_spec_tab = "create table if not exists DESSPEC ( _id Integer primary key  , MFG_NO varchar (8) ,SPEC_CODE varchar (4) ,SPEC_VALUE varchar (4)  )";
        db.execSQL(des_spec_tab);

        String common_mission_tab = "create table if not exists COMMONMISSION ( _id Integer primary key , SEQ text, CODE varchar (5), NAME text, MFG varchar (8), RANK varchar (5), TAG varchar (5), DATA text )";
        db.execSQL(common_mission_tab);

        String no_fault_power_tab = "create table if not exists UNFAULTPOWER ( _id Integer primary key , MFG_NO varchar (5), NOTICE text )";
        db.execSQL(no_fault_power_tab);

        // NO is quoted because it is an SQL keyword; quoting makes SQLite accept it as a column
        // name.
        String important_tab = "create table if not exists IMPO ( _id Integer primary key , QUARTER varchar (4), PART text,'NO' varchar (4), ITEMS text,PHOTO varchar (3), TYPE varchar (3) )";
        db.execSQL(important_tab);

        String key_value_tab = "create table if not exists KEY_VALUE ( _id Integer primary key , NAME text, CONTENT text )";
        db.execSQL(key_value_tab);

        String group_tag_tab = "create table if not exists GROUPTAG ( _id Integer primary key , ADDR varchar (5), TAG varchar (2) )";
        db.execSQL(group_tag_tab);

        String lose_mfg_tab = "create table if not exists LOSEMFG ( _id Integer primary key , MFG_NO varchar (7), SPEC1 varchar (10) )";
        db.execSQL(lose_mfg_tab);

        String iotmfg_tab = "create table if not exists IOTMFG ( _id Integer primary key , MFG_NO varchar (7), REGISTER_ID varchar (30),ADDRESS varchar (200), CITY varchar (30),REMARK varchar (60), MFG_LAT varchar (30),MFG_LONG varchar (30) )";
        db.execSQL(iotmfg_tab);

    }

    /**
     * IMPO and KEY_VALUE are not in getTabList, so a version change leaves them with their rows
     * and columns, and createDB's IF NOT EXISTS leaves them untouched.
     */
    private void dropDB(SQLiteDatabase db) {
        LogModel.i("YT**DnHelper2", "drop DB");
        List<String> list = getTabList();
        for (int i = 0; i < list.size(); i++) {
            db.execSQL("DROP TABLE IF EXISTS '" + list.get(i) + "'");
        }
        // MFG and SPEC are dropped by name even though createDB does not create them. IF EXISTS
        // skips them when they are absent.
        db.execSQL("DROP TABLE IF EXISTS MFG");
        db.execSQL("DROP TABLE IF EXISTS SPEC");

    }

    /**
     * Each call returns a new list, so callers may change it without affecting dropDB. The return
     * type is raw; every element is a String table name.
     */
    public static List getTabList() {
        List<String> list = new ArrayList<>();
        list.add("tab_record");
        list.add("MOB");
        list.add("XDRMOD");
        list.add("COMPENSATION");
        list.add("COMPENSATIONRESET");
        list.add("USERPERMISSION");
        list.add("MFGSPEC");
        list.add("DESSPEC");
        list.add("COMMONMISSION");
        list.add("UNFAULTPOWER");
        list.add("GROUPTAG");
        list.add("LOSEMFG");
        list.add("IOTMFG");
        return list;
    }

}
