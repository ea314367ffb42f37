/*
 * Shows the current MFC code and its text, refreshed about twice a second by a background thread
 * that posts message 1 to the UI handler while cango is set. The clear button writes Mode02 once
 * per press.
 */
package zaltafen.yt.ytgiem;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import zaltafen.yt.R;

public class MFCShow extends Activity {

	TextView mfccontent;
	Button btclear;

	volatile boolean cango = true;
    
    // The method called when the activity is initialized.
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gie_mfccontent);
        
    	mfccontent =(TextView) findViewById(R.id.mfcshow);
    	btclear =(Button) findViewById(R.id.mfcclear);
    	btclear.setOnClickListener(new View.OnClickListener() 
		{ 
			public void onClick(View   v)   
			{ 		
				try {
					// A failed write shows the error text and closes this screen.
					MyCommRW.WriteAddr(MyMode.Mode02);		
				} 
				catch (Exception err) {
    	    		Toast.makeText(MFCShow.this, err.toString(), Toast.LENGTH_SHORT).show();
    	    		finish();
    	    		return;	
				}

			}
		});
        
        //多线程*********************************************************************************/
        new Thread(new Runnable(){
			public void run() 
        	{
				try {
					// The loop runs until cango is cleared, in the handler's catch or when the
					// activity is destroyed.
					while(cango)
	        		{				
						// The thread only posts; MyMode.MFC_Code and its lookup are read on the UI
						// thread in the handler.
						Message msg = myhandler.obtainMessage(1, "fresh");
						myhandler.sendMessage(msg);
						Thread.sleep(500);		
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}
        }).start(); 	
    }
    
    @Override
    protected void onDestroy() {
        cango = false;
        // Pending refresh messages are dropped so the handler does not touch views after the
        // activity is gone.
        myhandler.removeMessages(1);
        super.onDestroy();
    }
    
    //*********************************************UI更新
    Handler myhandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	try
        	{
        		switch (msg.what)
	            {
	                case 1:
	                	// MFC_Code is read again at each refresh, so a change made elsewhere shows
	                	// within about 500 ms.
	                	mfccontent.setText("MFC " + MyMode.MFC_Code + ":" + MyXMLDataGet.GetMFC(MyMode.MFC_Code));
	                	break;
	            }//switch(msg.what) 
        	}
        	catch (Exception err)
        	{
        		// Any failure in the lookup or display stops the thread and closes the screen.
        		cango = false;
        		finish();
            }//try
        }//public void handleMessage
    };//new Handler()     
}
