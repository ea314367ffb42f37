/*
 * Looks up the description of a TCD code in the local SQLite table define, matching rows with spec
 * "ENT", and returns it as the title of an MFCUtil. The language is read once from SharedFlag when
 * the object is built. Only language values 1 and 2 run the query; any other value returns an
 * MFCUtil with nothing set.
 */
package zaltafen.yt.ytentann.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.MFCUtil;
import zaltafen.yt.ytdatabase.MyDBHelper;

public class TcdInfo {

	private int lang =1;

	private final Context context;

	public TcdInfo(Context context) {
		this.context = context;
		// The language is captured at construction time, so a language change made afterwards is
		// not seen by this instance.
		lang = new SharedFlag(context).getLang();
	}

	/**
	 * TCD 信息库
	 * */
	public MFCUtil getUtil(String code) {
		LogModel.i("YT**TcdInfo", "100");
		MFCUtil util = new MFCUtil();
		try {
			switch (lang) {
				case 1:
				case 2:
					Cursor cursor = null;
					try {
						SQLiteDatabase dnDb = MyDBHelper.getDBHelper(context).openLink();
						String sql = "select * from define where spec=? and tcd_code=? order by tcd_code asc";
						cursor = dnDb.rawQuery(sql, new String[] { "ENT", code });
						// When several rows match, only the first row's tcd_content is used. When
						// no row matches, the title is set to a fixed message saying there is no
						// fault description for this TCD yet.
						if (cursor.getCount() > 0) {
							int index_tcd_content = cursor.getColumnIndex("tcd_content");

							if (cursor.moveToFirst()) {
								util.setTitle(cursor.getString(index_tcd_content));
							}
						} else {
							util.setRank("");
							util.setTitle("暂无此TCD故障描述");
							util.setReturnMethod("");
						}
					} finally {
						// Runs even when the query throws, so the cursor and the database link are
						// always released. The exception is then logged by the outer catch, and
						// util is returned with whatever it held by then.
						if (cursor != null)
							cursor.close();
						MyDBHelper.getDBHelper(context).closeLink();
					}
					break;
				default:
					break;
			}

		} catch (Exception e) {
			LogModel.printEx("YT**TcdInfo", e);
		}
		LogModel.i("YT**TcdInfo", "101");
		return util;
	}


}
