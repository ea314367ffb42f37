// Host stand-in (tests only): the WME GPRS module's frames on the device stand-in.
package host;

import java.nio.charset.StandardCharsets;

/**
 * The WME GPRS remote-monitoring module (wme/WMERW + WMERS232):
 * <ul>
 * <li>{@code "AT+GETID\r"} → 17 bytes {@code "ID:"} + the 8 ASCII characters at {@link #ID} + 6 spaces, no CRC.</li>
 * <li>read {@code "1234567#" AH AL LH LL CRC} (14 bytes) → 2 prefix bytes, the 12 request bytes,
 *     the L bytes at address A, CRC-16/MODBUS over all before it (low byte first).</li>
 * <li>write {@code "1234567" x AH AL LH LL data(L) CRC} (14 + L bytes, a record as the lift's table holds it
 *     plus its CRC) → stores the L bytes at A, answers 16 bytes: 2 prefix bytes, the first 11 frame
 *     bytes, a status byte 00, CRC.</li>
 * </ul>
 * A frame with a bad CRC gets no answer (the program then times out and retries).
 */
public class WmeCodec implements Codec {
    /** Pseudo address (outside the module's 16-bit space) of the module's 8-character ID. */
    public static final long ID = 0xFFFF0100L;
    /** The two bytes the module puts before every frame's echo. */
    private static final byte P0 = 0x0D, P1 = 0x0A;
    private static final byte[] HEAD = "1234567".getBytes(StandardCharsets.US_ASCII);

    @Override
    public byte[] answer(byte[] q, RegisterMap regs) {
        String text = new String(q, StandardCharsets.ISO_8859_1);
        if (text.equals("AT+GETID\r")) {
            byte[] out = new byte[17];
            System.arraycopy("ID:".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 3);
            System.arraycopy(regs.bytes(ID, 8), 0, out, 3, 8);
            for (int i = 11; i < 17; i++) out[i] = ' ';
            return out;
        }
        if (q.length < 14) return null;
        for (int i = 0; i < HEAD.length; i++) if (q[i] != HEAD[i]) return null;
        if (!Crc16.ok(q)) return null;
        long addr = ((q[8] & 0xFF) << 8) | (q[9] & 0xFF);
        int len = ((q[10] & 0xFF) << 8) | (q[11] & 0xFF);
        if (q[7] == '#' && q.length == 14) {
            byte[] out = new byte[len + 16];
            out[0] = P0;
            out[1] = P1;
            System.arraycopy(q, 0, out, 2, 12);
            System.arraycopy(regs.bytes(addr, len), 0, out, 14, len);
            return Crc16.seal(out);
        }
        if (q.length != 14 + len) return null;
        byte[] data = new byte[len];
        System.arraycopy(q, 12, data, 0, len);
        regs.written(addr, data);
        byte[] out = new byte[16];
        out[0] = P0;
        out[1] = P1;
        System.arraycopy(q, 0, out, 2, 11);
        return Crc16.seal(out);
    }
}
