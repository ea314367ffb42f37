/*
 * Plain holder of burn settings filled through Builder. build returns the very instance the
 * builder keeps writing to, so a setter called after build changes options already handed out.
 * Unset fields stay null or 0.
 */
package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.Constants;

/**
 * 对{@link ProgramProcess} 的配置参数
 * 1. bin文件对应的属性指向的对象, 此处使用二进制对象
 * 2. 输入的站号
 * 3. 命令的连续发送次数
 * 4. 超时时间
 * 5. 预想中的波特率
 */

public class ProgramOptions {

    private byte[] binResource;

    private int binOemNumber;

    /**
     * Copied into the static ProgramAdu.optionsStation by setProgramOptions.
     */
    private int station;

    /**
     * Read together with timeout once, in setProgramOptions, to build the SendOptions used for
     * every command sent without explicit options.
     */
    private int retryCount;

    private int timeout;

    public Constants.BaudRate getBaudRate() {
        return baudRate;
    }

    public int getBinOemNumber() {
        return binOemNumber;
    }

    public byte[] getBinResource() {
        return binResource;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getStation() {
        return station;
    }

    public int getTimeout() {
        return timeout;
    }

    private Constants.BaudRate baudRate;


    public static class Builder {

        ProgramOptions options;

        public Builder() {
            options = new ProgramOptions();
        }

        public ProgramOptions build() {
            return options;
        }

        public Builder setBaudRate(Constants.BaudRate baudRate) {
            options.baudRate = baudRate;
            return this;
        }

        public Builder setBinOemNumber(int oemNumber) {
            options.binOemNumber = oemNumber;
            return this;
        }

        public Builder setBinResource(byte[] binResource) {
            options.binResource = binResource;
            return this;
        }

        public Builder setRetryCount(int retryCount) {
            options.retryCount = retryCount;
            return this;
        }

        public Builder setStation(int station) {
            options.station = station;
            return this;
        }

        public Builder setTimeout(int timeout) {
            options.timeout = timeout;
            return this;
        }

    }

}
