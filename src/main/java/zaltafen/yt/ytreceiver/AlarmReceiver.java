/*
 * Handles each alarm broadcast. It logs the time to a text file and then, only inside the job or
 * overtime window, either warns with a vibration notification when there is no network or uploads
 * offline data on a background thread. Outside both windows only the log line is written.
 */
package zaltafen.yt.ytreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytalarm.MyTimeSpan;
import zaltafen.yt.ythttps.MyOFLUpload;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyNetwork;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytlibs.MyVib;

public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context arg0, Intent arg1)
	{
		try
		{

			String txttime = MyTime.TimeSys(0);
			MyLog.TxtOutput("AlarmReceiver.txt", "AlarmReceiver", txttime, true);

			final MyNetwork myn = new MyNetwork(arg0);

			if (MyTimeSpan.JobTime() || MyTimeSpan.OverTime())
			{
				if (!myn.isNetworkAvailable())
				{
					try
					{
						MyVib mv = new MyVib(arg0, 0);
						String notifyText = Messages.getString("AlarmReceiver.2");
						mv.VibStart(notifyText, true);
					}
					catch (Exception e)
					{
						LogModel.printEx("YT**AlarmReceiver", e);
					}
				} else
				{
					final Context context = arg0;
					// The upload runs on a new thread so that network work stays off the thread
					// calling onReceive.
					new Thread(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								LogModel.i("**TAG", "AlarmReceiver");
								MyOFLUpload mul = new MyOFLUpload(context);
								mul.UpLoadOFLData();
							}
							catch (Exception e)
							{
								// Upload failures stay on this thread and only print a stack
								// trace.
								e.printStackTrace();
							}

						}
					}).start();

				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
