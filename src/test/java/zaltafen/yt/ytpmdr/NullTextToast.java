package zaltafen.yt.ytpmdr;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast shadow with Android's makeText(context, null, duration): the program's
 * ToastUtils makes the toast with null text and sets the text after (Android allows it; the stock
 * shadow throws on the null).
 */
@Implements(Toast.class)
public class NullTextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        if (text != null) toast.setText(text);
        return toast;
    }
}
