// Host stand-in (tests only): the FT-3X group-control board's frames (zaltafen/yt/group).
package host;

/**
 * The FT-3X board as {@code group/Ft3xSend} speaks to it (code 15 = 57600 8E1; every frame ends
 * in CRC-16/MODBUS, low byte first, as {@code Ft3xCRC}; a frame with a bad CRC gets no answer):
 * <ul>
 * <li>{@code F3 50 CRC} → {@code F3 50 VER CRC}, VER the byte at {@link #VERSION};</li>
 * <li>{@code F3 13 AH AL CRC} → {@code F3 13 AH AL V CRC}, V the byte at {@link #SINGLE}+addr;</li>
 * <li>{@code F3 16 AH AL V CRC} → stores V, echoes the frame;</li>
 * <li>{@code F3 03 …} (256/276/1036 bytes): the parameter block read: same length, data (len-12
 *     bytes) from {@link #BLOCK}, the rest (weekday, time, 32) as the request had it;</li>
 * <li>{@code F3 06 …}: the block write: stores the data, echoes the frame;</li>
 * <li>{@code F3 FA 01 00 0C 10 a4 n2 CRC} → {@code F3 FA 01 LL LL 11 a4 n2} + n bytes at
 *     address a4 + CRC (LL = 0x0C + n).</li>
 * </ul>
 * Memory: the device's {@link RegisterMap} bytes; the test puts the version, the block (with the
 * lift's mfg at data[1000..1006] for version 02) and the statistics records there.
 */
public class Ft3Codec implements Codec {
    /** Address of the board's software version byte (00, 01, 02). */
    public static final long VERSION = 0x7F000000L;
    /** Base of the one-byte parameters read/written by F313/F316 (address = base + AHAL). */
    public static final long SINGLE = 0x7E000000L;
    /** Base of the parameter block read/written by F303/F306. */
    public static final long BLOCK = 0x7D000000L;

    @Override
    public byte[] answer(byte[] r, RegisterMap regs) {
        if (r.length < 4 || (r[0] & 0xFF) != 0xF3 || !Crc16.ok(r)) return null;
        int fn = r[1] & 0xFF;
        switch (fn) {
            case 0x50:
                if (r.length != 4) return null;
                return Crc16.sealed(new byte[]{(byte) 0xF3, 0x50, regs.bytes(VERSION, 1)[0]});
            case 0x13: {
                if (r.length != 6) return null;
                int a = ((r[2] & 0xFF) << 8) | (r[3] & 0xFF);
                return Crc16.sealed(new byte[]{(byte) 0xF3, 0x13, r[2], r[3], regs.bytes(SINGLE + a, 1)[0]});
            }
            case 0x16: {
                if (r.length != 7) return null;
                int a = ((r[2] & 0xFF) << 8) | (r[3] & 0xFF);
                regs.written(SINGLE + a, new byte[]{r[4]});
                return r.clone();
            }
            case 0x03:
            case 0x06: {
                int len = r.length;
                if (len != 256 && len != 276 && len != 1036) return null;
                byte[] reply = r.clone();
                if (fn == 0x06) {
                    byte[] data = new byte[len - 12];
                    System.arraycopy(r, 2, data, 0, data.length);
                    regs.written(BLOCK, data);
                } else {
                    System.arraycopy(regs.bytes(BLOCK, len - 12), 0, reply, 2, len - 12);
                }
                return Crc16.seal(reply);
            }
            case 0xFA: {
                if (r.length != 14 || r[2] != 0x01 || r[5] != 0x10) return null;
                long a = ((long) (r[6] & 0xFF) << 24) | ((r[7] & 0xFF) << 16) | ((r[8] & 0xFF) << 8) | (r[9] & 0xFF);
                int n = ((r[10] & 0xFF) << 8) | (r[11] & 0xFF);
                int ll = 0x0C + n;
                byte[] reply = new byte[12 + n + 2];
                reply[0] = (byte) 0xF3;
                reply[1] = (byte) 0xFA;
                reply[2] = 0x01;
                reply[3] = (byte) (ll >> 8);
                reply[4] = (byte) ll;
                reply[5] = 0x11;
                System.arraycopy(r, 6, reply, 6, 6);
                System.arraycopy(regs.bytes(a, n), 0, reply, 12, n);
                return Crc16.seal(reply);
            }
            default:
                return null;
        }
    }
}
