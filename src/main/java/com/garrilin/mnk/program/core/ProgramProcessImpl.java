/*
 * Runs a whole burn, and setProgramOptions must come first. That call publishes the station and
 * the default send options to static holders, so the last configured instance wins, and it builds
 * the parser and the Programmer. startProgram then runs StartProgramTask on a new thread, which
 * parses the bin into response and drives the Programmer. User callbacks are posted through the
 * main-looper handler after restoreBaudRate.
 */
package com.garrilin.mnk.program.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garrilin.mnk.program.Constants;
import com.garrilin.mnk.program.callback.IBaudRateCallback;
import com.garrilin.mnk.program.callback.IProgramCallback;
import com.garrilin.mnk.program.core.programmer.Programmer;
import com.garrilin.mnk.program.core.parse.FileParser;
import com.garrilin.mnk.program.core.parse.SendOptions;
import com.garrilin.mnk.program.core.protocol.ProgramAdu;

/**
 * 将烧录流程封装的实现类
 */
public class ProgramProcessImpl implements ProgramProcess {

    ProgramOptions options;

    private FileParser parser;

    // 当前烧录流程中的数据信息,为空则无有效数据
    com.garrilin.mnk.program.core.parse.ProgramFile response;

    Programmer flow;


    private final IProgram program;

    final Handler handler = new Handler(Looper.getMainLooper());

    public ProgramProcessImpl(IProgram program) {
        this.program = program;
    }

    /**
     * Cleared at each start, so only the first restore in a run reaches setBaudRate; later calls
     * return without ever calling their callback.
     */
    boolean restoring = false;

    void restoreBaudRate(IBaudRateCallback callback) {
        Log.i("RestoreBaudRate", "status = " + restoring);
        if (restoring) return;
        restoring = true;
        // Restores 38400 (BaudRate.B384), stop bit 1 and check bit 0 before the result is
        // reported.
        program.setBaudRate(Constants.BaudRate.B384.data, 1, 0, new BaudRateCallbackForwarder(this, callback));

    }

    /**
     * 尝试解析文件
     *
     * @return 解析成功返回true, 反之返回false
     */
    boolean parseResponse(byte[] programResource) throws Exception {
        response = parser.parse(programResource);
        return response != null;
    }

    @Override
    public void setProgramOptions(ProgramOptions options) {
        this.options = options;
        ProgramAdu.optionsStation = this.options.getStation();
        parser = new FileParser();
        SendOptions.bindCustomOptions(new SendOptions(options.getTimeout(), true, options.getRetryCount()));
        flow = new Programmer(program, this.options);
    }

    @Override
    public void startProgram(IProgramCallback callback) {
        // 参数未配置完成
        if (options == null || parser == null || flow == null) {
            throw new NullPointerException("ProgramOptions为空,请先配置烧录参数");
        }
        new Thread(new StartProgramTask(this, callback)).start();

    }

}
