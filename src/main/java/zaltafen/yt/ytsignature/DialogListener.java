package zaltafen.yt.ytsignature;

/**
 * Declares no methods; WritePadDialog only stores the instance it is given.
 */
public interface DialogListener {
}
