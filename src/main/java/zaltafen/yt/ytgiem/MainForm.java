/*
 * Entry screen that loads the image path and mode setup, shows the version, and opens FormState
 * only when MyApplication holds a connected serial port. The connect button either reports an
 * existing connection or hands the USB manager to SerialUtil to search for one. Exit and the back
 * key both ask first, then clear the shared port and finish.
 */
package zaltafen.yt.ytgiem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytpda.SerialUtil;

public class MainForm extends Activity  {
	 
	 Button btstart;  //设置按钮
	 Button btexit;     //退出按钮
	 Button btconnect;     //端口查询
	 
	 TextView textver;
	 
	 private ISerialPort mISerialPort;
	 
	 boolean if_connect = false;
	 
//***********************************************************************************	
	 @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gie_main);        
        
        // 加载指定路径的图标//
        MyImageInfo.SetImagePath(this);
        
        //读取模块配置
        MyMode.SetGiemMode();
        
        // The two setup calls above run in each onCreate, before any button can open FormState.
        textver = (TextView)findViewById(R.id.version);
        textver.setText(Messages.getString("MainForm.0") + GiemSetting.MyVersion);
        
        //启动**************************
        btstart = (Button)findViewById(R.id.mainstart);
        btstart.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View   v)   
			{
				// Fetched on each press rather than kept from an earlier press; a null or
				// disconnected port shows a toast and FormState is not started.
				mISerialPort = MyApplication.getInstance().getSerialPort();
				if(mISerialPort == null || !mISerialPort.getConnectionStatus())
				{
					Toast toast = Toast.makeText(MainForm.this, Messages.getString("MainForm.1"), Toast.LENGTH_LONG);
			        toast.setGravity(Gravity.CENTER, 0, 0);
			        toast.show();
					return;
				}
				
				//启动程序
				Intent it = new Intent(MainForm.this,FormState.class);
				startActivity(it);	//启动对应Activity
			} 
		});   
        
        btexit = (Button)findViewById(R.id.mainexit);
        btexit.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) 
        	{	    		
        		AlertDialog alexit = new AlertDialog.Builder(MainForm.this).setMessage(Messages.getString("MainForm.2"))  //提示是否退出系统
				.setPositiveButton(Messages.getString("MainForm.3"), new DialogInterface.OnClickListener() {//更加提示相应按键显示
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						//*************传值返回********************/
						MyApplication.getInstance().setSerialPort(null);
						
						// The shared port is cleared before finishing, so a later start press
						// finds it null and refuses until a connection exists again.
						finish();				
					}})
				.setNegativeButton(Messages.getString("MainForm.4"), new DialogInterface.OnClickListener() { //取消按钮，无操作
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}}).create();					
				alexit.show();
            }
		});     
        
        //端口查询**************************
        btconnect = (Button)findViewById(R.id.btconnect);
        btconnect.setOnClickListener(new View.OnClickListener() 
        { 
            public void onClick(View   v)   
            { 
                mISerialPort = MyApplication.getInstance().getSerialPort();
                // A connected port only produces a message; otherwise findSerialPort is called
                // with this activity, the tag GIEM and true.
                if(mISerialPort != null && mISerialPort.getConnectionStatus())
                {
                	if(mISerialPort.getConnectionStatus())
                	{
                		Toast.makeText(MainForm.this, Messages.getString("MainForm.6"), Toast.LENGTH_SHORT).show();
                	}	
                }
                else
                {
       			 SerialUtil.findSerialPort((UsbManager) getSystemService(Context.USB_SERVICE), MainForm.this, "GIEM", true);
                }
           }
        });
	 }	 
	 
	// this method is called on pressing keys while on activity.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// returns boolean acknowledging
		if ((keyCode == KeyEvent.KEYCODE_BACK)) 
		{
			//如果用户点返回键则询问是否退出系统		
			new AlertDialog.Builder(MainForm.this)
				.setTitle(Messages.getString("MainForm.7")) // 标题
				.setMessage(Messages.getString("MainForm.8")) // 信息
				// 设置对话框按钮
				.setNegativeButton(Messages.getString("MainForm.9"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setPositiveButton(Messages.getString("MainForm.10"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {		
								//*************传值返回********************/
								MyApplication.getInstance().setSerialPort(null);
								
								finish();
							}
						}).show();
			// Returning true consumes the back key, so the activity closes only through the
			// dialog's confirm button; other keys get default handling.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

    // The method called when the activity is destroyed
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
