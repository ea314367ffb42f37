/*
 * Opens the "MFCGuide" database through a private SQLiteOpenHelper whose onCreate runs
 * MDBInterface.create_mytable. It can also copy an asset of the same name to a given folder.
 * open() must come before SelectSQL, and close() does nothing.
 */
package zaltafen.yt.ytdatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MDBHelper{

	Context mycontext = null;
	private DBHelper dbhelper = null;
	private SQLiteDatabase sqldb = null;
	
	public MDBHelper(Context context){
		mycontext = context;
	}						
	
	/**
	 * DB_PATH is joined to the name with no separator added, so it must end with one. The asset is
	 * copied in 1024-byte chunks until read reports the end of the stream.
	 */
	public void copyDataBase(String DB_PATH) throws IOException{
		String DB_NAME = "MFCGuide";
		String ASSETS_NAME = "MFCGuide";
		InputStream myInput = mycontext.getAssets().open(ASSETS_NAME);
		String outFileName = DB_PATH + DB_NAME;
		OutputStream myOutput = new FileOutputStream(outFileName);
		byte[] buffer =new byte[1024];
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Arguments in data bind to ? placeholders in strcmd; the caller closes the returned cursor.
	 */
	public Cursor SelectSQL(String strcmd,String[] data){
		Cursor cr = sqldb.rawQuery(strcmd, data);
		if(cr != null){
			return cr;
		}
		return null;
	}
	
	public void open(){
		dbhelper = new DBHelper(mycontext);
		sqldb = dbhelper.getWritableDatabase();
	}
	
	public void close(){
		
	}

	private static class DBHelper extends SQLiteOpenHelper{
		public DBHelper(Context context) {
			super(context,"MFCGuide",null,1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for(String sql : MDBInterface.create_mytable){
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					
		}	
	}	
}
