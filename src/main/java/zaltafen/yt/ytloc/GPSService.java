package zaltafen.yt.ytloc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyTime;

/**
 * Started at boot, at unlock and after the app is replaced. Every GPS span (SharedFlag.getGpsSpan)
 * it checks whether the periodic location has reported recently and starts it again when not.
 */
public class GPSService extends Service {

    private static final String TAG = "YT**GPSService";
    private static final int WHAT_CHECK = 1;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_CHECK:
                    check();
                    break;
                case 9001:
                    // 定位结果
                    LogModel.i(TAG, "span," + msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogModel.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.TxtOutput("ytGPSLog.txt", "GPSService", MyTime.TimeSys(0), true);
        handler.removeMessages(WHAT_CHECK);
        handler.sendEmptyMessage(WHAT_CHECK);
        return START_STICKY;
    }

    private void check() {
        try {
            GpsUtil.checkGps(this, handler, 1);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        long span = new SharedFlag(this).getGpsSpan();
        handler.sendEmptyMessageDelayed(WHAT_CHECK, Math.max(span, 1000L));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        try {
            if (GpsManager.getInstance().getGpsSate(this)) {
                GpsManager.getInstance().getClient(this).stop();
                GpsManager.getInstance().getClient(this).disableLocInForeground(true);
                GpsManager.getInstance().setGpsSate(this, false);
            }
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }
}
