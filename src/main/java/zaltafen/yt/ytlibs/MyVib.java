/*
 * Posts an alert notification and can also vibrate in a fixed pattern. Vibration is skipped while
 * the phone rings or a call is active, and whenever nonWorkTime returns false.
 */
package zaltafen.yt.ytlibs;

import android.content.Context;
import android.os.Vibrator;

import java.util.Calendar;
import java.util.TimeZone;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.zaltafen.MySettings;

public class MyVib {
	Context mContext;
	int mMode = -1;
	Vibrator vib;
	long[] pattern = { 100, 1000, 200, 500, 200, 1000 };

	public MyVib(Context context, int mode) {
		this.mContext = context;
		this.mMode = mode;
	}

	public void VibStart(String NotifMess, boolean vibed) {
		// In mode 1 each call takes a new id from the shared MySettings.currentId counter, so
		// notifications stack; otherwise id 2 is reused and each alert replaces the last.
		int ID_Now = 2;
		if (mMode == 1) {
			MySettings.currentId = MySettings.currentId + 1;
			ID_Now = MySettings.currentId;
		}
		MyNotify myNoti = new MyNotify(this.mContext, Messages.getString("MyVib.0"), NotifMess, 0, ID_Now); //$NON-NLS-1$
		myNoti.showNotify();
		// isCall is true when the phone is idle, meaning no call is ringing or active.
		boolean isCall = (new PhoneManage(this.mContext)).IsCall() == false;
		LogModel.i("**MyVib", "isCall01:" + isCall + "," + vibed); //$NON-NLS-1$ //$NON-NLS-2$
		if (vibed && isCall && nonWorkTime()) {
			if (vib == null) {
				vib = ((Vibrator) mContext
						.getSystemService(Context.VIBRATOR_SERVICE));
			}
			// The pattern starts with 100 ms off, then alternates on and off for 1000, 200, 500,
			// 200 and 1000 ms; -1 plays it once.
			vib.vibrate(pattern, -1);
		}

	}

	public void VibStart(String NotifMess, boolean vibed, int notifID) {
		MyNotify myNoti = new MyNotify(this.mContext, Messages.getString("MyVib.1"), NotifMess, 0, notifID); //$NON-NLS-1$
		myNoti.showNotify();
		boolean isCall = (new PhoneManage(this.mContext)).IsCall() == false;
		LogModel.i("**MyVib", "isCall02:" + isCall + "," + vibed); //$NON-NLS-1$ //$NON-NLS-2$
		if (vibed && isCall && nonWorkTime()) {
			if (vib == null) {
				vib = ((Vibrator) mContext
						.getSystemService(Context.VIBRATOR_SERVICE));
			}
			vib.vibrate(pattern, -1);
		}

	}

	public boolean nonWorkTime() {
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00")); //$NON-NLS-1$

		// Minutes since midnight in GMT+8: 08:00 is 480 and returns true, 17:05 is 1025 and
		// returns true, and 17:06 is 1026 and returns false.
		int myMinite = c.get(Calendar.HOUR_OF_DAY) * 60
				+ c.get(Calendar.MINUTE);
		if (myMinite >= 8 * 60 && myMinite <= 17 * 60 + 5) {
			return true;
		}
		return false;
	}

}
