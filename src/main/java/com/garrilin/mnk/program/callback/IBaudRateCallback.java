/*
 * Reports how a baud rate change ended: success, or an error with a message.
 */
package com.garrilin.mnk.program.callback;

/**
 * <p>
 * 设置波特率的接口
 */

public interface IBaudRateCallback {

    void onSuccess();

    void onError(String error);

}
