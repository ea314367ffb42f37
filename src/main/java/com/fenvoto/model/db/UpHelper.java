/*
 * Holds one process-wide SQLiteOpenHelper for "UpDB" at schema version 14 and shares a single
 * writable connection through a reference count. Each openLink must be matched by one closeLink:
 * the first open opens the database and the last close closes it. createDB lays out every table
 * with create-if-not-exists, so it runs on creation, after each migration and on downgrade to add
 * whatever is missing. Upgrades either discard the parameter and factory tables or rebuild
 * upload_factory in place, depending on the old version.
 */
package com.fenvoto.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

import zaltafen.yt.util.LogModel;

public class UpHelper extends SQLiteOpenHelper {
    /**
     * Built lazily under double-checked locking in getDBHelper; volatile so the unlocked null
     * check never sees a half-built helper.
     */
    private static volatile UpHelper helper;
    //Java atomic package mOpenCounter
    private final AtomicInteger mOpenCounter = new AtomicInteger();
    /**
     * Kept in a field because both createDB and the version-13 migration run it, and the migration
     * must rebuild the table with the current layout, including read_date.
     */
    private final String upload_factory_tab = "create table if not exists upload_factory ("
            + "_id integer primary key , "
            + "mfg varchar (8), "
            + "ver varchar (4), "
            + "factory text, "
            + "node vachar(3), "
            + "data text, "
            + "tag text, "
            + "flag text, "
            + "read_date text)";
    private SQLiteDatabase sql;

    private UpHelper(Context context) {
        super(context, "UpDB", null, 14);
    }

    /**
     * Only the first call constructs the helper; the context given to later calls is not used.
     */
    public static UpHelper getDBHelper(Context context) {
        if (helper == null) {
            synchronized (UpHelper.class) {
                if (helper == null) {
                    helper = new UpHelper(context);
                }
            }
        }
        return helper;
    }

    /**
     * Fetches the writable database only when no holder is counted, then counts the caller; later
     * callers get the same handle from sql.
     */
    public synchronized SQLiteDatabase openLink() {
        LogModel.i("YT##UpHelper", "open:" + mOpenCounter.get());
        if(mOpenCounter.get() == 0)
        {
            sql = helper.getWritableDatabase();
        }
        mOpenCounter.incrementAndGet();
        return sql;
    }

    public synchronized void closeLink()
    {
        LogModel.i("YT##UpHelper","close:" + mOpenCounter.get());
        // Only the last holder closes. With two holders, the first close just lowers the count to
        // 1. The second close sees 1, closes the handle and leaves 0, so the next openLink
        // reopens.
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
        // onUpgrade is only reached with oldVersion from 1 to 13, so the default branch handles
        // two cases: below 13, or exactly 13. SQLiteOpenHelper runs it inside a transaction, so a
        // failing statement leaves the old schema and version in place.
        switch (oldVersion){
            default:
                // From any version before 13, these three tables are dropped with their rows, and
                // createDB below recreates them empty. For example, an upgrade from 12 ends with
                // an empty upload_factory that has read_date.
                if(oldVersion < 13){
                    db.execSQL("DROP TABLE IF EXISTS ft3x_param_old");
                    db.execSQL("DROP TABLE IF EXISTS ft3x_param");
                    db.execSQL("DROP TABLE IF EXISTS upload_factory");
                }
                if(oldVersion == 13){
                    // The rename must come first, for two reasons: create-if-not-exists would
                    // otherwise keep the old upload_factory, and the rows must survive until they
                    // are copied.
                    db.execSQL("ALTER TABLE upload_factory RENAME TO temp_upload_factory");
                    // After the rename no table is named upload_factory, so this drop finds
                    // nothing and the create below always builds a fresh table.
                    db.execSQL("DROP TABLE IF EXISTS upload_factory");
                    db.execSQL(upload_factory_tab);
                    // Copies the seven shared columns. _id is not listed, so copied rows get new
                    // ids, and read_date is null in every copied row.
                    db.execSQL("INSERT INTO upload_factory (mfg,ver,factory,node,data,tag,flag) " +
                            "SELECT mfg,ver,factory,node,data,tag,flag FROM temp_upload_factory");
                    // Dropped only after the copy, so the rows are already in the new table when
                    // the old one goes.
                    db.execSQL("DROP TABLE temp_upload_factory");
                }
                // Runs on both paths to add every table still missing, including the three dropped
                // above.
                createDB(db);
        }
    }

    /**
     * Overrides the default that throws on a downgrade; tables are only added if missing, and
     * existing rows stay.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogModel.i("YT##UpHelper", "database from version " + oldVersion + " to " + newVersion);
        createDB(db);
    }

    private void createDB(SQLiteDatabase db) {

        String mission_up_tab = "create table if not exists mission_up ( "
                + "_id integer primary key , "
                + "seq text, "
                + "mfg varchar (7), "
                + "code varchar (5), "
                + "data_up text, "
                + "read_date text  )";
        db.execSQL(mission_up_tab);

        String dr_record_tab = "create table if not exists dr_record ( "
                + "_id Integer primary key  , "
                + "mfg_no varchar (8), "
                + "read_date text,"
                + "xdr_code varchar(4), "
                + "time_yy varchar(2),"
                + "time_mm varchar(2), "
                + "time_dd varchar(2),"
                + "time_hh varchar(2), "
                + "time_mi varchar(2),"
                + "time_ss varchar(2), "
                + "phone_version varchar(5),"
                + "xdr_version varchar(14), "
                + "tag varchar(10),"
                + "xdr_cnt varchar(2), "
                + "data varchar(64),"
                + "remark1 text, "
                + "remark2 text)";
        db.execSQL(dr_record_tab);

        // Has the same columns as collect_data below, but the two are separate tables.
        String collect_data_tab = "create table if not exists 'pda_commoncollectdata' ( "
                + "_id Integer primary key  , "
                + "employee_no text , "
                + "identity text ,"
                + "data text,"
                + "flag text,"
                + "read_date text)";
        db.execSQL(collect_data_tab);

        String collect_data_tab1 = "create table if not exists 'collect_data' ( "
                + "_id Integer primary key  , "
                + "employee_no text , "
                + "identity text ,"
                + "data text,"
                + "flag text,"
                + "read_date text)";
        db.execSQL(collect_data_tab1);

        String burn_result_tab = "create table if not exists burn_result ( "
                + "_id Integer primary key  , "
                + "employee_no varchar (8) , "
                + "chip_name text ,"
                + "mfg varchar (8) ,"
                + "version_code text,"
                + "date text)";
        db.execSQL(burn_result_tab);

        /**y15 Hardware verification record*/
        String y15_research_tab = "create table if not exists y15_research_up ( "
                + "_id Integer primary key  , "
                + "employee_no varchar (8) , "
                + "content_id varchar (5),"
                + "mfg varchar (8) ,"
                + "content text,"
                + "date text)";
        db.execSQL(y15_research_tab);

        /**param table*/
        String up_param_tab = "create table if not exists 'up_param' ("
                + "_id integer primary key , "
                + "mfg varchar (8), "
                + "ver varchar (4), "
                + "data text, "
                + "tag vachar(6), "
                + "node varchar(3),"
                + "md5 varchar(33), "
                + "tag1 text, "
                + "tag2 text)";
        db.execSQL(up_param_tab);
        /**factory table*/
        db.execSQL(upload_factory_tab);

        /**Import record table*/
        String import_result_tab = "create table if not exists import_result ( "
                + "_id Integer primary key  , "
                + "mfg varchar (8) ,"
                + "mpu_no text,"
                + "sheet_no text,"
                + "node text,"
                + "date text)";
        db.execSQL(import_result_tab);
        String ft3x_param_tab = "create table if not exists ft3x_param ( "
                + "_id Integer primary key  , "
                + "mfg varchar (8) ,"
                + "data text,"
                + "nodes varchar (3),"
                + "read_date text)";
        db.execSQL(ft3x_param_tab);
        String ft3x_param_old_tab = "create table if not exists ft3x_param_old ( "
                + "_id Integer primary key  , "
                + "mfg varchar (8) ,"
                + "version text,"
                + "data text,"
                + "nodes varchar (3),"
                + "read_date text)";
        db.execSQL(ft3x_param_old_tab);
        String param_modify_tab = "create table if not exists modify_param ( "
                + "_id Integer primary key  , "
                + "mfg varchar (8) ,"
                + "chip text,"
                + "ad varchar (8),"
                + "old_value varchar (8),"
                + "new_value varchar (8),"
                + "modify_value varchar (8),"
                + "tag text,"
                + "read_date text)";
        db.execSQL(param_modify_tab);
        String chip_param_tab = "create table if not exists chip_param ( "
                + "_id Integer primary key  , "
                + "mfg varchar (8) ,"
                + "chip text,"
                + "ad varchar (8),"
                + "value varchar (8),"
                + "read_date text)";
        db.execSQL(chip_param_tab);
        String icver_upgrade_tab = "create table if not exists icver_upgrade ( "
                + "_id Integer primary key  , "
                + "mfg varchar (8) ,"
                + "chip_name text,"
                + "version_code varchar (16),"
                + "date text)";
        db.execSQL(icver_upgrade_tab);
    }

    public interface tab {
    }
}
