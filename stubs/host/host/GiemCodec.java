// Host stand-in (tests only): the GIEM inverter frames (functions 0x6D/0x6E) on the device stand-in.
package host;

/**
 * The GIEM controller's inverter-memory frames; the 0x45/0x46/0x48
 * frames of the same controller are {@link Y15Codec}'s.
 * <ul>
 * <li>read {@code 01 6D 55 75 00 00 AH AL LH LL 3A 91 CRC} → {@code 01 6D LL data(L) CRC}.</li>
 * <li>write {@code 01 6E 55 75 00 00 AH AL LH LL data(L) 3A 91 CRC} → stores, answers 10 bytes
 *     {@code 01 6E 00 00 AH AL LH LL CRC}.</li>
 * </ul>
 * The inverter's words live in the map at {@link #INV} + address, apart from the controller's space.
 * A bad length answers {@code 01 ED|EE 03 CRC}.
 */
public class GiemCodec implements Codec {
    /** Base of the inverter's address space in the map. */
    public static final long INV = 0x6D0000000L;

    @Override
    public byte[] answer(byte[] q, RegisterMap regs) {
        if (q.length < 14 || q[0] != 0x01 || q[2] != 0x55 || q[3] != 0x75 || !Crc16.ok(q)) return null;
        int fn = q[1] & 0xFF;
        if (fn != 0x6D && fn != 0x6E) return null;
        long addr = INV + (((q[6] & 0xFF) << 8) | (q[7] & 0xFF));
        int len = ((q[8] & 0xFF) << 8) | (q[9] & 0xFF);
        if (fn == 0x6D) {
            if (q.length != 14 || len < 1 || len > 0xFF) return err(0xED);
            byte[] out = new byte[len + 5];
            out[0] = 0x01;
            out[1] = 0x6D;
            out[2] = (byte) len;
            System.arraycopy(regs.bytes(addr, len), 0, out, 3, len);
            return Crc16.seal(out);
        }
        if (q.length != 14 + len) return err(0xEE);
        byte[] data = new byte[len];
        System.arraycopy(q, 10, data, 0, len);
        regs.written(addr, data);
        return Crc16.sealed(new byte[]{0x01, 0x6E, q[4], q[5], q[6], q[7], q[8], q[9]});
    }

    private static byte[] err(int fn) {
        return Crc16.sealed(new byte[]{0x01, (byte) fn, 0x03});
    }
}
