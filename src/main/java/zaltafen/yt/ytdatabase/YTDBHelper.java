/*
 * Opens and builds the app's SQLite database file YTDB through one shared helper object.
 * getDBHelper creates that single instance lazily, and openLink and closeLink share one
 * SQLiteDatabase by counting their callers. The create, upgrade and downgrade hooks all run
 * createTable, whose statements only add tables that are missing. An upgrade to version 189
 * rebuilds up_param so it gains new columns, and it keeps the old rows only when coming from
 * version 188.
 */
package zaltafen.yt.ytdatabase;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

import zaltafen.yt.util.LogModel;

public class YTDBHelper extends SQLiteOpenHelper {

	/**
	 * Volatile so that the double-checked locking in getDBHelper never hands out a partly built
	 * instance.
	 */
	private static volatile YTDBHelper helper;
	/**
	 * Number of openLink calls not yet matched by closeLink. The shared connection stays open
	 * while this is above zero.
	 */
	private final AtomicInteger mOpenCounter = new AtomicInteger();
	/**
	 * Schema version passed to SQLiteOpenHelper. A stored database with a lower version triggers
	 * onUpgrade, and one with a higher version triggers onDowngrade.
	 */
	private static int version = 189;
	private SQLiteDatabase sql;
	/**
	 * Current up_param schema, including the md5 and tag columns. SQLite does not enforce the
	 * varchar lengths; they only give these columns text affinity.
	 */
	private String sql_up_param = "create table if not exists up_param (_id integer primary key , type vachar(6), mfg varchar (8), ver varchar (4), data text , flag varchar(3), node varchar(3),md5 varchar(33),tag varchar(3))";

	private YTDBHelper(Context context) {
		super(context, "YTDB", null, version);
	}

	/**
	 * Only the first call's context is used. Later calls return the existing instance, whatever
	 * context they pass.
	 */
	public static YTDBHelper getDBHelper(Context context) {
		if (helper == null) {
			synchronized (YTDBHelper.class) {
				if (helper == null) {

					helper = new YTDBHelper(context);

				}
			}
		}
		return helper;
	}

	/**
	 * Each call must be paired with one closeLink. The first caller opens the writable database,
	 * and later callers get the same object while the count stays above zero. Synchronized keeps
	 * the check and the increment together.
	 */
	public synchronized SQLiteDatabase openLink() {
		LogModel.i("**YTDBHelper", "open:" + mOpenCounter.get());
		if (mOpenCounter.get() == 0) {
			// Opening new database
			sql = helper.getWritableDatabase();
		}
		mOpenCounter.incrementAndGet();
		return sql;

	}

	/**
	 * Closes the connection only when the last holder leaves. With a count of 1 the database
	 * closes and the count drops to 0, so the next openLink opens it again.
	 */
	public synchronized void closeLink() {
		LogModel.i("**YTDBHelper", "close:" + mOpenCounter.get());
		if (mOpenCounter.get() == 1) {
			// Closing database
			if (sql != null && sql.isOpen())
				sql.close();

		}
		mOpenCounter.decrementAndGet();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Coming from 188, up_param is renamed, recreated with the new columns and refilled with
		// type, mfg, ver, data and node. Flag, md5 and tag start as NULL, and _id values are
		// assigned afresh. Any other older version loses up_param and its rows, and createTable
		// then recreates it empty.
		try {
			if (oldVersion == 188) {
				db.execSQL("ALTER TABLE 'up_param' RENAME TO 'temp_up_param'");
				// After the rename no table of this name remains, so nothing is dropped here.
				db.execSQL("DROP TABLE IF EXISTS 'up_param'");
				db.execSQL(sql_up_param);
				db.execSQL("INSERT INTO 'up_param' (type,mfg,ver,data,node) SELECT type,mfg,ver,data,node FROM 'temp_up_param'");
				db.execSQL("DROP TABLE 'temp_up_param'");
			}else {
				db.execSQL("DROP TABLE IF EXISTS 'up_param'");
			}
		} catch (SQLException e) {
			// A failed statement is only logged; createTable still runs afterwards.
			LogModel.printEx("**YTDBHelper", e);
		}
		// IF NOT EXISTS leaves the other tables with their columns and rows unchanged.
		createTable(db);

	}

	/**
	 * Overridden so that a falling version number does not reach SQLiteOpenHelper's default
	 * handling, which throws. Here only missing tables are created, and nothing is dropped.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogModel.i("**YTDBHelper", "database from version " + oldVersion
				+ " to " + newVersion);
		createTable(db);
	}

	/**
	 * Every statement uses if not exists, so onCreate, onUpgrade and onDowngrade can all call this
	 * method. An existing table keeps its old columns, which is why onUpgrade has to drop or
	 * rebuild up_param before it can change.
	 */
	private void createTable(SQLiteDatabase db) {

		
		String sql_dn_remedy = "create table if not exists remedy_content (_id integer primary key ,mfg varchar (8),seq varchar (4),content text )";
		db.execSQL(sql_dn_remedy);
		
		String sql_up_address3 = "create table if not exists up_address153 (_id integer primary key , mfg varchar (8), ver varchar (4), data text , flag varchar(3) , node varchar(3))";
		db.execSQL(sql_up_address3);
		
		String sql_up_address2 = "create table if not exists up_address152 (_id integer primary key , mfg varchar (8), ver varchar (4), data text , flag varchar(3) , node varchar(3))";
		db.execSQL(sql_up_address2);
		
		String sql_dn_address = "create table if not exists dn_address (_id integer primary key , data text )";
		db.execSQL(sql_dn_address);
		
		String sql_auth_code = "create table if not exists read_code_data ( _id Integer primary key  , mfg varchar (10) , cmcrc varchar (5) , cmsort varchar (5) , cmver varchar (5) , authcrc varchar(5) , mpuver varchar(5) , cmlock varchar (5), flag varchar(3) )";
		db.execSQL(sql_auth_code);		
		
		String sql_dn_address_09 = "create table if not exists dn_address_09 (_id integer primary key , data text )";
		db.execSQL(sql_dn_address_09);
		
		String sql_up_address_092 = "create table if not exists up_address_092 (_id integer primary key , mfg varchar (8), ver varchar (4), data text , flag varchar(3),node varchar(3))";
		db.execSQL(sql_up_address_092);
		
		String sql_up_address_093 = "create table if not exists up_address_093 (_id integer primary key , mfg varchar (8), ver varchar (4), data text , flag varchar(3),node varchar(3))";
		db.execSQL(sql_up_address_093);	

		db.execSQL(sql_up_param);	
		
		String sql_dn_param = "create table if not exists dn_param (_id integer primary key , data text, type text )";
		db.execSQL(sql_dn_param);	
		
		// 试配相关数据文件
		db.execSQL("create table if not exists  balance_0 (_id Integer primary key  , mfg_no varchar (100) ,load varchar(100),  load_r varchar (100) , way varchar(100) , speed varchar(100) ,current varchar(100),  voltage varchar (100) , flag varchar(100) )");				
		
		
		
	}
	
}
