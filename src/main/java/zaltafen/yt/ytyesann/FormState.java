/*
 * Live status screen for the unit. Every 0.8 s a Timer thread reads two register blocks through
 * YTESRW.ReadMPU and posts message 0. The UI-thread handler decodes fixed hex character ranges of
 * each reply into type, run mode, state, TCD, run count and time, warning lamps and the clock.
 * Three buttons send a command word to address "2000" after confirmation. The ifrun flag pauses
 * polling while paused, destroyed, after errors and while a dialog is open. Errors arrive as
 * message 9 and end in a dialog that closes the screen.
 */
package zaltafen.yt.ytyesann;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.YTModel;

public class FormState extends Activity {
	private TextView tvtime, tvtype, tvrunmode, tvesstate, runt, runc, esmfc;
	/**
	 * Five lamps, one for each of the low five bits of the warning byte.
	 */
	private TextView warn1, warn2, warn3, warn4, warn5;
	private Button btback;
	private Button stopself, runself,oileadd;
	/**
	 * Background thread that runs tsk and is cancelled in onDestroy.
	 */
	private Timer timer = new Timer();

	private boolean ifrun = true;
	// 警告框的图片
	private Drawable warn_off, warn_on;
	// 控制命令
	String BData1 = "", BData2 = "";
	/**
	 * Command word picked by the last pressed button and read later by the confirm callback.
	 */
	String cmdstr = "";
	int pcbmode = 0;

	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.es_state);
			// 注册控件
			tvtime = (TextView) findViewById(R.id.esstatetime);
			tvtype = (TextView) findViewById(R.id.esstatetpcode);
			tvrunmode = (TextView) findViewById(R.id.esstaterunmode);
			tvesstate = (TextView) findViewById(R.id.esstatest);
			runt = (TextView) findViewById(R.id.esstateruntime);
			runc = (TextView) findViewById(R.id.esstateruncount);
			esmfc = (TextView) findViewById(R.id.esstatetcdn);
			warn1 = (TextView) findViewById(R.id.esstatewarn1);
			warn2 = (TextView) findViewById(R.id.esstatewarn2);
			warn3 = (TextView) findViewById(R.id.esstatewarn3);
			warn4 = (TextView) findViewById(R.id.esstatewarn4);
			warn5 = (TextView) findViewById(R.id.esstatewarn5);

			btback = (Button) findViewById(R.id.esmainbackbt);
			btback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FormState.this.finish();
				}

			});
			// 注册自学习命令
			stopself = (Button) findViewById(R.id.esmainstd);
			stopself.setOnClickListener(new BT_CLICK());
			runself = (Button) findViewById(R.id.esmainmtd);
			runself.setOnClickListener(new BT_CLICK());
			oileadd = (Button) findViewById(R.id.esmainhoil);
			oileadd.setOnClickListener(new BT_CLICK());

			// Loads both lamp images once and sets their bounds, which setCompoundDrawables needs
			// in order to draw them at a visible size.
			getDrawable();

			// 定时器 0.8秒刷新
			timer.schedule(tsk, 100, 800);
			// 加入到进程组
			MyApplication.getInstance().addActivity(this);
		} catch (Exception err) {
			AlertDialog al = new AlertDialog.Builder(this).setMessage(
					err.toString()).create();
			al.show();
		}

	}

	TimerTask tsk = new TimerTask() {
		public void run() {
			try {
				if (ifrun) {
					// 读取梯内状态
					BData1 = YTESRW.ReadMPU("2100", 9, 170, 0);
					// This second block, 7 words from "2001", is the one FunTimeFresh decodes into
					// the clock text.
					BData2 = YTESRW.ReadMPU("2001", 7, 120, 0);
					// Logs both raw replies at error level on every poll.
					Log.e("state",BData1+BData2);
					Message msg = handler.obtainMessage(0, "flush");
					handler.sendMessage(msg);

				}
			} catch (Exception err) {
				ifrun = false;
				Message msg = handler.obtainMessage(9, err.toString());
				handler.sendMessage(msg);
			}

		}// end run
	};// end timer

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (FormState.this.isFinishing()) { // 当前Activity 正在关闭
				super.handleMessage(msg);
				return;
			}
			try {
				switch (msg.what) {
				case 0:
					// A block whose reply is empty is skipped, so its views keep their previous
					// text.
					if (BData1.length() != 0) {
						FunStateFresh(BData1);
					}
					if (BData2.length() != 0) {
						FunTimeFresh(BData2);
					}
					break;
				// Shows the message text as a short toast and does not stop polling.
				case 90:
					// 显示消息
					Toast.makeText(FormState.this, "" + YTModel.getMsg(msg), Toast.LENGTH_SHORT)
					.show();
					break;
				default:
					String ee = (String) msg.obj;
					throw new Exception(ee);
				}
			} catch (Exception err) {
				ifrun = false;
				new AlertDialog.Builder(FormState.this)
						.setTitle("信息提示")
						.setMessage(err.getMessage())
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										FormState.this.finish();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										FormState.this.finish();
									}
								}).show();
			}

		}
	};

	// 刷新扶梯时间
	private void FunTimeFresh(String BData1) {
		// Each field is one hex byte, taken every fourth character and printed in decimal without
		// padding. For example, "1E" at characters 28–29 gives minute 30, and 5 seconds shows as
		// "5". The year is "20" followed by the decimal value of characters 8–9.
		String showline = "扶梯时间:20"
				+ Integer.valueOf(BData1.substring(8, 10), 16) + "-"
				+ Integer.valueOf(BData1.substring(12, 14), 16) + "-"
				+ Integer.valueOf(BData1.substring(16, 18), 16) + " "
				+ Integer.valueOf(BData1.substring(24, 26), 16) + ":"
				+ Integer.valueOf(BData1.substring(28, 30), 16) + ":"
				+ Integer.valueOf(BData1.substring(32, 34), 16);
		tvtime.setText(showline);

	}

	// 刷新数据
	private void FunStateFresh(String BData1) {
		// 放数据
		tvtype.setText(YTESINFO.GetType(Integer.valueOf(BData1.substring(16, 18), 16).intValue()));
		// Characters 8–9 give the run mode, 12–13 the state and 16–17 the type. Each is a hex byte
		// that YTESINFO maps to text.
		tvrunmode.setText(YTESINFO.GetRunMode(Integer.valueOf(BData1.substring(8, 10), 16).intValue()));
		tvesstate.setText(YTESINFO.GetStates(Integer.valueOf(BData1.substring(12, 14), 16).intValue()));
		// TCD
		esmfc.setText(BData1.substring(24, 26));

		// Run count and run time are 8 hex characters each (32 bits). Parsing them as Long keeps
		// values above 0x7FFFFFFF positive; for example, "000003E8" shows 1000.
		runc.setText(String.valueOf(Long.valueOf(BData1.substring(26, 34), 16)));
		runt.setText(String.valueOf(Long.valueOf(BData1.substring(34, 42), 16)));
		// The byte at characters 20–21 holds the warning bits.
		FunWarnShow(Integer.valueOf(BData1.substring(20, 22), 16));
	}

	// 刷新警告图片
	private void FunWarnShow(int warnno) {
		// Bit 0 drives warn1 through bit 4 for warn5, and higher bits are ignored. For example,
		// 0x15 lights warn1, warn3 and warn5 and turns warn2 and warn4 off.
		int warnnow=warnno;
		// 警告图片
		if ((warnnow & 1) == 1) {
			warn1.setCompoundDrawables(warn_on, null, null, null);
		} else {
			warn1.setCompoundDrawables(warn_off, null, null, null);
		}
		if ((warnnow & 2) != 0) {
			warn2.setCompoundDrawables(warn_on, null, null, null);
		} else {
			warn2.setCompoundDrawables(warn_off, null, null, null);
		}
		if ((warnnow & 4) != 0) {
			warn3.setCompoundDrawables(warn_on, null, null, null);
		} else {
			warn3.setCompoundDrawables(warn_off, null, null, null);
		}
		if ((warnnow & 8) != 0) {
			warn4.setCompoundDrawables(warn_on, null, null, null);
		} else {
			warn4.setCompoundDrawables(warn_off, null, null, null);
		}
		if ((warnnow & 0x10) != 0) {
			warn5.setCompoundDrawables(warn_on, null, null, null);
		} else {
			warn5.setCompoundDrawables(warn_off, null, null, null);
		}

	}

	private void getDrawable() {
		Resources res = getResources();
		warn_off = res.getDrawable(R.drawable.warnof);
		warn_on = res.getDrawable(R.drawable.warnon);

		warn_off.setBounds(0, 0, warn_off.getMinimumWidth(),
				warn_off.getMinimumHeight());
		warn_on.setBounds(0, 0, warn_on.getMinimumWidth(),
				warn_on.getMinimumHeight());
	}

	public void onResume() {
		super.onResume();
		ifrun = true;
	}

	public void onPause() {
		super.onPause();
		ifrun = false;
	}

	protected void onDestroy() { // 覆盖系统函数
		super.onDestroy();
		ifrun = false; // 停止定时读取
		// ifrun is cleared before the cancel, so any run still in progress skips the read.
		timer.cancel();
	}

	// BT按钮类
	class BT_CLICK implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String mes = "";

			// Each of the three buttons sets its command word and prompt. cmdstr stays in the
			// field for the confirm callback.
			if (v == stopself) {
				cmdstr = "0007";
				pcbmode = 1;
				mes = "您确认要进行静止自学习吗？";
			}
			if (v == runself) {
				cmdstr = "0006";
				pcbmode = 1;
				mes = "您确认要进行旋转自学习吗？";
			}
			if (v == oileadd) {
				cmdstr = "0008";
				pcbmode = 1;
				mes = "您确认要进行手动加油吗？";
			}
			// Polling stops while the dialog is open. The dismiss listener resumes it however the
			// dialog closes: confirm, cancel or back.
			ifrun = false;
			AlertDialog al = new AlertDialog.Builder(FormState.this).setTitle(
					"信息提示").setMessage(mes).setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The write runs inside the click callback on the UI thread. A failure
							// goes to the handler as message 9 and ends in the closing dialog.
							try {
								// 发送自学习命令
								YTESRW.WriteMPU("2000", cmdstr, 60);

							} catch (Exception e) {
								Message msg = handler.obtainMessage(9,
										e.toString());
								handler.sendMessage(msg);
							}
						}
					}).setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();

			al.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					ifrun = true;
				}
			});
			al.show();

		}

	}

}
