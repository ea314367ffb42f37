/*
 * Click listener that forwards every click to callback, passing activity's iv_base_more instead of
 * the clicked view.
 */
package zaltafen.yt.group;

import android.view.View;

class BaseMoreClickListener implements View.OnClickListener {
    LocalFt3Activity activity;
    LocalFt3Activity.TCallback callback;

    @Override
    public void onClick(View v) {
        callback.click(activity.iv_base_more);
    }
}
