/*
 * Runs as a foreground service with an ongoing notification. onCreate saves the context, creates a
 * low-importance channel and posts the notification through startForeground; onDestroy takes the
 * notification down again. Binding returns a NotifyBinder whose getService hands callers in the
 * same process this service instance directly.
 */
package zaltafen.yt.ytloc.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class NotifyService extends Service {

    private final IBinder binder = new NotifyBinder();
    /**
     * Filled lazily by getNotificationManager and reused after that.
     */
    private NotificationManager manager = null;
    private Context context;

    // 通知频道ID
    private final String notificationChannelId = "channel_1";

    // 通知频道名称
    private final String notificationChannelName = "channel_name_1";

    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before showNotification because the notification builder there uses this context.
        context = this;

        showNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class NotifyBinder extends Binder {
        public NotifyService getService() {
            return NotifyService.this;
        }
    }

    private void showNotification() {
        LogModel.i("YT**NotifyService", "");
        // The channel must exist before a notification names it, so it is created first.
        createNotificationChannel();
        showHighNotification();
    }

    // 创建Notification channel
    private void createNotificationChannel() {
        // 普通通知频道
        NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelName,
                NotificationManager.IMPORTANCE_LOW);

        getNotificationManager().createNotificationChannel(channel);
    }

    // 获取通知管理类
    private NotificationManager getNotificationManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * 通知 前台服务可以降低系统中止服务的几率 仍需要用户主动设置来阻止系统杀死后台服务
     */
    private void showHighNotification() {
        // On Android versions with channels, the channel's LOW importance, not setPriority,
        // decides how prominent the notification is.
        Notification notification = new Notification.Builder(context, notificationChannelId)
                .setContentTitle(getString(R.string.app_name)).setContentText("正在运行中...")
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher).setWhen(System.currentTimeMillis()).setShowWhen(true)
                .setPriority(Notification.PRIORITY_MAX).setAutoCancel(false) // 设置点击之后还在
                .setOngoing(true) // 的确在顶部
                .build();

        // The |= adds these flags to the ones the builder already set instead of replacing them.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE
                | Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_HIGH_PRIORITY;
        // Moves the service to the foreground under notification id 198564; updating or cancelling
        // this notification needs the same id.
        startForeground(198564, notification); // id随便设置
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The true argument also removes the foreground notification.
        stopForeground(true);
    }
}
