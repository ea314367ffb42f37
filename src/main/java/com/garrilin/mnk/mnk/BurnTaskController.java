/*
 * Reads a device's DSP version after a handshake: start() runs the inherited verify with
 * shakeHand, and on success readDsp fetches the version through SyiModel. The result goes into the
 * returned BurnTaskContext and is reported to the MnkCallBack as state 10, process 1. Handshake
 * errors and timeouts report state 30 with process 1, and read errors report state 30 with process
 * 2.
 */
package com.garrilin.mnk.mnk;

import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.constants.AuthType;
import com.garrilin.mnk.controller.ConnectionController;

public class BurnTaskController extends ConnectionController {

    BluetoothConnection connection;

    BurnTaskContext taskContext;

    MnkCallBack callback;

    public BurnTaskController(BluetoothConnection connection, MnkCallBack mnkCallBack) {
        super(connection);
        this.connection = connection;
        taskContext = new BurnTaskContext();
        this.callback = mnkCallBack;
    }

    /**
     * Returns the context at once; DSP stays empty until the read callback stores the version.
     */
    public BurnTaskContext start() {
        shakeHand();
        return taskContext;
    }


    private void shakeHand() {

        verify(AuthType.shakeHand, new VerityCallback() {
            @Override
            public void onVerity() {
                readDsp();
            }

            @Override
            public void onError(int value) {
                callback.onLogcat(30, 1, "错误码：" + value);
            }

            @Override
            public void onTimeout() {
                callback.onLogcat(30, 1, "响应超时");
            }
        });

    }



    private void readDsp() {
        SyiModel.readDSP(connection, new SyiModel.TaskCallback() {
            @Override
            public void onAdu(int processId,String re) {
                taskContext.DSP=re;
                  callback.onLogcat(10, 1, re);
            }

            @Override
            public void onError(int processId,String re) {
                callback.onLogcat(30, 2, processId + "," + re);
            }
        });
    }



    /**
     * Both fields start as empty strings, and MCB is never set in this class.
     */
    public static class BurnTaskContext {
        public String DSP;
        public String MCB;

        public BurnTaskContext() {
            DSP = "";
            MCB = "";
        }
    }
}
