/*
 * Opens ApplyActivity from a dialog button, using the context and mfg held in the remedy field.
 */
package zaltafen.yt.ytpda;

import android.content.DialogInterface;
import android.content.Intent;

import zaltafen.yt.authkey.ApplyActivity;

class ApplyClickListener implements DialogInterface.OnClickListener {

    Remedy remedy;

    @Override
    public void onClick(DialogInterface dialog, int which) {// 获取权限

        Intent it = new Intent(remedy.mcontext, ApplyActivity.class);
        // The "mfg" extra is added only when set, and remedy must be assigned before any click.
        if (remedy.mfg != null) {
            it.putExtra("mfg", remedy.mfg);
        }

        remedy.mcontext.startActivity(it);

    }
}
