/*
 * Polls three voltage readings from a fresh ETSData every second on a background Timer and shows
 * them in three TextViews. The timer task turns each reading into a volts string stored in
 * voltage5, voltage3 and voltage1, then posts message 1 so handler updates the labels. An
 * ETSException posts message 0 for a toast, and any other exception posts message 10, which stops
 * polling and opens a dialog. The stop flag is set by onStop, onDestroy, the back button and
 * message 10, is checked before each read, and is cleared by onResume, which also schedules a
 * timer when the field is null.
 */
package com.fenvoto.mpua.ets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;

public class VoltageActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_voltage1;
	private TextView tv_voltage5;
	private TextView tv_voltage3;
	private String voltage1;
	private String voltage5;
	private String voltage3;
	private ImageView iv_back;
	private Timer timer;
	private boolean stop = false;

	/**
	 * A reading is used only when it is exactly four characters; otherwise its field keeps the
	 * earlier value, null until the first good read. A return on stop leaves run() before message
	 * 1, so that cycle redraws nothing.
	 */
	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			if (!stop) {
				ETSData etsData = new ETSData();
				try {
					if (stop) {
						return;
					}
					String Price = etsData.getString("2980", stop); // 5V电压
					if ((Price != null) && (Price.length() == 4)) {
						Price = H2D(Price);
						// Hex hundredths of a volt: "01F4" gives 500, shown as "5.00 V"; "014A"
						// gives 330, and rounding half-up to two places turns the inexact double
						// 3.3 into "3.30".
						double BD = Double.valueOf(Price) / 100.0;
						BigDecimal b = new BigDecimal(BD);// BigDecimal返回精度 四舍五入
						Price = String.valueOf(b.setScale(2, BigDecimal.ROUND_HALF_UP));
						voltage5 = Price + " V";
					}
					if (stop) {
						return;
					}
					Price = etsData.getString("2982", stop); // 3V电压
					if ((Price != null) && (Price.length() == 4)) {
						Price = H2D(Price);
						double BD = Double.valueOf(Price) / 100.0;
						BigDecimal b = new BigDecimal(BD);// BigDecimal返回精度 四舍五入
						Price = String.valueOf(b.setScale(2, BigDecimal.ROUND_HALF_UP));
						voltage3 = Price + " V";
					}
					if (stop) {
						return;
					}
					Price = etsData.getString("2984", stop); // 1V电压
					if ((Price != null) && (Price.length() == 4)) {
						Price = H2D(Price);
						double BD = Double.valueOf(Price) / 100.0;
						BigDecimal b = new BigDecimal(BD);// BigDecimal返回精度 四舍五入
						Price = String.valueOf(b.setScale(2, BigDecimal.ROUND_HALF_UP));
						voltage1 = Price + " V";
					}
				} catch (ETSException e) {
					// This path leaves the timer running, so a repeating failure raises a toast
					// each second while message 1 still redraws the last stored values.
					handler.sendMessage(handler.obtainMessage(0, e.toString()));
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(10, e.toString()));
				}
				handler.sendMessage(handler.obtainMessage(1));
			}
		}
	};

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 一般错误
				Toast.makeText(VoltageActivity.this, msg.obj.toString().replaceAll("java.lang.Exception:", "").trim(), Toast.LENGTH_SHORT).show();
				break;
			case 1: // 显示电压
				tv_voltage1.setText(Messages.getString("VoltageActivity.14") + voltage1);
				tv_voltage3.setText(Messages.getString("VoltageActivity.15") + voltage3);
				tv_voltage5.setText(Messages.getString("VoltageActivity.16") + voltage5);
				break;
			case 10: // 连接错误
				// The cancelled timer stays referenced, so onResume will not build a new one
				// afterwards.
				stop = true;
				if(timer != null) {
					timer.cancel();
				}
				new AlertDialog.Builder(VoltageActivity.this).setTitle(Messages.getString("VoltageActivity.9")).setMessage(Messages.getString("VoltageActivity.10") + msg.obj.toString().replaceAll("java.lang.Exception:", "").trim()).setNegativeButton(Messages.getString("VoltageActivity.13"), new DialogInterface.OnClickListener() { // 设置取消按钮
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCollector.finishAll();
					}
				}).show();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_voltage);
	}

	@Override
	public void initViews() {
		iv_back =(ImageView) findViewById(R.id.iv_back);
		tv_voltage5 = (TextView) findViewById(R.id.tv_voltage5);
		tv_voltage3 = (TextView) findViewById(R.id.tv_voltage3);
		tv_voltage1 = (TextView) findViewById(R.id.tv_voltage1);
	}

	@Override
	public void initListeners() {
		iv_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		timer = new Timer();
		// This is the only place the shared timerTask itself is scheduled; onResume schedules
		// wrappers around it.
		timer.schedule(timerTask, 1000, 1000); // 页面更新
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// Setting stop before finish() makes a task that is already running return before its
			// next read.
			stop = true;
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() { //获取焦点的方法
		// Clears the flag and reschedules the timer cancelled in onStop with a new TimerTask.
		stop = false;
		// The wrapper is needed because Timer rejects a TimerTask that was already scheduled.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerTask.run();
				}
			}, 1000, 1000); // 页面更新
		}
		super.onResume();
	}

	@Override
	protected void onStop() { //停止到后台的方法
		stop = true;
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {//activity销毁的方法
		stop = true;
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	// 将十六进制字符串转换为十进制字符串
	private String H2D(String source) {
		// Radix-16 parse, so "0096" gives "150"; null or empty gives "0", and invalid hex throws
		// NumberFormatException inside the task's try block.
		String BD;
		if (source == null || source.equals("")) {
			BD = "0";
		} else {
			BD = String.valueOf(Integer.parseInt(source, 16));
		}
		return BD;
	}
}
