/*
 * Keeps the screen awake for a short, fixed time. AlarmManageWakeDim turns on a dim screen for 10
 * seconds and logs the wake to AlarmReceiver.txt. AlarmManageWakeBright turns on a bright screen
 * for 15 seconds.
 */
package zaltafen.yt.ytalarm;

import android.content.Context;
import android.os.PowerManager;

import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyTime;

public class MyAlarmManage {
	public static void AlarmManageWakeDim(Context context) {
		try {
			// Both MyTimeSpan checks return true unconditionally, so this branch always runs.
			if(MyTimeSpan.JobTime() || MyTimeSpan.OverTime() ) {
				MyLog.TxtOutput("AlarmReceiver.txt","WackDim",MyTime.TimeSys(0), true);
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP), "dim");
				wl.acquire(10*1000); //10秒保持喚醒   
			}
		} catch (Exception e) {
			// Failures here are printed and swallowed, while AlarmManageWakeBright lets its
			// exceptions reach the caller.
			e.printStackTrace();
		}  
	}
	
	public static void AlarmManageWakeBright(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "bright");
		wl.acquire(15*1000); //15秒保持喚醒   
	}
}
