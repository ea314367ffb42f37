/*
 * Static helpers for the Baidu location and screen flow. getOption builds the location request
 * settings, and the two checkGps overloads decide from a stored record time and a saved interval
 * whether a new location pass is due. When a pass is due, the handler overload wakes the screen if
 * it is off, stores 0 as the record time and starts a GPSLocation with the caller's handler.
 * checkRunningTask uses isTopRun to compare the top running activity with the login screen and
 * relaunches that screen when it is not on top. No method keeps state of its own; the record time
 * and the span come from GpsManager and SharedFlag.
 */
package zaltafen.yt.ytloc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import com.baidu.location.LocationClientOption;

import java.util.List;

import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.zaltafen.LoginActivity;

public class GpsUtil {
    private static final String TAG = "YT**GpsUtil";

    /**
     * Builds high-accuracy settings in bd09ll coordinates, with GNSS on and simulated GNSS off.
     * isOnce picks a single fix instead of repeated scans, and isNeedAd adds the address and a
     * location description to each result.
     */
    public static LocationClientOption getOption(boolean isOnce, boolean isNeedAd) {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // The one-shot flag is paired with scan span 0, so no repeat interval is set.
        if (isOnce) {
            option.setOnceLocation(true);
            option.setScanSpan(0);
        } else {
            // Repeated mode takes its interval from YTConstants.GPS_SPAN, cast to int because
            // setScanSpan takes an int.
            int span = (int) YTConstants.GPS_SPAN;
            option.setScanSpan(span);
        }
        option.setFirstLocType(LocationClientOption.FirstLocType.ACCURACY_IN_FIRST_LOC);
        option.setOpenGnss(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGnss(false);
        option.setNeedNewVersionRgc(true);
        if (isNeedAd) {
            option.setIsNeedAddress(true); // 必须设置 否则无法展示逆地理码
            option.setIsNeedLocationDescribe(true); // 位置语义化描述
        }

        return option;
    }

    public static void wakeUpScreen(Context context) {
        PowerManager pM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pM != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
            // ON_AFTER_RELEASE lets the screen stay lit for a while after the release that
            // follows.
            PowerManager.WakeLock mWakeLock = pM.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "mWakeLock");
            // 点亮屏幕并持有5秒
            mWakeLock.acquire(5000);
            // 释放唤醒锁
            mWakeLock.release();
        }
    }

    /**
     * 检测当前任务是否运行在栈顶不是的话,返回
     */
    public static void checkRunningTask(Context context) {
        // The class name must match exactly, package included; any other activity on top, or no
        // match at all, sends the user to LoginActivity.
        if (!isTopRun(context, "zaltafen.yt.zaltafen.LoginActivity")) {
            LogModel.i(TAG, "Task top");
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK lets a context that is not an activity, such as a service, start the
            // activity; CLEAR_TOP reuses an existing LoginActivity in the task by finishing the
            // activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * 检查当前手机屏幕状态,如果亮了就返回true,黑屏返回fasle
     */
    public static boolean checkScreenStatus(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // isInteractive is true when the device is awake and ready for input, and here it stands
        // for the screen being on.
        boolean isScreenOn = pm.isInteractive();
        if (isScreenOn) {
            LogModel.i(TAG, "Screen On");
        } else {
            LogModel.i(TAG, "Screen Off");
        }

        return isScreenOn;
    }

    /**
     * 开启定位
     */
    public static void checkGps(Context mContext, Handler handler, int tag) {
        // Work is done only when the interval check passes; tag is used only in the log lines.
        if (checkGps(mContext, tag)) {
            LogModel.i(TAG, "GPS," + tag);
            if (!checkScreenStatus(mContext)) {// 手机屏幕为黑屏时,点亮
                wakeUpScreen(mContext);
            }
            // If getRecordTime later returns this 0, the next interval check computes now minus 0,
            // which exceeds any realistic span, until the record time is written again.
            GpsManager.getInstance().setRecordTime(mContext, 0);
            // The new GPSLocation is not stored in any field here.
            new GPSLocation(mContext, "span", handler);
        }
    }

    /**
     * 检测当前时间是否需要记录GPS
     */
    public static boolean checkGps(Context mContext, int tag) {
        // The elapsed time since the record time is compared strictly with the saved span. With
        // record time 1,000,000, now 1,060,000 and span 60,000, the difference is 60,000 and the
        // result is false; one millisecond later it is true.
        long newTime = System.currentTimeMillis();
        long oldTime = GpsManager.getInstance().getRecordTime(mContext);
        long differenceTime = newTime - oldTime;
        LogModel.i(TAG, "differenceTime," + differenceTime + "," + tag);
        SharedFlag sharedFlag = new SharedFlag(mContext);
        long wakeTime = sharedFlag.getGpsSpan();
        return differenceTime > wakeTime;
    }

    /**
     * 判断某一个类是否为栈顶Activity
     */
    public static boolean isTopRun(Context context, String className) {
        // 获取activity的管理类
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 获取当前还在运行的Activity
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        boolean isRunning = false;
        // getRunningTasks(1) returns at most the most recent task, and newer Android versions list
        // only the caller's own tasks. A task with no top activity is skipped, so an empty list or
        // a null top gives false.
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity != null && info.topActivity.getClassName().equals(className)) {
                isRunning = true;
                LogModel.i(TAG, "topActivity" + info.topActivity.getClassName());
                break;
            }
        }
        if (isRunning) {
            LogModel.i(TAG, className + "在栈顶");
        } else {
            LogModel.i(TAG, className + "不在栈顶");
        }
        return isRunning;
    }

}
