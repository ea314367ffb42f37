/*
 * Declares one callback that reports success or failure along with an error message.
 */
package zaltafen.yt.ytcallback;

public interface BaseCallBack {
    //在回调中完成后续的工作，完成成功的失败
    void onCallBack(boolean flag,String errmsg);
}
