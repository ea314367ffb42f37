/*
 * Guides a two-step 0%/100% calibration restore on the connected device through Y15RW register
 * reads and writes. initData runs on a worker thread: it reads a two-character mark and a type
 * flag from the device, looks up the reference value for the mark in the local remedy_a_dn table
 * through getA, and reveals the step views. Step one (setMpa0) checks preconditions, shifts the 0%
 * values by 15% of the reference value, verifies them by readback and sets flag1. Step two
 * (setMpa100) runs only once flag1 is true: it writes 100% values offset from the 0% values, and
 * outputResult then writes a completion command and shows the register dump. Worker threads report
 * to the UI through numbered handler messages, bracketed by progress show (10) and cancel (11).
 */
package com.fenvoto.mpua;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fenvoto.model.db.DnHelper;
import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.CustomStep;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.LogCollect;

/**
 * 0%/100%校准恢复 Activity
 */
public class RemedyMpaActivity extends LocalY15Activity {
	/**
	 * Reference value parsed as hex from the remedy_a_dn row that matches flag_num. A value of -1
	 * means no row was found, and both calibration steps then stop with a message instead of
	 * computing offsets.
	 */
	private int referenceValue = -1;// A值
	/**
	 * Read from the device in initData and selects the channel layout. 0 uses two channels at the
	 * first address pair, 1 and 4 use one channel, and 3 uses the second pair. Any other value
	 * makes setMpa0 do nothing and makes setMpa100 report failure.
	 */
	private int flag_type;// 类型标志位

	private CustomStep step_one;
	private CustomStep step_two;
	private CustomStep step_three;
	private Button refresh;

	/**
	 * 0 shows the result list and just finishes. Other values than 0 and 1 show no result dialog
	 * and make the back key do nothing.
	 */
	private int flag_auto; // 1: 结束时返回结果

	/**
	 * Serial read in initData and passed to LogCollect when a calibration completes.
	 */
	private String mfg_no;
	/**
	 * Replaced on every message 10, so message 11 cancels only the most recent progress dialog.
	 */
	private ProgressDialog mProgress;

	/**
	 * Set true by setMpa0 when the two pre-write readbacks match and either the new 0% values
	 * verify or option two was chosen. Step two refuses to run setMpa100 until it is true.
	 */
	private boolean flag1;
	private AlertDialog.Builder dialog;
	/**
	 * The choice made in step one's dialog, kept across openings. 0 writes new 0% values and
	 * stores them in the CH fields; any other value leaves the device values as they are.
	 * setMpa100 also branches on it.
	 */
	private int index = 0;

	// 记录初始值
	private String CH1_0;
	/**
	 * Like CH1_0, these are set only on the index 0 path of setMpa0: CH1 and CH2 for type 0, CH1
	 * alone for types 1 and 4, CH3 and CH4 for type 3. The index 0 path of setMpa100 reads them
	 * back as the base for the 100% offset.
	 */
	private String CH2_0;
	private String CH3_0;
	private String CH4_0;
	private boolean mpa_Flag; // 写数据 0%及100% 结果
	/**
	 * Two-character mark decoded from the device in initData, used as the database key and echoed
	 * in not-found messages.
	 */
	private String flag_num;

	/**
	 * Runs on the main looper so worker threads can drive dialogs and step views. Each case is
	 * keyed by msg.what, and the isFinishing checks stop dialogs being shown once the activity is
	 * closing.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isFinishing())
				return;
			switch (msg.what) {
			/** 返回 */
			case 0: {
				// Message 0 shows outputResult's key/value rows in a list dialog; its OK only
				// finishes, with no result set.
				@SuppressWarnings("unchecked")
				List<Map<String, String>> list = (List<Map<String, String>>) msg.obj;
				View showView = View.inflate(RemedyMpaActivity.this,
						R.layout.list_dialog, null);
				ListView lv_show = (ListView) showView
						.findViewById(R.id.lv_show);
				SimpleAdapter adapter = new SimpleAdapter(RemedyMpaActivity.this,
						list, R.layout.list_item_two, new String[] { "key",
								"value" }, new int[] { R.id.tv_i1, R.id.tv_i2 });
				lv_show.setAdapter(adapter);
				dialog = new AlertDialog.Builder(RemedyMpaActivity.this);
				dialog.setTitle(Messages.getString("RemedyMpaActivity.73")); //$NON-NLS-1$
				dialog.setMessage(Messages.getString("RemedyMpaActivity.74")); //$NON-NLS-1$
				dialog.setView(showView);
				dialog.setPositiveButton(Messages.getString("RemedyMpaActivity.75"), //$NON-NLS-1$
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				if (!isFinishing())
					dialog.show();
			}
				break;
			/** 表格数据确认 */
			case 1: {
				// Message 1 is the confirmation dialog for step one, showing the chosen option's
				// text; only the positive button starts setMpa0.
				dialog = new AlertDialog.Builder(RemedyMpaActivity.this);
				dialog.setTitle(Messages.getString("RemedyMpaActivity.68")); //$NON-NLS-1$
				dialog.setMessage(msg.obj.toString());
				dialog.setPositiveButton(Messages.getString("RemedyMpaActivity.69"), //$NON-NLS-1$
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								setMpa0();
							}
						});
				dialog.setNegativeButton(Messages.getString("RemedyMpaActivity.70"), //$NON-NLS-1$
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				if (!isFinishing())
					dialog.show();
			}
				break;
			case 2: {
				// Message 2 matches message 0, but its OK returns mpa_Flag as remedyFlag with
				// RESULT_OK before finishing.
				@SuppressWarnings("unchecked")
				List<Map<String, String>> list = (List<Map<String, String>>) msg.obj;
				View showView = View.inflate(RemedyMpaActivity.this,
						R.layout.list_dialog, null);
				ListView lv_show = (ListView) showView
						.findViewById(R.id.lv_show);
				SimpleAdapter adapter = new SimpleAdapter(RemedyMpaActivity.this,
						list, R.layout.list_item_two, new String[] { "key",
								"value" }, new int[] { R.id.tv_i1, R.id.tv_i2 });
				lv_show.setAdapter(adapter);
				dialog = new AlertDialog.Builder(RemedyMpaActivity.this);
				dialog.setTitle(Messages.getString("RemedyMpaActivity.78")); //$NON-NLS-1$
				dialog.setMessage(Messages.getString("RemedyMpaActivity.79")); //$NON-NLS-1$
				dialog.setView(showView);
				dialog.setPositiveButton(Messages.getString("RemedyMpaActivity.80"), //$NON-NLS-1$
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.putExtra("remedyFlag", mpa_Flag);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
				if (!isFinishing())
					dialog.show();
			}
				break;
			case 3:
				// Messages 3 to 8 mark steps one, two and three as failed (odd codes, red) or
				// passed (even codes, green). msg.obj is ignored and a fixed string is shown
				// instead.
				step_one.getFlag_text().setTextColor(Color.RED);
				step_one.getFlag_text()
						.setText(Messages.getString("RemedyMpaActivity.83")); //$NON-NLS-1$
				break;
			case 4:
				step_one.getFlag_text().setTextColor(Color.GREEN);
				step_one.getFlag_text()
						.setText(Messages.getString("RemedyMpaActivity.84")); //$NON-NLS-1$
				break;
			case 5:
				step_two.getFlag_text().setTextColor(Color.RED);
				step_two.getFlag_text()
						.setText(Messages.getString("RemedyMpaActivity.85")); //$NON-NLS-1$
				break;
			case 6:
				step_two.getFlag_text().setTextColor(Color.GREEN);
				step_two.getFlag_text()
						.setText(Messages.getString("RemedyMpaActivity.86")); //$NON-NLS-1$
				break;
			case 7:
				step_three.getFlag_text().setTextColor(Color.RED);
				step_three.getFlag_text()
						.setText(Messages.getString("RemedyMpaActivity.87")); //$NON-NLS-1$
				break;
			case 8:
				step_three.getFlag_text().setTextColor(Color.GREEN);
				step_three.getFlag_text()
						.setText(Messages.getString("RemedyMpaActivity.88")); //$NON-NLS-1$
				break;
			/** 进度条等待提示 */
			case 10:
				// Message 10 is sent at the start of each worker thread, and a new dialog is
				// created each time.
				mProgress = new ProgressDialog(RemedyMpaActivity.this);
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgress.setMessage(Messages.getString("RemedyMpaActivity.89")); //$NON-NLS-1$
				if (!isFinishing())
					mProgress.show();
				break;
			/** 取消进度条 */
			case 11:
				if (mProgress != null)
					mProgress.cancel();
				break;
			/** 显示消息 */
			case 12:
				// Message 12 also cancels the progress dialog, so an error reported before the
				// finally block's message 11 still clears the spinner.
				if (mProgress != null)
					mProgress.cancel();
				dialog = new AlertDialog.Builder(RemedyMpaActivity.this);
				// The text comes from LogModel.getMsg applied to the message.
				dialog.setMessage(LogModel.getMsg(msg));
				dialog.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				if (!isFinishing())
					dialog.show();
				break;

			case 13:
				// Message 13 is sent by initData once the reference value is found. It fills in
				// and shows steps one and two, both marked red until a step succeeds.
				step_one.getInfo_text()
						.setText(
								Messages.getString("RemedyMpaActivity.94") + Messages.getString("RemedyMpaActivity.95")); //$NON-NLS-1$ //$NON-NLS-2$
				step_one.getFlag_text().setTextColor(Color.RED);
				step_one.getFlag_text().setText(
						Messages.getString("RemedyMpaActivity.96")); //$NON-NLS-1$
				step_one.setVisibility(View.VISIBLE);
				step_two.getInfo_text().setText(
						Messages.getString("RemedyMpaActivity.97")); //$NON-NLS-1$
				step_two.getFlag_text().setTextColor(Color.RED);
				step_two.getFlag_text().setText(
						Messages.getString("RemedyMpaActivity.98")); //$NON-NLS-1$
				step_two.setVisibility(View.VISIBLE);
				break;
			case 14:
				step_three
						.getInfo_text()
						.setText(
								Messages.getString("RemedyMpaActivity.99") + Messages.getString("RemedyMpaActivity.100")); //$NON-NLS-1$ //$NON-NLS-2$
				step_three.getFlag_text().setTextColor(Color.RED);
				step_three.getFlag_text().setText(Messages.getString("RemedyMpaActivity.101")); //$NON-NLS-1$
				step_three.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected int getContentViewId() {
		// Layout holding the three CustomStep views and the refresh button that initView looks up.
		return R.layout.activity_y15_mpa_remedy;
	}

	@Override
	protected void initViews() {
		super.initViews();
		// Views must be found before initData and initListener run, because both touch step_one
		// and the buttons.
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		step_one = (CustomStep) findViewById(R.id.step_one);
		step_two = (CustomStep) findViewById(R.id.step_two);
		step_three = (CustomStep) findViewById(R.id.step_three);

		refresh = (Button) findViewById(R.id.refresh);
	}

	private void initData() {
		// A missing extra defaults to 0, the show-and-finish mode.
		flag_auto = getIntent().getIntExtra("flag_auto", 0);

		// Device reads and the database lookup run off the main thread; results come back only as
		// handler messages.
		new Thread() {
			@Override
			public void run() {
				try {
					handler.sendMessage(handler.obtainMessage(10, "")); //$NON-NLS-1$
					mfg_no = Y15Model.getNumY15();
					Thread.sleep(100);

					// Two units are read from the mark address. Characters from index 6 onward
					// carry the data, two hex digits per byte.
					String flag_data = Y15RW.readAddr(8389678, 2);

					StringBuilder str = new StringBuilder();
					// Each hex pair becomes one character. For example, data "4131" gives 'A' then
					// '1', so flag_num is "A1".
					for (int i = 0; i < 2; i++) {
						str.append((char) Integer.parseInt(flag_data.substring(6, 10)
								.substring(i * 2, i * 2 + 2), 16));
					}
					flag_num = str.toString();
					// The lookup can throw, for example NumberFormatException for a non-hex value
					// column, and the catch below reports that as message 12.
					referenceValue = getA(flag_num);
					LogModel.i("YT**RemedyMpaActivity", "A:" + referenceValue); //$NON-NLS-1$ //$NON-NLS-2$
					if (-1 != referenceValue) {
						// 读取类型标志位
						String typeFlagHex = Y15RW.readAddr(8389649, 1).substring(6, 8);
						// The single byte at characters 6 to 8 is parsed as hex; for example, "03"
						// selects the type 3 layout.
						flag_type = Integer.valueOf(typeFlagHex, 16);
						handler.sendMessage(handler.obtainMessage(13,
								""));
					} else {
						// Steps stay hidden in this case, because message 13 is not sent.
						handler.sendMessage(handler
								.obtainMessage(12,
										"请截图并联系研发确认，未找到对应值，标识--" + flag_num)); //$NON-NLS-1$
					}
				} catch (Exception e) {
					LogModel.printEx("YT**RemedyMpaActivity", e); //$NON-NLS-1$
					handler.sendMessage(handler
							.obtainMessage(
									12,
									Messages.getString("RemedyMpaActivity.114") + e.toString())); //$NON-NLS-1$
				} finally {
					// Runs on success and on failure, so the spinner from message 10 is cancelled
					// either way.
					handler.sendMessage(handler.obtainMessage(11, "")); //$NON-NLS-1$
				}
			}
		}.start();
	}

	/**
	 * Looks up the hex value column for mark in remedy_a_dn and returns it as an int; for example,
	 * "3E8" gives 1000. Returns -1 when no row matches, and uses only the first row when several
	 * match. The cursor and the helper's link are closed in finally, including when parseInt
	 * throws.
	 */
	private int getA(String mark) {
		Cursor cr = null;
		try {
			SQLiteDatabase sql = DnHelper.getDBHelper(this).openLink();
			final String sel = "select *from remedy_a_dn where mark=?"; //$NON-NLS-1$
			// Parameter binding passes mark as a value, so its characters are matched literally.
			cr = sql.rawQuery(sel, new String[] { mark });
			if (cr.getCount() > 0) {
				final int index_value = cr.getColumnIndex("value"); //$NON-NLS-1$
				if (cr.moveToFirst()) {
					return Integer.parseInt(cr.getString(index_value), 16);
				}
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
			DnHelper.getDBHelper(this).closeLink();
		}
		return -1;
	}

	private void initListener() {
		/** 刷新 */
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh repeats the whole read, replacing referenceValue, flag_type, flag_num
				// and mfg_no.
				initData();
			}
		});

		/** 单步一: 设置0%值 */
		step_one.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(RemedyMpaActivity.this);
				dialog.setTitle(Messages.getString("RemedyMpaActivity.116")); //$NON-NLS-1$
				String[] items = {
						Messages.getString("RemedyMpaActivity.117"), //$NON-NLS-1$
						Messages.getString("RemedyMpaActivity.118") }; //$NON-NLS-1$
				// Preselects the last choice. A tap updates index at once, even if the dialog is
				// then dismissed without confirming.
				dialog.setSingleChoiceItems(items, index,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								index = which;
							}
						});
				dialog.setPositiveButton(Messages.getString("RemedyMpaActivity.120"), //$NON-NLS-1$
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Both options lead to the same confirmation message and to
								// setMpa0. They differ only in the text shown and in index, which
								// setMpa0 reads.
								switch (index) {
								case 0:
									handler.sendMessage(handler
											.obtainMessage(
													1,
													Messages.getString("RemedyMpaActivity.121"))); //$NON-NLS-1$
									break;
								case 1:
									handler.sendMessage(handler
											.obtainMessage(
													1,
													Messages.getString("RemedyMpaActivity.122"))); //$NON-NLS-1$
									break;
								default:
									break;
								}
							}
						});
				if (!isFinishing())
					dialog.show();
			}
		});

		/** 单步二: 设置100%值 */
		step_two.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(RemedyMpaActivity.this);
				dialog.setTitle(Messages.getString("RemedyMpaActivity.123")); //$NON-NLS-1$
				dialog.setMessage(Messages.getString("RemedyMpaActivity.124")); //$NON-NLS-1$
				dialog.setPositiveButton(Messages.getString("RemedyMpaActivity.125"), //$NON-NLS-1$
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// flag1 gates the 100% step on a successful step one.
								if (flag1) {
									setMpa100();
								} else {
									handler.sendMessage(handler
											.obtainMessage(
													12,
													Messages.getString("RemedyMpaActivity.126"))); //$NON-NLS-1$
								}
							}
						});
				dialog.setNeutralButton(Messages.getString("RemedyMpaActivity.127"), //$NON-NLS-1$
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// This write runs on its own thread, while the result is set and
								// the activity finished straight away without waiting for it. A
								// failed write is only logged.
								new Thread() {
									@Override
									public void run() {
										try {
											Y15RW.writeAddr(4224352, 7,
													"80000080027882"); //$NON-NLS-1$
											Thread.sleep(100);
										} catch (Exception e) {
											LogModel.printEx(
													"YT**RemedyMpaActivity", e); //$NON-NLS-1$
										}
									}
								}.start();
								Intent intent = new Intent();
								// Always reports remedyFlag true here, whatever mpa_Flag or flag1
								// hold.
								intent.putExtra("remedyFlag", true);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
				if (!isFinishing())
					dialog.show();
			}
		});

		/** 单步三: 无操作 */
		step_three.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * 设置0%值
	 */
	private void setMpa0() {
		// Step one, on a worker thread. It checks the stop and switch states, rejects empty load
		// data and writes a fixed command. It then shifts the 0% values of the channels chosen by
		// flag_type by a = referenceValue * 0.15 (truncated) and verifies them by readback.
		new Thread() {
			@Override
			public void run() {
				handler.sendMessage(handler.obtainMessage(10, "")); //$NON-NLS-1$
				try {
					// Each precondition failure returns early; the finally block still sends
					// message 11.
					if (!Y15Model.isEStop()) {
						handler.sendMessage(handler
								.obtainMessage(
										12,
										getString(R.string.estop_confirm)));
						return;
					}

					if (!Y15Model.isSW1()) {
						handler.sendMessage(handler.obtainMessage(12,
									getString(R.string.dip_sw1_on)));
						return;
					}

					// 读取负载数据
					Y15Model.getNumY15();
					Thread.sleep(100);
					// Both four-hex-digit halves of the load data must be nonzero. setMpa100 later
					// divides by the second half.
					String load_data = Y15RW.readAddr(8394196, 4);
					if ("0000".equals(load_data.substring(6, 10))) { //$NON-NLS-1$
						handler.sendMessage(handler
								.obtainMessage(
										12,
										Messages.getString("RemedyMpaActivity.179"))); //$NON-NLS-1$
						return;
					}
					if ("0000".equals(load_data.substring(10, 14))) { //$NON-NLS-1$
						handler.sendMessage(handler
								.obtainMessage(
										12,
										Messages.getString("RemedyMpaActivity.181"))); //$NON-NLS-1$
						return;
					}

					// This write and the 2000 ms wait come before the reference check, so they
					// happen even when referenceValue is -1.
					Y15RW.writeAddr(4223680, 2, "8000"); //$NON-NLS-1$
					Thread.sleep(2000);
					if (-1 == referenceValue) {
						handler.sendMessage(handler
								.obtainMessage(12, "请截图并联系研发确认，未找到对应值，标识--" + flag_num)); //$NON-NLS-1$
						return;
					}
					// The cast truncates toward zero; for example, referenceValue 1000 gives a =
					// 150.
					int a = (int) (referenceValue * 0.15);
					switch (flag_type) {
					case 0: {
						// Before writing, the four bytes here must equal the same span of a
						// five-unit read at the other address. A mismatch marks step one red and
						// stops.
						String read1 = Y15RW.readAddr(8389200, 4).substring(6, 14);
						String read2 = Y15RW.readAddr(4227664, 5).substring(6, 14);
						if (read2.equals(read1)) {
							// With option 0 the current values are saved in CH1_0 and CH2_0 and
							// rewritten shifted apart. For example, CH1_0 "1000" and CH2_0 "2000"
							// with a = 150 give value1 "0F6A" (4096 - 150) and value2 "2096" (8192
							// + 150).
							if (index == 0) {
								String temp_mpa = Y15RW.readAddr(8389200, 4);
								CH1_0 = temp_mpa.substring(6, 10);
								CH2_0 = temp_mpa.substring(10, 14);
								// %04X pads but does not truncate, so a result below zero or above
								// FFFF yields a longer string and the readback comparison then
								// fails.
								String value1 = String.format("%04X", Long.valueOf( //$NON-NLS-1$
										CH1_0, 16) - a);
								Y15RW.writeAddr(4224352, 8, "800100800250" + value1); //$NON-NLS-1$
								String value2 = String.format("%04X", Long.valueOf( //$NON-NLS-1$
										CH2_0, 16) + a);
								Y15RW.writeAddr(4224352, 8, "800100800252" + value2); //$NON-NLS-1$
								Thread.sleep(2000);

								// The readback follows the 2000 ms wait. Its eight data characters
								// must equal value1 + value2, for example "0F6A2096".
								String read_mpa1 = Y15RW.readAddr(8389200, 5)
										.substring(6, 14);
								if (read_mpa1.equals(value1 + value2)) {
									flag1 = true;
									handler.sendMessage(handler
											.obtainMessage(
													4,
													Messages.getString("RemedyMpaActivity.209"))); //$NON-NLS-1$
								} else {
									handler.sendMessage(handler
											.obtainMessage(
													3,
													Messages.getString("RemedyMpaActivity.210"))); //$NON-NLS-1$
									handler.sendMessage(handler
											.obtainMessage(
													12,
													Messages.getString("RemedyMpaActivity.211"))); //$NON-NLS-1$
								}
							} else {
								// Any other option skips the write and accepts the existing
								// values, so CH1_0 and CH2_0 keep their earlier contents.
								flag1 = true;
								handler.sendMessage(handler.obtainMessage(4,
										Messages.getString("RemedyMpaActivity.221"))); //$NON-NLS-1$
							}
						} else {
							handler.sendMessage(handler.obtainMessage(3,
									Messages.getString("RemedyMpaActivity.222"))); //$NON-NLS-1$
							handler.sendMessage(handler
									.obtainMessage(
											12,
											Messages.getString("RemedyMpaActivity.223"))); //$NON-NLS-1$
						}
					}
						break;
					case 1:
					case 4:
						// Types 1 and 4 handle only the first channel, comparing and writing two
						// bytes instead of four.
						String read1 = Y15RW.readAddr(8389200, 2).substring(6, 10);
						String read2 = Y15RW.readAddr(4227664, 3).substring(6, 10);
						if (read2.equals(read1)) {
							if (index == 0) {
								String temp_mpa = Y15RW.readAddr(8389200, 2);
								CH1_0 = temp_mpa.substring(6, 10);
								String value0 = String.format("%04X", Long.valueOf(CH1_0, 16) //$NON-NLS-1$
										- a);
								Y15RW.writeAddr(4224352, 8, "800100800250" + value0); //$NON-NLS-1$
								Thread.sleep(2000);

								String read_mpa = Y15RW.readAddr(8389200, 3)
										.substring(6, 10);
								if (read_mpa.equals(value0)) {
									flag1 = true;
									handler.sendMessage(handler
											.obtainMessage(
													4,
													Messages.getString("RemedyMpaActivity.216"))); //$NON-NLS-1$
								} else {
									handler.sendMessage(handler
											.obtainMessage(
													3,
													Messages.getString("RemedyMpaActivity.217"))); //$NON-NLS-1$
									handler.sendMessage(handler
											.obtainMessage(
													12,
													Messages.getString("RemedyMpaActivity.218"))); //$NON-NLS-1$
								}
							} else {
								flag1 = true;
								handler.sendMessage(handler.obtainMessage(4,
										Messages.getString("RemedyMpaActivity.221"))); //$NON-NLS-1$
							}
						} else {
							handler.sendMessage(handler.obtainMessage(3,
									Messages.getString("RemedyMpaActivity.222"))); //$NON-NLS-1$
							handler.sendMessage(handler
									.obtainMessage(
											12,
											Messages.getString("RemedyMpaActivity.223"))); //$NON-NLS-1$
						}
						break;
					case 3:
						// Type 3 works on the second channel pair, four addresses further on, and
						// adds a to both values instead of subtracting from one.
						String read1_a = Y15RW.readAddr(8389204, 4).substring(6, 14);
						String read2_a = Y15RW.readAddr(4227668, 5).substring(6, 14);
						if (read2_a.equals(read1_a)) {
							if (index == 0) {
								String temp_mpa = Y15RW.readAddr(8389204, 4);
								CH3_0 = temp_mpa.substring(6, 10);
								CH4_0 = temp_mpa.substring(10, 14);
								String a0 = String.format("%04X", Long.valueOf( //$NON-NLS-1$
										CH3_0, 16) + a);
								Y15RW.writeAddr(4224352, 8, "800100800254" + a0); //$NON-NLS-1$
								String b0 = String.format("%04X", Long.valueOf( //$NON-NLS-1$
										CH4_0, 16) + a);
								Y15RW.writeAddr(4224352, 8, "800100800256" + b0); //$NON-NLS-1$
								Thread.sleep(2000);

								String read_mpa = Y15RW.readAddr(8389204, 5)
										.substring(6, 14);
								if (read_mpa.equals(a0 + b0)) {
									flag1 = true;
									handler.sendMessage(handler
											.obtainMessage(
													4,
													Messages.getString("RemedyMpaActivity.197"))); //$NON-NLS-1$
								} else {
									handler.sendMessage(handler
											.obtainMessage(
													3,
													Messages.getString("RemedyMpaActivity.198"))); //$NON-NLS-1$
									handler.sendMessage(handler
											.obtainMessage(
													12,
													Messages.getString("RemedyMpaActivity.199"))); //$NON-NLS-1$
								}
							} else {
								flag1 = true;
								handler.sendMessage(handler.obtainMessage(4,
										Messages.getString("RemedyMpaActivity.221"))); //$NON-NLS-1$
							}
						} else {
							handler.sendMessage(handler.obtainMessage(3,
									Messages.getString("RemedyMpaActivity.222"))); //$NON-NLS-1$
							handler.sendMessage(handler
									.obtainMessage(
											12,
											Messages.getString("RemedyMpaActivity.223"))); //$NON-NLS-1$
						}
						break;
					// Any other flag_type writes nothing and leaves flag1 unchanged, so step two
					// stays blocked.
					default:
						break;
					}
				} catch (Exception e) {
					LogModel.printEx("YT**RemedyMpaActivity", e); //$NON-NLS-1$
					handler.sendMessage(handler.obtainMessage(12, e.toString()));
				} finally {
					handler.sendMessage(handler.obtainMessage(11, "")); //$NON-NLS-1$
				}
			}
		}.start();
	}

	/**
	 * 设置100%值
	 */
	private void setMpa100() {
		// Step two, on a worker thread. It offsets the 0% values by an amount scaled by the load
		// ratio, writes the results to the 100% addresses, and hands the readback comparison to
		// outputResult.
		new Thread() {
			@Override
			public void run() {
				handler.sendMessage(handler.obtainMessage(10, "")); //$NON-NLS-1$
				try {
					if (-1 == referenceValue) {
						handler.sendMessage(handler
								.obtainMessage(
										12,
										"请截图并联系研发确认，未找到对应值，标识--" + flag_num)); //$NON-NLS-1$
						return;
					}
					// A fresh load read. If its second half is zero, the integer division below
					// throws ArithmeticException, which the catch reports.
					String load_data = Y15RW.readAddr(8394196, 4);
					if (index == 0) {
						int b0 = Integer.valueOf(load_data.substring(6, 10), 16);
						int b4 = Integer
								.valueOf(load_data.substring(10, 14), 16);

						// Integer arithmetic runs first, then the doubles. For example,
						// referenceValue 1000, b0 300 and b4 200 give 300000 / 200 = 1500; times
						// 0.85 is 1275; times 0.95 is 1211.25, truncated to 1211.
						int a = (int) (referenceValue * b0 / b4 * 0.85 * 0.95);
						switch (flag_type) {
						// Uses the CH1_0 and CH2_0 saved by step one, with signs opposite to step
						// one: CH1 plus a, CH2 minus a.
						case 0:
							String value01 = String.format(
									"%04X", Long.valueOf(CH1_0, 16) + a); //$NON-NLS-1$
							Y15RW.writeAddr(4224352, 8, "800100800258" + value01); //$NON-NLS-1$
							String value02 = String.format(
									"%04X", Long.valueOf(CH2_0, 16) - a); //$NON-NLS-1$
							Y15RW.writeAddr(4224352, 8, "80010080025A" + value02); //$NON-NLS-1$
							Thread.sleep(2000);

							String read_mpa00 = Y15RW.readAddr(8389208, 5)
									.substring(6, 14);
							outputResult(read_mpa00.equals(value01 + value02), "81"); //$NON-NLS-1$
							break;
						case 1:
						case 4:
							String value0 = String.format(
									"%04X", Long.valueOf(CH1_0, 16) + a); //$NON-NLS-1$
							Y15RW.writeAddr(4224352, 8, "800100800258" + value0); //$NON-NLS-1$
							Thread.sleep(2000);

							String read_mpa = Y15RW.readAddr(8389208, 3)
									.substring(6, 10);
							outputResult(read_mpa.equals(value0), "81"); //$NON-NLS-1$
							break;
						// Type 3 subtracts a from both saved values, again the opposite of step
						// one's additions.
						case 3:
							Y15RW.readAddr(8389204, 4);
							String a0 = String.format(
									"%04X", Long.valueOf(CH3_0, 16) - a); //$NON-NLS-1$
							Y15RW.writeAddr(4224352, 8, "80010080025C" + a0); //$NON-NLS-1$
							String b0_a = String.format(
									"%04X", Long.valueOf(CH4_0, 16) - a); //$NON-NLS-1$
							Y15RW.writeAddr(4224352, 8, "80010080025E" + b0_a); //$NON-NLS-1$
							Thread.sleep(2000);

							String read_mpa_a13 = Y15RW.readAddr(8389212, 5)
									.substring(6, 14);
							outputResult(read_mpa_a13.equals(a0 + b0_a), "81"); //$NON-NLS-1$
							break;
						default:
							// Unknown types mark step two red and show the type value.
							handler.sendMessage(handler.obtainMessage(5,
									Messages.getString("RemedyMpaActivity.254"))); //$NON-NLS-1$
							handler.sendMessage(handler
									.obtainMessage(
											12,
											Messages.getString("RemedyMpaActivity.255") + flag_type)); //$NON-NLS-1$
							break;
						}
					} else {
						// This option has no 0.85 factor. With the same inputs, 1000 * 300 / 200 =
						// 1500, and times 0.95 gives 1425.
						int a = (int) (referenceValue
								* Integer.valueOf(load_data.substring(6, 10), 16)
								/ Integer.valueOf(load_data.substring(10, 14), 16) * 0.95);
						LogModel.i("YT**RemedyMpaActivity", "a：" + a); //$NON-NLS-1$ //$NON-NLS-2$
						switch (flag_type) {
						case 0:
							// This branch reads the current 0% values from the device instead of
							// the CH fields. An all-zero read throws, and the catch shows its
							// message.
							String mpa_data10 = Y15RW.readAddr(8389200, 4);
							if ("00000000".equals(mpa_data10.substring(6, 14))) { //$NON-NLS-1$
								throw new Exception("0% 值异常"); //$NON-NLS-1$
							}
							String value11 = String.format("%04X", Long.valueOf( //$NON-NLS-1$
									mpa_data10.substring(6, 10), 16) + a);
							Y15RW.writeAddr(4224352, 8, "800100800258" + value11); //$NON-NLS-1$
							String value12 = String.format("%04X", Long.valueOf( //$NON-NLS-1$
									mpa_data10.substring(10, 14), 16) - a);
							LogModel.i("YT**RemedyMpaActivity", "100%value11：" //$NON-NLS-1$ //$NON-NLS-2$
									+ value11 + "，value12：" + value12); //$NON-NLS-1$
							Y15RW.writeAddr(4224352, 8, "80010080025A" + value12); //$NON-NLS-1$
							Thread.sleep(2000);

							String read_mpa10 = Y15RW.readAddr(8389208, 5)
									.substring(6, 14);
							outputResult(read_mpa10.equals(value11 + value12), "81"); //$NON-NLS-1$

							break;
						case 1:
						case 4:
							// Types 1 and 4 read and write only the first channel and have no
							// all-zero check.
							String mpa_data0 = Y15RW.readAddr(8389200, 2);
							String value0 = String.format("%04X", Long.valueOf( //$NON-NLS-1$
									mpa_data0.substring(6, 10), 16) + a);
							LogModel.i("YT**RemedyMpaActivity", "100%value0：" //$NON-NLS-1$ //$NON-NLS-2$
									+ value0);
							Y15RW.writeAddr(4224352, 8, "800100800258" + value0); //$NON-NLS-1$
							Thread.sleep(2000);

							String read_mpa0 = Y15RW.readAddr(8389208, 3)
									.substring(6, 10);
							outputResult(read_mpa0.equals(value0), "81"); //$NON-NLS-1$

							break;
						case 3:
							// Type 3 subtracts a from both channels, as the index 0 path does, and
							// rejects an all-zero read.
							String mpa_data13 = Y15RW.readAddr(8389204, 4);
							LogModel.i("YT**RemedyMpaActivity", "03mpa_data800254：" + mpa_data13); //$NON-NLS-1$ //$NON-NLS-2$
							if ("00000000".equals(mpa_data13.substring(6, 14))) { //$NON-NLS-1$
								throw new Exception("0% 值异常"); //$NON-NLS-1$
							}
							String value13 = String.format("%04X", Long.valueOf( //$NON-NLS-1$
									mpa_data13.substring(6, 10), 16) - a);
							Y15RW.writeAddr(4224352, 8, "80010080025C" + value13); //$NON-NLS-1$
							String value14 = String.format("%04X", Long.valueOf( //$NON-NLS-1$
									mpa_data13.substring(10, 14), 16) - a);
							LogModel.i("YT**RemedyMpaActivity", "100%value13：" //$NON-NLS-1$ //$NON-NLS-2$
									+ value13 + "，value14：" + value14); //$NON-NLS-1$
							Y15RW.writeAddr(4224352, 8, "80010080025E" + value14); //$NON-NLS-1$
							Thread.sleep(2000);

							String read_mpa13 = Y15RW.readAddr(8389212, 5)
									.substring(6, 14);
							LogModel.i("YT**RemedyMpaActivity", "read_mpa13：" //$NON-NLS-1$ //$NON-NLS-2$
									+ read_mpa13);
							LogModel.i("YT**RemedyMpaActivity", "value：" + value13 //$NON-NLS-1$ //$NON-NLS-2$
									+ value14);
							outputResult(read_mpa13.equals(value13 + value14), "81"); //$NON-NLS-1$

							break;

						default:
							handler.sendMessage(handler.obtainMessage(5,
									Messages.getString("RemedyMpaActivity.283"))); //$NON-NLS-1$
							handler.sendMessage(handler
									.obtainMessage(
											12,
											Messages.getString("RemedyMpaActivity.284") + flag_type)); //$NON-NLS-1$
							break;
						}
					}
				} catch (Exception e) {
					LogModel.printEx("YT**RemedyMpaActivity", e); //$NON-NLS-1$
					handler.sendMessage(handler.obtainMessage(12, e.toString()));
				} finally {
					handler.sendMessage(handler.obtainMessage(11, "")); //$NON-NLS-1$
				}
			}
		}.start();
	}

	/**
	 * On a true result it writes a completion command ending in value, logs the serial through
	 * LogCollect, and builds a header row plus sixteen rows mapping each address (in uppercase
	 * hex) to its byte read back. flag_auto then chooses dialog 0 or dialog 2, with step two
	 * marked green. On a false result it marks step two red and shows a failure message. It runs
	 * on the caller's worker thread, so its sleeps and reads block only that thread.
	 */
	private void outputResult(boolean result, String value) throws Exception {
		if (result) {
			Y15RW.writeAddr(4224352, 7, "800000800278" + value); //$NON-NLS-1$
			Thread.sleep(100);
			/** 记录日志 */
			LogCollect.collectLog(mContext, "0021", mfg_no,//$NON-NLS-1$
					"磁感应称重对策," + TimeModel.getCurrentTime(10)); //$NON-NLS-1$

			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Map<String, String> map = new HashMap<String, String>();
			map.put("key", Messages.getString("RemedyMpaActivity.292")); //$NON-NLS-1$
			map.put("value", Messages.getString("RemedyMpaActivity.294")); //$NON-NLS-1$
			list.add(map);
			/** 读取写入结果 */
			String read = Y15RW.readAddr(8389200, 16);
			// Row i pairs address 8389200 + i with characters 6 + 2i to 8 + 2i of the read; for
			// example, i = 1 uses characters 8 to 10.
			for (int i = 0; i < 16; i++) {
				map = new HashMap<String, String>();
				map.put(
						"key", String.format("%x", 8389200 + i).toUpperCase()); //$NON-NLS-1$ //$NON-NLS-2$
				map.put("value", read.substring(6 + i * 2, 8 + i * 2)); //$NON-NLS-1$
				list.add(map);
			}
			Thread.sleep(100);
			// Any flag_auto other than 0 or 1 shows nothing further and leaves step two's colour
			// unchanged.
			switch (flag_auto) {
			case 0:
				handler.sendMessage(handler
						.obtainMessage(6,
								Messages.getString("RemedyMpaActivity.298"))); //$NON-NLS-1$
				handler.sendMessage(handler.obtainMessage(0, list));
				break;
			case 1:
				// mpa_Flag is set only here, so the back key returns false unless this branch ran.
				mpa_Flag = true;
				handler.sendMessage(handler
						.obtainMessage(6,
								Messages.getString("RemedyMpaActivity.299"))); //$NON-NLS-1$
				handler.sendMessage(handler.obtainMessage(2, list));
				break;
			default:
				break;
			}
		} else {
			handler.sendMessage(handler
					.obtainMessage(5,
							Messages.getString("RemedyMpaActivity.300"))); //$NON-NLS-1$
			handler.sendMessage(handler
					.obtainMessage(12,
							Messages.getString("RemedyMpaActivity.301"))); //$NON-NLS-1$
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed in every case; for flag_auto values other than 0 and 1 it does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (flag_auto) {
			case 0:
				finish();
				break;
			case 1:
				// Returns the current mpa_Flag, which is false unless outputResult succeeded in
				// mode 1.
				Intent intent = new Intent();
				intent.putExtra("remedyFlag", mpa_Flag);
				setResult(RESULT_OK, intent);
				finish();
				break;
			default:
				break;
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
