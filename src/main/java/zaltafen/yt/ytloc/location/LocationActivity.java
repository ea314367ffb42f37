/*
 * Shows a screen that runs Baidu location updates in foreground mode on demand and lists each
 * reported result, newest first. onCreate builds the LocationClient with the repeating option from
 * GpsUtil, registers a LocationListener that is given the main-thread handler, and prepares the
 * ongoing notification that foreground mode needs. The button either enables foreground mode and
 * starts the client, or disables it and stops the client; onDestroy undoes the same state. Handler
 * message 9001 carries a result string that setListView adds to the list, and message 90 shows a
 * toast.
 */
package zaltafen.yt.ytloc.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.garrilin.local.LocalActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytloc.GPSService;
import zaltafen.yt.ytloc.GpsUtil;

public class LocationActivity extends LocalActivity {

    private TextView tv_show;
    private ListView lv_info;
    /**
     * Running counter for list entries; it starts at 0, so the first entry gets 1, and it only
     * grows.
     */
    private int id;

    private LocationInfoUtil util;
    private LocationInfoAdapter adapter;
    /**
     * Raw list holding LocationInfoUtil entries; it is created at the end of onCreate and filled
     * on the main thread by setListView.
     */
    private List utils;

    private LocationClient mClient;
    private final MyLocationListener myLocationListener = new MyLocationListener();
    private Button bt_foreground;
    /**
     * Tells the button and onDestroy whether foreground mode must be disabled.
     */
    private boolean isEnableLocInForeground = false;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive once the activity is finishing are dropped, so no views are
            // updated on a closing screen.
            if (isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 9001:
                    setListView(msg.obj.toString());
                    break;

                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;

                default:
                    break;
            }
        }
    };
    private Notification notification = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foreground);

        initViews();

        // If the constructor throws, mClient stays null and location is never set up; every later
        // use of mClient checks for null.
        try {
            //声明LocationClient类
            mClient = new LocationClient(this);
        } catch (Exception e) {
            LogModel.printEx("YT**LocationActivity", e);
        }
        LogModel.d("YT**LocationActivity", "onCreate, ForegroundActivity mClient = " + mClient);
        //注册监听函数
        if (mClient != null) {
            // With false, false the client scans repeatedly at the GPS_SPAN interval and gets no
            // address details.
            mClient.setLocOption(GpsUtil.getOption(false, false));
            mClient.registerLocationListener(new LocationListener(mContext, mClient, "span", handler));
        }

        // The notification is built here, before any click, so it exists when the button enables
        // foreground mode.
        setNotify();

        utils = new ArrayList<LocationInfoUtil>();
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, LocationActivity.class);
        context.startActivity(intent);
    }

    private void setNotify() {
        String id = "YT_Notify";
        CharSequence contentTitle = "ZaltaFen";
        CharSequence contentText = "ZaltaFen running";

        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The channel has low importance; creating a channel whose id already exists does not
        // duplicate it, so repeated onCreate calls add no channels.
        NotificationChannel mChannel = new NotificationChannel(id, contentTitle, NotificationManager.IMPORTANCE_LOW);
        mChannel.enableVibration(true);
        notificationManager.createNotificationChannel(mChannel);

        Notification.Builder builder = new Notification.Builder(this, id).setContentTitle(contentTitle)
                .setContentText(contentText).setSmallIcon(R.drawable.icon);
        builder.setWhen(System.currentTimeMillis());

        builder.setAutoCancel(false); // 禁止用户点击删除按钮删除
        builder.setOngoing(true); // 禁止滑动删除

        Intent notifyIntent = new Intent(this, GPSService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent,
                PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent); // 设置PendingIntent

        notification = builder.build();
        // Plain assignment replaces all flags the builder set, so no-clear and ongoing are stated
        // again here.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_ONGOING_EVENT;
    }

    @Override
    protected void onDestroy() {
        if (mClient != null) {
            // Foreground mode is turned off before stop; the true argument also asks for its
            // notification to be removed.
            if (isEnableLocInForeground) {
                mClient.disableLocInForeground(true);
                isEnableLocInForeground = false;
            }
            mClient.stop();
        }
        super.onDestroy();
    }

    private void initViews() {
        bt_foreground = findViewById(R.id.bt_foreground);
        bt_foreground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClient != null) {
                    if (isEnableLocInForeground) {
                        mClient.disableLocInForeground(true);
                        isEnableLocInForeground = false;
                        bt_foreground.setText(R.string.start_foreground);
                        mClient.stop();
                    } else {
                        // Id 1 is the notification id the client shows while in foreground mode;
                        // foreground mode is enabled before start is called.
                        int notifyID = 1;
                        mClient.enableLocInForeground(notifyID, notification);
                        isEnableLocInForeground = true;
                        bt_foreground.setText(R.string.stop_foreground);
                        mClient.start();
                    }
                }
            }
        });

        tv_show = findViewById(R.id.tv_show);
        lv_info = findViewById(R.id.lv_info);
    }

    private void setListView(String info) {
        // Posting to the main-thread handler keeps the list and adapter changes on the UI thread,
        // even when the caller runs on another thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogModel.i("YT**LocationActivity", "ListView," + info);
                // Ids rise by one per result: the first three results get 1, 2 and 3.
                id++;
                util = new LocationInfoUtil();
                util.setId(id);
                util.setInfo(info);
                util.setTime(TimeModel.getCurrentTime(20));
                utils.add(util);
                // List排序
                utils.sort(new Comparator<LocationInfoUtil>() {
                    @Override
                    public int compare(LocationInfoUtil o1, LocationInfoUtil o2) {

                        return o2.getId() - o1.getId();
                    }
                });

                // A new adapter is set for every result, so the whole list is bound again each
                // time.
                adapter = new LocationInfoAdapter(mContext, utils);
                lv_info.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Formats a result as type, latitude and longitude joined by hyphens, for example
     * "61-39.9-116.4", and passes it to setListView; a null result is ignored.
     */
    class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation == null) {
                return;
            }

            String type = String.valueOf(bdLocation.getLocType());
            String lat = String.valueOf(bdLocation.getLatitude());
            String lon = String.valueOf(bdLocation.getLongitude());

            setListView(type + "-" + lat + "-" + lon);
        }
    }
}
