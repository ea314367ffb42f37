package com.garrilin.step.tool.bind;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * CountDownLatch with an extra await overload that takes a command label.
 */
public class CountDownLengthByOrder extends CountDownLatch {
    /**
     * Constructs a {@code CountDownLatch} initialized with the given count.
     *
     * @param count the number of times {@link #countDown} must be invoked
     *              before threads can pass through {@link #await}
     * @throws IllegalArgumentException if {@code count} is negative
     */
    public CountDownLengthByOrder(int count) {
        super(count);
    }

    /**
     * comOrder is ignored. Returns false if the count has not reached zero before the timeout.
     */
    public boolean await(long timeout, TimeUnit unit,String comOrder) throws InterruptedException {
        return this.await(timeout,unit);
    }
}
