package zaltafen.yt.ytloc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;

import zaltafen.yt.R;

/**
 * Holds the one location client of the periodic ("span") location that GPSService keeps running,
 * its foreground notification, whether it runs and when the last fix was recorded.
 */
public class GpsManager {

    private static final String SP_NAME = "GpsShared";
    private static final String KEY_STATE = "gps_state";
    private static final String KEY_RECORD_TIME = "gps_record_time";
    private static final String CHANNEL_ID = "YT_GPS";

    private static volatile GpsManager instance;

    private LocationClient client;
    private Notification notification;
    private BDAbstractLocationListener spanListener;

    private GpsManager() {
    }

    public static GpsManager getInstance() {
        if (instance == null) {
            synchronized (GpsManager.class) {
                if (instance == null) {
                    instance = new GpsManager();
                }
            }
        }
        return instance;
    }

    /**
     * The shared client; LocationClient.setAgreePrivacy(true) must have been called first.
     */
    public synchronized LocationClient getClient(Context context) throws Exception {
        if (client == null) {
            client = new LocationClient(context.getApplicationContext());
        }
        return client;
    }

    /**
     * Whether the client is the shared one of the periodic location.
     */
    public synchronized boolean isClient(LocationClient locationClient) {
        return locationClient != null && locationClient == client;
    }

    /**
     * Keeps one listener on the shared client: the one registered before is taken off.
     */
    public synchronized void setSpanListener(BDAbstractLocationListener listener) {
        if (client != null && spanListener != null && spanListener != listener) {
            client.unRegisterLocationListener(spanListener);
        }
        spanListener = listener;
    }

    /**
     * The notification shown while the periodic location runs in the foreground; a tap opens
     * GPSService.
     */
    public synchronized Notification getNotify(Context context) {
        if (notification == null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence title = context.getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
            Intent intent = new Intent(context, GPSService.class);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            notification = new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText("GPS")
                    .setSmallIcon(R.drawable.icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();
        }
        return notification;
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public void setGpsSate(Context context, boolean state) {
        preferences(context).edit().putBoolean(KEY_STATE, state).apply();
    }

    public boolean getGpsSate(Context context) {
        return preferences(context).getBoolean(KEY_STATE, false);
    }

    /**
     * Time (ms) of the last periodic fix; 0 makes GpsUtil.checkGps start a new location.
     */
    public void setRecordTime(Context context, long time) {
        preferences(context).edit().putLong(KEY_RECORD_TIME, time).apply();
    }

    public long getRecordTime(Context context) {
        return preferences(context).getLong(KEY_RECORD_TIME, 0L);
    }
}
