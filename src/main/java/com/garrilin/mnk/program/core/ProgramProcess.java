/*
 * Contract for a whole burn run: configure it with options, then start it and receive progress,
 * the end or an error code through one callback.
 */
package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IProgramCallback;

/**
 * 将整个烧录流程封装
 * <p>
 * 可配置烧录参数, 提供一个完成的结果以及一个进度条代理
 */

public interface ProgramProcess {

    void setProgramOptions(ProgramOptions options);

    void startProgram(IProgramCallback callback);

}
