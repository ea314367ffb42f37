/*
 * Bluetooth-socket implementation of ISerialPort. All connection state lives in public static
 * fields, so every caller of the singleton, and any code that sets those fields directly, shares
 * one socket and one pair of streams. The socket must be assigned to mmscoket before init() is
 * called; init() only wraps its streams. The AT+CONNECT helpers only build CRLF-framed command
 * strings and send nothing themselves.
 */
package zaltafen.yt.zaltafen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.communication.SerialConfigPara;
import zaltafen.yt.util.LogModel;

public class MyBTSocket implements ISerialPort {
	public static BluetoothSocket mmscoket = (BluetoothSocket) null;
	public static boolean ConnectOk = false;
	public static InputStream fsin = (InputStream) null;
	public static OutputStream fsout = (OutputStream) null;
	public BluetoothAdapter mBtAdapter;
	public static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static volatile MyBTSocket instance = null;

	private MyBTSocket() {

	}

	/**
	 * Double-checked locking on a volatile field, so concurrent first calls still create only one
	 * instance.
	 */
	public static MyBTSocket getInstance() {
		if (instance == null) {
			synchronized (MyBTSocket.class) {
				if (instance == null) {
					instance = new MyBTSocket();
				}
			}
		}
		return instance;
	}


	/**
	 * Returns the same text as CONNECT_96(); likewise Con_Supro matches CONNECT_576E81 and Con_FDT
	 * matches CONNECT_192.
	 */
	public static String Con_eNTES() {

		return "\r\nAT+CONNECT=96,1,0\r\n";
	}

	public static String Con_Supro() {
		return "\r\nAT+CONNECT=576,1,2\r\n";
	}

	public static String Con_FDT() {
		return "\r\nAT+CONNECT=192,1,0\r\n";
	}

	public static String CONNECT_96() {
		return "\r\nAT+CONNECT=96,1,0\r\n";
	}

	public static String CONNECT_576N81() {
		return "\r\nAT+CONNECT=576,1,0\r\n";
	}

	public static String CONNECT_384N81() {
		return "\r\nAT+CONNECT=384,1,0\r\n";
	}

	public static String CONNECT_576E81() {
		return "\r\nAT+CONNECT=576,1,2\r\n";
	}

	public static String CONNECT_192() {
		return "\r\nAT+CONNECT=192,1,0\r\n";
	}

	/**
	 * Never blocks: returns -1 when there is no input stream, 0 when no bytes are waiting, and
	 * otherwise whatever one read into rBuf returns.
	 */
	public int read(byte[] rBuf) throws IOException {
		if (fsin == null)
			return -1;
		else {
			int byteCnt = 0;
			int available = MyBTSocket.fsin.available();
			if (available > 0) {
				byteCnt = MyBTSocket.fsin.read(rBuf);
			}
			return byteCnt;
		}
	}

	/**
	 * The timeout is ignored; this behaves exactly like read(byte[]).
	 */
	public int read(byte bytes[], int timeoutMiliis) throws IOException {
		return read(bytes);
	}


	/**
	 * Returns -1 when there is no output stream and 0 after writing and flushing; it does not
	 * return a byte count.
	 */
	public int write(byte[] wbuf) throws IOException {
		if (fsout == null)
			return -1;

		fsout.write(wbuf);
		fsout.flush();

		return 0;
	}

	/**
	 * Both a non-null socket and the ConnectOk flag are needed. The flag is cleared here only by
	 * close().
	 */
	public boolean getConnectionStatus() {
		if (mmscoket == null)
			return false;
		return ConnectOk;
	}

	@Override
	public boolean init(SerialConfigPara mConfigPara) {
		try {
			// If mmscoket was never set, the null dereference is caught and init reports false.
			fsin = mmscoket.getInputStream();
			fsout = mmscoket.getOutputStream();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// 断开连接
	@Override
	public void close() {

		// Fields are nulled one by one as they close, so an exception partway leaves the rest
		// untouched and is only logged. Closing also turns the Bluetooth adapter off if one was
		// assigned and enabled.
		try {
			if (fsin != null) {
				fsin.close();
				fsin = null;
			}
			if (fsout != null) {
				fsout.close();
				fsout = null;
			}
			if (mmscoket != null) {
				mmscoket.close();
				mmscoket = null;
			}
			ConnectOk = false;
			if ((mBtAdapter != null))
				if (mBtAdapter.isEnabled()) {
					mBtAdapter.disable();
				}

		} catch (Exception e) {
			LogModel.printEx("YT##MyBTSocket", e);
		}


	}

	@Override
	public boolean purgeHwBuffers(boolean flushReadBuffers, boolean flushWriteBuffers) throws IOException {
		if (flushWriteBuffers && fsout != null) {
			fsout.flush();
		}
		if (flushReadBuffers && fsin != null) {
			// Discards only the bytes already buffered, as reported by available(); data that
			// arrives later is kept.
			fsin.skip(fsin.available());
		}

		return true;
	}


}
