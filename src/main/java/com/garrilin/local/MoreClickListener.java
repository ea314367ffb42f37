/*
 * Forwards any click to the callback, passing the activity's iv_base_more field instead of the
 * clicked view.
 */
package com.garrilin.local;

import android.view.View;

class MoreClickListener implements View.OnClickListener {

    LocalMainActivity activity;
    LocalMainActivity.TCallback callback;

    public void onClick(View v) {
        callback.click(activity.iv_base_more);
    }
}
