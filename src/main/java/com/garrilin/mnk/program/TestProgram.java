/*
 * Sample driver for a burn. The constructor reads a bin file from the app assets, builds options
 * with station 1, timeout 300, 4 retries and the ADAPTIVE baud rate, and configures a Program over
 * a ProgramProxy for the given connection. doProgram then starts the run with a callback that only
 * logs progress, the end and a failure. For a failure it splits the error code into main and
 * secondary parts through Utils.
 */
package com.garrilin.mnk.program;

import android.content.Context;

import com.blankj.utilcode.util.LogUtils;
import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.program.callback.IProgramCallback;
import com.garrilin.mnk.program.core.ProgramOptions;
import com.garrilin.mnk.program.tools.Utils;

import java.io.InputStream;

import zaltafen.yt.util.LogModel;

public class TestProgram {
    private static final String TAG = "YT**TestProgram";
    BluetoothConnection connection;

    private Program program;

    public TestProgram(Context context, BluetoothConnection connection, String binName) {
        this.connection = connection;
        ProgramOptions options = new ProgramOptions.Builder()
                .setBinResource(readAssetsFile(context, binName))
                .setStation(1)
                .setTimeout(300)
                .setRetryCount(4)
                .setBaudRate(Constants.BaudRate.ADAPTIVE)
                .build();

        if (program == null) {
            program = new Program(new ProgramProxy(connection));
        }

        program.setProgramOptions(options);

    }

    public void doProgram() {
        // Callbacks arrive on the main looper, onError(-1) from a failing parse too.
        program.startProgram(new IProgramCallback() {

            @Override
            public void programing(int curr, int total) {
                LogModel.i(TAG, "当前烧录中"
                        + "current:" + curr
                        + "\n"
                        + "total:" + total
                );
            }

            @Override
            public void finish() {
                LogUtils.i(TAG, "当前烧录结束finish");
            }

            @Override
            public void onError(int errorCode) {
                // The same code is passed to both Utils parsers, so both halves show in one log
                // line.
                LogModel.i(TAG, "当前烧录失败"
                        + "mainErrorCode:" + Utils.parseResult2Main(errorCode)
                        + "\n"
                        + "secondaryErrorCode:" + Utils.parseResult2Secondary(errorCode)
                );
            }

        });
    }

    /**
     * 读取BIN文件
     */
    public byte[] readAssetsFile(final Context context, String binName) {
        // If opening the asset throws, null is returned; if reading fails after allocation, the
        // array comes back holding whatever was read.
        InputStream is = null;
        byte[] bytes = null;
        try {

            is = context.getAssets().open(binName);
            int length = is.available();
            // The array is sized from available() and filled by one read() call.
            bytes = new byte[length];

            is.read(bytes);
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogModel.i(TAG, "initFilee=" + ex);
        }
        return bytes;
    }


}
