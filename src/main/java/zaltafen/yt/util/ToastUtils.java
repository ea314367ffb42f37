/*
 * Shows short or long toasts from either plain text or a Message. A Message's text comes from
 * LogModel.getMsg.
 */
package zaltafen.yt.util;

import android.content.Context;
import android.os.Message;
import android.widget.Toast;

/**
 * 类说明：设置Toast的公共类
 */

public class ToastUtils {
    public static void showShort(Context con, CharSequence descri) {
        // The toast is made with null text and filled in by setText afterwards. All four methods
        // follow this same pattern.
        Toast toast = Toast.makeText(con, null, Toast.LENGTH_SHORT);
        toast.setText(descri);
        toast.show();
    }

    public static void showShort(Context con, Message msg) {
        Toast toast = Toast.makeText(con, null, Toast.LENGTH_SHORT);
        toast.setText(LogModel.getMsg(msg));
        toast.show();
    }

    public static void showLong(Context con, CharSequence descri) {
        Toast toast = Toast.makeText(con, null, Toast.LENGTH_LONG);
        toast.setText(descri);
        toast.show();
    }
    public static void showLong(Context con, Message msg) {
        Toast toast = Toast.makeText(con, null, Toast.LENGTH_LONG);
        toast.setText(LogModel.getMsg(msg));
        toast.show();
    }
}
