/*
 * Shows a message dialog with a title, a body text and one confirm button, which neither the back
 * key nor an outside touch can cancel. Callers set the two texts and a confirm listener; the
 * button dismisses the dialog before it runs the caller's listener.
 */
package com.garrilin.mnk.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import zaltafen.yt.R;

/**
 * 提示一个消息
 *
 */
public class AlertDialog extends BaseDialog {

    private TextView alertTitle;
    private TextView alertText;
    private View confirmBtn;

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_alert;
    }

    public AlertDialog(Context context) {
        this(context, 0);
    }

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The title is looked up here and the other views in initView. Both run after the
        // BaseDialog constructor has set the content view, so findViewById already sees the
        // inflated layout.
        alertTitle = (TextView) findViewById(R.id.alert_title);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
    }

    private void initView() {
        alertText = (TextView) findViewById(R.id.alert_text);
        confirmBtn = findViewById(R.id.confirm);
    }

    public void setMessage(String title, String message) {
        alertTitle.setText(title);
        alertText.setText(message);
    }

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
}
