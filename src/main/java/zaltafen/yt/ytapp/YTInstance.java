/*
 * Lazily created single holder for values shared across screens: an AtomicInteger counter, plus an
 * int multiple and a boolean sub with plain getters and setters.
 */
package zaltafen.yt.ytapp;

import java.util.concurrent.atomic.AtomicInteger;

public class YTInstance {
    /**
     * Starts at 0. When it is above 2, CrashActivity waits this many seconds and then lowers it by
     * one.
     */
    public AtomicInteger atomicInteger = new AtomicInteger();

    private int multiple;

    private boolean sub;

    private YTInstance() {
    }

    private static YTInstance ytInstance = null;

    public static YTInstance getInstance() {
        if (ytInstance == null) {
            ytInstance = new YTInstance();
        }
        return ytInstance;
    }

    public int getMultiple() {
        return multiple;
    }

    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }

    public boolean isSub() {
        return sub;
    }

    public void setSub(boolean sub) {
        this.sub = sub;
    }
}
