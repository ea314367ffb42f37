package zaltafen.yt.ytloc.location;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Service state checks.
 */
public class ServiceUtil {

    /**
     * Whether a service of this app with the given class name is running. (Since Android 8
     * getRunningServices lists only the caller's own services, which is all this is used for.)
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(String className, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
