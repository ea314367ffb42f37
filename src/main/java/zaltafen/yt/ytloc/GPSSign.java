/*
 * Wraps a Baidu LocationClient to get one usable position fix and report it through a Handler. The
 * constructor configures the client and registers the listener; the caller then calls start and
 * request. If the fix type is not accepted or the latitude is Double.MIN_VALUE, the listener waits
 * 3 s and requests again. Once the shared counter reaches round, it sends message 9 with an error
 * text instead. An accepted fix sends message 10 with a map and message 20 with a '#'-joined
 * string, then stops the client.
 */
package zaltafen.yt.ytloc;

import android.content.Context;
import android.os.Handler;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.util.HashMap;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyTime;

public class GPSSign {
    /**
     * Created in setLocationClient; it stays null if that fails, which start and request check
     * for.
     */
    LocationClient locationClient;
    /**
     * 页面显示控制
     */
    private final Handler handler;
    /**
     * 关联上下文
     */
    Context context;
    /**
     * 轮询次数设定
     */
    int round = 5;
    /**
     * Counts failed callbacks. With round 5, the first four failures each retry, and the fifth
     * (++round_now reaching 5) sends message 9. The counter is reset only by an accepted fix type.
     */
    int round_now = 0;
    /**
     * 构造
     */
    public GPSSign(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        setLocationClient();
    }

    private void setLocationClient() {
        try {
            // Set before the client is constructed.
            LocationClient.setAgreePrivacy(true);
            locationClient = new LocationClient(context);
            locationClient.setLocOption(GpsUtil.getOption(true,true));
            locationClient.registerLocationListener(locationListener);
        } catch (Exception err) {
            LogModel.printLog("YT**GPSSign",err);
        }
    }

    /**
     * 开始定位
     */
    public void start() {
        try {
            // The isStarted check makes repeated start calls do nothing.
            if (locationClient != null && !locationClient.isStarted()) {
                locationClient.start();
            }
        } catch (Exception err) {
            LogModel.printLog("YT**GPSSign",err);
        }
    }

    /**
     * 请求定位
     */
    public void request() {
        try {
            if (locationClient != null) {
                locationClient.requestLocation();
            }
        } catch (Exception err) {
            LogModel.printLog("YT**GPSSign",err);
        }

    }

    /**
     * 结束定位
     */
    public void stop() {
        try{
            if (this.locationClient.isStarted()) {
                locationClient.stop();
                // The listener is unregistered here, so this instance gets no more callbacks even
                // if start is called again.
                locationClient.unRegisterLocationListener(locationListener);
            }
        }catch (Exception err) {
            LogModel.printLog("YT**GPSSign",err);
        }

    }

    /**
     * 百度定位收到信息后
     */
    private final BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            try {
                // 无定位点
                if (bdLocation == null) {
                    // A null result restarts and re-requests without counting toward round.
                    start();
                    request();
                } else {
                    // A latitude of Double.MIN_VALUE is treated as no fix and goes to the retry
                    // branch below.
                    if (Double.MIN_VALUE != bdLocation.getLatitude()){
                        // GPS, network and type 68 are accepted, and each resets the retry
                        // counter.
                        switch (bdLocation.getLocType()) {
                            case BDLocation.TypeGpsLocation:
                                round_now = 0;
                                break;
                            case BDLocation.TypeNetWorkLocation:
                                round_now = 0;
                                break;
                            case 68:
                                round_now = 0;
                                break;
                            default:
                                // Waits 3 s on the callback's thread before requesting again.
                                if (++round_now < round) {
                                    Thread.sleep(3000);
                                    request();
                                } else {
                                    handler.sendMessage(handler.obtainMessage(9, "无法正常定位，签到失败，请重启手机。"));
                                }
                                // Rejected types return here and report no coordinates.
                                return;
                        }
                        HashMap<String,Object> hsgps = new HashMap<>();

                        String sLat = "",sLong = "",sRadius = "";
                        // Values are cut, not rounded, to 12 characters of their string form, so
                        // 39.915123456789 becomes "39.915123456".
                        if(String.valueOf(bdLocation.getLatitude()).length() > 12){
                            sLat = String.valueOf(bdLocation.getLatitude()).substring(0,12);
                        }else {
                            sLat = String.valueOf(bdLocation.getLatitude());
                        }
                        hsgps.put("lat",sLat);

                        if(String.valueOf(bdLocation.getLongitude()).length()>12){
                            sLong = String.valueOf(bdLocation.getLongitude()).substring(0,12);
                        }else {
                            sLong = String.valueOf(bdLocation.getLongitude());
                        }
                        hsgps.put("long",sLong);

                        if(String.valueOf(bdLocation.getRadius()).length() > 12){
                            sRadius = String.valueOf(bdLocation.getRadius()).substring(0,12);
                        }else {
                            sRadius = String.valueOf(bdLocation.getRadius());
                        }
                        hsgps.put("radius", sRadius);

                        // The address is included only for network fixes.
                        if(bdLocation.getLocType() == BDLocation.TypeNetWorkLocation){
                            hsgps.put("address",bdLocation.getAddrStr());
                        }
                        hsgps.put("type", bdLocation.getLocType());
                        // Message 10 carries the map with lat, long, radius, type and, for network
                        // fixes, address.
                        handler.sendMessage(handler.obtainMessage(10,hsgps));
                        LogModel.i("YT**GPSSign","addr,"+bdLocation.getAddrStr());
                        // Fields are joined with '#' in this fixed order; a null getter appears as
                        // "null" through string concatenation.
                        String info = sLat+"#"+sLong+"#"+sRadius + "#"+bdLocation.getLocType()
                                +"#"+bdLocation.getAdCode()+"#"+bdLocation.getAddrStr()
                                +"#"+bdLocation.getCountry()+"#"+bdLocation.getProvince()
                                +"#"+bdLocation.getCity()+"#"+bdLocation.getDistrict()
                                +"#"+bdLocation.getTown()+"#"+bdLocation.getStreet()
                                +"#"+bdLocation.getStreetNumber()+"#"+bdLocation.getLocationDescribe();
                        handler.sendMessage(handler.obtainMessage(20, info));
                        // Pauses 1 s after posting the messages before stopping the client.
                        Thread.sleep(1000);
                        stop();
                    }else {
                        // Shares the same counter as the rejected-type path, so both kinds of
                        // failure count toward round.
                        if (++round_now < round) {
                            Thread.sleep(3000);
                            request();
                        } else {
                            handler.sendMessage(handler.obtainMessage(9, "无法正常定位，请重启手机。"));
                        }
                    }


                }
            } catch (Exception err) {
                // Any exception, including an interrupted sleep, is written to a log file with the
                // system time appended.
                MyLog.TxtOutput("ytmainLog.txt"
                        ,"LocErr"
                        ,err.toString()+ MyTime.TimeSys(0)
                        ,true);

            }


        }
    };
}
