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
            if (processor.parseResponse(processor.options.getBinResource())) {
                // Reset here so the restore at the end of this run is not skipped.
                processor.restoring = false;
                processor.flow.setFirmware(processor.response);
                processor.flow.start(new ProgramCallbackAdapter(this));
            } else {
                callback.onError(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Runs on this worker thread, not the main looper, and skips the baud rate restore.
            callback.onError(-1);
        }

    }

}
