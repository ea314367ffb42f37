/*
 * Turns a firmware file into address-tagged hex chunks in the local burn_data table, then replays
 * those chunks over the application's serial port to program and check a target device. parse
 * checks and decodes the file, and decodeData stores the chunks as rows flagged "code". shakeHand,
 * fireCode0 and verifyCode0 read those rows back in address order, so parse must run first.
 * shakeHand0 brings the device to a point where it answers "79", and setProtection0 ends the
 * sequence. Every exchange goes through send and receive, and each phase reports progress through
 * CallBack under its own state code.
 */
package zaltafen.yt.fdt.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fenvoto.model.base.PathModel;
import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.LocalHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;

public class Gd32Model {
	/**
	 * When true, send, receive and the row loops log every frame; decodeData and each protocol
	 * phase set it on entry.
	 */
	private boolean isLog = true;
	private final Context context;
	private final CallBack callBack;
	/**
	 * Last reported progress, shared by all phases and never reset, so a value is skipped whenever
	 * it equals the previous one, even across phases.
	 */
	private int oldProgress = 0;
	/**
	 * Mode passed to send; receive turns 50, 100 and 200 into byte-by-byte writes with fixed read
	 * counts, and any other value into one bulk write with the default count.
	 */
	private int flag;

	public Gd32Model(Context context, CallBack callBack) {
		this.context = context;
		this.callBack = callBack;
	}

	/**
	 * State is 101 while parsing, 201 during the handshake, 202 while writing and 203 while
	 * verifying or protecting; progress runs from 0 to 100.
	 */
	public interface CallBack {
		void onProgress(int state, int progress);
	}

	/**
	 * 解析文件
	 * @param len 每条记录的最大字节数
	 */
	public void parse(String mot_name, int len) throws Exception {
		// No separator is added, so the directory string must end with one or mot_name must start
		// with one.
		String mot_file = PathModel.getYtFiles(context) + mot_name;
		callBack.onProgress(101, 0);
		File sourceFile = new File(mot_file);
		String info = BurnModel.checkFile(sourceFile, context);
		// A null or empty result from checkFile counts as success; any other text sets flag Y on
		// the fdt_mot row for mot_name and becomes the thrown message.
		if (TextUtils.isEmpty(info)) {
			callBack.onProgress(101, 10);
			Thread.sleep(100);
			callBack.onProgress(101, 15);
			byte[] bytes = BurnModel.getByte(sourceFile);
			callBack.onProgress(101, 20);
			String data = NativeHandler.parseMOT(context, bytes);
			callBack.onProgress(101, 25);
			String str = BurnModel.decode(data, context);
			callBack.onProgress(101, 30);
			decodeData(str, len);
		} else {
			try {
				SQLiteDatabase sql = DnHelper.getDBHelper(context).openLink();
				String up = "update fdt_mot set flag=? where mot_name=?";
				sql.execSQL(up, new String[]{"Y", mot_name});
			} finally {
				// The link closes before the checkFile message is thrown; if the update itself
				// fails, that SQL error propagates instead.
				DnHelper.getDBHelper(context).closeLink();
			}
			throw new Exception(info);
		}
	}

	/**
	 * The delete runs before the transaction begins, so a failure while parsing leaves no "code"
	 * rows at all.
	 */
	private void decodeData(String data, int len) throws IOException {
		try {
			isLog = false;
			SQLiteDatabase sql = LocalHelper.getDBHelper(context).openLink();
			String del = "delete from burn_data where flag = ?";
			sql.execSQL(del, new String[]{"code"});
			StringBuilder value = new StringBuilder();
			boolean isSave = false;
			int valueSize = 0;
			String address = "";
			String adrStart = "";
			int max = len;
			int countLine = 0;
			int count = 0;
			callBack.onProgress(101, 33);
			ByteArrayInputStream bin_line = new ByteArrayInputStream(data.getBytes());
			InputStreamReader readerLine = new InputStreamReader(bin_line);
			BufferedReader bf_line = new BufferedReader(readerLine);
			callBack.onProgress(101, 36);
			// This first pass only counts lines, giving the per-line progress below its
			// denominator.
			while (bf_line.readLine() != null) {
				countLine++;
			}
			ByteArrayInputStream bin = new ByteArrayInputStream(data.getBytes());
			InputStreamReader reader = new InputStreamReader(bin);
			BufferedReader bf = new BufferedReader(reader);
			String temp;
			sql.beginTransaction();
			try {
				while ((temp = bf.readLine()) != null) {
					// Chars 9 to 13 become the upper four address digits for later lines. A
					// pending chunk is flushed and keeps the address it started with, because
					// address only changes when valueSize is 0.
					if (temp.startsWith(":02000004")) {
						adrStart = temp.substring(9, 13);
						if (value.length() != 0) {
							isSave = true;
						}
					} else if (temp.startsWith(":00000001")) {
						if (value.length() != 0) {
							isSave = true;
						}
						LogModel.i("YT**Gd32Model", "end");
					} else if (temp.startsWith(":040000") && !temp.startsWith("00", 7)) {
						LogModel.i("YT**Gd32Model", ":040000");
					} else {
						// In a data line, chars 1 to 3 give the byte count, chars 3 to 7 the low
						// address, and the data pairs start at char 9. For example, after
						// ":020000040800", a chunk starting with ":10400000" gets address
						// "08004000" and 16 bytes. Without an earlier extension line the address
						// has only four digits.
						if (valueSize == 0) {
							address = adrStart + temp.substring(3, 7);
						}
						int len1 = Integer.valueOf(temp.substring(1, 3), 16);
						for (int m = 0; m < len1; m++) {
							value.append(temp.substring(m * 2 + 9, m * 2 + 11));
							valueSize++;
							// isSave is only acted on after the whole line is appended, so a row
							// holds exactly len bytes only when len is a multiple of the line
							// sizes; len 256 with 16-byte lines gives 16 lines per row.
							if (valueSize == max) {
								isSave = true;
							}
						}
					}
					if (isSave) {
						if (isLog) {
							LogModel.d("YT**Gd32Model", "address," + address);
							LogModel.d("YT**Gd32Model", "value," + value);
						}
						ContentValues cv = new ContentValues();
						cv.put("address", address);
						cv.put("data", value.toString());
						cv.put("flag", "code");
						sql.insert("burn_data", null, cv);
						isSave = false;
						value = new StringBuilder();
						valueSize = 0;
					}
					// With 200 lines, line index 100 gives 40 + 0.5 * 59 = 69. The last index,
					// 199, gives 98, so 99 is never reported here.
					int progress = 40 + (int) (count * 1f / countLine * 59f);
					count++;
					if (oldProgress != progress) {
						oldProgress = progress;
						callBack.onProgress(101, progress);
					}
				}
				LogModel.i("YT**Gd32Model", "count," + count);
				// Reached only after every line is parsed; otherwise endTransaction discards all
				// inserts.
				sql.setTransactionSuccessful();
			} finally {
				sql.endTransaction();
			}
		} finally {
			LocalHelper.getDBHelper(context).closeLink();
		}
	}

	/**
	 * 握手
	 */
	public void shakeHand() throws Exception {
		// The local flag declared below shadows the field, so these frames use bulk writes and the
		// default read count: 100 on USB, 200 otherwise.
		isLog = false;
		Thread.sleep(2000);
		callBack.onProgress(201, 0);

		// Sends "44 BB", sixteen zero bytes and their BCC, and expects one byte; the reply is only
		// logged. send strips the spaces left inside the joined string.
		String head = "44 BB";
		String idCode = "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
		String csm = calBCC(idCode, false);
		String seData = head + idCode + csm;
		String rStr = send(seData, 1, 1);
		LogModel.i("YT**Gd32Model", "se," + seData.replaceAll(" ", ""));
		LogModel.i("YT**Gd32Model", "re," + rStr);
		Cursor cursor = null;
		int f = 0;
		int flag = 0;

		try {
			SQLiteDatabase sql = LocalHelper.getDBHelper(context).openLink();
			String sel = "select * from burn_data where flag = ? order by address";
			cursor = sql.rawQuery(sel, new String[]{"code"});
			if (cursor == null || cursor.getCount() == 0) {
				throw new Exception(context.getString(R.string.file_error));
			}
			int index_address = cursor.getColumnIndex("address");
			int index_data = cursor.getColumnIndex("data");
			while (cursor.moveToNext()) {
				String getAd = cursor.getString(index_address);
				String getData = cursor.getString(index_data);
				// Each row goes out as "5954", the address, a four-digit byte count, the data, the
				// BCC of address plus count, and the BCC of the data. A 256-byte row gets count
				// "0100". Replies are logged but not checked.
				String len = String.format("%04X", getData.length() / 2);
				LogModel.d("YT**Gd32Model", "ad," + getAd);
				head = "5954";
				csm = calBCC(getAd + len, false);
				String len1 = calBCC(getData, false);
				seData = head + getAd + len + getData + csm + len1;
				rStr = send(seData, 1, flag);
				if (isLog) {
					LogModel.d("YT**Gd32Model", "se," + seData);
					LogModel.d("YT**Gd32Model", "re," + rStr);
				}
				int progress = (int) (f * 1f / cursor.getCount() * 90f);
				f++;
				if (oldProgress != progress) {
					oldProgress = progress;
					callBack.onProgress(202, progress);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			LocalHelper.getDBHelper(context).closeLink();
		}
		// The closing exchange must answer "79" or getAck throws before 100 is reported.
		getAck("22 DD 63", "79", flag);
		callBack.onProgress(202, 100);
	}

	/**
	 * 握手，最多尝试3次，之后继续后续步骤
	 */
	public void shakeHand0() throws Exception {
		// Field flag 50 means byte-by-byte writes with 25 reads on USB or 50 reads otherwise.
		Thread.sleep(2000);
		callBack.onProgress(201, 0);
		flag = 50;
		isLog = true;

		// Up to three rounds; only a "79" reply to "08 00 00 00 08" ends them early. An exception
		// in a round is logged and the next round starts. After three rounds the method carries on
		// regardless, reporting 10 to 60 along the way.
		for (int r = 0; r < 3; r++) {
			// Sends "7F 7F" up to five times until "79" or "1F" comes back, ignoring timeouts.
			for (int i = 0; i < 5; i++) {
				try {
					String rStr = send("7F 7F", 1, 200);
					if ("79".equals(rStr) || "1F".equals(rStr)) {
						break;
					}
				} catch (Exception ignored) {
				}
			}
			try {
				callBack.onProgress(201, r * 20 + 10);
				try {
					send("06 F9", 11, flag);
				} catch (Exception e) {
					LogModel.printEx("YT**Gd32Model", e);
				}
				try {
					send("06 F9", 11, flag);
				} catch (Exception e) {
					LogModel.printEx("YT**Gd32Model", e);
				}
				String rStr = null;
				for (int i = 0; i < 3; i++) {
					rStr = send("11 EE", 1, flag);
					if ("79".equals(rStr) || "1F".equals(rStr)) {
						break;
					}
				}
				callBack.onProgress(201, r * 20 + 15);
				// A "1F" reply triggers the extra exchange below, repeating the sync and the two
				// "06 F9" sends before "11 EE". Failures in sends that are not individually caught
				// end the round.
				if ("1F".equals(rStr)) {
					rStr = send("92 6D 79", 1, flag);
					if ("1F".equals(rStr)) {
						try {
							send("7F 7F", 1, flag);
						} catch (Exception e) {
							LogModel.printEx("YT**Gd32Model", e);
						}
						send("92 6D 79", 1, flag);
					}
					Thread.sleep(50);
					for (int i = 0; i < 5; i++) {
						try {
							rStr = send("7F 7F", 1, flag);
							if ("79".equals(rStr)) {
								break;
							}
							if ("1F".equals(rStr)) {
								break;
							}
						} catch (Exception ignored) {
						}
						Thread.sleep(50);
					}
					try {
						send("06 F9", 11, flag);
					} catch (Exception e) {
						LogModel.printEx("YT**Gd32Model", e);
					}
					try {
						send("06 F9", 11, flag);
					} catch (Exception e) {
						LogModel.printEx("YT**Gd32Model", e);
					}
					send("11 EE", 1, flag);
				}
				rStr = send("08 00 00 00 08", 1, flag);
				callBack.onProgress(201, r * 20 + 20);
				if ("79".equals(rStr)) {
					break;
				}
			} catch (Exception e) {
				LogModel.printEx("YT**Gd32Model", e);
			}
		}
		// These sends are not caught, so a timeout, or a getAck reply other than "79", aborts the
		// method. Only "FF FF 00" is best effort.
		send("03 FC", 5, flag);
		callBack.onProgress(201, 70);
		send("00 FF", 16, 100);
		callBack.onProgress(201, 80);
		getAck("44 BB", "79", flag);
		callBack.onProgress(201, 90);
		try {
			send("FF FF 00", 1, 200);
		} catch (Exception e) {
			LogModel.printEx("YT**Gd32Model", e);
		}
		callBack.onProgress(201, 100);
	}

	/**
	 * 烧录代码
	 */
	public void fireCode0() throws Exception {
		Cursor cursor = null;
		isLog = false;
		int f = 0;
		flag = 0;
		try {
			SQLiteDatabase sql = LocalHelper.getDBHelper(context).openLink();
			String sel = "select * from burn_data where flag = ? order by address";
			cursor = sql.rawQuery(sel, new String[]{"code"});
			if (cursor == null || cursor.getCount() == 0) {
				throw new Exception(context.getString(R.string.file_error));
			}
			int index_address = cursor.getColumnIndex("address");
			int index_data = cursor.getColumnIndex("data");
			while (cursor.moveToNext()) {
				String getAd = cursor.getString(index_address);
				String getData = cursor.getString(index_data);
				// Each row sends "31 CE", then the address plus its BCC, then a length byte (bytes
				// minus one) with the data and the BCC of both. Each step must be answered "79",
				// or getAck throws and the remaining rows are skipped. A 256-byte row gets length
				// "FF".
				getAck("31 CE", "79", flag);
				String sendAd = getAd + calBCC(getAd, false);
				getAck(sendAd, "79", flag);
				String len = String.format("%02X", getData.length() / 2 - 1);
				String tempData = len + getData;
				String sendData = tempData + calBCC(tempData, false);
				getAck(sendData, "79", flag);
				int progress = (int) (f * 1f / cursor.getCount() * 99f);
				f++;
				if (oldProgress != progress) {
					oldProgress = progress;
					callBack.onProgress(202, progress);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			LocalHelper.getDBHelper(context).closeLink();
		}
		callBack.onProgress(202, 100);
	}

	/**
	 * 校验代码区域
	 */
	public void verifyCode0() throws Exception {
		Cursor cursor = null;
		isLog = false;
		int f = 0;
		flag = 0;
		try {
			SQLiteDatabase sql = LocalHelper.getDBHelper(context).openLink();
			String sel = "select * from burn_data where flag = ? order by address";
			cursor = sql.rawQuery(sel, new String[]{"code"});
			if (cursor == null || cursor.getCount() == 0) {
				throw new Exception(context.getString(R.string.file_error));
			}
			int index_address = cursor.getColumnIndex("address");
			int index_data = cursor.getColumnIndex("data");
			while (cursor.moveToNext()) {
				String getAd = cursor.getString(index_address);
				String getData = cursor.getString(index_data);
				// The command and the address plus BCC must each be acknowledged. The length byte
				// then goes out with its inverted BCC, and the read expects the data length plus
				// one byte.
				getAck("11 EE", "79", flag);
				String sendAd = getAd + calBCC(getAd, false);
				if (isLog) {
					LogModel.d("YT**Gd32Model", "sendAd," + sendAd);
				}
				getAck(sendAd, "79", flag);
				String len = String.format("%02X", getData.length() / 2 - 1);
				String sendData = len + calBCC(len, true);
				String rData = send(sendData, getData.length() / 2 + 1, flag);
				// The first two hex digits are dropped as the acknowledgement. A lone "1F" reply
				// or extra bytes make the comparison fail, and the message names the address.
				if (!getData.equals(rData.substring(2))) {
					throw new Exception("比对失败，" + getAd);
				}
				int progress = (int) (f * 1f / cursor.getCount() * 80f);
				f++;
				if (oldProgress != progress) {
					oldProgress = progress;
					callBack.onProgress(203, progress);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			LocalHelper.getDBHelper(context).closeLink();
		}
		callBack.onProgress(203, 100);
	}

	/**
	 * 设置保护
	 */
	public void setProtection0() throws InterruptedException {
		// Each group has its own try, so failures are only logged and progress still reaches 85,
		// 90, 95 and 100; only an interrupt escapes.
		flag = 50;
		isLog = true;
		try {
			send("7F 7F", 1, flag);
			send("11 EE", 1, flag);
			send("1F FE C0 00 21", 1, flag);
			send("0F F0", 16, 100);
		} catch (Exception e) {
			LogModel.printEx("YT**Gd32Model", e);
		}
		callBack.onProgress(203, 85);
		try {
			send("11 EE", 1, flag);
			send("1F FF C0 00 20", 1, flag);
			send("0F F0", 16, 100);
		} catch (Exception e) {
			LogModel.printEx("YT**Gd32Model", e);
		}
		callBack.onProgress(203, 90);
		Thread.sleep(10);
		try {
			send("31 CE", 1, flag);
			send("1F FF C0 00 20", 1, flag);
			send("0F EF AB 10 55 EF AA 10 55 FF 3F 00 C0 FF 3F 00 C0 0E", 1, flag);
		} catch (Exception e) {
			LogModel.printEx("YT**Gd32Model", e);
		}
		callBack.onProgress(203, 95);
		Thread.sleep(10);
		try {
			send("7F 7F", 1, flag);
		} catch (Exception e) {
			LogModel.printEx("YT**Gd32Model", e);
		}
		callBack.onProgress(203, 100);
	}

	/**
	 * Expects exactly the bytes of recData; any mismatch, including "1F", throws comm_error with "
	 * - C". An empty recData still sends, then returns "" unchecked.
	 */
	private String getAck(String sendStr, String recData, int flag) throws Exception {
		sendStr = sendStr.replaceAll(" ", "");
		recData = recData.replaceAll(" ", "");
		String rStr = send(sendStr, recData.length() / 2, flag);
		if (recData.isEmpty()) return "";
		if (!recData.equals(rStr)) {
			throw new Exception(MyApplication.getContext().getString(R.string.comm_error) + " - C");
		}
		return rStr;
	}

	/**
	 * Only calls made through send are serialized against each other. "7F 7F" becomes {0x7F,
	 * 0x7F}; an odd trailing digit is dropped, and non-hex text throws NumberFormatException.
	 */
	public synchronized String send(String sendStr, int rcvCount, int flag) throws Exception {
		if (sendStr == null || sendStr.isEmpty()) {
			return null;
		}
		sendStr = sendStr.replace(" ", "");
		int len = sendStr.length() / 2;
		byte[] send_data = new byte[len];
		for (int i = 0; i < len; i++) {
			send_data[i] = (byte) (Integer.parseInt(sendStr.substring(i * 2, i * 2 + 2), 16) & 0xff);
		}
		if (isLog) {
			LogModel.i("YT**Gd32Model", "se," + sendStr);
		}
		String result = receive(send_data, rcvCount, flag);
		if (isLog) {
			LogModel.i("YT**Gd32Model", "re," + result);
		}
		return result;
	}

	/**
	 * On USB, flag 50 gives 25 reads with 4 ms sleeps, and flag 200 falls to 100 reads but still
	 * writes byte by byte. Otherwise, flag 0 gives 200 reads with 2 ms sleeps.
	 */
	public String receive(byte[] seBytes, int reCount, int flag) throws Exception {
		if (seBytes == null || seBytes.length == 0) {
			return null;
		}
		ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
		if (mSerialPort == null || !mSerialPort.getConnectionStatus()) {
			// A missing or disconnected port throws with " - P" before anything is written.
			throw new MyException(MyApplication.getContext().getString(R.string.comm_error) + " - P");
		}

		int FAIL_RETRY;
		int WAIT_TIME;
		if (mSerialPort instanceof UsbSerialPort) {
			WAIT_TIME = 4;
			switch (flag) {
				case 100:
				case 50:
					FAIL_RETRY = flag / 2;
					break;
				default:
					FAIL_RETRY = 100;
					break;
			}
		} else {
			WAIT_TIME = 2;
			switch (flag) {
				case 200:
				case 100:
				case 50:
					FAIL_RETRY = flag;
					break;
				default:
					FAIL_RETRY = 200;
					break;
			}
		}
		byte[] reBytes;
		StringBuilder reChar;

		// Purging both buffers keeps stale bytes from an earlier exchange out of this reply.
		mSerialPort.purgeHwBuffers(true, true);
		Thread.sleep(1);
		if (200 == flag || 100 == flag || 50 == flag) {
			for (byte seByte : seBytes) {
				byte[] bytes = {seByte};
				mSerialPort.write(bytes);
			}
		} else {
			mSerialPort.write(seBytes);
		}
		Thread.sleep(1);

		reBytes = new byte[reCount];
		reChar = new StringBuilder();
		int n = 0;
		// Each read may fill the whole buffer, so the result can exceed reCount bytes. A reply
		// that is exactly "1F" so far returns at once, even when more bytes were expected.
		for (int i = 0; i < FAIL_RETRY; i++) {
			int temp = mSerialPort.read(reBytes);
			for (int m = 0; m < temp; m++) {
				reChar.append(String.format("%02X", reBytes[m] & 0xff));
			}
			if (flag != 0 && reChar.length() > 0) {
				LogModel.i("YT**Gd32Model", "reChar," + reChar);
			}
			if ("1F".equals(reChar.toString())) {
				return "1F";
			}
			if (reChar.length() / 2 >= reCount) {
				break;
			}
			n = i;
			Thread.sleep(WAIT_TIME);
		}
		if (isLog) {
			LogModel.i("YT**Gd32Model", WAIT_TIME + ",n," + n);
		}
		// Fewer than reCount bytes after all reads throws with " - L"; a reCount of 0 always
		// succeeds.
		if (reChar.length() / 2 < reCount) {
			throw new Exception(MyApplication.getContext().getString(R.string.comm_error) + " - L");
		}
		return reChar.toString();
	}

	/**
	 * XORs all bytes; the inverse form is 0xFF minus the XOR, which equals its bitwise complement.
	 * If the helper yields 0x12 and 0x34, the result is "26", or "D9" inverted. A null array gives
	 * "00", or "FF" inverted.
	 */
	public String calBCC(String data, boolean isInverse) {
		byte[] source = StringUtils.StringToByteArray(data);
		byte bcc = 0;
		if (source != null) {//不符合逻辑的都返回0x00
			for (byte b : source) {//一个字节一个字节的取
				bcc ^= b;//获取异或值
			}
		}
		if (isInverse) {
			bcc = (byte) (0xFF - bcc);
		}
		return String.format("%02X", bcc & 0xff);
	}


}
