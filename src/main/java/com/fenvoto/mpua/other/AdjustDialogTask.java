/*
 * Replaces the activity's list dialog with a new one whose items come from
 * Y15Dialog.getListItemA(0, itemList3) and whose clicks go to AdjustItemClick; activity must be
 * set before run, and any dialog already open is cancelled first.
 */
package com.fenvoto.mpua.other;

import com.fenvoto.mpua.models.Y15Dialog;
import com.garrilin.view.dialog.DialogList;

import zaltafen.yt.R;

class AdjustDialogTask implements Runnable {
    Y15CoastActivity activity;

    @Override
    public void run() {
        if (activity.dialogList != null) {
            activity.dialogList.cancel();
        }

        Y15Dialog y15Dialog = new Y15Dialog(activity.mContext);
        activity.dialogList = new DialogList.Builder(activity.mContext).
                setMessage(activity.getString(R.string.adjustment_y15)).
                setList(y15Dialog.getListItemA(0, activity.itemList3)).
                setOnClickCallBack(new AdjustItemClick(this, y15Dialog)).
                create();
        activity.dialogList.show();
        activity.dialogList.setSize(activity.mContext);
    }
}
