/*
 * Sends a request frame over the application's serial port and gathers the reply as an uppercase
 * hex string, two characters per byte. Every call follows the same path: check the port, empty
 * stale input, write the request, poll with sleeps and resend until bytes arrive, then keep
 * reading until the expected length is reached. The first five bytes received are checked once for
 * a reject reply, which raises an exception with a message picked by its third byte. The two Read
 * methods expect count + 5 bytes and watch for a reply beginning 0x01 0xC5, while Write expects 10
 * bytes and watches for 0x01 0xC6.
 */
package zaltafen.yt.ytgiem;

import android.util.Log;

import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;

public class MyRs232 {
//	通信延时
	private static int SPTimeWaitT = 50;
	private static int SPTimeWaitS = 30;
	private static int SPTimeWaitM = 5;
	
//	读数据的判断条件		
	private static int CNTCheckR = 12;
	private static int CNTWaitR = 6;

//	写入数据的判断条件
	private static int CNTCheckW = 3;
	private static int CNTWaitW = 3;
	
	/**
	 * Example: count = 16 gives a 21-byte reply, so a full reply returns a string of 42 hex
	 * characters.
	 */
	public static String Read(byte[] send, int count) throws Exception {
		ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
		if(null == mSerialPort || !(mSerialPort.getConnectionStatus())){
			throw new MyException(Messages.getString("MyRs232.0"));
		}
		StringBuffer Rechar = new StringBuffer("");
		byte[] buffer = new byte[1024];
		// Reads and discards whatever is already buffered so that bytes left from an earlier
		// exchange are not taken as this reply.
		mSerialPort.read(buffer);	//读取缓冲区数据,不处理

		mSerialPort.write(send);
		// The reply is five bytes longer than the data requested.
		int count1 = count + 5;
		byte[] re = new byte[count1];
		int incount = 0;
		Thread.sleep(SPTimeWaitM);

		int recount = 0;//读取次数
		boolean if_error = true;//检查返回帧是否为错误帧，因返回帧超长判定
		int Recv_Ok = mSerialPort.read(re);

		if (Recv_Ok <= 0) {
			for (int j = 0; j < CNTCheckR; j++) {
				for (int i = 0; i < CNTWaitR; i++) {
					Thread.sleep(SPTimeWaitT);
					Recv_Ok = mSerialPort.read(re);
					if (Recv_Ok > 0) {
						break;
					}
					// On the last poll of a round: the final round throws, any other round pauses
					// briefly and then the outer loop sends the request again.
					if (i == CNTWaitR - 1) {
						if (j == CNTCheckR - 1) {
							throw new Exception(Messages.getString("MyRs232.2"));
						} else {
							Thread.sleep(SPTimeWaitM);
						}
					}
				}
				if(Recv_Ok > 0) break;
				mSerialPort.write(send);
			}
		}
					
		if (Recv_Ok > 0) {
			while (incount < count1) {
				// At most 14 reads are added up; a read that keeps returning 0 does not advance
				// incount, so this limit ends the loop with an exception instead of spinning
				// forever.
				if(++recount>=15)//超过串口缓存数量
				{
					throw new Exception(Messages.getString("MyRs232.3"));
				}
				int cnt = Recv_Ok;
				incount += cnt;
				for (int i = 0; i < cnt; i++) {
					try {
						// Pads values below 0x10 with a leading zero so every byte takes exactly
						// two characters, for example 0x0A becomes "0A" and 0xC5 becomes "C5".
						if ((re[i]&0xFF) < 0x10) {
							Rechar.append("0" + Long.toString(re[i]&0xFF, 16).toUpperCase());
						} else {
							Rechar.append(Long.toString(re[i]&0xFF, 16).toUpperCase());
						}
					} catch (Exception e) {
						throw new Exception(Messages.getString("MyRs232.5"));
					}
				}

				// The next read buffer is sized to the bytes still missing, so a read cannot go
				// past the expected length.
				re = new byte[count1 - incount];
				Recv_Ok = mSerialPort.read(re);
				// Runs once, as soon as at least five bytes (ten hex characters) are in, which
				// makes the substring calls below in range; after a normal start if_error turns
				// false and the check is skipped.
				if(if_error && incount >= 5)
				{
					if (Rechar.substring(0, 2).equals("01") && Rechar.substring(2, 4).equals("C5")) {
						if (Rechar.substring(4, 6).equals("01")) {
							throw new Exception(Messages.getString("MyRs232.9"));
						} else if (Rechar.substring(4, 6).equals("02")) {
							throw new Exception(Messages.getString("MyRs232.11"));
						} else if (Rechar.substring(4, 6).equals("03")) {
							throw new Exception(Messages.getString("MyRs232.13"));
						} else if (Rechar.substring(4, 6).equals("04")) {
							throw new Exception(Messages.getString("MyRs232.15"));
						} else {
							throw new Exception(Messages.getString("MyRs232.16"));
						}
					}
					else
					{
						if_error = false;
					}
				}
			}
		}
		return Rechar.toString();
	}
	
	/**
	 * Same exchange as the two-argument Read, but Flag picks the pause after each write: 0 waits
	 * SPTimeWaitM (5 ms), 1 waits SPTimeWaitS (30 ms), and any other value does not wait.
	 */
	public static String Read(byte[] send,int Flag, int count) throws Exception {
		ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
		
		if(null == mSerialPort || !(mSerialPort.getConnectionStatus())){
			throw new MyException(Messages.getString("MyRs232.17"));
		}
		StringBuffer Rechar = new StringBuffer("");
		byte[] buffer = new byte[1024];
		mSerialPort.read(buffer);	//读取缓冲区数据,不处理
		
		mSerialPort.write(send);

		int count1 = count + 5;
		byte[] re = new byte[count1];
		int incount = 0;

		if (Flag == 0) {
			Thread.sleep(SPTimeWaitM);
		} else if (Flag == 1) {
			Thread.sleep(SPTimeWaitS);
		}

		int recount = 0;//读取次数
		boolean if_error = true;//检查返回帧是否为错误帧，因返回帧超长判定
		int Recv_Ok = mSerialPort.read(re);

		if (Recv_Ok <= 0) {
			for (int j = 0; j < CNTCheckR; j++) {
				for (int i = 0; i < CNTWaitR; i++) {
					Thread.sleep(SPTimeWaitT);
					Recv_Ok = mSerialPort.read(re);
					if (Recv_Ok > 0) {
						break;
					}
					if (i == CNTWaitR - 1) {
						if (j == CNTCheckR - 1) {
							throw new Exception(Messages.getString("MyRs232.19"));
						} else {
							if (Flag == 0) {
								Thread.sleep(SPTimeWaitM);
							} else if (Flag == 1) {
								Thread.sleep(SPTimeWaitS);
							}
						}
					}
				}
				if(Recv_Ok > 0) break;
				mSerialPort.write(send);
			}
		}

		if (Recv_Ok > 0) {
			while (incount < count1) {
				if(++recount>=15)//超过串口缓存数量
				{
					throw new Exception(Messages.getString("MyRs232.20"));
				}
				int cnt = Recv_Ok;
				incount += cnt;

				for (int i = 0; i < cnt; i++) {
					try {
						if ((re[i]&0xFF) < 0x10) {
							Rechar.append("0" + Long.toString(re[i]&0xFF, 16).toUpperCase());
						} else {
							Rechar.append(Long.toString(re[i]&0xFF, 16).toUpperCase());
						}
					} catch (Exception e) {
						throw new Exception(Messages.getString("MyRs232.22"));
					}
				}
				re = new byte[count1 - incount];
				Recv_Ok = mSerialPort.read(re);
				if(if_error && incount >= 5)
				{
					if (Rechar.substring(0, 2).equals("01") && Rechar.substring(2, 4).equals("C5")) {
						if (Rechar.substring(4, 6).equals("01")) {
							throw new Exception(Messages.getString("MyRs232.26"));
						} else if (Rechar.substring(4, 6).equals("02")) {
							throw new Exception(Messages.getString("MyRs232.28"));
						} else if (Rechar.substring(4, 6).equals("03")) {
							throw new Exception(Messages.getString("MyRs232.30"));
						} else if (Rechar.substring(4, 6).equals("04")) {
							throw new Exception(Messages.getString("MyRs232.32"));
						} else {
							throw new Exception(Messages.getString("MyRs232.33"));
						}
					}
					else
					{
						if_error = false;
					}
				}
			}
		}
		return Rechar.toString();
	}

	/**
	 * Fixed 10-byte reply and the shorter CNTCheckW/CNTWaitW retry budget; the reject check uses
	 * 0xC6 as the second byte and also recognises code 0x08, which Read does not.
	 */
	public static String Write(byte[] send) throws Exception {
		ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
		if(null == mSerialPort || !(mSerialPort.getConnectionStatus())){
			throw new MyException(Messages.getString("MyRs232.34"));
		}
		StringBuffer Rechar = new StringBuffer("");
		byte[] buffer = new byte[1024];
		mSerialPort.read(buffer);	//读取缓冲区数据,不处理
		
		mSerialPort.write(send);

		byte[] re = new byte[10];
		int incount = 0;
		Thread.sleep(SPTimeWaitM);
		int count1 = 10;

		int recount = 0;//读取次数
		boolean if_error = true;//检查返回帧是否为错误帧，因返回帧超长判定
		int Recv_Ok = mSerialPort.read(re);
		if (Recv_Ok <= 0) {
			for (int j = 0; j < CNTCheckW; j++) {
				for (int i = 0; i < CNTWaitW; i++) {
					Thread.sleep(SPTimeWaitT);
					Recv_Ok = mSerialPort.read(re);
					if (Recv_Ok > 0) {
						break;
					}
					if (i == CNTWaitW - 1) {
						if (j == CNTCheckW - 1) {
	            Log.e("aa", "aa");
							throw new Exception(Messages.getString("MyRs232.38"));
						} else {
							Thread.sleep(SPTimeWaitM);
						}
					}
				}
				if(Recv_Ok > 0) break;
				mSerialPort.write(send);
			}
		}

		if (Recv_Ok > 0) {
			while (incount < count1) {
				if(++recount>=15)//超过串口缓存数量
				{
					throw new Exception(Messages.getString("MyRs232.39"));
				}
				int cnt = Recv_Ok;
				incount += cnt;
				for (int i = 0; i < cnt; i++) {
					try {
						if ((re[i]&0xFF) < 0x10) {
							Rechar.append("0" + Long.toString(re[i]&0xFF, 16).toUpperCase());
						} else {
							Rechar.append(Long.toString(re[i]&0xFF, 16).toUpperCase());
						}
					} catch (Exception e) {
						throw new Exception(Messages.getString("MyRs232.41"));
					}
				}

				// Once incount reaches 10 this allocates an empty array and the loop ends on the
				// next test.
				re = new byte[count1 - incount];
				Recv_Ok = mSerialPort.read(re);
				if(if_error && incount >= 5)
				{
					if (Rechar.substring(0, 2).equals("01") && Rechar.substring(2, 4).equals("C6")) 
					{
						if (Rechar.substring(4, 6).equals("01")) {
							throw new Exception(Messages.getString("MyRs232.45"));
						} else if (Rechar.substring(4, 6).equals("02")) {
							throw new Exception(Messages.getString("MyRs232.47"));
						} else if (Rechar.substring(4, 6).equals("03")) {
							throw new Exception(Messages.getString("MyRs232.49"));
						} else if (Rechar.substring(4, 6).equals("04")) {
							throw new Exception(Messages.getString("MyRs232.51"));
						} else if (Rechar.substring(4, 6).equals("08")) {
							throw new Exception(Messages.getString("MyRs232.53"));
						} else {
							throw new Exception(Messages.getString("MyRs232.54"));
						}
					}
					else
					{
						if_error = false;
					}
				}
			}
		}
		return Rechar.toString();
	}
}
