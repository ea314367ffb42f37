/*
 * Shows live status from a device reached through the application's serial port and guides the
 * user through an up-and-down travel sequence, with one guide text per step. onResume checks the
 * port and starts a thread that stores shaft settings in shared preferences. When the port is
 * connected it also starts mRunnable, which loops read() then setStep() and posts message 3 so the
 * main-thread handler runs setState() and the IO lamp updates. read() fills shared fields and
 * sends any one-shot up/down command the buttons armed, setStep() turns those fields into step and
 * check, and setState() renders them. The stop flag ends the loop; onStop, onDestroy, back
 * navigation and error messages set it.
 */
package com.fenvoto.mpua.ets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fenvoto.mpua.fault.FaultCurrentActivity;
import com.fenvoto.mpua.models.Y15RW;

import java.math.BigDecimal;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytpda.SerialUtil;

public class ETSGuideActivity extends BaseActivity implements View.OnClickListener {
	private boolean stop = true; // 停止通讯的标志
	/**
	 * Set once the value written to 0x407C10 has been echoed back; read() skips the write while it
	 * is true and clears it when the echo no longer matches.
	 */
	private boolean isWrite = false;
	private int flag = 1; // 1=CHA(MPD)，2=CHB(SPD)
	// 在switch中设置相应的case标参
	private int flag1 = 0;
	/**
	 * The texts and colour flags below are written by read() on the polling thread and read by
	 * setState() on the main thread.
	 */
	private String ets;
	private String power;
	private String mode;
	private String sta;
	/**
	 * Last decoded state: TO (11), DOING (12) or WIN (13). oldSta holds its value before the
	 * current read() and newSta its value after, so setStep can see a change.
	 */
	private int state = 0;
	private int oldSta = 0;
	private int newSta = 0;
	private String code;// 故障代码
	private int way = 0;// 方向 0=无方向，1=上行，2=下行
	private String floor;
	private String speed;
	private String mfc;
	private boolean up = false;// 表示电梯到顶层，不能向上
	private boolean down = false;// 表示电梯在底层，不能向下
	/**
	 * Current point in the guided sequence, from 1 to 9; setState picks the guide text from it
	 * together with check.
	 */
	private int step = 0;

	/**
	 * flag1 values armed by bt_up and bt_down; read() sends the matching command and then resets
	 * flag1 to 0.
	 */
	private final int UP = 5; // 上行操作
	private final int DOMN = 3;// 下行操作
	/**
	 * State codes assigned by read() and compared against state in setStep.
	 */
	private final int TO = 11;
	private final int DOING = 12;
	private final int WIN = 13;
	private final int LOSE = 14;

	/**
	 * True whenever the fault code is non-zero; setState then shows the fault text instead of any
	 * guide step.
	 */
	private boolean isFault = false;
	/**
	 * A value of 1 paints the matching label red and 0 paints it white: color1 for ets, color2 for
	 * power, color3 for mode, color4 for sta.
	 */
	private int color1;
	private int color2;
	private int color3;
	private int color4;

	private ETSData etsDate;
	/**
	 * Two hex digits each, one pair per channel; setIO1 shows the _1 byte and setIO2 the _2 byte
	 * of the selected channel.
	 */
	private String io_a_1;
	private String io_a_2;
	private String io_b_1;
	private String io_b_2;

	private String record;

	/**
	 * Time in ms when step 8 was reached; step drops back to 1 once more than 60 s have passed.
	 */
	private long firstTime = 0;
	private long start = 0;

	/**
	 * Route through the sequence, chosen by start position: 1 from the bottom, 2 from the top, 3
	 * from between. It stays 0 until DOING is first seen.
	 */
	private int check = 0;

	private ISerialPort mISerialPort;
	private PopupWindow mPopWindow;
	private boolean connect = false; // 蓝牙是否连接上
	private final Object pollLock = new Object(); // 同一时间只允许一个轮询线程

	private View show, myView;
	private ImageView iv_back, iv_more;
	private Button bt_state, bt_check, bt_dispose, bt_up, bt_down;
	private ImageView iv_1u, iv_2u, iv_3u, iv_run, iv_test, iv_1d, iv_2d,
			iv_3d, iv_pd, iv_lov;
	private ImageView iv_way, iv_s1, iv_s2, iv_s3, iv_s4;
	private TextView tv_pd, tv_guide, tv_ets, tv_state, tv_power, tv_mode,
			tv_code, tv_speed, tv_floor, tv_mfc;
	private TextView tv_blue, item_state, item_fault, item_rw, item_voltage,
			item_space, item_version;

	// 设置参数
	private String e1, e2, e3, ver, hor;
	/**
	 * Display strings built by readSetting and stored in the "space" preferences.
	 */
	private String bottom_s;
	private String top_s;
	private String d1_d2_s;
	private String d2_d3_s;

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_guide);
	}

	/**
	 * Binds the screen's views and inflates the popup menu layout into myView, which is never
	 * attached to the activity and appears only through mPopWindow.
	 */
	@Override
	public void initViews() {
		show = this.findViewById(R.id.show);
		iv_back = (ImageView) this.findViewById(R.id.iv_back);
		iv_more = (ImageView) this.findViewById(R.id.iv_more);
		bt_state = (Button) findViewById(R.id.bt_state);
		bt_check = (Button) findViewById(R.id.bt_check);
		bt_dispose = (Button) findViewById(R.id.bt_dispose);
		bt_up = (Button) findViewById(R.id.bt_up);
		bt_down = (Button) findViewById(R.id.bt_down);
		iv_1u = (ImageView) findViewById(R.id.iv_1u);
		iv_2u = (ImageView) findViewById(R.id.iv_2u);
		iv_3u = (ImageView) findViewById(R.id.iv_3u);
		iv_run = (ImageView) findViewById(R.id.iv_run);
		iv_test = (ImageView) findViewById(R.id.iv_test);
		tv_pd = (TextView) findViewById(R.id.tv_pd);
		tv_guide = (TextView) findViewById(R.id.tv_guide);
		iv_1d = (ImageView) findViewById(R.id.iv_1d);
		iv_2d = (ImageView) findViewById(R.id.iv_2d);
		iv_3d = (ImageView) findViewById(R.id.iv_3d);
		iv_pd = (ImageView) findViewById(R.id.iv_pd);
		iv_lov = (ImageView) findViewById(R.id.iv_lov);
		tv_ets = (TextView) findViewById(R.id.tv_ets);
		tv_state = (TextView) findViewById(R.id.tv_state);
		tv_power = (TextView) findViewById(R.id.tv_power);
		tv_mode = (TextView) findViewById(R.id.tv_mode);
		tv_code = (TextView) findViewById(R.id.tv_code);
		tv_speed = (TextView) findViewById(R.id.tv_speed);
		tv_floor = (TextView) findViewById(R.id.tv_floor);
		tv_mfc = (TextView) findViewById(R.id.tv_mfc);
		iv_way = (ImageView) findViewById(R.id.iv_way);
		iv_s1 = (ImageView) findViewById(R.id.iv_s1);
		iv_s2 = (ImageView) findViewById(R.id.iv_s2);
		iv_s3 = (ImageView) findViewById(R.id.iv_s3);
		iv_s4 = (ImageView) findViewById(R.id.iv_s4);

		// 顶部菜单栏
		myView = LayoutInflater.from(ETSGuideActivity.this).inflate(
				R.layout.layout_top_menu, null);
		tv_blue = (TextView) myView.findViewById(R.id.tv_blue_t);
		item_state = (TextView) myView.findViewById(R.id.tv_state_t);
		item_fault = (TextView) myView.findViewById(R.id.tv_fault_t);
		item_rw = (TextView) myView.findViewById(R.id.tv_rw_t);
		item_voltage = (TextView) myView.findViewById(R.id.tv_voltage_t);
		item_space = (TextView) myView.findViewById(R.id.tv_space_t);
		item_version = (TextView) myView.findViewById(R.id.tv_version_t);

	}

	@Override
	public void initListeners() {
		bt_state.setOnClickListener(this);
		bt_check.setOnClickListener(this);
		bt_dispose.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		iv_more.setOnClickListener(this);
		bt_up.setOnClickListener(this);
		bt_down.setOnClickListener(this);

		// 顶部菜单栏
		tv_blue.setOnClickListener(this);
		item_state.setOnClickListener(this);
		item_fault.setOnClickListener(this);
		item_rw.setOnClickListener(this);
		item_voltage.setOnClickListener(this);
		item_space.setOnClickListener(this);
		item_version.setOnClickListener(this);
	}

	@Override
	public void initData() {
	}

	/**
	 * Runs on the main thread and sleeps 100 ms three times, so the UI is blocked for about 300
	 * ms. A null or disconnected port posts message 6 and leaves connect false, so no polling
	 * thread starts. show is made visible here and hidden again by the first handler message.
	 */
	@Override
	protected void onResume() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// 获得串口资源
		mISerialPort = MyApplication.getInstance().getSerialPort();
		try {
			if (mISerialPort == null || !mISerialPort.getConnectionStatus()) {
				throw new Exception(Messages.getString("ETSGuideActivity.19")); //$NON-NLS-1$
			}
			connect = true;
		} catch (Exception e) {
			handler.sendMessage(handler.obtainMessage(6, e.toString()));
		}
		show.setVisibility(View.VISIBLE);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Loads shaft settings off the main thread whether or not connect is set. readSetting is
		// called up to ten times, and the loop stops at the first exception.
		new Thread() {
			public void run() {
				int i = 0;
				while (i < 10) {
					try {
						readSetting();
						i++;
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}.start();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Polling starts only on a confirmed connection. isWrite is cleared so the first read()
		// writes the channel value again.
		if (connect) {
			stop = false;
			isWrite = false;
			new Thread(mRunnable).start();
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// bt_state toggles flag between 1 and 2 and relabels the button and tv_pd; the new channel
		// takes effect in the next read().
		switch (v.getId()) {
		case R.id.bt_state:
			if (flag == 1) {
				flag = 2;
			} else {
				flag = 1;
			}
			switch (flag) {
			case 1:
				tv_pd.setText("MPD"); //$NON-NLS-1$
				bt_state.setText("CHA"); //$NON-NLS-1$
				break;
			case 2:
				tv_pd.setText("SPD"); //$NON-NLS-1$
				bt_state.setText("CHB"); //$NON-NLS-1$
				break;
			}
			break;
		case R.id.bt_check:
			// Message 2 opens the check-choice dialog on the handler.
			handler.sendMessage(handler.obtainMessage(2));
			break;
		case R.id.bt_dispose:
			Intent intent = new Intent(ETSGuideActivity.this,
					FaultCurrentActivity.class);
			startActivity(intent);
			// stop is set after the fault screen is started, so the polling loop exits after its
			// current pass.
			stop = true;
			finish();
			break;
		// bt_up and bt_down highlight the pressed button, set way and arm flag1. read() sends the
		// command once on its next pass, and the direction decoded there then replaces way.
		case R.id.bt_up:
			bt_up.setBackgroundResource(R.drawable.btn_shape_open);
			bt_down.setBackgroundResource(R.drawable.btn_shape_close);
			way = 1;
			flag1 = UP;
			break;
		case R.id.bt_down:
			bt_down.setBackgroundResource(R.drawable.btn_shape_open);
			bt_up.setBackgroundResource(R.drawable.btn_shape_close);
			way = 2;
			flag1 = DOMN;
			break;
		case R.id.iv_back:
			stop = true;
			finish();
			break;
		case R.id.iv_more:
			// A new PopupWindow is created on every press around the same myView. The menu items
			// below are reachable only through it, so mPopWindow is already set when they call
			// dismiss().
			mPopWindow = new PopupWindow(myView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopWindow.setFocusable(true);
			mPopWindow.setTouchable(true);
			mPopWindow.setOutsideTouchable(true);
			mPopWindow.setBackgroundDrawable(new ColorDrawable(0x003f51b5));
			mPopWindow.showAsDropDown(iv_more);
			break;
		// 下面是顶部菜单栏
		case R.id.tv_blue_t:
			// Without a connected port, this asks SerialUtil to look for one and re-reads the port
			// from MyApplication; mRunnable is not started here. With a connection, only an
			// informational dialog appears.
			if (mISerialPort == null || !mISerialPort.getConnectionStatus()) {
				SerialUtil.findSerialPort(
						(UsbManager) getSystemService(USB_SERVICE), this,
						"Y15", true); //$NON-NLS-1$
				mISerialPort = MyApplication.getInstance().getSerialPort();
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						ETSGuideActivity.this);
				dialog.setMessage(Messages.getString("ETSGuideActivity.25")); //$NON-NLS-1$
				dialog.setPositiveButton(Messages.getString("ETSGuideActivity.26"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				dialog.show();
			}
			break;
		case R.id.tv_state_t: // 运行状态
			// Each menu item opens its screen only while the port reports a connection. Otherwise
			// the exception goes to message 1, which stops polling and shows a dialog whose button
			// calls ActivityCollector.finishAll.
			try {
				if (mISerialPort == null
						|| !mISerialPort.getConnectionStatus()) {
					throw new Exception(Messages.getString("ETSGuideActivity.27")); //$NON-NLS-1$
				}
				Intent intent1 = new Intent(ETSGuideActivity.this,
						StateActivity.class);
				startActivity(intent1);
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(1, e.toString()));
			}
			mPopWindow.dismiss();
			break;
		case R.id.tv_fault_t: // 故障
			try {
				if (mISerialPort == null
						|| !mISerialPort.getConnectionStatus()) {
					throw new Exception(Messages.getString("ETSGuideActivity.29")); //$NON-NLS-1$
				}
				Intent intent2 = new Intent(ETSGuideActivity.this,
						FaultShowActivity.class);
				startActivity(intent2);
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(1, e.toString()));
			}
			mPopWindow.dismiss();
			break;
		case R.id.tv_rw_t: // 参数
			try {
				if (mISerialPort == null
						|| !mISerialPort.getConnectionStatus()) {
					throw new Exception(Messages.getString("ETSGuideActivity.30")); //$NON-NLS-1$
				}
				Intent intent3 = new Intent(ETSGuideActivity.this,
						RWActivity.class);
				startActivity(intent3);
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(1, e.toString()));
			}
			mPopWindow.dismiss();
			break;
		case R.id.tv_voltage_t: // 电压
			try {
				if (mISerialPort == null
						|| !mISerialPort.getConnectionStatus()) {
					throw new Exception(Messages.getString("ETSGuideActivity.28")); //$NON-NLS-1$
				}
				Intent intent4 = new Intent(ETSGuideActivity.this,
						VoltageActivity.class);
				startActivity(intent4);
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(1, e.toString()));
			}
			mPopWindow.dismiss();
			break;
		case R.id.tv_space_t:
			try {
				if (mISerialPort == null
						|| !mISerialPort.getConnectionStatus()) {
					throw new Exception(Messages.getString("ETSGuideActivity.31")); //$NON-NLS-1$
				}
				Intent intent5 = new Intent(ETSGuideActivity.this,
						SpaceActivity.class);
				startActivity(intent5);
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(1, e.toString()));
			}
			mPopWindow.dismiss();
			break;
		case R.id.tv_version_t:
			try {
				if (mISerialPort == null
						|| !mISerialPort.getConnectionStatus()) {
					throw new Exception(Messages.getString("ETSGuideActivity.32")); //$NON-NLS-1$
				}
				Intent intent6 = new Intent(ETSGuideActivity.this,
						VersionActivity.class);
				startActivity(intent6);
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(1, e.toString()));
			}
			mPopWindow.dismiss();
			break;
		}
	}

	/** 回调接口，主要用于显示异常情况 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		// Message 3 refreshes the views and 0 shows a toast. Messages 1 and 6 stop polling and
		// show a dialog whose button calls ActivityCollector.finishAll, and 2 offers the check
		// menu.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3: // 更新显示数值
				show.setVisibility(View.GONE);
				setState();
				char[] io1;
				char[] io2;
				// IO lamps use the bytes of the channel selected now. If those fields are still
				// null, H2B1 returns all ones and every lamp turns grey.
				switch (flag) {
				case 1:
					io1 = H2B1(io_a_1).toCharArray();
					setIO1(io1);
					io2 = H2B1(io_a_2).toCharArray();
					setIO2(io2);
					break;
				case 2:
					io1 = H2B1(io_b_1).toCharArray();
					setIO1(io1);
					io2 = H2B1(io_b_2).toCharArray();
					setIO2(io2);
					break;
				}
				break;
			case 0:
				show.setVisibility(View.GONE);
				// Messages 0, 1 and 6 carry an exception's toString(); the "java.lang.Exception:"
				// prefix is removed so only the message text shows.
				Toast.makeText(ETSGuideActivity.this,
						msg.obj.toString().replaceAll("java.lang.Exception:", "").trim(),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				show.setVisibility(View.GONE);
				// Setting stop only ends the loop; a new poller starts only on the next onResume.
				stop = true;
				new AlertDialog.Builder(ETSGuideActivity.this)
						.setTitle(Messages.getString("ETSGuideActivity.2")) //$NON-NLS-1$
						.setMessage(Messages.getString("ETSGuideActivity.3") //$NON-NLS-1$
								+ msg.obj.toString().replaceAll(
										"java.lang.Exception:", "").trim()) //$NON-NLS-1$ //$NON-NLS-2$
						.setPositiveButton(Messages.getString("ETSGuideActivity.6"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ActivityCollector.finishAll();
									}
								}).show();
				break;
			case 2:
				new AlertDialog.Builder(ETSGuideActivity.this)
						.setTitle(Messages.getString("ETSGuideActivity.7")) //$NON-NLS-1$
						.setPositiveButton(Messages.getString("ETSGuideActivity.8"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setSingleChoiceItems(new String[] { Messages.getString("ETSGuideActivity.9"), //$NON-NLS-1$
																Messages.getString("ETSGuideActivity.10"), //$NON-NLS-1$
																Messages.getString("ETSGuideActivity.11") }, 0, //$NON-NLS-1$
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Each choice opens its screen only while the port reports
										// a connection, and closes the dialog in either case.
										switch (which) {
										case 0:

											try {
												if (mISerialPort == null
														|| !mISerialPort
																.getConnectionStatus()) {
													throw new Exception(Messages.getString("ETSGuideActivity.12")); //$NON-NLS-1$
												}
												Intent intent1 = new Intent(
														ETSGuideActivity.this,
														ChkCaseActivity.class);
												startActivity(intent1);
											} catch (Exception e) {
												handler.sendMessage(handler
														.obtainMessage(
																1,
																e.toString()));
											}
											dialog.dismiss();
											break;
										case 1:
											try {
												if (mISerialPort == null
														|| !mISerialPort
																.getConnectionStatus()) {
													throw new Exception(Messages.getString("ETSGuideActivity.13")); //$NON-NLS-1$
												}
												Intent intent2 = new Intent(
														ETSGuideActivity.this,
														ChkSpaceActivity.class);
												startActivity(intent2);
											} catch (Exception e) {
												handler.sendMessage(handler
														.obtainMessage(
																1,
																e.toString()));
											}
											dialog.dismiss();
											break;
										case 2:
											try {
												if (mISerialPort == null
														|| !mISerialPort
																.getConnectionStatus()) {
													throw new Exception(Messages.getString("ETSGuideActivity.14")); //$NON-NLS-1$
												}
												Intent intent3 = new Intent(
														ETSGuideActivity.this,
														FaultShowActivity.class);
												startActivity(intent3);
											} catch (Exception e) {
												handler.sendMessage(handler
														.obtainMessage(
																1,
																e.toString()));
											}
											dialog.dismiss();
											break;
										}
									}
								}).show();
				break;

			case 6: // 串口未连接
				show.setVisibility(View.GONE);
				stop = true;
				new AlertDialog.Builder(ETSGuideActivity.this)
						.setTitle(Messages.getString("ETSGuideActivity.15")) //$NON-NLS-1$
						.setMessage(
								msg.obj.toString().replaceAll(
										"java.lang.Exception:", "").trim()) //$NON-NLS-1$ //$NON-NLS-2$
						.setPositiveButton(Messages.getString("ETSGuideActivity.18"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ActivityCollector.finishAll();
									}
								}).show();
				break;
			}
		}
	};

	/**
	 * Each pass reads, advances the step, then always posts message 3, even after an exception, so
	 * the screen refreshes from whatever fields were filled. An ETSException shows a toast and
	 * polling continues. Any other exception posts message 1, which sets stop and ends the loop.
	 * The only pauses between passes are the sleeps inside read().
	 */
	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// Only one thread runs the loop at a time; a thread started by a later onResume blocks
			// here until the current loop exits.
			synchronized (pollLock) {
				while (!stop) {
					try {
						read();
						setStep();
					} catch (ETSException e) {
						handler.sendMessage(handler.obtainMessage(0, e.toString()));
					} catch (Exception e) {
						handler.sendMessage(handler.obtainMessage(1, e.toString()));
					}
					handler.sendMessage(handler.obtainMessage(3));
				}
			}
		}
	};

	/**
	 * Setting stop ends the polling loop after its current pass; onResume restarts it.
	 */
	@Override
	public void onStop() { // 停止读写
		stop = true;
		super.onStop();
	}

	public void onDestroy() {
		stop = true;
		super.onDestroy();
	}

	/**
	 * Reads status, position and IO data, and sends any armed command. Every reply is handled as
	 * hex text, with data taken from character 6 on. oldSta keeps the state from the previous
	 * pass.
	 */
	private void read() throws Exception {
		oldSta = state;
		String response = Y15RW.readAddr(0x407C04, 5);
		// The hex pair at offset 6 is the fault code, converted to decimal text.
		code = this.H2D(response.substring(6, 8));
		record = response.substring(8, 10);
		speed = response.substring(10, 14);
		// Codes above 100 are shown 100 lower: hex 6E gives 110, which becomes "10". Code 0 is
		// replaced by the no-fault text and clears isFault; any other code sets it.
		if (code != null && Integer.valueOf(code) > 100)
			code = "" + (Integer.valueOf(code) - 100); //$NON-NLS-1$
		if (code != null && code.equals("0")) { //$NON-NLS-1$
			code = Messages.getString("ETSGuideActivity.35"); //$NON-NLS-1$
			isFault = false;
		} else {
			isFault = true;
		}

		// For the two-digit record, H2B returns 8 characters with the most significant bit first,
		// so chars[7] is bit 0 and chars[0] is bit 7. Example: "A5" gives 10100101, so chars[7] is
		// '1'.
		char[] chars = H2B(record).toCharArray();
		if (chars.length == 8) {
			if (chars[7] == '0') {
				ets = Messages.getString("ETSGuideActivity.36");; //$NON-NLS-1$
				color1 = 0;
			} else if (chars[7] == '1') {
				ets = Messages.getString("ETSGuideActivity.37"); //$NON-NLS-1$
				color1 = 1;
			}
			if (chars[4] == '0') {
				power = Messages.getString("ETSGuideActivity.38"); //$NON-NLS-1$
				color2 = 0;
			} else if (chars[4] == '1') {
				power = Messages.getString("ETSGuideActivity.39"); //$NON-NLS-1$
				color2 = 1;
			}
			if (chars[3] == '0') {
				mode = Messages.getString("ETSGuideActivity.40"); //$NON-NLS-1$
				color3 = 1;
			} else if (chars[3] == '1') {
				mode = Messages.getString("ETSGuideActivity.41"); //$NON-NLS-1$
				color3 = 0;
			}
			// chars[5] picks TO or DOING, and chars[2] equal to '0' then overrides both with WIN.
			// newSta takes the result.
			if (chars[5] == '0') {
				sta = Messages.getString("ETSGuideActivity.42"); //$NON-NLS-1$
				state = 11;
				color4 = 1;
			} else if (chars[5] == '1') {
				sta = Messages.getString("ETSGuideActivity.43"); //$NON-NLS-1$
				state = 12;
				color4 = 1;
			}
			if (chars[2] == '0') {
				sta = Messages.getString("ETSGuideActivity.44"); //$NON-NLS-1$
				color4 = 0;
				state = 13;
			}
			newSta = state;

			// chars[1]='0' with chars[0]='1' gives way 2 (down), and chars[1]='1' with
			// chars[0]='0' gives way 1 (up); equal bits give 0. This replaces any way the buttons
			// set.
			if (chars[1] == '0') {
				if (chars[0] == '0') {
					way = 0;
				} else if (chars[0] == '1') {
					way = 2;
				}
			} else if (chars[1] == '1') {
				if (chars[0] == '1') {
					way = 0;
				} else if (chars[0] == '0') {
					way = 1;
				}
			}
		}
		// floor and head are decimal text of the four hex digits at offsets 6–10. mfc keeps those
		// raw digits with leading zeros stripped, so "0000" becomes empty and setState swaps in a
		// fixed message.
		String floorData = Y15RW.readAddr(0x407122, 6);
		floor = this.H2D(floorData.substring(6, 10));
		String mfcData = Y15RW.readAddr(0x407130, 7);
		mfc = mfcData.substring(6, 10).replaceAll("^(0+)", "").trim(); //$NON-NLS-1$
		String headData = Y15RW.readAddr(0x40713E, 8);
		head = this.H2D(headData.substring(6, 10));

		// The flag's value is written after "8000" to 0x407C10 only while isWrite is false.
		// 0x407C00 is then read every 80 ms, up to five times, until it echoes that value, which
		// sets isWrite.
		switch (flag) {
		case 1:
			String s_a = "2908"; //$NON-NLS-1$
			if (!isWrite) {
				Y15RW.writeAddr(0x407C10, 4, "8000" + s_a); //$NON-NLS-1$
				for (int i = 0; i < 5; i++) {
					Thread.sleep(80);
					String s_check_a = Y15RW.readAddr(0x407C00, 2);
					String twoA = s_check_a.substring(6, 10) + ""; //$NON-NLS-1$
					if (s_a.equals(twoA)) {
						isWrite = true;
						break;
					}
				}
			}
			// Each pass reads 0x407C00 again and keeps the four hex digits after the echo only if
			// the echo still matches. A mismatch clears isWrite so the next pass writes again.
			// After bt_state changes flag, the old echo fails this check, so the new channel's
			// bytes arrive on the second pass at the earliest.
			Thread.sleep(80);
			String newString = Y15RW.readAddr(0x407C00, 4);
			String twoB = newString.substring(6, 10) + ""; //$NON-NLS-1$
			String hWay = null;
			if (s_a.equals(twoB)) {
				hWay = newString.substring(10, 14) + ""; //$NON-NLS-1$
			} else {
				isWrite = false;
			}
			if (hWay != null && hWay.length() == 4) {
				io_a_1 = hWay.substring(0, 2);
				io_a_2 = hWay.substring(2, 4);
			}
			break;
		case 2:
			String s_b = "290A"; //$NON-NLS-1$
			if (!isWrite) {
				Y15RW.writeAddr(0x407C10, 4, "8000" + s_b); //$NON-NLS-1$
				for (int i = 0; i < 5; i++) {
					Thread.sleep(80);
					String s_check_b = Y15RW.readAddr(0x407C00, 2);
					String twoA = s_check_b.substring(6, 10) + ""; //$NON-NLS-1$
					if (s_b.equals(twoA)) {
						isWrite = true;
						break;
					}
				}
			}
			Thread.sleep(80);
			String bString = Y15RW.readAddr(0x407C00, 4);
			String twoC = bString.substring(6, 10) + ""; //$NON-NLS-1$
			String hWay1 = null;
			if (s_b.equals(twoC)) {
				hWay1 = bString.substring(10, 14) + ""; //$NON-NLS-1$
			} else {
				isWrite = false;
			}
			if (hWay1 != null && hWay1.length() == 4) {
				io_b_1 = hWay1.substring(0, 2);
				io_b_2 = hWay1.substring(2, 4);
			}
			break;
		}

		// flag1 is one-shot: UP or DOMN is written to 0x407230 once and then reset to 0, so each
		// button press sends at most one write.
		switch (flag1) {
		case UP:
			Y15RW.writeAddr(0x407230, 4, "8004FFFF"); //$NON-NLS-1$
			flag1 = 0;
			break;
		case DOMN:
			Y15RW.writeAddr(0x407230, 4, "8002FFFF"); //$NON-NLS-1$
			flag1 = 0;
			break;
		}
		// Both limits compare decimal strings: the top is reached when floor equals head, and the
		// bottom only when floor is "1".
		if (floor.equals(head)) { // 电梯在顶层，不能向上
			up = true;
		} else {
			up = false;
		}
		if (floor.equals("1")) { //$NON-NLS-1$
			down = true;
		} else {
			down = false;
		}
	}

	/**
	 * Top floor as decimal text, set by read().
	 */
	private String head;

	/**
	 * WIN sets step 9 and TO resets it to 1. Entering DOING chooses a route: from the bottom check
	 * 1 starting at step 4, from the top check 2 starting at step 2, otherwise check 3 starting at
	 * step 2. Each route alternately waits for a direction and then for arrival at a travel limit,
	 * ending at step 8.
	 */
	private void setStep() {
		if (state == WIN) {
			this.step = 9;
		}
		if (state == TO) {
			step = 1;
		}
		// This block runs only on the first pass after state becomes DOING. On later passes oldSta
		// equals newSta, so it does not reset step in the middle of a route.
		if (oldSta != newSta) {
			if (newSta == DOING) {
				if (down) {
					check = 1;
					step = 4;
				} else if (up) {
					check = 2;
					step = 2;
				} else {
					check = 3;
					step = 2;
				}
				oldSta = newSta;
			}
		}
		// While DOING, a step of 1 or less (at start or after a timeout) chooses the route again
		// from the current position, by the same rule as the transition block.
		if (state == DOING) {
			if (down && step <= 1) {
				check = 1;
			} else if (up && step <= 1) {
				check = 2;
			} else if (!down && !up && step <= 1) {
				check = 3;
			}
			// The ifs run in order within one call, so several steps can pass in one poll. With
			// step 4, way 1 and up already true, step moves from 4 to 5 to 6 in this call.
			switch (check) {
			case 1:
				if (step <= 1) {
					step = 4;
				}
				if (step == 4 && way == 1) {
					step = 5;
				}
				if (step == 5 && up) {
					step = 6;
				}
				if (step == 6 && way == 2) {
					step = 7;
				}
				if (step == 7 && down) {
					firstTime = System.currentTimeMillis();
					step = 8;
				}
				// firstTime is stamped when step 8 is reached, and more than 60 000 ms later step
				// returns to 1.
				if (step == 8 && (System.currentTimeMillis() - firstTime) > 60 * 1000) {
					step = 1;
				}
				break;
			// Route 2 starts at the top and needs only down and then up: steps 2 to 5, then 8.
			case 2:
				if (step <= 1) {
					step = 2;
				}
				if (step == 2 && way == 2) {
					step = 3;
				}
				if (step == 3 && down) {
					step = 4;
				}
				if (step == 4 && way == 1) {
					step = 5;
				}
				if (step == 5 && up) {
					firstTime = System.currentTimeMillis();
					step = 8;
				}
				if (step == 8 && (System.currentTimeMillis() - firstTime) > 60 * 1000) {
					step = 1;
				}
				break;
			// Route 3 starts only when the car is not at the bottom and covers down, up, down:
			// steps 2 to 7, then 8.
			case 3:
				if (step <= 1 && !down) {
					step = 2;
				}
				if (step == 2 && way == 2) {
					step = 3;
				}
				if (step == 3 && down) {
					step = 4;
				}
				if (step == 4 && way == 1) {
					step = 5;
				}
				if (step == 5 && up) {
					step = 6;
				}
				if (step == 6 && way == 2) {
					step = 7;
				}
				if (step == 7 && down) {
					firstTime = System.currentTimeMillis();
					step = 8;
				}
				if (step == 8 && (System.currentTimeMillis() - firstTime) > 60 * 1000) {
					step = 1;
				}
				break;
			}
		}
	}

	/**
	 * Runs on the main thread from message 3 and copies the fields read() filled into the views.
	 */
	private void setState() {
		// ETS
		tv_ets.setText(ets);
		if (color1 == 1) {
			tv_ets.setBackgroundColor(Color.RED);
		} else {
			tv_ets.setBackgroundColor(Color.WHITE);
		}

		// 运行功率
		tv_power.setText(power);
		if (color2 == 1) {
			tv_power.setBackgroundColor(Color.RED);
		} else {
			tv_power.setBackgroundColor(Color.WHITE);
		}

		// 运行模式
		tv_mode.setText(mode);
		if (color3 == 1) {
			tv_mode.setBackgroundColor(Color.RED);
		} else {
			tv_mode.setBackgroundColor(Color.WHITE);
		}

		// 运行状态
		tv_state.setText(sta);
		if (color4 == 1) {
			tv_state.setBackgroundColor(Color.RED);
		} else {
			tv_state.setBackgroundColor(Color.WHITE);
		}

		// 故障
		this.tv_code.setText(code);

		// 方向
		switch (way) {
		case 0:
			iv_way.setImageDrawable(ContextCompat.getDrawable(ETSGuideActivity.this, R.drawable.bmpnull));
			break;
		case 1:
			iv_way.setImageDrawable(ContextCompat.getDrawable(
					ETSGuideActivity.this, R.drawable.arwup));
			break;
		case 2:
			iv_way.setImageDrawable(ContextCompat.getDrawable(
					ETSGuideActivity.this, R.drawable.arwdn));
			break;
		}
		// 速度
		double value = Double.valueOf(H2D(speed)) / 1000;
		// Speed is the four hex digits as an integer divided by 1000, rounded half-up to three
		// decimals: "05DC" gives 1500, shown as 1.500 m/s. A null speed passes through H2D as "0"
		// and shows 0.000.
		BigDecimal decimal = new BigDecimal(value);
		String speed_mpu = String.valueOf(decimal.setScale(3, BigDecimal.ROUND_HALF_UP));
		tv_speed.setText(speed_mpu + " m/s"); //$NON-NLS-1$

		// 楼层
		tv_floor.setText(floor);

		// An empty mfc is replaced by a fixed message with a white background. read() overwrites
		// the stored replacement on the next poll.
		if (mfc != null && mfc.equals("")) { //$NON-NLS-1$
			this.mfc = Messages.getString("ETSGuideActivity.60"); //$NON-NLS-1$
			tv_mfc.setBackgroundColor(Color.WHITE);
		}
		tv_mfc.setText(mfc);

		// A fault overrides the guide entirely. Otherwise step 1 or 9 sets a general text, and the
		// check/step tables below may then overwrite it. A route and step pair missing from the
		// tables leaves the previous text in place.
		if (isFault) {
			this.tv_guide.setText(Messages.getString("ETSGuideActivity.61")); //$NON-NLS-1$
		} else {
			switch (step) {
			case 1:
				tv_guide.setText(Messages.getString("ETSGuideActivity.62")); //$NON-NLS-1$
				break;
			case 9:
				tv_guide.setText(Messages.getString("ETSGuideActivity.63")); //$NON-NLS-1$
				break;
			}
			switch (check) {
			case 1:
				switch (step) {
				case 4:
					tv_guide.setText(Messages.getString("ETSGuideActivity.76")); //$NON-NLS-1$
					break;
				case 5:
					tv_guide.setText(Messages.getString("ETSGuideActivity.77")); //$NON-NLS-1$
					break;
				case 6:
					tv_guide.setText(Messages.getString("ETSGuideActivity.78")); //$NON-NLS-1$
					break;
				case 7:
					tv_guide.setText(Messages.getString("ETSGuideActivity.79")); //$NON-NLS-1$
					break;
				case 8:
					tv_guide.setText(Messages.getString("ETSGuideActivity.80")); //$NON-NLS-1$
					break;
				}
				break;
			case 2:
				switch (step) {
				case 2:
					tv_guide.setText(Messages.getString("ETSGuideActivity.71")); //$NON-NLS-1$
					break;
				case 3:
					tv_guide.setText(Messages.getString("ETSGuideActivity.72")); //$NON-NLS-1$
					break;
				case 4:
					tv_guide.setText(Messages.getString("ETSGuideActivity.73")); //$NON-NLS-1$
					break;
				case 5:
					tv_guide.setText(Messages.getString("ETSGuideActivity.74")); //$NON-NLS-1$
					break;
				case 8:
					tv_guide.setText(Messages.getString("ETSGuideActivity.75")); //$NON-NLS-1$
					break;
				}
				break;
			case 3:
				switch (step) {
				case 2:
					tv_guide.setText(Messages.getString("ETSGuideActivity.64")); //$NON-NLS-1$
					break;
				case 3:
					tv_guide.setText(Messages.getString("ETSGuideActivity.65")); //$NON-NLS-1$
					break;
				case 4:
					tv_guide.setText(Messages.getString("ETSGuideActivity.66")); //$NON-NLS-1$
					break;
				case 5:
					tv_guide.setText(Messages.getString("ETSGuideActivity.67")); //$NON-NLS-1$
					break;
				case 6:
					tv_guide.setText(Messages.getString("ETSGuideActivity.68")); //$NON-NLS-1$
					break;
				case 7:
					tv_guide.setText(Messages.getString("ETSGuideActivity.69")); //$NON-NLS-1$
					break;
				case 8:
					tv_guide.setText(Messages.getString("ETSGuideActivity.70")); //$NON-NLS-1$
					break;
				}
				break;
			}
		}
	}

	/**
	 * Maps the eight-character bit string of the first IO byte to five lamps: '1' is grey and '0'
	 * is green, and chars[2] to chars[4] are not shown. An array of any other length leaves the
	 * lamps unchanged.
	 */
	private void setIO1(char[] chars) {
		if (chars != null && chars.length == 8) {
			if (chars[7] == '1') {
				iv_1u.setImageResource(R.drawable.grey);
			} else if (chars[7] == '0') {
				iv_1u.setImageResource(R.drawable.green);
			}

			if (chars[6] == '1') {
				iv_2u.setImageResource(R.drawable.grey);
			} else if (chars[6] == '0') {
				iv_2u.setImageResource(R.drawable.green);
			}

			if (chars[5] == '1') {
				iv_3u.setImageResource(R.drawable.grey);
			} else if (chars[5] == '0') {
				iv_3u.setImageResource(R.drawable.green);
			}

			if (chars[1] == '1') {
				iv_test.setImageResource(R.drawable.grey);
			} else if (chars[1] == '0') {
				iv_test.setImageResource(R.drawable.green);
			}

			if (chars[0] == '1') {
				iv_run.setImageResource(R.drawable.grey);
			} else if (chars[0] == '0') {
				iv_run.setImageResource(R.drawable.green);
			}

		}
	}

	/**
	 * Same mapping as setIO1, applied to the second IO byte and its five lamps.
	 */
	private void setIO2(char[] chars) {
		if (chars != null && chars.length == 8) {
			if (chars[7] == '1') {
				iv_1d.setImageResource(R.drawable.grey);
			} else if (chars[7] == '0') {
				iv_1d.setImageResource(R.drawable.green);
			}

			if (chars[6] == '1') {
				iv_2d.setImageResource(R.drawable.grey);
			} else if (chars[6] == '0') {
				iv_2d.setImageResource(R.drawable.green);
			}

			if (chars[5] == '1') {
				iv_3d.setImageResource(R.drawable.grey);
			} else if (chars[5] == '0') {
				iv_3d.setImageResource(R.drawable.green);
			}

			if (chars[1] == '1') {
				iv_pd.setImageResource(R.drawable.grey);
			} else if (chars[1] == '0') {
				iv_pd.setImageResource(R.drawable.green);
			}

			if (chars[0] == '1') {
				iv_lov.setImageResource(R.drawable.grey);
			} else if (chars[0] == '0') {
				iv_lov.setImageResource(R.drawable.green);
			}

		}
	}

	/**
	 * Loads seven hex parameters from ETSData by key, converts each four-digit value to decimal,
	 * builds the top, bottom and two depth-range strings, and commits them. A missing value, or
	 * one not four characters long, leaves its field unchanged. If e1, e2, e3 or ver is still
	 * null, Integer.valueOf throws, which ends the retry loop in onResume.
	 */
	private void readSetting() throws Exception {
		etsDate = new ETSData();
		String d1 = null;
		String d2 = null;
		String e11 = etsDate.getString("010D", false); //$NON-NLS-1$
		if (e11 != null && e11.length() == 4) {
			d1 = H2D(e11);
		}
		String e22 = etsDate.getString("010C", false); //$NON-NLS-1$
		if (e22 != null && e22.length() == 4) {
			d2 = H2D(e22);
		}

		String e33 = etsDate.getString("0104", false); //$NON-NLS-1$
		if (e33 != null && e33.length() == 4) {
			e1 = H2D(e33);
		}
		String e44 = etsDate.getString("0105", false); //$NON-NLS-1$
		if (e44 != null && e44.length() == 4) {
			e2 = H2D(e44);
		}
		String e55 = etsDate.getString("0106", false); //$NON-NLS-1$
		if (e55 != null && e55.length() == 4) {
			e3 = H2D(e55);
		}
		String e6 = etsDate.getString("010A", false); //$NON-NLS-1$
		if (e6 != null && e6.length() == 4) {
			ver = H2D(e6);
		}
		String e7 = etsDate.getString("010B", false); //$NON-NLS-1$
		if (e7 != null && e7.length() == 4) {
			hor = H2D(e7);
		}

		// d1 and d2 are locals, so a missing one is appended as the text "null".
		top_s = Messages.getString("ETSGuideActivity.88") + d1; //$NON-NLS-1$
		bottom_s = Messages.getString("ETSGuideActivity.89") + d2; //$NON-NLS-1$
		// Each depth string is a range around the difference of two positions, extending by ver on
		// either side. With e1=1000, e2=4000 and ver=50, it reads 2950, a separator text, then
		// 3050.
		String depth_1 = String
				.valueOf(Integer.valueOf(e2)
						- Integer.valueOf(e1)
						- Integer.valueOf(ver));
		depth_1 = depth_1 + Messages.getString("ETSGuideActivity.90") + String.valueOf(Integer.valueOf(e2) //$NON-NLS-1$
						- Integer.valueOf(e1)
						+ Integer.valueOf(ver));
		d1_d2_s = depth_1;

		String depth_2 = String
				.valueOf(Integer.valueOf(e3)
						- Integer.valueOf(e2)
						- Integer.valueOf(ver));
		depth_2 = depth_2
				+ Messages.getString("ETSGuideActivity.91") + String.valueOf(Integer.valueOf(e3) //$NON-NLS-1$
						- Integer.valueOf(e2)
						+ Integer.valueOf(ver));
		d2_d3_s = depth_2;

		// 存储井道参数
		SharedPreferences pref = getSharedPreferences("space", MODE_PRIVATE); //$NON-NLS-1$
		// commit() writes synchronously on this background thread, and each successful call
		// rewrites the same four keys.
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("top_s", top_s); //$NON-NLS-1$
		editor.putString("bottom_s", bottom_s); //$NON-NLS-1$
		editor.putString("d1_d2_s", d1_d2_s); //$NON-NLS-1$
		editor.putString("d2_d3_s", d2_d3_s); //$NON-NLS-1$
		editor.commit();

	}

	/**
	 * Parses hex into decimal text. Null or empty input gives "0", so callers never receive null;
	 * non-hex input throws NumberFormatException.
	 */
	private String H2D(String data) {
		if (data == null || data.equals("")) { //$NON-NLS-1$
			return "0"; //$NON-NLS-1$
		} else {
			return String.valueOf(Integer.parseInt(data, 16));
		}
	}

	/**
	 * Converts hex to a zero-padded binary string of four digits per hex digit, keeping only the
	 * low 8 bits: "0A" gives "00001010". Null or empty input returns the fixed pattern "00100000",
	 * so read() still decodes eight bits.
	 */
	private String H2B(String data) {
		if (data == null || data.equals("")) { //$NON-NLS-1$
			return "00100000"; //$NON-NLS-1$
		} else {
			int i = Integer.parseInt(data, 16) & 0xff;
			String result = String.valueOf(Integer.toBinaryString(i));
			while (result.length() < data.length() * 4) {
				result = "0" + result; //$NON-NLS-1$
			}
			return result.toUpperCase();
		}
	}

	/**
	 * Same conversion as H2B, but null or empty input yields all ones, which setIO1 and setIO2
	 * show as all grey; this happens before the selected channel's IO bytes are first read.
	 */
	private String H2B1(String data) {
		if (data == null || data.equals("")) { //$NON-NLS-1$
			return "11111111"; //$NON-NLS-1$
		} else {
			int i = Integer.parseInt(data, 16) & 0xff;
			String result = String.valueOf(Integer.toBinaryString(i));
			while (result.length() < data.length() * 4) {
				result = "0" + result; //$NON-NLS-1$
			}
			return result.toUpperCase();
		}
	}

	// 物理按键点击事件（退出页面）
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press stops polling before finishing, as iv_back does, and consumes the event;
		// other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			stop = true;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
