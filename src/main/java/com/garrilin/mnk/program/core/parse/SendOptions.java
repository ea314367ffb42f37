package com.garrilin.mnk.program.core.parse;

public class SendOptions {
    long timeout;
    boolean responding;
    int retryCount;

    private static SendOptions customOptions;

    public SendOptions(long timeout, boolean responding, int retryCount) {
        this.timeout = timeout;
        this.responding = responding;
        this.retryCount = retryCount;
    }

    public static void bindCustomOptions(SendOptions customOptions) {
        SendOptions.customOptions = customOptions;
    }

    public static SendOptions defaultNoRespondOptions() {
        return new SendOptions(300, false, 4);
    }

    public static SendOptions defaultOptions() {
        return new SendOptions(300, true, 4);
    }

    public static SendOptions getCustomOptions() {
        if (customOptions == null) return defaultOptions();

        return customOptions;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isResponding() {
        return responding;
    }

    public void setResponding(boolean responding) {
        this.responding = responding;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
