/*
 * Formats the current time in the device's default time zone, using one of several fixed patterns
 * chosen by a style code.
 */
package zaltafen.yt.ytlibs;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyTime {

	public static String TimeSys(int style) {
		SimpleDateFormat dateFormat = null;
		switch (style) {
		case 0:
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			break;
		case 1:
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			break;
		case 2:
			dateFormat = new SimpleDateFormat("HH:mm:ss");
			break;
		case 4:
			dateFormat = new SimpleDateFormat("yyyyMMdd");
			break;
		case 5:
			dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			break;
		case 6:
			dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			break;
		// Style 3 and any code below 0 or above 6 return null, so callers must check the result.
		default:
			return null;
		}
		return dateFormat.format(new Date());
	}

}
