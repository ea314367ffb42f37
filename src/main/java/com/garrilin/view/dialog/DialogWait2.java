/*
 * Shows a waiting dialog whose title and message pass through HtmlModel.getString before display.
 * The Builder creates the dialog and inflates its layout in the constructor, and the setters write
 * into the views at once. create() attaches the view and returns the same dialog on every call,
 * and setSize makes the width three quarters of the screen.
 */
package com.garrilin.view.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvoto.model.base.HtmlModel;

import zaltafen.yt.R;

public class DialogWait2 extends AlertDialog {

    public DialogWait2(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Integer division comes first, so a 720 px screen gives 720/4*3 = 540 px wide; the height
     * follows the content.
     */
    public void setSize(Context mContext) {
        Window dialogWindow = getWindow();
        if (dialogWindow == null){
            throw  new AssertionError();
        }
        WindowManager m = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics d = new DisplayMetrics();
        if (m == null)
            throw new AssertionError();
        m.getDefaultDisplay().getMetrics(d);
        int width = d.widthPixels;
        dialogWindow.setLayout(width/4 *3, WindowManager.LayoutParams.WRAP_CONTENT);//高度自适应
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    public interface clickCallBack {
    }

    public static class Builder {
        private final DialogWait2 dialog;
        private final View view;
        private final TextView tv_message;
        private final TextView tv_title;

        public Builder(Context context) {
            this.dialog = new DialogWait2(context, R.style.DialogTheme2);
            view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_wait2, null);
            tv_message = view.findViewById(R.id.tv_message);
            tv_title = view.findViewById(R.id.tv_title);
        }

        /**
         * The title is shown as HtmlModel.getString converts it, not as raw text. Null skips the
         * update and keeps the layout default.
         */
        public Builder setTitle(String title) {
            if (title != null) {
                tv_title.setText(HtmlModel.getString(title));
            }
            return this;
        }

        public Builder setMessage(String message) {
            if (message != null) {
                tv_message.setText(HtmlModel.getString(message));
            }
            return this;
        }

        public DialogWait2 create() {
            dialog.setView(view);
            return dialog;
        }
    }
}
