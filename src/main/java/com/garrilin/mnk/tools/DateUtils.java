/*
 * Returns the current local time as text in the pattern "yyyy-MM-dd HH:mm:ss", using a formatter
 * from TimeUtils.getSafeDateFormat.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String current() {
        SimpleDateFormat formatter = TimeUtils.getSafeDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = TimeUtils.getNowDate();
        return formatter.format(date);
    }
}
