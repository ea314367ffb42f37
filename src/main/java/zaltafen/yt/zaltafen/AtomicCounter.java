package zaltafen.yt.zaltafen;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared counter of the serial traffic: the sender resets it to a fresh AtomicInteger(0)
 * each time it writes a frame, and readers count on it.
 */
public class AtomicCounter {

    private static final AtomicCounter INSTANCE = new AtomicCounter();

    private volatile AtomicInteger count = new AtomicInteger(0);

    private AtomicCounter() {
    }

    public static AtomicCounter getInstance() {
        return INSTANCE;
    }

    public AtomicInteger getCount() {
        return count;
    }

    public void setCount(AtomicInteger count) {
        this.count = count;
    }
}
