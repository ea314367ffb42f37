/*
 * Stores password and CRC records for one mfg number in local SQLite tables. Each method opens a
 * link from MTDBHelper and deletes older rows for the upper-cased mfg. It then writes a new row
 * stamped with the user from SharedUser and a time one second ahead, and closes the link in
 * finally. save_input_pwd writes to upload_input_pwd unconditionally, while upLoadPwd writes to
 * pda_pwd_crc only when save_pda_pwd already holds that mfg. Any failure is rethrown as an
 * Exception carrying a localized text from Messages.
 */
package zaltafen.yt.ytpda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.PhoneManage;

public class MTDBSave {
	
	Context mcontext;
	String mfg;
	String mpuCrc;// crc
	String mpuSort;// 版本号
	String mark;

	/**
	 * seq is written by both save methods, while pwd and pwd_id are used only by save_input_pwd.
	 */
	String seq;
    String pwd;
    String pwd_id;

	public MTDBSave(Context context,String MFG, String seq,String PWD
    , String PWD_ID,String CRC, String VERSION_NO,String MARK) {
		this.mcontext = context;
		this.mfg = MFG;
		
		this.mpuCrc = CRC;
		this.mpuSort = VERSION_NO;
		this.mark = MARK;

		this.pwd = PWD;
		this.seq = seq;
		this.pwd_id = PWD_ID;
	}

	/*** form input***/
    public MTDBSave(Context context, String mfg_no, String crc, String sort, String mark) {
        // The five-argument form fills seq, pwd and pwd_id from crc, sort and mark, so each of
        // those pairs stores the same value.
        this.mcontext = context;
        this.mfg = mfg_no;

        this.mpuCrc = crc;// (crc)
        this.mpuSort = sort;// (版本号)

        this.mark = mark;
        this.seq = crc;
        this.pwd = sort;
        this.pwd_id = mark;
    }

    public void save_input_pwd() throws Exception {
        try {
            SQLiteDatabase upDb = MTDBHelper.getDBHelper(this.mcontext).openLink();

            // 存储之前先清空
            upDb.execSQL("delete from upload_input_pwd where mfg_no=?", new Object[] { this.mfg.toUpperCase() });

            // 存在则修改，存入进行上传
            Calendar cal = Calendar.getInstance();//用来装日期的
            Date dtnow = new Date();//获取当前时间
            cal.setTime(dtnow);//装入时间
            ContentValues cv = new ContentValues();
            cal.add(Calendar.SECOND, 1);//添加时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The stamp is one second after now, e.g. a call at 10:15:59 stores 10:16:00.
            String timenow = sdf.format(cal.getTime());
            cv.put("mfg_no", this.mfg);
            cv.put("empl", new SharedUser(this.mcontext).getUser());
            cv.put("wdate", timenow);

            cv.put("seq", seq);
            cv.put("pwd", pwd);
            cv.put("pwd_id", pwd_id);

            cv.put("crc", this.mpuCrc);
            cv.put("sort", this.mpuSort);

            cv.put("mark", mark);

            upDb.insert("upload_input_pwd", null, cv);
        } catch (Exception e) {
            // The caller sees only the localized text, and the cause is not attached.
            throw new Exception(Messages.getString("MTDBSave.25"));
        } finally {
            // closeLink runs whether the delete and insert succeeded or not.
            MTDBHelper.getDBHelper(this.mcontext).closeLink();
        }
    }

	/**
	 * Static, so the last collected phone IDs are shared by all instances, and a failed collection
	 * below leaves the previous value in place. If it was never set, PhoneID[0] throws and the
	 * call ends with the MTDBSave.45 text.
	 */
	public static String PhoneID[];
	public void upLoadPwd() throws Exception {
		Cursor c = null;

		try {
			SQLiteDatabase upDb = MTDBHelper.getDBHelper(this.mcontext).openLink();

			// 存储之前先清空
			upDb.execSQL("delete from pda_pwd_crc where mfg_no=?", new Object[] { this.mfg.toUpperCase() });

			// 采集IMEI号
			try {
				PhoneID = new PhoneManage(this.mcontext)
				.getPhoneManage();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// 查询数据库中是否已存在
			String[] rd_col = new String[] { "seq", "mfg_no" };
			c = upDb.query("save_pda_pwd", rd_col, "mfg_no=?", new String[] { this.mfg },
					null, null, null);
			// With no save_pda_pwd row for this mfg, the old pda_pwd_crc rows are still deleted
			// and nothing new is written.
			if (c.getCount() > 0) {
				c.moveToFirst();

				c.getString(0);

				// 存在则修改，存入进行上传
				Calendar cal = Calendar.getInstance();// 用来装日期的
				Date dtnow = new Date();// 获取当前时间
				cal.setTime(dtnow);// 装入时间
				ContentValues cv = new ContentValues();
				cal.add(Calendar.SECOND, 1);// 添加时间
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String timenow = sdf.format(cal.getTime());
				cv.put("mfg_no", this.mfg);
				cv.put("empl", new SharedUser(this.mcontext).getUser());
				cv.put("wdate", timenow);
				cv.put("imei", PhoneID[0]);
				cv.put("crc", this.mpuCrc);
				cv.put("sort", this.mpuSort);
				cv.put("seq", this.seq);
				cv.put("no", this.mark);

				upDb.insert("pda_pwd_crc", null, cv);
				upDb.update("pda_pwd_crc", cv, "mfg_no=?", new String[] { this.mfg });
			}
		} catch (Exception e) {
			throw new Exception(Messages.getString("MTDBSave.45"));
		} finally {
			// The cursor is closed before the link is released.
			if (c != null) {
				c.close();
			}
			MTDBHelper.getDBHelper(this.mcontext).closeLink();
		}
	}

}
