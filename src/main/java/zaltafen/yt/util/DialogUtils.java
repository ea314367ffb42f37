/*
 * Shows a confirm-only dialog built with DialogInfo. One overload takes a Message and turns it
 * into text with LogModel.getMsg; the other takes a ready string. Both set the positive button to
 * R.string.confirm, set no negative button, attach empty click handlers, then show and size the
 * dialog.
 */
package zaltafen.yt.util;

import android.content.Context;
import android.os.Message;
import android.view.View;

import com.garrilin.view.dialog.DialogInfo;

import zaltafen.yt.R;

public class DialogUtils {

    public static void showDialog(Context context, Message message){
        // Through LogModel.getMsg, the text drops a "java.lang.Exception:" prefix and becomes
        // "-01" for a null message or "-02" when msg.obj cannot be read.
        DialogInfo dialogInfo = new DialogInfo.Builder(context)
                .setMessage(LogModel.getMsg(message))
                .setPositive(context.getString(R.string.confirm))
                .setNegative(null)
                .addClick(new DialogInfo.ClickListener() {
                    @Override
                    public void clickPositive(View view) {

                    }

                    @Override
                    public void clickNegative(View view) {

                    }

                }).create();
        dialogInfo.show();
        // The size is set after show in both overloads, using the given context.
        dialogInfo.setSize(context);
    }

    /**
     * Passes the string through unchanged, without the prefix stripping that the Message overload
     * gets.
     */
    public static void showDialog(Context context, String message){
        DialogInfo dialogInfo = new DialogInfo.Builder(context)
                .setMessage(message)
                .setPositive(context.getString(R.string.confirm))
                .setNegative(null)
                .addClick(new DialogInfo.ClickListener() {
                    @Override
                    public void clickPositive(View view) {

                    }

                    @Override
                    public void clickNegative(View view) {

                    }

                }).create();
        dialogInfo.show();
        dialogInfo.setSize(context);
    }

}
