/*
 * A device memory screen that polls and writes single words at two kinds of addresses: a
 * six-character hex address read through MyCommRW.ReadAddr and a four-character address read
 * through MyCommRW.ReadINV. Text watchers turn typed addresses and new data into enable flags and
 * cached strings. A background thread reads each enabled address every 100 ms, keeps the four
 * characters at offsets 6 to 9 of each reply, and posts to myhandler, which copies them into the
 * display fields. The canread flag pauses polling and cango ends it. Any fatal error shows a
 * dialog whose dismissal finishes the activity.
 */
package zaltafen.yt.ytgiem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import zaltafen.yt.R;

public class FormPara extends Activity {

	/**
	 * Written on the UI thread and read by the polling thread, hence volatile; canread gates each
	 * iteration while cango ends the loop.
	 */
	volatile boolean cango = true;
	volatile boolean canread = true;
	/**
	 * The address flags (no A suffix) enable polling; a write also needs the matching A flag,
	 * which is set only when the new data field holds exactly four characters.
	 */
	boolean writeenablerom = false;
	boolean writeenableromA = false;
	boolean writeenableinv = false;
	boolean writeenableinvA = false;
	EditText adrrom, datarom, adrinv, datainv, datanewrom, datanewinv;
	Button btwrom, btwinv;
	TextView messrom, messinv;
	/**
	 * Cached by the text watchers; RomDATA and InvDATA are upper-cased.
	 */
	String RomAdr = "", InvAdr = "", RomDATA = "", InvDATA = "";
	/**
	 * Tells the shared positive-button handler which write the open dialog confirms.
	 */
	boolean ifrom = true;
	Thread parathread;
	/**
	 * Written by the polling thread and shown on the UI thread by ParaRom and ParaInv.
	 */
	String datampuold = "", datainvold = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gie_memoryrw);
		messrom = (TextView) findViewById(R.id.errmessepprom);
		messinv = (TextView) findViewById(R.id.errmessinv);
		adrrom = (EditText) findViewById(R.id.adrrom);
		adrrom.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit hides the old error. A five-character entry such as "1A2B3" disables
				// reads and clears both data fields, and clearing datanewrom also resets
				// writeenableromA through its watcher. "1A2B3C" enables reads and caches the
				// address.
				messrom.setVisibility(View.GONE);
				if (adrrom.getText().toString().length() != 6) {
					writeenablerom = false;
					datarom.setText("");
					datanewrom.setText("");
				} else if (adrrom.getText().toString().length() == 6) {
					writeenablerom = true;
					RomAdr = adrrom.getText().toString();
				}
			}
		});
		datarom = (EditText) findViewById(R.id.datarom);
		datanewrom = (EditText) findViewById(R.id.datanewrom);
		datanewrom.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				messrom.setVisibility(View.GONE);
				if (datanewrom.getText().toString().length() != 4) {
					writeenableromA = false;
				} else if (datanewrom.getText().toString().length() == 4) {
					writeenableromA = true;
					RomDATA = datanewrom.getText().toString().toUpperCase();
				}
			}
		});
		adrinv = (EditText) findViewById(R.id.adrinv);
		adrinv.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				messinv.setVisibility(View.GONE);
				// Same rule as the six-character address field, but the required length here is
				// four.
				if (adrinv.getText().toString().length() != 4) {
					writeenableinv = false;
					datainv.setText("");
					datanewinv.setText("");
				} else if (adrinv.getText().toString().length() == 4) {
					writeenableinv = true;
					InvAdr = adrinv.getText().toString();
				}
			}
		});
		datainv = (EditText) findViewById(R.id.datainv);
		datanewinv = (EditText) findViewById(R.id.datanewinv);
		datanewinv.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				messinv.setVisibility(View.GONE);
				if (datanewinv.getText().toString().length() != 4) {
					writeenableinvA = false;
				} else if (datanewinv.getText().toString().length() == 4) {
					writeenableinvA = true;
					InvDATA = datanewinv.getText().toString().toUpperCase();
				}
			}
		});
		btwrom = (Button) findViewById(R.id.btwrom);
		btwrom.setOnClickListener(new BT_CLICK());
		btwinv = (Button) findViewById(R.id.btwinv);
		btwinv.setOnClickListener(new BT_CLICK());
		parathread = new Thread(new Runnable() {

			public void run() {
				try {
					String bDataRom = "", bDataInv = "";
					while (cango) {
						if (canread) {
							if (writeenablerom) {
								try {
									// The address is parsed as hex, so "00100A" becomes 4106. A
									// non-hex address, or a reply shorter than ten characters at
									// the substring below, sends code 7, which stops ROM polling
									// and shows the error.
									bDataRom = MyCommRW.ReadAddr(Long
											.parseLong(RomAdr, 16), 2);
									datampuold = bDataRom.substring(6, 10);
									Log.e("ParaMPU",bDataRom);
								} catch (Exception err) {
								Message msg =	myhandler.obtainMessage(7, err.toString());
								myhandler.sendMessage(msg);
								}
							}
							Log.e("ParaInv",String.valueOf(writeenableinv));
							if (writeenableinv) {
								try {
									bDataInv = MyCommRW.ReadINV(InvAdr, 2);
									datainvold = bDataInv.substring(6, 10);
									Log.e("ParaINV",bDataInv);
								} catch (Exception err) {
								Message msg =	myhandler.obtainMessage(8, err.toString());
								myhandler.sendMessage(msg);
								}
							}
							// Posted on every pass, even when neither address is enabled.
							Message msg = myhandler.obtainMessage(1, "fresh");
							myhandler.sendMessage(msg);
							Thread.sleep(100);
						}
					}
				} catch (Exception e) {
					// Reached on errors outside the inner catches, such as the interrupt from
					// onDestroy during sleep; code 9 then closes the screen.
					canread = false;
					cango = false;
					Message msg = myhandler.obtainMessage(9, e.toString());
					Log.e("Para", e.toString());
					myhandler.sendMessage(msg);
				}
			}
		});
		parathread.start();
	}

	private void ParaRom() {
		datarom.setText(datampuold);
	}

	private void ParaInv() {
		datainv.setText(datainvold);
	}

	/**
	 * Clearing both flags stops the loop, and the interrupt wakes the thread if it is sleeping.
	 */
	public void onDestroy() {
		try {
			super.onDestroy();
			cango = false;
			canread = false;
			if (parathread != null) {
				parathread.interrupt();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The thread keeps running but skips reads until onResume sets the flag again.
	 */
	public void onPause() {
		super.onPause(); // Always call the superclass method first
		canread = false;

	}

	public void onResume() {
		super.onResume(); // Always call the superclass method first
		canread = true;

	}

	Handler myhandler = new Handler() {
		public void handleMessage(final Message msg) { // handle message
			try {
				// Codes: 1 refresh, 7 ROM read error, 8 INV read error, 9 fatal.
				switch (msg.what) {
				case 1:
					// Checked again because refresh messages queued before a pause or a write
					// dialog can still arrive.
					if (canread) {
						if (writeenablerom) {
							ParaRom();
						}
						if (writeenableinv) {
							ParaInv();
						}
					}
					break;
				case 7:
					writeenablerom = false;
					messrom.setText((String) msg.obj);
					messrom.setVisibility(View.VISIBLE);
					break;
				case 8:
					writeenableinv = false;
					messinv.setText((String) msg.obj);
					messinv.setVisibility(View.VISIBLE);
					break;
				case 9:
					canread = false;
					cango = false;
					// Rethrown so the fatal case shares the catch block's closing dialog.
					throw new Exception((String) msg.obj);
				}
			} catch (Exception err) {
				canread = false;
				cango = false;
				// Removes the exception class prefix so only its message is shown.
				String mess = err.toString().replaceAll("java.lang.Exception:",
						"").trim();
				try {
					AlertDialog dclose = new AlertDialog.Builder(FormPara.this)
							.setMessage(mess)

							.setNegativeButton(Messages
									.getString("FormPara.17"),//$NON-NLS-1$
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create();
					// Closing the error dialog by either route interrupts the poller and ends the
					// activity.
					dclose
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									parathread.interrupt();
									FormPara.this.finish();
								}
							});
					dclose.show();
				} catch (Exception ee) {

				}
			}
		}
	};

	class BT_CLICK implements View.OnClickListener {
		public void onClick(View v) {
			// Polling stops while a write is confirmed. It resumes on a failed check below or when
			// the dialog is dismissed.
			canread = false;
			String messageshow = "";
			if (v == btwrom) {
				// The empty branch only means both flags must be set to continue.
				if (writeenablerom && (writeenableromA)) {
				} else {
					messrom.setText(Messages.getString("FormPara.19"));//$NON-NLS-1$
					messrom.setVisibility(View.VISIBLE);
					canread = true;
					return;
				}
				ifrom = true;
				// The confirmation shows the address, the value last read from the display field
				// and the new value.
				messageshow = Messages.getString("FormPara.20") + RomAdr//$NON-NLS-1$
						+ Messages.getString("FormPara.21") + datarom.getText().toString().toUpperCase()//$NON-NLS-1$
						+ Messages.getString("FormPara.22") + RomDATA + Messages.getString("FormPara.23");//$NON-NLS-1$ //$NON-NLS-2$
			} else if (v == btwinv) {
				if (writeenableinv && (writeenableinvA)) {
				} else {
					messinv.setText(Messages.getString("FormPara.24"));//$NON-NLS-1$
					messinv.setVisibility(View.VISIBLE);
					canread = true;
					return;
				}
				ifrom = false;
				messageshow = Messages.getString("FormPara.25") + InvAdr//$NON-NLS-1$
						+ Messages.getString("FormPara.26") + datainv.getText().toString().toUpperCase()//$NON-NLS-1$
						+ Messages.getString("FormPara.27") + InvDATA + Messages.getString("FormPara.28");//$NON-NLS-1$ //$NON-NLS-2$
			}
			AlertDialog al = new AlertDialog.Builder(FormPara.this).setTitle(
					Messages.getString("FormPara.29")).setMessage(messageshow)//$NON-NLS-1$
					.setPositiveButton(
							Messages.getString("FormPara.30"),//$NON-NLS-1$
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									try {
										if (ifrom) {
											// With RomAdr "00100A" and RomDATA "12AB" the payload
											// is "80010000100A12AB".
											MyCommRW.WriteAddr(
													MyMode.ModeEE.AddrW,
													MyMode.ModeEE.LenW,
													"800100" + RomAdr//$NON-NLS-1$
															+ RomDATA, true, 2);
											// Clearing the field fires its watcher, which resets
											// writeenableromA, so a repeat write needs new data
											// typed.
											datanewrom.setText("");
										} else {
											MyCommRW.WriteINV(InvAdr, 2,
													InvDATA);
											datanewinv.setText("");
										}

									} catch (Exception e) {
										// A failed write goes through code 9 and closes the
										// screen.
										Message msg = myhandler.obtainMessage(
												9, e.toString());
										myhandler.sendMessage(msg);
									}
								}
							}).setNegativeButton(
							Messages.getString("FormPara.34"),//$NON-NLS-1$
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			// Runs after either button, so polling resumes after a write or a cancel.
			al.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					canread = true;
				}
			});
			al.show();
		}
	}
}
