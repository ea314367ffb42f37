/*
 * Defines the mfc_guide table: its column-name constants, a field array, the table name, a
 * comma-separated column list in sql_name, and the CREATE statement that MDBHelper runs on first
 * creation. Every column except _id is declared text.
 */
package zaltafen.yt.ytdatabase;

public class MDBInterface {
	public static interface mfc_guide{
        public final static  String _ID = "_id";
        public final static String CODE = "code";
        public final static String LEVEL = "level";
        public final static String CONTENT = "content";
        public final static String ADDRESS = "address";
        public final static String VALUE = "value";
        public final static String NUMBER = "number";
        public final static String OPERATION = "operation";
        public final static String LENGTH = "length";
        public final static String MASK = "mask";
        public final static String TYPE = "type";
        
	}
	
	protected static interface creat_sql{
		
	}
	
	/**
	 * Lists the same eleven columns as sql_name and the CREATE statement, but each of the three
	 * uses a different order, so code that reads by position must follow the list it actually
	 * queried with.
	 */
	protected static String[] mfc_guide_field = {
		mfc_guide._ID,
		mfc_guide.CODE,
		mfc_guide.LEVEL,
		mfc_guide.CONTENT,
		mfc_guide.ADDRESS,
		mfc_guide.VALUE,
		mfc_guide.NUMBER,
		mfc_guide.OPERATION,
		mfc_guide.LENGTH,
		mfc_guide.MASK,
		mfc_guide.TYPE,
	};

	public static String[] table_name = {
		"mfc_guide",
	};

	/**
	 * One string rather than an array of names, so it can be pasted straight into a SELECT; cursor
	 * positions then follow this order.
	 */
	public static String[] sql_name = {
			"_id,code,level,content,address,value,type,length,mask,number,operation",
	};

		//change all column into text
	protected static String[] create_mytable = {
		"CREATE TABLE IF NOT EXISTS "
				+ table_name[0]
						+ " ("
						+mfc_guide._ID+" integer primary key , "
						+mfc_guide.CODE+" text , "  
						+mfc_guide.LEVEL+" text , " 
						+mfc_guide.CONTENT+" text , "  
						+mfc_guide.ADDRESS+" text , "  
						+mfc_guide.TYPE+" text ,"
						+mfc_guide.LENGTH+" text ,"  
						+mfc_guide.VALUE+" text ,"  
						+mfc_guide.MASK+" text ,"  
						+mfc_guide.NUMBER+" text, "
						+mfc_guide.OPERATION+" text );",							
	};
}
