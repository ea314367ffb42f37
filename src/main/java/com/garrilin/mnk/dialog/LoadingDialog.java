package com.garrilin.mnk.dialog;

import android.content.Context;
import android.widget.TextView;

import zaltafen.yt.R;

/**
 * A spinning wait with one line of text. Neither back nor an outside tap closes it; the caller
 * dismisses it (ActivityUtils.dismissDialog) when the work is done.
 */
public class LoadingDialog extends BaseDialog {

    private final TextView loadingText;

    public LoadingDialog(Context context) {
        this(context, 0);
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        loadingText = (TextView) findViewById(R.id.loading_text);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_loading;
    }

    public void setLoadingMessage(String message) {
        loadingText.setText(message);
    }
}
