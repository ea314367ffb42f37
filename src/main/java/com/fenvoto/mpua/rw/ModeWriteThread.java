/*
 * A background thread that pauses address reading on its InvRwActivity, writes "8003" across two
 * units at the activity's modeFF address, then sets ifRun so that the activity's polling task
 * waits for completion; a failure clears ifRun and shows the message 80 dialog, and isReading is
 * restored either way.
 */
package com.fenvoto.mpua.rw;

import com.fenvoto.mpua.models.Y15RW;

import zaltafen.yt.util.LogModel;

class ModeWriteThread extends Thread {
    InvRwActivity activity;

    @Override
    public void run() {
        activity.handler.sendMessage(activity.handler.obtainMessage(101));
        activity.isReading = false;
        try {
            Thread.sleep(100);
            Y15RW.writeAddr(activity.modeFF, 2, "8003");
            Thread.sleep(100);
            activity.ifRun = true;
        } catch (Exception e) {
            LogModel.printEx("YT**InvRwActivity", e);
            activity.handler.sendMessage(activity.handler.obtainMessage(80, e.toString()));
            activity.ifRun = false;
        }finally {
            activity.isReading = true;
        }
    }
}
