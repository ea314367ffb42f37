/*
 * On message 0 it calls the activity's prepare; whether that succeeds or throws, it then clears
 * isStop and posts 62, posting 80 with the exception text on failure. Returning false lets the
 * Handler's own handleMessage run as well.
 */
package com.fenvoto.mpua.allow;

import android.os.Handler;
import android.os.Message;

import zaltafen.yt.util.LogModel;

class OverloadOperateCallback implements Handler.Callback {
	OverloadOperateActivity activity;

	@Override
	public boolean handleMessage(Message message) {
		try {
			switch (message.what) {
			case 0:
				activity.prepare();
				break;

			default:
				break;
			}
		} catch (Exception e) {
			LogModel.printEx("YT**OverloadOperateActivity", e);
			activity.handler.sendMessage(activity.handler.obtainMessage(80,
					e.toString()));
		} finally {// 正常执行或异常都进行
			activity.isStop = false;
			activity.handler.sendMessage(activity.handler.obtainMessage(62));
		}
		return false;
	}

}
