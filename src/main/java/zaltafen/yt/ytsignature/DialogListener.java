package zaltafen.yt.ytsignature;

/**
 * WritePadDialog only stores the instance it is given; the signature result comes back through
 * the handler, so the callback does nothing unless a screen overrides it.
 */
public interface DialogListener {
    default void refreshActivity(Object object) {
    }
}
