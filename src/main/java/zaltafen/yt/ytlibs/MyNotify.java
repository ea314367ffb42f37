/*
 * Posts a status-bar notification with a given title and text on a low-importance channel, and can
 * make a tap open the app's launcher activity. The constructor only stores values. showNotify
 * creates the channel, builds the notification and posts it in one call, and it can be called
 * again to repost.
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

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class MyNotify {

	Context context;
	CharSequence contentTitle;
	CharSequence contentText;
	int mMode = 0;
	int mID = 0;
	NotificationManager notificationManager ;

	public MyNotify(Context context, CharSequence contentTitle,
			CharSequence contentText, int mode, int id) {
		this.context = context;
		this.contentTitle = contentTitle;
		this.contentText = contentText;
		this.mMode = mode;
		this.mID = id;
	}

	public void showNotify() {
		String id ="YT01";
		
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		LogModel.i("YT**MyNotify", contentTitle+","+contentText);
		// Every notification uses the same channel id, and the title is the channel's display
		// name.
		NotificationChannel mChannel = new NotificationChannel(id,contentTitle,
				NotificationManager.IMPORTANCE_LOW);
		mChannel.enableVibration(true);
		notificationManager.createNotificationChannel (mChannel);
		Notification.Builder builder = new Notification.Builder(context,id)
				.setContentTitle(contentTitle).setContentText(contentText)
				.setSmallIcon(R.drawable.icon);
		if (mMode == 1) {
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.LAUNCHER");
			// Mode 1 needs the context to be an Activity: the package name plus its local class
			// name rebuild the full component name of that activity.
			intent.setComponent(new ComponentName(context.getPackageName(),
					context.getPackageName() + "."
							+ ((Activity) context).getLocalClassName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			PendingIntent m_penging = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_IMMUTABLE);
			// 为PendingIntent参数设置一个Activity，该activity即为要启动的activity
			builder.setContentIntent(m_penging);
		} else {
			builder.setContentIntent(null);
		}
		Notification mBuildNotification = builder.build();
		// Posting again with the same mID replaces the earlier notification instead of adding a
		// second one.
		notificationManager.notify(mID, mBuildNotification);

	}
}
