/*
 * Saves fault history records into the dr_record table in one transaction. Each record's data
 * string is cut at fixed character offsets: the code from 0 to 4, and six two-character time
 * fields from 44 to 56. A record is skipped when its time starts with "000000" or when a row with
 * the same manufacturing number, code and time already exists. Any exception, such as data shorter
 * than 56 characters, rolls back every insert of the call and propagates after the link is closed.
 */
package zaltafen.yt.ytpmdr.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvoto.model.db.UpHelper;

import java.util.List;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytpmdr.entity.DrHistoryEntity;

public class DrFaultModel {

	public static void saveRecord(Context context, List list)
			throws Exception {
		String mfg_no = DrModel.getMFG();
		String ver = DrModel.showVersion();
		Cursor cr1 = null;
		UpHelper TTH = UpHelper.getDBHelper(context);
		SQLiteDatabase dbuSQL = TTH.openLink();
		try {
			dbuSQL.beginTransaction();
			String sql = "";
			for (int i = 0; i < list.size(); i++) {
				DrHistoryEntity entity = (DrHistoryEntity) list.get(i);

				String rData = entity.getRecord_data();
				// rData must be at least 56 characters long, or substring throws and the whole
				// batch is rolled back.
				String time = rData.substring(44, 56);
				// A time starting with "000000" means year, month and day are all "00", so the
				// record is treated as empty.
				if (time.startsWith("000000")) {
					continue;
				}

				String xdr_code = rData.substring(0, 4);
				String time_yy = rData.substring(44, 46);
				String time_mm = rData.substring(46, 48);
				String time_dd = rData.substring(48, 50);
				String time_hh = rData.substring(50, 52);
				String time_mi = rData.substring(52, 54);
				String time_ss = rData.substring(54, 56);
				String xdr_cnt = entity.getRecord_cnt();

				sql = "select * from dr_record where mfg_no = ? and xdr_code =? and time_yy =? and time_mm =? and time_dd =? and time_hh =? and time_mi =? and time_ss =?";
				String strarr[] = {mfg_no, xdr_code, time_yy, time_mm, time_dd,
						time_hh, time_mi, time_ss};
				// The previous iteration's cursor is closed before the variable is reused, so only
				// one query cursor is open at a time.
				if (cr1 != null) {
					cr1.close();
				}
				cr1 = dbuSQL.rawQuery(sql, strarr);
				// The duplicate check also covers records inserted earlier in this same loop,
				// because the query runs inside the same transaction.
				if (cr1.getCount() > 0) {
					continue;
				}

				ContentValues cv = new ContentValues();
				cv.put("mfg_no", mfg_no);
				cv.put("read_date", entity.getRecord_time());
				cv.put("xdr_code", xdr_code);
				cv.put("time_yy", time_yy);
				cv.put("time_mm", time_mm);
				cv.put("time_dd", time_dd);
				cv.put("time_hh", time_hh);
				cv.put("time_mi", time_mi);
				cv.put("time_ss", time_ss);
				// phone_version stores the same two characters as time_yy.
				cv.put("phone_version", rData.substring(44, 46));
				cv.put("xdr_version", ver);
				cv.put("tag", "257261126");
				cv.put("xdr_cnt", xdr_cnt);
				cv.put("data", rData);
				cv.put("remark1", "");
				cv.put("remark2", "");
				LogModel.i("YT**DrFaultModel", "rData,"+rData);
				dbuSQL.insert("dr_record", null, cv);
			}
			// This is reached only if every record was processed without throwing; otherwise
			// endTransaction rolls back.
			dbuSQL.setTransactionSuccessful();
		} finally {
			dbuSQL.endTransaction();
			if (cr1 != null) {
				cr1.close();
			}
			// The link is closed through a fresh getDBHelper call rather than the TTH reference.
			UpHelper.getDBHelper(context).closeLink();
		}

	}

}
