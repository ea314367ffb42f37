/*
 * Keeps one SQLiteOpenHelper for the database "ANDDB", schema version 210, and shares one writable
 * connection through a counter: openLink opens it on first use, and closeLink closes it when the
 * last user leaves. onCreate runs the statements from MyDBInterface.create_tables and then adds
 * three fixed tables. Upgrades and downgrades drop the tables in MyDBInterface.tb_names and
 * rebuild, so their rows are lost.
 */
package zaltafen.yt.ytdatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

import zaltafen.yt.util.LogModel;

public class MyDBHelper extends SQLiteOpenHelper {
    Context mcontext = null;
    private SQLiteDatabase sql;//定义数据库对象
    private SQLiteDatabase msqldb = null;
    private AtomicInteger mOpenCounter = new AtomicInteger();
    /**
     * volatile makes double-checked locking in getDBHelper publish a fully built instance to other
     * threads.
     */
    private static volatile MyDBHelper myDBHelper;

    private MyDBHelper(Context context) {
        // CursorFactory设置为null,使用默认值
        super(context, "ANDDB", null, 210);
        mcontext = context;
    }

    /**
     * Only the first call's context is used; later calls return the same instance and ignore their
     * argument.
     */
    public static MyDBHelper getDBHelper(Context context) {
        if (myDBHelper == null) {
            synchronized (MyDBHelper.class) {
                if (myDBHelper == null) {
                    myDBHelper = new MyDBHelper(context);
                }
            }
        }
        return myDBHelper;
    }

    //打开数据库连接
    public synchronized SQLiteDatabase openLink() {
        LogModel.i("MyDBHelper", "open:" + mOpenCounter.get());
        // Trace: two openLink calls raise the counter to 2 and share one database; the first
        // closeLink sees 2 and only decrements, and the second sees 1, closes the database, and
        // drops to 0.
        if (mOpenCounter.get() == 0) {
            // Opening new database
            sql = myDBHelper.getWritableDatabase();
        }
        mOpenCounter.incrementAndGet();

        return sql;
    }

    //关闭数据库连接
    public synchronized void closeLink() {
        LogModel.i("MyDBHelper", "close:" + mOpenCounter.get());
        if (mOpenCounter.get() == 1) {
            // Closing database
            if(sql != null && sql.isOpen()) sql.close();
        }

        mOpenCounter.decrementAndGet();
    }


    @Override
    public void close() {
        // intentionally empty; the shared connection is closed by closeLink
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        /*
         * 数据库创建,创建表， SQLite中只支持TEXT(文本型),INTEGER(正整型),REAL(浮点型),BLOB(二进制数据块), DATE/TIME(日期型)
         */
        for (String sql : MyDBInterface.create_tables) {
            sqLiteDatabase.execSQL(sql);
        }
        // Runs after create_tables; its statements use IF NOT EXISTS, so rerunning after dropDB
        // leaves a surviving table unchanged.
        creatDB(sqLiteDatabase);
    }

    public void creatDB(SQLiteDatabase sqLiteDatabase) {

        String beign = "create table if not exists ";
        String generate_form_id = beign
                + "generate_form_id ( _id Integer primary key  , mfg varchar (7) , flag varchar(5) "
                + ",cmtype varchar(10) ,cmmodify varchar(10) , cmfunc varchar(10) , apply_reason varchar(10) ,sn varchar(20 ))";

        sqLiteDatabase.execSQL(generate_form_id);

        String generate_code_data = beign
                + "generate_code_data ( _id Integer primary key  , mfg varchar (7) , cmcode varchar (10) , cmtype varchar (10) , mpuver varchar (10) ,in_cmcrc varchar(10) , in_cmsort varchar(10 ))";
        sqLiteDatabase.execSQL(generate_code_data);

        String generate_code_syi = beign
                + "generate_code_syi ( _id Integer primary key  , mfg varchar (8) , cmcode varchar (13) , cmtype varchar (10) , cmAddr varchar (5) ,cmCodeLen varchar(2) )";
        sqLiteDatabase.execSQL(generate_code_syi);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            // Exceptions are logged and swallowed, so onUpgrade returns normally even if
            // rebuilding stopped partway.
            dropDB(sqLiteDatabase);
            onCreate(sqLiteDatabase);
        } catch (Exception ex) {
            LogModel.printEx("MyDBHelper", ex);
        }

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogModel.i("MyDBHelper", "database from version " + oldVersion + " to " + newVersion);
        // Unlike onUpgrade, this has no catch, so a failure propagates to whoever is opening the
        // database.
        dropDB(db);
        onCreate(db);
    }


    public void dropDB(SQLiteDatabase sqLiteDatabase) {
        // Only tables named in tb_names are dropped; any other table keeps its rows.
        for (String tbName : MyDBInterface.tb_names) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS '" + tbName + "'");
        }
    }

}
