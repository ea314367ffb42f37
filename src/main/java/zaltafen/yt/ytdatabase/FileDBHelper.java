/*
 * Wraps a private SQLiteOpenHelper for the database "FLDB" at version 1, whose onCreate runs the
 * FileDBInterface create statements. open() must come before Select or DoSql, because both use the
 * handle it stores. close() does nothing, so that handle stays open.
 */
package zaltafen.yt.ytdatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FileDBHelper {
	
	Context mcontext = null;
	private DBHelper mDBHelper = null;
	private SQLiteDatabase msqldb = null;

	
	public FileDBHelper(Context context){
		mcontext = context;
	}
	public void open(){
		mDBHelper = new DBHelper(mcontext);
		msqldb = mDBHelper.getWritableDatabase();
	}
	public void close(){
		
	}
	
	
	/**
	 * Runs raw SQL with no bound arguments and hands back the cursor, which the caller must close.
	 */
	public Cursor Select(String strcmd){
		Cursor cr = msqldb.rawQuery(strcmd,null);
		if(cr != null){
			return cr;
		}
		return null;
	}
	
	/**
	 * Always returns true; a failing statement shows up as an SQLException thrown by execSQL.
	 */
	public boolean DoSql(String sql){
		msqldb.execSQL(sql);
		return true;		
	}
	
	private static class DBHelper extends SQLiteOpenHelper{

		public DBHelper(Context context) {
			super(context,"FLDB",null,1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for(String sql : FileDBInterface.create_tables){
				db.execSQL(sql);
			}	
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
	}

}
