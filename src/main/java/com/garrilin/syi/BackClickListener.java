package com.garrilin.syi;

import android.view.View;

/**
 * Forwards a click to `callback`, passing the activity's back image view rather than the clicked
 * view; both fields must be set before the first click.
 */
class BackClickListener implements View.OnClickListener {

    LocalSyiActivity activity;
    LocalSyiActivity.TCallback callback;

    @Override
    public void onClick(View v) {
        callback.click(activity.iv_base_back);
    }
}
