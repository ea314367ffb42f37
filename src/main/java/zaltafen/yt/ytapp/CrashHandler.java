/*
 * Catches any uncaught exception in the app, turns it into two reports and hands over to
 * CrashActivity before killing the process. init must run first to store the context and install
 * this handler as the default for all threads. On a crash, a worker thread builds a compact "data"
 * line and a multi-line "show" text from the device, the message, the time and the stack frames.
 * The worker saves the show text and starts the crash screen with both texts as extras. The
 * crashing thread waits on a latch for that worker, then ends the app and the process.
 */
package zaltafen.yt.ytapp;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import zaltafen.yt.model.DataModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;

    private CrashHandler() {
    }

    // 单例
    //  定义为volatile的域，它将保证此域的写操作将在后面的读操作之前发生
    private volatile static CrashHandler crashHander = null;

    public void init(Context context) {
        // The context is kept for building the crash-screen intent later, so it must be set before
        // any crash happens.
        this.context = context;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Double-checked locking: the volatile field makes the unlocked first check see a fully built
     * instance, and the lock keeps it to one instance when two threads call this at once.
     */
    public static CrashHandler getCrashHander() {
        if (crashHander == null) {
            synchronized (CrashHandler.class) {
                if (crashHander == null) {
                    crashHander = new CrashHandler();
                }
            }
        }
        return crashHander;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable e) {

        // Counted down once the worker has saved the crash and asked for the crash screen, or failed.
        final CountDownLatch saved = new CountDownLatch(1);
        //启动一个线程去捕获异常数据并保存到本地
        new Thread() {
            @Override
            public void run() {
                // Prepares a Looper so code that needs one can run on this worker. The
                // Looper.loop() at the end then blocks this thread for good, and the process kill
                // ends it.
                Looper.prepare();
                try {
                    StringBuilder data = new StringBuilder();
                    StringBuilder show = new StringBuilder();

                    // 手机信息
                    String str = "257261126-" + Build.BRAND + "-" + Build.MODEL + "-" + Build.VERSION.SDK;
                    data.append(str);
                    data.append(" ; ");
                    show.append(str);
                    show.append("\n");

                    // 异常原因
                    data.append(e.getMessage());
                    data.append(" ; ");

                    // 时间
                    String spillTime = TimeModel.getCurrentTime(10);
                    data.append(spillTime);
                    data.append(" ; ");
                    show.append(e.getMessage());
                    show.append("\n");

                    // 异常堆栈内容
                    for (int i = 0; i < e.getStackTrace().length; i++) {
                        StackTraceElement stackTraceElement = e.getStackTrace()[i];
                        data.append(stackTraceElement.getFileName());
                        data.append(" : ");
                        data.append(stackTraceElement.getLineNumber());
                        data.append(" ; ");
                        show.append(stackTraceElement.getFileName());
                        show.append(" : ");
                        show.append(stackTraceElement.getLineNumber());
                        show.append(" - ");
                        show.append(stackTraceElement.getMethodName());
                        show.append(";\n");
                    }

                    // 保存崩溃错误栈
                    DataModel.save(show.toString().getBytes(), "crash");
                    LogModel.i("**CrashHandler", show.toString() + e.toString());

                    Intent intent = new Intent(context, CrashActivity.class);
                    // Needed because the context need not be an Activity, and starting an activity
                    // from a non-activity context requires a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("show", "" +
                            "" + show.toString());
                    intent.putExtra("data", "" +
                            "" + data.toString());
                    context.startActivity(intent);
                } catch (Exception e1) {
                    LogModel.printEx("**CrashHandler", e1);
                } finally {
                    // Counted down in finally, so a failure while building or saving still
                    // releases the waiting thread.
                    saved.countDown();
                }
                Looper.loop();
            }
        }.start();

        // The process ends only after that, so the file is written and the crash screen opens.
        try {
            saved.await();
        } catch (InterruptedException ignored) {
        }
        MyApplication.getInstance().exit();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);

    }

}
