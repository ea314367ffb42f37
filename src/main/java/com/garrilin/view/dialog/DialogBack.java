/*
 * Provides a custom alert dialog whose layout has a title, an info text and three buttons. A
 * Builder collects optional texts and one click callback, and inflates the layout only in create.
 * Every button reports to that same callback with itself as the view, so the receiver tells them
 * apart by view. create attaches no dismissal of its own. setSize needs the dialog's window to
 * exist, or it throws AssertionError.
 */
package com.garrilin.view.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class DialogBack extends AlertDialog {

    public DialogBack(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setSize(Context context) {
        Window dialogWindow = getWindow();
        if (dialogWindow == null) throw new AssertionError();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (windowManager == null) throw new AssertionError();

        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels; // 屏幕宽度
        // Integer division comes first: a 1080 px screen gives 1080/4*3 = 810 px wide, and the
        // height follows the content.
        dialogWindow.setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);      //宽高可设置具体大小
        // The window background is made transparent, so only the inflated layout's own background
        // shows.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * One callback serves all three buttons; the view passed is the button pressed.
     */
    public interface clickCallBack{
        void click(View view);
    }

    public static class Builder {
        private String title;
        private String info;
        private final Context context;
        private clickCallBack callBack;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title){
            this.title = title;
            return this;
        }
        public Builder setInfo(String info){
            this.info = info;
            return this;
        }

        public Builder addCallBack(clickCallBack callBack) {
            this.callBack = callBack;
            return this;
        }
        /**
         * Builder values are read here, so setters must be called before create; later calls do
         * not change an already built dialog.
         */
        public DialogBack create() {
            DialogBack dialog = new DialogBack(context, R.style.DialogTheme2);

            //加载自定义弹框.xml布局文件
            View layout = LayoutInflater.from(context).inflate(R.layout.layout_dialog_back, null);

            TextView tv_title = layout.findViewById(R.id.tv_title);
            TextView tv_info = layout.findViewById(R.id.tv_info);
            TextView bt_back = layout.findViewById(R.id.bt_back);
            TextView bt_save = layout.findViewById(R.id.bt_save);
            TextView bt_only = layout.findViewById(R.id.bt_only);

            // A null text leaves the layout's default text in place.
            if (title != null) {
                tv_title.setText(title);
            }
            if (info != null) {
                tv_info.setText(info);
            }
            // Without a callback no button gets a listener, so taps do nothing.
            if (callBack != null) {
                try {
                    bt_back.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            callBack.click(bt_back);
                        }
                    });

                    bt_save.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            callBack.click(bt_save);
                        }
                    });

                    bt_only.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            callBack.click(bt_only);
                        }
                    });
                } catch (Exception e) {
                    // Any failure while wiring listeners is only logged, and the dialog is still
                    // returned.
                    LogModel.printEx("YT**DialogBack", e);
                }
            }

            dialog.setView(layout);
            return dialog;
        }
    }
}
