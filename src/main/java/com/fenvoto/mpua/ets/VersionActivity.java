/*
 * Reads a version string and a step value through ETSData on a background Timer and shows them on
 * a screen with a back button. initData starts the timer, whose task calls read() every two
 * seconds after a one-second delay. read() stores its results in the version and step fields, and
 * the task then posts message 1 so handler writes them into the TextViews on the thread that
 * created the handler. The shared stop flag halts polling: onStop and onDestroy set it and cancel
 * the timer, onResume clears it and builds a timer when none exists, and a connection error
 * (message 10) stops polling and opens a dialog.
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

public class VersionActivity extends BaseActivity implements View.OnClickListener {
	private ETSData etsData = new ETSData();
	private TextView tv_ver;
	private TextView tv_step;
	private String version;
	private String step;
	private View show;
	private ImageView iv_back;
	private Timer timer;
	/**
	 * Set by onStop, onDestroy and message 10, cleared by initData and onResume; read() checks it
	 * between keys, so a stop ends the cycle after the read in progress.
	 */
	private boolean stop;

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_version);
	}

	@Override
	public void initViews() {
		tv_ver = (TextView) findViewById(R.id.tv_ver);
		tv_step = (TextView) findViewById(R.id.tv_step);
		show = findViewById(R.id.show);
		iv_back = (ImageView) findViewById(R.id.iv_back);
	}

	@Override
	public void initListeners() {
		iv_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		stop = false;
		timer = new Timer();
		show.setVisibility(View.VISIBLE);
		timer.schedule(timerTask, 1000, 2000);
	}

	/**
	 * ETSException becomes message 0 (toast only), and any other exception, including parse
	 * failures in read(), becomes message 10. Message 1 is sent after either outcome, so the
	 * labels are redrawn with whatever version and step last held.
	 */
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			if (!stop) {
				try {
					read(); // 读取数据
				} catch (ETSException e) {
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
				show.setVisibility(View.GONE);
				// toString() gives "class name: message"; the replaceAll strips the prefix of a
				// plain java.lang.Exception, so "java.lang.Exception: timeout" shows as "timeout".
				Toast.makeText(VersionActivity.this, msg.obj.toString().replaceAll("java.lang.Exception:", "").trim(), Toast.LENGTH_SHORT).show();
				break;
			case 1: // 设置软件步长
				show.setVisibility(View.GONE);
				tv_ver.setText(Messages.getString("VersionActivity.7") + version);
				tv_step.setText(Messages.getString("VersionActivity.8") + step);
				break;
			case 10: // 连接错误
				show.setVisibility(View.GONE);
				// The timer is cancelled but the field keeps its reference, and onResume only
				// builds a timer when the field is null.
				stop = true;
				if(timer != null) {
					timer.cancel();
				}
				new AlertDialog.Builder(VersionActivity.this).setTitle(Messages.getString("VersionActivity.2")).setMessage(Messages.getString("VersionActivity.3") + msg.obj.toString().replaceAll("java.lang.Exception:", "").trim()).setNegativeButton(Messages.getString("VersionActivity.6"), new DialogInterface.OnClickListener() { // 设置取消按钮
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

	/**
	 * Each of the four keys returns text whose first four characters are two hex pairs, each
	 * turned into one char: "4142" gives "AB". version is assigned only after all four reads, so
	 * an early return or exception keeps the previous value. Null, text shorter than four
	 * characters or non-hex text throws, which the task reports as message 10.
	 */
	private void read() throws Exception {

		StringBuffer sb = new StringBuffer();
		if (stop) {
			return;
		}
		String H1 = etsData.getString("2440", stop);
		sb.append((char) Integer.parseInt(H1.substring(0, 2), 16));
		sb.append((char) Integer.parseInt(H1.substring(2, 4), 16));
		if (stop) {
			return;
		}
		H1 = etsData.getString("2441", stop);
		sb.append((char) Integer.parseInt(H1.substring(0, 2), 16));
		sb.append((char) Integer.parseInt(H1.substring(2, 4), 16));
		if (stop) {
			return;
		}
		H1 = etsData.getString("2442", stop);
		sb.append((char) Integer.parseInt(H1.substring(0, 2), 16));
		sb.append((char) Integer.parseInt(H1.substring(2, 4), 16));
		if (stop) {
			return;
		}
		H1 = etsData.getString("2443", stop);
		sb.append((char) Integer.parseInt(H1.substring(0, 2), 16));
		sb.append((char) Integer.parseInt(H1.substring(2, 4), 16));
		version = sb.toString();
		if (stop) {
			return;
		}
		H1 = etsData.getString("0200", stop);
		// The value is hex hundredths: "007B" gives 123, then 1.23, rounded half-up to one place
		// as "1.2m/s"; an empty result gives "0.0m/s".
		double BD = Double.valueOf(H2D(H1)) / 100.0;
		BigDecimal b = new BigDecimal(BD);// BigDecimal返回精度 四舍五入
		step = b.setScale(1, BigDecimal.ROUND_HALF_UP) + "m/s";
	}

	@Override
	protected void onResume() {
		// This clears the flag and, after onStop released the timer, polls again with a new
		// Timer and a new TimerTask.
		stop = false;
		// A TimerTask can be scheduled only once, so a fresh wrapper delegates to the shared
		// timerTask; when timer is non-null no second timer is added.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerTask.run();
				}
			}, 1000, 2000);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		stop = true;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {// activity销毁的方法
		stop = true;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	// 将十六进制字符串转换为十进制字符串
	private String H2D(String source) {
		// Parses with radix 16, so "00FA" gives "250"; null or empty gives "0", and non-hex text
		// or values beyond int range throw NumberFormatException.
		String BD;
		if (source == null || source.equals("")) {
			BD = "0";
		} else {
			BD = String.valueOf(Integer.parseInt(source, 16));
		}
		return BD;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}
}
