/*
 * Applies parameter corrections to a connected device, choosing them from a local SQLite table by
 * comparing the versions, flag and values read from the device. A worker thread reads the device,
 * replays matching rows through Y15RW.wRemedy, and collects prompt-type rows into listGroup. It
 * posts integer codes to a main-looper handler, which shows progress, alerts and confirmation
 * dialogs. Each confirmed prompt runs remedySpecial for that group and then reruns remedyStandard,
 * until no prompts remain. The activity finishes with a "remedyFlag" result extra.
 */
package com.fenvoto.mpua;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytdatabase.MTDBHelper;

/**
 * The caller gets a "remedyFlag" boolean extra with RESULT_OK whenever the activity closes through
 * the handler's dialogs or the hardware back key.
 */
public class RemedyAutoActivity extends LocalY15Activity {
	private static final String TAG = "YT**RemedyAutoActivity";
	private Button bt_make;
	/**
	 * Table name picked in remedyParameter from the device type: 15 gives remedy_y15 and 20 gives
	 * remedy_y20. Any other type leaves the previous value, and remedyStandard then skips all
	 * database work while it is empty.
	 */
	private String db_name;
	/**
	 * Becomes true only after remedyParameter has finished remedyStandard and saved the survey
	 * flag. The back key reports this value.
	 */
	private boolean remedyFlag;
	/**
	 * Holds maps with "group" and "info" keys for rows whose info_flag is "2301". Worker threads
	 * write it and handler case 3 reads element 0, so it must be non-empty whenever code 3 is
	 * posted.
	 */
	private List listGroup = new ArrayList();
	/**
	 * Runs on the main looper so dialogs are touched only on the UI thread. The worker threads
	 * talk to it only through message codes.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops messages that arrive after finish(), so no dialog is shown for a closing
			// activity.
			if (isFinishing()) return;
			try {
				switch (msg.what) {
					// Codes 2 and 80 pass the whole message to DialogUtils. Code 80 carries the
					// exception text from a worker.
					case 2:
					case 80:
						DialogUtils.showDialog(mContext, msg);
						break;
					case 3:
						// Only the first pending prompt is shown. Its group is captured now
						// because the worker below replaces listGroup.
						final String group = (String) ((Map) listGroup.get(0)).get("group");
						final String info = (String) ((Map) listGroup.get(0)).get("info");
						CustomDialog.showAlertDialog(mContext, info, getString(R.string.confirm),
								getString(R.string.cancel), new CustomDialog.CustomClickListener() {
									@Override
									public void clickPositive() {
										// The device and database work stays off the UI thread.
										// Code 70/71 wrap it in a progress dialog, and 71 is sent
										// in finally so the dialog closes even on failure.
										new Thread() {
											@Override
											public void run() {
												super.run();
												handler.sendMessage(handler.obtainMessage(70));
												try {
													remedySpecial(group);
													remedyStandard();
													// remedyStandard rebuilds listGroup. Any prompt left
													// posts code 3 again, so confirmations chain one
													// group at a time until the list is empty and code 1
													// reports success.
													if (listGroup == null || listGroup.isEmpty()) {
														handler.sendMessage(handler.obtainMessage(1));
													} else {
														handler.sendMessage(handler.obtainMessage(3));
													}
												} catch (Exception e) {
													handler.sendMessage(handler.obtainMessage(80, e.toString()));
												} finally {
													handler.sendMessage(handler.obtainMessage(71));
												}
											}
										}.start();
									}

									@Override
									public void clickNegative() {
										// Cancelling any prompt ends the activity and reports
										// remedyFlag true, whatever the field holds.
										Intent intent = new Intent();
										intent.putExtra("remedyFlag", true);
										setResult(RESULT_OK, intent);
										finish();
									}
								});
						break;
					// Success alert with only a confirm button. Confirming returns remedyFlag
					// true.
					case 1:
						CustomDialog.showAlertDialog(mContext, getString(R.string.successfully)
								, getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
							@Override
							public void clickPositive() {
								Intent intent = new Intent();
								intent.putExtra("remedyFlag", true);
								setResult(RESULT_OK, intent);
								finish();
							}

							@Override
							public void clickNegative() {
							}
						});
						break;
					// Pre-check alert. Confirming retries remedyParameter, which checks E-stop and
					// SW1 again before doing any writes.
					case 11:
						CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg),
								getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
									@Override
									public void clickPositive() {
										remedyParameter();
									}

									@Override
									public void clickNegative() {
									}
								});
						break;
					case 70:
						showProgressDialog(getString(R.string.please_wait));
						break;
					case 71:
						hideProgressDialog();
						break;
				}
			} catch (Exception e) {
				LogModel.printEx(TAG, e);
			}
		}
	};

	@Override
	protected int getContentViewId() {
		return R.layout.activity_remedy_auto;
	}

	@Override
	protected void initViews() {
		super.initViews();
		initView();//初始化控件
		initListener();//初始化控件监听
		initData();//初始化控件数据
	}

	//初始化控件
	private void initView() {
		bt_make = findViewById(R.id.bt_make);
	}

	@Override
	protected void initEvents() {
		super.initEvents();
		// The title-bar back action only finishes, so no result extra is set on this path.
		initBack(new TCallback() {
			@Override
			public void click(View v) {
				finish();
			}
		});
		try {
			initTitle(getString(R.string.param_remedy));
			setTitle(null, handler);
		} catch (Exception e) {
			LogModel.printEx(TAG, e);
		}
		// startRead is called on a background thread with the handler. initData also calls it on
		// its own thread.
		new Thread() {
			@Override
			public void run() {
				super.run();
				startRead(handler);
			}
		}.start();
	}


	//初始化控件监听
	private void initListener() {
		bt_make.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				remedyParameter();
			}
		});
	}

	/**
	 * Builds the opening prompt: the remedy title plus a hint line for each failed check. For
	 * example, if only SW1 fails, the text is the title, a newline, and the dip_sw1_on string. The
	 * prompt is shown as code 11, whose confirm button starts remedyParameter.
	 */
	private void initData() {
		new Thread() {
			@Override
			public void run() {
				try {
					startRead(handler);
					StringBuilder sb = new StringBuilder();
					sb.append(getString(R.string.param_remedy));
					if (!Y15Model.isEStop()) {
						sb.append("\n").append(getString(R.string.estop_confirm));
					}
					if (!Y15Model.isSW1()) {
						sb.append("\n").append(getString(R.string.dip_sw1_on));
					}
					handler.sendMessage(handler.obtainMessage(11, "" + sb.toString()));
				} catch (Exception e) {
					LogModel.printEx(TAG, e);
				}
			}
		}.start();
	}

	/**
	 * Full correction run: pre-checks, table choice, remedyStandard, then the survey flag "01" is
	 * saved for the serial number read at the start. Exceptions become a code 80 dialog prefixed
	 * by a Messages string.
	 */
	private void remedyParameter() {
		new Thread() {
			@Override
			public void run() {
				handler.sendMessage(handler.obtainMessage(70));
				try {
					// A failed check posts code 11 and returns before any write. The finally block
					// still posts 71 to hide the progress dialog.
					if (!Y15Model.isEStop()) {
						handler.sendMessage(handler.obtainMessage(11, getString(R.string.estop_confirm)));
						return;
					}
					if (!Y15Model.isSW1()) {
						handler.sendMessage(handler.obtainMessage(11, getString(R.string.dip_sw1_on)));
						return;
					}
					String mfg_no = Y15Model.getNumY15();
					Thread.sleep(100);
					int type = Y15Model.getType(RemedyAutoActivity.this);
					LogModel.i(TAG, "type:" + type);
					switch (type) {
						case 15:
							db_name = "remedy_y15";
							break;
						case 20:
							db_name = "remedy_y20";
							break;
					}
					Thread.sleep(100);
					remedyStandard();
					// Runs only if remedyStandard finished without throwing, so remedyFlag never
					// turns true after a failed write.
					Y15Model.saveSurveyFlag(RemedyAutoActivity.this, mfg_no, "01");
					remedyFlag = true;
					if (listGroup == null || listGroup.isEmpty()) {
						handler.sendMessage(handler.obtainMessage(1));
					} else {
						handler.sendMessage(handler.obtainMessage(3));
					}
				} catch (Exception e) {
					LogModel.printEx(TAG, e);
					handler.sendMessage(handler.obtainMessage(80,
							Messages.getString("RemedyAutoActivity.37") + e.toString()));
				} finally {
					handler.sendMessage(handler.obtainMessage(71));
				}
			}
		}.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The back key returns the current remedyFlag, so a run that was never finished reports false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("remedyFlag", remedyFlag);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 修正参数
	 *
	 * @throws Exception
	 */
	private void remedyStandard() throws Exception {
		// A fresh list each call, so prompts from an earlier pass are never shown twice.
		listGroup = new ArrayList();
		Cursor cursor = null;
		//读取序列号
		String mfg_no = Y15Model.getNumY15();//读取序列号
		Thread.sleep(100);
		Thread.sleep(100);
		// Characters 6 to 9 of the reply form the four-character base flag that selects the
		// pass-two rows.
		String base_flag_read = Y15RW.readAddr(0x40842EL, 3).substring(6, 10);
		// Eight characters are taken. The first four are the base version and the last four the
		// system version; for example "12345678" gives "1234" and "5678".
		String read_ver = Y15RW.readAddr(0x407B80L, 5).substring(6, 14);
		String base_ver_read = read_ver.substring(0, 4);
		String system_ver_read = read_ver.substring(4, 8);
		// The device reads above still run when no table was chosen.
		if (TextUtils.isEmpty(db_name)) {
			return;
		}
		SQLiteDatabase sql = MTDBHelper.getDBHelper(RemedyAutoActivity.this).openLink();
		try {
			// Pass one uses rows shared by all serials with base_flag "3F3F". Each applies only
			// when its system_ver sorts after the device's, by plain string order, so "0102" >
			// "0101".
			String sel1 = "select * from " + db_name + " where mfg_no = ? and base_flag = ? order by group_no, number asc ";
			cursor = sql.rawQuery(sel1, new String[]{"???????", "3F3F"});
			int index_base_flag = cursor.getColumnIndex("base_flag");
			int index_number = cursor.getColumnIndex("number");
			int index_base_ver = cursor.getColumnIndex("base_ver");
			int index_system_ver = cursor.getColumnIndex("system_ver");
			int index_data = cursor.getColumnIndex("data");
			int index_group_no = cursor.getColumnIndex("group_no");
			int index_info_flag = cursor.getColumnIndex("info_flag");
			int index_info = cursor.getColumnIndex("info");
			while (cursor.moveToNext()) {
				//读取其中一段文档字段
				String system_ver = cursor.getString(index_system_ver);
				String data = cursor.getString(index_data);
				String group_no = cursor.getString(index_group_no);
				String info_flag = cursor.getString(index_info_flag);
				String info = cursor.getString(index_info);
				if (system_ver.compareTo(system_ver_read) > 0) {
					// "2301" rows only queue a prompt, and "2302" rows write only when all of
					// their listed address checks match. Every other flag writes data at once,
					// with a 100 ms pause after each write.
					switch (info_flag) {
						case "2301"://提示
							Map<String, String> map = new HashMap<String, String>();
							map.put("group", group_no);
							map.put("info", info);
							listGroup.add(map);
							break;
						case "2302"://添加
							// info: 2 hex digits of entry count, then per entry 8 hex digits address + 2 hex digits value
							boolean b_temp = false;
							try {
								// Example: the info "02" + "00401000" + "1A" + "00401004" + "FF"
								// gives tempLen 2. Loop j=0 reads address substring(2,10) against
								// value substring(10,12), and j=1 reads substring(12,20) against
								// substring(20,22).
								int tempLen = Integer.parseInt(info.substring(0, 2), 16);
								for (int j = 0; j < tempLen; j++) {
									String info_base_flag = info.substring(j * 10 + 2, j * 10 + 10);
									String info_system_ver = info.substring(j * 10 + 10, j * 10 + 12);
									String info_read = Y15RW.readAddr(Long.valueOf(info_base_flag, 16), 1).substring(6, 8);
									Y15RW.readAddr(Long.valueOf(info_base_flag, 16), 2);
									LogModel.i(TAG, info_base_flag + "," + info_system_ver + "," + info_read);
									// The first entry sets the flag alone, and later entries AND
									// onto it, so one mismatch blocks the write. A count of 00
									// leaves it false.
									b_temp = (j == 0 || b_temp) && info_system_ver.equals(info_read);
								}
							} catch (Exception e) {
								LogModel.printEx(TAG, e);
							}
							if (b_temp) {
								Y15RW.wRemedy(data);
								TimeUnit.MILLISECONDS.sleep(100);
							}
							break;
						default://写入
							Y15RW.wRemedy(data);
							TimeUnit.MILLISECONDS.sleep(100);
							break;
					}
				}
			}
			cursor.close();
			//读取另外一段文档字段
			String sel2 = "select * from " + db_name + " where mfg_no = ? and base_flag = ? order by group_no, number asc ";
			cursor = sql.rawQuery(sel2, new String[]{"???????", base_flag_read});
			index_base_ver = cursor.getColumnIndex("base_ver");
			index_data = cursor.getColumnIndex("data");
			index_group_no = cursor.getColumnIndex("group_no");
			index_info_flag = cursor.getColumnIndex("info_flag");
			index_info = cursor.getColumnIndex("info");
			while (cursor.moveToNext()) {
				//读取另外一段文档字段
				String base_ver = cursor.getString(index_base_ver);
				String data = cursor.getString(index_data);
				String group_no = cursor.getString(index_group_no);
				String info_flag = cursor.getString(index_info_flag);
				String info = cursor.getString(index_info);
				if (base_ver.substring(2, 4).compareTo(base_ver_read.substring(2, 4)) > 0) {
					switch (info_flag) {
						case "2301"://提示
							Map<String, String> map = new HashMap<String, String>();
							map.put("group", group_no);
							map.put("info", info);
							listGroup.add(map);
							break;
						case "2302"://添加
							boolean b_temp = false;
							try {
								int tempLen = Integer.parseInt(info.substring(0, 2), 16);
								for (int j = 0; j < tempLen; j++) {
									String info_base_flag = info.substring(j * 10 + 2, j * 10 + 10);
									String info_system_ver = info.substring(j * 10 + 10, j * 10 + 12);
									String info_read = Y15RW.readAddr(Long.valueOf(info_base_flag, 16), 1).substring(6, 8);
									Y15RW.readAddr(Long.valueOf(info_base_flag, 16), 2);
									LogModel.i(TAG, info_base_flag + "," + info_system_ver + "," + info_read);
									b_temp = (j == 0 || b_temp) && info_system_ver.equals(info_read);
								}
							} catch (Exception e) {
								LogModel.i(TAG, e.toString());
							}
							LogModel.i(TAG, "b_temp:" + b_temp);
							if (b_temp) {
								Y15RW.wRemedy(data);
								TimeUnit.MILLISECONDS.sleep(100);
							}
							break;
						default://写入
							Y15RW.wRemedy(data);
							TimeUnit.MILLISECONDS.sleep(100);
							break;
					}
				}
			}
			cursor.close();
			//读取所有文档字段
			String sel3 = "select * from " + db_name + " where mfg_no = ? order by group_no, number asc ";
			cursor = sql.rawQuery(sel3, new String[]{mfg_no});
			index_base_flag = cursor.getColumnIndex("base_flag");
			index_number = cursor.getColumnIndex("number");
			index_base_ver = cursor.getColumnIndex("base_ver");
			index_system_ver = cursor.getColumnIndex("system_ver");
			index_data = cursor.getColumnIndex("data");
			index_group_no = cursor.getColumnIndex("group_no");
			index_info_flag = cursor.getColumnIndex("info_flag");
			index_info = cursor.getColumnIndex("info");
			while (cursor.moveToNext()) {
				//读取所有文档字段
				String base_flag = cursor.getString(index_base_flag);
				String number = cursor.getString(index_number);
				String base_ver = cursor.getString(index_base_ver);
				String system_ver = cursor.getString(index_system_ver);
				String data = cursor.getString(index_data);
				String group_no = cursor.getString(index_group_no);
				String info_flag = cursor.getString(index_info_flag);
				String info = cursor.getString(index_info);
				// A number of "00" parses to 0, giving temp 1. That row is written without any
				// read-back check.
				int temp = Integer.parseInt(number, 16) + 1;
				if (temp == 1) {
					Y15RW.wRemedy(data);
					Thread.sleep(100);
				} else {
					// The address is the first eight characters of base_flag followed by base_ver,
					// and the expected byte is the first two characters of system_ver. Characters
					// 6 and 7 of the one-unit read are compared with it.
					String addr = (base_flag + base_ver).substring(0, 8);
					String val = system_ver.substring(0, 2);
					//读取参数数值
					String val_read = Y15RW.readAddr(Long.valueOf(addr, 16), 1).substring(6, 8);
					Y15RW.readAddr(Long.valueOf(addr, 16), 2);
					LogModel.i(TAG, addr + "," + val + "," + val_read);
					// Rows whose parameter already holds the expected value are skipped, including
					// prompt and conditional rows.
					if (val.equals(val_read)) {//判断读取修正是否一致
						continue;
					}
					switch (info_flag) {
						case "2301"://提示
							Map<String, String> map = new HashMap<String, String>();
							map.put("group", group_no);
							map.put("info", info);
							listGroup.add(map);
							break;
						case "2302"://添加
							boolean b_temp = false;
							try {
								int tempLen = Integer.parseInt(info.substring(0, 2), 16);
								for (int j = 0; j < tempLen; j++) {
									String info_base_flag = info.substring(j * 10 + 2, j * 10 + 10);
									String info_system_ver = info.substring(j * 10 + 10, j * 10 + 12);
									String info_read = Y15RW.readAddr(Long.valueOf(info_base_flag, 16), 1).substring(6, 8);
									Y15RW.readAddr(Long.valueOf(info_base_flag, 16), 2);
									String adr = info_base_flag;
									String a = info_system_ver;
									String b = info_read;
									LogModel.i(TAG, adr + "," + a + "," + b);
									b_temp = (j == 0 || b_temp) && info_system_ver.equals(info_read);
								}
							} catch (Exception e) {
								LogModel.i(TAG, e.toString());
							}
							if (b_temp) {
								Y15RW.wRemedy(data);
								Thread.sleep(100);
							}
							break;
						default://写入
							// After writing, the address is read again and the value is only
							// logged. A mismatch does not stop the run.
							Y15RW.wRemedy(data);
							TimeUnit.MILLISECONDS.sleep(100);
							String val_read1 = Y15RW.readAddr(Long.valueOf(addr, 16), 1).substring(6, 8);
							Y15RW.readAddr(Long.valueOf(addr, 16), 2);
							LogModel.i(TAG, addr + "," + val + "," + val_read1);
							break;
					}
				}
			}
		} finally {
			// The last cursor and the helper's link are released even when a device read or write
			// throws.
			if (cursor != null) {
				cursor.close();
			}
			MTDBHelper.getDBHelper(RemedyAutoActivity.this).closeLink();
		}
	}

	/**
	 * 特殊修正参数
	 *
	 * @param group
	 * @throws Exception
	 */
	private void remedySpecial(String group) throws Exception {
		// Replays every row of one group, whatever its mfg_no. It uses the same device reads as
		// remedyStandard but never looks at info_flag, so no prompts are queued and no "2302"
		// checks are made.
		Cursor cursor = null;
		Thread.sleep(100);
		Thread.sleep(100);
		String base_flag_read = Y15RW.readAddr(0x40842EL, 3).substring(6, 10);
		String read_ver = Y15RW.readAddr(0x407B80L, 5).substring(6, 14);
		String base_ver_read = read_ver.substring(0, 4);
		String system_ver_read = read_ver.substring(4, 8);
		SQLiteDatabase sql = MTDBHelper.getDBHelper(RemedyAutoActivity.this).openLink();
		try {
			// It uses the db_name chosen by remedyParameter, so it only makes sense after that
			// run.
			String sel1 = "select * from " + db_name + " where group_no = ?  order by group_no, number asc ";
			cursor = sql.rawQuery(sel1, new String[]{group});
			int index_base_flag = cursor.getColumnIndex("base_flag");
			int index_number = cursor.getColumnIndex("number");
			int index_base_ver = cursor.getColumnIndex("base_ver");
			int index_system_ver = cursor.getColumnIndex("system_ver");
			int index_data = cursor.getColumnIndex("data");
			int index_mfg_no = cursor.getColumnIndex("mfg_no");
			while (cursor.moveToNext()) {
				String base_flag = cursor.getString(index_base_flag);
				String number = cursor.getString(index_number);
				String base_ver = cursor.getString(index_base_ver);
				String system_ver = cursor.getString(index_system_ver);
				String data = cursor.getString(index_data);
				String mfg_no = cursor.getString(index_mfg_no);
				// Rows with the shared mfg_no follow the pass-one rule for "3F3F" and the pass-two
				// rule when base_flag equals the device flag. Any other shared row is ignored.
				if (mfg_no.equals("???????")) {
					if (base_flag.equals("3F3F")) {
						if (system_ver.compareTo(system_ver_read) > 0) {
							Y15RW.wRemedy(data);
						}
					} else if (base_flag_read.equals(base_flag)) {
						if (base_ver.substring(2, 4).compareTo(base_ver_read.substring(2, 4)) > 0) {
							Y15RW.wRemedy(data);
						}
					}
				} else {
					// Other rows follow the pass-three rule: number 0 always writes, and otherwise
					// the row writes only when the byte read from the derived address differs from
					// the first two characters of system_ver.
					int no_temp = Integer.parseInt(number, 16);
					int temp = no_temp + 1;
					if (temp == 1) {
						Y15RW.wRemedy(data);
						TimeUnit.MILLISECONDS.sleep(100);
					} else {
						String addr = (base_flag + base_ver).substring(0, 8);
						String val = system_ver.substring(0, 2);
						String val_read = Y15RW.readAddr(Long.valueOf(addr, 16), 1).substring(6, 8);
						Y15RW.readAddr(Long.valueOf(addr, 16), 2);
						if (!val.equals(val_read)) {
							Y15RW.wRemedy(data);
							TimeUnit.MILLISECONDS.sleep(100);
						}
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			MTDBHelper.getDBHelper(RemedyAutoActivity.this).closeLink();
		}
	}
}
