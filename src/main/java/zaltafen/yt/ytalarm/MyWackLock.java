/*
 * Wraps one lazily created partial wake lock, which keeps the CPU running with no timeout. Wake
 * locks are reference counted by default, so each acquireWakeLock needs its own releaseWakeLock.
 */
package zaltafen.yt.ytalarm;

import android.content.Context;
import android.os.PowerManager;

public class MyWackLock {
	Context myContext;
		
	public MyWackLock(Context context){
		myContext = context;
	}

	public void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager)myContext.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,"");
			
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
		else {
			wakeLock.acquire();
		}
	}
	
	public void releaseWakeLock() {
		// The isHeld check keeps release from being called on a lock that was never acquired or is
		// already fully released.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	private PowerManager.WakeLock wakeLock = null;
}
