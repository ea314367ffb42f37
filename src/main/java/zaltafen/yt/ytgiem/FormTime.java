/*
 * Shows and sets a controller clock and two current readings. A background thread reads two modes
 * about every 100 ms into byte_time and blc_curt, then posts message 1 so the handler copies them
 * into the fields on the UI thread. The set button flips timeset, which unlocks the fields and
 * stops both the time read and the field refresh; the confirm button checks the date, builds
 * MyMode.Mode14.Para2 and writes it after a confirm dialog. canread pauses reading and refresh
 * while that dialog is open or the activity is paused, and any error ends the loop and closes the
 * screen.
 */
package zaltafen.yt.ytgiem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import zaltafen.yt.R;

public class FormTime extends Activity {

	/**
	 * EnableChg sets the enabled state of these six fields to timeset.
	 */
	EditText year;     //年
	EditText month;   //月
	EditText day;  //日
	EditText hour;
	EditText min;
	EditText sec;
	
	/**
	 * Filled only by FunBlcCurrent from blc_curt.
	 */
	EditText upac;   
	EditText dnac;
	
	Button bttimeset;  //设置按钮
	Button bttimeconfirm;  //确认按钮
	
	Thread timethread;
	
	/**
	 * cango keeps the poll loop alive; canread suspends both reading and refresh. Both are
	 * volatile because the poll thread and the UI thread change and read them.
	 */
	volatile boolean cango = true;
	volatile boolean canread = true;
	/**
	 * True while the clock is being edited: the thread skips the time read and the handler leaves
	 * the fields alone, so typed values are not overwritten.
	 */
	boolean timeset = false;
	
	/**
	 * Written by the poll thread and shown by the UI thread after message 1.
	 */
	String[] blc_curt = new String[2];
	String byte_time = "";
	
	
//***********************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gie_time);
		
		year = (EditText)findViewById(R.id.timeyear);
		month = (EditText)findViewById(R.id.timemonth);
		day = (EditText)findViewById(R.id.timeday);
		hour = (EditText)findViewById(R.id.timehour);
		min = (EditText)findViewById(R.id.timemin);
		sec = (EditText)findViewById(R.id.timesec);
		
		upac = (EditText)findViewById(R.id.upac);
		dnac = (EditText)findViewById(R.id.dnac);

		bttimeset = (Button)findViewById(R.id.timeset);	
		bttimeset.setOnClickListener(new View.OnClickListener() 
		{ 
			public void onClick(View   v)   
			{ 
				EnableChg();
			} 
		});
		
		bttimeconfirm = (Button)findViewById(R.id.timeconform);	
		bttimeconfirm.setOnClickListener(new View.OnClickListener() 
		{ 
			public void onClick(View   v)   
			{ 
				try
				{					
		    		// The date is assembled only to check it and to get the weekday. The format is
		    		// strict, so a day such as 02-30 or a month 13 fails to parse.
		    		String selecttime = year.getText().toString() + "-" + MySysDataDeal.PadLeft(month.getText().toString(), 2, "0") + "-" + MySysDataDeal.PadLeft(day.getText().toString(), 2, "0");
					SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
					format.setLenient(false);
					Date Select;
					try
				    {
				    	Select = format.parse(selecttime);
				    }
					catch(Exception errform)
					{
						Message msg = myhandler.obtainMessage(8, errform.toString());
						myhandler.sendMessage(msg);
						return;
					}
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(Select);
					// DAY_OF_WEEK counts Sunday as 1, so this gives Monday 1 through Saturday 6
					// and Sunday 0. Example: 2024-03-05 is a Tuesday, 3 - 1 = 2.
					int week = calendar.get(Calendar.DAY_OF_WEEK) - 1; // 指示一个星期中的某天。
					// Sunday would otherwise be 0; it is sent as 7.
					if (week == 0) 
					{
						week = 7;
					}
					
					// Only the last two year characters are sent. Example: 2024, 03, 05, 14:30:00
					// gives 8000 24 03 05, then the PadLeft form of week 2, then 14 30 00 and 00.
					// A year shorter than four characters makes substring throw, which lands in
					// the outer catch.
					MyMode.Mode14.Para2 = "8000" + year.getText().toString().substring(2, 4) + MySysDataDeal.PadLeft(month.getText().toString(), 2, "0") 
								+ MySysDataDeal.PadLeft(day.getText().toString(), 2, "0")
								+ MySysDataDeal.PadLeft(String.valueOf(week), 2, "0") 
								+ MySysDataDeal.PadLeft(hour.getText().toString(), 2, "0")  
								+ MySysDataDeal.PadLeft(min.getText().toString(), 2, "0")
								+ MySysDataDeal.PadLeft(sec.getText().toString(), 2, "0")
								+ "00" ; 	
					
					// The dismiss listener below sets canread back, whichever button closes the
					// dialog.
					canread = false;
					final AlertDialog al = new AlertDialog.Builder(FormTime.this).setTitle(Messages.getString("FormTime.14")).setMessage(Messages.getString("FormTime.15"))  //确定修改此时间？
							.setPositiveButton(Messages.getString("FormTime.16"), new DialogInterface.OnClickListener() {//更加提示相应按键显示
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										try 
										{
											// A failed write skips the re-read and the unlock and
											// goes to message 9.
											MyCommRW.WriteAddr(MyMode.Mode14.AddrW, MyMode.Mode14.LenW, MyMode.Mode14.Para2, false, 2);
											
											//调整完之后重新读取一下.
											FunTimeGet();
											
											// FunTimeGet just refilled the fields from byte_time,
											// which the thread has not updated since timeset
											// became true; flipping timeset back off here lets the
											// thread read the clock again.
											EnableChg();	
											
											Toast toast = Toast.makeText(FormTime.this, Messages.getString("FormTime.17"), Toast.LENGTH_LONG);
									        toast.setGravity(Gravity.CENTER, 0, 0);
									        toast.show();
									             
										}
										catch (Exception err) 
										{
											Message msg = myhandler.obtainMessage(9, err.toString());
											myhandler.sendMessage(msg);
										}//try
									}//onClick(DialogInterface dialog, int which) 
								})//PositiveButton   
							.setNegativeButton(Messages.getString("FormTime.18"), new DialogInterface.OnClickListener() //取消
			                  {
			                      public void onClick(DialogInterface dialog, int which) 
			                      {		                    	  
			                      }//onClik
			                  }).create();//NegativeButton
					 al.setOnDismissListener(new DialogInterface.OnDismissListener()
                     {
                         @Override
                         public void onDismiss(DialogInterface dialog)
                         {
                        	 canread = true;
                         }});
					al.show();	
				}
				catch(Exception err)
				{
					Message msg = myhandler.obtainMessage(9, err.toString());
					myhandler.sendMessage(msg);					
				}
			} 
		});
		
		//线程开启
		timethread = new Thread(new Runnable()
        {
			@Override
			public void run() 
			{
	    		String balance_current;    //从机返回字符
	    		try
	    		{
					// Each pass reads Mode15 and, unless the clock is being edited, Mode00, then
					// posts message 1 and sleeps 100 ms. While canread is false the loop goes
					// straight back to the check.
					while(cango)
					{
						if(canread == false)
						{
							continue;
						}
						
						//读取电梯不平衡
						balance_current = MyCommRW.ReadAddr(MyMode.Mode15);
						// Four-character fields at offsets 6 and 10 of the reply go through S2Int
						// and FormatPara with 100 and 2, then get an A suffix.
						blc_curt[0] = MySysDataDeal.FormatPara(MySysDataDeal.S2Int(balance_current, 6, 4), 100, 2) + "A"; 
						blc_curt[1] = MySysDataDeal.FormatPara(MySysDataDeal.S2Int(balance_current, 10, 4), 100, 2) + "A"; 
						
						Log.e("bla", blc_curt[0] + blc_curt[1]);
						
						if(timeset == false)
						{
							//得到时间
							String byte_liftstate = MyCommRW.ReadAddr(MyMode.Mode00);
							// FunTimeGet slices this 16-character string taken from offset 34 of
							// the Mode00 reply.
							byte_time = MySysDataDeal.GetString(byte_liftstate, 34, 16);
							Log.e("bla", byte_time);
						}
	
							Message msg = myhandler.obtainMessage(1, "fresh");
							myhandler.sendMessage(msg);
							Thread.sleep(100);
					}//while
	    		}
	    		catch (Exception err)
	    		{
	    			// Any failure, including an interrupt during sleep, ends the loop and stops
	    			// refresh before the text goes to the handler.
	    			cango = false;
	    			canread = false;
	    			// A background thread is able to update your UI thread by passing
				    // a message to a handler.
				    Message msg = myhandler.obtainMessage(9, err.toString());
				    // Put the message into the queue.
				    myhandler.sendMessage(msg);
				}//try
			}//run
        });//Runnable()
        timethread.start();       
	}		


	
	//是否能调整时间
	private void EnableChg(){
		//时间调整
		timeset = !timeset;
		
		// Each call flips timeset, so the set button and a successful write both toggle it; the
		// fields and confirm button follow the new value.
		year.setEnabled(timeset);
		month.setEnabled(timeset);
		day.setEnabled(timeset);
		hour.setEnabled(timeset);
		min.setEnabled(timeset);
		sec.setEnabled(timeset);
		bttimeconfirm.setEnabled(timeset);	
	}
	//得到时间信息
	private void FunTimeGet(){
		//时间 ///读取电梯的时间是否正确
		year.setText("20" +  byte_time.substring(0, 2));
		// Takes two-digit groups: year, month and day from 0 to 6, then hour, minute and second
		// from 8 to 14; characters 6 to 8 are unused. An empty or shorter byte_time throws, which
		// its callers turn into the error dialog.
		month.setText(byte_time.substring(2, 4));
		day.setText(byte_time.substring(4, 6));
		hour.setText(byte_time.substring(8, 10));
		min.setText(byte_time.substring(10, 12));
		sec.setText(byte_time.substring(12, 14));
	}
	//电梯不平衡
	private void FunBlcCurrent(){
		upac.setText(blc_curt[0]); 
		dnac.setText(blc_curt[1]); 
	}
	//*********************************************UI更新
    Handler myhandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	try
        	{
        		// Message 1 refreshes, 8 reports a date that failed to parse, and 9 is rethrown so
        		// the catch below shows its text and closes the screen.
        		switch (msg.what)
	            {
	                case 1:
	                	// Skipped while canread is false; the fields keep their old values until a
	                	// later message arrives with it set again.
	                	if(canread)
	                	{
	                		FunBlcCurrent();
	                		if(timeset == false)
	                		{
	                			FunTimeGet();
	                		}
	                	}
	                    break;
	                //************************非UI数据更新**********************************
	                case 8:
	                	 Toast toast = Toast.makeText(FormTime.this, Messages.getString("FormTime.24"), Toast.LENGTH_LONG);
				         toast.setGravity(Gravity.CENTER, 0, 0);
				         toast.show();
	                	break;	               
	                //******************************异常执行*******************************
	                case 9:
	                	throw new Exception((String)msg.obj);
	            }//switch(msg.what) 
        	}
        	catch (Exception err)
        	{
        		// The prefix removed below is the one added by wrapping message 9's text in a new
        		// Exception, so the dialog shows the original error text.
        		cango = false;
        		canread = false;
        		//*********************截取内容*****************************/
	    		String mess=err.toString().replaceAll("java.lang.Exception:", "").trim();
	    		//***************************************************/
	    		try
	    		{
	    			// Any button or back press dismisses this dialog, and its dismiss listener
	    			// interrupts the poll thread and finishes the activity.
	    			AlertDialog dclose = new AlertDialog.Builder(FormTime.this)
	                 .setMessage(mess)
	                 .setNegativeButton(Messages.getString("FormTime.27"),new DialogInterface.OnClickListener() {//更加提示相应按键显示
	                       @Override
	                       public void onClick(DialogInterface dialog, int which) {      
	                           
	                       }
	
	                   })//negativeButton
	                   .create();//DialogInterface
	                    							
	    			dclose.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                        	timethread.interrupt();
                            FormTime.this.finish();
                        }
                   });//DialogInterface
                    
	    		dclose.show();
	    		}
	    		catch (Exception er)
	    		{
	    			
	    		}//try
            }//try
        }//public void handleMessage
    };//new Handler() 
    
    // The method called when the activity is destroyed
    @Override
    public void onDestroy() {
    	try
    	{
	        super.onDestroy();
	        // Clearing cango ends the loop at its next check, and the interrupt wakes a thread
	        // asleep in Thread.sleep.
	        cango = false;   
	        canread = false; 
	        if(timethread != null)
	        {
	        	timethread.interrupt();  //* Thread interrupt 
	        }
    	}
    	catch(Exception eror)
    	{
    		
    	}
    }
    // The method to be called when the activity is back
    @Override
	public void onResume() {
        super.onResume();
        // Restores the reading and refresh that onPause stopped.
        canread = true; 
    }
    @Override
	public void onPause() {
        super.onPause();
        canread = false; 
    }
}
