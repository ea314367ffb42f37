package zaltafen.yt.ytloc.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytloc.GpsDbHelper;
import zaltafen.yt.ytloc.GpsManager;

/**
 * Receives the fixes of one LocationClient and hands them on by the tag it was made with:
 * "span" (periodic location): what 9001 with a text line for each result, and the record time;
 * "web": one fix as what 10, a map of lat, long, radius, address and type;
 * "web1": one fix as what 30, the '#'-joined detail string;
 * any other tag is a lift's mfg number: one fix saved in mfg_location_up, nothing sent.
 * A single fix that fails is asked for again, round times; then "web"/"web1" get what 9 with the
 * failure text and the client stops.
 */
public class LocationListener extends BDAbstractLocationListener {

    private static final String TAG = "YT**LocationListener";
    /**
     * 轮询次数设定
     */
    private static final int ROUND = 5;
    private static final long RETRY_DELAY = 3000;

    private final Context context;
    private final LocationClient client;
    private final String tag;
    private final Handler handler;
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private int roundNow = 0;

    public LocationListener(Context context, LocationClient client, String tag, Handler handler) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.client = client;
        this.tag = tag == null ? "" : tag;
        this.handler = handler;
        if ("span".equals(this.tag) && GpsManager.getInstance().isClient(client)) {
            GpsManager.getInstance().setSpanListener(this);
        }
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        if (bdLocation == null) {
            return;
        }
        try {
            boolean isFix = isFix(bdLocation);
            if ("span".equals(tag)) {
                doSpan(bdLocation, isFix);
            } else if (!isFix) {
                doFail(bdLocation);
            } else if ("web".equals(tag)) {
                roundNow = 0;
                send(10, getMap(bdLocation));
                stopClient();
            } else if ("web1".equals(tag)) {
                roundNow = 0;
                send(30, getInfo(bdLocation));
                stopClient();
            } else {
                roundNow = 0;
                saveMfg(bdLocation);
                stopClient();
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * Satellite, network and offline fixes count (as in GPSSign); other types are failures.
     */
    private static boolean isFix(BDLocation location) {
        if (location.getLatitude() == Double.MIN_VALUE) {
            return false;
        }
        switch (location.getLocType()) {
            case BDLocation.TypeGpsLocation:
            case BDLocation.TypeNetWorkLocation:
            case BDLocation.TypeOffLineLocation:
            case 68:
                return true;
            default:
                return false;
        }
    }

    private void doSpan(BDLocation location, boolean isFix) {
        String info;
        if (isFix) {
            GpsManager.getInstance().setRecordTime(context, System.currentTimeMillis());
            info = location.getLocType() + "-" + cut(location.getLatitude()) + "-" + cut(location.getLongitude())
                    + "-" + cut(location.getRadius());
            MyLog.TxtOutput("ytGPSLog.txt", "GPS", info + "," + MyTime.TimeSys(0), true);
        } else {
            info = location.getLocType() + "-" + context.getString(R.string.un_location);
        }
        send(9001, info);
    }

    private void doFail(BDLocation location) {
        LogModel.i(TAG, tag + ",fail," + location.getLocType());
        if (++roundNow < ROUND) {
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (client != null) {
                        client.requestLocation();
                    }
                }
            }, RETRY_DELAY);
            return;
        }
        roundNow = 0;
        stopClient();
        if ("web".equals(tag) || "web1".equals(tag)) {
            send(9, context.getString(R.string.un_location) + "(" + location.getLocType() + ")");
        }
    }

    private HashMap<String, Object> getMap(BDLocation location) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("lat", cut(location.getLatitude()));
        map.put("long", cut(location.getLongitude()));
        map.put("radius", cut(location.getRadius()));
        map.put("address", location.getAddrStr() == null ? "" : location.getAddrStr());
        map.put("type", location.getLocType());
        return map;
    }

    private String getInfo(BDLocation location) {
        return cut(location.getLatitude()) + "#" + cut(location.getLongitude()) + "#" + cut(location.getRadius())
                + "#" + location.getLocType() + "#" + location.getAdCode() + "#" + location.getAddrStr()
                + "#" + location.getCountry() + "#" + location.getProvince() + "#" + location.getCity()
                + "#" + location.getDistrict() + "#" + location.getTown() + "#" + location.getStreet()
                + "#" + location.getStreetNumber() + "#" + location.getLocationDescribe();
    }

    /**
     * One row a lift a day: today's earlier row of this mfg is replaced.
     */
    private void saveMfg(BDLocation location) {
        GpsDbHelper helper = new GpsDbHelper(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            String sdate = MyTime.TimeSys(1);
            db.delete(GpsDbHelper.TABLE_MFG_LOCATION, "mfg=? and sdate=?", new String[]{tag, sdate});
            ContentValues cv = new ContentValues();
            cv.put("mfg", tag);
            cv.put("sdate", sdate);
            cv.put("stime", MyTime.TimeSys(0));
            cv.put("lat", cut(location.getLatitude()));
            cv.put("long", cut(location.getLongitude()));
            cv.put("radius", cut(location.getRadius()));
            cv.put("loc_type", String.valueOf(location.getLocType()));
            cv.put("address", location.getAddrStr());
            cv.put("empl", new SharedUser(context).getUser());
            db.insert(GpsDbHelper.TABLE_MFG_LOCATION, null, cv);
            LogModel.i(TAG, "save," + tag);
        } finally {
            helper.close();
        }
    }

    /**
     * Coordinates are cut to 12 characters, as GPSSign does.
     */
    private static String cut(double value) {
        String s = String.valueOf(value);
        return s.length() > 12 ? s.substring(0, 12) : s;
    }

    private void stopClient() {
        if (client != null && client.isStarted()) {
            client.stop();
            client.unRegisterLocationListener(this);
        }
    }

    private void send(int what, Object obj) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, obj));
        }
    }
}
