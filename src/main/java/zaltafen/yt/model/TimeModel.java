package zaltafen.yt.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time strings in the few fixed layouts the app stores, shows and writes to boards.
 * <p>
 * Styles: 10 "yyyy-MM-dd" (a day, e.g. the protect key time), 11 "yyMMddHHmmss" (the 12 digits
 * burned into controller images and used in file names), 20 "yyyy-MM-dd HH:mm:ss" (database
 * columns), 21 "yyyyMMddHHmmss" (file name suffixes), 30 "HH:mm:ss" (a reading's time of day).
 * Any other style falls back to 20.
 */
public class TimeModel {

    private static String pattern(int style) {
        switch (style) {
            case 10:
                return "yyyy-MM-dd";
            case 11:
                return "yyMMddHHmmss";
            case 21:
                return "yyyyMMddHHmmss";
            case 30:
                return "HH:mm:ss";
            case 20:
            default:
                return "yyyy-MM-dd HH:mm:ss";
        }
    }

    /** The current time in the given style. */
    public static String getCurrentTime(int style) {
        return formatDate(new Date(), style);
    }

    /** The current date/time in the given style (same layouts as getCurrentTime). */
    public static String getDate(int style) {
        return formatDate(new Date(), style);
    }

    /** The date in the given style. */
    public static String formatDate(Date date, int style) {
        return new SimpleDateFormat(pattern(style), Locale.US).format(date);
    }

    /**
     * The day of the week as two digits, "00" for Sunday to "06" for Saturday, the byte that the
     * boards keep between the yyMMdd and HHmmss parts of a time stamp.
     */
    public static String getWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return String.format(Locale.US, "%02d", week);
    }

    /** A count of seconds as "HH:mm:ss" (hours may exceed 24). */
    public static String parseTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }
}
