/*
 * Shows live lift status on one screen. A background thread reads two data strings through
 * MyCommRW about every 150 ms, parses fixed character positions into textstr and textint, and
 * posts message 1 to myhandler. The handler copies those arrays into the views on the UI thread
 * through FunState. The canread flag gates both sides, and onPause, onResume and the sub-screen
 * buttons toggle it. An exception in the thread or in a button handler becomes message 9, which
 * stops polling and shows a dialog whose dismissal ends the thread and closes the screen.
 */
package zaltafen.yt.ytgiem;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zaltafen.yt.R;

public class FormState extends ActivityGroup {
 EditText aimfloor,currentfloor,speed,load,ac,av,cnt,dcbus,drtype,drc;
 Button mfc,acd,bttest,btadjuct,btpara,btother,btmfc;
 ImageView dr_f,dz_f,dr_b,dz_b,direction;
 LinearLayout linshow;
 /**
  * Shared by the polling thread and the UI thread, hence volatile: cango ends the polling loop for
  * good, while canread only pauses reads and refreshes.
  */
 volatile boolean if_closebt=false,cango=true,
   canread = true;
 String formname="",byte_state="",byte_drc="";
 
 Thread StateThread;
 /**
  * Filled by StateRun and read by FunState; textint slots are front door, front zone, direction,
  * rear door and rear zone, and slots 3 and 4 are only refilled when HOption is not "0".
  */
 String[] textstr = new String[12];
 Drawable[] textint = new Drawable[5];
 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.gie_liftstate);
  findView();
  // Started once per onCreate; it stops when onDestroy or the error dialog's dismissal interrupts
  // it, or when cango turns false.
  StateThread = new Thread(new StateRun());
  StateThread.start();
 }
 private void findView() {
  aimfloor = (EditText) findViewById(R.id.aim_floor);
  currentfloor = (EditText) findViewById(R.id.current_floor);
  mfc = (Button) findViewById(R.id.statemfc);
  mfc.setOnClickListener(new BT_CLICK());
  acd = (Button) findViewById(R.id.stateacd);
  acd.setOnClickListener(new BT_CLICK());
  speed = (EditText) findViewById(R.id.statespeed);
  load = (EditText) findViewById(R.id.stateload);
  ac = (EditText) findViewById(R.id.stateac);
  av = (EditText) findViewById(R.id.stateav);
  dcbus = (EditText) findViewById(R.id.statebus);
  drtype = (EditText) findViewById(R.id.statedrtype);
  cnt = (EditText) findViewById(R.id.statecnt);
  drc = (EditText) findViewById(R.id.statedrc);
  btmfc = (Button) findViewById(R.id.btmfcreo);
  btmfc.setOnClickListener(new BT_CLICK());
  bttest = (Button) findViewById(R.id.bttest);
  bttest.setOnClickListener(new BT_CLICK());
  btadjuct = (Button) findViewById(R.id.btadjuct);
  btadjuct.setOnClickListener(new BT_CLICK());
  btpara = (Button) findViewById(R.id.btpara);
  btpara.setOnClickListener(new BT_CLICK());
  btother = (Button) findViewById(R.id.btother);
  btother.setOnClickListener(new BT_CLICK());
  
  dr_f = (ImageView) findViewById(R.id.dr_front);
  dr_b = (ImageView) findViewById(R.id.dr_back);
  dz_f = (ImageView) findViewById(R.id.dz_front);
  dz_b = (ImageView) findViewById(R.id.dz_back);
  direction=(ImageView) findViewById(R.id.direction);
  linshow=(LinearLayout) findViewById(R.id.linshow);
 }
 /**
  * Created in a field initializer, so it is bound to the main thread's looper and every view
  * update below runs on the UI thread.
  */
 Handler myhandler = new Handler() {
  public void handleMessage(Message msg) {
   try {
    switch (msg.what) {
    case 1:
     // A refresh queued before onPause or a sub-screen launch is dropped here because canread is
     // already false.
     if(canread) FunState();
     break;
    case 9:
     cango = false;
     canread = false;
     // Rethrows the thread's error text so message 9 shares the dialog path in the catch below.
     throw new Exception((String) msg.obj);
    }
   } catch (Exception err) {
    canread = false;
    cango = false;
    try {
     // Strips every "java.lang.Exception:" prefix, so a message 9 text of "java.lang.Exception: X"
     // rethrown as "java.lang.Exception: java.lang.Exception: X" shows as "X".
     String mess=err.toString().replaceAll("java.lang.Exception:", "").trim();
     AlertDialog dclose = new AlertDialog.Builder(FormState.this)
       .setMessage(mess).setNegativeButton(Messages.getString("FormState.18"),
         new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1) {
          }
         }).create();
     // The button's listener is empty; closing the dialog by any means fires onDismiss, which
     // interrupts the thread and finishes the screen.
     dclose.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
       StateThread.interrupt();
       finish();
      }
     });
     dclose.show();
    } catch (Exception e) {
     Log.e("MyErr", e.toString());
    }
   }
  }
 };
 
 class StateRun implements Runnable {
  public void run() {
   try {
    Thread.sleep(300);
    while (cango) {
     if (canread) {
      // Both strings are parsed by character offset and width; byte_drc only supplies the zone
      // fields at 14 and 18.
      byte_state=MyCommRW.ReadAddr(MyMode.Mode00);
      Log.e("state",byte_state);
      byte_drc=MyCommRW.ReadAddr(MyMode.Mode03);
      Log.e("statedrc",byte_drc);
      
      // If either read returns null the arrays keep their previous values, but message 1 is still
      // sent, so the screen redraws the old data.
      if(byte_state!=null&&byte_drc!=null){
       // HOption is bit 1 of the two-character field at 62 (rear door). Only a rear door ("1")
       // reads the rear door and zone fields below; FunState shows them.
       MyMode.HOption=MySysDataDeal.GetBit(MySysDataDeal.S2Int(byte_state, 62, 2), 1, 1);
       // FloCnt is stored in MyMode only and is not shown on this screen.
       MyMode.FloCnt=MySysDataDeal.S2Int(byte_state, 82, 4);
       
       textstr[0]=MySysDataDeal.S2IntS(byte_state, 10, 4);
       textstr[1]=MySysDataDeal.S2IntS(byte_state, 14, 4);
       textint[0]=MyImageInfo.GetDoorImg(MySysDataDeal.S2Int(byte_state, 18, 2));
       textint[1]=MyImageInfo.GetDZImg(MySysDataDeal.S2Int(byte_drc, 14, 4));
       textint[2]=MyImageInfo.GetDirectImg(MySysDataDeal.S2Int(byte_state, 6, 4));
       if(!MyMode.HOption.equals("0")){
        textint[3]=MyImageInfo.GetDoorImg(MySysDataDeal.S2Int(byte_state, 20, 2));
        textint[4]=MyImageInfo.GetDZImg(MySysDataDeal.S2Int(byte_drc, 18, 4));
       }
       // Offset 22, width 4, scaled through FormatPara with 1000 and 3 digits and suffixed m/s;
       // the voltage and current fields at 70, 74 and 78 follow the same pattern with 10 or 100.
       textstr[2]=MySysDataDeal.FormatPara(MySysDataDeal.S2Int(byte_state, 22, 4), 1000, 3)+"m/s";
       textstr[3]=MySysDataDeal.GetString(byte_state, 28, 2);
       // These take the text currently on the buttons, which is the code shown by the previous
       // refresh, not the value just parsed at offset 28 or 32.
       MyMode.ACD_Code=acd.getText().toString();
       textstr[4]=MySysDataDeal.GetString(byte_state,32, 2);
       MyMode.MFC_Code=mfc.getText().toString();
       textstr[5]=MySysDataDeal.S2IntS(byte_state, 50, 4);
       textstr[6]=MySysDataDeal.S2IntS(byte_state, 54, 8);
       textstr[7]=MySysDataDeal.Dr_Type(MySysDataDeal.S2Int(byte_state, 68, 2));
       MyMode.DrStyle=MySysDataDeal.Dr_Type(MySysDataDeal.S2Int(byte_state, 68, 2));
       textstr[8]=MySysDataDeal.FormatPara(MySysDataDeal.S2Int(byte_state, 70, 4), 10, 1)+"V";
       textstr[9]=MySysDataDeal.FormatPara(MySysDataDeal.S2Int(byte_state, 74, 4),100, 2)+"A";
       textstr[10]=MySysDataDeal.FormatPara(MySysDataDeal.S2Int(byte_state, 78, 4), 100, 2)+"V";
       // Drive state comes from bit 6 of the two-character field at offset 88.
       textstr[11]=MySysDataDeal.Dr_state(MySysDataDeal.GetBit(MySysDataDeal.S2Int(byte_state, 88, 2), 6, 1)); 
       }
      
      Message msg = myhandler.obtainMessage(1,
        "fresh");
      myhandler.sendMessage(msg);
     }
     // The pause also runs while canread is false, so a paused screen rechecks the flag at this
     // rate.
     Thread.sleep(150);
    }
   } catch (Exception err) {
    cango = false;
    canread = false;
    Message msg = myhandler.obtainMessage(9, err
      .toString());
    myhandler.sendMessage(msg);
   }
  }
 };
 private void FunState() {
  // Clearing canread keeps the thread from starting a new read into the shared arrays while the
  // views are updated; setting it back at the end resumes polling.
  canread = false;
  currentfloor.setText(textstr[0]);
  aimfloor.setText(textstr[1]);
  dr_f.setBackgroundDrawable(textint[0]);
  dz_f.setBackgroundDrawable(textint[1]);
  direction.setBackgroundDrawable(textint[2]);
  if(!MyMode.HOption.equals("0")){
  dr_b.setBackgroundDrawable(textint[3]);
  dz_b.setBackgroundDrawable(textint[4]);
  }else{
	   // Without a rear door the rear views are blanked, so images from an earlier reading do not
	   // linger.
	   dr_b.setBackgroundResource(R.drawable.bmpnull);
	   dz_b.setBackgroundResource(R.drawable.bmpnull);
  }
  speed.setText(textstr[2]);
  acd.setText(textstr[3]);
  mfc.setText(textstr[4]);
  load.setText(textstr[5]);
  cnt.setText(textstr[6]);
  drtype.setText(textstr[7]);
  dcbus.setText(textstr[8]);
  ac.setText(textstr[9]);
  av.setText(textstr[10]); 
  drc.setText(textstr[11]);
  canread = true;

 }
 class BT_CLICK implements View.OnClickListener {
  @Override
  public void onClick(View v) {
   try {
       // The MFC and ACD buttons embed their screen inside linshow through the local activity
       // manager, keyed by formname; polling keeps running because canread is untouched.
       if (v == mfc || v == acd) {
    	   // Removes the previously embedded screen so only one is shown at a time.
    	   linshow.removeAllViewsInLayout();
    	   Intent it=null;
    	   if(v==mfc){
       		it = new Intent(FormState.this, MFCShow.class);
       		formname="MFCShow";
       	}else if(v==acd){
       		it = new Intent(FormState.this, ACDShow.class);
       		formname="ACDShow";
       	}
       	
       	View vi = getLocalActivityManager().startActivity(formname,it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView(); 
       	linshow.addView(vi, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 

   }else{
    // Pauses polling while another screen is in front; onResume sets canread back to true.
    canread=false;
    Intent it=null;
    // FormTab uses the "code" extra to choose its tab set: 1 test, 2 adjustment, 3 other.
    if(v==btmfc){
     it = new Intent(FormState.this, FormMFCRcd.class);
    }else if(v==bttest){
     Bundle bd = new Bundle();
     bd.putInt("code", 1);
     it = new Intent(FormState.this, FormTab.class);
     it.putExtras(bd);  
    }else if(v==btadjuct){
     Bundle bd = new Bundle();
     bd.putInt("code", 2);
     it = new Intent(FormState.this, FormTab.class);
     it.putExtras(bd);  
    }else if(v==btpara){
     it = new Intent(FormState.this, FormPara.class);
    }else if(v==btother){
     Bundle bd = new Bundle();
     bd.putInt("code", 3);
     it = new Intent(FormState.this, FormTab.class);
     it.putExtras(bd);  
    }
    startActivity(it);
   }

       
   } catch (Exception err) {
    cango = false;
    canread = false;
    Message msg = myhandler.obtainMessage(9, err
      .toString());
    myhandler.sendMessage(msg);
   }
  }
 }
 
 public void onDestroy() {
  try {
   super.onDestroy();
   // The flags are cleared after super.onDestroy, and the interrupt wakes the thread from its
   // sleep so the loop exits.
   cango = false;
   canread = false;
   if(StateThread!=null){
    StateThread.interrupt();
   }
  } catch (Exception err) {
   
  }
 }
 public void onResume() {
  super.onResume();
  // Reads start again when the screen is back in front (paused by onPause or a sub-screen).
  canread=true;
 }
 public void onPause() {
  super.onPause();
  // Stops reads and refreshes while the screen is not in front.
  canread=false;
 }
}
