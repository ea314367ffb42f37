/*
 * Shows two version strings and a self-test state read from a device through MyCommRW, using a
 * background thread that polls about every 100 ms. The thread fills the shared fields mpu_vers,
 * inv_vers and state_bit and posts message 1, and the handler copies them into the views on the UI
 * thread. Message 9 carries error text: it stops polling and shows a dialog whose dismissal ends
 * the activity. Three check boxes act as one choice, held in cbindex, which picks the bit pair
 * read from the state and the parameter string written when a start is confirmed.
 */
package zaltafen.yt.ytgiem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import zaltafen.yt.R;

public class FormSelfR extends Activity {
	/**
	 * cango ends the polling loop for good, while canread only suspends it; both are volatile
	 * because the UI thread writes them and the poll thread reads them.
	 */
	volatile boolean cango = true;
	volatile boolean canread = true;
	/**
	 * Set by the first refresh message, after which the poll thread no longer reads versions.
	 */
	boolean verread = false;
	/**
	 * True from a confirmed start write until FunSelfState sees a finished state.
	 */
	boolean selfstart = false;
	String mpu_vers = "";
	String inv_vers = "";
	String state_bit = "";
	// Ctrls;
	EditText selfrstate, mpuver, invver;
	CheckBox pmcj, pmcc, imcj;
	LinearLayout linpm, linim;
	/**
	 * 0 means no box; 1, 2 and 3 stand for pmcj, pmcc and imcj.
	 */
	int cbindex = 0;
	Button btbrake, selfrstart;
	Thread srthread;

	Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1:
					if (canread) {
						if (!verread)
							FunVersion();
						if (selfstart)
							FunSelfState();
					}
					break;
				case 9:
					// Rethrown so that errors from the thread and from the click handlers share
					// the catch below.
					throw new Exception((String) msg.obj);
				}
			} catch (Exception err) {
				canread = false;
				cango = false;
				// Strips the prefix Exception.toString adds, so only the message text shows; other
				// exception types keep their class name.
				String mess = err.toString().replaceAll("java.lang.Exception:", "").trim();
				try {
					AlertDialog dclose = new AlertDialog.Builder(FormSelfR.this).setMessage(mess)
							.setNegativeButton(Messages.getString("FormSelfR.15"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
					// Dismissing the error dialog interrupts the poll thread and closes the
					// activity.
					dclose.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							srthread.interrupt();
							FormSelfR.this.finish();
						}
					});
					dclose.show();
				} catch (Exception e) {
				}
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gie_selfr);
		// Find;
		selfrstate = (EditText) findViewById(R.id.selfrstate);
		mpuver = (EditText) findViewById(R.id.mpuver);
		invver = (EditText) findViewById(R.id.invver);
		pmcj = (CheckBox) findViewById(R.id.pmcj);
		// Checking one box unchecks the other two, and their listeners then set cbindex to 0, so
		// the start confirmation derives cbindex again from the boxes.
		pmcj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (pmcj.isChecked()) {
					cbindex = 1;
					pmcc.setChecked(false);
					imcj.setChecked(false);
					selfrstart.setVisibility(View.VISIBLE);
					selfrstart.setText(Messages.getString("FormSelfR.3")); //$NON-NLS-1$
				} else
					cbindex = 0;
			}
		});
		pmcc = (CheckBox) findViewById(R.id.pmcc);
		pmcc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (pmcc.isChecked()) {
					cbindex = 2;
					pmcj.setChecked(false);
					imcj.setChecked(false);
					selfrstart.setVisibility(View.VISIBLE);
					selfrstart.setText(Messages.getString("FormSelfR.4")); //$NON-NLS-1$
				} else
					cbindex = 0;
			}
		});
		imcj = (CheckBox) findViewById(R.id.imcj);
		imcj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (imcj.isChecked()) {
					cbindex = 3;
					pmcj.setChecked(false);
					pmcc.setChecked(false);
					selfrstart.setVisibility(View.VISIBLE);
					selfrstart.setText(Messages.getString("FormSelfR.5")); //$NON-NLS-1$
				} else
					cbindex = 0;
			}
		});
		linpm = (LinearLayout) findViewById(R.id.linpm);
		linim = (LinearLayout) findViewById(R.id.linim);
		btbrake = (Button) findViewById(R.id.bkstate);
		btbrake.setOnClickListener(new BT_CLICK());
		selfrstart = (Button) findViewById(R.id.selfrstart);
		selfrstart.setOnClickListener(new BT_CLICK());
		// Style;
		if (MyMode.DrStyle != null) {
			if (MyMode.DrStyle.equals(Messages.getString("FormSelfR.0"))) { //$NON-NLS-1$
				linpm.setVisibility(View.VISIBLE);
				linim.setVisibility(View.INVISIBLE);
			} else if (MyMode.DrStyle.equals(Messages.getString("FormSelfR.1"))) { //$NON-NLS-1$
				linpm.setVisibility(View.GONE);
				linim.setVisibility(View.VISIBLE);
			}
		} else
			myhandler.sendMessage(myhandler.obtainMessage(9,
					Messages.getString("FormSelfR.8") //$NON-NLS-1$
			));
		// Read;
		srthread = new Thread(new Runnable() {

			public void run() {
				try {
					Thread.sleep(100);
					while (cango) {
						if (canread) {
							// version;
							if (!verread) {
								// The versions are stored only when both reads return non-null.
								String GieVer = MyCommRW.ReadAddr(MyMode.Mode13);
								String InvVer = MyCommRW.ReadAddr(MyMode.Mode13_1);
								if (GieVer != null && InvVer != null) {
									// Each byte comes from a hex pair starting at character 6,
									// using pairs 6-7, 8-9 and so on up to 30-31, so GieVer must
									// hold at least 32 characters.
									byte[] bytes = new byte[13];
									for (int i = 0; i < 13; i++)
										bytes[i] = (byte) (Integer
												.parseInt(GieVer.substring(i * 2 + 6, i * 2 + 8), 16) & 0xff);
									mpu_vers = new String(bytes);
									// Built from 4 characters at offset 6, passed through S2Int
									// and FormatPara with 100 and 2, plus the first 7 characters
									// of GetString from offset 10 with length 8.
									inv_vers = "V" + MySysDataDeal.FormatPara(MySysDataDeal.S2Int(InvVer, 6, 4), 100, 2) + " " + MySysDataDeal.GetString(InvVer, 10, 8).substring(0, 7); //$NON-NLS-1$ //$NON-NLS-2$
									Log.e("ver", mpu_vers + inv_vers); //$NON-NLS-1$
								}
							}
							// state;
							if (selfstart) {
								String self_data = MyCommRW.ReadAddr(MyMode.Mode16);
								// The box picks the bit start passed to GetBit for the byte at
								// offset 6: 6 for case 1, 4 for case 2, 2 for case 3, each with
								// width 2. With cbindex 0, state_bit keeps its last value.
								switch (cbindex) {
								case 1:
									state_bit = MySysDataDeal.GetBit(MySysDataDeal.S2Int(self_data, 6, 2), 6, 2);
									break;
								case 2:
									state_bit = MySysDataDeal.GetBit(MySysDataDeal.S2Int(self_data, 6, 2), 4, 2);
									break;
								case 3:
									state_bit = MySysDataDeal.GetBit(MySysDataDeal.S2Int(self_data, 6, 2), 2, 2);
									break;
								}
							}
							// fresh UI;
							Message msg = myhandler.obtainMessage(1, "fresh"); //$NON-NLS-1$
							myhandler.sendMessage(msg);
							Thread.sleep(100);
						}
					}
				} catch (Exception e) {
					// Any exception, including the interrupt sent from onDestroy or the error
					// dialog, stops the loop and reports through message 9.
					cango = false;
					canread = false;
					Message msg = myhandler.obtainMessage(9, e.toString());
					myhandler.sendMessage(msg);
				}
			}
		});
		srthread.start();
	}

	// Fun - FunSelfState;
	private void FunSelfState() {
		if (state_bit.equals("00")) { //$NON-NLS-1$
			selfrstate.setText(Messages.getString("FormSelfR.29")); //$NON-NLS-1$
		} else if (state_bit.equals("01")) { //$NON-NLS-1$
			selfrstate.setText(Messages.getString("FormSelfR.31")); //$NON-NLS-1$
			selfstart = false;
			selfrstart.setEnabled(true);
		} else if (state_bit.equals("11")) { //$NON-NLS-1$
			selfrstate.setText(Messages.getString("FormSelfR.33")); //$NON-NLS-1$
			selfstart = false;
			selfrstart.setEnabled(true);
		}
	}

	/**
	 * Also marks the versions as read, even when the thread has not yet filled them.
	 */
	private void FunVersion() {
		mpuver.setText(mpu_vers);
		invver.setText(inv_vers);
		verread = true;
	}

	public void onDestroy() {
		try {
			super.onDestroy();
			// Clearing both flags before the interrupt keeps the loop from starting another pass.
			cango = false;
			canread = false;
			if (srthread != null) {
				srthread.interrupt();
			}
		} catch (Exception e) {
		}
	}

	public void onResume() {
		super.onResume();
		canread = true;
	}

	public void onPause() {
		super.onPause();
		// Suspends polling while the activity is paused, and onResume turns it back on.
		canread = false;
	}

	/**
	 * Both buttons share this listener. Each one pauses polling while its dialog is open, and
	 * dismissing the dialog resumes polling whether or not it was confirmed.
	 */
	class BT_CLICK implements View.OnClickListener {
		public void onClick(View v) {
			if (v == btbrake) {
				canread = false;
				AlertDialog al = new AlertDialog.Builder(FormSelfR.this).setTitle(Messages.getString("FormSelfR.16")) //$NON-NLS-1$
						.setMessage(Messages.getString("FormSelfR.17")) //$NON-NLS-1$
						.setPositiveButton(Messages.getString("FormSelfR.18"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Called before the write, and any exception from either call
									// is shown through message 9.
									MyCommRW.RunningCheck(2);
									MyCommRW.WriteAddr(MyMode.Mode69);
								} catch (Exception e) {
									Message msg = myhandler.obtainMessage(9, e.toString());
									myhandler.sendMessage(msg);
								}
							}
						}).setNegativeButton(Messages.getString("FormSelfR.19"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
				al.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						canread = true;
					}
				});
				al.show();
			} else if (v == selfrstart) {
				canread = false;
				AlertDialog al = new AlertDialog.Builder(FormSelfR.this).setTitle(Messages.getString("FormSelfR.20")) //$NON-NLS-1$
						.setMessage(Messages.getString("FormSelfR.21")) //$NON-NLS-1$
						.setPositiveButton(Messages.getString("FormSelfR.22"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Derived again from the boxes because the box listeners may
									// have reset cbindex to 0.
									if (pmcj.isChecked())
										cbindex = 1;
									else if (pmcc.isChecked())
										cbindex = 2;
									else if (imcj.isChecked())
										cbindex = 3;
									// check;
									if (cbindex == 0) {
										// Goes to message 9, which ends the activity once its
										// dialog is dismissed.
										throw new Exception(Messages.getString("FormSelfR.23")); //$NON-NLS-1$
									} else {
										switch (cbindex) {
										case 1:
											// The string is stored in the shared Mode16 before the
											// write, so it stays there afterwards.
											MyMode.Mode16.Para2 = "800100401434FFFF"; //$NON-NLS-1$
											break;
										case 2:
											MyMode.Mode16.Para2 = "800100401442FFFF"; //$NON-NLS-1$
											break;
										case 3:
											MyMode.Mode16.Para2 = "800100401444FFFF"; //$NON-NLS-1$
											break;
										}
										MyCommRW.WriteAddr(MyMode.Mode16.AddrW, MyMode.Mode16.LenW, MyMode.Mode16.Para2, true, 1);
									}
									// Reached only when the write returns without an exception,
									// and only then does state polling begin.
									canread = true;
									selfstart = true;
								} catch (Exception e) {
									Message msg = myhandler.obtainMessage(9, e.toString());
									myhandler.sendMessage(msg);
								}
							}
						}).setNegativeButton(Messages.getString("FormSelfR.27"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
				al.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						canread = true;
					}
				});
				al.show();
			}
		}
	};
}
