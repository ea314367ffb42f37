/*
 * Reads the memory and display of a connected controller board through EntRW and YTRS232, and
 * stores the results on the handset. Results go either to text files in the aSurvey folder of
 * external storage or to rows in the local SQLite databases. Board reads come back as hex strings
 * with two characters per byte, so most parsing slices substring(i*2, i*2+2) and parses base 16.
 * Fault counts are read as 90 bytes at D100, or at E800 when the extended area is allowed.
 * handleFault chains getCountEnt, saveEntDetail and then the YTMPUCheck clear calls, so counts are
 * stored before those areas are cleared.
 */
package zaltafen.yt.ytentann;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.fenvoto.model.base.PhoneModel;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.CountUtil;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytapis.Addr09API;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytentann.models.TcdInfo;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytoffline.read.ReadModel;

/**
 * Every member is static and the class keeps no fields; all state lives on the board, in the
 * databases and in the files. The SimpleDateFormat suppression covers the pattern-only formatters
 * created on each call.
 */
@SuppressLint("SimpleDateFormat")
public class EntModel {

	/**
	 * 是否完工
	 * 
	 * @return
	 * @throws Exception
	 */
	public static boolean isDeliver() throws Exception {
		// Returns true unless the single byte at E152 reads "81". dealEntDeliver treats a change
		// at this address from "81" to "00" as a delivery that has just finished.
		String sData = EntRW.read("E152", 1, 100);
		return !"81".equals(sData);
	}

	/**
	 * 读取LCD显示内容
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getLcdShow() throws Exception {
		TimeUnit.MILLISECONDS.sleep(100);// 延时后读取
		String hex = YTRS232.ReadCRC(YTKEY.lcd_show(), 17);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 17; i++) {
			assert hex != null;
			// The reply carries 12 hex characters (six bytes) before the text, so display
			// character i is the byte at offset 12 + 2i; 17 bytes give 17 characters. A shorter
			// reply makes substring throw StringIndexOutOfBoundsException.
			sb.append(String.valueOf((char) Integer.parseInt(hex.substring(6 + 6 + (i * 2), 6 + 6 + (i * 2) + 2), 16)));
		}
		return sb.toString();
	}

	public static String getU31() throws Exception {
		// 读取MPU版本
		String data = EntRW.read("FFB8", 8, 150);
		// The eight bytes at FFB8 are turned into text by YTModel.getASCII. correctTime relies on
		// this text starting with "MPUSB" and compares it as a string.
		return YTModel.getASCII(data);
	}

	public static String getSUB() throws Exception {
		// 读取SUB版本
		String data = EntRW.read("FFC0", 8, 150);
		StringBuilder sub_ver = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			// Each of the eight bytes becomes one char by its code value; for example "4D" becomes
			// 'M'.
			sub_ver.append((char) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16));
		}
		LogModel.d("YT**EntModel", "SUB:" + sub_ver);
		return sub_ver.toString();
	}

	public static String getDSP() throws Exception {
		// 读取DSP版本
		String data = EntRW.read("FFC8", 8, 150);
		StringBuilder sub_ver = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			// Uses the same byte-to-char conversion as getSUB, applied to the eight bytes at FFC8.
			sub_ver.append((char) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16));
		}
		return sub_ver.toString();
	}

	/**
	 * 获取PCB_NO
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getPcbNo() throws Exception {
		String mpu_gb = EntRW.read("2702", 5, 200);
		// Five bytes give ten hex characters. The result keeps characters 0-5 and 7-9 and drops
		// character 6, so "0123456789" becomes "YT012345789".
		return "YT" + mpu_gb.substring(0, 6) + mpu_gb.substring(7, 10);
	}

	/**
	 * 获取机号
	 *
	 */
	public static String getNumEnt() throws Exception {
		String bData = EntRW.read("2709", 7, 120);
		// A seven-byte read equal to this fixed pattern is rejected with the mfg_error1 text plus
		// the raw data, so the pattern never becomes a machine number.
		if (bData.equals("0A0B0C0D0E0F10")) {
			throw new Exception(MyApplication.getContext().getString(R.string.mfg_error1) + bData);
		}
		String mfg = YTModel.getChar(bData);
		// Caches the number in the application object, so every successful call refreshes the
		// stored value.
		MyApplication.getInstance().setMfg_no(mfg);
		return mfg;
	}

	/**
	 * 获取真机判断状态
	 *
	 */
	public static int getAuth() throws Exception {
		String data = EntRW.read("E199", 9, 100);
		// Nine bytes are read but only byte 0 (E199) and byte 2 (E19B) are checked. The result is
		// 1 for "81" and "00" and 2 for any other combination.
		String E199 = data.substring(0, 2);
		String E19B = data.substring(4, 6);
		if ("81".equals(E199) && "00".equals(E19B)) {
			return 1;
		} else {
			return 2;
		}
	}

	/**
	 * 真机核对
	 */
	public static boolean isAuth() throws Exception {
		String data = EntRW.read("E199", 3, 100);
		String E199 = data.substring(0, 2);
		String E19A = data.substring(2, 4);
		String E19B = data.substring(4, 6);
		// E19A不为81时，无需真机核对
		if (!"81".equals(E19A)) {
			return true;
		} else if ("81".equals(E199) && "00".equals(E19B)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否读取E800等扩展区域
	 *
	 * @return 新版本且未发运或已通过真机判断
	 * @throws Exception
	 */
	private static boolean isAuthENT() throws Exception {
		// Old versions always give false. On a new version an undelivered board is enough, while a
		// delivered board also needs getAuth to return 1.
		boolean isAuthENT = false;
		if (YTMPUCheck.isNewVer()) {
			if (YTMPUCheck.isDelivery()) {
				int auth = getAuth();
				if (1 == auth) {
					isAuthENT = true;
				}
			} else {
				isAuthENT = true;
			}
		}

		return isAuthENT;
	}

	/**
	 * 收集读取的数据
	 * 
	 * @throws Exception
	 */

	public static void collectData() throws Exception {
		// getNumEnt runs first, so a board with the rejected machine number aborts before any file
		// work; the machine number and MPU version together name the output file.
		String mfg = getNumEnt();
		String ver = getU31();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String read_data = sdf.format(new Date());
		StringBuilder sb = new StringBuilder();
		sb.append(mfg);
		sb.append("\n");
		sb.append(read_data);
		sb.append("\n");
		List<Map<String, String>> list = new ArrayList<>();
		String key, value;
		// 2707
		String s2707 = EntRW.read("2707", 17, 250);
		for (int i = 0; i < 17; i++) {
			// Offsets 9 and 10, which are addresses 2710 and 2711, are left out of the record.
			if (i != 9 && i != 10) {
				Map<String, String> map = new HashMap<>();
				// The key is the byte's address in upper-case hex; for example i = 3 gives 0x270A,
				// which becomes "270A".
				key = String.format("%x", 0x2707 + i).toUpperCase();
				value = s2707.substring(i * 2, i * 2 + 2);
				map.put("key", key);
				map.put("value", value);
				list.add(map);
			}
		}

		// 2720
		String s2720 = EntRW.read("2720", 1, 150);
		Map<String, String> map = new HashMap<>();
		key = "2720";
		value = s2720;
		map.put("key", key);
		map.put("value", value);
		list.add(map);

		// C549
		String sC549 = EntRW.read("C549", 1, 80);
		map = new HashMap<>();
		key = "C549";
		value = sC549;
		map.put("key", key);
		map.put("value", value);
		list.add(map);

		// CEC0
		String sCEC0 = EntRW.read("CEC0", 1, 150);
		Map<String, String> map1 = new HashMap<>();
		key = "CEC0";
		value = sCEC0;
		map1.put("key", key);
		map1.put("value", value);
		list.add(map1);

		// E150
		String sE150 = EntRW.read("E150", 22, 300);
		for (int i = 0; i < 22; i++) {
			// Skips offsets 4, 5, 7, 12 and 13, which are E154, E155, E157, E15C and E15D.
			if (i != 4 && i != 5 && i != 7 && i != 12 && i != 13) {
				Map<String, String> map2 = new HashMap<>();
				key = String.format("%x", 0xE150 + i).toUpperCase();
				value = sE150.substring(i * 2, i * 2 + 2);
				map2.put("key", key);
				map2.put("value", value);
				list.add(map2);
			}
		}

		// E170
		String sE170 = EntRW.read("E170", 6, 300);
		for (int i = 0; i < 6; i++) {
			Map<String, String> map2 = new HashMap<>();
			key = String.format("%x", 0xE170 + i).toUpperCase();
			value = sE170.substring(i * 2, i * 2 + 2);
			map2.put("key", key);
			map2.put("value", value);
			list.add(map2);
		}

		// E190
		String sE190 = EntRW.read("E190", 18, 150);
		for (int i = 0; i < 18; i++) {
			// Skips offsets 9 and 12, which are E199 and E19C.
			if (i != 9 && i != 12) {
				Map<String, String> map2 = new HashMap<>();
				key = String.format("%x", 0xE190 + i).toUpperCase();
				value = sE190.substring(i * 2, i * 2 + 2);
				map2.put("key", key);
				map2.put("value", value);
				list.add(map2);
			}
		}

		// E1AF
		String sE1AF = EntRW.read("E1AF", 1, 250);
		Map<String, String> map2 = new HashMap<>();
		key = "E1AF";
		value = sE1AF;
		map2.put("key", key);
		map2.put("value", value);
		list.add(map2);

		// FF83
		String sFF83 = EntRW.read("FF83", 3, 150);
		for (int i = 0; i < 3; i++) {
			map2 = new HashMap<>();
			key = String.format("%x", 0xFF83 + i).toUpperCase();
			value = sFF83.substring(i * 2, i * 2 + 2);
			map2.put("key", key);
			map2.put("value", value);
			list.add(map2);
		}

		// FFBC
		String sFFBC = EntRW.read("FFBC", 4, 150);
		for (int i = 0; i < 4; i++) {
			map2 = new HashMap<>();
			key = String.format("%x", 0xFFBC + i).toUpperCase();
			value = sFFBC.substring(i * 2, i * 2 + 2);
			map2.put("key", key);
			map2.put("value", value);
			list.add(map2);
		}

		// FFD0
		String sFFD0 = EntRW.read("FFD0", 9, 150);
		for (int i = 0; i < 9; i++) {
			map2 = new HashMap<>();
			key = String.format("%x", 0xFFD0 + i).toUpperCase();
			value = sFFD0.substring(i * 2, i * 2 + 2);
			map2.put("key", key);
			map2.put("value", value);
			list.add(map2);
		}

		// FFF0
		String sFFF0 = EntRW.read("FFF0", 6, 150);
		for (int i = 0; i < 6; i++) {
			map2 = new HashMap<>();
			key = String.format("%x", 0xFFF0 + i).toUpperCase();
			value = sFFF0.substring(i * 2, i * 2 + 2);
			map2.put("key", key);
			map2.put("value", value);
			list.add(map2);
		}

		// Only the value strings reach the file, one per line after the machine number and
		// timestamp. Line order is therefore the only link back to an address, and it depends on
		// the fixed read order and skip lists above.
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i).get("value"));
			sb.append("\n");
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The folder and the file are created when missing. If either creation returns false,
		// nothing is written and no exception is raised.
		String path = Environment.getExternalStorageDirectory().getPath() + "/aSurvey/";
		File fileFolder = new File(path);
		boolean isOK = true;
		if (!fileFolder.exists()) { // 如果目录不存在，则创建一个目录
			isOK = fileFolder.mkdirs();
		}
		if (isOK) {
			String name = mfg + ver + ".txt";
			File txt = new File(path, name);
			if (!txt.exists()) { // 如果不存在
				isOK = txt.createNewFile();
			}
			if (isOK) {
				// FileOutputStream without append replaces earlier content, so a repeat for the
				// same machine and version overwrites the previous snapshot.
				FileOutputStream fos = new FileOutputStream(txt);
				fos.write(sb.toString().getBytes());
				fos.close();
			}
		}
	}

	/**
	 * 从PCB中读取参数保存至本地数据库
	 * 
	 * @param mfg_no
	 *            机号,"???????"表示泛型通用
	 */
	@SuppressWarnings("SpellCheckingInspection")
	public static void surveyPara(Context context, String mfg_no) {
		try {
			// 读取PCB参数
			List<Map<String, String>> list = new ArrayList<>();
			String address, select;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String read_data = sdf.format(new Date());
			SQLiteDatabase dnDb;
			Cursor cursor = null;
			try {
				dnDb = MyDBHelper.getDBHelper(context).openLink();
				// Rows with mfg_no "???????" apply to every machine and are combined with the rows
				// for this machine. Each row supplies a start address and a byte length.
				select = "select * from survey_para where pda_ele_type= ? and(mfg_no = ? or mfg_no = ?)";
				cursor = dnDb.rawQuery(select, new String[] { "ENT", "???????", mfg_no });

				int address_c = cursor.getColumnIndex("address");
				int readlength_c = cursor.getColumnIndex("readlength");
				if (cursor.getCount() != 0) {
					while (cursor.moveToNext()) {
						Map<String, String> map = new HashMap<>();
						map.put("addr", cursor.getString(address_c));
						map.put("len", cursor.getString(readlength_c));
						list.add(map);
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
				// The MyDBHelper link is closed before the MTDBHelper link opens, so only the
				// address list is held in memory while the board is read.
				MyDBHelper.getDBHelper(context).closeLink();
			}
			// 下面代码是读取PCB参数
			String user = new SharedUser(context).getUser();
			SQLiteDatabase sql;
			sql = MTDBHelper.getDBHelper(context).openLink();
			try {
				// All inserts share one transaction. If any read or parse throws,
				// setTransactionSuccessful is skipped and endTransaction rolls the rows back; the
				// outer catch then only logs the exception.
				sql.beginTransaction();
				for (int i = 0; i < list.size(); i++) {
					String temp = list.get(i).get("addr");
					assert temp != null;
					// Only addresses exactly eight characters long are used, and their last four
					// characters are parsed as the hex start address. Rows of any other length are
					// skipped.
					if (temp.length() == 8) {
						address = temp.substring(4, 8);
						String temp2 = list.get(i).get("len");
						assert temp2 != null;
						int len_i = Integer.valueOf(temp2);
						// The length is split into whole 100-byte reads plus a remainder. For
						// example, 250 gives count100 = 2 and len100 = 50, so reads start at base
						// and base+100 (100 bytes each) and at base+200 (50 bytes).
						int len100 = len_i % 100;
						int count100 = len_i / 100;
						LogModel.d("YT**EntModel", count100 + "，余:" + len100);
						if (count100 > 0) {
							for (int l = 0; l < count100; l++) {
								long s = Long.parseLong(address, 16) + 100 * l;
								LogModel.i("YT**EntModel", "r:" + String.format("%04X", s));
								String a100addr = String.format("%04X", s);
								String a100len = String.format("%d", 100);
								String a100data = EntRW.read(a100addr, 100);
								for (int m = 0; m < Integer.valueOf(a100len); m++) {
									// Each byte is stored as its own row under its computed hex
									// address, with the shared read timestamp and the current
									// user.
									String a100single_addr = String.format("%4X", s + m);
									String a100single_data = a100data.substring(m * 2, m * 2 + 2);
									LogModel.d("YT**EntModel", a100single_addr + "，值:" + a100single_data);
									ContentValues cv = new ContentValues();
									cv.put("mfg_no", mfg_no);
									cv.put("address", a100single_addr);
									cv.put("data1", a100single_data);
									cv.put("read_data", read_data);
									cv.put("employee_no", user);
									sql.insert("surveypara", null, cv);
								}
							}
						}
						if (len100 > 0) {
							// base + len_i - len100 is the first address after the full chunks;
							// with 250 bytes that is base + 250 - 50 = base + 200.
							long s = Long.parseLong(address, 16) + len_i - len100;
							LogModel.i("YT**EntModel", "r:" + String.format("%08X", s));
							String len100addr = String.format("%04X", s);
							String data100 = EntRW.read(len100addr, len100);
							for (int x = 0; x < len100; x++) {
								String len100single_addr = String.format("%4X", s + x);
								String len100single_data = data100.substring(x * 2, x * 2 + 2);
								LogModel.d("YT**EntModel", len100single_addr + "，值:" + len100single_data);
								ContentValues cv = new ContentValues();
								cv.put("mfg_no", mfg_no);
								cv.put("address", len100single_addr);
								cv.put("data1", len100single_data);
								cv.put("read_data", read_data);
								cv.put("employee_no", user);
								sql.insert("surveypara", null, cv);
							}
						}
					}
				}
				sql.setTransactionSuccessful();
			} finally {
				sql.endTransaction();
				MTDBHelper.getDBHelper(context).closeLink();
			}
		} catch (Exception e) {
			LogModel.printEx("YT**EntModel", e);
		}
	}

	/**
	 * 从PCB中读取E600区域数据保存至文件
	 * 
	 */
	static void collectE600() throws Exception {
		String mfg = getNumEnt();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String read_data = sdf.format(new Date());
		StringBuilder sb = new StringBuilder();
		sb.append(mfg);
		sb.append("\n");
		sb.append(read_data);
		sb.append("\n");
		List<Map<String, String>> list = new ArrayList<>();
		String key, value;

		// E620
		String sE620 = EntRW.read("E620", 80, 250);
		for (int i = 0; i < 80; i++) {
			Map<String, String> map = new HashMap<>();
			key = String.format("%x", 0xE620 + i).toUpperCase();
			value = sE620.substring(i * 2, i * 2 + 2);
			map.put("key", key);
			map.put("value", value);
			list.add(map);
		}

		// E670
		String sE670 = EntRW.read("E670", 80, 250);
		for (int i = 0; i < 80; i++) {
			Map<String, String> map = new HashMap<>();
			key = String.format("%x", 0xE670 + i).toUpperCase();
			value = sE670.substring(i * 2, i * 2 + 2);
			map.put("key", key);
			map.put("value", value);
			list.add(map);
		}

		// E6C0
		String sE6C0 = EntRW.read("E6C0", 64, 250);
		for (int i = 0; i < 64; i++) {
			Map<String, String> map = new HashMap<>();
			key = String.format("%x", 0xE6C0 + i).toUpperCase();
			value = sE6C0.substring(i * 2, i * 2 + 2);
			map.put("key", key);
			map.put("value", value);
			list.add(map);
		}

		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i).get("value"));
			sb.append("\n");
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		String path = Environment.getExternalStorageDirectory().getPath() + "/aSurvey/";
		File fileFolder = new File(path);
		boolean isOK = true;
		if (!fileFolder.exists()) { // 如果目录不存在，则创建一个目录
			isOK = fileFolder.mkdirs();
		}
		if (isOK) {
			// The file is named from the machine number plus "E600", so each machine has one such
			// file and each later call overwrites it.
			String name = mfg + "E600" + ".txt";
			File txt = new File(path, name);
			if (!txt.exists()) { // 如果不存在
				isOK = txt.createNewFile();
			}
			if (isOK) {
				FileOutputStream fos = new FileOutputStream(txt);
				fos.write(sb.toString().getBytes());
				fos.close();
			}
		}
	}

	/**
	 * 模式转换为02
	 * 
	 * @throws MyException
	 */
	public static void mode02() throws MyException {
		String lcdshow = "";
		// interval is a 500 ms base, giving waits of interval*4/25 = 80 ms, interval*6/10 = 300 ms
		// and interval*12/100 = 60 ms. startPos 12 skips the six-byte header of the display reply,
		// as in getLcdShow.
		int try_Count = 0, try_Limit = 5, interval = 500, startPos = 6 + 6;// 第一个字符的起始位置
		String err = "";
		String read;
		while (true) {

			try {
				// Each try sends MODE then NORMAL and checks the first seven display characters
				// for "MODE:02". A read or parse exception counts as a failed try, and its message
				// is kept for the error text.
				YTRS232.ReadCRC(YTKEY.KEY_VALUE.KEY_MODE.getbyte(), 0);// 选MODE
				Thread.sleep(interval * 4 / 25);
				YTRS232.ReadCRC(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0);// 选NOMAL
				Thread.sleep(interval * 6 / 10);
				lcdshow = YTRS232.ReadCRC(YTKEY.lcd_show(), 17);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 7; i++) {
					assert lcdshow != null;
					sb.append(String.valueOf((char) Integer
							.parseInt(lcdshow.substring(startPos + (i * 2), startPos + (i * 2) + 2), 16)));
				}
				read = sb.toString();
				if ("MODE:02".equals(read)) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				err = e.getMessage();
			}
			// After five failed tries, the last exception message is appended to the resource text
			// and thrown as MyException. If no exception occurred, an empty string is appended
			// instead.
			if (++try_Count >= try_Limit) {
				throw new MyException(Messages.getString("EntModel.144") + err);//$NON-NLS-1$
			}
		}

		// enter
		try_Count = 0;
		err = "";

		while (true) {
			try {
				// Presses ENTER until the first eight display characters read "TCD Time", again
				// with at most five tries.
				YTRS232.ReadCRC(YTKEY.KEY_VALUE.KEY_ENTER.getbyte(), 0);// 选ENTER
				Thread.sleep(interval * 6 / 10);
				lcdshow = YTRS232.ReadCRC(YTKEY.lcd_show(), 17);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 8; i++) {
					assert lcdshow != null;
					sb.append((char) Integer
							.parseInt(lcdshow.substring(startPos + (i * 2), startPos + (i * 2) + 2), 16));
				}
				// 地址代码
				read = sb.toString();
				if ("TCD Time".equals(read)) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				err = e.getMessage();
			}

			if (++try_Count >= try_Limit) {
				throw new MyException(Messages.getString("EntModel.147") + err);//$NON-NLS-1$
			}
		}

		// up
		try_Count = 0;
		err = "";
		// 不断up，直到显示99
		do {
			try {
				YTRS232.ReadCRC(YTKEY.KEY_VALUE.KEY_UP.getbyte(), 0);
				Thread.sleep(interval * 12 / 100);
				lcdshow = YTRS232.ReadCRC(YTKEY.lcd_show(), 17);
				StringBuilder sb = new StringBuilder();
				for (int i = 9; i < 11; i++) {
					assert lcdshow != null;
					sb.append((char) Integer
							.parseInt(lcdshow.substring(startPos + (i * 2), startPos + (i * 2) + 2), 16));
				}
				if ("99".equals(sb.toString())) {
					break;
				}

				Thread.sleep(interval * 12 / 100);
			} catch (Exception e) {
				e.printStackTrace();
				err = e.getMessage();
			}
			try_Count++;
		} while (try_Count < try_Limit * 20);

		if (try_Count >= try_Limit * 20) {
			throw new MyException(Messages.getString("EntModel.150") + err);//$NON-NLS-1$
		}

		// 确认退出界面
		try_Count = 0;
		err = "";
		// 不断确认退出，直到不再显示TCD Time
		do {
			try {
				YTRS232.ReadCRC(YTKEY.KEY_VALUE.KEY_ESC.getbyte(), 0);
				lcdshow = YTRS232.ReadCRC(YTKEY.lcd_show(), 17);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 8; i++) {
					assert lcdshow != null;
					sb.append((char) Integer
							.parseInt(lcdshow.substring(startPos + (i * 2), startPos + (i * 2) + 2), 16));
				}
				// 地址代码
				read = sb.toString();
				if (!"TCD Time".equals(read)) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				err = e.getMessage();
			}

			try_Count++;
		} while (try_Count < try_Limit * 20);

		if (try_Count >= try_Limit * 20) {
			throw new MyException(Messages.getString("EntModel.153") + err);//$NON-NLS-1$
		}
	}

	/**
	 * Returns true when, after the updates below, this machine has at least one tcd_often row with
	 * flag1 "N" and flag2 "10", "20" or "30".
	 */
	public static boolean getOftenCode(Context context, String addr, String mfg_no) throws Exception {
		// The same update_date value is shared by every row written during one call.
		String updata_time = MyTime.TimeSys(1);
		SQLiteDatabase dnDb = MyDBHelper.getDBHelper(context).openLink();
		Cursor cr = null, cr1;
		int count;
		try {
			try {
				// 先判断本机是否已有重复发生故障统计
				String sel = "select * from tcd_often where mfg_no = ? and (flag2 = ? or flag2 = ? or flag2 = ?)";
				cr = dnDb.rawQuery(sel, new String[] { mfg_no, "10", "20", "30" });
				// The board is read and judged only when the machine has no row yet with flag2 10,
				// 20 or 30. Otherwise the method just recounts the existing rows.
				if (cr.getCount() == 0) {
					String Tcd_code1 = EntRW.read(addr, 90, 150);
					// Of the 90 bytes, indices 0-88 are judged as codes 10-98 (code = i + 10,
					// written in decimal); the last byte, code 99, is not examined here. Zero
					// counts are skipped, as are codes with no tcd_judge row of type ENT.
					for (int i = 0; i < Tcd_code1.length() / 2 - 1; i++) {
						String tcdc = Tcd_code1.substring(i * 2, i * 2 + 2);
						if (tcdc.equals("00")) {
							continue;
						}
						String code = "" + (i + 0xa);
						Cursor cursor = null;
						String sel1 = "select * from tcd_judge where tcd = ? and type = ? ";
						try {
							cursor = dnDb.rawQuery(sel1, new String[] { code, "ENT" });
							if (cursor.moveToFirst()) {
								String errcount = cursor.getString(cursor.getColumnIndex("errcount"));
								int err_count = Integer.valueOf(errcount);
								// The board count is hex while errcount is decimal text. For
								// example, count "0C" is 12 and errcount "10" is 10, so 10 <= 12
								// marks the code as repeated.
								int tcd_err_count = Integer.valueOf(tcdc, 16);
								// 重复发生的判断标准
								if (err_count <= tcd_err_count) {
									cr1 = null;
									try {
										String sql2 = "select * from tcd_often where mfg_no =? and  flag1 = ? and  flag2 = ? and  tcd = ?";
										cr1 = dnDb.rawQuery(sql2, new String[] { mfg_no, "N", "00", code });
										// A repeated code that already has an "N"/"00" row is
										// raised to "10"; the update touches every row for this
										// machine and code. Without such a row, a new row is
										// inserted with flag2 "20".
										if (cr1.moveToFirst()) {
											String sql1 = "update tcd_often set flag2 = ?, update_date = ? where mfg_no = ? and tcd = ?";
											dnDb.execSQL(sql1, new String[] { "10", updata_time, mfg_no, code });
										} else {
											String sql_insert = "insert into tcd_often (mfg_no,tcd,flag1,flag2,update_date) values (?,?,?,?,?)";
											dnDb.execSQL(sql_insert,
													new String[] { mfg_no, code, "N", "20", updata_time });
										}
									} finally {
										if (cr1 != null) {
											cr1.close();
										}
									}
								} else {
									cr1 = null;
									try {
										String sql2 = "select * from tcd_often where mfg_no=? and  flag1 = ? and flag2 = ? and  tcd = ?";
										cr1 = dnDb.rawQuery(sql2,
												new String[] { mfg_no,
														"N", "00",
														code });
										// Below the threshold, only an existing "N"/"00" row
										// changes, to "30", and "30" still counts toward the true
										// result. Otherwise nothing is written.
										if (cr1.moveToFirst()) {
											String sql1 = "update tcd_often set flag2 = ?, update_date = ? where mfg_no = ? and tcd = ?";
											dnDb.execSQL(sql1, new String[] { "30", updata_time, mfg_no, code });
										}
									} finally {
										if (cr1 != null) {
											cr1.close();
										}
									}
								}
							}
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}
			} finally {
				if (cr != null) {
					cr.close();
				}
			}
			try {
				// 重新查询当前的重复故障码
				String sql = "select * from tcd_often where mfg_no = ? and  flag1 = ? and (flag2 = ? or flag2 = ? or flag2 = ?)";
				cr = dnDb.rawQuery(sql, new String[] { mfg_no, "N", "10", "20", "30" });
				count = cr.getCount();
			} finally {
				if (cr != null) {
					cr.close();
				}
			}
		} finally {
			// The link is closed even when a read throws; the exception then propagates to the
			// caller.
			MyDBHelper.getDBHelper(context).closeLink();
		}
		return count > 0;
	}

	/**
	 * 按服务器时间校正MPU时间
	 */
	public static void correctTime(Context context, String mfg) {
		try {
			String mpu_ver = getU31();
			// The correction runs only when all of these hold: the version starts with "MPUSB" and
			// sorts at or after "MPUSB6R9" by String.compareTo, the E152 byte is "00", and a
			// network is connected. A version shorter than five characters makes substring throw,
			// and the catch reports it.
			if ("MPUSB".equals(mpu_ver.substring(0, 5))) {// 仅限MPUSB版本
				if ("MPUSB6R9".compareTo(mpu_ver) <= 0 ) {
					String isHandOver = EntRW.read("E152", 1, 100);
					if ("00".equals(isHandOver) && YTModel.isNetWorkConnected(context)) {
						LogModel.i("YT**EntModel", "t002");
						//1、访问服务器的时间
						String server_time = ReadModel.getServiceTime(context);
						@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date dateNow = sdf1.parse(server_time);
						Calendar calendar = Calendar.getInstance();
						if (dateNow == null) {
							return;
						}

						calendar.setTime(dateNow);
						//1.1获取当前的星期
						int serverDoW = calendar.get(Calendar.DAY_OF_WEEK);
						// ssmmHHddMMyy gives two digits per field from seconds up to year; for
						// example 14:30:05 starts "053014".
						SimpleDateFormat formatMpu = new SimpleDateFormat("ssmmHHddMMyy");
						String newDateTimeStr = formatMpu.format(dateNow);
						//2、读取MPU的时间
						String time = EntRW.read("FFF0", 6, 150);
						SimpleDateFormat sim = new SimpleDateFormat("yyMMddHHmm");
						String timeNew = sim.format(dateNow);
						LogModel.d("YT**EntModel", timeNew + "," + time + "," + mpu_ver);
						// The first ten characters read at FFF0 are compared as year, month, day,
						// hour and minute. When they match the server time to the minute, nothing
						// is written.
						if (timeNew.equals(time.substring(0, 10))) {
							return;
						}
						//2.1设置时间
						if ("MPUSB7R0".compareTo(mpu_ver) <= 0) {
							String mpuDateTime = newDateTimeStr.substring(0, 6) + String.format("%02d", serverDoW) + newDateTimeStr.substring(6, 12);
							LogModel.i("YT**EntModel", mpu_ver + "," + "2," + mpuDateTime);
							EntRW.write("FFF9", 7, mpuDateTime, 400);
							// The 2 s pause comes before FFF0 is read again to verify the new
							// time.
							Thread.sleep(2000);
						} else {
							String mpuDateTime = newDateTimeStr.substring(0, 6) + String.format("%02d", serverDoW) + newDateTimeStr.substring(6, 10);
							LogModel.i("YT**EntModel", mpu_ver + "," + "2," + mpuDateTime);
							EntRW.write("FFF9", 6, mpuDateTime, 400);
							Thread.sleep(2000);
						}

						//3、验证并上传信息
						String newData = EntRW.read("FFF0", 6, 150);
						LogModel.i("YT**EntModel", "newData," + newData);
						// The old and new FFF0 readings are reported together under "091". Any
						// exception is reported under "09" with its text instead.
						LogCollect.collect(context, "0019", mfg, "091," + time + "," + newData);
					}
				}
			}
		} catch (Exception e) {
			LogModel.d("YT**EntModel", "correctTime:" + e);
			LogCollect.collect(context, "0019", mfg, "09," + e);
		}
	}

	/**
	 * 获取故障列表及保存数据
	 * 
	 * @param context
	 * @param mfg_no
	 * @param plan_no
	 *            工单号
	 * @param olmGroup
	 *            当前用户所在的olm组代码
	 * @param isAuthENT
	 *            是否读取E800区域
	 * @param isSave
	 *            获取故障码个数后是否保存
	 * @return 故障码（包括10~99，共90个）
	 */
	public static List getCountEnt(Context context, String mfg_no, String plan_no, String olmGroup, boolean isAuthENT,
			boolean isSave) throws Exception {
		// Passing null as mark makes the private overload derive the mark from olmGroup and
		// plan_no through YTModel.getMark.
		return getCountEnt(context, mfg_no, plan_no, olmGroup, isAuthENT, isSave, null);
	}

	private static List getCountEnt(Context context, String mfg_no, String plan_no, String olmGroup, boolean isAuthENT,
			boolean isSave, String mark) throws Exception {
		List<CountUtil> list = new ArrayList<>();
		String addr = "D100";
		// E800 replaces D100 only when the caller passes isAuthENT as true.
		if (isAuthENT) {
			addr = "E800";
		}
		String tcd_code = EntRW.read(addr , 90, 150);
		// The first list entry is a header row built from string resources, with flag 0; the body
		// rows follow it.
		CountUtil util = new CountUtil();
		util.setCode(context.getString(R.string.mfc));
		util.setCount(context.getString(R.string.counts));
		util.setContent(context.getString(R.string.content));
		util.setFlag(0);
		list.add(util);
		TcdInfo tcdInfo = new TcdInfo(context);
		// Bytes 0-88 become codes 10-98 and zero counts are left out. The count keeps the raw two
		// hex digits, for example "1A".
		for (int i = 0; i < tcd_code.length() / 2 - 1; i++) {
			// 获得LIST
			String tcdc = tcd_code.substring(i * 2, i * 2 + 2);
			if (tcdc.equals("00")) {
				continue;
			} else {
				String code = "" + (i + 0xa);
				util = new CountUtil();
				util.setCode(code);
				util.setCount(tcdc);
				util.setContent(tcdInfo.getUtil(code).getTitle());
				list.add(util);
			}
		}
		// Code 99 comes from the last byte (characters 178-179) and is always appended, even when
		// its count is "00", with flag 0 like the header.
		CountUtil util1 = new CountUtil();
		util1.setCode("99");
		util1.setCount(tcd_code.substring(178, 180));
		util1.setContent(tcdInfo.getUtil("99").getTitle());
		util1.setFlag(0);
		list.add(util1);
		LogModel.i("YT**EntModel", "plan_no," + plan_no);
		// With isSave false, nothing is written to the database.
		if (!isSave) {
			return list;
		}
		// 保存故障
		if (mark == null) {
			mark = YTModel.getMark(olmGroup, plan_no);
		}
		String dealtime = TimeModel.getCurrentTime(20);
		String user = new SharedUser(context).getUser();// 使用者
		SQLiteDatabase sql;
		sql = MTDBHelper.getDBHelper(context).openLink();
		try {
			// The inserts mirror the list: every nonzero code 10-98 plus code 99, all sharing one
			// recdtime, mark and plan_no as seq. They are not wrapped in a transaction, so a
			// failure part way keeps the rows already inserted.
			for (int i = 0; i < tcd_code.length() / 2 - 1; i++) {
				// 获得LIST
				String tcdc = tcd_code.substring(i * 2, i * 2 + 2);
				if (tcdc.equals("00")) {
					continue;
				}
				String tcd = "" + (i + 0xa);
				ContentValues cv = new ContentValues();
				cv.put("tcd", tcd);
				cv.put("err_times", tcdc);
				cv.put("empl", user);
				cv.put("mfg_no", mfg_no);
				cv.put("recdtime", dealtime);
				cv.put("MARK", mark);
				cv.put("seq", plan_no);
				cv.put("TYPE2", "N");
				sql.insert("tcd", null, cv);
			}
			String err_times = tcd_code.substring(178, 180);
			ContentValues cv = new ContentValues();
			cv.put("tcd", 99);
			cv.put("err_times", err_times);
			cv.put("empl", user);
			cv.put("mfg_no", mfg_no);
			cv.put("recdtime", dealtime);
			cv.put("MARK", mark);
			cv.put("seq", plan_no);
			cv.put("TYPE2", "N");
			sql.insert("tcd", null, cv);
		} finally {
			MTDBHelper.getDBHelper(context).closeLink();
		}
		return list;

	}

	/**
	 * 保存机种详细信息
	 * 
	 * @param context
	 * @param mfg_no
	 * @param deliver
	 * @param group
	 * @param page
	 * @throws Exception
	 */
	public static void saveEntDetail(Context context, String mfg_no, String deliver, String group, String page)
			throws Exception {
		SQLiteDatabase sql;
		sql = MTDBHelper.getDBHelper(context).openLink();
		try {
			// cal starts at the current time and is shared by every readData call. Each call
			// advances it one second for each new info row, so r_date values within one save are
			// distinct and ascending.
			Calendar cal = Calendar.getInstance();
			Date dtnow = new Date();// 当前的时间
			cal.setTime(dtnow);// 获得当前的时间

			String packageVer = PhoneModel.getVersionName(context);
			String u31Ver = EntModel.getU31();
			// 使用者
			String user = new SharedUser(context).getUser();
			// The 160 bytes hold ten 16-byte records of 32 hex characters each. sIndex is the
			// record number written in lower-case hex.
			String data = EntRW.read("C960", 160, 200);
			for (int m = 0; m < 10; m++) {
				String sIndex = Integer.toHexString(m);
				String info = data.substring(m * 32, m * 32 + 32);
				readData(info, u31Ver, user, group, mfg_no, sIndex, deliver, packageVer, cal, sql, page);
			}
			// The extended areas add records 10-35: ten from E860 (sIndex "a" to "13"), six from
			// E900 ("14" to "19") and ten from E960 ("1a" to "23").
			if (isAuthENT()) {
				String data1 = EntRW.read("E860", 160, 100);
				for (int m = 0; m < 10; m++) {
					String sIndex = Integer.toHexString(m + 10);
					String info = data1.substring(m * 32, m * 32 + 32);
					readData(info, u31Ver, user, group, mfg_no, sIndex, deliver, packageVer, cal, sql, page);
				}

				String data2 = EntRW.read("E900", 96, 100);
				for (int m = 0; m < 6; m++) {
					String sIndex = Integer.toHexString(m + 20);
					String info = data2.substring(m * 32, m * 32 + 32);
					readData(info, u31Ver, user, group, mfg_no, sIndex, deliver, packageVer, cal, sql, page);
				}

				String data3 = EntRW.read("E960", 160, 100);
				for (int m = 0; m < 10; m++) {
					String sIndex = Integer.toHexString(m + 26);
					String info = data3.substring(m * 32, m * 32 + 32);
					readData(info, u31Ver, user, group, mfg_no, sIndex, deliver, packageVer, cal, sql, page);
				}
			}
		} finally {
			MTDBHelper.getDBHelper(context).closeLink();
		}
	}

	/**
	 * Splits one 16-byte record. Byte 0 is the code, bytes 1 and 2 go to currentf and targef, byte
	 * 3 is speed, byte 6 is dr, byte 9 is the run code, and bytes 10-15 are year, month, day,
	 * hour, minute and second.
	 */
	private static void readData(String info, String u31Ver, String user, String group, String mfg_no, String sIndex,
			String deliver, String packageVer, Calendar cal, SQLiteDatabase sql, String page) {
		@SuppressWarnings("SpellCheckingInspection") Cursor cr1 = null;
		@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String tcd = info.substring(0, 2);
		String cYear = info.substring(20, 22);
		String cMonth = info.substring(22, 24);
		String cDay = info.substring(24, 26);
		String cHour = info.substring(26, 28);
		String cMinute = info.substring(28, 30);
		String cSecond = info.substring(30, 32);
		// A record whose first byte is "00" is ignored entirely.
		if (!info.startsWith("00")) {
			int speed = Integer.parseInt(info.substring(6, 8), 16);
			// A record already present in info for this machine, code and timestamp is not
			// inserted again, so reading the same board twice adds no duplicates.
			String selectCMD = "SELECT * FROM info WHERE mfg_no = ? AND tcd = ? AND str10 = ? AND str11 = ? AND str12 = ? AND str13 = ? AND str14 = ? AND str15 = ?";

			try {
				cr1 = sql.rawQuery(selectCMD, new String[] { mfg_no,
						tcd, cYear, cMonth, cDay, cHour, cMinute, cSecond });
				if (!cr1.moveToFirst()) {
					cal.add(Calendar.SECOND, 1);
					String timenow = sdf.format(cal.getTime());
					ContentValues cv = new ContentValues();
					cv.put("mfg_no", mfg_no);
					cv.put("empl", user);
					cv.put("r_date", timenow);
					cv.put("tcd", info.substring(0, 2));
					cv.put("str1", info.substring(2, 4));
					cv.put("str2", info.substring(4, 6));
					// The speed byte is printed back as two upper-case hex digits.
					cv.put("str3", String.format("%02X", speed));
					cv.put("str4", info.substring(8, 10));
					cv.put("str5", info.substring(10, 12));
					cv.put("str6", info.substring(12, 14));
					cv.put("str7", info.substring(14, 16));
					cv.put("str8", info.substring(16, 18));
					cv.put("str9", info.substring(18, 20));
					cv.put("str10", info.substring(20, 22));
					cv.put("str11", info.substring(22, 24));
					cv.put("str12", info.substring(24, 26));
					cv.put("str13", info.substring(26, 28));
					cv.put("str14", info.substring(28, 30));
					cv.put("str15", info.substring(30, 32));
					cv.put("str16", "");
					cv.put("str17", packageVer);
					cv.put("str18", u31Ver);
					cv.put("str19", group);

					// str20 and str30 take fixed two-character slices of this literal.
					String digits = "257261126";
					cv.put("str20", digits.substring(1, 3));
					cv.put("str21", sIndex);
					cv.put("str22", "");
					cv.put("str23", "");
					cv.put("str24", "");
					cv.put("str25", "");
					cv.put("str26", "SJ");
					cv.put("str27", "");
					cv.put("str28", "");
					cv.put("str29", "");
					cv.put("str30", digits.substring(7, 9));
					cv.put("str31", page);// 页码
					cv.put("deliver", deliver);
					sql.insert("info", null, cv);
				}
			} finally {
				if (cr1 != null) {
					cr1.close();
				}
			}
			// localinfo is deduplicated separately, on machine, code and the joined "yy/MM/dd
			// HH:mm:ss" text, so a record can be present in one table and missing from the other.
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
			String saveTime = dayFormat.format(new Date());
			String time = cYear + "/" + cMonth + "/" + cDay + " " + cHour + ":" + cMinute + ":" + cSecond;
			String select = "select * from localinfo where mfg_no= ? AND errcode = ? AND time = ?";
			try {
				cr1 = sql.rawQuery(select, new String[] { mfg_no, tcd, time });
				if (!cr1.moveToFirst()) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("mfg_no", mfg_no);
					contentValues.put("time", time);
					// runCode
					contentValues.put("runcode", info.substring(18, 20));
					// 故障代码
					contentValues.put("errcode", tcd);
					contentValues.put("direction", 0);
					// Speed is stored as speed/60 through getSpeed, and the two bytes for currentf
					// and targef are converted from hex to decimal.
					contentValues.put("speed", getSpeed(speed));
					contentValues.put("currentf", Integer.parseInt(info.substring(2, 4), 16));
					contentValues.put("targef", Integer.parseInt(info.substring(4, 6), 16));
					contentValues.put("dr", info.substring(12, 14));
					// 保存日期
					contentValues.put("savetime", saveTime);
					sql.insert("localinfo", null, contentValues);
				}
			} finally {
				if (cr1 != null) {
					cr1.close();
				}
			}
		}
	}

	private static String getSpeed(int speed) {
		// Divides by 60 to two decimal places, rounding half up; for example 0x96 = 150 gives
		// "2.50" and 100 gives "1.67". The second setScale keeps the same scale.
		BigDecimal bd = new BigDecimal(speed).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP);
		return String.valueOf(bd.setScale(2, RoundingMode.HALF_UP));
	}

	// 判断是否已经完工交付
	/**
	 * 处理完工交付
	 * 
	 * @param data_old
	 *            进入page84界面前E152的数据
	 */
	public static void dealEntDeliver(Context context, String data_old) {
		try {
			// data_old is the E152 value captured before page 84. Only a change from "81" to "00"
			// triggers the save.
			Thread.sleep(100);
			String data_new = EntRW.read("E152", 1, 120);
			if ("81".equals(data_old) && "00".equals(data_new)) {// 刚完成交付
				// Called only to refresh the cached machine number. Because the map has no "mfg"
				// entry, handleFault reads the number again.
				getNumEnt();
				Map<String, Object> map = new HashMap<>();
				map.put("delivery", "81");
				// delivery is fixed to "81", the value from before delivery, while auth is
				// evaluated at this moment.
				map.put("auth", isAuthENT());
				map.put("page", "84");
				handleFault(context, map);
				// Runs after the fault data is saved and cleared. Any exception anywhere in this
				// chain is only logged.
				new Addr09API(context).collectBase("2", 0);
			}
		} catch (Exception e) {
			LogModel.d("YT**EntModel", e.toString());
		}
	}

	/**
	 * 保存故障码
	 * 
	 * @param map
	 *            参数（mfg、plan_no、group、delivery、auth、mark、page）
	 * @throws Exception
	 */
	public static void handleFault(Context context, Map map) throws Exception {
		// Missing or empty entries fall back as follows: mfg from the board; plan_no and page to
		// ""; group from SharedUser; delivery from YTMPUCheck.isDelivery() ("00" when delivered,
		// else "81"); mark from YTModel.getMark. The "auth" entry has no fallback and must be a
		// Boolean, because unboxing null throws NullPointerException.
		LogModel.i("YT**EntModel", "start");
		String mfg;
		if (TextUtils.isEmpty((CharSequence) map.get("mfg"))) {
			mfg = getNumEnt();
		} else {
			mfg = (String) map.get("mfg");
		}
		String plan_no;
		if (TextUtils.isEmpty((CharSequence) map.get("plan_no"))) {
			plan_no = "";
		} else {
			plan_no = (String) map.get("plan_no");
		}
		String olmGroup;
		if (TextUtils.isEmpty((CharSequence) map.get("group"))) {
			SharedUser sharedUser = new SharedUser(context);
			olmGroup = sharedUser.getGroup();
		} else {
			olmGroup = (String) map.get("group");
		}
		String delivery;
		if (TextUtils.isEmpty((CharSequence) map.get("delivery"))) {
			boolean isDeliver = YTMPUCheck.isDelivery();
			delivery = isDeliver ? "00" : "81";// E152
		} else {
			delivery = (String) map.get("delivery");
		}
		@SuppressWarnings("SpellCheckingInspection") boolean isAuthENT = (Boolean) map.get("auth");
		String mark;
		if (TextUtils.isEmpty((CharSequence) map.get("mark"))) {
			mark = YTModel.getMark(olmGroup, plan_no);
		} else {
			mark = (String) map.get("mark");
		}
		String page;
		if (TextUtils.isEmpty((CharSequence) map.get("page"))) {
			page = "";
		} else {
			page = (String) map.get("page");
		}

		// Counts and detail records are saved before the clear calls, so an exception while saving
		// leaves the board areas uncleared.
		getCountEnt(context, mfg, plan_no, olmGroup, isAuthENT, true, mark);
		saveEntDetail(context, mfg, delivery, olmGroup, page);
		// D100 is always cleared. E800 is cleared whenever extended reading was used, and
		// otherwise only on a new version.
		if (isAuthENT) {
			YTMPUCheck.clearD100(); // 清除D100
			YTMPUCheck.clearE800();
		} else {
			YTMPUCheck.clearD100();
			if (YTMPUCheck.isNewVer()) {
				YTMPUCheck.clearE800();
			}
		}
		LogModel.i("YT**EntModel", "end");
	}

	/**
	 * 收集真机判断数据
	 * 
	 * 
	 * @throws Exception
	 */
	public static void collectAuth(Context context, String mfg, String flag) throws Exception {
		// A null machine number, or one containing "*", returns without reading the board.
		if (mfg == null || mfg.contains("*")) {
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String phone_time = sdf.format(new Date());
		StringBuilder sb = new StringBuilder();
		String data;
		// 26 + 96 + 115 + 1 = 238 bytes are joined into one 476-character hex string and stored as
		// a single row with str1 "09".
		data = EntRW.read("2707", 26, 150);// 共26个
		sb.append(data);
		data = EntRW.read("E150", 96, 150);// 刚好96个
		sb.append(data);
		data = EntRW.read("FF83", 115, 150);// 共115个
		sb.append(data);
		data = EntRW.read("C549", 1, 150);
		sb.append(data);
		SQLiteDatabase sql;
		sql = MTDBHelper.getDBHelper(context).openLink();
		try {
			ContentValues cv1 = new ContentValues();
			cv1.put("mfg_no", mfg);
			cv1.put("data", sb.toString());
			cv1.put("employee_no", new SharedUser(context).getUser());
			cv1.put("read_date", phone_time);
			cv1.put("flag", flag);
			cv1.put("str1", "09");
			sql.insert("pda_auth_crc_survey", null, cv1);
		} finally {
			MTDBHelper.getDBHelper(context).closeLink();
		}
	}

	public static void saveVersion(Context context, String mfg_no) throws Exception {
		SQLiteDatabase sql;
		sql = MTDBHelper.getDBHelper(context).openLink();
		try {
			String user = new SharedUser(context).getUser();
			String dealTime = TimeModel.getCurrentTime(20);
			// Delete-then-insert keeps one mpugb row and one icver row per machine. The steps are
			// not in a transaction, so a failure after a delete leaves that row missing.
			String mpugb = YTMPUCheck.MPU_GB();
			// 保存mpugb
			String mysql = "delete from mpugb where mfg_no=?";
			sql.execSQL(mysql, new String[] { mfg_no });
			ContentValues cv1 = new ContentValues();
			cv1.put("mfg_no", mfg_no);
			cv1.put("empl", user);
			cv1.put("mpugb_no", mpugb);
			cv1.put("keyin_date", dealTime);// 记录时间
			sql.insert("mpugb", null, cv1);
			// 保存版本信息
			String[] ICList;
			// The array from GetICVer must have at least nine entries, and each column reads a
			// fixed index; for example mpu_u31 takes index 6 and hlan_u1 takes index 0.
			ICList = YTMPUCheck.GetICVer();// 读取IC的版本
			String del = "delete from icver where mfg_no = ?";
			sql.execSQL(del, new String[] { mfg_no });
			ContentValues cv = new ContentValues();
			cv.put("mfg_no", mfg_no);
			cv.put("rec_time", dealTime);
			cv.put("empl", user);
			cv.put("mpu_u30", "" + ICList[7]);
			cv.put("mpu_u31", "" + ICList[6]);
			cv.put("mpu_u34", "" + ICList[1]);
			cv.put("mpu_u35", "" + ICList[5]);
			cv.put("mpu_u36", "" + ICList[8]);
			cv.put("sdc_u4", "" + ICList[2]);
			cv.put("opb_u1", "" + ICList[3]);
			cv.put("hlan_u1", "" + ICList[0]);
			cv.put("cpi_u1", "" + ICList[4]);
			sql.insert("icver", null, cv);
		} finally {
			MTDBHelper.getDBHelper(context).closeLink();
		}
	}

	public static ContentValues saveRunData() throws Exception {
		// Only builds the values and writes nothing; the caller decides where they are stored.
		ContentValues contentValues = new ContentValues();
		String run_hours, run_times, bend_count, door_count, run_distance;
		String data1 = EntRW.read("C0F0", 6, 150);// 运行时间
		run_hours = "" + StringUtils.BCDtoInt(data1, false);
		String data2 = EntRW.read("C0F8", 6, 150);// 运行次数
		run_times = "" + StringUtils.BCDtoInt(data2, true);
		String data = EntRW.read("C30F", 2, 150);// bend_count 2BYTE，低字节在前
		// The two bytes are stored low byte first, so they are swapped before parsing; for example
		// "3412" becomes 0x1234 = 4660.
		bend_count = String.valueOf(Integer.parseInt(data.substring(2) + data.substring(0, 2), 16));
		String data3 = EntRW.read("C0C2", 6, 150);// 门开关次数
		door_count = "" + StringUtils.BCDtoInt(data3, false);
		String data4 = EntRW.read("C0BA", 6, 150);// 运行距离
		run_distance = "" + StringUtils.BCDtoInt(data4, false);
		contentValues.put("run_hours", run_hours);
		contentValues.put("run_times", run_times);
		// count_10t receives the same value as run_times.
		contentValues.put("count_10t", run_times);
		contentValues.put("bend_count", bend_count);
		contentValues.put("door_count", door_count);
		contentValues.put("run_distance", run_distance);
		LogModel.i("YT**EntModel", "run_hours：" + run_hours);
		LogModel.i("YT**EntModel", "run_times：" + run_times);
		LogModel.i("YT**EntModel", "bend_count：" + bend_count);
		LogModel.i("YT**EntModel", "door_count：" + door_count);
		LogModel.i("YT**EntModel", "run_distance:" + run_distance);
		return contentValues;
	}

	/**
	 * Prepends insert until the length is at least length, so a multi-character insert can
	 * overshoot. For example, ("7", 3, "0") gives "007" and ("7", 4, "ab") gives "abab7". insert
	 * must be non-empty for the loop to end.
	 */
	public static String PadLeft(String str, int length, String insert) {
		StringBuilder sb = new StringBuilder(str);
		while (sb.length() < length) {
			sb.insert(0, insert);
		}
		return sb.toString();
	}

}
