/*
 * Starts Baidu location updates as soon as it is constructed and picks the client and options by
 * tag. The span tag uses the shared client from the GpsManager singleton in foreground mode and
 * records the GPS state as on. Every other tag gets a new client. In each case a LocationListener
 * gets the context, client, tag and handler, so location results go back through the handler.
 */
package zaltafen.yt.ytloc;

import android.content.Context;
import android.os.Handler;

import com.baidu.location.LocationClient;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.UserUtil;
import zaltafen.yt.ytloc.location.LocationListener;

/*
 * 根据传人的tag等进行程序的开启定位方案
 * */
public class GPSLocation {

    private final String tag;
    private final Context context;
    private final Handler handler;

    public GPSLocation(Context context, String tag, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.tag = tag;
        setLocationClient();
    }

    /**
     * 设置定位资源
     */
    private void setLocationClient() {
        try {
            //同意隐私协议
            LocationClient.setAgreePrivacy(true);
            if ("span".equals(tag)) {
                LogModel.i("YT**GPSLocation", "setLocOption span");
                LocationClient client = GpsManager.getInstance().getClient(context);
                //设置前台定位
                client.enableLocInForeground(1, GpsManager.getInstance().getNotify(this.context));
                client.setLocOption(GpsUtil.getOption(false, false));
                LocationListener myListener = new LocationListener(context, client, tag, handler);
                client.registerLocationListener(myListener);
                client.start();
                GpsManager.getInstance().setGpsSate(context, true);
            } else {
                // Each call builds a fresh client, so non-span tags share no client with span.
                LocationClient client = new LocationClient(this.context);
                if ("web".equals(tag)) {
                    LogModel.i("YT**GPSLocation", "setLocOption web");
                    client.setLocOption(GpsUtil.getOption(true, false));
                    LocationListener myListener = new LocationListener(context, client, tag, handler);
                    client.registerLocationListener(myListener);
                    client.start();
                } else if ("web1".equals(tag)) {
                    LogModel.i("YT**GPSLocation", "setLocOption web1");
                    // web1 and any unrecognised tag use getOption(true, true); only web uses
                    // getOption(true, false).
                    client.setLocOption(GpsUtil.getOption(true, true));
                    LocationListener myListener = new LocationListener(context, client, tag, handler);
                    client.registerLocationListener(myListener);
                    client.start();
                } else {
                    LogModel.i("YT**GPSLocation", "setLocOption " + tag);
                    client.setLocOption(GpsUtil.getOption(true, true));
                    LocationListener myListener = new LocationListener(context, client, tag, handler);
                    client.registerLocationListener(myListener);
                    client.start();

                }
            }
        } catch (Exception e) {
            // Any failure during setup is only logged, and no retry is made.
            LogModel.printEx("YT**GPSLocation", e);
        }
    }

    /**
     * Returns true only when the stored user's location tag is "1". Returns false when there is no
     * stored user, but true if reading the user throws.
     */
    boolean getUserGroup() {
        try {
            UserUtil info = UserUtil.selUserInfo(context);
            if (info != null) {
                LogModel.i("YT**GPSLocation", "Location_tag,"
                        + info.getLocation_tag());
                if ("1".equals(info.getLocation_tag())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }
}
