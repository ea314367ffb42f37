// Host stand-in (tests only): the Y15/MPU (GIEM layout) frames on the device stand-in.
package host;

/**
 * Y15/MPU and GIEM clear-text frames over the device's byte memory (the layout
 * ShadowNativeHandler builds):
 * <ul>
 * <li>handshake {@code 01 65 10 CRC} → 21 bytes {@code 01 65 10 CODEA 00 00 00 00 CODEB 00.. CRC}:
 *     board code 00 (TYPE 15), COMM_VER 0 (plain codes 20/21/22, no Enc/DecMessage).
 *     CODEA/CODEB are the bytes at {@link #CODE_A}/{@link #CODE_B} of the map (0 unless the input sets them).</li>
 * <li>read {@code 01 45 55 75 A3 A2 A1 A0 LH LL 3A 91 CRC} → {@code 01 45 LL data(L) CRC}.</li>
 * <li>write {@code 01 46 55 75 A3..A0 LH LL data(L) 3A 91 CRC} → stores, answers 10 bytes
 *     {@code 01 46 00 A2 A1 A0 LH LL CRC}.</li>
 * <li>write-then-read {@code 01 48 55 75 W3..W0 D0..D3 R3..R0 RLH RLL 3A 91 CRC} → stores the 4 data
 *     bytes at W, answers {@code 01 48 RL data(RL) CRC}.</li>
 * <li>A bad length answers {@code 01 C5|C6 03 CRC}. Other frames are not this codec's (null).</li>
 * </ul>
 */
public class Y15Codec implements Codec {
    /** Pseudo addresses (outside the controller's space) holding the handshake's CODEA and CODEB. */
    public static final long CODE_A = 0xFFFF0000L, CODE_B = 0xFFFF0001L;

    @Override
    public byte[] answer(byte[] q, RegisterMap regs) {
        if (q.length < 5 || q[0] != 0x01 || !Crc16.ok(q)) return null;
        int fn = q[1] & 0xFF;
        if (fn == 0x65 && q.length == 5 && (q[2] & 0xFF) == 0x10) {
            byte[] out = new byte[21];
            out[0] = 0x01;
            out[1] = 0x65;
            out[2] = 0x10;
            out[3] = regs.bytes(CODE_A, 1)[0];
            out[8] = regs.bytes(CODE_B, 1)[0];
            return Crc16.seal(out);
        }
        if (q.length < 14 || q[2] != 0x55 || q[3] != 0x75) return null;
        long addr = u32(q, 4);
        switch (fn) {
            case 0x45: {
                if (q.length != 14) return null;
                int len = ((q[8] & 0xFF) << 8) | (q[9] & 0xFF);
                if (len < 1 || len > 0xFF) return err(0xC5);
                byte[] data = regs.bytes(addr, len);
                byte[] out = new byte[len + 5];
                out[0] = 0x01;
                out[1] = 0x45;
                out[2] = (byte) len;
                System.arraycopy(data, 0, out, 3, len);
                return Crc16.seal(out);
            }
            case 0x46: {
                int len = ((q[8] & 0xFF) << 8) | (q[9] & 0xFF);
                if (q.length != 14 + len) return err(0xC6);
                byte[] data = new byte[len];
                System.arraycopy(q, 10, data, 0, len);
                regs.written(addr, data);
                return Crc16.sealed(new byte[]{0x01, 0x46, 0x00, q[5], q[6], q[7], q[8], q[9]});
            }
            case 0x48: {
                if (q.length != 22) return null;
                byte[] data = new byte[4];
                System.arraycopy(q, 8, data, 0, 4);
                regs.written(addr, data);
                long rAddr = u32(q, 12);
                int rl = ((q[16] & 0xFF) << 8) | (q[17] & 0xFF);
                if (rl < 1 || rl > 0xFF) return err(0xC5);
                byte[] out = new byte[rl + 5];
                out[0] = 0x01;
                out[1] = 0x48;
                out[2] = (byte) rl;
                System.arraycopy(regs.bytes(rAddr, rl), 0, out, 3, rl);
                return Crc16.seal(out);
            }
            default:
                return null;
        }
    }

    private static byte[] err(int fn) {
        return Crc16.sealed(new byte[]{0x01, (byte) fn, 0x03});
    }

    private static long u32(byte[] b, int i) {
        return ((long) (b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }
}
