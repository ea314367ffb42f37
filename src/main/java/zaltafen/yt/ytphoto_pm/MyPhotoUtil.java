package zaltafen.yt.ytphoto_pm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * Photo helpers of the PM schedule: the part list of an event, the event's code, the part code of
 * a list item, a pattern check and opening a photo.
 * <p>
 * Each event has a string array record_*: item 0 is the event's name (as the schedule and the web
 * page name it), then one item per part to photograph, each ending with its two-digit part code
 * (e.g. "机房-01"), and last an "other" item. The event's code is the array's place in EVENT_ARRAYS
 * (1, 2, ...); a schedule that names the event by its code finds it too.
 */
public class MyPhotoUtil {

    private static final String TAG = "YT**MyPhotoUtil";

    /**
     * 事件对应的拍照部位 (position + 1 = event code)
     */
    private static final int[] EVENT_ARRAYS = {
            R.array.record_ab, R.array.record_aq, R.array.record_bf, R.array.record_gc,
            R.array.record_gj, R.array.record_hy, R.array.record_jc, R.array.record_jd,
            R.array.record_jichoushiche, R.array.record_js, R.array.record_kc, R.array.record_kx,
            R.array.record_px
    };

    /**
     * Index in EVENT_ARRAYS of the event, -1 when unknown.
     */
    private static int indexOf(Context context, String event) {
        if (context == null || event == null) {
            return -1;
        }
        String name = event.trim();
        for (int i = 0; i < EVENT_ARRAYS.length; i++) {
            try {
                String[] items = context.getResources().getStringArray(EVENT_ARRAYS[i]);
                if (items.length > 0 && items[0].trim().equals(name)) {
                    return i;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
        if (name.matches("[0-9]{1,2}")) {
            int code = Integer.parseInt(name);
            if (code >= 1 && code <= EVENT_ARRAYS.length) {
                return code - 1;
            }
        }
        return -1;
    }

    /**
     * The event's list (name, parts, other); an unknown event gives just its name.
     */
    public static String[] getArray(Context context, String event) {
        int index = indexOf(context, event);
        if (index < 0) {
            return new String[]{event == null ? "" : event};
        }
        return context.getResources().getStringArray(EVENT_ARRAYS[index]).clone();
    }

    /**
     * The event's code (1 to 13); 0 when the event is unknown.
     */
    public static int getEventCode(String event) {
        return indexOf(MyApplication.getContext(), event) + 1;
    }

    /**
     * The two-digit part code at the end of a list item; "00" when it has none.
     */
    public static String getPart(String item) {
        if (item == null) {
            return "00";
        }
        Matcher matcher = Pattern.compile("([0-9]{2})$").matcher(item.trim());
        return matcher.find() ? matcher.group(1) : "00";
    }

    /**
     * Whether the pattern is found in the text.
     */
    public static boolean RegEx(String text, String regex) {
        if (text == null || regex == null) {
            return false;
        }
        return Pattern.compile(regex).matcher(text).find();
    }

    /**
     * Shows a photo in the phone's image viewer (through the app's FileProvider).
     */
    public static void openFile(Context context, File file) {
        try {
            Uri uri = FileProvider.getUriForFile(context, "zaltafen.yt.FileProvider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
