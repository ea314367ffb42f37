/*
 * Builds and shows two styled confirm dialogs: one with a message and up to two text buttons, and
 * one that adds a text input whose contents are passed to the button callbacks in upper case. Both
 * methods inflate a layout and fill in only the parts whose text is supplied. They then create the
 * AlertDialog with R.style.StyleDialog, store it in the shared static field, show it and resize
 * its window. Each button handler first calls the listener and then cancels the dialog held in
 * that static field.
 */
package zaltafen.yt.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import zaltafen.yt.R;

public class CustomDialog {

    /**
     * Holds the dialog most recently created by either method; every button handler cancels
     * whatever this field holds at the moment of the click.
     */
    private static AlertDialog alertDialog;

    /**
     * 普通对话框
     */
    public static void showAlertDialog(Context context, CharSequence dialogMessage, CharSequence TopLeftButton, CharSequence TopRightButton, final CustomClickListener clickListener) {
        // TopLeftButton labels the positive view and TopRightButton the negative one. An empty or
        // null message leaves the layout's own text in place. An empty right label leaves the
        // negative button and its separator tv_m at their layout visibility with no listener, and
        // an empty left label leaves positive with no listener.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null);
        TextView message = view.findViewById(R.id.message);
        if (!TextUtils.isEmpty(dialogMessage)) {
            message.setText(dialogMessage);
        }
        TextView negative = view.findViewById(R.id.negative);
        TextView tv_m = view.findViewById(R.id.tv_m);
        if (!TextUtils.isEmpty(TopRightButton)) {
            negative.setVisibility(View.VISIBLE);
            tv_m.setVisibility(View.VISIBLE);
            negative.setText(TopRightButton);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before cancel, so it executes while the dialog is still
                    // showing.
                    clickListener.clickNegative();
                    alertDialog.cancel();
                }
            });
        }
        TextView positive = view.findViewById(R.id.positive);
        if (!TextUtils.isEmpty(TopLeftButton)) {
            positive.setText(TopLeftButton);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.clickPositive();
                    alertDialog.cancel();
                }
            });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StyleDialog);
        builder.setView(view);
        builder.setCancelable(true);
        alertDialog = builder.create();
        alertDialog.show();
        // getWindow is read only after show(). A missing window or WindowManager ends the call
        // with an AssertionError, so the dialog is never left unsized.
        Window window = alertDialog.getWindow();
        if (window == null) throw new AssertionError();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (manager == null) throw new AssertionError();
        manager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // Width is three quarters of the screen, dividing by 4 first in integer arithmetic: 1080
        // px gives 270 * 3 = 810, and 1081 px also gives 810. The transparent background lets only
        // the inflated layout's own drawing show.
        window.setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    public interface CustomClickListener {
        void clickNegative();

        void clickPositive();
    }

    /**
     * 带ET的对话框
     */
    public static void showAlertDialogByET1(Context context, Bundle bundle, final CustomClickListener1 clickListener) {
        // Reads title, hint, unit, positive and negative from the bundle. Unlike showAlertDialog,
        // it tests only for null, so an empty string still sets the text and, for negative, still
        // makes the button and view_m visible.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_alert_et_dialog, null);
        String tl = bundle.getString("title");
        String hint = bundle.getString("hint");
        String unit = bundle.getString("unit");
        String TopLeftButton = bundle.getString("positive");
        String TopRightButton = bundle.getString("negative");
        final EditText ed_input = view.findViewById(R.id.ed_input);
        if (hint!=null){
            ed_input.setHint(hint);
        }
        final TextView tv_unit = view.findViewById(R.id.tv_unit);
        if (unit!=null){
            tv_unit.setText(unit);
        }
        TextView message = view.findViewById(R.id.title);
        if (tl!=null){
            message.setText(tl);
        }
        TextView negative = view.findViewById(R.id.negative);
        View view_m = view.findViewById(R.id.view_m);
        if (TopRightButton!=null) {
            negative.setVisibility(View.VISIBLE);
            view_m.setVisibility(View.VISIBLE);
            negative.setText(TopRightButton);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The typed text is upper-cased with the default locale before it is passed
                    // on, so an input of ab12 arrives as AB12.
                    clickListener.clickNegative(ed_input.getText().toString().toUpperCase());
                    alertDialog.cancel();
                }
            });
        }
        TextView positive = view.findViewById(R.id.positive);
        if (TopLeftButton!=null) {
            positive.setText(TopLeftButton);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.clickPositive(ed_input.getText().toString().toUpperCase());
                    alertDialog.cancel();
                }
            });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StyleDialog);
        builder.setView(view);
        builder.setCancelable(true);
        alertDialog = builder.create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        if (window == null) throw new AssertionError();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (manager == null) throw new AssertionError();
        manager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        window.setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    public interface CustomClickListener1 {
        void clickNegative(String txt);

        void clickPositive(String txt);
    }
}
