/*
 * Base builder for QMUI dialogs that share one header: a loading spinner, a close icon and the
 * title text. Subclasses call super.onCreateContent to build that header, then build their own
 * body and show or hide loadingView around background work. Dismissing the dialog clears
 * mThreadRun, which is the flag that subclass polling threads check to stop.
 */
package com.garrilin.step.ttoperator.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;
import com.garrilin.step.view.activity.BaseActivity;

import zaltafen.yt.R;

public abstract class BaseDialog extends QMUIDialogBuilder {

    public BaseActivity activity;
    /**
     * Starts true and is cleared only by the dismiss listener, so after one dismissal it stays
     * false for this builder.
     */
    public boolean mThreadRun = true;
    public QMUILoadingView loadingView;
    public ImageView imgClose;
    public TextView tvTitle;

    public BaseDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Nullable
    @Override
    protected View onCreateContent(@NonNull QMUIDialog dialog, @NonNull QMUIDialogView parent, @NonNull Context context) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_title_view, parent, false);
        parent.addView(dialogView);
        loadingView = dialogView.findViewById(R.id.loading);
        imgClose = dialogView.findViewById(R.id.img_close);
        tvTitle = dialogView.findViewById(R.id.tv_title);
        tvTitle.setText(mTitle);
        mDialog.setOnDismissListener(dialog1 -> mThreadRun = false);
        imgClose.setOnClickListener(v -> mDialog.dismiss());
        return dialogView;
    }
}
