/*
 * Shows and toggles two device settings, read through MyMode.Mode04 (the overload button) and
 * MyMode.Mode03 (the drc button). The drcstate thread polls both with MyCommRW.ReadAddr, stores
 * four characters from each reply, and posts message 1. The handler, on the main looper, then
 * calls FunDrc, which shows each button as on when its field is "FFFF". A button press pauses
 * polling, asks for confirmation, and writes the opposite value. Any failure becomes message 9,
 * which shows an error dialog; dismissing that dialog ends the activity.
 */
package zaltafen.yt.ytgiem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import zaltafen.yt.R;

public class FormDrc extends Activity {

	Button overload, drc;

	Thread drcstate;
	/**
	 * cango ends the polling loop for good. canread only pauses it: it is cleared while a dialog
	 * is open, during FunDrc, and while the activity is paused.
	 */
	volatile boolean cango = true, canread = true;
	/**
	 * Both fields are empty until the first read, so the buttons start in the off state.
	 */
	String overload_date = "", drc_date = "";

	Handler myhandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1:
					if (canread)
						FunDrc();
					break;
				// Message 9 carries error text in obj. Throwing it here sends it through the same
				// catch block that builds the error dialog.
				case 9:
					cango = false;
					canread = false;
					throw new Exception((String) msg.obj);
				}
			} catch (Exception err) {
				canread = false;
				cango = false;
				try {
					// The error text is wrapped twice. For example, an IOException with message
					// "x" is posted as "java.io.IOException: x", rethrown as "java.lang.Exception:
					// java.io.IOException: x", and shown as "java.io.IOException: x".
					String mess = err.toString().replaceAll(
							"java.lang.Exception:", "").trim();
					AlertDialog dclose = new AlertDialog.Builder(FormDrc.this)
							.setMessage(mess)
							.setNegativeButton(Messages.getString("FormDrc.21"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {

										}
									}).create();
					// Closing the error dialog stops the polling thread and finishes the activity.
					dclose.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							drcstate.interrupt();
							FormDrc.this.finish();
						}
					});
					dclose.show();
				} catch (Exception e) {
					Log.e("MyErr", e.toString());
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gie_drc);
		overload = (Button) findViewById(R.id.overloadcancel);
		overload.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Polling pauses while the dialog is open. The dismiss listener below resumes it
				// after either button is pressed.
				canread = false;
				AlertDialog al = new AlertDialog.Builder(FormDrc.this)
						.setTitle(Messages.getString("FormDrc.2"))
						.setMessage(Messages.getString("FormDrc.3"))
						.setPositiveButton(Messages.getString("FormDrc.4"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											// Writes the inverse of the value last read. If the
											// field read FFFF, Para becomes 0x80000000; otherwise
											// it becomes 0x8000FFFF. The low 16 bits change and
											// the high half stays 0x8000.
											if (overload_date.equals("FFFF")) {
												MyMode.Mode04.Para = Long
														.parseLong("80000000",
																16);
											} else {
												MyMode.Mode04.Para = Long
														.parseLong("8000FFFF",
																16);
											}
											// Para is set on the shared static Mode04 object
											// before the write, so the write uses the value chosen
											// just above.
											MyCommRW.WriteAddr(MyMode.Mode04);
										} catch (Exception e) {
											Message msg = myhandler
													.obtainMessage(9,
															e.toString());
											myhandler.sendMessage(msg);
										}
									}
								})
						.setNegativeButton(FormDrc.this.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create();
				al.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						canread = true;
					}
				});
				al.show();
			}
		});

		drc = (Button) findViewById(R.id.drc);
		drc.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

				canread = false;
				AlertDialog al = new AlertDialog.Builder(FormDrc.this)
						.setTitle(getString(R.string.info_tip))
						.setMessage(getString(R.string.want_to_continue))
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											// Uses the same inversion as the overload button,
											// applied to Mode03 and drc_date.
											if (drc_date.equals("FFFF")) {
												MyMode.Mode03.Para = Long
														.parseLong("80000000",
																16);
											} else {
												MyMode.Mode03.Para = Long
														.parseLong("8000FFFF",
																16);
											}
											MyCommRW.WriteAddr(MyMode.Mode03);
										} catch (Exception e) {
											Message msg = myhandler
													.obtainMessage(9,
															e.toString());
											myhandler.sendMessage(msg);
										}
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create();
				al.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						canread = true;
					}
				});
				al.show();
			}
		});

		// Waits 200 ms before the first read. After each read it sleeps 100 ms.
		drcstate = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(200);
					while (cango) {
						if (canread) {
							String byte_overload = MyCommRW.ReadAddr(MyMode.Mode04);
							String byte_drc = MyCommRW.ReadAddr(MyMode.Mode03);
							Log.e("Rundrc", byte_overload + "\r\n" + byte_drc);
							// Keeps characters 6..9 of each reply. A reply shorter than 10
							// characters throws, and the catch below ends polling and reports the
							// error.
							overload_date = byte_overload.substring(6, 10);
							drc_date = byte_drc.substring(6, 10);

							Message msg = myhandler.obtainMessage(1, "fresh");
							myhandler.sendMessage(msg);
							Thread.sleep(100);
						}
					}
				} catch (Exception err) {
					cango = false;
					canread = false;
					Message msg = myhandler.obtainMessage(9, err.toString());
					myhandler.sendMessage(msg);
				}
			}
		});
		drcstate.start();
	}

	/**
	 * Clears canread while it updates the buttons and sets it again at the end. Polling therefore
	 * resumes even if it was paused before this call.
	 */
	private void FunDrc() {
		canread = false;

		// "FFFF" gives the selected_button background and the FormDrc.24 text. Anything else,
		// including an empty string, gives selector_button and FormDrc.25.
		if (overload_date.equals("FFFF")) {
			overload.setBackgroundResource(R.drawable.selected_button);
			overload.setText(Messages.getString("FormDrc.24"));
		} else {
			overload.setBackgroundResource(R.drawable.selector_button);
			overload.setText(Messages.getString("FormDrc.25"));
		}
		if (drc_date.equals("FFFF")) {
			drc.setBackgroundResource(R.drawable.selected_button);
			drc.setText(Messages.getString("FormDrc.27"));
		} else {
			drc.setBackgroundResource(R.drawable.selector_button);
			drc.setText(Messages.getString("FormDrc.28"));
		}
		canread = true;

	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// Stops the loop and interrupts the thread so that it wakes from its sleep.
			cango = false;
			canread = false;
			if (drcstate != null)
				drcstate.interrupt();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Polling runs only while the activity is in the foreground; onPause clears this flag
		// again.
		canread = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		canread = false;
	}
}
