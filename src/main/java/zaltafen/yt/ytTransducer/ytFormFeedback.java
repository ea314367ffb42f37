/*
 * Runs press-adjustment jobs from an Android screen: a parameter write for one of four
 * radio-selected fields, and two longer compensation sequences driven over EntRW and YTRS232.
 * Button clicks set one of three flags (ifrun, empty_run, load_run) and post a code to handler,
 * which starts rn on a new thread. rn then runs the job the flags select. Worker code reports back
 * only through handler messages 2 to 9, which show dialogs and dismiss the progress dialog on the
 * UI thread. After every job, rn's finally block sends the mode "22" and ESC steps.
 */
package zaltafen.yt.ytTransducer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Timer;

import zaltafen.yt.R;
import zaltafen.yt.y15info.YTSysSet;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ytentann.YTKEY;
import zaltafen.yt.ytentann.YTRS232;
import zaltafen.yt.ytentann.activity.EntAnnActivity;

public class ytFormFeedback  extends Activity {
	
	/**
	 * Toggles edit mode through CtlSetFor; its background shows whether edit mode is on.
	 */
	private Button   loadpartset;//调试
    /**
     * Disabled at start; CtlSetFor enables it only while CtlEnableFor is true.
     */
    private Button   loadpartconfirm;
    private Button   emptycompensation; //空心距补偿
    private Button   loadcompensation;  //负心距补偿
    
    private RadioButton nlup;
    private RadioButton nldn;
    private RadioButton flup;
    private RadioButton fldn;
        
	private EditText  etnlup; 
    private EditText  etnldn; 
    private EditText  etflup; 
    private EditText  etfldn;     
    
    
    /**
     * Each group holds one of the four radio buttons; RB_CHANGE keeps at most one of the four
     * groups checked.
     */
    private RadioGroup rb1 ;//分别包括了4组RadioButton
    private RadioGroup rb2 ;
    private RadioGroup rb3 ;
    private RadioGroup rb4 ;
    
    /**
     * Points at the edit text of the checked group; stays null until RB_CHANGE runs, so confirming
     * earlier makes rn throw and report through message 9.
     */
    private EditText etchoose; 
    
    /**
     * Starts false and is flipped by every CtlSetFor call.
     */
    private boolean CtlEnableFor;  //设定按钮
      
    /**
     * Selects which job rn performs; BT_CLICK sets one of them before posting, and errors plus
     * lifecycle callbacks clear all of them.
     */
    private boolean ifrun=false;
    private boolean empty_run=false;
    private boolean load_run=false;
    /**
     * Set in onDestroy so handleMessage drops anything still delivered afterwards.
     */
    private boolean destroyed=false;
    
    Timer timer=new Timer();
    
    String  BData1="";
    
    private ProgressDialog pd;    
    /**
     * Parameter address RB_CHANGE pairs with etchoose; rn writes the typed value there.
     */
    private String paraddress="";
    
    /**
     * Worker body started by handler codes 0, 1 and 4; the flags are read once at entry, so
     * clearing them later does not stop a sequence already running.
     */
    Runnable rn = new Runnable() {
		public void run() {
		  try {
			  if(ifrun)
			  {				
				String date=etchoose.getText().toString();
				
				if(date!=null)
				{
				   // Writes the typed text to the chosen address, waits 200 ms, then posts 8 for
				   // the success dialog; message 7 then calls CtlSetFor to leave edit mode.
				   ytTransducer.set_parmeter(paraddress,date);
			       Thread.sleep(200);
		           Message msg = handler.obtainMessage(8, "");
				   handler.sendMessage(msg);
				}
			    Message msg = handler.obtainMessage(7, "");
				handler.sendMessage(msg);
			 }
			 
			 if(empty_run)
			 {
				 empty_compensation();
			 }
			 if(load_run)
			 {
				 load_compensation();
			 }			
			
			 
	      } 
		  catch (Exception err) 
		  {
			  	ifrun=false;
				empty_run=false;
				load_run=false;
				
				Message msg = handler.obtainMessage(9, err.toString());
				handler.sendMessage(msg);
				
		  }
		  finally
		  {
			// Runs after every job, successful or not, sending mode "22" and ESC; DRC is sent here
			// only when the D7DD reply equals "4472", and failures here are only printed.
			try
			{
			  String ckmodel=EntRW.read("D7DD", 2, 150);
			  if(ckmodel.equals("4472"))
			  {
				EntAnnActivity.DRC ();
			  }
			  EntAnnActivity.MODE("22");//设定为半自动模式					
			  YTRS232.Read(YTKEY.lcd_show(), 17, 80);				
			  EntAnnActivity.ESC ();//取消空调试压合的动作
			  YTRS232.Read(YTKEY.lcd_show(), 17, 80);		
			}
			 catch (Exception e) 
			 {
				e.printStackTrace();
			 }
		  }
	 }
   };
   

   /**
    * Created with the default constructor during field initialisation, so it handles messages on
    * the thread that built the activity; worker code reaches the UI only through it.
    */
   Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			// Messages can still arrive from a running worker after onDestroy; this keeps them
			// from touching a finished activity.
			if(destroyed)
				return;
			switch (msg.what) 
			{
				// The confirm path shows no progress dialog, which is why case 9 must check pd for
				// null.
				case 0://调试确认
					 Thread td0=new Thread(rn);
					 td0.start();
					 break;
				// Shows the spinner before starting the worker; cases 2, 3 and 9 dismiss it.
				case 1://空心距调试
					 pd = new ProgressDialog(ytFormFeedback.this);
					 pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					 pd.setIndeterminate(false);
					 pd.setMessage(Messages.getString("ytFormFeedback.7"));
					 pd.setTitle(Messages.getString("ytFormFeedback.8"));
					 pd.show();	
					 Thread td=new Thread(rn);
					 td.start();	 
					 break;
				// Uses the pd made by case 1, so it must only follow a case 1 start.
				case 2://空心距调试成功              
					 pd.dismiss();
		             AlertDialog ok = new AlertDialog.Builder(ytFormFeedback.this)
					 .setTitle(Messages.getString("ytFormFeedback.9"))
					 .setMessage(Messages.getString("ytFormFeedback.10"))
					 .setNegativeButton(Messages.getString("ytFormFeedback.11"),
			        new DialogInterface.OnClickListener() {

						
			        	@Override
						public void onClick(DialogInterface dialog,
								int which) {

						}
					}).create();				
		            ok.show();
				    break;				    	  
				case 3://空心距调试失败
					 pd.dismiss();
					 empty_run=true;
					 
					 // Strips the exception class prefix, e.g. "java.lang.Exception: no door"
					 // becomes "no door"; plain message strings pass unchanged apart from
					 // trimming.
					 String message=msg.obj.toString();		
					 message=message.replaceAll("java.lang.Exception:", "").trim();
					 AlertDialog failue = new AlertDialog.Builder(ytFormFeedback.this)
					 .setTitle(Messages.getString("ytFormFeedback.14"))
					 .setMessage(message)
					 .setPositiveButton(Messages.getString("ytFormFeedback.15"),
			         new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						
						        
					    }
					}).create();
				    failue.show();
					break;	
			    // Same as case 1 for the load sequence; cases 5, 6 and 9 dismiss its dialog.
			    case 4: //负心距调试
					 pd = new ProgressDialog(ytFormFeedback.this);
					 pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					 pd.setIndeterminate(false);
					 pd.setMessage(Messages.getString("ytFormFeedback.16"));
					 pd.setTitle(Messages.getString("ytFormFeedback.17"));
					 pd.show();	
			         Thread tdl=new Thread(rn);
					 tdl.start();	 
					 break;
			    case 5://负心距调试成功
					 pd.dismiss();
		             AlertDialog loadok = new AlertDialog.Builder(ytFormFeedback.this)
					 .setTitle(Messages.getString("ytFormFeedback.18"))
					 .setMessage(Messages.getString("ytFormFeedback.19"))
					 .setNegativeButton(Messages.getString("ytFormFeedback.20"),
			        new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

						}
					}).create();				
		            loadok.show();
					break;					
			    case 6://负心距调试失败
					pd.dismiss();
					load_run=true;
					 
					String messagel=msg.obj.toString();		
					messagel=messagel.replaceAll("java.lang.Exception:", "").trim();
					AlertDialog loadfailue = new AlertDialog.Builder(ytFormFeedback.this)
					.setTitle(Messages.getString("ytFormFeedback.23"))
					.setMessage(messagel)
					.setPositiveButton(Messages.getString("ytFormFeedback.24"),
			        new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						
						        
					    }
					}).create();
				   loadfailue.show();
					break;	
			 // Posted by rn after a parameter write, toggling edit mode back off.
			 case 7:
				 CtlSetFor ();
				 break;	
			 case 8://按键设定成功
				AlertDialog setok = new AlertDialog.Builder(ytFormFeedback.this)
				 .setTitle(Messages.getString("ytFormFeedback.25"))
				 .setMessage(Messages.getString("ytFormFeedback.26"))
				 .setNegativeButton(Messages.getString("ytFormFeedback.27"),
		        new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				
				}
		        }).create();				
		        setok.show();		
				break;
				
			// Shared error path for exceptions from rn: dismisses any spinner, clears the flags
			// and shows the cleaned text.
			case 9:
				if(pd!=null)
					pd.dismiss ();
				ifrun=false;
				empty_run=false;
				load_run=false;
				
				String errmessage=msg.obj.toString();
				errmessage=errmessage.replaceAll("java.lang.Exception:", "").trim();
				
				AlertDialog al = new AlertDialog.Builder(ytFormFeedback.this)
				.setTitle(Messages.getString("ytFormFeedback.30"))
				.setMessage(errmessage)
			    .setPositiveButton(Messages.getString("ytFormFeedback.31"),
		        new DialogInterface.OnClickListener() {

			    @Override
				public void onClick(DialogInterface dialog, int which) {
						           
			    }
			    }).create();
		        al.show();
				
			break;
		  }
		}
   }; 

	/**
	 * Exceptions while inflating or finding views are shown in a dialog instead of ending the
	 * activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try
		{
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.yt_formfeedback);
		  FindButton ();
		  FindEditText ();
		  FindOther ();	
		}
		catch(Exception err)
		{
			new AlertDialog.Builder(this).
            setMessage(err.toString()).show();
		}
	}
		
	/**
	 * Each button gets its own BT_CLICK instance; onClick tells them apart by comparing the view
	 * reference.
	 */
	private void FindButton() 
	{
		loadpartset = (Button) findViewById(R.id.ytloadpartset);
		loadpartset.setOnClickListener(new BT_CLICK());
		loadpartconfirm = (Button) findViewById(R.id.ytloadpartconfirm);
		loadpartconfirm.setOnClickListener(new BT_CLICK());  
		loadpartconfirm.setEnabled(false);
		emptycompensation = (Button) findViewById(R.id.emptycompensation);
		emptycompensation.setOnClickListener(new BT_CLICK());
		loadcompensation = (Button) findViewById(R.id.loadcompensation);
		loadcompensation.setOnClickListener(new BT_CLICK());  
	}
	
	private void FindEditText() 
	{
	  	 etnlup= (EditText) findViewById(R.id.ytetnlup);
	  	  etnldn = (EditText) findViewById(R.id.ytetnldn);
	  	  etflup = (EditText) findViewById(R.id.ytetflup);
	  	 etfldn = (EditText) findViewById(R.id.ytetfldn);
	  	   
	}
	
	
	/**
	 * Every group gets its own RB_CHANGE listener, but all share the outer changeGroup guard and
	 * paraddress/etchoose fields.
	 */
	private void FindOther() 
	{
		rb1= (RadioGroup) findViewById(R.id.ytrrload1);
		rb1.setOnCheckedChangeListener(new RB_CHANGE());
		rb2= (RadioGroup) findViewById(R.id.ytrrload2);
		rb2.setOnCheckedChangeListener(new RB_CHANGE());
		rb3= (RadioGroup) findViewById(R.id.ytrrload3);
		rb3.setOnCheckedChangeListener(new RB_CHANGE());
		rb4= (RadioGroup) findViewById(R.id.ytrrload4);
		rb4.setOnCheckedChangeListener(new RB_CHANGE());
		
		nlup=(RadioButton) findViewById(R.id.ytnlup);
		nldn = (RadioButton) findViewById(R.id.ytnldn);
		flup = (RadioButton) findViewById(R.id.ytflup);
		fldn = (RadioButton) findViewById(R.id.ytfldn);
		
		
	
	}
		
	/**
	 * Handles all four buttons; every branch first clears the flags so at most one job is selected
	 * when rn starts.
	 */
	class BT_CLICK implements View.OnClickListener
	{
	    public void onClick(View v) 
	    {			 
			 ifrun=false; 
			 empty_run=false;
			 load_run=false;
			 
			
			 if (v == loadpartset) 
		     {
				  CtlSetFor ();
		         
		     }
			 else if(v==loadpartconfirm)  //调试确认
		     {	
				 
				 empty_run=false;
				 load_run=false;
				 ifrun=true;
				 
				 // The flags are set again in the positive handler; the negative button closes
				 // without starting a thread, leaving ifrun true until the next click or lifecycle
				 // reset.
				 AlertDialog al=new AlertDialog.Builder(ytFormFeedback.this)
				 .setTitle(Messages.getString("ytFormFeedback.32"))
				 .setMessage(Messages.getString("ytFormFeedback.33"))
				 .setPositiveButton(Messages.getString("ytFormFeedback.34"),
			     new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, 
							int which) {
						    
						 empty_run=false;
						 load_run=false;
						 ifrun=true;
					     Message msg0 = handler.obtainMessage(0, "");
					     handler.sendMessage(msg0);
						
					}
				 }).setNegativeButton(Messages.getString("ytFormFeedback.36"),
		         new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
				     }).create();
				 al.show();
			    	 
		     }
			 else if(v==emptycompensation) //空心距调试
		     {	
				 // Selects the empty-distance job and posts 1, which shows the spinner and starts
				 // rn.
				 empty_run=true;
				 load_run=false;
				 ifrun=false;
			     Message msg = handler.obtainMessage(1, "");
			     handler.sendMessage(msg);
		     }
			 else if(v==loadcompensation)  //负心距调试
		     {
				 load_run=true;
				 empty_run=false;
				 ifrun=false;
				 
			    Message msg = handler.obtainMessage(4, "");
			    handler.sendMessage(msg);
		     }
			 
			  
	    	
	    }
     }
	

	/**
	 * Flips edit mode: the first call turns CtlEnableFor true, enabling the confirm button and
	 * radios and setting ifrun false; the second turns it false and sets ifrun true. Every call
	 * unchecks all radios and disables all edit texts, so RB_CHANGE must run again before a value
	 * can be typed.
	 */
	private void CtlSetFor()
	{
		CtlEnableFor^=true;
		loadpartconfirm.setEnabled(CtlEnableFor);
			
		nlup.setEnabled(CtlEnableFor);
		nldn.setEnabled(CtlEnableFor);
		flup.setEnabled(CtlEnableFor);
		fldn.setEnabled(CtlEnableFor);
		
		nlup.setChecked(false);				 
		nldn.setChecked(false);	 
		flup.setChecked(false);				 
		fldn.setChecked(false);	
		
		etnlup.setEnabled(false);		
		etnldn.setEnabled(false);
		etflup.setEnabled(false);
		etfldn.setEnabled(false);
		
		
		
		
		if(CtlEnableFor==true)
		{
		  loadpartset.setBackgroundResource(R.drawable.btpress);
		}
		else
		{
		   loadpartset.setBackgroundDrawable(YTSysSet.btControl);
		}
		
		ifrun=!CtlEnableFor;
		
   }
	
	/**
	 * Ordered sequence: wait for the door check, test the CD3D reading, enter mode "05" and
	 * confirm, write "2" to 071C, enter mode "03", send the up key then the down key while
	 * watching Speed, restore mode "22" and read 071C back; each failed check posts 3 and returns.
	 */
	private void empty_compensation() throws Exception
	{
		boolean CloseOK=false;
		
		// Up to 20 back-to-back Dr_Close reads with no delay; any exception inside counts as a
		// failed try.
		for (int i = 0; i < 20; i++) 
		{
		  if(Dr_Close())
		  {
			CloseOK=true;
			break;
		  }
		}
		
		if(CloseOK)
		{
			String  compressure=EntRW.read("CD3D", 1, 100);  
			// The reply is parsed as hex: "3F" gives 63 and passes, "40" gives 64 and fails; a
			// non-hex reply throws into rn's catch.
			int    cpres=Integer.parseInt(compressure, 16);
			
			// A failed check posts its failure and ends the run.
			if(cpres>=64) //合模是否到位
			{
				Message msg = handler.obtainMessage(3, Messages.getString("ytFormFeedback.44"));
				handler.sendMessage(msg);	
				return;
			}		
				
			// DRC is sent here only when the reply is not "4472", while the closing steps send it
			// only when it is.
			String ckmodel=EntRW.read("D7DD", 2, 150);
			if(!ckmodel.equals("4472"))
			{
				EntAnnActivity.DRC ();
			}
			
			Thread.sleep(500);
			
			EntAnnActivity.MODE("05");//设定为调试模式
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);	
			EntAnnActivity.Enter ();//确定空调试压合的动作
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);
			
			// Waits for IfStop with 10 ms polls between 1 s pauses; the loop has no limit of its
			// own and ends only when IfStop returns true.
			Thread.sleep(1000);
			while(!IfStop())
			{
				Thread.sleep(10);
			}
			Thread.sleep(1000);
			
			
			// Writes "2" to 071C; the final check expects 071C to read back as "0001".
			ytTransducer.set_parmeter("071C", "2");  //空心距补偿
			
			
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);		
			
			                             
			EntAnnActivity.MODE("03");//设定为调试1模式
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);	
			EntAnnActivity.Enter ();//确定空调试压合的动作
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);
			Thread.sleep(1000);

			
			
			key_send=YTKEY.KEY_VALUE.KEY_UP.getbyte();//模拟开模开始了
			
			// Sends the key 35 times but checks Speed only where it matters at i == 15: a still
			// reading there aborts, while still readings at other steps are ignored.
			for (int i = 0; i < 35; i++) 
			{
				YTRS232.Read(key_send, 0, 40);
				if(!Speed())
				{
					if(i==15)
					{
						empty_run=false;
					    Message msg = handler.obtainMessage(3, Messages.getString("ytFormFeedback.51"));
					    handler.sendMessage(msg);
					    return;
						
					}
				}
			}
			
			while(!IfStop())
			{
				Thread.sleep(10);
			}
			Thread.sleep(1000);
			
			key_send=YTKEY.KEY_VALUE.KEY_DOWN.getbyte();//模拟合模开始了
			for (int i = 0; i < 35; i++) 
			{
				YTRS232.Read(key_send, 0, 40);
				if(!Speed())
				{
					if(i==15)
					{
						empty_run=false;
					    Message msg = handler.obtainMessage(3, Messages.getString("ytFormFeedback.52"));
					    handler.sendMessage(msg);
					    return;
						
					}
				}
			} 
			
			while(!IfStop())
			{
				Thread.sleep(10);
			}
			Thread.sleep(1000);
			
			
			// Restores the same end state as rn's finally block; that block then repeats these
			// steps after this method returns.
			ckmodel=EntRW.read("D7DD", 2, 150);
			if(ckmodel.equals("4472"))
			{
				EntAnnActivity.DRC ();
			}
			Thread.sleep(200);
			EntAnnActivity.MODE("22");//设定为半自动模式					
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);				
			EntAnnActivity.ESC ();//取消空调试压合的动作
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);		
			
			while(!IfStop())
			{
				Thread.sleep(10);
			}
					
			 // Any reply other than "0001", including an empty one, posts failure 3; "0001" posts
			 // success 2.
			 String check=ytTransducer.get_date("071C");
		     
			 
			 if(!check.equals("0001"))
			 {
				Message msg = handler.obtainMessage(3, Messages.getString("ytFormFeedback.58"));
			    handler.sendMessage(msg);	
			 }
			 else
			 {
			    Message msg = handler.obtainMessage(2, "");
				handler.sendMessage(msg);				
			 }		
		}
		
		else
		{
		  Message msg = handler.obtainMessage(3, Messages.getString("ytFormFeedback.60"));
		  handler.sendMessage(msg);
		  return;			
		}
		
    }
	
	/**
	 * Mirrors empty_compensation with codes 5 and 6; the differences are the pressure threshold, a
	 * 70 ms timeout for the up key, MODE sent before the 500 ms pause, and a 2 s pause after
	 * reading 071C.
	 */
	private void load_compensation() throws Exception
	{
		boolean CloseOK=false;
		
		for (int i = 0; i < 20; i++) 
		{
		  if(Dr_Close())
		  {
			CloseOK=true;
			break;
		  }
		}
		
		if(CloseOK)
		{
			String  compressure=EntRW.read("CD3D", 1, 100);  
			int    cpres=Integer.parseInt(compressure, 16);
			
			// Passes only above 96: "61" parses to 97 and continues, "60" gives 96 and fails.
			if(cpres<=96) //合模是否到位
			{
				Message msg = handler.obtainMessage(6, Messages.getString("ytFormFeedback.62"));
				handler.sendMessage(msg);	
				return;
			}				
			
			String ckmodel=EntRW.read("D7DD", 2, 150);
			if(!ckmodel.equals("4472"))
			{
				EntAnnActivity.DRC ();
			}
			
			EntAnnActivity.MODE("05");//设定为调试模式
			Thread.sleep(500);
	
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);	
			EntAnnActivity.Enter ();//确定空调试压合的动作
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);
		   
			Thread.sleep(1000);
			while(!IfStop())
			{
				Thread.sleep(10);
			}
			Thread.sleep(1000);
           
			 
			ytTransducer.set_parmeter("071C", "2");
	
			
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);		
			
			                             
			EntAnnActivity.MODE("03");//设定为调试1模式
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);	
			EntAnnActivity.Enter ();//确定空调试压合的动作
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);
			Thread.sleep(500);
			key_send=YTKEY.KEY_VALUE.KEY_UP.getbyte();//模拟开模开始了
			for (int i = 0; i < 35; i++) 
			{
				// Uses a 70 ms timeout here, while the down-key loop uses 40 ms.
				YTRS232.Read(key_send, 0, 70);
				if(!Speed())
				{
					if(i==15)
					{
						load_run=false;
					    Message msg = handler.obtainMessage(6, Messages.getString("ytFormFeedback.69"));
					    handler.sendMessage(msg);
					    return;
						
					}
				}
			}
			
			while(!IfStop())
			{
				Thread.sleep(10);
			}
			Thread.sleep(1000);
			
			key_send=YTKEY.KEY_VALUE.KEY_DOWN.getbyte();//模拟合模开始了
			for (int i = 0; i < 35; i++) 
			{
				YTRS232.Read(key_send, 0, 40);
				if(!Speed())
				{
					if(i==15)
					{
						load_run=false;
					    Message msg = handler.obtainMessage(6, Messages.getString("ytFormFeedback.70"));
					    handler.sendMessage(msg);
					    return;
						
					}
				}
			}
			
			while(!IfStop())
			{
				Thread.sleep(10);
			}
			Thread.sleep(1000);
			
			
			ckmodel=EntRW.read("D7DD", 2, 150);
			if(ckmodel.equals("4472"))
			{
				EntAnnActivity.DRC ();
			}
			Thread.sleep(200);
			EntAnnActivity.MODE("22");//设定为半自动模式					
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);				
			EntAnnActivity.ESC ();//取消空调试压合的动作
			YTRS232.Read(YTKEY.lcd_show(), 17, 80);		
			
			while(!IfStop())
			{
				Thread.sleep(10);
			}
			
			
			 String check=ytTransducer.get_date("071C");
			 // The 2 s pause comes after the read, so it delays only the result message.
			 Thread.sleep(2000);
			 
			 if(!check.equals("0001"))
			 {
			    Message msg = handler.obtainMessage(6, Messages.getString("ytFormFeedback.76"));
			    handler.sendMessage(msg);	
			 }
			 else
			 {			   
				    Message msg = handler.obtainMessage(5, "");
					handler.sendMessage(msg);				
			 }		 
		}
		
		else
		{
		    Message msg = handler.obtainMessage(6, Messages.getString("ytFormFeedback.78"));
			handler.sendMessage(msg);	
			return;			
		}
		
    }
	
     

	/**
	 * True only for the reply "81"; a read exception returns false, so the caller's 20-try loop
	 * keeps going.
	 */
	private boolean Dr_Close()//关门
	{		   			
		try
		{
		  String drdate=EntRW.read("C51C", 1, 100);
		   
		  boolean ok=drdate.equals("81");
		  if(ok)
		  {
		    return true;
		  }
		  else
		  {
		    return false;
		  }
		 
		}
		catch(Exception err)
		{
		  return false;
		}
   }

	
	/**
	 * True on "00"; a read exception also returns true, so a failing link ends the wait loops
	 * instead of spinning forever.
	 */
	private boolean IfStop() //判断是否到达随意位置停止
	{       
		
		try
		{
		  String stopdate=EntRW.read("CA02", 1, 100);
		  boolean ok=stopdate.equals("00");
		  
		  if(ok)
		  {
		    return true;
		  }
		  else
		  {
		    return false;
		  }		 
		}
		catch(Exception err)
		{
		  return true;
		}
   }

	
	/**
	 * False only for "00"; an exception returns true, so read errors count as moving and never
	 * trigger the i == 15 abort.
	 */
	private boolean Speed()//判断速度
	{   
		try
		{
		  String spdate=EntRW.read("CD32", 1, 100);
		  boolean ok=spdate.equals("00");
		  
		  if(ok)
		  {
		    return false;
		  }
		  else
		  {
		    return true;
		  }
		}
		catch(Exception err)
		{
		  return true;
		}
   }

	/**
	 * Makes the four groups act as one selection and binds the chosen group to an edit text and an
	 * address.
	 */
	class RB_CHANGE implements RadioGroup.OnCheckedChangeListener
	{
		
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) 
		{   
			
			// clearCheck on the other groups re-enters this listener; changeGroup and the
			// checkedId > -1 test keep those calls from changing the selection.
			if(group!=null && checkedId>-1 && !changeGroup)
			{         			
				if(group==rb1)
				{
					changeGroup=true;
					etnlup.setEnabled(true);		
					etnldn.setEnabled(false);
					etflup.setEnabled(false);
			        etfldn.setEnabled(false);
			        
					rb2.clearCheck();
			        rb3.clearCheck();
			        rb4.clearCheck();		
			        
			        etchoose=etnlup;
			        // Mapping: rb1 to 072B, rb2 to 072D, rb3 to 072C, rb4 to 072E.
			        paraddress="072B";
			        changeGroup=false;
				 
				}
				else if(group==rb2)
				{
					changeGroup=true;
					etnlup.setEnabled(false);		
					etnldn.setEnabled(true);
					etflup.setEnabled(false);
			        etfldn.setEnabled(false);
			        
			        rb1.clearCheck();
					rb3.clearCheck();
			        rb4.clearCheck();
			        
			        paraddress="072D";
			        etchoose=etnldn;
			        changeGroup=false;
				}
				else if(group==rb3)
				{
					changeGroup=true;
					etnlup.setEnabled(false);		
					etnldn.setEnabled(false);
					etflup.setEnabled(true);
					etfldn.setEnabled(false);
								 
					rb2.clearCheck();
					rb1.clearCheck();
					rb4.clearCheck();
					
					etchoose=etflup;
					paraddress="072C";
					changeGroup=false;
				}
				else if(group==rb4)
				{
					changeGroup=true;
					etnlup.setEnabled(false);		
					etnldn.setEnabled(false);
					etflup.setEnabled(false);
					etfldn.setEnabled(true);
					
					rb2.clearCheck();
					rb3.clearCheck();
					rb1.clearCheck();
					
					etchoose=etfldn;
					paraddress="072E";
					changeGroup=false;
					
				}
			}
	    }
	}
	
		 
	/**
	 * True only while a branch is clearing the other groups.
	 */
	private boolean changeGroup=false;
   	
	/**
	 * Clearing the flags selects no job for the next rn start, but it does not interrupt a worker
	 * already running.
	 */
	@Override
	public void onResume() 
	{
	   super.onResume();
	   ifrun=false;
	   empty_run=false;  
	   load_run=false;
    }
		 
	@Override
	public void onPause() 
	{
	   super.onPause();
	   ifrun=false;
	   load_run=false;
	   empty_run=false;
	}
	
	/**
	 * Stops the timer and clears queued handler messages; messages posted after this are ignored
	 * through destroyed.
	 */
	@Override
	protected void onDestroy() 
	{
    	if (timer != null) 
    	{
    		timer.cancel();
    		timer = null;
    	}
    	
    	ifrun=false;
    	empty_run=false;
    	load_run=false;
    	
    	destroyed=true;
    	handler.removeCallbacksAndMessages(null);
    	if(pd!=null)
    		pd.dismiss();
    	
    	super.onDestroy();
    }
	

	
	/**
	 * Static, so it is shared by every instance of the activity; each sequence assigns it before
	 * its key loops.
	 */
	private static byte[] key_send;
   

}
