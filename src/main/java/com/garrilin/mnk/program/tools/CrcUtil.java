package com.garrilin.mnk.program.tools;

import com.garrilin.mnk.tools.CRC16;

/**
 * CRC of the programming frames: the same Modbus CRC16 as the debug frames (low byte first on the
 * wire).
 */
public class CrcUtil {

    /**
     * CRC of the first len bytes of data, as an int in 0..0xFFFF.
     */
    public static int crc16(byte[] data, int len) {
        return CRC16.GetCrc16(data, len);
    }
}
