/*
 * Polls ten fault records from the device every three seconds on a background thread and shows
 * them in a list, with a confirmed Clear action and an Exit button. Two volatile flags are shared
 * with the main thread: cango keeps the polling loop alive, and canread gates both device reads
 * and list refreshes. The worker builds a new row list and posts message 1; the handler rebinds it
 * on the main thread. Any failure is posted as message 9, shown in a dialog, and dismissing that
 * dialog stops the worker and closes the screen.
 */
package zaltafen.yt.ytgiem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;

public class FormMFCRcd extends Activity{

	ListView mfclist;
	Button btclear,btexit;
	/**
	 * cango ends the worker loop once cleared; canread is cleared while a dialog is open, while
	 * paused, and during a rebind.
	 */
	volatile boolean cango=true,canread=true,IsOverLoadSet=false;
	Thread mfcthread;
	/**
	 * Replaced wholesale by the worker on each pass and bound to an adapter by FunRecord on the
	 * main thread.
	 */
	ArrayList listItem=new ArrayList();
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gie_mfcrecord);
		mfclist=(ListView) findViewById(R.id.listmfcrcd);
		btclear=(Button) findViewById(R.id.mfclistclear);
		btclear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads stop while the confirmation is open; onDismiss turns them back on
				// whichever button was pressed.
				canread=false;
				AlertDialog al=new AlertDialog.Builder(FormMFCRcd.this)
				.setTitle(Messages.getString("FormMFCRcd.0")).setMessage(Messages.getString("FormMFCRcd.1"))
				.setPositiveButton(Messages.getString("FormMFCRcd.2"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							MyCommRW.WriteAddr(MyMode.Mode02_1);
						} catch (Exception e) {
							// A failed write takes the same error path as a failed poll, so the
							// screen closes after the error dialog.
							Message msg=myhandler.obtainMessage(9, e.toString());
							myhandler.sendMessage(msg);
						}
					}
				}).setNegativeButton(Messages.getString("FormMFCRcd.3"), new DialogInterface.OnClickListener() {
					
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
		btexit=(Button) findViewById(R.id.mfclistexit);
		btexit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 try {
					finish();
				} catch (Exception e) {
				}
			}
		});
		
		mfcthread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					while (cango) {
						if (canread) {
							// A new list is built on each pass, so an adapter bound to the
							// previous list keeps its own rows while this pass fills the new one.
							listItem=new ArrayList();
							// ten fault records, 36 addresses apart
							for (int i = 0; i < 10; i++) {
								// Record i starts at AddrR + i*36, so the third record (i=2) is
								// read from AddrR+72, each LenR long.
								String mfcbyte=MyCommRW.ReadAddr(MyMode.Mode02_1.AddrR+i*36, MyMode.Mode02_1.LenR);
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("seq", String.valueOf(i+1)+";");
								map.put("time", MySysDataDeal.GetDateTime(mfcbyte, 22, 16));
								map.put("runcode", MySysDataDeal.GetString(mfcbyte, 18, 2));
								map.put("errcode", MySysDataDeal.GetString(mfcbyte,20, 2));
								map.put("direction", MyImageInfo.GetDirect(MySysDataDeal.S2Int(mfcbyte, 10, 2)));
								map.put("speed",MySysDataDeal.FormatPara(MySysDataDeal.S2Int(mfcbyte, 6, 4),1000,3));
								map.put("currentf", MySysDataDeal.S2IntS(mfcbyte, 12, 2));
								map.put("targef", MySysDataDeal.S2IntS(mfcbyte, 14, 2));
								map.put("dr",MyImageInfo.GetDoor( MySysDataDeal.S2Int(mfcbyte, 16, 2)));
								listItem.add(map); 
							}
							// Message 1 asks the main thread to rebind the list; it is skipped
							// there if canread has been cleared meanwhile.
							Message msg=myhandler.obtainMessage(1, "fresh");
							myhandler.sendMessage(msg);
							Thread.sleep(3000);
						}
					}
				} catch (Exception err) {
					// Any exception ends polling for good, including an interrupt during the
					// sleep.
					canread=false;
					cango=false;
					Message msg=myhandler.obtainMessage(9, err.toString());
					myhandler.sendMessage(msg);
				}
			}
		});
		mfcthread.start();
	}
	
	/**
	 * Binds the current listItem to a new adapter, mapping the nine keys in order to the nine row
	 * views. It then sleeps 100 ms on the caller's thread.
	 */
	private void FunRecord() throws InterruptedException {
		canread=false;
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem,
                R.layout.gie_mfcrcdline,new String[] {"seq","time","runcode","errcode","direction","speed","currentf","targef","dr"}, 
                new int[] {R.id.errseq,R.id.occurtime,R.id.errruncode,R.id.errcode,
        		R.id.imdirection,R.id.speeddata,R.id.floornow,R.id.floorend,R.id.imdroc}
                );
		mfclist.setAdapter(listItemAdapter);
		canread=true;
		Thread.sleep(100);
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there:
	 * message 1 refreshes the list and message 9 carries error text.
	 */
	Handler myhandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				switch(msg.what){
				case 1:
					if (canread) {
						FunRecord();
					} 
					break;
				case 9:
					// Rethrown so that worker errors and local errors share one catch path.
					throw new Exception((String)msg.obj);
					default:
						break;
				}
				
			} catch (Exception err) {
				canread=false;
				cango=false;
				try {
					// For example, a message 9 carrying "java.io.IOException: x" becomes
					// "java.lang.Exception: java.io.IOException: x" and is shown as
					// "java.io.IOException: x".
					String mess=err.toString().replaceAll("java.lang.Exception:", "").trim();
					AlertDialog dclose=new AlertDialog.Builder(FormMFCRcd.this).setMessage(mess).setNegativeButton(Messages.getString("FormMFCRcd.17"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
					dclose.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Interrupting wakes the worker if it is sleeping before the activity
							// finishes.
							mfcthread.interrupt();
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
			cango=false;
			canread=false;
			if (mfcthread!=null) {
				mfcthread.interrupt();
			}
		} catch (Exception e) {
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		canread=false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		canread=true;
	}
}
