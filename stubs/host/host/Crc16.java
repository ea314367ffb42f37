// Host stand-in (tests only): CRC-16/MODBUS as the controller families use it.
package host;

/** CRC-16/MODBUS: init 0xFFFF, reflected polynomial 0xA001, no final xor; sent low byte first. */
public final class Crc16 {
    private Crc16() {}

    public static int of(byte[] b, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= b[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** Fills the last two bytes of frame with the CRC of the bytes before them, low byte first. */
    public static byte[] seal(byte[] frame) {
        int crc = of(frame, 0, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >>> 8);
        return frame;
    }

    /** True when the last two bytes are the CRC (low byte first) of the bytes before them. */
    public static boolean ok(byte[] frame) {
        if (frame.length < 3) return false;
        int crc = of(frame, 0, frame.length - 2);
        return (frame[frame.length - 2] & 0xFF) == (crc & 0xFF) && (frame[frame.length - 1] & 0xFF) == (crc >>> 8);
    }

    /** Copies head and appends room for the CRC, then seals it. */
    public static byte[] sealed(byte[] head) {
        byte[] f = new byte[head.length + 2];
        System.arraycopy(head, 0, f, 0, head.length);
        return seal(f);
    }
}
