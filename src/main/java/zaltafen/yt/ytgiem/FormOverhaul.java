/*
 * Drives a device's overhaul mode from a screen with Up and Down hold buttons and an on/off
 * toggle. Touch listeners record which button is held. A background loop turns that state into a
 * Mode17 parameter, writes it, and reads back a status reply, polling every 1 ms while a button is
 * held and every 100 ms otherwise. The loop stores floor text, a direction image, and, only when
 * idle, the mode text and overhaul state, then posts message 1 so FunOverhaul can copy them to the
 * views on the main thread. Errors go to the handler as message 9, which shows them and closes the
 * screen.
 */
package zaltafen.yt.ytgiem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import zaltafen.yt.R;

public class FormOverhaul extends Activity{
	EditText crtfl,acdmode;
	ImageView dir;
	Drawable dirhual;
	Button up,dn,overhualopen;
	volatile boolean cango=true,canread=true;
	Thread overhualthread;
	/**
	 * Four characters taken from offsets 6 to 10 of the last idle reply; "FFFF" selects the
	 * toggle's value and look and enables Up and Down.
	 */
	String OverHual_State="";
	int waitms=100;
	boolean UpPressed=false,DnPressed=false;
	/**
	 * Index 0 holds the floor text and index 1 the mode text, written by the worker and read by
	 * FunOverhaul.
	 */
	String []textstr=new String[2];
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gie_overhaul);
		crtfl=(EditText) findViewById(R.id.crtfl);
		acdmode=(EditText) findViewById(R.id.acdmode);
		dir=(ImageView) findViewById(R.id.crtdir);
		up=(Button) findViewById(R.id.overhualup);
		up.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press sets the flag and the pressed image; release or cancel clears both.
				// Returning false lets the button's own touch handling continue.
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					UpPressed=true;
					up.setBackgroundResource(R.drawable.btnup2);
				} else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
					UpPressed=false;
					up.setBackgroundResource(R.drawable.btnup);
				}
				return false;
			}
		});
		dn=(Button) findViewById(R.id.overhualdn);
		dn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Mirrors the Up listener for the Down button.
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					DnPressed=true;
					dn.setBackgroundResource(R.drawable.btndn2);
				} else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
					DnPressed=false;
					dn.setBackgroundResource(R.drawable.btndn);
				}
				return false;
			}
		});
		overhualopen=(Button) findViewById(R.id.overhaulopen);
		overhualopen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Polling pauses while the dialog is open so the loop does not overwrite
				// Mode17.Para; onDismiss resumes it.
				canread=false;
				AlertDialog al=new AlertDialog.Builder(FormOverhaul.this).setTitle(Messages.getString("FormOverhaul.1")).setMessage(Messages.getString("FormOverhaul.2"))
				.setPositiveButton(Messages.getString("FormOverhaul.3"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// toggle overhaul mode: off when currently on, on otherwise
							if (OverHual_State.equals("FFFF")) {
								MyMode.Mode17.Para=Long.parseLong("80000000", 16);
							} else {
								MyMode.Mode17.Para=Long.parseLong("8000FFFF", 16);
							}
							// Writes Para to AddrW and reads LenR from AddrR; the reply is dropped
							// here, and the next idle poll picks up the new state.
							MyCommRW.RWAddr(MyMode.Mode17.AddrW, MyMode.Mode17.Para, MyMode.Mode17.AddrR, MyMode.Mode17.LenR);
						} catch (Exception e) {
							Message msg=myhandler.obtainMessage(9, e.toString());
							myhandler.sendMessage(msg);
						}
					}
				}).setNegativeButton(Messages.getString("FormOverhaul.7"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
				al.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						canread=true;
					}
				});
				al.show();
			}
		});
		overhualthread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Waits 100 ms before the first poll.
					Thread.sleep(100);
					while (cango) {
						if (canread) {
							// poll fast while a run button is held
							if (UpPressed || DnPressed) {
								waitms=1;
							} else {
								waitms=100;
							}
							// Neither button or both buttons held give the zero parameter; only Up
							// gives 8001FFFF and only Down gives 8002FFFF.
							if (!UpPressed && !DnPressed) {
								MyMode.Mode17.Para=Long.parseLong("00000000", 16);
							} else if (UpPressed && !DnPressed) {
								MyMode.Mode17.Para=Long.parseLong("8001FFFF", 16);
							} else if (DnPressed && !UpPressed) {
								MyMode.Mode17.Para=Long.parseLong("8002FFFF", 16);
							} else {
								MyMode.Mode17.Para=Long.parseLong("00000000", 16);
							}
							// Rechecked because a dialog or onPause may have cleared canread since
							// the check above.
							if (canread) {
								Log.e("huaul", String.valueOf(MyMode.Mode17.Para));
								String bData=MyCommRW.RWAddr(MyMode.Mode17.AddrW, MyMode.Mode17.Para, MyMode.Mode17.AddrR, MyMode.Mode17.LenR);
								Log.e("OverHual", bData);
								// Floor text is read from offset 20 (2 chars) and the direction
								// from offset 16 (2 chars) on every poll.
								textstr[0]=MySysDataDeal.S2IntS(bData, 20, 2);
								dirhual=MyImageInfo.GetDirectImg(MySysDataDeal.S2Int(bData, 16, 2));
								// Mode text and state update only while idle, so during a held run
								// they keep their last idle values.
								if (!UpPressed && !DnPressed) {
									textstr[1]=MyXMLDataGet.GetACD(bData.substring(12, 14));
									OverHual_State=bData.substring(6, 10);
								}
								
							}
							Message msg=myhandler.obtainMessage(1, "fresh");
							myhandler.sendMessage(msg);
							// Waits 1 ms while a button is held, otherwise 100 ms.
							Thread.sleep(waitms);
						}
					}
				} catch (Exception e) {
					// Any exception, including an interrupt from onDestroy or the error dialog,
					// ends the loop.
					cango=false;
					canread=false;
					Message msg=myhandler.obtainMessage(9, e.toString());
					myhandler.sendMessage(msg);
				}
			}
		});
		overhualthread.start();
	}
	
	/**
	 * Runs on the main thread. It always shows floor and direction, and updates the mode text, the
	 * toggle's look and text, and whether Up and Down are enabled only when no button is held.
	 */
	private void FunOverhaul() {
		crtfl.setText(textstr[0]);
		dir.setBackgroundDrawable(dirhual);
		if (!UpPressed && !DnPressed) {
			acdmode.setText(textstr[1]);
			if (OverHual_State.equals("FFFF")) {
				overhualopen.setBackgroundResource(R.drawable.selected_button);
				overhualopen.setText(Messages.getString("FormOverhaul.19"));
				up.setEnabled(true);
				dn.setEnabled(true);
			} else {
				overhualopen.setBackgroundResource(R.drawable.selector_button);
				overhualopen.setText(Messages.getString("FormOverhaul.20"));
				up.setEnabled(false);
				dn.setEnabled(false);
				}
		}
	}
	
	/**
	 * Same pattern as the other screens: message 1 refreshes the views and message 9 is rethrown
	 * into the error dialog.
	 */
	Handler myhandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				switch(msg.what){
				case 1:
					if (canread) {
						FunOverhaul();
					} 
					break;
				case 9:
					throw new Exception((String)msg.obj);
					default:
						break;
				}
				
			} catch (Exception err) {
				canread=false;
				cango=false;
				// Strips the prefix added when message 9's text is rewrapped, leaving the original
				// exception text.
				String mess=err.toString().replaceAll("java.lang.Exception:", "").trim();
				try {
					AlertDialog dclose=new AlertDialog.Builder(FormOverhaul.this).setMessage(mess).setNegativeButton(Messages.getString("FormOverhaul.17"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
					dclose.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Stops the worker before the screen finishes.
							overhualthread.interrupt();
							finish();
						}
					});
					dclose.show();
				} catch (Exception e) {
				}
			}
		}
		
	};

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// Clearing the flags ends the loop after its current pass; the interrupt cuts a
			// pending sleep short.
			cango=false;
			canread=false;
			if (overhualthread!=null) {
				overhualthread.interrupt();
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		canread=true;
	}
	@Override
	public void onPause() {
		super.onPause();
		// Polling stops while the screen is hidden; onResume restarts it.
		canread=false;
	}
}
