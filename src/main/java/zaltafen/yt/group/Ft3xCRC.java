/*
 * Computes the two-byte checksum that ends every frame built and checked in this package.
 */
package zaltafen.yt.group;

class Ft3xCRC {
    // CRC-16 (Modbus) over all bytes except the last two, which hold the checksum
    public static String getCRC(byte[] bytes) {
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;

        int i, j;
        int len = bytes.length - 2;
        for (i = 0; i < len; i++) {
            CRC ^= ((int) bytes[i] & 0x000000ff);
            for (j = 0; j < 8; j++) {
                // Reflected form: the low bit decides whether the shifted value is XORed with
                // 0xA001.
                if ((CRC & 0x00000001) == 1) {
                    CRC = (CRC >> 1) ^ POLYNOMIAL;
                } else {
                    CRC = CRC >> 1;
                }
            }
        }
        // Four hex digits, high byte first; callers store the low byte first, so "1234" goes out
        // as 0x34 then 0x12. An array of two bytes or fewer returns "FFFF".
        return String.format("%04X", CRC);
    }
}
