/*
 * Decodes one stored drive record, passed in the Intent as a hex string, and shows it on screen as
 * text fields and grids. initViews finds the widgets, sets the title and back button, then reads
 * the "mfg", "data" and "version" extras. When data is present, showInfo, showLed and showComm
 * each slice fixed character ranges from that same string. Each section has its own try blocks, so
 * a short or malformed record only stops the section that fails, and the exception text appears as
 * a long toast through the main-looper handler's message 90.
 */
package zaltafen.yt.ytpmdr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.ytpmdr.adapter.DrInfo13Adapter;
import zaltafen.yt.ytpmdr.adapter.DrInfo23Adapter;
import zaltafen.yt.ytpmdr.adapter.DrIoAdapter;
import zaltafen.yt.ytpmdr.entity.DrInfoEntity;
import zaltafen.yt.ytpmdr.entity.DrLightEntity;
import zaltafen.yt.ytpmdr.model.DRInfo;
import zaltafen.yt.ytpmdr.model.DrModel;

public class DrRecordItemActivity extends LocalDrActivity {

	private static final String TAG = "YT**DrRecordItemActivity";

	private UserGridView gv_info, gv_led, gv_comm, gv_info2;
	private TextView tv_name1, tv_info1, tv_name2, tv_info2;

	@Override
	protected int getContentViewId() {

		return R.layout.activity_dr_record1;
	}

	@Override
	protected void initViews() {

		// The order of the three calls matters because initData writes into widgets that initView
		// looks up. If initView were skipped, each show method would hit a NullPointerException
		// inside its own try block and only toast it.
		super.initViews();

		try {

			initView();
			initTitle();
			initData();

		} catch (Exception e) {

			LogModel.printEx(TAG, e);

			// Setup errors are logged and also shown to the user. The message is queued, so the
			// toast appears only after initViews returns.
			handler.sendMessage(handler.obtainMessage(
					90, e.toString()));
		}
	}

	/**
	 * Bound to the main looper so any sender can drive the UI. Code 61 shows the wait dialog, 62
	 * hides it and 90 toasts the text that LogModel.getMsg pulls from the message; other codes are
	 * ignored. The instance is also handed to setTitle in initData.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {

			case 61: // show progress

				showProgressDialog(getString(R.string.please_wait));

				break;

			case 62: // hide progress

				hideProgressDialog();

				break;

			case 90: // long toast

				ToastUtils.showLong(mContext, LogModel.getMsg(msg));

				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes the activity at once and returns true, so the superclass key handling never
		// runs for it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void initTitle() {

		initTitle(getString(R.string.dr_fault_history));

		// The title bar's back control behaves the same as the hardware back key.
		initBack(new TCallback() {

			@Override
			public void click(View v) {

				finish();
			}
		});
	}

	private void initView() {

		gv_info = (UserGridView) findViewById(R.id.gv_info);
		gv_led = (UserGridView) findViewById(R.id.gv_led);
		gv_comm = (UserGridView) findViewById(R.id.gv_comm);
		gv_info2 = (UserGridView) findViewById(R.id.gv_info2);

		tv_name1 = (TextView) findViewById(R.id.tv_name1);
		tv_info1 = (TextView) findViewById(R.id.tv_info1);
		tv_name2 = (TextView) findViewById(R.id.tv_name2);
		tv_info2 = (TextView) findViewById(R.id.tv_info2);
	}

	private void initData() {

		try {

			Intent intent = getIntent();

			String mfg = intent.getStringExtra("mfg");
			String data = intent.getStringExtra("data");
			// version defaults to 0 when the extra is missing, and it is used only to choose the
			// direction text in showInfo.
			int version = intent.getIntExtra("version", 0);

			LogModel.i(TAG, "mfg," + mfg);

			// The title is set even when no data extra was sent.
			setTitle(mfg, handler);

			// With null data every grid stays empty. Non-null data still needs at least 56
			// characters, because showInfo reads up to index 56 and a shorter string throws inside
			// its try blocks.
			if (data != null) {

				showInfo(data, version);
				showLed(data);
				showComm(data);
			}

		} catch (Exception e) {

			LogModel.printEx(TAG, e);
		}
	}

	private void showInfo(String rData, int version) {

		try {

			LogModel.i(TAG, "info");

			List<DrInfoEntity> drList = new ArrayList<>();

			// Characters 44–56 hold twelve digits in yyMMddHHmmss order.
			String time = rData.substring(44, 56);

			tv_name1.setText(getString(R.string.time1));

			// A leading run of six zeros marks a record with no time, shown as "--".
			if (time.startsWith("000000")) {

				tv_info1.setText("--");
				
			} else {

				Date date = null;
				SimpleDateFormat sdf2 = null;

				try {

					// SimpleDateFormat is lenient by default, so an out-of-range field rolls over
					// into the next one instead of failing the parse.
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMddHHmmss");
					date = sdf1.parse(time);

					sdf2 = new SimpleDateFormat("yy-MM-dd HH:mm:ss");

				} catch (ParseException e) {

					LogModel.printEx(TAG, e);
				}

				// date is non-null only if the parse succeeded, and then sdf2 was also created.
				// Otherwise the raw twelve digits are shown.
				if (date != null) {

					tv_info1.setText(sdf2.format(date));

				} else {

					tv_info1.setText(time);
				}
			}

			// 故障码 / 警告码
			String err_code = rData.substring(2, 4);
			// err_code is characters 2–4 of the first word, while warnValue is the whole
			// four-character word read as hex.
			int warnValue = Integer.parseInt(rData.substring(0, 4), 16);

			// The comparison is lexicographic, so "E5" or "F1" counts as a fault code, while "3A"
			// counts as a warning because '3' sorts before 'E'.
			if (err_code.compareToIgnoreCase("E0") >= 0) {

				tv_name2.setText("故障码");
				tv_info2.setText(err_code + " " + DRInfo.getDrInfo(mContext, err_code));

			} else {

				tv_name2.setText("警告码");

				List<String> list1 = NumberUtils.getListA(warnValue);

				// When getListA yields more than one code, each code and its description go on a
				// separate line. Otherwise DrModel.getWarnCode picks the single code to show.
				if (list1.size() > 1) {

					StringBuilder sb = new StringBuilder();

					for (int i = 0; i < list1.size(); i++) {

						String warn = list1.get(i);

						sb.append(warn);
						sb.append(" ");
						sb.append(DRInfo.getDrInfo(mContext, warn));

						if (i < list1.size() - 1) {

							sb.append("\n");
						}
					}

					tv_info2.setText(sb.toString());

				} else {

					String warnCode = DrModel.getWarnCode(warnValue);

					tv_info2.setText(warnCode + " " + DRInfo.getDrInfo(mContext, warnCode));
				}
			}

			String statusStr = rData.substring(4, 8);

			// 运行模式
			DrInfoEntity entity = new DrInfoEntity();

			entity.setName("运行模式");
			// The status word is characters 4–8. Its last hex digit selects the mode and its third
			// digit the state; for example, "0A31" gives mode 1 and state 3.
			entity.setInfo(DrModel.getMode(Integer.parseInt(statusStr.substring(3, 4), 16)));

			drList.add(entity);

			// 运行状态
			entity = new DrInfoEntity();

			entity.setName("运行状态");
			entity.setInfo(DrModel.getState(Integer.parseInt(statusStr.substring(2, 3), 16)));

			drList.add(entity);

			DrInfo13Adapter adapter = new DrInfo13Adapter(mContext,
					drList);

			gv_info.setAdapter(adapter);

		} catch (Exception e) {

			LogModel.printEx(TAG, e);
			
			handler.sendMessage(handler.obtainMessage(
					90, e.toString()));
		}
		
		// This is a separate try block, so the second grid is still built when the first one
		// fails.
		try {

			LogModel.i(TAG, "info");
			
			List<DrInfoEntity> list = new ArrayList<>();

			String io_status = rData.substring(8, 12);
			// Characters 9–10 of the binary text of the IO word (characters 8–12), together with
			// version, decide the direction shown.
			String temp_d = NumberUtils.hexWord2Binary(io_status).substring(9, 11);

			// 方向
			DrInfoEntity entity = new DrInfoEntity();

			entity.setName("方向");
			entity.setInfo(DrModel.getDirection(version, temp_d));

			list.add(entity);

			String spd_dst = rData.substring(16, 20);
			
			entity = new DrInfoEntity();
			
			// Characters 16–20 pack two fields. The tail of their binary text from index 11 is the
			// curve position shown after "T", and binary characters 3–9 give the stage read below.
			String temp_dst = NumberUtils.hexWord2Binary(spd_dst).substring(11);

			LogModel.i(TAG, "T,"+spd_dst+","+temp_dst);

			entity.setName("曲线位置");
			entity.setInfo("T" + Integer.parseInt(temp_dst, 2));

			list.add(entity);

			// 门位置
			String dr_pos = rData.substring(12, 16);

			DrInfoEntity entity1 = new DrInfoEntity();

			entity1.setName("门位置");
			// getSign is used here and getDecimalSign for Iq, since these values can be negative.
			// The other analog values use getDecimal with field-specific numeric arguments.
			entity1.setInfo(NumberUtils.getSign(dr_pos)+" mm");

			list.add(entity1);

			// 母线电压
			String dc_bus = rData.substring(36, 40);

			entity1 = new DrInfoEntity();

			entity1.setName("母线电压");
			entity1.setInfo(NumberUtils.getDecimal(dc_bus, 1, 1) + " V");

			list.add(entity1);

			// 速度指令
			String spd_ref = rData.substring(20, 24);

			entity1 = new DrInfoEntity();

			entity1.setName("速度指令");
			entity1.setInfo(NumberUtils.getDecimal(spd_ref, 3, 3) + " m/s");

			list.add(entity1);

			// 速度反馈
			String spd_fdb = rData.substring(24, 28);

			DrInfoEntity entity2 = new DrInfoEntity();

			entity2.setName("速度反馈");
			entity2.setInfo(NumberUtils.getDecimal(spd_fdb, 3, 3) + " m/s");

			list.add(entity2);

			// Iq指令
			String tor_ref = rData.substring(40, 44);

			entity2 = new DrInfoEntity();

			entity2.setName("Iq指令");
			entity2.setInfo(NumberUtils.getDecimalSign(tor_ref, 2, 2) + " A");

			list.add(entity2);

			// 电压指令
			String vol_ref = rData.substring(32, 36);

			entity2 = new DrInfoEntity();

			entity2.setName("电压指令");
			entity2.setInfo(NumberUtils.getDecimal(vol_ref, 1, 1) + " V");

			list.add(entity2);

			// This re-reads the status word already sliced in the first block, because that local
			// belongs to the other try scope.
			String statusStr = rData.substring(4, 8);
			int statusValue = Integer.parseInt(statusStr, 16);

			// 手机通讯
			entity2 = new DrInfoEntity();

			entity2.setName("手机通讯");

			// Bit 9 of the status word drives the phone link flag and bit 8 the MPU link flag,
			// using isBitV1's bit numbering.
			if (NumberUtils.isBitV1(statusValue, 9)) {

				entity2.setInfo("连接");

			} else {

				entity2.setInfo("未连接");
			}

			list.add(entity2);

			// mpu通讯
			entity2 = new DrInfoEntity();

			entity2.setName("MPU通讯");

			if (NumberUtils.isBitV1(statusValue, 8)) {

				entity2.setInfo("连接");

			} else {

				entity2.setInfo("未连接");
			}

			list.add(entity2);

			String stageWord = rData.substring(16, 20);
			// If binary characters 3–9 are "0000101", the stage shown is 5.
			int f = Integer.parseInt(NumberUtils.hexWord2Binary(stageWord).substring(3, 10), 2);

			// 当前阶
			DrInfoEntity entity3 = new DrInfoEntity();

			entity3.setName("当前阶");
			entity3.setInfo(String.valueOf(f));

			list.add(entity3);

			DrInfo23Adapter adapter = new DrInfo23Adapter(mContext, list);

			gv_info2.setAdapter(adapter);

		} catch (Exception e) {

			LogModel.printEx(TAG, e);
			
			handler.sendMessage(handler.obtainMessage(90, e.toString()));
		}
	}

	/**
	 * Each lamp takes one bit of the IO word (characters 8–12): bits 0–4 and 8–15 give thirteen
	 * lamps in list order. Bit 7 of the same word is shown by showComm instead.
	 */
	private void showLed(String rData) {

		try {

			List<DrLightEntity> list = new ArrayList<>();

			String io_status = rData.substring(8, 12);

			int ioBits = Integer.parseInt(io_status, 16);

			// DIP1
			DrLightEntity entity = new DrLightEntity();

			entity.setName("DIP1");

			if (NumberUtils.isBitV1(ioBits, 0)) {
				// IvResource is 1 when the bit is set and 0 otherwise; DrIoAdapter receives these
				// values.
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// DIP2
			entity = new DrLightEntity();

			entity.setName("DIP2");

			if (NumberUtils.isBitV1(ioBits, 1)) {
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// DIP3
			entity = new DrLightEntity();

			entity.setName("DIP3");

			if (NumberUtils.isBitV1(ioBits, 2)) {
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// DIP4
			entity = new DrLightEntity();

			entity.setName("DIP4");

			if (NumberUtils.isBitV1(ioBits, 3)) {
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// PWM
			entity = new DrLightEntity();

			entity.setName("PWM");

			if (NumberUtils.isBitV1(ioBits, 4)) {
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// OP
			entity = new DrLightEntity();

			entity.setName("OP");

			if (NumberUtils.isBitV1(ioBits, 8)) {
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// CL
			DrLightEntity entity1 = new DrLightEntity();

			entity1.setName("CL");

			if (NumberUtils.isBitV1(ioBits, 9)) {
				entity1.setIvResource(1);

			} else {

				entity1.setIvResource(0);
			}

			list.add(entity1);

			// RSW
			entity1 = new DrLightEntity();

			entity1.setName("RSW");

			if (NumberUtils.isBitV1(ioBits, 10)) {
				entity1.setIvResource(1);

			} else {

				entity1.setIvResource(0);
			}

			list.add(entity1);

			// MODE
			entity1 = new DrLightEntity();

			entity1.setName("MODE");

			if (NumberUtils.isBitV1(ioBits, 11)) {
				entity1.setIvResource(1);

			} else {

				entity1.setIvResource(0);
			}

			list.add(entity1);

			// OLS
			entity1 = new DrLightEntity();

			entity1.setName("OLS");

			if (NumberUtils.isBitV1(ioBits, 12)) {
				entity1.setIvResource(1);

			} else {

				entity1.setIvResource(0);
			}

			list.add(entity1);

			// CLS
			entity1 = new DrLightEntity();

			entity1.setName("CLS");

			if (NumberUtils.isBitV1(ioBits, 13)) {
				entity1.setIvResource(1);

			} else {

				entity1.setIvResource(0);
			}

			list.add(entity1);

			// DMS
			entity1 = new DrLightEntity();

			entity1.setName("DMS");

			if (NumberUtils.isBitV1(ioBits, 14)) {
				entity1.setIvResource(1);

			} else {

				entity1.setIvResource(0);
			}

			list.add(entity1);

			// ORS
			entity1 = new DrLightEntity();

			entity1.setName("ORS");

			if (NumberUtils.isBitV1(ioBits, 15)) {
				entity1.setIvResource(1);

			} else {

				entity1.setIvResource(0);
			}

			list.add(entity1);
			
			
			// 属性
			Bundle bundle = new Bundle();
			
			bundle.putInt("iv", 50);  // ImageView size
			bundle.putInt("tv", 12);  // TextView size

			DrIoAdapter adapter = new DrIoAdapter(mContext, list, bundle);

			gv_led.setAdapter(adapter);

		} catch (Exception e) {

			LogModel.printEx(TAG, e);
			
			handler.sendMessage(handler.obtainMessage(90, e.toString()));
		}
	}

	/**
	 * The signal lamps draw on three words: the IO word (characters 8–12), the status word
	 * (characters 4–8) and the word at characters 16–20. This last word also carries the curve
	 * position and stage decoded in showInfo.
	 */
	private void showComm(String rData) {

		try {
			
			List<DrLightEntity> list = new ArrayList<>();

			String io1Str = rData.substring(8, 12);
			int io1Value = Integer.parseInt(io1Str, 16);

			String io2Str = rData.substring(4, 8);
			int io2Value = Integer.parseInt(io2Str, 16);

			String io5Str = rData.substring(16, 20);
			int io5Value = Integer.parseInt(io5Str, 16);

			// 急停
			DrLightEntity entity = new DrLightEntity();

			entity.setName("急停");

			// Emergency stop uses bit 7 of the IO word, which the LED grid leaves out.
			if (NumberUtils.isBitV1(io1Value, 7)) {
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// 检修
			entity = new DrLightEntity();

			entity.setName("检修");

			// Inspection, fire, door open, door close, car-door lock and door zone use bits 10–15
			// of the status word. Bits 8 and 9 of that word are the link flags shown in showInfo.
			if (NumberUtils.isBitV1(io2Value, 10)) {
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// 门区
			entity = new DrLightEntity();

			entity.setName("门区");

			if (NumberUtils.isBitV1(io2Value, 15)) {
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// 开门
			entity = new DrLightEntity();

			entity.setName("开门");

			if (NumberUtils.isBitV1(io2Value, 12)) {
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// 关门
			entity = new DrLightEntity();

			entity.setName("关门");

			if (NumberUtils.isBitV1(io2Value, 13)) {
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// 消防
			entity = new DrLightEntity();

			entity.setName("消防");

			if (NumberUtils.isBitV1(io2Value, 11)) {
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// 轿门门锁
			entity = new DrLightEntity();

			entity.setName("轿门门锁");

			if (NumberUtils.isBitV1(io2Value, 14)) {
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// 层门门锁
			entity = new DrLightEntity();

			entity.setName("层门门锁");

			// The landing-door lock is the only lamp taken from the characters 16–20 word, at bit
			// 5.
			if (NumberUtils.isBitV1(io5Value, 5)) {
				entity.setIvResource(1);

			} else {

				entity.setIvResource(0);
			}

			list.add(entity);

			// 属性
			Bundle bundle = new Bundle();
			
			bundle.putInt("iv", 50);  // ImageView size
			bundle.putInt("tv", 12);  // TextView size

			DrIoAdapter adapter = new DrIoAdapter(mContext, list, bundle);

			gv_comm.setAdapter(adapter);
			
		} catch (Exception e) {

			LogModel.printEx(TAG, e);
			
			handler.sendMessage(handler.obtainMessage(90, e.toString()));
		}
	}
}
