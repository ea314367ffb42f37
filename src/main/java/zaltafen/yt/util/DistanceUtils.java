/*
 * Computes the great-circle distance between two points given as decimal-degree strings, using the
 * haversine form and an earth radius of 6378.137 km. The result is in metres, rounded half-up to
 * three decimals and returned as a string.
 */
package zaltafen.yt.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DistanceUtils {

    /***
     * 计算两点间的距离
     * @param sLon1 起始点X1
     * @param sLat1 起始点Y1
     * @param sLon2 终点X2
     * @param sLat2 终点Y2
     * @return 距离(m)
     */
    public static String getDistance(String sLon1, String sLat1, String sLon2, String sLat2) {

        // Arguments are longitude, latitude, longitude, latitude in that order; a null or
        // non-numeric string throws from Double.parseDouble.
        double long1 = Math.toRadians(Double.parseDouble(sLon1));
        double long2 = Math.toRadians(Double.parseDouble(sLon2));
        double lat1 = Math.toRadians(Double.parseDouble(sLat1));
        double lat2 = Math.toRadians(Double.parseDouble(sLat2));

        //计算角度
        double al = lat1 - lat2;
        double bt = long1 - long2;

        //计算大圆距离
        double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(al / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(bt / 2), 2)));

        //乘以地球半径，换算单位
        distance = 6378.137 * distance * 1000;

        //四舍五入
        BigDecimal bd = new BigDecimal(distance);
        // Example: from (0, 0) to (1, 0) in longitude gives 6378137 × π/180 ≈ 111319.491 m;
        // identical points give "0.000".
        bd = bd.setScale(3, RoundingMode.HALF_UP);

        return String.valueOf(bd);

    }

}
