package com.garrilin.mnk.tools;

/**
 * Modbus RTU CRC16 (polynomial 0xA001 reflected, initial value 0xFFFF). Frames carry it low byte
 * first, e.g. 01 03 9A D5 00 03 gives 0xEB3A, sent as 3A EB.
 */
public class CRC16 {

    /**
     * CRC of the first len bytes of data, as an int in 0..0xFFFF.
     */
    public static int GetCrc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc & 0xFFFF;
    }
}
