/*
 * Binds the burn commands to a BluetoothConnection. Each send first records the data, its send
 * options and the receiver in a ProgramCmd bound to that receiver. It then hands the data to the
 * connection with a CmdReceiver that relays replies and timeouts back unchanged. setBaudRate turns
 * the integer rate into the connection's own BaudRate enum and maps its changed and error events
 * onto IBaudRateCallback.
 */
package com.garrilin.mnk.program;

import com.garrilin.mnk.bluetooth.BaudRate;
import com.garrilin.mnk.bluetooth.BaudRateCallback;
import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.bluetooth.CmdReceiver;
import com.garrilin.mnk.bluetooth.Options;
import com.garrilin.mnk.program.callback.IBaudRateCallback;
import com.garrilin.mnk.program.core.IProgram;
import com.garrilin.mnk.program.core.parse.ProgramCmd;
import com.garrilin.mnk.program.core.parse.ProgramCmdReceiver;
import com.garrilin.mnk.program.core.parse.SendOptions;

/**
 * 绑定命令的驱动
 */

public class ProgramProxy implements IProgram {

    BluetoothConnection connection;

    public ProgramProxy(BluetoothConnection connection) {
        this.connection = connection;
    }

    @Override
    public void sendData(byte[] data, final ProgramCmdReceiver programCmdReceiver) {
        // 记录当前命令
        ProgramCmd cmd = new ProgramCmd(data, SendOptions.getCustomOptions(), programCmdReceiver);
        // Binding before sending means the command is already recorded on the receiver when the
        // connection reports a reply or timeout.
        programCmdReceiver.bindCmd(cmd);
        // The connection's plain send takes no options here; the custom SendOptions bound by
        // setProgramOptions are only stored in the ProgramCmd.
        connection.send(data, new CmdReceiver() {
            @Override
            public boolean onReceive(byte[] data) {
                // The receiver's boolean is returned as is, so the connection decides what to do
                // with it.
                return programCmdReceiver.onReceive(data);
            }

            @Override
            public void onTimeout() {
                programCmdReceiver.onTimeout();
            }
        });
    }

    @Override
    public void sendWidthOptions(byte[] data, SendOptions sendOptions, final ProgramCmdReceiver programCmdReceiver) {
        ProgramCmd cmd = new ProgramCmd(data, sendOptions, programCmdReceiver);
        programCmdReceiver.bindCmd(cmd);
        // Copies the timeout, the responding flag and the retry count one to one into the
        // connection's Options.
        Options options = new Options(sendOptions.getTimeout(), sendOptions.isResponding(), sendOptions.getRetryCount());
        connection.sendWithOptions(data, options, new CmdReceiver() {
            @Override
            public boolean onReceive(byte[] data) {
                return programCmdReceiver.onReceive(data);
            }

            @Override
            public void onTimeout() {
                programCmdReceiver.onTimeout();
            }
        });
    }

    @Override
    public void setBaudRate(int baudRate, int stopBit, int checkBit, final IBaudRateCallback callback) {
        BaudRate tempBaudRate;
        // Each offered rate is matched; any other value, including 0 from ADAPTIVE, falls back to
        // B1152.
        if (baudRate == BaudRate.B384.data)
            tempBaudRate = BaudRate.B384;
        else if (baudRate == BaudRate.B96.data)
            tempBaudRate = BaudRate.B96;
        else if (baudRate == BaudRate.B192.data)
            tempBaudRate = BaudRate.B192;
        else if (baudRate == BaudRate.B576.data)
            tempBaudRate = BaudRate.B576;
        else if (baudRate == BaudRate.B1M.data)
            tempBaudRate = BaudRate.B1M;
        else
            tempBaudRate = BaudRate.B1152;

        // The error text from the connection passes through untouched, and success is reported
        // only through onChanged.
        connection.setBaudRate(tempBaudRate, stopBit, checkBit, new BaudRateCallback() {
            @Override
            public void onChanged() {
                callback.onSuccess();
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
}
