/*
 * Screen that needs a connected serial port and then either opens ytFormFeedback (compensation) or
 * runs a correction that writes "1" to address "0511" on a background thread. The device is driven
 * through EntAnnActivity calls named after keys (MODE, Enter, UP, DOWN, LEFT, RIGHT, ESC), and
 * each call is followed by YTRS232.Read(YTKEY.lcd_show(), 17, 80). set_parmeter and get_date reach
 * an address by pressing UP once for each unit of a hex digit's value and RIGHT between digits.
 * The worker thread and the UI share correctflag and talk through Handler messages 0 (start), 1
 * (success) and 9 (error text in obj). The serial port itself is held by MyApplication.
 */
package zaltafen.yt.ytTransducer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.mpua.models.Y12Deal;

import java.util.Timer;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ytentann.YTKEY;
import zaltafen.yt.ytentann.YTRS232;
import zaltafen.yt.ytentann.activity.EntAnnActivity;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytpda.SerialUtil;

public class ytTransducer extends Activity {

	/**
	 * correctflag gates the loop in rn. It is set before message 0 starts the thread and is
	 * cleared by a successful write, by message 9, and by each lifecycle callback below.
	 */
	private boolean compensationflag = false;
	private boolean correctflag = false;

	private BluetoothAdapter mBluetoothAdapter = null;

	private ISerialPort mISerialPort;
	private ImageButton btopen;
	private Button compensation;
	private Button correct;
	private TextView tv;

	private ProgressDialog pd;
	Timer timer = new Timer();

	String BData = "";
	String mfc = "";
	String BData1 = "";
	String code = "";
	String codeNum = "";

	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.yt_transducer);

			tv = (TextView) findViewById(R.id.information);
			tv.setVisibility(View.INVISIBLE);

			compensation = (Button) findViewById(R.id.compensation);
			compensation.setOnClickListener(new BT_CLICK());

			correct = (Button) findViewById(R.id.correct);
			correct.setOnClickListener(new BT_CLICK());

			// 获取蓝牙设备
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			btopen = (ImageButton) findViewById(R.id.btstate);
			btopen.setOnClickListener(new IMG_Click());

			
		
		} catch (Exception err) {

			AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(
					err.toString()).show();

		}
	}

	// 处理控件单击事件
	class IMG_Click implements View.OnClickListener {
		public void onClick(View v) {
			// If the shared port is already connected, only a toast is shown. Otherwise
			// SerialUtil.findSerialPort searches through the USB manager with the tag "YTTR".
			if (v == btopen) {
				mISerialPort = MyApplication.getInstance().getSerialPort();
				if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
					if (mISerialPort.getConnectionStatus()) {
						Toast.makeText(
								ytTransducer.this,
								Messages.getString("ytTransducer.17"), //$NON-NLS-1$
								Toast.LENGTH_SHORT).show();
					}
				} else {
					UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
					SerialUtil.findSerialPort(usbManager, ytTransducer.this,
							"YTTR", true);
				}

			}
		}
	}

	// 处理控件单击事件
	class BT_CLICK implements View.OnClickListener {
		public void onClick(View v) {

			try {
				mISerialPort = MyApplication.getInstance().getSerialPort();

				// Both buttons need a connected port from MyApplication. Without one, a centred
				// toast shows ytTransducer.18 and no write starts, but the finally block still
				// runs.
				if (mISerialPort != null
						&& mISerialPort.getConnectionStatus()) {

					if (v == compensation) {
						compensationflag = true;
						correctflag = false;
						Intent intent1 = new Intent(ytTransducer.this,
								ytFormFeedback.class);
						ytTransducer.this.startActivity(intent1);

					} else if (v == correct) {
						// The flag must be true before message 0 is handled, because the thread
						// started there exits at once if it reads false. pd is created here and
						// shown by the handler.
						compensationflag = false;
						correctflag = true;
						pd = new ProgressDialog(ytTransducer.this);
						pd.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置进度条的形式为圆形转动的进度条
						pd.setIndeterminate(false);// 设置是否模糊
						pd.setMessage(Messages.getString("ytTransducer.19")); //$NON-NLS-1$
						pd.setTitle(Messages.getString("ytTransducer.20")); //$NON-NLS-1$
						Message msg = handler.obtainMessage(0, "");
						handler.sendMessage(msg);

					}

				} else {
					Toast toast = Toast.makeText(ytTransducer.this,
							Messages.getString("ytTransducer.18"), //$NON-NLS-1$
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

				}

			} catch (Exception er) {
				Message msg = handler.obtainMessage(9,
						String.valueOf(er.getMessage()));
				handler.sendMessage(msg);
			} finally {

				// This runs after either button and after an error: MODE("22") and then ESC, each
				// followed by a screen read. Exceptions here are only printed, so none escapes
				// onClick.
				try {

					EntAnnActivity.MODE("22");
					YTRS232.Read(YTKEY.lcd_show(), 17, 80);
					EntAnnActivity.ESC();
					YTRS232.Read(YTKEY.lcd_show(), 17, 80);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	Runnable rn = new Runnable() {
		@Override
		public void run() {

			// One successful write of "1" to 0511 ends the loop; an error (message 9), a
			// compensation click, or onPause, onResume or onDestroy also clear the flag.
			while (correctflag == true) {

				try {

					ytTransducer.set_parmeter("0511", "1");
					// The flag is cleared right after the write, so a success ends the loop after
					// one pass. If set_parmeter throws, the flag stays set until the UI thread
					// handles message 9.
					correctflag = false;

					// The 500 ms pause comes before message 1, so the success toast and text
					// appear half a second after the write returns.
					Thread.sleep(500);

					Message msg = handler.obtainMessage(1, "");
					handler.sendMessage(msg);

				} catch (Exception e) {

					Message msg = handler.obtainMessage(9,
							String.valueOf(e.getMessage()));
					handler.sendMessage(msg);
				} finally {

					try {
						EntAnnActivity.MODE("22");
						YTRS232.Read(YTKEY.lcd_show(), 17, 80);

						EntAnnActivity.ESC();
						YTRS232.Read(YTKEY.lcd_show(), 17, 80);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

		}
	};
	/**
	 * The handler is created on the main thread along with the activity, so every case runs on the
	 * UI thread. Case 0 calls pd.show(), so it relies on the correct click having created pd
	 * first.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				tv.setVisibility(View.VISIBLE);
				tv.setText("");

				pd.show();

				Thread td = new Thread(rn);
				td.start();

				break;
			case 1:
				tv.setVisibility(View.VISIBLE);
				pd.dismiss();

				Toast toast = Toast.makeText(ytTransducer.this,
						Messages.getString("ytTransducer.14"), Toast.LENGTH_LONG); //$NON-NLS-1$
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				tv.setText(Messages.getString("ytTransducer.15")); //$NON-NLS-1$

				break;

			// On error, both flags are cleared, the spinner is closed and the exception text is
			// shown in tv. String.valueOf turns a null message into "null".
			case 9:
				compensationflag = false;
				correctflag = false;
				pd.dismiss();

				tv.setVisibility(View.VISIBLE);
				tv.setText(msg.obj.toString());

				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and a dialog asks for confirmation. The negative button only closes the
		// dialog, while the positive one clears the application's serial port and finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle(Messages.getString("ytTransducer.5"))
					.setMessage(Messages.getString("ytTransducer.6"))
					.setNegativeButton(
							Messages.getString("ytTransducer.7"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(Messages.getString("ytTransducer.8"), //$NON-NLS-1$
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									MyApplication.getInstance().setSerialPort(
											null);
									ytTransducer.this.finish();

								}
							}).show();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Writes a value of up to 4 hex digits to a 4-hex-digit address by walking the menu. address
	 * needs at least 4 hex characters, or substring/parseInt throw. For example, "0511" gives 0,
	 * 5, 1 and 1 UP presses, with a RIGHT after each digit.
	 */
	public static void set_parmeter(String address, String date)
			throws Exception {

		EntAnnActivity.ESC();
		EntAnnActivity.MODE("44");
		YTRS232.Read(YTKEY.lcd_show(), 17, 80);
		EntAnnActivity.Enter();
		YTRS232.Read(YTKEY.lcd_show(), 17, 80);
		for (int i = 0; i < 4; i++) {
			int n = Integer.parseInt(address.substring(i, i + 1), 16);
			for (int j = 0; j < n; j++) {
				EntAnnActivity.UP();
				YTRS232.Read(YTKEY.lcd_show(), 17, 80);
			}
			EntAnnActivity.RIGHT();
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);
		}
		EntAnnActivity.Enter();
		YTRS232.Read(YTKEY.lcd_show(), 17, 80);

		// The 4 bytes read are expected as 8 hex characters. Each pair becomes one char, so
		// getdate holds the current value as 4 characters, which the loop below parses as hex
		// digits.
		String olddate = EntRW.read("D7DB", 4, 150);
		String getdate = "";
		getdate += (char) Integer.parseInt(olddate.substring(0, 2), 16);
		getdate += (char) Integer.parseInt(olddate.substring(2, 4), 16);
		getdate += (char) Integer.parseInt(olddate.substring(4, 6), 16);
		getdate += (char) Integer.parseInt(olddate.substring(6, 8), 16);

		// PadLeft gets width 4 and fill "0". The loop reads indices 3 down to 0 of both strings,
		// so it starts at the rightmost digit and presses LEFT before each one.
		date = Y12Deal.PadLeft(date, 4, "0");
		int o = 0;
		int p = 0;
		for (int gg = 0; gg < 4; gg++) {
			p = Integer.parseInt(date.substring(3 - gg, 4 - gg), 16);
			o = Integer.parseInt(getdate.substring(3 - gg, 4 - gg), 16);

			EntAnnActivity.LEFT();
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);

			// Each digit cycles through 16 values, so the shorter direction is taken, at most 8
			// steps. For example, current E (14) and target 1 give o - p = 13 > 8, so 16 - 14 + 1
			// = 3 UP presses (E, F, 0, 1). Current 0 and target 1 give a single UP.
			if (p >= o) {
				if (p - o <= 8) {
					for (int ht = 0; ht < p - o; ht++) {
						EntAnnActivity.UP();
						YTRS232.Read(YTKEY.lcd_show(), 17, 80);
					}
				} else {
					for (int ht = 0; ht < 16 - p + o; ht++) {
						EntAnnActivity.DOWN();
						YTRS232.Read(YTKEY.lcd_show(), 17, 80);
					}
				}
			} else {
				if (o - p <= 8) {
					for (int ht = 0; ht < o - p; ht++) {
						EntAnnActivity.DOWN();
						YTRS232.Read(YTKEY.lcd_show(), 17, 80);
					}
				} else {
					for (int ht = 0; ht < 16 - o + p; ht++) {
						EntAnnActivity.UP();
						YTRS232.Read(YTKEY.lcd_show(), 17, 80);
					}
				}
			}

		}

		EntAnnActivity.Enter();
		YTRS232.Read(YTKEY.lcd_show(), 17, 80);

		// Waits 200 ms after confirming the value, then MODE2 and ESC leave the menu.
		Thread.sleep(200);

		EntAnnActivity.MODE2();
		YTRS232.Read(YTKEY.lcd_show(), 17, 80);
		EntAnnActivity.ESC();
		YTRS232.Read(YTKEY.lcd_show(), 17, 80);

	}

	/**
	 * Uses the same address navigation as set_parmeter, but without the leading ESC, and only
	 * reads. Returns the 4 decoded characters with characters up to space trimmed from both ends.
	 */
	public static String get_date(String address) throws Exception {

		EntAnnActivity.MODE("44");
		YTRS232.Read(YTKEY.lcd_show(), 17, 80);
		EntAnnActivity.Enter();
		YTRS232.Read(YTKEY.lcd_show(), 17, 80);
		for (int i = 0; i < 4; i++) {
			int n = Integer.parseInt(address.substring(i, i + 1), 16);
			for (int j = 0; j < n; j++) {
				EntAnnActivity.UP();
				YTRS232.Read(YTKEY.lcd_show(), 17, 80);
			}
			EntAnnActivity.RIGHT();
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);
		}
		EntAnnActivity.Enter();
		YTRS232.Read(YTKEY.lcd_show(), 17, 80);

		String olddate = EntRW.read("D7DB", 4, 150);
		String getdate = "";
		getdate += (char) Integer.parseInt(olddate.substring(0, 2), 16);
		getdate += (char) Integer.parseInt(olddate.substring(2, 4), 16);
		getdate += (char) Integer.parseInt(olddate.substring(4, 6), 16);
		getdate += (char) Integer.parseInt(olddate.substring(6, 8), 16);

		EntAnnActivity.MODE2();
		YTRS232.Read(YTKEY.lcd_show(), 17, 80);
		EntAnnActivity.ESC();
		YTRS232.Read(YTKEY.lcd_show(), 17, 80);
		return getdate.trim();

	}



	@Override
	public void onDestroy() {

		// Clearing correctflag here, in onResume and in onPause makes a running rn loop stop at
		// its next check. onDestroy also unregisters the activity from MyApplication.
		compensationflag = false;
		correctflag = false;

		super.onDestroy();
		// 销毁Activity
		MyApplication.getInstance().removeActivity(this);
	}

	@Override
	public void onResume() {

		compensationflag = false;
		correctflag = false;

		super.onResume();

	}

	@Override
	public void onPause() {
		compensationflag = false;
		correctflag = false;
		super.onPause();
	}

}
