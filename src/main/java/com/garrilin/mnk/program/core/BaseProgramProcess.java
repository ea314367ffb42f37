/*
 * Base for a step-by-step burn process that is itself the receiver of every command it sends. It
 * records the current command and bound data in shared fields. Each receiver or baud-rate event
 * becomes a task on the DThreadPoolFactory executor that calls onStart, onResult or onAdu with
 * them. A successful baud change arrives as onAdu with a null ADU, and a failed one as onResult
 * with -1.
 */
package com.garrilin.mnk.program.core;

import android.os.Handler;
import android.os.Looper;

import com.common.thread.pool.DThreadPoolFactory;
import com.garrilin.mnk.program.callback.IBaudRateCallback;
import com.garrilin.mnk.program.core.parse.SendOptions;
import com.garrilin.mnk.program.core.protocol.AduCmdReceiver;
import com.garrilin.mnk.program.core.protocol.ProgramAdu;

/**
 * 烧录对应的线程驱动
 */
public abstract class BaseProgramProcess extends AduCmdReceiver implements IBaudRateCallback {

    protected IProgram program;

    protected Handler handler;

    public BaseProgramProcess(IProgram program) {
        this.program = program;
    }

    /**
     * bindData is left as it was after the last sendCommand.
     */
    protected void changeBaudRate(int command, int baudRate, int stopBit, int checkBit) {
        this.command = command;
        program.setBaudRate(baudRate, stopBit, checkBit, this);
    }

    @Override
    public void onSuccess() {
        DThreadPoolFactory.getExecutor().submit(new SuccessTask(this));
    }

    protected void notifyOn(Object lock) {
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void onError(String error) {
        DThreadPoolFactory.getExecutor().submit(new ErrorTask(this));
    }

    /**
     * Tasks read this and bindData when they run, so a send issued before a queued task runs
     * changes what that task reports.
     */
    int command;

    Object bindData;

    protected void sendCommand(int command, byte[] data, SendOptions sendOptions, Object param) {
        bindData = param;
        this.command = command;
        if (sendOptions != null)
            program.sendWidthOptions(data, sendOptions, this);
        else
            program.sendData(data, this);
    }

    @Override
    public void onValue(int value) {
        DThreadPoolFactory.getExecutor().submit(new ResultTask(this, value));
    }

    @Override
    public void onAdu(ProgramAdu adu) {
        DThreadPoolFactory.getExecutor().submit(new AduReceiveTask(this, adu));
    }

    @Override
    public void onNoResponse() {
        DThreadPoolFactory.getExecutor().submit(new StartTask(this));
    }

    /**
     * Uses the runOnNewLooper handler if one exists, else runs the task inline.
     */
    protected void postOrRun(Runnable runnable) {
        if (handler != null) handler.post(runnable);
        else runnable.run();
    }

    public abstract void onStart(int command);

    public abstract void onResult(int command, int value, Object bindData);

    public abstract void onAdu(int command, ProgramAdu adu, Object bindData);

    /**
     * A notify sent before this wait starts is lost; an interrupt is logged and ends the wait.
     */
    protected void waitOn(Object lock) {
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks the calling thread in Looper.loop until quitLooper; Looper.prepare throws if the
     * thread already has a looper.
     */
    protected void runOnNewLooper(Runnable runnable) {
        Looper.prepare();
        handler = new Handler(Looper.myLooper());
        handler.post(runnable);
        Looper.loop();
    }

    protected void quitLooper() {
        if (handler != null && handler.getLooper() != null)
            handler.getLooper().quit();
    }

}
