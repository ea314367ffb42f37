/*
 * Handles two broadcasts. On boot completion it logs the time, clears log documents and starts
 * GPSService. When the user unlocks the device it logs, starts GPSService, waits one second and
 * then uploads offline data on a background thread. Any other action is ignored.
 */
package zaltafen.yt.ytreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ythttps.MyOFLUpload;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyNetwork;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytloc.GPSService;

public class BootBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
		{
			try
			{
				String txttime = MyTime.TimeSys(0);
				MyLog.TxtOutput("ytGPSLog.txt", "GPSboot", txttime, true);
				MyLog.DocumentDel();
				Intent myIntent = new Intent(context, GPSService.class);
				// Exceptions on the boot path are swallowed without logging.
				context.startService(myIntent);
			} catch (Exception localException){

			}

		}
		else if (intent.getAction().equals("android.intent.action.USER_PRESENT"))
		{
			try
			{
				String txttime = MyTime.TimeSys(0);
				MyLog.TxtOutput("ytGPSLog.txt", "GPSpre", txttime, true);
				Intent myIntent = new Intent(context, GPSService.class);
				context.startService(myIntent);
				
				new MyNetwork(context);
				// Blocks this onReceive call for one second before the upload thread starts.
				Thread.sleep(1000);
				new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							LogModel.i("**TAG", "BootBroadcastReceiver");
							MyOFLUpload mul = new MyOFLUpload(context);
							mul.UpLoadOFLData();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}).start();
				
			} catch (Exception e){
				LogModel.printEx("YT**BootBroadcastReceiver", e);
			}
		}
	}
}
