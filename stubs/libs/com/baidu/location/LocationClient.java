// Stand-in for the Baidu location SDK (BaiduLBS_Android / com.baidu.lbsyun:BaiduMapSDK_Location), written from its
// callers in this project: only the members they use. Reports the positions of Android's LocationManager (GPS and
// network providers, chosen by the option's mode and setOpenGnss) to its listeners on the main thread: one fix, or
// one every scan span. Coordinates are converted from WGS-84 to the option's type (gcj02 / bd09ll), and when the
// option asks for an address it is looked up with Android's Geocoder. As in the SDK, a client can only be made
// after setAgreePrivacy(true).
package com.baidu.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationClient {
    private static volatile boolean agreePrivacy;

    /** How long a single fix waits for a satellite position before taking a network one (accuracy first). */
    private static final long ACCURATE_FIRST_WAIT = 10000;
    /** How long a single fix waits before reporting that no position could be had. */
    private static final long FIX_TIMEOUT = 30000;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private LocationManager manager;
    private boolean started;
    private boolean requesting;
    private Location best;
    private Location lastDelivered;
    private BDLocation lastKnown;
    private int foregroundId = -1;

    private final LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable acceptBest = () -> {
        if (requesting && best != null && option.isOnceLocation()) finishOnce(best);
    };

    private final Runnable fixTimeout = () -> {
        if (!requesting) return;
        if (best != null) {
            finishOnce(best);
        } else {
            stopUpdates();
            deliver(failure(BDLocation.TypeCriteriaException));
        }
    };

    private final Runnable periodicTick = new Runnable() {
        @Override
        public void run() {
            if (!started || option.isOnceLocation()) return;
            if (best != null && best != lastDelivered) {
                lastDelivered = best;
                report(best);
            }
            main.postDelayed(this, option.getScanSpan());
        }
    };

    /** Consent to the SDK's privacy terms; must be given before a client is made. */
    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    public LocationClient(Context context) throws Exception {
        if (!agreePrivacy) throw new Exception("not agree privacyMode, call LocationClient.setAgreePrivacy(true) first");
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option == null ? new LocationClientOption() : new LocationClientOption(option);
        if (started) restart();
    }

    public LocationClientOption getLocOption() {
        return new LocationClientOption(option);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        runOnMain(() -> {
            if (started) return;
            started = true;
            begin();
        });
    }

    public void stop() {
        runOnMain(() -> {
            started = false;
            stopUpdates();
            main.removeCallbacks(periodicTick);
        });
    }

    public void restart() {
        runOnMain(() -> {
            stopUpdates();
            main.removeCallbacks(periodicTick);
            started = true;
            begin();
        });
    }

    /** Asks for a new fix now (a started client only); returns 0 when asked, 1 when the client is not started. */
    public int requestLocation() {
        if (!started) return 1;
        runOnMain(() -> {
            if (!requesting) begin();
        });
        return 0;
    }

    public BDLocation getLastKnownLocation() {
        return lastKnown;
    }

    /** Shows the notification while locating (the SDK runs its service in the foreground with it). */
    public void enableLocInForeground(int id, Notification notification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && notification != null) {
            try {
                nm.notify(id, notification);
                foregroundId = id;
            } catch (SecurityException ignored) {
                // no POST_NOTIFICATIONS permission: locate without the notification
            }
        }
    }

    public void disableLocInForeground(boolean removeNotification) {
        if (removeNotification && foregroundId >= 0) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(foregroundId);
        }
        foregroundId = -1;
    }

    public String getVersion() {
        return "android-locationmanager";
    }

    // ---- locating ----

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    private List<String> providers() {
        List<String> out = new ArrayList<>();
        if (manager == null) return out;
        LocationClientOption.LocationMode mode = option.getLocationMode();
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean net = manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (net && mode != LocationClientOption.LocationMode.Device_Sensors) out.add(LocationManager.NETWORK_PROVIDER);
        if (gps && (option.openGnss || mode == LocationClientOption.LocationMode.Device_Sensors || out.isEmpty())) {
            out.add(LocationManager.GPS_PROVIDER);
        }
        return out;
    }

    private void begin() {
        if (manager == null) manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        best = null;
        List<String> providers = providers();
        if (providers.isEmpty()) {
            deliver(failure(BDLocation.TypeCriteriaException));
            return;
        }
        boolean once = option.isOnceLocation();
        long minTime = once ? 1000 : Math.max(1000, option.getScanSpan());
        try {
            for (String p : providers) {
                manager.requestLocationUpdates(p, minTime, 0f, androidListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            stopUpdates();
            deliver(failure(BDLocation.TypeServerError));
            return;
        }
        requesting = true;
        if (once) {
            if (option.firstLocType == LocationClientOption.FirstLocType.ACCURACY_IN_FIRST_LOC
                    && providers.contains(LocationManager.GPS_PROVIDER)) {
                main.postDelayed(acceptBest, ACCURATE_FIRST_WAIT);
            }
            main.postDelayed(fixTimeout, FIX_TIMEOUT);
        } else {
            main.postDelayed(periodicTick, option.getScanSpan());
        }
    }

    private void stopUpdates() {
        requesting = false;
        main.removeCallbacks(acceptBest);
        main.removeCallbacks(fixTimeout);
        if (manager != null) manager.removeUpdates(androidListener);
    }

    private boolean usable(Location l) {
        return option.enableSimulateGnss || !l.isFromMockProvider();
    }

    private void onFix(Location l) {
        if (!requesting || l == null || !usable(l)) return;
        boolean gps = LocationManager.GPS_PROVIDER.equals(l.getProvider());
        // a satellite fix wins over a network one; otherwise the newer fix counts
        if (best == null || gps || !LocationManager.GPS_PROVIDER.equals(best.getProvider())
                || l.getTime() - best.getTime() > 2L * Math.max(1000, option.getScanSpan())) {
            best = l;
        }
        if (!option.isOnceLocation()) {
            if (lastDelivered == null) { // the first fix is reported at once
                lastDelivered = best;
                report(best);
            }
            return;
        }
        boolean waitForSatellite = option.firstLocType == LocationClientOption.FirstLocType.ACCURACY_IN_FIRST_LOC
                && !gps && manager != null && option.openGnss
                && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!waitForSatellite) finishOnce(best);
    }

    private void finishOnce(Location l) {
        stopUpdates();
        report(l);
    }

    private BDLocation failure(int type) {
        BDLocation b = new BDLocation();
        b.locType = type;
        b.coorType = option.getCoorType();
        b.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        return b;
    }

    private void report(Location l) {
        final BDLocation b = new BDLocation();
        b.locType = LocationManager.GPS_PROVIDER.equals(l.getProvider()) ? BDLocation.TypeGpsLocation
                : BDLocation.TypeNetWorkLocation;
        double[] c = Coords.convert(l.getLatitude(), l.getLongitude(), option.getCoorType());
        b.latitude = c[0];
        b.longitude = c[1];
        b.coorType = option.getCoorType();
        b.radius = l.hasAccuracy() ? l.getAccuracy() : 0f;
        if (l.hasAltitude()) b.altitude = l.getAltitude();
        b.speed = l.hasSpeed() ? l.getSpeed() * 3.6f : 0f;
        b.direction = l.hasBearing() ? l.getBearing() : -1f;
        b.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(l.getTime()));
        if (!option.isNeedAddress && !option.isNeedLocationDescribe) {
            deliver(b);
            return;
        }
        final double lat = l.getLatitude(), lon = l.getLongitude();
        // the Geocoder may go to the network: look the address up off the main thread
        new Thread(() -> {
            fillAddress(b, lat, lon);
            main.post(() -> deliver(b));
        }, "LocationClient-geocoder").start();
    }

    @SuppressWarnings("deprecation")
    private void fillAddress(BDLocation b, double lat, double lon) {
        if (!Geocoder.isPresent()) return;
        try {
            List<Address> list = new Geocoder(context, Locale.CHINA).getFromLocation(lat, lon, 1);
            if (list == null || list.isEmpty()) return;
            Address a = list.get(0);
            if (option.isNeedAddress) {
                b.addrStr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                b.country = a.getCountryName();
                b.province = a.getAdminArea();
                b.city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
                b.district = a.getSubLocality();
                b.street = a.getThoroughfare();
                b.streetNumber = a.getSubThoroughfare();
                b.adCode = a.getPostalCode();
            }
            if (option.isNeedLocationDescribe && a.getFeatureName() != null) {
                b.locationDescribe = "在" + a.getFeatureName() + "附近";
            }
        } catch (Exception ignored) {
            // no address: the fix is reported without one
        }
    }

    private void deliver(BDLocation b) {
        if (b.locType == BDLocation.TypeGpsLocation || b.locType == BDLocation.TypeNetWorkLocation) lastKnown = b;
        for (BDAbstractLocationListener l : listeners) l.onReceiveLocation(b);
    }

    /** WGS-84 to GCJ-02 / BD-09 (the published conversion formulas; no offset outside China). */
    static final class Coords {
        private static final double A = 6378245.0;
        private static final double EE = 0.00669342162296594323;
        private static final double X_PI = Math.PI * 3000.0 / 180.0;

        static double[] convert(double lat, double lon, String type) {
            if ("wgs84".equals(type) || outOfChina(lat, lon)) return new double[]{lat, lon};
            double[] gcj = toGcj02(lat, lon);
            if ("bd09ll".equals(type) || "bd09".equals(type)) return gcjToBd09(gcj[0], gcj[1]);
            return gcj;
        }

        private static boolean outOfChina(double lat, double lon) {
            return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
        }

        private static double[] toGcj02(double lat, double lon) {
            if (outOfChina(lat, lon)) return new double[]{lat, lon};
            double dLat = transformLat(lon - 105.0, lat - 35.0);
            double dLon = transformLon(lon - 105.0, lat - 35.0);
            double radLat = lat / 180.0 * Math.PI;
            double magic = Math.sin(radLat);
            magic = 1 - EE * magic * magic;
            double sqrtMagic = Math.sqrt(magic);
            dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
            dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
            return new double[]{lat + dLat, lon + dLon};
        }

        private static double[] gcjToBd09(double lat, double lon) {
            double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
            double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
            return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
        }

        private static double transformLat(double x, double y) {
            double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
            ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
            ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
            ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
            return ret;
        }

        private static double transformLon(double x, double y) {
            double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
            ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
            ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
            ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
            return ret;
        }
    }
}
