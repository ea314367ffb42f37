/*
 * Manages the device database ANDMTDB, kept under OFLDownLoad.DB_DIR at schema version 182,
 * through one lazily built singleton. Callers get the instance from getDBHelper and then share a
 * single SQLiteDatabase through openLink and closeLink. These count opens so that the handle
 * closes only when the last user lets it go. open and DoSql are a second, uncounted way in. A
 * fresh install runs createDB. An upgrade alters or rebuilds tables by version range and then
 * reruns createDB. A downgrade only reruns createDB.
 */
package zaltafen.yt.ytdatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ythttps.OFLDownLoad;

public class MTDBHelper extends SQLiteOpenHelper{

    /**
     * volatile, so the double-checked locking in getDBHelper hands other threads a fully built
     * instance.
     */
    private static volatile MTDBHelper helper;
    /**
     * Built from OFLDownLoad.DB_DIR, so the file lives in that folder, which the constructor
     * creates.
     */
    private static final String DATABASE_NAME = OFLDownLoad.DB_DIR + File.separator + "ANDMTDB";
    /**
     * Shared handle for openLink and closeLink: opened by the first link and closed by the last.
     */
    private SQLiteDatabase sql;
    /**
     * Separate handle set by open() and read only by DoSql.
     */
    private SQLiteDatabase msqldb = null;
    //计数器
    private AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * Private, so instances come only from getDBHelper. Version 182 triggers onCreate, onUpgrade
     * or onDowngrade when a database is first fetched, not during construction.
     */
    private MTDBHelper(Context context) {
        super(context, DATABASE_NAME, null, 182);
        // SQLite does not make the folder: a first run on a phone without it could not open the file.
        new File(OFLDownLoad.DB_DIR).mkdirs();
    }

    /**
     * The unlocked read skips the lock once the instance exists, and the second read inside the
     * lock stops two threads from both building it. The first caller's context is the one kept;
     * later context arguments are ignored.
     */
    public static MTDBHelper getDBHelper(Context context) {
        MTDBHelper localInstance = helper;
        if (localInstance == null) {
            synchronized (MTDBHelper.class) {
                localInstance = helper;
                if (localInstance == null) {
                    helper = localInstance = new MTDBHelper(context);
                }
            }
        }
        return helper;
    }

    /**
     * Only the first link opens the database; later links reuse the handle. Example: the counter
     * goes from 0 to 1 and opens the handle, then a second call returns the same handle and makes
     * it 2. Each call must be paired with closeLink.
     */
    public synchronized SQLiteDatabase openLink() {
        LogModel.i("YT##MTDBHelper", "open:" + mOpenCounter.get());
        if (mOpenCounter.get() == 0) {
            sql = helper.getWritableDatabase();
        }
        mOpenCounter.incrementAndGet();
        return sql;
    }

    /**
     * The check runs before the decrement, so only the last link closes the handle. Example: 2 to
     * 1 leaves it open, while 1 to 0 closes it.
     */
    public synchronized void closeLink() {
        LogModel.i("YT##MTDBHelper", "close:" + mOpenCounter.get());
        if (mOpenCounter.get() == 1 && sql != null && sql.isOpen()) {
            sql.close();
        }
        mOpenCounter.decrementAndGet();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDB(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A failing statement is logged and rethrown, so the upgrade is rolled back and
        // SQLiteOpenHelper keeps the old version.
        try {
            int currVersion = oldVersion;
            // Every case label falls through to default, so the same version checks run whatever
            // the old version. Each block below is gated by its own version numbers.
            switch (currVersion) {
                case 128:
                case 56:
                default:
                    LogModel.i("YT##MTDBHelper", "database from version " + oldVersion + " to " + newVersion);
                    // Below 174, gtime is rebuilt: renamed, recreated with the extra columns, and
                    // only mfg_no, cdate, run_hours and run_times are copied back. Every other
                    // column starts out null.
                    if (oldVersion < 174) {
                        String alert = "ALTER TABLE 'gtime' RENAME TO 'temp_gtime'";
                        db.execSQL(alert);
                        alert = "DROP TABLE IF EXISTS 'gtime'";
                        db.execSQL(alert);
                        //recreate the table
                        alert = "CREATE TABLE IF NOT EXISTS gtime (_id integer primary key , mfg_no text , cdate text , empl text , run_hours text , count_15b text , count_10t text , bend_count text , door_count text , run_distance text , run_times text , mark text );";
                        db.execSQL(alert);
                        alert = "INSERT INTO 'gtime' (mfg_no,cdate,run_hours,run_times) SELECT mfg_no,cdate,run_hours,run_times FROM" +
                                " 'temp_gtime'";
                        db.execSQL(alert);

                        alert = "DROP TABLE 'temp_gtime'";
                        db.execSQL(alert);
                        // local_countermea is dropped for any old version below 174, and two more
                        // tables go as well below 167. Example: old 160 drops all three, while old
                        // 170 drops only local_countermea.
                        String sql = "drop table if exists local_countermea";
                        db.execSQL(sql);
                        if (oldVersion < 167) {
                            sql = "drop table if exists olm_mob_phone";
                            db.execSQL(sql);
                            sql = "drop table if exists pda_commoncollectdata";
                            db.execSQL(sql);

                        }

                    }

                    // Each block runs when old < N ≤ new, so a jump across several versions
                    // applies every step. Example: 177 to 182 skips the gtime rebuild and runs the
                    // 178, 180, 179, 181 and 182 blocks in code order.
                    if (newVersion >= 178 && oldVersion < 178) {
                        String al1 = "ALTER TABLE y15_icver ADD COLUMN mpu_u9 TEXT";
                        String al2 = "ALTER TABLE y15_icver ADD COLUMN mpu_u10 TEXT";
                        String al3 = "ALTER TABLE y15_icver ADD COLUMN pws TEXT";
                        db.execSQL(al1);
                        db.execSQL(al2);
                        db.execSQL(al3);
                    }

                    if (newVersion >= 180 && oldVersion < 180) {
                        String al1 = "ALTER TABLE y15_icver ADD COLUMN sdc_u1 TEXT";
                        String al2 = "ALTER TABLE y15_icver ADD COLUMN sdc_u2 TEXT";
                        db.execSQL(al1);
                        db.execSQL(al2);
                    }
                    // The trailing onCreate call creates this table too, so both statements use if
                    // not exists.
                    if (newVersion >= 179 && oldVersion < 179) {
                        // pda_model4g
                        String baseInfo4GModel = "create table if not exists pda_model4g" +
                                " (_id Integer primary key  , mfg_no varchar (8),cdate varchar (20),empl varchar (11)," +
                                "imei varchar (50),iccid varchar (50),state text,simstate text,rssi text)";
                        db.execSQL(baseInfo4GModel);
                    }
                    //参数读取
                    if (newVersion >= 181 && oldVersion < 181) {
                        String param_read = "create table if not exists param_read ( _id Integer primary key  , mfg varchar (8) " +
                                ",addr varchar (8),param varchar (8),user text,read_date text)";
                        db.execSQL(param_read);
                    }
                    // Adds the same two columns as the 180 block, but checks for them first.
                    // Example: 179 to 182 adds them in the 180 block, and here hasColumn finds
                    // them, so there is no duplicate-column error.
                    if (newVersion >= 182 && oldVersion < 182) {
                        String al1 = "ALTER TABLE y15_icver ADD COLUMN sdc_u1 TEXT";
                        String al2 = "ALTER TABLE y15_icver ADD COLUMN sdc_u2 TEXT";
                        if (!hasColumn(db, "y15_icver", "sdc_u1")) {
                            db.execSQL(al1);
                        }
                        if (!hasColumn(db, "y15_icver", "sdc_u2")) {
                            db.execSQL(al2);
                        }
                    }
                    // Rerunning createDB adds any table still missing. Its if-not-exists
                    // statements leave existing tables and rows alone, but read_code_data is
                    // dropped on every upgrade.
                    onCreate(db);

                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT##MTDBHelper", e);
            throw e;
        }

    }

    /**
     * A LIMIT 0 query returns no rows, but its cursor still carries the column names, so
     * getColumnIndex gives -1 only when the column is absent. The table name is concatenated into
     * the SQL, not bound.
     */
    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        try {
            return cursor.getColumnIndex(column) != -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Replaces the default, which throws on a downgrade. Here it only logs and reruns createDB, so
     * the stored version drops to the lower number while tables stay as they are, apart from
     * read_code_data being dropped.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogModel.i("YT##MTDBHelper", "Can't downgrade database from version " + oldVersion + " to "
                + newVersion);
        onCreate(db);
    }

    //create every table
    public void createDB(SQLiteDatabase db) {
        // Runs the MTDBInterface create lists first, then the tables declared inline. onCreate,
        // every upgrade and every downgrade call this, so each create statement must tolerate a
        // table that already exists.
        for (String sql : MTDBInterface.pda_create_tables) {
            db.execSQL(sql);
        }
        for (String sql : MTDBInterface.my_pda_create_tables) {
            db.execSQL(sql);
        }
        //local info
        String lformat = "create table if not exists localinfo( id Integer primary key  ,"
                + " mfg_no varchar (100) ,time varchar (1000) ,runcode varchar(100),errcode varchar(100)," +
                "direction varchar(100),speed varchar(100),currentf varchar(100),targef varchar(100),dr varchar(100)," +
                "savetime varchar(100))";
        db.execSQL(lformat);
        lformat = "create table if not exists mpa_set( id Integer primary key  " +
                ", mfg_no varchar (100) ,flag varchar (100) ,time varchar(100))";
        db.execSQL(lformat);
        lformat = "create table if not exists flag_survey( id Integer primary key  " +
                ", mfg_no varchar (100) ,flag varchar (100) ,time varchar(100))";

        db.execSQL(lformat);

        // No primary key column is declared here, so rows are told apart only by SQLite's implicit
        // rowid.
        lformat = "create table if not exists  collect_message (save_time varchar(100),mfg_no varchar (100) " +
                ", data varchar (1000) , name varchar(100)" +
                " , time_tag varchar(100) )";
        db.execSQL(lformat);
        lformat = "create table if not exists  balance_message (_id Integer primary key  , mfg_no varchar (100) ,load varchar(100)" +
                ",  load_r varchar (100) ," +
                " way varchar(100) , speed varchar(100) ," +
                "current varchar(100)" +
                ",  voltage varchar (100) ," +
                " flag varchar(100) )";
        db.execSQL(lformat);

        String remedy_y15 = "create table if not exists remedy_y15 ( _id Integer primary key " +
                " , group_no varchar (100) , mfg_no varchar (100) , number varchar (100) " +
                ", total_packages varchar (100) , base_flag varchar(100) , base_ver varchar(100) ," +
                "system_ver varchar(100) , data varchar(100), info varchar(1000),info_flag varchar (100 ))";
        db.execSQL(remedy_y15);

        String remedy_y20 = "create table if not exists remedy_y20 ( _id Integer primary key " +
                " , group_no varchar (100) , mfg_no varchar (100) , number varchar (100) " +
                ", total_packages varchar (100) , base_flag varchar(100) , base_ver varchar(100) ," +
                "system_ver varchar(100) , data varchar(100), info varchar(1000),info_flag varchar (100 ))";
        db.execSQL(remedy_y20);

        // Dropped and never recreated, so this table is removed on creation and on every upgrade
        // or downgrade.
        String sql = "drop table if exists read_code_data";
        db.execSQL(sql);
        //fault info
        String create4 = "create table if not exists fault_info " +
                "(_id Integer primary key  , mfg_no varchar (8)" +
                ",readTime varchar (20),time varchar (20)," +
                "acd varchar (4),code varchar (4)," +
                "currentFloor varchar (4),targetFloor varchar (4)" +
                ",speed varchar (4),bit1 varchar (4),bit2 varchar (4)," +
                "direction varchar (4),load varchar (4),orderInfo varchar (4)," +
                "status varchar (4),faultInfo varchar (4),h8Ver varchar (16)" +
                ",indexInfo varchar (4),page varchar (4),deliver varchar (4))";
        db.execSQL(create4);

        //ent_temp
        String create5 = "create table if not exists ent_temp (_id Integer primary key  , mfg_no varchar (8),readTime varchar (20)" +
                ",address varchar (5),length varchar (5),mark varchar (5),value text)";

        db.execSQL(create5);
        // pda_model4g
        String baseInfo4GModel = "create table if not exists pda_model4g (_id Integer primary key  , mfg_no varchar (8),cdate varchar (20),empl varchar (11)," +
                "imei varchar (50),iccid varchar (50),state text,simstate text,rssi text)";
        db.execSQL(baseInfo4GModel);
        //参数读取
        String param_read = "create table if not exists param_read ( _id Integer primary key  , mfg varchar (8) " +
                ",addr varchar (8),param varchar (8),user text,read_date text)";
        db.execSQL(param_read);

    }

    /**
     * Fetches the helper's cached writable handle for DoSql without touching mOpenCounter.
     */
    public void open() {
        msqldb = getWritableDatabase();
    }

    /**
     * Empty override: closing this helper never closes the database, so only closeLink does.
     */
    @Override
    public void close() {}

    /**
     * Needs open() first. It always returns true, and a failing statement throws an SQLException
     * from execSQL.
     */
    public boolean DoSql(String sql) {
        msqldb.execSQL(sql);
        return true;
    }

}
