/*
 * Reads version registers from the device over Bluetooth and reports them as formatted text
 * through TaskCallback. Each method sends one read ADU and handles three outcomes: a reply, an
 * error code or a timeout. Each outcome is reported with a fixed tag, 6001 for readMCB and 6002
 * for readDSP, so one callback can tell which read finished.
 */
package com.garrilin.mnk.mnk;

import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.AduParser;
import com.garrilin.mnk.protocol.AduReceiver;
import com.garrilin.mnk.tools.CommonUtils;

import zaltafen.yt.util.LogModel;

public class SyiModel {

    /**
     * addr carries the caller-side tag (6001 or 6002), not a register address; the success and
     * error paths both pass the same tag for the same read.
     */
    public interface TaskCallback {
        void onAdu(int addr, String value);

        void onError(int addr, String message);

    }

    //MCB
    public static void readMCB(BluetoothConnection connection, TaskCallback taskCallback) {

        // Reads three consecutive registers from 39637; CommonUtils.version joins their values
        // into the version string.
        Adu adu = Adu.read(39637, 3);

        connection.send(adu.pack(), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                byte[] buffer = AduParser.multiReadValue(adu);
                int value = CommonUtils.getRegisterValue(buffer, 0);
                int value2 = CommonUtils.getRegisterValue(buffer, 1);
                int value3 = CommonUtils.getRegisterValue(buffer, 2);
                String softVersion = CommonUtils.version(value, value2, value3);
                LogModel.d("YT**SyiModel", "softVersion," + softVersion);
                taskCallback.onAdu(6001, softVersion);
            }

            @Override
            public void onError(int i) {
                taskCallback.onError(6001, "获取MCB失败-" + i);
            }

            @Override
            public void onAduTimeout() {
                taskCallback.onError(6001, "获取MCB失败--AduTimeout");
            }
        });
    }

    //DSP
    public static void readDSP(BluetoothConnection connection, TaskCallback taskCallback) {

        // Reads four registers from 64006, but only the first and fourth are used in the result.
        Adu adu = Adu.read(64006, 4);

        connection.send(adu.pack(), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                byte[] buffer = AduParser.multiReadValue(adu);
                int value = CommonUtils.getRegisterValue(buffer, 0);
                int value4 = CommonUtils.getRegisterValue(buffer, 3);
                // Each value is split by 100 into two-digit parts, so 1002 and 103 give "V10.02"
                // and "L01.03", joined as "V10.02-L01.03".
                String ver1 = String.format("V%02d.%02d", value / 100, value % 100);
                String ver2 = String.format("L%02d.%02d", value4 / 100, value4 % 100);
                String ver = ver1 + "-" + ver2;
                LogModel.d("YT**SyiModel", "ver," + ver);
                taskCallback.onAdu(6002, ver);
            }

            @Override
            public void onError(int i) {
                taskCallback.onError(6002, "获取DSP失败-" + i);
            }

            @Override
            public void onAduTimeout() {
                taskCallback.onError(6002, "获取DSP失败-AduTimeout");
            }
        });
    }


}
