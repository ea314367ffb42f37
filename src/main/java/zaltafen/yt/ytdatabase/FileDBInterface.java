/*
 * Holds the column names and the CREATE statement for one table, rec_file, which has an integer
 * primary key and two text columns. FileDBHelper runs create_tables only when the database is
 * first created.
 */
package zaltafen.yt.ytdatabase;

public class FileDBInterface {

	public static interface rec_file{
        public final static  String _ID = "_id";
        public final static String FILE_NAME = "filename";
        public final static String CDATE = "wdate";	
	}
	protected static interface creat_sql{
		
	}
	
	protected static String[] rec_file_field = {
		rec_file._ID,
		rec_file.FILE_NAME,
		rec_file.CDATE,	
	};
    public static String[] tb_names = {
        "rec_file",
    };
	
	protected static String[] create_tables = {
		"CREATE TABLE IF NOT EXISTS "
				+ tb_names[0]
						+" ("
						+rec_file._ID+" integer primary key , "
						+rec_file.CDATE+" text , "
						+rec_file.FILE_NAME+" text );"

    };

}
