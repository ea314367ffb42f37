/*
 * JobTime and OverTime return true unconditionally. TriTime returns the milliseconds until 08:01
 * GMT+8 when called before 08:00 or after 17:05, and 0 otherwise.
 */
package zaltafen.yt.ytalarm;

import java.util.Calendar;
import java.util.TimeZone;

public class MyTimeSpan {
    static public boolean JobTime() {
      return true;
	}

    static public boolean OverTime() {
      return true;
	}

	static public long TriTime() {
		Calendar cal=Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		int myminite = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
		long tritime = 0;
		// At 07:00 (minute 420) this gives 61 minutes, or 3,660,000 ms. At 18:00 (minute 1080) it
		// gives 1440-1080+481 = 841 minutes, up to the next day's 08:01.
		if( myminite < 480 ) { tritime = (481 -myminite)*60*1000; }
		else if( myminite > 1025 ) { tritime = (24*60  - myminite + 481)*60*1000;  }
		return tritime;
	}
}
