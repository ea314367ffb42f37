/*
 * Holds the last GPS status event, which MyGpsStatusListener compares against and updates.
 */
package zaltafen.yt.ytlibs;

public class MyGPS {
	//记录上次定位状态事件
	int gpssta;
}
