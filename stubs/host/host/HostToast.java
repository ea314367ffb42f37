// Host stand-in (tests only): Robolectric's Toast shadow, taking a toast made without text as Android does.
package host;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Android's Toast.makeText accepts null text (the program's ToastUtils makes its toasts that way
 * and sets the text after); Robolectric's ShadowToast.makeText throws on it. This shadow makes it
 * with "" and leaves the rest to ShadowToast, whose setText records the text shown
 * (ShadowToast.getTextOfLatestToast).
 */
@Implements(Toast.class)
public class HostToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
