/*
 * Callback that receives a boolean result and a string payload through two separate calls.
 */
package zaltafen.yt.ytcallback;

public interface ResultCallBack {
    void onResult(boolean flag);
    void onData(String data);
}
