/*
 * Builds and posts one notification from the title, text, mode and id given to the constructor. On
 * API 26 and later, Nofit first creates the shared channel "YT01" and uses the platform builder;
 * below that it uses NotificationCompat, marked ongoing and with default vibration. Mode 1 adds a
 * tap action that opens the calling activity. The id is passed to notify, so posting again with
 * the same id replaces the shown notification.
 */
package zaltafen.yt.ytlibs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class MyNotif {
    Context context;
    CharSequence contentTitle;
    CharSequence contentText;
    NotificationManager notificationManager;
    /**
     * Only 1 adds a tap intent; any other value posts the notification without a tap action.
     */
    int mMode = 0;
    /**
     * Passed to notify; reusing an id updates the existing notification instead of adding another.
     */
    int mID = 0;

    public MyNotif(Context context, CharSequence contentTitle, CharSequence contentText, int mMode, int mID) {
        this.context = context;
        this.contentTitle = contentTitle;
        this.contentText = contentText;
        this.mMode = mMode;
        this.mID = mID;
    }

    public void Nofit() {
        String id = "YT01";
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;

        if (Build.VERSION.SDK_INT >= 26) {
            LogModel.i("**MyNotif", contentTitle + ":" + contentText);

            // Every instance shares channel id YT01, and the channel's display name comes from
            // this notification's title.
            CharSequence channelName = this.contentTitle;
            // Low importance posts the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, channelName, importance);
            mChannel.enableVibration(true); //设置震动
            this.notificationManager.createNotificationChannel(mChannel);

            Notification.Builder m_builder = new Notification.Builder(context, id)
                    .setContentTitle(this.contentTitle)
                    .setContentText(this.contentText)
                    .setSmallIcon(R.drawable.icon);
            if (mMode == 1) {
                Intent mIntent = new Intent(Intent.ACTION_MAIN);
                mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // In mode 1 the context must be an Activity for this cast. With package a.b and
                // local class name ui.Main, the component is a.b.ui.Main.
                ComponentName mCN = new ComponentName(context.getPackageName(), context.getPackageName() + "." + ((Activity) context).getLocalClassName());
                mIntent.setComponent(mCN);
                // NEW_TASK is needed to start an activity from a notification. Together with
                // ACTION_MAIN and the launcher category, tapping behaves like opening the app from
                // the launcher.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                PendingIntent m_penging = PendingIntent.getActivity(context, 0, mIntent, 0);
                m_builder.setContentIntent(m_penging);
            } else {
                m_builder.setContentIntent(null);

            }
            notification = m_builder.build();

        } else {
            LogModel.i("**MyNotif", contentTitle + ":" + contentText);
            // NotificationCompat ignores the channel id below API 26, so no channel is created in
            // this branch.
            NotificationCompat.Builder m_builder = new NotificationCompat.Builder(context, id)
                    .setContentTitle(this.contentTitle)
                    .setContentText(this.contentText)
                    .setSmallIcon(R.drawable.icon)
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE);

            if (mMode == 1) {
                Intent mIntent = new Intent(Intent.ACTION_MAIN);
                mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName mCN = new ComponentName(context.getPackageName(), context.getPackageName() + "." + ((Activity) context).getLocalClassName());
                mIntent.setComponent(mCN);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                PendingIntent m_penging = PendingIntent.getActivity(context, 0, mIntent, 0);
                m_builder.setContentIntent(m_penging);
            } else {
                m_builder.setContentIntent(null);
            }
            notification = m_builder.build();
        }
        this.notificationManager.notify(mID, notification);
    }

}
