/*
 * Runs work on the main thread through a lazily created main-looper Handler, on a fresh plain
 * thread, or on a lazily created cached thread pool that returns a Future.
 */
package com.garrilin.mnk.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Handler、Thread、线程池统一管理器
 */

public class TaskUtils {

    private static Handler mHandler;
    private static ExecutorService executorService;

    // 以主线程运行的Handler
    public synchronized static Handler getHandler() {
        if (null == mHandler) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        return mHandler;
    }

    // 在主线程中执行任务
    public static void runOnMainThread(Runnable r) {
        runOnMainThread(r, 0);
    }

    public static void runOnMainThread(Runnable r, long delayed) {
        // A task runs inline only when the caller is already on the main thread and asks for no
        // delay. Otherwise it is posted, so a zero-delay call from a background thread still runs
        // on the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread() && delayed == 0) {
            r.run();
        } else {
            getHandler().postDelayed(r, delayed);
        }
    }

    // 在后台线程执行任务
    public static void runOnBackground(Runnable r) {
        // Each call starts a new, unpooled thread.
        new Thread(r).start();
    }

    public static Future runOnBackgroundWithResult(Callable callable) {
        // 可缓存线程池
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }

        return executorService.submit(callable);
    }

}
