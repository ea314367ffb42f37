/*
 * Polls four level values from the device on a background thread and shows them in four edit
 * fields through a main-looper handler, and lets the user write one of them back. The thread reads
 * MyMode.Mode12, fills textstr and posts message 1, and the handler copies textstr into the fields
 * via FunFloorLocate. The set button switches an edit mode that stops refreshing and enables the
 * radio groups. Picking a group chooses the field and its Para2 prefix, and confirm writes that
 * prefix plus the field's value. The volatile flags cango (loop alive) and canread (reads and
 * refresh allowed) are shared by the thread, handler, listeners and lifecycle methods. Any error
 * becomes message 9, shown in a dialog whose dismissal ends the activity.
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class FormLevel extends Activity{
	Button btset,btconfirm;
	EditText erchoose,etrb1,etrb2,etrb3,etrb4;
	RadioGroup rb1,rb2,rb3,rb4;
	RadioButton lsup,lsdn,hsup,hsdn;
	Thread locthread;
	/**
	 * changeGroup mutes RB_CHANGE while it clears the other groups. CtlEnableTwo is true while
	 * edit mode is on.
	 */
	volatile boolean cango=true,canread=true,changeGroup=false,CtlEnableTwo=false;
	String textstr[]=new String[4];
	Handler myhandler=new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			try{
			switch (msg.what) { 
				case 1:{
					// Refresh is skipped in edit mode so the value being typed is not overwritten
					// by polled data.
					if(CtlEnableTwo==false&&canread==true) FunFloorLocate();
						break;
			    }
				case 9:{
					// Rethrowing sends errors from the thread and from the write dialog into the
					// one catch below, so both are shown the same way.
					throw new Exception((String)msg.obj);
				}
		   }
		}catch(Exception err){  
			// Both flags are cleared first so the thread stops reading and posting refreshes under
			// the error dialog.
			canread=false;cango =false;
			try{
				String mess=LogModel.getMsg(err.toString());
				AlertDialog dclose=new  AlertDialog.Builder(FormLevel.this).setMessage(mess)
						.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() { 
							@Override  
							public void onClick(DialogInterface dialog, int which) { 
							}  
						}).create();
				dclose.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Interrupting wakes the thread if it is sleeping before the activity closes.
					locthread.interrupt();finish();
				}			
				});
				dclose.show();
			}
			catch(Exception ecall){  }
	   	}
	 }
	};
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gie_flrloc);
    btset=(Button)findViewById(R.id.pcset); btset.setOnClickListener(new BT_CLICK());
	btconfirm=(Button)findViewById(R.id.pcconfirm); btconfirm.setOnClickListener(new BT_CLICK());btconfirm.setEnabled(false);
	etrb1=(EditText)findViewById(R.id.etrb1);etrb2=(EditText)findViewById(R.id.etrb2);
	etrb3=(EditText)findViewById(R.id.etrb3);etrb4=(EditText)findViewById(R.id.etrb4);
	rb1=(RadioGroup)findViewById(R.id.rrlev1);rb1.setOnCheckedChangeListener(new RB_CHANGE());
	rb2=(RadioGroup)findViewById(R.id.rrlev2);rb2.setOnCheckedChangeListener(new RB_CHANGE());
	rb3=(RadioGroup)findViewById(R.id.rrlev3);rb3.setOnCheckedChangeListener(new RB_CHANGE());
	rb4=(RadioGroup)findViewById(R.id.rrlev4);rb4.setOnCheckedChangeListener(new RB_CHANGE());
	lsup=(RadioButton)findViewById(R.id.lsup);lsdn=(RadioButton)findViewById(R.id.lsdn);
	hsup=(RadioButton)findViewById(R.id.hsup);hsdn=(RadioButton)findViewById(R.id.hsdn);

	locthread=new Thread(new Runnable(){
		@Override
		public void run() {
			try{Thread.sleep(200);
				while (cango) {
					if(canread){  
						String data1=MyCommRW.ReadAddr(MyMode.Mode12);
						// Each value is the integer S2Int gives for 4 characters of the reply, at
						// offsets 6, 10, 14 and 18. Masking and casting to short makes it signed
						// 16-bit, so 65534 is shown as "-2".
						textstr[0]=Integer.toString((short)(MySysDataDeal.S2Int(data1, 6, 4)&0XFFFF));
						textstr[1]=Integer.toString((short)(MySysDataDeal.S2Int(data1, 10, 4)&0XFFFF));
						textstr[2]=Integer.toString((short)(MySysDataDeal.S2Int(data1, 14, 4)&0XFFFF));
						textstr[3]=Integer.toString((short)(MySysDataDeal.S2Int(data1, 18, 4)&0XFFFF));
						Message msg =myhandler.obtainMessage(1,"fresh");
						myhandler.sendMessage(msg);		
						Log.e("Level", data1);
						Thread.sleep(150);
					}}
			}catch(Exception err){  
				canread=false;cango =false;
				Message msg =myhandler.obtainMessage(9,err.toString());
				myhandler.sendMessage(msg);
			}
		}
	});
	locthread.start();

  }
  private void FunFloorLocate(){
	  // canread is held off while the four fields are copied from textstr.
	  canread=false;
	  etrb1.setText(textstr[0]);etrb2.setText(textstr[1]);
	  etrb3.setText(textstr[2]);etrb4.setText(textstr[3]);
	  canread=true;
  }
	/**
	 * Toggles edit mode: enables or disables the confirm button and the four radio buttons, and
	 * unchecks them. It keeps all fields disabled until a group is chosen, and pauses reading
	 * while editing.
	 */
	private void CtlSetTwo(){
		CtlEnableTwo=!CtlEnableTwo;  
		btconfirm.setEnabled(CtlEnableTwo); 
		lsup.setEnabled(CtlEnableTwo); lsdn.setEnabled(CtlEnableTwo); 
		hsup.setEnabled(CtlEnableTwo); hsdn.setEnabled(CtlEnableTwo);
		lsup.setChecked(false); lsdn.setChecked(false); 
		hsup.setChecked(false); hsdn.setChecked(false);
		// Fields are disabled on both entering and leaving edit mode; RB_CHANGE re-enables only
		// the chosen one.
		etrb1.setEnabled(false); etrb2.setEnabled(false); etrb3.setEnabled(false); etrb4.setEnabled(false);
		if(CtlEnableTwo){ btset.setBackgroundResource(R.drawable.selected_button); }
		else{ btset.setBackgroundResource(R.drawable.selector_button); }
		canread=!CtlEnableTwo;
	}
  @Override
  public void onPause(){
	  super.onPause();
	  canread=false;
  }
	@Override
	public void onResume() {
		super.onResume(); canread=true;
	}
	public void onDestroy(){
		try{
			super.onDestroy(); cango=false;canread=false;
			if(locthread!=null) locthread.interrupt();
		}catch(Exception err){}
	}
  class BT_CLICK implements View.OnClickListener{ 
	    @Override
	    public void onClick(final View v) {
	    	// Reading pauses on any button; for confirm the dialog's dismiss listener restores it,
	    	// for set CtlSetTwo decides.
	    	try{canread =false;
	    		if(v==btset) CtlSetTwo();
		    	else if(v==btconfirm){ AlertDialog al=new AlertDialog.Builder(FormLevel.this).setTitle(getString(R.string.info_tip))
					.setMessage(getString(R.string.successfully)) .setPositiveButton(getString(R.string.confirm),   
					 new DialogInterface.OnClickListener() { @Override  
			                public void onClick(DialogInterface dialog, int which) {   
			                  try{ 
			                	  // selected group's prefix followed by the entered value as 4 hex digits
			                	  String para=MyMode.Mode12.Para2.substring(0,4)+String.format("%04x",Integer.valueOf(erchoose.getText().toString().trim()) & 0xffff).toUpperCase();
			        			  // With group 2 (prefix "8001") and value 300, para is
			        			  // "8001012C"; -1 gives "8001FFFF". If no group has ever been
			        			  // chosen, erchoose is null; that exception, like non-numeric
			        			  // input, is reported as message 9. After the write, CtlSetTwo
			        			  // leaves edit mode.
			        			  MyCommRW.WriteAddr(MyMode.Mode12.AddrW,MyMode.Mode12.LenW,para,false,0);
				        		  CtlSetTwo();  
			                  }catch(Exception e){
			                	  Message msg =myhandler.obtainMessage(9,e.toString());
			                	  myhandler.sendMessage(msg);  	
			                  }
			                } 
			            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {   
			                @Override  
			                public void onClick(DialogInterface dialog, int which) {  
			                }  
			            }) .create(); 
	                // Reading resumes on either button; while edit mode is still on, the check in
	                // the handler keeps the fields from refreshing.
	                al.setOnDismissListener(new DialogInterface.OnDismissListener(){@Override	public void onDismiss(DialogInterface dialog) {	canread=true;	} });
			    al.show();} 
	    		
	    	}catch(Exception err){  	
	    	}
	    }
	 }
  //对其进行监听
	class RB_CHANGE implements RadioGroup.OnCheckedChangeListener{      
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
		   // clearCheck reports -1, which is ignored.
		   if(null!=group&&checkedId>-1) {
			   // While one group's branch runs, changeGroup is true, so the callbacks from
			   // clearing the other groups do nothing; the four groups thus act as one exclusive
			   // choice.
			   if(changeGroup!=true) {
				   if(group==rb1){ changeGroup=true; etrb1.setEnabled(true);etrb2.setEnabled(false);etrb3.setEnabled(false);etrb4.setEnabled(false);
				   // Groups 1 to 4 map to prefixes "8000" to "8003", and erchoose points at the
				   // field whose value is written on confirm.
				   rb2.clearCheck();rb3.clearCheck();rb4.clearCheck();MyMode.Mode12.Para2="8000";erchoose=etrb1;changeGroup=false;}
				   else if(group==rb2){ changeGroup=true; etrb2.setEnabled(true);etrb1.setEnabled(false);etrb3.setEnabled(false);etrb4.setEnabled(false);
				   rb1.clearCheck();rb3.clearCheck();rb4.clearCheck();MyMode.Mode12.Para2="8001";erchoose=etrb2;changeGroup=false;}
				   else if(group==rb3) { changeGroup=true; etrb3.setEnabled(true);etrb2.setEnabled(false);etrb1.setEnabled(false);etrb4.setEnabled(false);
				   rb1.clearCheck();rb2.clearCheck();rb4.clearCheck();MyMode.Mode12.Para2="8002";erchoose=etrb3;changeGroup=false;}
				   else if(group==rb4) {  changeGroup=true; etrb4.setEnabled(true);etrb2.setEnabled(false);etrb3.setEnabled(false);etrb1.setEnabled(false);
				   rb1.clearCheck();rb3.clearCheck();rb2.clearCheck();MyMode.Mode12.Para2="8003";erchoose=etrb4;changeGroup=false;}
			   }
		   }
      }  
	}
}
