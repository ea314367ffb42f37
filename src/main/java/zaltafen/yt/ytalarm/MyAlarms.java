/*
 * Static, process-wide holders for three repeating alarm groups (loc, net, wack), each with an
 * AlarmManager, PendingIntent, interval in milliseconds and started flag, plus a check alarm.
 */
package zaltafen.yt.ytalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;

public class MyAlarms {

	public static AlarmManager alarmLoc=null;
	public static PendingIntent piLoc=null;
	public static long locSpan = 10*60*1000;
	public static boolean locStart;

	public static AlarmManager alarmNet=null;
	public static PendingIntent piNet=null;
	public static long netSpan = 10*60*1000;
	public static boolean netStart;

	public static AlarmManager alarmWack=null;
	public static PendingIntent piWack=null;
	/**
	 * 597,000 ms, three seconds shorter than the 10-minute loc and net spans.
	 */
	public static long wakeSpan=(10*60-3)*1000;
	public static boolean wackStart;
	public static MyWackLock wacklock;
	
	public static AlarmManager alarmCheck=null;
	public static PendingIntent piCheck=null;
}
