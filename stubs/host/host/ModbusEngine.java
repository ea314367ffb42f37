// Host stand-in (tests only): the Modbus RTU engine that PMDR, ES/EP, SYI and MNK share.
package host;

import java.util.HashMap;
import java.util.Map;

/**
 * Modbus RTU over the device's {@link RegisterMap}, CRC-16/MODBUS low byte first, as the families
 * build their frames (devices-and-servers.md section 2):
 * <ul>
 * <li>03 read {@code st 03 AH AL NH NL CRC}: station FF (PMDR, YTES) answers with a one-byte count
 *     {@code FF 03 2N data CRC}; other stations (SYI 01/02, MNK 01) with the two-byte count their
 *     parsers read, {@code st 03 00 2N data CRC}.</li>
 * <li>06 write one register: stores it, echoes the request.</li>
 * <li>10 write several {@code st 10 AH AL NH NL 2N data CRC}: stores them; station FF echoes the
 *     whole request (PMDR writePda waits for 13 bytes), others answer {@code st 10 AH AL NH NL CRC}.</li>
 * <li>A bad count answers the exception {@code st 8x 03 CRC}. A frame with a bad CRC, or another
 *     function, is not this engine's (null): a family codec may take it, else the device stays silent.</li>
 * </ul>
 * Family quirks (YTES count field N+0x90, PMDR's indirect 0x2500 window, MNK 0x45, 0x9A10 fault
 * clear) belong to the family codecs placed before this engine.
 * Stations may be given their own map ({@link #station}); otherwise all share the device's.
 */
public class ModbusEngine implements Codec {
    private final Map<Integer, RegisterMap> stations = new HashMap<>();
    private int oneByteCountStation = 0xFF;

    /** Gives station st its own registers (e.g. SYI's MCB 01 and BCB 02). */
    public ModbusEngine station(int st, RegisterMap regs) {
        stations.put(st & 0xFF, regs);
        return this;
    }

    /** The station whose 03 replies carry a one-byte count and whose 10 replies echo (default FF). */
    public ModbusEngine oneByteCountStation(int st) {
        oneByteCountStation = st & 0xFF;
        return this;
    }

    @Override
    public byte[] answer(byte[] req, RegisterMap deviceRegs) {
        if (req.length < 8 || !Crc16.ok(req)) return null;
        int st = req[0] & 0xFF;
        int fn = req[1] & 0xFF;
        RegisterMap regs = stations.containsKey(st) ? stations.get(st) : deviceRegs;
        boolean ffStyle = st == oneByteCountStation;
        int addr = u16(req, 2);
        switch (fn) {
            case 0x03: {
                if (req.length != 8) return null;
                int n = u16(req, 4);
                if (n < 1 || n > 125) return exception(st, fn, 3);
                int head = ffStyle ? 3 : 4;
                byte[] out = new byte[head + 2 * n + 2];
                out[0] = (byte) st;
                out[1] = 0x03;
                if (ffStyle) {
                    out[2] = (byte) (2 * n);
                } else {
                    out[2] = (byte) ((2 * n) >> 8);
                    out[3] = (byte) (2 * n);
                }
                for (int i = 0; i < n; i++) {
                    int v = regs.word(addr + i);
                    out[head + 2 * i] = (byte) (v >> 8);
                    out[head + 2 * i + 1] = (byte) v;
                }
                return Crc16.seal(out);
            }
            case 0x06: {
                if (req.length != 8) return null;
                regs.written(addr, u16(req, 4));
                return req.clone();
            }
            case 0x10: {
                int n = u16(req, 4);
                int bc = req[6] & 0xFF;
                if (n < 1 || n > 123 || bc != 2 * n || req.length != 9 + bc) return exception(st, fn, 3);
                for (int i = 0; i < n; i++) regs.written(addr + i, u16(req, 7 + 2 * i));
                if (ffStyle) return req.clone();
                byte[] out = new byte[8];
                System.arraycopy(req, 0, out, 0, 6);
                return Crc16.seal(out);
            }
            default:
                return null;
        }
    }

    static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    static byte[] exception(int st, int fn, int code) {
        return Crc16.sealed(new byte[]{(byte) st, (byte) (fn | 0x80), (byte) code});
    }
}
