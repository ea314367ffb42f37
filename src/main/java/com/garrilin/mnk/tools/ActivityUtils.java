/*
 * Tracks the foreground Activity through application lifecycle callbacks and shows dialogs on it.
 * Each shown dialog is kept in a per-activity list and tagged with a string ID. register must run
 * first: it records the current activity and installs the callbacks that later move it as
 * activities start and stop. showDialog checks the ID, then builds, shows and caches the dialog on
 * the main thread. dismissDialog and the dismiss listener remove it from the cache, and destroying
 * the owning activity dismisses whatever is still cached for it.
 */
package com.garrilin.mnk.tools;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.blankj.utilcode.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ActivityUtils {

    /**
     * Called on the main thread, with the current activity as the context.
     */
    public interface DialogBuilder {
        Dialog build(Context context);

    }

    /**
     * Pairs a shown dialog with its caller-supplied ID so findDialog can match it by ID.
     */
    private static class DialogWrapper {

        Dialog dialog;
        String id;

        public DialogWrapper(Dialog dialog, String id) {
            this.dialog = dialog;
            this.id = id;
        }

    }

    /**
     * Set by register and by the create and start callbacks; null before register, after
     * unregister, or after the current activity stops with no newer one started.
     */
    private static Activity currentActivity;

    /**
     * Maps each Activity to its list of DialogWrapper entries; the key is the activity that was
     * current when the dialog was shown.
     */
    private static final Map dialogCaches = new HashMap();

    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ActivityUtils.currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ActivityUtils.currentActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        // Clears only if the stopping activity is still current: when A opens B, B starts before A
        // stops, so A's stop leaves B in place; going back, A starts before B stops.
        @Override
        public void onActivityStopped(Activity activity) {
            if (ActivityUtils.currentActivity == activity) {
                ActivityUtils.currentActivity = null;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Dismisses every dialog still cached for the destroyed activity, then drops its list
            // so the map no longer holds the activity.
            List dialogs = (List<DialogWrapper>)dialogCaches.get(activity);
            if (dialogs == null) {
                return;
            }
            for (Object item : dialogs) {
                DialogWrapper wrapper = (DialogWrapper)item;
                if (wrapper != null)
                    wrapper.dialog.dismiss();
            }
            dialogCaches.remove(activity);
        }

    };

    /**
     * The callbacks only see later lifecycle events, so the already created activity passed here
     * is recorded directly.
     */
    public static void register(Activity activity) {
        currentActivity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    public static void unregister(Activity activity) {
        currentActivity = null;
        activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
    }

    public static Activity currentActivity() {
        return currentActivity;
    }

    /**
     * Shows the dialog under a fresh random UUID and returns it so the caller can later pass it to
     * dismissDialog.
     */
    public static String showDialog(final DialogBuilder builder) {
        String id = UUID.randomUUID().toString();
        showDialog(id, builder);
        return id;
    }

    /**
     * The ID check runs on the calling thread, while the dialog is built and cached later on the
     * main thread; a known ID makes this return without showing anything.
     */
    public static void showDialog(String dialogID, final DialogBuilder builder) {
        DialogWrapper wrapper = findDialog(dialogID);
        if (wrapper != null)
            return;

        TaskUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // With no current activity nothing is built or cached, and the caller gets no
                // signal.
                if (currentActivity == null) {
                    return;
                }
                final Dialog dialog = builder.build(currentActivity);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Removes the matching wrapper from the current activity's list; the break
                        // ends the loop right after the list is changed.
                        List dialogs = (List)dialogCaches.get(currentActivity);
                        if (dialogs == null) {
                            return;
                        }
                        for (Object item : dialogs) {
                            DialogWrapper wrapper = (DialogWrapper) item;
                            if (wrapper.dialog == dialog) {
                                LogUtils.d("remove cache dialog when dismiss");
                                dialogs.remove(wrapper);
                                break;
                            }
                        }
                    }

                });
                dialog.show();
                // The list is created the first time an activity gets a dialog, and the wrapper is
                // added only after show returns.
                List dialogs = (List)dialogCaches.get(currentActivity);
                if (dialogs == null) {
                    dialogs = new ArrayList();
                    dialogCaches.put(currentActivity, dialogs);
                }
                dialogs.add(new DialogWrapper(dialog, dialogID));
            }

        });
    }

    /**
     * Dismisses and uncaches the dialog only if its ID is found in the current activity's list;
     * unknown IDs are ignored.
     */
    public static void dismissDialog(String dialogID) {
        DialogWrapper wrapper = findDialog(dialogID);
        List dialogs = (List<DialogWrapper>)dialogCaches.get(currentActivity);
        if (wrapper != null && dialogs != null) {
            wrapper.dialog.dismiss();
            LogUtils.d("remove cache dialog when dismiss");
            dialogs.remove(wrapper);
        }
    }

    /**
     * Returns an empty string instead of failing when no activity is current.
     */
    public static String getString(int id) {
        if (currentActivity == null) {
            return "";
        }
        return currentActivity.getString(id);
    }

    /**
     * Searches only the current activity's list and returns the first wrapper whose ID equals
     * dialogID; a null ID never matches.
     */
    private static DialogWrapper findDialog(String dialogID) {
        List dialogs = (List<DialogWrapper>)dialogCaches.get(currentActivity);
        if (dialogs == null) {
            return null;
        }
        for (Object item : dialogs) {
            DialogWrapper wrapper = (DialogWrapper) item;
            if (dialogID != null && dialogID.equals(wrapper.id))
                return wrapper;
        }
        return null;
    }

}
