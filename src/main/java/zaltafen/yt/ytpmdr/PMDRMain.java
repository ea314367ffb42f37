/*
 * Runs a check screen for a drive unit. A polling Runnable wakes every 200 ms and posts numbered
 * messages to a main-looper Handler. That Handler reads status words through PMDRRW, DrModel and
 * DrRwModel, then repaints the mode, state, live data, lamp grids, warning rows and fault history.
 * The OnegoMea, TwogoMea and ThrgoMea flags choose which message is posted, CanMea pauses posting
 * and CanGoMea ends the loop. After pmdrstart starts the thread, message 1 runs EEProgramMonitor,
 * which switches polling to repeated message 0 (MeasureMonitor); StartMonitor can then switch it
 * to repeated message 2 for a full refresh. The pmdrdocheck button advances a step machine in
 * BTCheck_Event keyed by check_states, and errors from many of these paths reach a closing dialog
 * through message 3.
 */
package zaltafen.yt.ytpmdr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.model.db.DnHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.fdt.BurnSH7132Activity;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.MySettings;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytpmdr.adapter.DrInfoAdapter;
import zaltafen.yt.ytpmdr.adapter.DrLightAdapter;
import zaltafen.yt.ytpmdr.entity.DrInfoEntity;
import zaltafen.yt.ytpmdr.model.DRInfo;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrRwModel;
import zaltafen.yt.ytpmdr.model.PMDRModel;

/**
 * Handles the survey, decorate, parameter and retry buttons itself through onClick, while each
 * button bound in findView gets its own ButtonClick instance.
 */
public class PMDRMain extends Activity implements View.OnClickListener {
	/**
	 * Shows the current fault line; RefreshCurrentErr turns it red while a fault is present and
	 * black otherwise.
	 */
	private TextView tv_error;
	private TextView tv_warn;

	private Button bt_retry;
	/**
	 * Filled off the main thread by showInfo with the DrInfoEntity list from PMDRModel.
	 */
	private UserGridView gv_info;
	
	/**
	 * Both lamp grids are rebuilt by RefreshDRLED from the data string read from 2100 by
	 * DrRwModel.read1.
	 */
	private UserGridView gv_dip;
	private UserGridView gv_led;

	/**
	 * Loaded and sized once in getDrawable; getImage picks between them for the six warning rows.
	 */
	Drawable led_off;
	Drawable led_on;
	
	private Button btn_data;
	/**
	 * Text of the flashing confirmation dialog, filled by getUpData from the memo column.
	 */
	private String memo;
	private String chip_name;
	private String version_code;
	private String mot_name;
	/**
	 * Latest DrRwModel.read1 result for 2100; handler cases 0 and 2 refresh it before RefreshDRLED
	 * consumes it.
	 */
	private String data;
	
	/**
	 * Dispatch flags read by WizardMeasure in this order. OnegoMea posts message 0 on every tick,
	 * TwogoMea posts message 1 once and clears itself, and ThrgoMea posts message 2 on every tick.
	 * Starting with only TwogoMea set makes the first pass run EEProgramMonitor.
	 */
	private boolean OnegoMea = false;
	private boolean TwogoMea = true;
	private boolean ThrgoMea = false;
	/**
	 * Keeps the WizardMeasure loop alive; clearing it ends the thread within one 200 ms sleep.
	 */
	private boolean CanGoMea = true;

	/**
	 * Gate for posting: the thread posts nothing while this is false. Handler work, BTCheck_Event
	 * and dialogs clear it to pause polling and set it again to resume.
	 */
	private boolean CanMea = true;
	/**
	 * Full reply of the 2100 read; characters 6–9 become str2100 and characters 10–13 become
	 * str2101.
	 */
	private String str2100_01 = "";		// DR状态信息：HEXB10
	private String str2100 = "";		// DR模式信息：HEXB04~b05
	private String str2101 = "";		// DR状态信息：HEXB6~b00
	private boolean IsWarn = false;		// 是否存在警告
	private boolean IsErr = false;		// 是否存在故障
	/**
	 * Set when the 071E reply reads "0000" in mode 2; while it is set, MeasureMonitor skips the
	 * mode and state prompts until BTCheck_Event step 13 or 40 clears it.
	 */
	private boolean IsCut = false;		// 机芯是否断开
	private String strDRMode = "";		// 模式信息：$2100
	private String strDRState = "";		// 状态信息：2101
	private boolean IsAllowDo = false;			// 清空故障后，停止机芯
	/**
	 * Checked by WriteParas before each record; the stop dialog of pmdrstart sets it.
	 */
	private boolean IsToStopWrite = false;		// 停止写入
	private boolean IsWrite = false;	// 是否正在写入
	/**
	 * True until the first pmdrstart press; afterwards the same button opens the stop dialog
	 * instead.
	 */
	private boolean IsStart = true;
	/**
	 * Version word from DrModel.getVersion; when it equals "05F7", the fault and history readers
	 * use the counted 060B layout instead of the fixed blocks.
	 */
	private String  readVersion;		//版本号
	
	/**
	 * Step for the next pmdrdocheck press, handled by BTCheck_Event; it stays -1 until
	 * MeasureMonitor, StartMonitor, a click or the handler sets another value.
	 */
	private int check_states = -1;
	/**
	 * Set by the cancel button of the confirmation dialog so that its dismissal reopens the
	 * type-change dialog.
	 */
	boolean errString = false;
	/**
	 * Lets handler case 2 rebuild the eight history rows once; the clear button resets it so the
	 * list is read again.
	 */
	boolean IsErrListRefreshed = false;	// 故障列表是否已经刷新

	/**
	 * Reset in dispose and set when the entered password matches.
	 */
	private boolean ispwdcheckok = false;
	private boolean ispwdcheck = false;
	int TCNTNow = 0;
	String records = "";
	String DTnow = "";

	/**
	 * Polling thread started by the first pmdrstart press.
	 */
	private Thread thread;
	
	/*
	 * 检查按钮
	 */
	private Button pmdrdocheck;
	/*
	 * 开始测量按钮
	 */
	private Button pmdrstart;
	/*
	 * 清空故障按钮
	 */
	private Button pmdrerrclear;
	/*
	 * 机芯测试按钮
	 */
	private Button pmdrcijitest;
	/*
	 * 行程测试按钮
	 */
	private Button pmdrxingchengtest;
	
	/*
	 * 操作指导TextView
	 */
	private TextView doguide;
	/*
	 * 模式描述
	 */
	private TextView pmdrmode;
	/*
	 * 状态描述
	 */
	private TextView pmdrstates;
	/*
	 * 故障1
	 */
	private TextView pmdrerr1;
	/*
	 * 故障2
	 */
	private TextView pmdrerr2;
	/*
	 * 故障3
	 */
	private TextView pmdrerr3;
	/*
	 * 故障4
	 */
	private TextView pmdrerr4;
	/*
	 * 故障5
	 */
	private TextView pmdrerr5;
	/*
	 * 故障6
	 */
	private TextView pmdrerr6;
	/*
	 * 故障7
	 */
	private TextView pmdrerr7;
	/*
	 * 故障8
	 */
	private TextView pmdrerr8;
	/*
	 * 警告1
	 */
	private TextView pmdrwarn1;
	/*
	 * 警告2
	 */
	private TextView pmdrwarn2;
	/*
	 * 警告3
	 */
	private TextView pmdrwarn3;
	/*
	 * 警告4
	 */
	private TextView pmdrwarn4;
	/*
	 * 警告5
	 */
	private TextView pmdrwarn5;
	/*
	 * 警告6
	 */
	private TextView pmdrwarn6;
	/*
	 * 速度
	 */
	private TextView pmdrspeed;
	/*
	 * 方向
	 */
	private TextView pmdrdirection;
	/*
	 * 阻挡阻力
	 */
	private TextView pmdrobstruction;
	/*
	 * 位置
	 */
	private TextView pmdrposition;
	/*
	 * 工作电流
	 */
	private TextView pmdrelectric;
	/*
	 * 工作电压
	 */
	private TextView pmdrvoltage;
	/*
	 * 电源电压
	 */
	private TextView pmpowervoltage;
	/*
	 * 控制量
	 */
	private TextView pmdrcontrolvol;

	/**
	 * Set when the 0004 reply reads "0004"; it keeps pmdrcijitest hidden even when that button is
	 * enabled.
	 */
	private boolean isGone = false;

	private volatile long mLastClickTime = 0;

	/**
	 * Passed to the flashing activity; it stays empty when DrModel.getMFG fails.
	 */
	private String mfg_no="";
	/**
	 * Fault code from DrModel.getErrorInfo, which the clear button branches on for "EB" and "E2".
	 * The 05F7 branch of RefreshCurrentErr does not set it.
	 */
	private String error_code;

	/**
	 * Bound to the main looper, so every case here may touch views; the polling thread, click
	 * handlers and worker threads post to it by message number.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			try {

				// Drops messages that arrive after finish() so that no dialog is shown on a
				// closing activity.
				if (isFinishing()) {
					return;
				}
				switch (msg.what) {
				case 0: {	// PMDR检测主程序
						// Clearing CanMea while this case runs keeps the polling thread from
						// posting during the reads. It is set again at the end, but only if
						// nothing threw.
						CanMea = false;
						if (pmdrcijitest.isEnabled()) {
							pmdrcijitest.setEnabled(false);
							pmdrcijitest.setVisibility(View.GONE);
						}
						if (pmdrxingchengtest.isEnabled()) {
							pmdrxingchengtest.setEnabled(false);
							pmdrxingchengtest.setVisibility(View.GONE);
						}
						
						// A reply shorter than 14 characters makes the substrings below throw,
						// which ends polling through the catch block at the bottom.
						str2100_01 = PMDRRW.ReadSingle("2100", 2, 120);
						// If reply characters 6–13 are "0105008C", then str2100 is "0105" (mode 5)
						// and str2101 is "008C" (warning digit 8, state digit C).
						str2101 = str2100_01.substring(10, 14);
						str2100 = str2100_01.substring(6, 10);

						// 获取DR软件版本号
						readVersion = DrModel.getVersion();
						
						// 获取DIP开关、LED灯	2100->b1~b4
						data = DrRwModel.read1("2100", 16);

						// MeasureMonitor may switch the dispatch flags to ThrgoMea, so later ticks
						// post message 2 instead of 0.
						MeasureMonitor();
						RefreshDRLED();

						CanMea = true;
					}

					break;
				// Posted once at start; EEProgramMonitor either shows a closing dialog or switches
				// polling to message 0.
				case 1: {	// 烧录
						if (pmdrcijitest.isEnabled()) {
							pmdrcijitest.setEnabled(false);
							pmdrcijitest.setVisibility(View.GONE);
						}
						if (pmdrxingchengtest.isEnabled()) {
							pmdrxingchengtest.setEnabled(false);
							pmdrxingchengtest.setVisibility(View.GONE);
						}

						EEProgramMonitor();
					}
					break;
				case 2: {
						// Periodic full refresh, posted on each tick once StartMonitor has set
						// ThrgoMea.
						CanMea = false;

						// Shows the two test buttons again, except that pmdrcijitest stays hidden
						// when isGone is set.
						if (!pmdrcijitest.isEnabled()) {
							pmdrcijitest.setEnabled(true);
							if (!isGone) {
								pmdrcijitest.setVisibility(View.VISIBLE);
							}
						}
						if (!pmdrxingchengtest.isEnabled()) {
							pmdrxingchengtest.setEnabled(true);
							pmdrxingchengtest.setVisibility(View.VISIBLE);
						}

						// 获取DR状态信息
						str2100_01 = PMDRRW.ReadSingle("2100", 2, 120);
						str2101 = str2100_01.substring(10, 14);
						str2100 = str2100_01.substring(6, 10);

						// The warning and error flags must be set from the fresh str2101 before
						// the refresh steps below test them.
						PromptWarn();
						PromptError();

						data = DrRwModel.read1("2100", 16);
						
						// DIP灯：根据data初始化
						RefreshDRLED();
							
						// DR模式
						RefreshDRMode();

						// DR状态
						RefreshDRState();

						// DR数据
						RefreshDRData();
						// Reloads the info grid on a separate thread on every refresh tick.
						showInfo();
						// 当前故障信息
						if (IsErr) {
							// Re-reads the fault detail on each tick for as long as the state
							// digit reports a fault.
							RefreshCurrentErr();
						} else {
							tv_error.setText("当前故障：无");
						}

						// 当前警告信息
						if (IsWarn){
							RefreshCurrentWarn();
						} else {
							// 0x0001	速度异常
							pmdrwarn1.setCompoundDrawables(getImage("0"), null, null, null);
							// 0x0002	方向异常
							pmdrwarn2.setCompoundDrawables(getImage("0"), null, null, null);
							// 0x0003	阻力异常
							pmdrwarn3.setCompoundDrawables(getImage("0"), null, null, null);
							// 0x0004	电流异常
							pmdrwarn4.setCompoundDrawables(getImage("0"), null, null, null);
							// 0x0005	电压异常
							pmdrwarn5.setCompoundDrawables(getImage("0"), null, null, null);
							// 0x0006	滤网异常
							pmdrwarn6.setCompoundDrawables(getImage("0"), null, null, null);
							
							tv_warn.setText("当前警告：无");
						}

						// The history block is read only until RefreshErrorHistory sets
						// IsErrListRefreshed, which avoids a long read on every tick.
						if (!IsErrListRefreshed) {
							// 历史故障
							RefreshErrorHistory();
						}

						CanMea = true;

					}

					break;
				case 3:
					// Rethrows the text carried in msg.obj so that the catch block below shows it;
					// click handlers and the polling thread report errors this way.
					throw new Exception((String) msg.obj);
				case 4:
					// Runs the parameter write on the main thread. The result sets the next
					// check-button step: 51 resumes measuring and 52 closes the screen.
					boolean flag = WriteParas(MySettings.PMBASEOutput);
					if (flag == false) {
						IsWrite = false;
						doguide.setText(Messages.getString("PMDRMain.71")); //$NON-NLS-1$
						check_states = 52;
						pmdrdocheck.setText(Messages.getString("PMDRMain.72")); //$NON-NLS-1$
						pmdrdocheck.setEnabled(true);
						pmdrdocheck.setVisibility(View.VISIBLE);
					} else {
						IsWrite = false;
						doguide.setText(Messages.getString("PMDRMain.69")); //$NON-NLS-1$
						check_states = 51;
						pmdrdocheck.setText(Messages.getString("PMDRMain.70")); //$NON-NLS-1$
						pmdrdocheck.setEnabled(true);
						pmdrdocheck.setVisibility(View.VISIBLE);
					}
					// 写入结束后同样进入等待
				case 6:
					// Case 4 falls through to here. Seven sleeps of 700 ms hold the main looper
					// for about 4.9 seconds, so no other message or touch event is handled in that
					// time.
					int i = 6;
					for (; i >= 0; i--) {
						try {
							Thread.sleep(700);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					break;
				case 9:
					// Message 9 carries text that YTModel.getMsg extracts for a short toast.
					Toast.makeText(PMDRMain.this, YTModel.getMsg(msg),Toast.LENGTH_SHORT).show();
					break;
				case 21:

					// Confirming opens the flashing activity with the values loaded by getUpData;
					// any dismissal, confirmed or not, finishes this activity.
					AlertDialog dialog =  new AlertDialog.Builder(PMDRMain.this)
						.setMessage(memo+"\n确认要烧录吗？")
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
	                        public void onClick(DialogInterface dialogInterface, int i) {
								Intent intent = new Intent(PMDRMain.this,BurnSH7132Activity.class);
								intent.putExtra("mfg", mfg_no);
								intent.putExtra("chip_name", chip_name);
								intent.putExtra("version_code", version_code);
								intent.putExtra("mot_name", mot_name);
								startActivity(intent);
	                        }
	                    }).show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
					break;
				default:
					break;
				}
			} catch (Exception err) {
				LogModel.printEx("YT**PMDRMain", err);//$NON-NLS-1$
				try {
					// Stops the polling thread and blocks further posts before showing the error
					// dialog, whose button finishes the activity.
					CanGoMea = CanMea = false;
					// Removes the prefix added when message 3 rethrows. For example, obj
					// "java.io.IOException: timeout" becomes "java.lang.Exception:
					// java.io.IOException: timeout" and is shown as "java.io.IOException:
					// timeout".
					String mess = err.toString().replaceAll("java.lang.Exception:", "").trim(); //$NON-NLS-1$
					new AlertDialog.Builder(PMDRMain.this)
							.setMessage(mess)
							.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									finish();
								}
							}).show();
				} catch (Exception e) {
					LogModel.printEx("YT**PMDRMain", e);//$NON-NLS-1$
				}
			}
		}
	};

	/**
	 * Polling loop that posts to handler every 200 ms for as long as CanGoMea holds.
	 */
	class WizardMeasure implements Runnable {
		public void run() {

			try {
				while (CanGoMea) {
					// Nothing is posted while CanMea is false, but the loop keeps sleeping and
					// rechecking.
					if (CanMea) {
						if (OnegoMea) {
							LogModel.i("YT**PMDRMain", "000");//$NON-NLS-1$ //$NON-NLS-2$
							Message msg1 = new Message();
							msg1.what = 0;
							handler.sendMessage(handler.obtainMessage(0));
						} else if (TwogoMea) {
							LogModel.i("YT**PMDRMain", "001");//$NON-NLS-1$ //$NON-NLS-2$
							// Clearing TwogoMea right after posting keeps message 1 from repeating
							// on the next tick.
							handler.sendMessage(handler.obtainMessage(1));
							TwogoMea = false;
						} else if (ThrgoMea) {
							LogModel.i("YT**PMDRMain", "002");//$NON-NLS-1$ //$NON-NLS-2$
							handler.sendMessage(handler.obtainMessage(2));
						}

					}

					// Sets the polling rate; messages can still queue up if handler work starts
					// later than the next tick.
					Thread.sleep(200);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception err) {
				// Any other failure stops polling and is reported through message 3 on the main
				// thread.
				CanGoMea = CanMea = false;
				Message msg1 = handler.obtainMessage(3, err.toString());
				handler.sendMessage(msg1);
			}
		}
	}

	// 开始测量监听类
	class ButtonClick implements View.OnClickListener {
		/**
		 * Compares the clicked view against the button fields, so those fields must be bound in
		 * findView before any click arrives.
		 */
		public void onClick(View v) {
			MyApplication.getInstance().getSerialPort();
			if (v == pmdrstart) {
				// The first press reads 0004 to decide whether pmdrcijitest may appear and then
				// starts WizardMeasure; later presses ask before closing.
				if (IsStart) {
					doguide.setText(Messages.getString("PMDRMain.16")); //$NON-NLS-1$
                    pmdrstart.setText((Messages.getString("PMDRMain.17"))); //$NON-NLS-1$
					IsStart = false;

					pmdrdocheck.setEnabled(false);
					pmdrdocheck.setVisibility(View.GONE);

					try {
						// A failed read is only printed, isGone keeps its value and polling still
						// starts.
						str_04 = PMDRRW.ReadSingle("0004", 2, 120).substring(6, 10);
						LogModel.i("YT**PMDRMain",str_04);
						if ("0004".equals(str_04)) {
							isGone= true;
							pmdrcijitest.setVisibility(View.GONE);
						} else {
							isGone = false;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// IsStart is false from here on and is only reset just before finish(), so
					// this branch starts one thread per activity.
					WizardMeasure wm = new WizardMeasure();
					thread = new Thread(wm);
					thread.start();

				} else {
					String strNotice;
					// The wording of the stop dialog differs while a parameter write is in
					// progress.
					if (!IsWrite) {
						strNotice = (Messages.getString("PMDRMain.18")); //$NON-NLS-1$
					} else {
						strNotice = (Messages.getString("PMDRMain.19")); //$NON-NLS-1$
					}

					AlertDialog dstop = new AlertDialog.Builder(PMDRMain.this)
							.setMessage(strNotice)
							.setPositiveButton((Messages.getString("PMDRMain.20")), new DialogInterface.OnClickListener() { //$NON-NLS-1$
								public void onClick(DialogInterface dialog,
										int which) {
									// Setting IsToStopWrite lets a running WriteParas loop stop
									// before its next record.
									IsStart = true;
									IsToStopWrite = true;
									finish();
								}
							}).setNegativeButton((Messages.getString("PMDRMain.21")),new DialogInterface.OnClickListener() { //$NON-NLS-1$
								public void onClick(DialogInterface dialog,int which) {
								}
							}).create();
					dstop.show();
				}
			} else if (v == pmdrdocheck) {
				try {
					// Failures from the step machine close the activity through this dialog.
					BTCheck_Event();
				} catch (Exception e) {

					AlertDialog dclose = new AlertDialog.Builder(PMDRMain.this)
							.setMessage(e.toString())
							.setNegativeButton((Messages.getString("PMDRMain.22")),new DialogInterface.OnClickListener() { //$NON-NLS-1$
								public void onClick(DialogInterface dialog,int which) {
									finish();
								}
							}).create();
					dclose.show();
				}
			} else if (v == pmdrerrclear) {
				// Polling stays paused while the clear commands and their sleeps run on the main
				// thread.
				CanMea = false;
				// 清空故障
				if ("EB".equals(error_code)) {
					// For an "EB" code no command is sent, only a 100 ms pause.
					IsErrListRefreshed = true;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					try {

						DrModel.clearE9(PMDRMain.this,handler);
						// For "E2", three commands go to 2000 with pauses of 50, 2000 and 500 ms,
						// about 2.55 s on the main thread; other codes get one command and a 50 ms
						// pause.
						if ("E2".equals(error_code)) {
							PMDRRW.WriteSingle("2000", "0006", 120);
							Thread.sleep(50);
							PMDRRW.WriteSingle("2000", "0001", 120);
							Thread.sleep(2000);
							PMDRRW.WriteSingle("2000", "0005", 120);
							Thread.sleep(500);
							
						}else {
							PMDRRW.WriteSingle("2000", "0006", 120);
							Thread.sleep(50);
						}

					} catch (Exception e) {

						// Errors go through message 3 and end in the closing dialog.
						Message msg1 = handler.obtainMessage(3, e.toString());
						handler.sendMessage(msg1);
					}
				}

				// Clearing this makes the next message-2 refresh read the history again, and
				// check_states 10 resets the check-button step.
				IsErrListRefreshed = false;
				check_states = 10;
				CanMea = true;

				if (!CanMea) {
					CanMea = true;
				}
			} else if (v == pmdrcijitest) {
				// Switches polling to message 0 and opens the type-change dialog through step 20.
				OnegoMea = true;
				TwogoMea = false;
				ThrgoMea = false;
				IsAllowDo = true;
				check_states = 20;
				try {
					BTCheck_Event();
				} catch (Exception e) {
					Message msg1 = handler.obtainMessage(3, e.toString());
					handler.sendMessage(msg1);
				}
			} else if (v == pmdrxingchengtest) {
				// Step 30 writes 0002 to 2000 and returns the check button to step 10.
				OnegoMea = true;
				TwogoMea = false;
				ThrgoMea = false;
				check_states = 30;
				try {
					BTCheck_Event();
				} catch (Exception e1) {

					Message msg1 = handler.obtainMessage(3, e1.toString());
					handler.sendMessage(msg1);
				}
			}else if (v == btn_data) {
				openData();
			}

		}

	}

	/**
	 * super.onCreate and the view set-up run before the window-flag lookup, so the views exist
	 * even if the lookup fails.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.pm_pmdrmain);
			initView();
			getDrawable();
			// The flag is read by reflection; if the field does not exist, the
			// NoSuchFieldException is ignored and the window keeps its flags.
			getWindow().addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null)); 
		}catch (NoSuchFieldException e) {
        }catch (Exception e){
			// Other set-up errors become a toast and do not close the screen.
			handler.sendMessage(handler.obtainMessage(9, e.toString()));
		}
	}
	
	/**
	 * Binds the header widgets and then calls findView for the measurement widgets; the LED and
	 * DIP grids are looked up last.
	 */
	private void initView() {
		tv_error = (TextView) findViewById(R.id.tv_error);
		tv_warn = (TextView) findViewById(R.id.tv_warn);
		
		Button bt_survey =(Button) findViewById(R.id.bt_survey);
		bt_survey.setOnClickListener(this);
		Button bt_decorate =(Button) findViewById(R.id.bt_decorate);
		bt_decorate.setOnClickListener(this);
		Button btn_para =(Button)findViewById(R.id.btn_para);
		btn_para.setOnClickListener(this);
		
		//基础信息
		gv_info = (UserGridView) findViewById(R.id.gv_info);
		bt_retry = (Button) findViewById(R.id.bt_retry);
		bt_retry.setOnClickListener(this);
		
		findView();
		gv_led = (UserGridView) findViewById(R.id.gv_led);
		gv_dip = (UserGridView) findViewById(R.id.gv_dip);
	}

	/**
	 * Covers only the four buttons registered in initView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_survey: {	// 取卸门信息
				Intent intent = new Intent(this,PMDRSurvey.class);
				startActivity(intent);
				break;
			}
			case R.id.bt_decorate: {	// 设置半自/全自
				// Pauses polling before opening the settings screen; onResume sets CanMea again on
				// return.
				CanMea=false;
				Intent intent = new Intent(this,DrDecorate.class);
				startActivity(intent);
				break;
			}
			case R.id.btn_para: {	// 输入密码进入设置参数
				dispose();
				break;
			}
			case R.id.bt_retry:
				showInfo();
				break;
		}
	}
	

	/**
	 * Runs on every return to this screen, so polling resumes and the info grid reloads.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		CanMea = true;
		showInfo();

		try {
			// When an upgrade is reported, the flashing data is loaded and message 21 asks for
			// confirmation; confirming or dismissing that dialog finishes this activity.
			if (DrModel.isDrUpgrade()) {
				try {
					// A failed MFG read is logged, and mfg_no keeps its previous value.
					mfg_no = DrModel.getMFG();
				} catch (Exception e) {
					LogModel.printEx("YT**PMDRMain", e);//$NON-NLS-1$
				}
				getUpData(PMDRMain.this);
				handler.sendMessage(handler.obtainMessage(21));
			}
		} catch (Exception e) {
			LogModel.printEx("YT**PMDRMain", e);//$NON-NLS-1$
		}
	}

	/**
	 * setCompoundDrawables draws with each drawable's own bounds, so both images get their minimum
	 * size as bounds here before the warning rows use them.
	 */
	private void getDrawable(){
		Resources res = getResources();
		led_off = res.getDrawable(R.drawable.ledoff);
		led_on = res.getDrawable(R.drawable.ledon);
		led_off.setBounds(0, 0, led_off.getMinimumWidth(),led_off.getMinimumHeight());
		led_on.setBounds(0, 0, led_on.getMinimumWidth(),led_on.getMinimumHeight());
	}
	
	private void findView() {
		pmdrstart = (Button) findViewById(R.id.pmdrstart);
		pmdrstart.setOnClickListener(new ButtonClick());
		pmdrstart.setEnabled(true);

		pmdrdocheck = (Button) findViewById(R.id.pmdrdocheck);
		pmdrdocheck.setOnClickListener(new ButtonClick());
		// The check button starts disabled; MeasureMonitor or BTCheck_Event enables it once a step
		// applies.
		pmdrdocheck.setEnabled(false);

		pmdrerrclear = (Button) findViewById(R.id.pmdrerrclear);
		pmdrerrclear.setOnClickListener(new ButtonClick());
		
		pmdrcijitest = (Button) findViewById(R.id.pmdrcijitest);
		pmdrcijitest.setOnClickListener(new ButtonClick());
		// The two test buttons start hidden until StartMonitor or handler case 2 reveals them.
		pmdrcijitest.setEnabled(false);
		pmdrcijitest.setVisibility(View.GONE);
		
		pmdrxingchengtest = (Button) findViewById(R.id.pmdrxingchengtest);
		pmdrxingchengtest.setOnClickListener(new ButtonClick());
		pmdrxingchengtest.setEnabled(false);
		pmdrxingchengtest.setVisibility(View.GONE);
		
		btn_data = (Button)findViewById(R.id.btn_data);
		btn_data.setOnClickListener(new ButtonClick());
		
		doguide = (TextView) findViewById(R.id.doguide);
		
		pmdrmode = (TextView) findViewById(R.id.pmdrmode);
		pmdrstates = (TextView) findViewById(R.id.pmdrstates);
		pmdrerr1 = (TextView) findViewById(R.id.pmdrerr1);
		pmdrerr2 = (TextView) findViewById(R.id.pmdrerr2);
		pmdrerr3 = (TextView) findViewById(R.id.pmdrerr3);
		pmdrerr4 = (TextView) findViewById(R.id.pmdrerr4);
		pmdrerr5 = (TextView) findViewById(R.id.pmdrerr5);
		pmdrerr6 = (TextView) findViewById(R.id.pmdrerr6);
		pmdrerr7 = (TextView) findViewById(R.id.pmdrerr7);
		pmdrerr8 = (TextView) findViewById(R.id.pmdrerr8);
		pmdrwarn1 = (TextView) findViewById(R.id.pmdrwarn1);
		pmdrwarn2 = (TextView) findViewById(R.id.pmdrwarn2);
		pmdrwarn3 = (TextView) findViewById(R.id.pmdrwarn3);
		pmdrwarn4 = (TextView) findViewById(R.id.pmdrwarn4);
		pmdrwarn5 = (TextView) findViewById(R.id.pmdrwarn5);
		pmdrwarn6 = (TextView) findViewById(R.id.pmdrwarn6);
		pmdrspeed = (TextView) findViewById(R.id.pmdrspeed);
		pmdrdirection = (TextView) findViewById(R.id.pmdrdirection);
		pmdrobstruction = (TextView) findViewById(R.id.pmdrobstruction);
		pmdrposition = (TextView) findViewById(R.id.pmdrposition);
		pmdrelectric = (TextView) findViewById(R.id.pmdrelectric);
		pmdrvoltage = (TextView) findViewById(R.id.pmdrvoltage);
		pmpowervoltage = (TextView) findViewById(R.id.pmpowervoltage);
		pmdrcontrolvol = (TextView) findViewById(R.id.pmdrcontrolvol);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pmdrmenu, menu);
		return true;
	}
	
	private void openData() {
		Intent it = new Intent();
		it.setClass(PMDRMain.this, PMDRDocuments.class);
		startActivity(it);
	}

	/**
	 * 基础信息
	 */
	private void showInfo() {
		// The list is built on a worker thread and handed to gv_info through handler.post, because
		// the adapter must be set on the main thread.
		new Thread() {
			public void run() {
				try {
					final List<DrInfoEntity> list = PMDRModel.getInfoList(PMDRMain.this);
					handler.post(new Runnable() {
						public void run() {
							DrInfoAdapter adapter = new DrInfoAdapter(PMDRMain.this,list);
							gv_info.setAdapter(adapter);
						}
					});

				} catch (Exception e) {
					LogModel.printEx("YT**PMDRMain", e);//$NON-NLS-1$
					// Load errors are shown as a toast, and the grid keeps its previous adapter.
					handler.sendMessage(handler.obtainMessage(9, e.toString()));
				}
			}

		}.start();
	}
	
	/**
	 * 弹出提示框并输入密码
	 */
	private void dispose() {
		// CanMea is cleared here and set again at the end, but builder.show returns at once, so
		// polling resumes while the dialog is still open.
		CanMea = false;
		ispwdcheckok = false;	// 重置操作人是否输入密码标志
		ispwdcheck = false;	// 重置弹出密码框标志
		
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.dialog_layout, null);
		
		TextView tv_messgae =  (TextView) view.findViewById(R.id.tv_msg);
		tv_messgae.setText("YT**（K012）");//$NON-NLS-1$
		final EditText editText = (EditText) view.findViewById(R.id.ed_password);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.password_check2));
		builder.setView(view);
		builder.setPositiveButton(getString(R.string.password_check3), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String str = YTModel.getPassword();// 获取存在手机上的密码

					// The entry is upper-cased before comparing, so only an upper-case stored
					// password can match.
					if (editText.getText().toString().toUpperCase().equals(str)) {
						ispwdcheckok = true;
						Intent it = new Intent();
						it.setClass(PMDRMain.this, DrParamActivity.class);
						startActivity(it);
					} else {
						handler.sendMessage(handler.obtainMessage(9, getString(R.string.password_check4)));
					}
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(9, e.toString()));
				}
			}
		});
		builder.setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// No dialog is shown if the activity is already finishing.
		if (!isFinishing()) { // 判断是否执行了finish（）方法
			builder.show();
		}
		CanMea = true;
	}
	
	/**
	 * Clearing the flags lets the polling thread leave its loop within one sleep; the activity is
	 * then removed from MyApplication's list.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// CanGoMea must be false for the thread to exit; CanMea alone would only pause it.
			CanGoMea = false;
			CanMea = false;
			MyApplication.getInstance().removeActivity(this);
		} catch (Exception e) {
			LogModel.printEx("YT**PMDRMain", e);//$NON-NLS-1$
		}
	}

	/**
	 * 测量监控 2102
	 *
	 * @throws Exception
	 */
	private void MeasureMonitor() throws Exception {

		// Works on the str2100 and str2101 that handler case 0 has just read; it picks the next
		// check step and may switch polling to message 2.
		PromptWarn();

		if (IsWarn) {
			RefreshCurrentWarn();
		} else {
			// 0x0001	速度异常
			pmdrwarn1.setCompoundDrawables(getImage("0"), null, null, null);
			// 0x0002	方向异常
			pmdrwarn2.setCompoundDrawables(getImage("0"), null, null, null);
			// 0x0003	阻力异常
			pmdrwarn3.setCompoundDrawables(getImage("0"), null, null, null);
			// 0x0004	电流异常
			pmdrwarn4.setCompoundDrawables(getImage("0"), null, null, null);
			// 0x0005	电压异常
			pmdrwarn5.setCompoundDrawables(getImage("0"), null, null, null);
			// 0x0006	滤网异常
			pmdrwarn6.setCompoundDrawables(getImage("0"), null, null, null);
			
			tv_warn.setText("当前警告：无");
		}

		PromptError();

		// A fault ends this pass here: the check button is set to step 11 but hidden, and the mode
		// handling below is skipped.
		if (IsErr) {
			RefreshCurrentErr();
			// 显示故障后，直接进行故障清除
			check_states = 11;
			pmdrdocheck.setText(Messages.getString("PMDRMain.86")); //$NON-NLS-1$
			pmdrdocheck.setEnabled(true);
			pmdrdocheck.setVisibility(View.GONE);
			doguide.setText(Messages.getString("PMDRMain.87")); //$NON-NLS-1$
			return;
		} else{
			tv_error.setText("当前故障：无");
		}

		// DIP灯：根据data初始化
		String strPMDRDIPState = Integer.toBinaryString(
				(byte) Integer.parseInt(str2100.substring(0, 2), 16) & 0xFF);

		while (strPMDRDIPState.length() < 8) {
			strPMDRDIPState = "0" + strPMDRDIPState; //$NON-NLS-1$
		}

		RefreshDRLED();
		
		// DR模式
		RefreshDRMode();

		// DR状态
		RefreshDRState();

		// 根据工作模式进行检测操作
		switch (Integer.parseInt(str2100.substring(2, 4), 16)) {
		// 当处于机芯工作状态时，直达完成按钮+机芯测试，无其它选项
		case 2:
			// In mode 2, the 071E reply decides the path: "0000" sets IsCut and offers step 13,
			// and any other value switches polling to message 2 and returns.
			String strMState = PMDRRW.ReadSingle("071E", 1, 120);		// 模块电机状态
			LogModel.i("YT**PMDRMain","071E:" + strMState.substring(6,10));//$NON-NLS-1$//$NON-NLS-2$
			if(strMState.substring(6,10).equals("0000")){				// 机芯未连接or断路
				IsCut = true;
				pmdrdocheck.setText(Messages.getString("PMDRMain.92"));//$NON-NLS-1$
				pmdrdocheck.setEnabled(true);
				pmdrdocheck.setVisibility(View.VISIBLE);
				doguide.setText(Messages.getString("PMDRMain.93"));	//$NON-NLS-1$
				check_states = 13;
			}else{
				IsCut = false;
				StartMonitor(-1);
				// Returning here skips the prompt block, because StartMonitor has already chosen
				// the next step.
				return;
			}
			break;
		// 学习状态时，给出提示
		case 5:
			// Modes 5 to 8 switch polling to message 2 but still fall into the prompt block below,
			// where none of them match.
			StartMonitor(-1);
			break;
		// 开始学习状态时，给出提示
		case 6:
			StartMonitor(-1);
			break;
		// 行程测试模式时，给出提示
		case 7:
			StartMonitor(-1);
			break;
		// 机芯测试模式时，不做任何动作，等待用户按下“完成按钮”
		case 8:
			StartMonitor(-1);
			break;
		}

		// IsCut keeps its value from earlier passes, so after a cut the prompts stay off until
		// step 13 or 40 clears it.
		if (!IsCut) {
			// DR模式 [$2100.2:1]
			strDRMode = str2100.substring(2, 4);
			// 2101状态 [$2101.3:1]
			strDRState = str2101.substring(3, 4);
			LogModel.i("YT**PMDRMain", "2101:" + str2101);//$NON-NLS-1$//$NON-NLS-2$
			// 根据模式给出相应提示
			switch (Integer.parseInt(strDRMode, 16)) {
			case 1:
				// 根据状态进一步筛选
				switch (Integer.parseInt(strDRState, 16)) {
				// In mode 1, state digits 1–4 pick steps 21–24, and any other digit offers step
				// 20.
				case 1:
					pmdrdocheck.setText(Messages.getString("PMDRMain.94")); //$NON-NLS-1$
					pmdrdocheck.setEnabled(true);
					pmdrdocheck.setVisibility(View.VISIBLE);
					doguide.setText(Messages.getString("PMDRMain.95")); //$NON-NLS-1$
					check_states = 21;
					break;
				case 2:
					pmdrdocheck.setText(Messages.getString("PMDRMain.96")); //$NON-NLS-1$
					pmdrdocheck.setEnabled(true);
					pmdrdocheck.setVisibility(View.VISIBLE);
					doguide.setText(Messages.getString("PMDRMain.97")); //$NON-NLS-1$
					check_states = 22;
					break;
				case 3:
					pmdrdocheck.setText(Messages.getString("PMDRMain.98")); //$NON-NLS-1$
					pmdrdocheck.setEnabled(true);
					pmdrdocheck.setVisibility(View.VISIBLE);
					doguide.setText(Messages.getString("PMDRMain.99")); //$NON-NLS-1$
					check_states = 23;
					// State 3 also posts message 6, which holds the main thread for about 4.9 s
					// when handled.
					waitThread();
					break;
				case 4:
					pmdrdocheck.setText(Messages.getString("PMDRMain.100")); //$NON-NLS-1$
					pmdrdocheck.setEnabled(true);
					pmdrdocheck.setVisibility(View.VISIBLE);
					doguide.setText(Messages.getString("PMDRMain.101")); //$NON-NLS-1$
					check_states = 24;
					break;
					// 故障模式
				default:
					doguide.setText(Messages.getString("PMDRMain.102") + Messages.getString("PMDRMain.103")); //$NON-NLS-1$ //$NON-NLS-2$
					pmdrdocheck.setText(Messages.getString("PMDRMain.104")); //$NON-NLS-1$
					pmdrdocheck.setEnabled(true);
					pmdrdocheck.setVisibility(View.VISIBLE);
					check_states = 20;
					break;
				}
				break;
			// 雪地模式
			case 3:
				// 根据状态进一步筛选
				switch (Integer.parseInt(strDRState, 16)) {
				// In mode 3, state digits 5–7 pick steps 31–33; other states change nothing.
				case 5:
					pmdrdocheck
					.setText(Messages.getString("PMDRMain.107")); //$NON-NLS-1$
					pmdrdocheck.setEnabled(true);
					pmdrdocheck.setVisibility(View.VISIBLE);
					doguide.setText(Messages.getString("PMDRMain.108")); //$NON-NLS-1$
					check_states = 31;
					break;
				case 6:
					pmdrdocheck
					.setText(Messages.getString("PMDRMain.109")); //$NON-NLS-1$
					pmdrdocheck.setEnabled(true);
					pmdrdocheck.setVisibility(View.VISIBLE);
					doguide.setText(Messages.getString("PMDRMain.110")); //$NON-NLS-1$
					check_states = 32;
					break;
				case 7:
					pmdrdocheck
					.setText(Messages.getString("PMDRMain.111")); //$NON-NLS-1$
					pmdrdocheck.setEnabled(true);
					pmdrdocheck.setVisibility(View.VISIBLE);
					doguide.setText(Messages.getString("PMDRMain.112")); //$NON-NLS-1$
					check_states = 33;
					waitThread();
					break;
				default:
					break;
				}
				break;
			// 手动模式
			case 4:
				// Mode 4 offers step 30.
				doguide.setText(Messages.getString("PMDRMain.105")); //$NON-NLS-1$
				pmdrdocheck.setText(Messages.getString("PMDRMain.106")); //$NON-NLS-1$
				pmdrdocheck.setEnabled(true);
				pmdrdocheck.setVisibility(View.VISIBLE);
				check_states = 30;
				break;
			}
		}
	}

	/**
	 * Acts only on -1. It re-shows the test buttons, hides the check button at step 10 and
	 * switches polling to message 2; other values change nothing.
	 */
	private void StartMonitor(int intDetectMode) {
		if (intDetectMode == -1) {
			if (!pmdrcijitest.isEnabled()) {
				pmdrcijitest.setEnabled(true);
				if (!isGone) {
					pmdrcijitest.setVisibility(View.VISIBLE);
				}
			}
			if (!pmdrxingchengtest.isEnabled()) {
				pmdrxingchengtest.setEnabled(true);
				pmdrxingchengtest.setVisibility(View.VISIBLE);
			}
			doguide.setText(Messages.getString("PMDRMain.113")); //$NON-NLS-1$
			check_states = 10;
			pmdrdocheck.setText(Messages.getString("PMDRMain.114")); //$NON-NLS-1$
			pmdrdocheck.setEnabled(false);
			pmdrdocheck.setVisibility(View.GONE);
			ThrgoMea = true;
			OnegoMea = false;
			TwogoMea = false;
		}
	}

	/**
	 * Sets the waiting label and then posts message 6, which holds the main thread for about 4.9
	 * seconds when handled.
	 */
	private void waitThread(){
		pmdrdocheck.setText(Messages.getString("PMDRMain.115")); //$NON-NLS-1$
		Message msg = handler.obtainMessage(6,"");
		handler.sendMessage(msg);
	}

	/**
	 * 读取2211判断程序状态
	 * 
	 * @throws Exception
	 */
	private void EEProgramMonitor() throws Exception {
		// Reads 2211. If the reply is "0000", a dialog whose button closes the screen is shown,
		// and all three dispatch flags stay false, so polling posts nothing more.
		doguide.setText(Messages.getString("PMDRMain.117")); //$NON-NLS-1$
		pmdrdocheck.setEnabled(false);

		String ssinpasddd = PMDRRW.ReadSingle("2211", 1, 120);
		ssinpasddd = ssinpasddd.substring(6, 10);
		if (ssinpasddd.equals("0000")) {
			AlertDialog al = new AlertDialog.Builder(PMDRMain.this)
					.setMessage(Messages.getString("PMDRMain.120")).setTitle(Messages.getString("PMDRMain.121")).setNegativeButton( //$NON-NLS-1$ //$NON-NLS-2$
							Messages.getString("PMDRMain.122"),new DialogInterface.OnClickListener() { //$NON-NLS-1$
								public void onClick(DialogInterface dialog,int which) {
									finish();
								}
							}).create();
			al.show();
			return;
		}
		// Any other value switches polling to message 0, which runs MeasureMonitor on every tick.
		OnegoMea = true;
		TwogoMea = false;
		ThrgoMea = false;
	}

	/**
	 * Builds one string of fixed eight-character records from the file named by
	 * MySettings.PMBASEOutput in the app's files directory; the strFilePath argument is not used
	 * to locate it.
	 */
	private StringBuilder GetAddrData(String strFilePath) throws IOException {
		FileReader isbase = new FileReader(new File(getFilesDir(), MySettings.PMBASEOutput));
		BufferedReader sr = new BufferedReader(isbase);// 定义字符流
		String strLine, charArray = ",";//$NON-NLS-1$
		StringBuilder ssbb = new StringBuilder();
		while ((strLine = sr.readLine()) != null) {
			// Lines starting with "PV" are skipped; any other line shorter than two characters
			// makes substring throw.
			if (strLine.substring(0, 2).equals("PV")) {//$NON-NLS-1$
				continue;
			}

			// Each remaining line is split on commas: field 0 is a four-character address and
			// field 1 is a decimal value.
			String[] linestr = strLine.split(charArray);
			// The value becomes four lower-case hex digits, so "2000,5" yields "20000005". Values
			// must stay within 0–65535 for every record to stay eight characters long.
			ssbb.append(linestr[0]+ String.format("%04x", Integer.parseInt(linestr[1])));
		}
		isbase.close();
		sr.close();

		return ssbb;
	}

	/**
	 * Sends every record from GetAddrData through PMDRRW.WriteSingle and returns true only when
	 * all of them were written; a stop request or any exception returns false.
	 */
	private boolean WriteParas(String strBaseFilePath) {
		StringBuilder sb = new StringBuilder();
		boolean ssbool = false;
		try {
			sb = GetAddrData(strBaseFilePath);
			String strAddrData = sb.toString();
			// Each record is eight characters, an address in the first four and a value in the
			// last four. Integer division ignores a trailing partial record, so 20 characters give
			// two writes.
			for (int i = 0; i < sb.length() / 8; i++) {
				if (IsToStopWrite) {
					return false;
				}
				PMDRRW.WriteSingle(strAddrData.substring(i * 8, i * 8 + 4),
						strAddrData.substring(i * 8 + 4, i * 8 + 8) , 120);
				// Pauses 20 ms between writes, so N records hold the calling main thread for at
				// least N × 20 ms.
				Thread.sleep(20);
			}
			ssbool = true;
		} catch (Exception e) {
			ssbool = false;
		} finally {
			// Runs on every exit, including the early stop return, and deletes bw.txt from the
			// files directory if it exists.
			sb.delete(0, sb.length());
			File file = new File(getFilesDir(), "bw.txt");//$NON-NLS-1$
			if (file.exists()) {
				file.delete();
			}
		}
		return ssbool;
	}
	
	/**
	 * Advances the check-button step given by check_states and then resumes polling; step 24
	 * returns early and leaves CanMea false.
	 */
	private void BTCheck_Event() throws Exception {
		pmdrdocheck.setEnabled(false);

		// Pauses polling so the steps below do not interleave with handler refreshes.
		if (CanMea) {
				CanMea = false;
		}
		
		switch (check_states) {
		// 初始状态
		case -1: {
			doguide.setText(Messages.getString("PMDRMain.129")); //$NON-NLS-1$
		}
			break;

		// 状态1
		case 1: {
			doguide.setText(Messages.getString("PMDRMain.130")); //$NON-NLS-1$
		}
			break;
		case 10:
			doguide.setText(Messages.getString("PMDRMain.131")); //$NON-NLS-1$
			break;
		// 故障清除
		case 11: {
			StartMonitor(1);
		}
			break;
		// 切换模式
		case 12: {
			check_states = 10;
			pmdrdocheck.setText(Messages.getString("PMDRMain.132")); //$NON-NLS-1$
			pmdrdocheck.setEnabled(true);
			pmdrdocheck.setVisibility(View.VISIBLE);
		}
			break;
		case 13:
			// Clears IsCut so that the next MeasureMonitor pass evaluates the mode prompts again.
			IsCut = false;
			check_states = 10;
			pmdrdocheck.setText(Messages.getString("PMDRMain.133")); //$NON-NLS-1$
			pmdrdocheck.setEnabled(true);
			pmdrdocheck.setVisibility(View.VISIBLE);
			break;
			
		// 得到机芯类型、门宽、门重，与当前进行比较
		case 20: {
			// Reads the type word at 0000 and the value at 0001, then opens the type-change
			// dialog. Its buttons chain into a confirmation dialog and may re-enter this step.
			try {
				// 机芯类型 0000 => $2000
				String drtypestr = PMDRRW.ReadSingle("0000", 1, 120);
				// Reply characters 6–9 are parsed as hex; 1, 2 and 3 map to the three type labels
				// and any other value maps to an empty string.
				int intDrType = Integer.parseInt(drtypestr.substring(6, 10), 16);
				LogModel.i("YT**PMDRMain","DrType:"+intDrType);//$NON-NLS-1$//$NON-NLS-2$
				String DrType;
				switch (intDrType) {
				case 1:
					DrType = Messages.getString("PMDRMain.136");
					break;
				case 2:
					DrType = Messages.getString("PMDRMain.137");
					break;
				case 3:
					DrType = Messages.getString("PMDRMain.138");
					break;
				default:
					DrType = "";
					break;
				}

				String strDrWidth = Messages.getString("PMDRMain.139");

				String strDrDiff = PMDRRW.ReadSingle("0001", 1, 120);
				strDrDiff = strDrDiff.substring(6, 10);
				int intDrDiff = Integer.parseInt(strDrDiff, 16);

				// A value from 1 to 10 picks one width label and 11 picks another; anything else,
				// 0 included, keeps the default from PMDRMain.139.
				if (intDrDiff >= 1 && intDrDiff <= 10) {
					strDrWidth = Messages.getString("PMDRMain.141");
				} else if (intDrDiff == 11) {
					strDrWidth = Messages.getString("PMDRMain.142");
				}

				LayoutInflater factroy1 = LayoutInflater.from(this);
				final View DialogView1 = factroy1.inflate(R.layout.pm_pmdrparachang, null);
				// returning
				final EditText pmdrtype = (EditText) DialogView1
						.findViewById(R.id.pmdrparadrtypeo);
				final EditText pmdrmode = (EditText) DialogView1
						.findViewById(R.id.pmdrparadrmodeo);

				// changing
				// pmdrtypess
				final Spinner pmdrtypes = (Spinner) DialogView1
						.findViewById(R.id.pmdrparadrtypes);
				// pmdrmodess
				final EditText pmdrmodes = (EditText) DialogView1
						.findViewById(R.id.pmdrparadrmodes);
				
				pmdrmodes.setText(Messages.getString("PMDRMain.143"));
						
				// The spinner lists three types in order, so positions 0, 1 and 2 are written back
				// below as 0001, 0002 and 0003.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        adapter.add(Messages.getString("PMDRMain.144"));
		        adapter.add(Messages.getString("PMDRMain.145"));
		        adapter.add(Messages.getString("PMDRMain.146"));
		        pmdrtypes.setAdapter(adapter);
				pmdrtypes.setPrompt(Messages.getString("PMDRMain.147"));

				pmdrtype.setText(DrType);
				pmdrmode.setText(strDrWidth);

				// 提示框，其中提示信息对读取门机芯型和门宽进行目测给出
				final AlertDialog drtyERR = new AlertDialog.Builder(this)
						.setTitle(Messages.getString("PMDRMain.148"))
						.setNegativeButton(Messages.getString("PMDRMain.149"),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
							}
						}).create();

				// drtyDone is the final confirmation; drtyERR reports a rejected choice or a
				// failed write.
				final AlertDialog drtyDone = new AlertDialog.Builder(this)
						.setTitle(Messages.getString("PMDRMain.150"))
						.setPositiveButton(Messages.getString("PMDRMain.151"),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {

										try {
											// Writes 0001 and then 0005 to 2000 with 20 ms pauses
											// before writing the new type to 0000; spinner
											// position 1 is written as "0002".
											PMDRRW.WriteSingle("2000", "0001", 120);
											Thread.sleep(20);
											PMDRRW.WriteSingle("2000", "0005", 120);
											Thread.sleep(20);
											LogModel.i("YT**PMDRMain","pm dr types:"+ String.format("%04x",pmdrtypes.getSelectedItemPosition() + 1));//$NON-NLS-1$ //$NON-NLS-2$
											PMDRRW.WriteSingle("0000",String.format("%04x", pmdrtypes.getSelectedItemPosition() + 1), 120);

											OnegoMea = true;
											TwogoMea = false;
											ThrgoMea = false;
											IsAllowDo = true;
											check_states = 20;
											try {
												// Re-entering step 20 re-reads the type and opens a
												// fresh change dialog that shows the written value.
												BTCheck_Event();
											} catch (Exception e) {
												Message msg = handler.obtainMessage(3, e.toString());
												handler.sendMessage(msg);
											}
										} catch (Exception err) {
											// A failed write shows its text in drtyERR, whose
											// dismissal reopens the change dialog.
											drtyERR.setMessage(err.toString());
											drtyERR.show();
										}
									}
								}).setNegativeButton(Messages.getString("PMDRMain.158"),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										// Marks a cancel so that the dismissal listener reopens
										// the change dialog; a confirm leaves the flag false.
										errString = true;
									}
								}).create();

				final AlertDialog drtychang = new AlertDialog.Builder(this)
								.setTitle(Messages.getString("PMDRMain.159"))
								.setView(DialogView1)
								.setPositiveButton(Messages.getString("PMDRMain.160"),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										// 判断是否未选择
										if (pmdrtypes.getSelectedItemId() == Long.MIN_VALUE) {
											// Long.MIN_VALUE is AdapterView's invalid row id,
											// returned when nothing is selected.
											drtyERR.setMessage(Messages.getString("PMDRMain.161")); //$NON-NLS-1$
											drtyERR.show();
										}
										// 新机芯类型不能等于改机芯类型
										else if (pmdrtype.getText().toString().equals(pmdrtypes.getSelectedItem().toString())) {
											// Rejects a choice whose label equals the label shown
											// for the current type.
											drtyERR.setMessage(Messages.getString("PMDRMain.162")); //$NON-NLS-1$
											drtyERR.show();
										} else {
											// Cleared before drtyDone opens, so only drtyDone's
											// cancel button makes its dismissal reopen the change
											// dialog.
											errString = false;
											String ChooseType = Messages.getString("PMDRMain.163")  //$NON-NLS-1$
											+ pmdrtypes.getSelectedItem().toString()
											+ Messages.getString("PMDRMain.164"); //$NON-NLS-1$
											drtyDone.setMessage(ChooseType + "");
											drtyDone.show();
										}

									}
								}).setNegativeButton(Messages.getString("PMDRMain.165"),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {

										// Leaving without a change still writes 0001 to 2000,
										// returns polling to message 0 and sets the check button
										// back to step 10.
										OnegoMea = true;
										TwogoMea = false;
										ThrgoMea = false;
										IsAllowDo = true;
										try {
											PMDRRW.WriteSingle("2000", "0001", 120);
										} catch (Exception e) {
											Message msg = handler.obtainMessage(3, e.toString());
											handler.sendMessage(msg);
										}
										doguide.setText(Messages.getString("PMDRMain.168")); //$NON-NLS-1$
										check_states = 10;
										pmdrdocheck.setText(Messages.getString("PMDRMain.169")); //$NON-NLS-1$
										pmdrdocheck.setEnabled(true);
										pmdrdocheck.setVisibility(View.VISIBLE);
									}
								}).create();

				// show() does not block, so BTCheck_Event runs on to its end and resumes polling
				// while this dialog is open.
				drtychang.show();

				// 第一次验证参数检测
				drtyERR.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Every dismissal of drtyERR, whether after an error or a rejected choice,
						// brings the change dialog back.
						drtychang.show();
					}
				});

				// 第二次验证参数检测
				drtyDone.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (errString) {
							drtychang.show();
						}
					}
				});
			} catch (Exception e1) {
				Message msg = handler.obtainMessage(3, e1.toString());
				handler.sendMessage(msg);
			}

		}
			break;
		// Steps 21 and 22 send the same pair: 0005 with WriteSingle, then 0009 with WriteOnly,
		// each followed by a 1 s pause. This holds the main thread for about 2 s, and both steps
		// move to step 1.
		case 21:
			// 18.清空故障
			PMDRRW.WriteSingle("2000", "0005", 120);
			Thread.sleep(1000);
			// 19.开始爬竿测试
			PMDRRW.WriteOnly("2000", "0009", 120);
			Thread.sleep(1000);
			doguide.setText(Messages.getString("PMDRMain.174")); //$NON-NLS-1$
			check_states = 1;
			pmdrdocheck.setText(Messages.getString("PMDRMain.175")); //$NON-NLS-1$
			pmdrdocheck.setEnabled(true);
			pmdrdocheck.setVisibility(View.VISIBLE);
			break;
		case 22:
			// 22.清空故障
			PMDRRW.WriteSingle("2000", "0005", 120);
			Thread.sleep(1000);
			// 23.开始平顺测试
			PMDRRW.WriteOnly("2000", "0009", 120);
			Thread.sleep(1000);
			doguide.setText(Messages.getString("PMDRMain.180")); //$NON-NLS-1$
			check_states = 1;
			pmdrdocheck.setText(Messages.getString("PMDRMain.181")); //$NON-NLS-1$
			pmdrdocheck.setEnabled(true);
			pmdrdocheck.setVisibility(View.VISIBLE);
			break;
		case 23:
			check_states = 10;
			pmdrdocheck.setText(Messages.getString("PMDRMain.182")); //$NON-NLS-1$
			pmdrdocheck.setEnabled(true);
			pmdrdocheck.setVisibility(View.VISIBLE);
			break;
		// Shows the fault, hides the check button at step 11 and returns before the resume block,
		// so polling stays paused until another path sets CanMea.
		case 24: {
			if (CanMea) {
				CanMea = false;
			}
			RefreshCurrentErr();
			check_states = 11;
			pmdrdocheck.setText(Messages.getString("PMDRMain.183")); //$NON-NLS-1$
			pmdrdocheck.setEnabled(true);
			pmdrdocheck.setVisibility(View.GONE);
			doguide.setText(Messages.getString("PMDRMain.184"));
			return;
		}
			
		// Writes 0002 to 2000 and returns to step 10.
		case 30: {
			PMDRRW.WriteSingle("2000", "0002", 120); // 状态切换到手动模式

			check_states = 10;
			pmdrdocheck.setText(Messages.getString("PMDRMain.187")); //$NON-NLS-1$
			pmdrdocheck.setEnabled(true);
			pmdrdocheck.setVisibility(View.VISIBLE);
		}
			break;
		// Steps 31 and 32 write 0005 to 2000 without a pause and move to step 1; only the prompt
		// text differs.
		case 31:
			// 清空故障
			PMDRRW.WriteSingle("2000", "0005", 120); //$NON-NLS-1$ //$NON-NLS-2$
			// 开始学习状态
			doguide.setText(Messages.getString("PMDRMain.190")); //$NON-NLS-1$
			check_states = 1;
			pmdrdocheck.setText(Messages.getString("PMDRMain.191")); //$NON-NLS-1$
			pmdrdocheck.setEnabled(true);
			pmdrdocheck.setVisibility(View.VISIBLE);
			break;
		case 32:
			// 清空故障
			PMDRRW.WriteSingle("2000", "0005", 120); //$NON-NLS-1$ //$NON-NLS-2$
			// 开始学习状态
			doguide.setText(Messages.getString("PMDRMain.194")); //$NON-NLS-1$
			check_states = 1;
			pmdrdocheck.setText(Messages.getString("PMDRMain.195")); //$NON-NLS-1$
			pmdrdocheck.setEnabled(true);
			pmdrdocheck.setVisibility(View.VISIBLE);
			break;
		// Returns to step 10 but leaves the check button disabled until MeasureMonitor enables it
		// again.
		case 33:
			doguide.setText(Messages.getString("PMDRMain.196")); //$NON-NLS-1$
			check_states = 10;
			pmdrdocheck.setText(Messages.getString("PMDRMain.197")); //$NON-NLS-1$
			pmdrdocheck.setEnabled(false);
			pmdrdocheck.setVisibility(View.VISIBLE);
			break;
		case 40:
			IsCut = false;
			check_states = 10;
			pmdrdocheck.setText(Messages.getString("PMDRMain.198"));//$NON-NLS-1$
			pmdrdocheck.setEnabled(true);
			pmdrdocheck.setVisibility(View.VISIBLE);
			break;
		// 程序烧录
		case 50: {
			// Marks a write in progress for the stop-dialog wording and hands the work to handler
			// message 4, which sets step 51 or 52 from the result.
			IsWrite = true;
			
			doguide.setText(Messages.getString("PMDRMain.199")); //$NON-NLS-1$
			check_states = 10;
			pmdrdocheck.setText(Messages.getString("PMDRMain.200")); //$NON-NLS-1$
			pmdrdocheck.setEnabled(false);
			pmdrdocheck.setVisibility(View.GONE);
			Message msg = handler.obtainMessage(4, "");
			handler.sendMessage(msg);
		}
			break;
		// After a successful write, polling returns to message 0; CanMea is set here, so the
		// resume block below does nothing.
		case 51:// 成功
			OnegoMea = true;
			TwogoMea = false;
			ThrgoMea = false;
			CanMea = true;
			break;
		case 52:// 失败
			finish();
			break;
		}

		// Resume block: any step that left CanMea false restarts polling by setting both flags;
		// step 24 never reaches it because it returns early.
		if (CanMea == false) {
			CanGoMea = true;
			CanMea = true;
		}
	}

	// 警告信息提示:只考虑单一 ①当前警告状态 ②DIP开关状态 [可根据需要添加]
	private void PromptWarn() {
		// Tests character 2 of str2101 for "8": "008C" sets IsWarn and "000C" clears it.
		if (str2101.substring(2, 3).equals("8")) {
			IsWarn = true;
		} else {
			IsWarn = false;
		}
	}

	// 故障信息提示“<$2101.3:1="C"" 当前故障”
	private void PromptError() {
		LogModel.i("YT**PMDRMain","str2101" + str2101);//$NON-NLS-1$ //$NON-NLS-2$
		// A character 3 of "C" marks a fault; RefreshDRState sets the same flag for state 12,
		// which is the same hex digit.
		if (str2101.substring(3, 4).equals("C")) {
			IsErr = true;
		} else {
			IsErr = false;
		}
	}

	/**
	 * Only the string "1" selects the lit image; every other value, "0" included, gives the unlit
	 * one.
	 */
	private Drawable getImage(String data) {
		if (data.equals("1")) {
			return led_on;
		} else {
			return led_off;
		}
	}

	/**
	 * DIP灯
	 */
	private void RefreshDRLED() {
		// 刷新DIP数据
		DrLightAdapter dipAdapter = new DrLightAdapter(this, StatusModel.getDip(data));
		// Both grids are rebuilt from the same data string; the LED adapter gets it wrapped in a
		// Bundle under "value".
		gv_dip.setAdapter(dipAdapter);
		
		// 刷新LED数据
		Bundle bundle = new Bundle();
		bundle.putString("value", data);
		DrLightAdapter ledAdapter = new DrLightAdapter(this,StatusModel.getLed(bundle));
		gv_led.setAdapter(ledAdapter);
	}
	
	/**
	 * DR模式
	 */
	private void RefreshDRMode() {
		String strModeText;
		// Characters 2–3 of str2100 hold the mode number in hex, so "0105" gives 5; values outside
		// 1–8 fall to the default label.
		switch (Integer.parseInt(str2100.substring(2, 4), 16)) {
			// 关闭模式
			case 1:
				strModeText =(Messages.getString("PMDRMain.208"));//$NON-NLS-1$
				break;
			//运行模式
			case 2:
				strModeText =(Messages.getString("PMDRMain.209"));//$NON-NLS-1$
				break;
			// 手动模式
			case 3:
				strModeText =(Messages.getString("PMDRMain.210"));//$NON-NLS-1$
				break;
			// 回位模式
			case 4:
				strModeText =(Messages.getString("PMDRMain.211"));//$NON-NLS-1$
				break;
			// 半自学习模式
			case 5:
				strModeText =(Messages.getString("PMDRMain.212"));//$NON-NLS-1$
				break;
			// 全自学习
			case 6:
				strModeText = (Messages.getString("PMDRMain.213"));//$NON-NLS-1$
				break;
			// 行程测试模式
			case 7:
				strModeText = (Messages.getString("PMDRMain.214"));//$NON-NLS-1$
				break;
			// 机芯测试模式
			case 8:
				strModeText =(Messages.getString("PMDRMain.215"));//$NON-NLS-1$
				break;
			// 其它模式
			default:
				strModeText = (Messages.getString("PMDRMain.216"));//$NON-NLS-1$
				break;
		}
		pmdrmode.setText((Messages.getString("PMDRMain.217")) + strModeText); //$NON-NLS-1$
	}
	
	/**
	 * DR状态
	 */
	private void RefreshDRState() {
		String strStateText;
		// Only the last hex digit of str2101 is used, so the value runs from 0 to 15; "008C" gives
		// 12, which also sets IsErr.
		switch (Integer.parseInt(str2101.substring(3, 4), 16)) 
		{
			// 待机
			case 1:
				strStateText = Messages.getString("PMDRMain.224");//$NON-NLS-1$
				break;
			// 开启爬竿
			case 2:
				strStateText = Messages.getString("PMDRMain.225");//$NON-NLS-1$
				break;
			// 爬竿中
			case 3:
				strStateText = Messages.getString("PMDRMain.226");//$NON-NLS-1$
				break;
			// 到位平顺
			case 4:
				strStateText = Messages.getString("PMDRMain.227");//$NON-NLS-1$
				break;
			// 反弹
			case 5:
				strStateText = Messages.getString("PMDRMain.228");//$NON-NLS-1$
				break;
			// 关门平顺
			case 6:
				strStateText = Messages.getString("PMDRMain.229");//$NON-NLS-1$
				break;
			// 关闭中
			case 7:
				strStateText = Messages.getString("PMDRMain.230");//$NON-NLS-1$
				break;
			// 学习中
			case 9:
				strStateText = Messages.getString("PMDRMain.231");//$NON-NLS-1$
				break;
			// 半自学习中
			case 10:
				strStateText = Messages.getString("PMDRMain.232");//$NON-NLS-1$
				break;
			// 全自学习中
			case 11:
				strStateText = Messages.getString("PMDRMain.233");//$NON-NLS-1$
				break;
			// 故障
			case 12:
				strStateText = Messages.getString("PMDRMain.234");//$NON-NLS-1$
				IsErr = true;
				break;
			// 其它状态
			default:
				strStateText = Messages.getString("PMDRMain.235");//$NON-NLS-1$
				break;
		}

		pmdrstates.setText((Messages.getString("PMDRMain.236")) + strStateText); //$NON-NLS-1$
	}
	
	// DR数据
	private String str_04;
	/**
	 * Reads eight words from 2102 and keeps reply characters 6–37: 32 hex digits split into
	 * four-digit fields. Speed is at 0–3, direction at 6–7, resistance at 8–11 (divided by 10, in
	 * kg), position at 12–15 (mm), current at 16–19 (divided by 100, in A), and three voltages at
	 * 20–23, 24–27 and 28–31 (each divided by 10). For example, a current field "0096" is 150 and
	 * shows as 1.5 A.
	 */
	private void RefreshDRData() throws Exception 
	{
		// 读取数据 $2102.4
		String str2102_09 = PMDRRW.ReadSingle("2102", 8, 200).substring(6, 38);

		// 门速度：$2102：
		pmdrspeed.setText((Messages.getString("PMDRMain.238")) + (float) Integer.parseInt(str2102_09.substring(0, 4), 16)+ (Messages.getString("PMDRMain.239"))); //$NON-NLS-1$ //$NON-NLS-2$
		// 门方向：$2102.2
		if (str2102_09.substring(6, 8).equals("01")) 
		{
			pmdrdirection.setText((Messages.getString("PMDRMain.241"))); //$NON-NLS-1$
		} else if (str2102_09.substring(6, 8).equals("02")) 
		{
			pmdrdirection.setText((Messages.getString("PMDRMain.243"))); //$NON-NLS-1$
		} else 
		{
			// Any direction code other than "01" or "02" shows the third label.
			pmdrdirection.setText((Messages.getString("PMDRMain.244"))); //$NON-NLS-1$
		}

		// 阻挡阻力：$2102.3
		pmdrobstruction.setText((Messages.getString("PMDRMain.245")) + (float) Integer.parseInt(str2102_09.substring(8, 12), 16) / 10 + "kg"); //$NON-NLS-1$ //$NON-NLS-2$
		// 位置：$2102.4
		pmdrposition.setText((Messages.getString("PMDRMain.247")) + (float) Integer.parseInt(str2102_09.substring(12, 16), 16) + "mm"); //$NON-NLS-1$ //$NON-NLS-2$
		// 工作电流：$2102.5
		pmdrelectric.setText((Messages.getString("PMDRMain.249")) + (float) Integer.parseInt(str2102_09.substring(16, 20), 16) / 100 + "A"); //$NON-NLS-1$ //$NON-NLS-2$
		// 电源电压：$2102.6
		pmdrvoltage.setText((Messages.getString("PMDRMain.251")) + (float) Integer.parseInt(str2102_09.substring(20, 24), 16) / 10 + "V"); //$NON-NLS-1$ //$NON-NLS-2$
		// 工作电压：$2102.7
		pmpowervoltage.setText((Messages.getString("PMDRMain.253")) + (float) Integer.parseInt(str2102_09.substring(24, 28), 16) / 10 + "V"); //$NON-NLS-1$ //$NON-NLS-2$
		// 控制量：$2102.8
		pmdrcontrolvol.setText((Messages.getString("PMDRMain.255")) + (float) Integer.parseInt(str2102_09.substring(28, 32), 16) / 10 + "V"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// 刷新当前故障
	private void RefreshCurrentErr() throws Exception 
	{
		// Only a state digit of "C" shows a fault; any other digit resets the line to black and
		// clears IsErr.
		if ("C".equals(str2101.substring(3, 4))){
			if("05F7".equals(readVersion)){
				// In the 05F7 layout, the word at 060B is a count, and the code is read at 060B
				// plus that count, so a count of 3 reads 060E. The code is the last two hex
				// characters of that reply.
				int temp = Integer.parseInt(PMDRRW.ReadSingle("060B", 1, 100).substring(6, 10),16);
				String addr= String.format("%04X", Long.valueOf("060B",16)+temp);
				String errorCode = PMDRRW.ReadSingle(addr, 1, 100).substring(8, 10);
				DRInfo DRInfo = new DRInfo(this);
				String content=DRInfo.getInfo(errorCode);
				tv_error.setText("当前故障："+errorCode+" "+content);
			}else{
			// Other versions take the code and text from DrModel.getErrorInfo; a null bundle
			// leaves the previous text on screen, but the line still turns red.
			Bundle bundle = DrModel.getErrorInfo(this);
			if(bundle !=null){
                // Stored for the clear button, which branches on this code.
                error_code = bundle.getString("error_code");
				tv_error.setText("当前故障："+bundle.getString("error_code")+" "
						+ bundle.getString("error_info"));
				}
			}
			tv_error.setTextColor(Color.RED);
			IsErr = true;
		} else
		{
			tv_error.setText("当前故障：无");
			tv_error.setTextColor(Color.BLACK);
			IsErr = false;
		}
	}

	/**
	 * Reads 2121 and turns the first two hex characters of the reply into an eight-character bit
	 * string.
	 */
	private void RefreshCurrentWarn() throws Exception
	{
		// 当前警告：[$2121.1]
		String str2121 = PMDRRW.ReadSingle("2121", 1, 100).substring(6, 10);

		// The byte cast and & 0xFF keep the value within 0–255. toBinaryString drops leading
		// zeros, so 0x04 gives "100", which the loop below pads to "00000100".
		String strWarnData = Integer
				.toBinaryString(((byte) Integer.parseInt(str2121.substring(0, 2), 16)) & 0xFF);

		while (strWarnData.length() < 8) 
		{
			strWarnData = "0" + strWarnData; //$NON-NLS-1$
		}

		// The text shown comes from DrModel.getWarnInfo and not from the bits read here; the bits
		// only choose which row's lamp is lit.
		Bundle bundle = DrModel.getWarnInfo(this);
			
		// 是否存在警告
		if (strWarnData.indexOf("1", 2) != -1) //$NON-NLS-1$ 
		{
			String strWarnCode = "";//$NON-NLS-1$
			// Only characters 2–7, the six low bits, are examined, so the two top bits never count
			// as a warning.
			char[] aArr1 = strWarnData.substring(2, 8).toCharArray();

			char[] aArr2 = PMDRCheck.ArrayReverse(aArr1);
			// The index of the first "1" in the array from PMDRCheck.ArrayReverse picks one of six
			// rows, 0 to 5. Only that row is switched to the lit image; the other rows keep their
			// previous image.
			strWarnCode = new String(aArr2).indexOf("1", 0) + ""; //$NON-NLS-1$
			tv_warn.setText("当前警告："+bundle.getString("warn_code")+" "
					+ bundle.getString("warn_info"));

			switch (Integer.parseInt(strWarnCode)) 
			{
				case 0:
					// 0x0001	速度异常
					pmdrwarn1.setCompoundDrawables(getImage("1"), null, null, null);
					break;
				case 1:
					// 0x0002	方向异常
					pmdrwarn2.setCompoundDrawables(getImage("1"), null, null, null);
					break;
				case 2:
					// 0x0003	阻力异常
					pmdrwarn3.setCompoundDrawables(getImage("1"), null, null, null);
					break;
				case 3:
					// 0x0004	电流异常
					pmdrwarn4.setCompoundDrawables(getImage("1"), null, null, null);
					break;
				case 4:
					// 0x0005	电压异常
					pmdrwarn5.setCompoundDrawables(getImage("1"), null, null, null);
					break;
				case 5:
					// 0x0006	滤网异常
					pmdrwarn6.setCompoundDrawables(getImage("1"), null, null, null);
					break;
				default:
					break;
			}
			IsWarn = true;
		} else 
		{
			IsWarn = false;
		}
	}

	// 刷新历史故障
	private void RefreshErrorHistory() throws Exception
	{
		// 将故障读取内容转换为字符串
		String strErrList ="";					// 历史故障集合
		// The 05F7 layout keeps a count at 060B and the codes after it. They are read from 060B
		// plus the count down to 060C, four characters each, so a count of 2 reads 060D and then
		// 060C.
		if("05F7".equals(readVersion)){
			int temp = Integer.parseInt(PMDRRW.ReadSingle("060B", 1, 100).substring(6, 10),16);
			StringBuilder sb = new StringBuilder();
			for(int i = temp; i > 0; i--){
				String addr= String.format("%04X", Long.valueOf("060B",16)+i);
				sb.append(PMDRRW.ReadSingle(addr, 1, 100).substring(6, 10));
			}
			strErrList = sb.toString();
		}else{
			// Other versions read eight words from 2122 and keep reply characters 6–37, which
			// gives eight four-character codes.
			strErrList = PMDRRW.ReadSingle("2122", 8, 200).substring(6, 38);
		}
		// The eight slots match the eight text views; slots beyond the number of codes read stay
		// null.
		String[] strErrItems = new String[8];	// 历史故障项
		String strErrCode;
		
		// 将读取的历史故障代码转换成相应的故障项
		for (int i = 0; i < strErrList.length() / 4; i++) 
		{
			strErrCode = strErrList.substring(i * 4, i * 4 + 4);
			String info = "";
			// A code of "0000" marks an empty slot; any other code is looked up by its last two
			// characters.
			if (!strErrCode.equals("0000")) //$NON-NLS-1$ 
			{
				if ("05F7".equals(readVersion)){
					String errorCode = strErrCode.substring(2, 4);
					DRInfo DRInfo = new DRInfo(this);
					info = errorCode + DRInfo.getInfo(errorCode);
				}else{
					String temp = strErrCode.substring(2, 4);
					info = DRInfo.getDrInfo(this, temp);
				}
				
				// Rows are numbered from 1 in read order.
				strErrItems[i] = (Messages.getString("PMDRMain.276")) + (i + 1) + (Messages.getString("PMDRMain.277")) +"\r\n"  //$NON-NLS-1$ //$NON-NLS-2$
						+ info;
			} else
			{
				strErrItems[i] = (Messages.getString("PMDRMain.279")) + (i + 1) + (Messages.getString("PMDRMain.280")) + (Messages.getString("PMDRMain.281")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		pmdrerr1.setText(strErrItems[0]);
		pmdrerr2.setText(strErrItems[1]);
		pmdrerr3.setText(strErrItems[2]);
		pmdrerr4.setText(strErrItems[3]);
		pmdrerr5.setText(strErrItems[4]);
		pmdrerr6.setText(strErrItems[5]);
		pmdrerr7.setText(strErrItems[6]);
		pmdrerr8.setText(strErrItems[7]);
		
		// Marks the list as read so that handler case 2 skips it until the clear button resets the
		// flag.
		IsErrListRefreshed = true;
	}

	/**
	 * Loads the flashing dialog text and module name from the fdt_mot table, using fixed chip_name
	 * and version_code values.
	 */
	private void getUpData(Context context) {
		Cursor cursor = null;
		try {
			SQLiteDatabase sql = DnHelper.getDBHelper(context).openLink();
			chip_name = "XDR/U1";
			version_code = "XDRSC1R05.00.0";
			String sel = "select * from fdt_mot where version_code = ? and chip_name=? ";

			// The two values are passed as bound parameters. Only the first matching row is used;
			// with no match, memo and mot_name keep their previous values.
			cursor = sql.rawQuery(sel, new String[]{version_code, chip_name});

			if (cursor.moveToFirst()) {
				memo = cursor.getString(cursor.getColumnIndex("memo"));
				mot_name = cursor.getString(cursor.getColumnIndex("mot_name"));
			}
		} finally {
			if (cursor != null)
				cursor.close();
			// The cursor is closed before the link, and both are closed even when the query
			// throws.
			DnHelper.getDBHelper(context).closeLink();
		}
	}
}
