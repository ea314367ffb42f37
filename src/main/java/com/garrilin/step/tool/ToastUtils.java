package com.garrilin.step.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Toasts and the time strings of the step (TT) boards. Times are kept as "yyyy-MM-dd HH:mm:ss"
 * (or "yyyy-MM-dd" for dates) and reformatted to the digit layouts the boards take.
 */
public class ToastUtils {

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";

    /** Shows a short toast; may be called from any thread. */
    public static void showToast(Context context, String msg) {
        if (context == null) {
            return;
        }
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, msg, Toast.LENGTH_SHORT).show());
        }
    }

    /** Milliseconds to "yyyy-MM-dd HH:mm:ss". */
    public static String parseTime(long millis) {
        return new SimpleDateFormat(TIME, Locale.US).format(new Date(millis));
    }

    /** Milliseconds in the given pattern, e.g. "HH:mm". */
    public static String parseTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /**
     * Reformats {@code time} from {@code fromPattern} to {@code toPattern}, e.g. ("0830", "HH:mm",
     * "HHmm") gives "08:30". Null when {@code time} does not match {@code fromPattern}.
     */
    public static String parseTimeStr(String time, String toPattern, String fromPattern) {
        try {
            SimpleDateFormat from = new SimpleDateFormat(fromPattern, Locale.US);
            from.setLenient(false);
            Date date = from.parse(time.trim());
            return new SimpleDateFormat(toPattern, Locale.US).format(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reformats a "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" time to {@code toPattern}, e.g. to
     * "yyMMddHHmmss". Null when it is neither.
     */
    public static String parseTimeStr(String time, String toPattern) {
        Date date = parse(time, TIME);
        if (date == null) {
            date = parse(time, DATE);
        }
        return date == null ? null : new SimpleDateFormat(toPattern, Locale.US).format(date);
    }

    /** Parses {@code time} with {@code pattern}. */
    public static Date parseMillions(String time, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.US).parse(time.trim());
    }

    private static Date parse(String time, String pattern) {
        if (time == null) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            String t = time.trim();
            Date date = format.parse(t);
            // the whole text must match, not only its start
            return format.format(date).length() == t.length() ? date : null;
        } catch (ParseException e) {
            return null;
        }
    }
}
