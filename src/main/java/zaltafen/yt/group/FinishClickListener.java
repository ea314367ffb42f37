/*
 * Click listener that closes the assigned activity; activity must be set before a click.
 */
package zaltafen.yt.group;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    LocalFt3Activity activity;

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
