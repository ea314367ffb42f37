/*
 * Handles a pick from that list dialog: it passes the chosen item string to the same Y15Dialog
 * instance through jumpA, then cancels the dialog and finishes the activity, so the screen closes
 * after any choice.
 */
package com.fenvoto.mpua.other;

import com.fenvoto.mpua.models.Y15Dialog;
import com.garrilin.view.dialog.DialogList;

class AdjustItemClick implements DialogList.ItemClick {
    final AdjustDialogTask owner;
    final Y15Dialog y15Dialog;

    AdjustItemClick(AdjustDialogTask owner, Y15Dialog y15Dialog) {
        this.owner = owner;
        this.y15Dialog = y15Dialog;
    }

    @Override
    public void click(String pos) {
        y15Dialog.jumpA(pos);
        if (owner.activity.dialogList != null) {
            owner.activity.dialogList.cancel();
        }
        owner.activity.finish();
    }
}
