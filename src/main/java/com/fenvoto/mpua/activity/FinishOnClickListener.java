/*
 * Click listener that finishes the activity stored in its field.
 */
package com.fenvoto.mpua.activity;

import android.view.View;

class FinishOnClickListener implements View.OnClickListener {
    LocalY15Activity activity;

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
