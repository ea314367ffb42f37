/*
 * Builds a dialog from the custom_pb_dialog layout, showing a message and a back button, and sizes
 * its window to three quarters of the screen width. The static field keeps only the most recent
 * dialog. Each click handler holds its own dialog through a one-element array, so tapping back
 * runs clickNegative and then cancels that same dialog.
 */
package zaltafen.yt.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import zaltafen.yt.R;

public class MyProgressDialog {
    /**
     * This holds only the latest dialog; each back button cancels its own dialog.
     */
    private static AlertDialog alertDialog;
    @SuppressLint("InflateParams")
    public static AlertDialog showAlertDialog(Context context, CharSequence msg,
                                       final CustomClickListener clickListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_pb_dialog, null);

        TextView message = view.findViewById(R.id.tv);
        // An empty or null message keeps the layout's default text.
        if (!TextUtils.isEmpty(msg)) {
            message.setText(msg);
        }
        TextView back = view.findViewById(R.id.back);
        // The array lets the listener reach the dialog, which is created only after the listener
        // is attached.
        final AlertDialog[] shownDialog = new AlertDialog[1];
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no null check, so a null clickListener throws when back is tapped.
                clickListener.clickNegative();
                shownDialog[0].cancel();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StyleDialog);
        builder.setView(view);
        builder.setCancelable(true);
        alertDialog = builder.create();
        shownDialog[0] = alertDialog;
        alertDialog.show();

        Window window = alertDialog.getWindow();
        if (window == null) {
            // A missing window or window manager stops with an AssertionError instead of returning
            // a half-configured dialog.
            throw new AssertionError();
        }
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();

        if (manager == null) {
            throw new AssertionError();
        }
        manager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels; // 手机屏幕的宽度（像素）
        // Integer division runs first, e.g. 1081 px wide gives 1081 / 4 * 3 = 810.
        window.setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        return alertDialog;
    }

    public interface CustomClickListener {
        void clickNegative();
    }
}
