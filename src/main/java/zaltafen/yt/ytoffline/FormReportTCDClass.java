/*
 * Classifies a manufacturing number. A second character of B gives "ES" and G gives "YZW";
 * otherwise the spec in mfg_spec decides. "HPLC" gives "HPLC", "Y15" keeps the default "Y15", and
 * anything else, including no matching row, gives "EL".
 */
package zaltafen.yt.ytoffline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import zaltafen.yt.ytdatabase.MyDBHelper;

public class FormReportTCDClass {
	Context mContent;

	public FormReportTCDClass(Context content) {
		mContent = content;
	}

	public String getEleType(String mfg_no) {
		String ele_type = "Y15";
		// mfg_no must be non-null and at least two characters long, or substring throws. For
		// example, "AB12" yields "ES" without opening the database.
		if (mfg_no.substring(1, 2).equals("B"))
			ele_type = "ES";
		else if (mfg_no.substring(1, 2).equals("G"))
			ele_type = "YZW";
		else {
			String sql_type = "select spec from mfg_spec where mfg_no=?";
			Cursor cr = null;
			SQLiteDatabase dnDb = null;
			try {
				dnDb = MyDBHelper.getDBHelper(mContent).openLink();
				cr = dnDb.rawQuery(sql_type, new String[] { mfg_no });
				String spec = "";
				if (cr != null && cr.getCount() > 0) {
					cr.moveToFirst();
					spec = cr.getString(0);
				}
				if (spec.equals("HPLC"))
					ele_type = "HPLC";
				else if (!spec.equals("Y15"))
					ele_type = "EL";
			} finally {
				if (cr != null)
					cr.close();
				// The link is closed even if the query throws.
				MyDBHelper.getDBHelper(mContent).closeLink();
			}
		}
		return ele_type;
	}

}
