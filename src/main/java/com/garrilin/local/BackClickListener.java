/*
 * Forwards any click to the callback, passing the activity's back-arrow field instead of the
 * clicked view.
 */
package com.garrilin.local;

import android.view.View;

class BackClickListener implements View.OnClickListener {

    LocalMainActivity activity;
    LocalMainActivity.TCallback callback;

    public void onClick(View v) {
        callback.click(activity.iv_base_back);
    }
}
