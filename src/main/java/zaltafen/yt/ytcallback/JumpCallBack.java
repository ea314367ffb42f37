/*
 * Declares a callback interface that has no methods.
 */
package zaltafen.yt.ytcallback;

public interface JumpCallBack {
}
