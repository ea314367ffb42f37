/*
 * Public entry point for a burn run: it forwards option setting and starting to a
 * ProgramProcessImpl built around the given IProgram, which does the work.
 */
package com.garrilin.mnk.program;

import com.garrilin.mnk.program.callback.IProgramCallback;
import com.garrilin.mnk.program.core.IProgram;
import com.garrilin.mnk.program.core.ProgramOptions;
import com.garrilin.mnk.program.core.ProgramProcess;
import com.garrilin.mnk.program.core.ProgramProcessImpl;

public class Program implements ProgramProcess {

    private final ProgramProcess iProcess;

    public Program(IProgram program) {
        iProcess = new ProgramProcessImpl(program);
    }

    /**
     * Applies the options at once, so startProgram can follow without a separate setProgramOptions
     * call; without options, startProgram throws.
     */
    public Program(IProgram program, ProgramOptions options) {
        this(program);
        iProcess.setProgramOptions(options);
    }

    @Override
    public void setProgramOptions(ProgramOptions options) {
        iProcess.setProgramOptions(options);
    }

    @Override
    public void startProgram(IProgramCallback callback) {
        iProcess.startProgram(callback);
    }

}
