/*
 * Runs one offline-data upload through MyOFLUpload, but skips the run when the shared
 * MySettings.IsUploadSatrt flag shows another upload is already under way.
 */
package zaltafen.yt.ythttps;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import zaltafen.yt.zaltafen.MySettings;

//监控记录上传方法
public class MTUploadRunnable implements Runnable{
	private Context mcontext;
	private Handler mhandler;
	public MTUploadRunnable(Context context,Handler mh)
	{
		mcontext=context;
		mhandler=mh;
		Log.i("MTUPLOAD",mcontext.getClass().getName());
	}
	
	public synchronized void run()
	{

		//已在上传时不重复执行
		if(!MySettings.IsUploadSatrt)
		{
			MySettings.IsUploadSatrt=true;
		}
		else
		{
			return;
		}
		try
		{
			MyOFLUpload myup=new MyOFLUpload(mcontext);
			myup.UpLoadOFLData();
			 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The flag is cleared in finally, so an upload that throws never leaves it set and
			// blocks later runs.
			MySettings.IsUploadSatrt=false;
		}
		
	
	}
}
