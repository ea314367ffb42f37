/*
 * Dialog click listener that takes no action when a button is pressed.
 */
package zaltafen.yt.ytpda;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
