/*
 * Simulates the board side of the link, answering each request frame from an in-memory register
 * map keyed by address. A frame starting with '\r' gets a fixed reply. Function 0x06 writes one
 * register and echoes the request, 0x10 answers without storing anything, and 0x03 reads
 * registers, treating unset ones as 1. Replies to 0x10 and 0x03 end with a CRC16 stored low byte
 * first.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class MockBtConnection {

    /**
     * Maps register address to 16-bit value; values persist across calls on the same instance.
     */
    private Map mockBoard = new HashMap();

    final byte[] mockOutput(byte[] data) {

        if (data == null)
            return null;
        if (data[0] == '\r')
            return ConvertUtils.hexString2Bytes("0D0A4F4B0D0A");

        // Byte 1 is the function code, bytes 2–3 the big-endian address and bytes 4–5 the value or
        // count, so 0x06 and 0x03 frames need at least six bytes.
        int funcCode = data[1];
        if (funcCode == 0x06) {
            int address =  ((data[2] & 0xff) << 8) + (data[3] & 0xff);
            int value = ((data[4] & 0xff) << 8) + (data[5] & 0xff);
            mockBoard.put(address, value);

            // clear faults
            if (address == 0x9A10) {
                // Covers the 99 addresses 0x9A11 through 0x9A73.
                int faultAddr = 0x9A11;
                for (int i = 0; i < 99; i++) {
                    mockBoard.put(faultAddr+i, 0);
                }
            }

            return data;

        }
        else if (funcCode == 0x10) {

            // The reply is the first eight bytes of the request, with its last two overwritten by
            // a CRC computed from the six bytes before them.
            byte[] result = ArrayUtils.subArray(data, 0, 8);
            int crc16 = CRC16.GetCrc16(result, result.length - 2);
            result[result.length - 2] = (byte)(crc16 & 0xff);
            result[result.length - 1] = (byte)(crc16 >> 8);
            return result;
        }
        else if (funcCode == 0x03) {
            int address =  ((data[2] & 0xff) << 8) + (data[3] & 0xff);
            int length = ((data[4] & 0xff) << 8) + (data[5] & 0xff);

            // Two bytes per register plus two for the CRC: reading 2 unset registers yields 01 03
            // 00 04 00 01 00 01, followed by the CRC.
            byte[] content = new byte[length * 2 + 2];
            for(int i = 0; i < length; i++) {
                Integer value = (Integer)mockBoard.get(address+i);
                if (value == null) {
                    // An unset register reads as 1 and is stored, so later reads return the same
                    // value.
                    value = 1;
                    mockBoard.put(address+i, value);
                }
                content[i * 2] = (byte)(value >> 8);
                content[i * 2 + 1] = (byte)(value & 0xff);
            }

            // The header bytes are fixed except the last, which holds the byte count length*2.
            byte[] result = ArrayUtils.add(new byte[] {0x01, 0x03, 0x00, (byte)(length*2)}, content);
            int crc16 = CRC16.GetCrc16(result, result.length - 2);
            result[result.length - 2] = (byte)(crc16 & 0xff);
            result[result.length - 1] = (byte)(crc16 >> 8);
            return result;
        }

        // Any other function code is logged and gets no reply.
        LogUtils.w("un handled message: " + ConvertUtils.bytes2HexString(data));
        return null;
    }


}
