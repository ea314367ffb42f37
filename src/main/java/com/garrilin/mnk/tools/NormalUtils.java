/*
 * Scales raw integer readings by a decimal precision and back, checks decimal places against a
 * precision, and parses numbers with 0 as the fallback. Building each BigDecimal from
 * String.valueOf keeps the decimal digits exact, so 3 × 0.1 gives 0.3 rather than a binary
 * rounding error.
 */
package com.garrilin.mnk.tools;

import android.text.TextUtils;

import java.math.BigDecimal;

public class NormalUtils {

    public static double getMultiply(int raw, double precision) {
        // A precision of 1 returns raw unchanged.
        if (precision == 1d)
            return raw;
        BigDecimal b1 = new BigDecimal(String.valueOf(precision));
        BigDecimal b2 = new BigDecimal(String.valueOf(raw));
        BigDecimal result = b2.multiply(b1);
        return result.doubleValue();
    }

    public static String getPrecisionString(int raw, double precision) {
        if (precision == 1d)
            return String.valueOf(raw);
        BigDecimal b1 = new BigDecimal(String.valueOf(precision));
        BigDecimal b2 = new BigDecimal(String.valueOf(raw));
        // The result's scale is the sum of both scales, so 30 with 0.01 gives "0.30" and 25 with
        // 0.1 gives "2.5".
        BigDecimal result = b2.multiply(b1);
        return result.toString();
    }

    public static String formatByPrecision(double value, double precision) {
        // Rounds to the nearest step first, so 2.46 with 0.1 gives 25 steps, shown as "2.5".
        return getPrecisionString((int)Math.round(value / precision), precision);
    }

    public static int convertToRawValue(String strVal, double precision) {
        BigDecimal b1 = new BigDecimal(String.valueOf(precision));
        BigDecimal b2 = new BigDecimal(strVal);
        // Divides with HALF_UP (mode 4) at the scale of strVal, then intValue truncates: "2.5"
        // with 0.1 gives 25, and a non-numeric strVal throws NumberFormatException.
        return b2.divide(b1, 4).intValue();
    }

    public static boolean checkPrecision(String strVal, double precision) {

        BigDecimal b1 = new BigDecimal(strVal);
        BigDecimal b2 = new BigDecimal(String.valueOf(precision));
        // A precision of 1 allows no decimals; otherwise strVal may have at most as many decimal
        // places as precision, so "1.25" fails for 0.1 while "1.2" passes.
        int precisionLen = precision == 1d ? 0 : b2.scale();
        if (b1.scale() > precisionLen)
            return false;
        return true;
    }


    public static int parseInt(String s) {
        // Null, empty or unparsable text gives 0.
        if (TextUtils.isEmpty(s))
            return 0;

        try {
            return Integer.parseInt(s);
        } catch(NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static double parseDouble(String s) {
        // Null, empty or unparsable text gives 0.0.
        if (TextUtils.isEmpty(s))
            return 0d;

        try {
            return Double.parseDouble(s);
        } catch(NumberFormatException e) {
            e.printStackTrace();
            return 0d;
        }
    }

    /**
     * Emits the low 16 bits, most significant first, so 5 gives "0000000000000101"; higher bits
     * are ignored.
     */
    public static String intToBinary16(int value) {
        StringBuilder s = new StringBuilder();
        int bit = 16;
        while (bit-- > 0) {
            s.append((value >> bit) & 1);
        }
        return s.toString().trim();
    }

}
