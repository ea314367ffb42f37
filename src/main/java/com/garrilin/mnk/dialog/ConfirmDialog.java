/*
 * Two-button confirmation dialog built on BaseDialog. Callers set the message, the title and both
 * button labels, then attach confirm and cancel listeners. Each button dismisses the dialog first
 * and then forwards the click to the caller's listener, if one was given. Outside touches do not
 * dismiss it, but the back key keeps the default cancel behaviour because setCancelable is never
 * called.
 */
package com.garrilin.mnk.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import zaltafen.yt.R;

/**
 * 二次确认的一个Dialog
 *
 */
public class ConfirmDialog extends BaseDialog {

    private TextView cancelBtn;
    private TextView confirmBtn;
    private TextView confirmTv;
    private TextView confirmTitle;


    public ConfirmDialog(Context context) {
        this(context, 0);
    }

    public ConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_confirm;
    }

    private void initView() {
        cancelBtn = (TextView) findViewById(R.id.cancel);
        confirmBtn = (TextView) findViewById(R.id.confirm);
        confirmTv = (TextView) findViewById(R.id.confirmTv);
        confirmTitle = (TextView) findViewById(R.id.confirmTitle);
    }

    public void setConfirmMessage(String message) {
        confirmTv.setText(message);
    }

    /**
     * This one call sets the dialog heading together with both button labels, so pass the current
     * text for any label that should stay unchanged.
     */
    public void setBtnText(String title, String confirm, String cancel) {
        confirmTitle.setText(title);
        confirmBtn.setText(confirm);
        cancelBtn.setText(cancel);
    }


    /**
     * The dismissal happens before the callback runs, so the callback sees this dialog already
     * closed and can open another one.
     */
    public void setConfirmListener(final View.OnClickListener onClickListener) {
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        });
    }

    public void setCancelListener(final View.OnClickListener onClickListener) {
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        });
    }
}
