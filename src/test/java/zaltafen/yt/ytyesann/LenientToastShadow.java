package zaltafen.yt.ytyesann;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Test stand-in: Robolectric's ShadowToast.makeText throws on a null text, which Android accepts
 * (the program's ToastUtils makes every toast with null text and sets it afterwards). This one
 * makes it with "" and lets ToastUtils set the text, as the device does.
 */
@Implements(Toast.class)
public class LenientToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
