// Stand-in for the vendor jar class com.common.thread.pool.DThreadPoolFactory, written from its callers in this
// project (com.garrilin.mnk.program.core.BaseProgramProcess): one shared background executor. It is a cached pool,
// since the programming tasks submitted to it wait on each other's notify.
package com.common.thread.pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class DThreadPoolFactory {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DThreadPool-" + COUNT.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private DThreadPoolFactory() {
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }
}
