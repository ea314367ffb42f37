/*
 * Runs the mock link loop: it reads whatever the app writes into outputReceiver, waits 150 ms,
 * passes it to MockBtConnection.mockOutput and writes any reply into inputSender. All three fields
 * must be set before run starts. The loop ends when the pipe reports end of stream or an
 * IOException occurs.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

class MockResponder implements Runnable {
    MockBtConnection mockConnection;
    PipedOutputStream inputSender;
    PipedInputStream outputReceiver;

    @Override
    public void run() {
        byte[] buff = new byte[1024];
        try {
            for (int len = 0; (len = outputReceiver.read(buff)) != -1; ) {
                // Each chunk from one read is handed on as one whole request frame.
                byte[] data = ArrayUtils.subArray(buff, 0, len);
                try {
                    // Delays each reply by 150 ms; an interrupted sleep is logged and the request
                    // is still answered.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                byte[] b = mockConnection.mockOutput(data);
                if (b != null) {
                    inputSender.write(b);
                    inputSender.flush();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtils.d("mock connection is end");
    }

}
