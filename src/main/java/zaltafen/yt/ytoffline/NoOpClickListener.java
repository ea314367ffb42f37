/*
 * Dialog button listener whose onClick is empty, used for buttons that only close the dialog.
 */
package zaltafen.yt.ytoffline;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener
{
    NoOpClickListener()
    {
    }
    public void onClick(DialogInterface dialog, int which)
    {

    }
}
