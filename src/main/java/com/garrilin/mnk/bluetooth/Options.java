/*
 * Per-command send settings: timeout is the wait in milliseconds for a reply, used only when
 * responding is true, and retryCount caps resends.
 */
package com.garrilin.mnk.bluetooth;

/**
 * timeout和responding针对于串口发送的每条指令(Cmd)
 */
public class Options {
    long timeout;
    /**
     * 指令发送后是否等待远程设备响应
     */
    boolean responding;
    int retryCount;

    public Options(long timeout, boolean responding, int retryCount) {
        this.timeout = timeout;
        this.responding = responding;
        this.retryCount = retryCount;
    }

    public static Options defaultOptions() {
        // 300 ms timeout, reply expected, up to 4 resends.
        return new Options(300, true, 4);
    }
}
