package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IProgramCallback;

class StartProgramTask implements Runnable {
    final IProgramCallback callback;
    final ProgramProcessImpl processor;

    StartProgramTask(ProgramProcessImpl processor, IProgramCallback callback) {
        this.processor = processor;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // Reset here so the restore at the end of this run is not skipped.
            processor.restoring = false;
            if (processor.parseResponse(processor.options.getBinResource())) {
                processor.flow.setFirmware(processor.response);
                processor.flow.start(new ProgramCallbackAdapter(this));
            } else {
                new ProgramCallbackAdapter(this).onError(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // As for the flow's own errors, the baud rate is restored first and onError is then
            // posted to the main looper.
            new ProgramCallbackAdapter(this).onError(-1);
        }

    }

}
