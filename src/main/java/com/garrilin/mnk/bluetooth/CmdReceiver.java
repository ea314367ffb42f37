/*
 * Per-command callback: onReceive returns true to accept data and end the wait, or false to keep
 * waiting; bindCmd links it to its Cmd.
 */
package com.garrilin.mnk.bluetooth;

/**
 * 回调串口指令，发送一条指令建议去使用带CmdReceiver的方法,
 * 这样可以精确做到指令发送失败出现异常情况时通知到调用者
 */
public abstract class CmdReceiver {

    private Cmd cmd;

    public abstract boolean onReceive(byte[] data);

    public abstract void onTimeout();

    public void bindCmd(Cmd cmd) {
        this.cmd = cmd;
    }

    public Cmd sendCmd() {
        return cmd;
    }
}
