/*
 * Loads the stored device and user profile from the local MOB table into a plain holder of string
 * fields. selUserInfo opens the database link through DnHelper2 and reads every row, looking up
 * each column index once by name. It copies each column into a new UserUtil through the setters
 * and closes the cursor and the link before returning, after which callers read the values through
 * the getters.
 */
package zaltafen.yt.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvoto.model.db.DnHelper2;

public class UserUtil {
	/**
	 * Every field keeps the raw text of one MOB column with no parsing or checks, so count-, gap-
	 * and time-like values stay strings and are null when the column is NULL.
	 */
	private String photo_loc;
	private String imei;
	private String sim;
	private String imsi;
	private String employee_no;
	private String sdate;
	private String version;
	private String auth;
	private String olm_group;
	private String cnt;
	private String limit_num;
	private String auth_level;
	private String remind_time;
	private String location_gap;
	private String location_tag;

	public String getPhoto_loc() {
		return photo_loc;
	}

	public void setPhoto_loc(String photo_loc) {
		this.photo_loc = photo_loc;
	}

	public void setRemind_time(String remind_time) {
		this.remind_time = remind_time;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setSim(String sim) {
		this.sim = sim;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getEmployee_no() {
		return employee_no;
	}

	public void setEmployee_no(String employee_no) {
		this.employee_no = employee_no;
	}

	public String getSdate() {
		return sdate;
	}

	public void setSdate(String sdate) {
		this.sdate = sdate;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getCnt() {
		return cnt;
	}

	public void setCnt(String cnt) {
		this.cnt = cnt;
	}

	public String getOlm_group() {
		return olm_group;
	}

	public void setOlm_group(String olm_group) {
		this.olm_group = olm_group;
	}

	public void setLimit_num(String limit_num) {
		this.limit_num = limit_num;
	}

	public String getAuth_level() {
		return auth_level;
	}

	public void setAuth_level(String auth_level) {
		this.auth_level = auth_level;
	}

	public String getLocation_tag() {
		return location_tag;
	}

	public void setLocation_tag(String location_tag) {
		this.location_tag = location_tag;
	}

	public String getLocation_gap() {
		return location_gap;
	}

	public void setLocation_gap(String location_gap) {
		this.location_gap = location_gap;
	}

	/**
	 * Returns null when MOB has no rows. Each row builds a fresh object that replaces the previous
	 * one, so the last row the cursor yields wins: with two rows, the second row's values are
	 * returned. Query or database exceptions reach the caller after the finally block has run.
	 */
	public static UserUtil selUserInfo(Context mContext) {
		SQLiteDatabase db = null;
		Cursor cs = null;
		UserUtil userUtil = null;
		try {
			db = DnHelper2.getDBHelper(mContext).openLink();
			String selstr = "select * from MOB";
			cs = db.rawQuery(selstr, new String[] {});
			if (cs.getCount() > 0) {
				// Indices are resolved once, outside the loop, and each name must match its column
				// exactly; the auth level, for example, is read from AUTHLEVEL with no underscore,
				// although the field is auth_level.
				int imeiIndex = cs.getColumnIndex("IMEI");
				int simIndex = cs.getColumnIndex("SIM");
				int imsiIndex = cs.getColumnIndex("IMSI");
				int en = cs.getColumnIndex("EMPLOYEE_NO");
				int sd = cs.getColumnIndex("SDATE");
				int vIndex = cs.getColumnIndex("VERSION");
				int olg = cs.getColumnIndex("OLM_GROUP");
				int auth = cs.getColumnIndex("AUTH");
				int cn = cs.getColumnIndex("CNT");
				int ln = cs.getColumnIndex("LIMIT_NUM");
				int al = cs.getColumnIndex("AUTHLEVEL");
				int rt = cs.getColumnIndex("REMIND_TIME");
				int lo_gap = cs.getColumnIndex("LOCATION_GAP");
				int lo_tag = cs.getColumnIndex("LOCATION_TAG");
				int photo = cs.getColumnIndex("PHOTO_LOC");
				while (cs.moveToNext()) {
					userUtil = new UserUtil();
					userUtil.setImei(cs.getString(imeiIndex));
					userUtil.setSim(cs.getString(simIndex));
					userUtil.setImsi(cs.getString(imsiIndex));
					userUtil.setEmployee_no(cs.getString(en));
					userUtil.setSdate(cs.getString(sd));
					userUtil.setVersion(cs.getString(vIndex));
					userUtil.setOlm_group(cs.getString(olg));
					userUtil.setAuth(cs.getString(auth));
					userUtil.setCnt(cs.getString(cn));
					userUtil.setLimit_num(cs.getString(ln));
					userUtil.setAuth_level(cs.getString(al));
					userUtil.setRemind_time(cs.getString(rt));
					String s = cs.getString(lo_gap);
					userUtil.setLocation_gap(s);
					userUtil.setLocation_tag(cs.getString(lo_tag));
					userUtil.setPhoto_loc(cs.getString(photo));
				}
			}
		} finally {
			// cs is still null if openLink or rawQuery throws, hence the check. closeLink runs in
			// every case, so the link opened above is released even on failure.
			if (cs != null) {
				cs.close();
			}
			DnHelper2.getDBHelper(mContext).closeLink();
		}
		return userUtil;
	}
}
