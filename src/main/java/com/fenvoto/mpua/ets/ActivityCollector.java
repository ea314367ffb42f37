package com.fenvoto.mpua.ets;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the open ETS guide screens (every ets.BaseActivity registers itself in onCreate and
 * leaves in onDestroy), so an ETS error dialog can close the whole guide at once with finishAll.
 * Unlike MyApplication.exit, this finishes only these screens and leaves the process running.
 */
public class ActivityCollector {

    private static final CopyOnWriteArrayList<Activity> activities = new CopyOnWriteArrayList<>();

    private ActivityCollector() {
    }

    public static void addActivity(Context context) {
        if (context instanceof Activity && !activities.contains(context)) {
            activities.add((Activity) context);
        }
    }

    public static void removeActivity(Context context) {
        activities.remove(context);
    }

    /**
     * Finishes every registered screen. The copy-on-write list lets finishing screens remove
     * themselves while the loop runs.
     */
    public static void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
