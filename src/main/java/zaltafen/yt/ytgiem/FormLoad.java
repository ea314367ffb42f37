/*
 * Polls three load values from the device every 150 ms on a background thread and shows them in
 * three fields through a handler. The empty-load and full-load buttons write MyMode.Mode06 after a
 * confirmation dialog. The overload set button switches an edit mode where the overload field is
 * no longer refreshed and its confirm button writes the typed value through Mode06_1. The volatile
 * cango and canread flags shared by the thread, handler and lifecycle methods stop or pause
 * polling. Errors are reported as message 9, shown in a dialog whose dismissal closes the
 * activity.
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
import android.widget.EditText;

import zaltafen.yt.R;

public class FormLoad extends Activity{
	Button loadnull,loadfull,overloadset,overloadconfirm; EditText load,loadkg,overload;
	Thread loadthread;
	/**
	 * IsOverLoadSet is true while the overload value is being edited.
	 */
	volatile boolean cango=true,canread=true,IsOverLoadSet=false;
	String textstr[]=new String[3];
	Handler myhandler=new Handler(){
		public void handleMessage(Message msg) {
			try{
			switch (msg.what) { 
				case 1:{
					if(canread==true) FunLoad();break;
			    }
				case 9:{
					throw new Exception((String)msg.obj);
				}
		   }
		}catch(Exception err){  
			canread=false;cango =false;
			try{
				loadthread.interrupt();
			}catch(Exception ecall){}
			// Strips the prefix added by the rethrow, e.g. "java.lang.Exception:
			// java.io.IOException: x" is shown as "java.io.IOException: x".
			String mess=err.toString().replaceAll("java.lang.Exception:", "").trim();
			AlertDialog dclose=new  AlertDialog.Builder(FormLoad.this).setMessage(mess)
					.setNegativeButton(Messages.getString("FormLoad.4"), new DialogInterface.OnClickListener() { 
						@Override  
						public void onClick(DialogInterface dialog, int which) {  
						}  
					}).create();
			dclose.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}			
			});
			dclose.show();
	   	}
	 }
	};
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gie_load);
    loadnull=(Button)findViewById(R.id.loadnull); loadnull.setOnClickListener(new BT_CLICK());
	loadfull=(Button)findViewById(R.id.loadfull); loadfull.setOnClickListener(new BT_CLICK());
	overloadset=(Button)findViewById(R.id.overloadset); overloadset.setOnClickListener(new BT_CLICK());
	overloadconfirm=(Button)findViewById(R.id.overloadconfirm); overloadconfirm.setOnClickListener(new BT_CLICK());
	load=(EditText)findViewById(R.id.load); loadkg=(EditText)findViewById(R.id.loadkg); overload=(EditText)findViewById(R.id.overloade);
	loadthread=new Thread(new Runnable(){
		@Override
		public void run() {
			try{Thread.sleep(200);
				while (cango) {
					if(canread){  
						String loadstr=MyCommRW.ReadAddr(MyMode.Mode06);
						// Each field is the string S2IntS gives for 4 characters at offsets 6, 10
						// and 14 of the reply.
						textstr[0]=MySysDataDeal.S2IntS(loadstr, 6, 4);
						textstr[1]=MySysDataDeal.S2IntS(loadstr, 10, 4);
						textstr[2]=MySysDataDeal.S2IntS(loadstr, 14, 4);
						Message msg =myhandler.obtainMessage(1,"fresh");
						Log.e("Load", loadstr);
						myhandler.sendMessage(msg);		
						Thread.sleep(150);
					}}
			}catch(Exception err){  
				// When cango is already false the exception comes from the interrupt in onDestroy,
				// so nothing is reported.
				if(!cango) return;
				canread=false;cango=false;
				Message msg =myhandler.obtainMessage(9,err.toString());
				myhandler.sendMessage(msg);
			}
		}
	});
	loadthread.start();

  }
  private void FunLoad(){
      canread=false;
      load.setText(textstr[0]);loadkg.setText(textstr[1]);
      // The overload field is left alone in edit mode so typed input survives polling.
      if(IsOverLoadSet==false) overload.setText(textstr[2]);
      canread=true;
  }
  class BT_CLICK implements View.OnClickListener{ 
	    @Override
	    public void onClick(final View v) {
	    	// Toggling overload edit needs no dialog; entering it clears the field and enables
	    	// confirm.
	    	if(v==overloadset){
	    		IsOverLoadSet=!IsOverLoadSet; 
	    		overloadset.setBackgroundResource(IsOverLoadSet? R.drawable.selected_button:R.drawable.selector_button);
	            overloadconfirm.setEnabled(IsOverLoadSet); if(IsOverLoadSet) overload.setText(""); 
	    	}
	    	else{ 
		    	// Polling pauses for every dialog and resumes in its dismiss listener.
		    	canread=false;
			    AlertDialog al=new AlertDialog.Builder(FormLoad.this).setTitle(Messages.getString("FormLoad.6"))
			    .setMessage(Messages.getString("FormLoad.7")) .setPositiveButton(Messages.getString("FormLoad.8"),   
			 new DialogInterface.OnClickListener() { @Override  
	                public void onClick(DialogInterface dialog, int which) {   
	                  // Empty load writes Para 0x8000, full load 0x8001.
	                  try{if(v==loadnull){ MyMode.Mode06.Para=0x8000; MyCommRW.WriteAddr(MyMode.Mode06);}
                          else if (v==loadfull){MyMode.Mode06.Para=0x8001; MyCommRW.WriteAddr(MyMode.Mode06);}
                          else if (v==overloadconfirm) { 
                              // The value is not masked: 1500 gives "800205dc", and a negative
                              // value yields eight hex digits.
                              String al="8002"+String.format("%04x", Integer.valueOf(overload.getText().toString().trim()));
                              MyMode.Mode06_1.Para2=al;
                              // Edit mode stays on after the write, so the overload field keeps
                              // the typed value.
                              MyCommRW.WriteAddr(MyMode.Mode06_1.AddrW,MyMode.Mode06_1.LenW,MyMode.Mode06_1.Para2,false,0);
                          }
	                  }catch(Exception e){
	                	  Message msg =myhandler.obtainMessage(9,e.toString());
	                	  myhandler.sendMessage(msg);  	
	                  }
	                } 
	            }).setNegativeButton(Messages.getString("FormLoad.11"), new DialogInterface.OnClickListener() {   
	                @Override  
	                public void onClick(DialogInterface dialog, int which) {  
	                }  
	            }) .create(); 
	          al.setOnDismissListener(new DialogInterface.OnDismissListener(){@Override	public void onDismiss(DialogInterface dialog) {	canread=true;	} });
		      al.show();
	    	}
	    }
	 }
  @Override
  public void onDestroy(){
	  try{
		  // cango ends the loop; the interrupt wakes the sleep, and the thread's catch then
		  // returns silently.
		  super.onDestroy(); cango=false; canread=false;
		  if(loadthread!=null) loadthread.interrupt();  
	  }catch(Exception err){}
  }
  @Override
  public void onPause(){
      super.onPause(); canread = false;
  }
  @Override
  public void onResume(){
      super.onResume();  canread=true;
  }
}
