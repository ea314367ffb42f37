/*
 * Callback that receives an integer progress value and text status updates.
 */
package zaltafen.yt.ytcallback;

public interface ProgressCallBack1 {

    void onProgress(int current);

    void onInfo(String status);
}
