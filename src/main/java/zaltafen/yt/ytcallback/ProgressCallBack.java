package zaltafen.yt.ytcallback;

public interface ProgressCallBack {
    /**
     * Progress arrives as current against max, and both are passed on every call.
     */
    default void onProgress(int max,int current) {
    }

    /**
     * Progress as one number (the flash burning screens and RxModel report a percentage).
     */
    default void onProgress(int progress) {
    }
}
