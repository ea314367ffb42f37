/*
 * Writes a block of registers one at a time using single-register write frames. Each frame is sent
 * only after the previous one is acknowledged. Every step runs from the receiver callback of the
 * step before, so the chain stops at the first error or timeout, and the callback learns which
 * address failed.
 */
package com.garrilin.mnk.protocol;

import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.bluetooth.Options;

public class MultiWriteHelper {
    public static void write(final BluetoothConnection connection,
                             final int address,
                             final int count,
                             final byte[] data,
                             final MultiWriteCallback callback) {
        // Each register takes two bytes. A length mismatch is reported as error -1 at the start
        // address before anything is sent.
        if (data.length != count * 2) {
            callback.onError(address, -1);
            return;
        }
        writeInternal(connection, 0, address, count, data, callback);
    }

    private static void writeInternal(final BluetoothConnection connection,
                                      final int index,
                                      final int address,
                                      final int count,
                                      final byte[] data,
                                      final MultiWriteCallback callback) {
        // Recursion ends once every index from 0 to count-1 has been acknowledged; with count 0,
        // onComplete fires at once.
        if (index >= count) {
            callback.onComplete();
            return;
        }
        // Register index i takes big-endian bytes 2i and 2i+1. For example, 0x01,0x2C gives 300
        // for address+i.
        int val = (((data[index * 2] & 0xFF) << 8) + (data[index * 2 + 1] & 0xFF));
        final int addr = address + index;
        Adu adu = Adu.write(address + index, val);
        connection.sendWithOptions(adu.pack(), new Options(2000L, true, 3),
                new AduReceiver() {
                    @Override
                    public void onAdu(Adu adu) {
                        // The next write is started before onWrite reports this address.
                        writeInternal(connection, index + 1, address, count, data, callback);
                        callback.onWrite(addr);
                    }

                    @Override
                    public void onError(int errorCode) {
                        callback.onError(addr, errorCode);
                    }

                    @Override
                    public void onAduTimeout() {
                        callback.onTimeout(addr);
                    }
                });
    }
}
