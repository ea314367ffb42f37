/*
 * Screen for picking a controller type, connecting to it and then clearing its stored faults. The
 * radio group sets `type` and `isFirst`. The connect button opens or switches the serial link on a
 * worker thread and sets `isSecond`. The clear button runs `clear()`, which needs both flags and a
 * live port. For type 9, `clear()` first calls `save()`, which copies the fault counts into the
 * local `tcd` table, and only then erases them on the device. Worker threads report back only
 * through `handler`, so every toast and dialog is shown on the main thread.
 */
package zaltafen.yt.zaltafen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15FaultModel;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.local.LocalActivity;

import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.authkey.ApplyActivity;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ytentann.YTMPUCheck;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyTime;

public class MainClearActivity extends LocalActivity implements View.OnClickListener {
	private RadioGroup rg_select;// 单选框组
	private Button bt_connect;// 连接
	private Button bt_clear;// 清除
	private TextView tv_show;
	/**
	 * Set only by the radio group: 9 for the rb_ent button and 15 for rb_y15. It picks both the
	 * serial setup and the clear routine.
	 */
	private int type;
	private boolean isFirst = false;// 已选择类型
	/**
	 * Written by the connect thread and read on the main thread. Each new type selection resets
	 * it, so the user must connect again before clearing.
	 */
	private boolean isSecond = false;// 连接好
	private boolean isAuthENT = false;// 是否授权ENT
	private String userName;// 用户名
	/**
	 * Reloaded in onResume so that save() builds its MARK value from the group currently stored in
	 * preferences.
	 */
	private String olmGroup = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_clear);
		// initData runs before the views are bound; initView must run before initListener, which
		// dereferences the bound views.
		try {
			initData();
			initView();
			initListener();
		} catch (Exception e) {
			LogModel.printEx("YT**MainClearActivity", e);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so a group changed in another activity is used by
		// the next save().
		olmGroup = new SharedUser(this).getGroup();
	}

	private void initView() {
		rg_select = findViewById(R.id.rg_select);
		bt_connect = findViewById(R.id.bt_connect);
		bt_clear = findViewById(R.id.bt_clear);
		tv_show = findViewById(R.id.tv_show);
	}

	private void initListener() {
		rg_select.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				try {
					// Reads the checked id from the group instead of using checkedId; the default
					// branch falls back to type 9 without setting isFirst.
					switch (group.getCheckedRadioButtonId()) {
					case R.id.rb_ent:
						type = 9;
						isFirst = true;
						isSecond = false;
						Toast.makeText(MainClearActivity.this, Messages.getString("MainClearActivity.11"), Toast.LENGTH_SHORT).show();
						break;
					case R.id.rb_y15:
						type = 15;
						isFirst = true;
						isSecond = false;
						Toast.makeText(MainClearActivity.this, Messages.getString("MainClearActivity.13"), Toast.LENGTH_SHORT).show();
						break;

					default:
						type = 9;
						break;
					}
				} catch (Exception e) {
					LogModel.printEx("YT**MainClearActivity", e);
				}
			}
		});
		bt_connect.setOnClickListener(this);
		bt_clear.setOnClickListener(this);
		Button bt_auth = (Button) findViewById(R.id.bt_auth);
		bt_auth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainClearActivity.this, ApplyActivity.class);
				startActivity(intent);
			}
		});
		Button bt_survey = (Button) findViewById(R.id.bt_survey);
		bt_survey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(MainClearActivity.this, CodeCorrectionActivity.class);
				startActivity(intent);
			}
		});
	}

	private void initData() {
		userName = getIntent().getStringExtra("userName");
	}

	/** 连接按钮，按选择加载 钮 */
	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
			case R.id.bt_connect:// 连接
				if (isFirst) {
					// 开启子线程连接
					new Thread() {
						@Override
						public void run() {
							try {
								SerialModel serialModel = new SerialModel(MainClearActivity.this);
								ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
								// An already open port only has its settings switched to the
								// selected type; otherwise a port is searched for, and that search
								// is given the handler.
								if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
									serialModel.change(type);
								} else {
									serialModel.findSerialPort(type, true, handler);
								}
								// Waits one second before marking the link usable. Any exception
								// skips isSecond=true and the message text becomes the exception
								// string.
								Thread.sleep(1000);
								isSecond = true;
								handler.sendMessage(handler.obtainMessage(90, getString(R.string.mpu_ok)));
							} catch (Exception e) {
								handler.sendMessage(handler.obtainMessage(90, e.toString()));
							}
						}
					}.start();
				} else {
					handler.sendMessage(handler.obtainMessage(90, Messages.getString("MainClearActivity.17")));
				}
				break;
			case R.id.bt_clear:// 清除
				tv_show.setText("");
				ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
				// Clearing needs a live port and a connect that finished since the last type
				// selection; if either is missing, only a toast is shown.
				if (mISerialPort != null && mISerialPort.getConnectionStatus() && isSecond) {
					clear();
				} else {
					handler.sendMessage(handler.obtainMessage(90, Messages.getString("MainClearActivity.19")));
				}
				break;

			default:
				break;
			}
		} catch (Exception e) {
			handler.sendMessage(handler.obtainMessage(90, e.toString()));
		}

	}

	/**
	 * 为了 清除异常，开启子线程
	 */
	private void clear() {
		// Device reads, sleeps and database writes run on a worker thread. Any failure becomes a
		// what=80 message, which shows an alert dialog instead of a toast.
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					if (9 == type) {
						EntModel.getNumEnt();
						Thread.sleep(100);
						// Decides whether E800 is treated as authorised. On a new version with
						// delivery set, it follows EntModel.getAuth()==1; on a new version without
						// delivery it is true; on an old version it is false.
						if (YTMPUCheck.isNewVer()) {
							if (YTMPUCheck.isDelivery()) {
								isAuthENT = 1 == EntModel.getAuth();
							} else {
								isAuthENT = true;
							}
						} else {
							isAuthENT = false;
						}
						// Stores the current fault counts before erasing them. save() reads
						// isAuthENT to choose between E800 and D100, so it must come after the
						// decision above.
						save();
						// D100 is always cleared, and E800 ends up cleared whenever isNewVer() is
						// true, because isAuthENT can only be true on a new version.
						if (isAuthENT) {
							YTMPUCheck.clearD100();// 清除D100
							YTMPUCheck.clearE800();// 清除E800
						} else {
							YTMPUCheck.clearD100();// 清除D100
							if (YTMPUCheck.isNewVer()) {
								YTMPUCheck.clearE800();// 清除E800
							}
						}
					} else if (15 == type) {
						// For type 15 nothing is saved locally: after initialising, the
						// manufacturing number is read and stored on the application object, then
						// the faults are cleared.
						Y15RW.initContent(false);
						Thread.sleep(100);
						String mfg = Y15Model.getNumY15();
						MyApplication.getInstance().setMfgBase(mfg);
						Thread.sleep(100);
						Y15FaultModel.clearFault();
					}

					Thread.sleep(1000);
					handler.sendMessage(handler.obtainMessage(90, Messages.getString("MainClearActivity.22")));
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(80, e.toString()));
				}
			}
		}.start();
	}

	/**
	 * Bound to the main looper so the worker threads can safely show UI. what=80 shows an alert
	 * dialog and what=90 shows a toast; messages that arrive while the activity is finishing are
	 * dropped.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isFinishing()) {
				return;
			}
			try {
				String info = LogModel.getMsg(msg);

				switch (msg.what) {
				case 80: // 清除异常
					AlertDialog.Builder dialog = new AlertDialog.Builder(MainClearActivity.this);
					dialog.setTitle(Messages.getString("MainClearActivity.4"));
					dialog.setMessage(info);
					dialog.setPositiveButton(Messages.getString("MainClearActivity.5"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					if (!isFinishing()) {
						dialog.show();
					}
					break;
				case 90:
					Toast.makeText(MainClearActivity.this, info, Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (Exception e) {
				LogModel.printEx("YT**MainClearActivity", e);
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so the activity closes only after the user confirms; the negative
		// button does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CustomDialog.showAlertDialog(mContext, getString(R.string.confirm_exit), getString(R.string.confirm), getString(R.string.cancel),
					new CustomDialog.CustomClickListener() {
						@Override
						public void clickPositive() {
							finish();
						}

						@Override
						public void clickNegative() {
						}
					});

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 功能: 保存
	 **/
	private void save() throws Exception {
		String addr = "D100";
		/* 授权ENT时读取E800中的TCD */
		if (isAuthENT) {
			addr = "E800";
		}
		String dealtime = MyTime.TimeSys(1) + " " + MyTime.TimeSys(2);
		String mark;
		// With no stored group, mark is 99 when delivery is set and 10 otherwise; with a group,
		// YTModel.getMark decides.
		if ("".equals(olmGroup)) {
			if (YTMPUCheck.isDelivery()) {
				mark = "99";
			} else {
				mark = "10";
			}

		} else {
			mark = YTModel.getMark(olmGroup, "");
		}
		String mfg_no = EntModel.getNumEnt();
		// Each two characters of this reading is one counter. The loop maps pair i to fault code
		// i+10 and stops one pair early. Example: with 180 characters it covers i=0..88 (codes
		// 10..98, characters 0..177). The final pair, characters 178..180, is stored separately as
		// code 99. A shorter reading makes substring throw, which ends in clear()'s what=80 alert.
		// Pairs equal to "00" are skipped in the loop, but not for code 99.
		String Tcd_code = EntRW.read(addr, 90, 150);
		ArrayList<HashMap<String, String>> listItem2 = new ArrayList<>();
		// Row 0 is a header for display; the insert loop starts at index 1 so that it is never
		// written.
		HashMap<String, String> map1 = new HashMap<String, String>();// 表头，不写入数据库
		map1.put("item1", "TCD");
		map1.put("item2", Messages.getString("MainClearActivity.37"));
		listItem2.add(map1);
		for (int i = 0; i < (Tcd_code.length() / 2 - 1); i++) {
			String tcdc = Tcd_code.substring(i * 2, i * 2 + 2);
			if (!(tcdc.equals("00"))) {
				map1 = new HashMap<>();
				map1.put("item1", "" + (i + 10));// 取得 故障码
				map1.put("item2", tcdc);// 取得 故障发生次数
				listItem2.add(map1);
			}
		}

		// 再加上最终故障

		HashMap<String, String> map11 = new HashMap<>();// 储存最终数据
		map11.put("item1", "99");
		map11.put("item2", Tcd_code.substring(178, 180));// 取得 故障发生次数
		listItem2.add(map11);

		Tcd_code = EntRW.read(addr, 1, 50);

		try {
			SQLiteDatabase Class_sql = MTDBHelper.getDBHelper(this).openLink();
			String search = "";
			// A row whose mfg_no, tcd and err_times all match an existing record is skipped, so
			// saving the same unchanged counts again adds no duplicates. The cursor is still
			// closed on continue because it sits inside the finally.
			for (int i = 1; i < listItem2.size(); i++) {
				HashMap<String, String> map = listItem2.get(i);
				String tcd = map.get("item1");
				String err_times = map.get("item2");
				Cursor record = null;
				try {
					search = "select * from tcd where mfg_no = ? and tcd =? and err_times =?";
					record = Class_sql.rawQuery(search, new String[] { mfg_no, tcd, err_times });
					if (record != null && record.getCount() > 0) {
						continue;
					}
				} finally {
					if (record != null) {
						record.close();
					}
				}
				ContentValues cv = new ContentValues();// 实例化一个ContentValues用来装载待插入的数据
				cv.put("tcd", String.valueOf(map.get("item1")));
				cv.put("err_times", String.valueOf(map.get("item2")));
				cv.put("empl", userName);// 员工
				cv.put("mfg_no", mfg_no);// mfg_no
				cv.put("recdtime", dealtime);
				cv.put("MARK", mark);
				cv.put("seq", "");
				cv.put("TYPE2", "N");
				Class_sql.insert("tcd", null, cv);// 执行插入操作
			}
		} finally {
			// The connection is closed even when a query or insert throws; the exception still
			// reaches clear().
			MTDBHelper.getDBHelper(this).closeLink();

		}
	}
}
