package zaltafen.yt.ytcallback;

public interface ProgressCallBack {
    /**
     * Progress arrives as current against max, and both are passed on every call.
     */
    void onProgress(int max,int current);
}
