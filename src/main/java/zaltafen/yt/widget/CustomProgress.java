/*
 * Shows a styled progress dialog with a message and a back control, and returns the dialog so the
 * caller can dismiss it when the work ends. Tapping back calls the listener's clickNegative and
 * then cancels this dialog.
 */
package zaltafen.yt.widget;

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

public class CustomProgress {

    private static AlertDialog alertDialog;

    public static AlertDialog showAlertDialog(Context context, CharSequence dialogMessage, final CustomClickListener clickListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_pb, null);
        TextView message = view.findViewById(R.id.tv);
        if (!TextUtils.isEmpty(dialogMessage)) {
            message.setText(dialogMessage);
        }
        TextView back = view.findViewById(R.id.back);
        // The one-element array gives the anonymous listener a final reference to exactly this
        // dialog. It is filled in after create(), so back cancels this dialog even if the static
        // field later holds a newer one.
        final AlertDialog[] shownDialog = new AlertDialog[1];
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Touches outside the dialog do not dismiss it, but it stays cancelable, so the system
        // back key still cancels it without calling clickNegative.
        alertDialog.setCanceledOnTouchOutside(false);
        Window window = alertDialog.getWindow();
        if (window == null) throw new AssertionError();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (manager == null) throw new AssertionError();
        manager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // Same sizing as CustomDialog: three quarters of the screen width after integer division,
        // with the height wrapping the content.
        window.setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        return alertDialog;
    }

    public interface CustomClickListener {
        void clickNegative();
    }

}
