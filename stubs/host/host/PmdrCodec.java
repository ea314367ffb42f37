// Host stand-in (tests only): the PMDR/XDR car-door drive's exceptions to plain Modbus-FF.
package host;

/**
 * The door drive's frames, placed before {@link ModbusEngine} with
 * {@code device.codec(new PmdrCodec())}. Station FF only, CRC-16/MODBUS low byte first. Plain
 * reads and writes are the engine's (FF 03 one-byte count, FF 06 echo, FF 10 whole-request echo);
 * this codec adds what the drive does on top of them:
 * <ul>
 * <li>command register 2000 ({@code FF 06 20 00 v}): stores and echoes, then acts on the status
 *     registers: 000B starts an import (210A=0002); 000C ends it (210A=0004 after 000B, 0003 on a
 *     B2 board, i.e. 2211..2212 not naming "DR"); 0008 resets (2100 mode nibble 1, 2120 bit9
 *     cleared); 0006 clears 2120/2121; 0007 empties the history (2300 count 0); 000D clears the
 *     MPU fault flag (2103 bit3); 0000-0004, 000A, 000E, 000F, 0010 set the mode (2100 low nibble)
 *     and state (2101 low nibble): stop 7/11, pole 1/1, travel 3/5, step open 7/9, step close
 *     7/10, auto 8/11, hold open -/9, hold close -/10, release -/11.</li>
 * <li>history: 2300 reads the header the input put there (bit15 mode, bits 14-8 count); a write
 *     to 2300 selects record i, and reads from 2301 then return that record's words, which the
 *     input puts at {@link #record}(i, k).</li>
 * <li>MPU memory: {@code FF 10 25 00 00 02 04 A3..A0} puts addr32 in 2500/2501, echoes the whole
 *     request, and makes 2502/2503 = addr32 and 2504/2505 = the 4 bytes at addr32 of the byte
 *     memory (big-endian).</li>
 * </ul>
 * Everything else returns null, so the engine answers from the map.
 */
public class PmdrCodec implements Codec {
    /** Where the input puts word k (0-based) of history record i. */
    public static int record(int i, int k) {
        return 0x100000 + (i << 8) + k;
    }

    /** The record selected by the last write to 2300 (kept apart from the header word). */
    static final int SELECTED = 0x1F2300;

    @Override
    public byte[] answer(byte[] req, RegisterMap regs) {
        if (req.length < 8 || (req[0] & 0xFF) != 0xFF || !Crc16.ok(req)) return null;
        int fn = req[1] & 0xFF;
        int addr = ModbusEngine.u16(req, 2);
        if (fn == 0x06 && req.length == 8) {
            int v = ModbusEngine.u16(req, 4);
            if (addr == 0x2300) {
                regs.written(SELECTED, v);
                return req.clone();
            }
            if (addr == 0x2000) {
                regs.written(addr, v);
                command(v, regs);
                return req.clone();
            }
            return null;
        }
        if (fn == 0x03 && req.length == 8 && addr >= 0x2301 && addr < 0x2380) {
            int n = ModbusEngine.u16(req, 4);
            if (n < 1 || n > 125) return ModbusEngine.exception(0xFF, fn, 3);
            int sel = regs.word(SELECTED);
            byte[] out = new byte[3 + 2 * n + 2];
            out[0] = (byte) 0xFF;
            out[1] = 0x03;
            out[2] = (byte) (2 * n);
            for (int i = 0; i < n; i++) {
                int w = regs.word(record(sel, addr - 0x2301 + i));
                out[3 + 2 * i] = (byte) (w >> 8);
                out[4 + 2 * i] = (byte) w;
            }
            return Crc16.seal(out);
        }
        if (fn == 0x10 && addr == 0x2500 && req.length == 13 && ModbusEngine.u16(req, 4) == 2 && (req[6] & 0xFF) == 4) {
            int hi = ModbusEngine.u16(req, 7), lo = ModbusEngine.u16(req, 9);
            regs.written(0x2500, hi);
            regs.written(0x2501, lo);
            long a32 = ((long) hi << 16) | lo;
            byte[] v = regs.bytes(a32, 4);
            regs.word(0x2502, hi).word(0x2503, lo)
                    .word(0x2504, ((v[0] & 0xFF) << 8) | (v[1] & 0xFF))
                    .word(0x2505, ((v[2] & 0xFF) << 8) | (v[3] & 0xFF));
            return req.clone();
        }
        return null;
    }

    private static void command(int v, RegisterMap regs) {
        switch (v) {
            case 0x000B:
                regs.word(0x210A, 0x0002);
                break;
            case 0x000C:
                regs.word(0x210A, isXdr(regs) && regs.word(0x210A) == 0x0002 ? 0x0004 : 0x0003);
                break;
            case 0x0008:
                mode(regs, 1);
                regs.word(0x2120, regs.word(0x2120) & ~(1 << 9));
                break;
            case 0x0006:
                regs.word(0x2120, 0).word(0x2121, 0);
                regs.word(0x2101, regs.word(0x2101) & ~(1 << 7));
                if ((regs.word(0x2101) & 0xF) == 12) state(regs, 11);
                break;
            case 0x0007:
                regs.word(0x2300, 0);
                break;
            case 0x000D:
                regs.word(0x2103, regs.word(0x2103) & ~(1 << 3));
                break;
            case 0x0000:
                mode(regs, 7);
                state(regs, 11);
                break;
            case 0x0001:
                mode(regs, 1);
                state(regs, 1);
                break;
            case 0x0002:
                mode(regs, 3);
                state(regs, 5);
                break;
            case 0x0003:
                mode(regs, 7);
                state(regs, 9);
                break;
            case 0x0004:
                mode(regs, 7);
                state(regs, 10);
                break;
            case 0x000A:
                mode(regs, 8);
                state(regs, 11);
                break;
            case 0x000E:
                state(regs, 9);
                break;
            case 0x000F:
                state(regs, 10);
                break;
            case 0x0010:
                state(regs, 11);
                break;
            default:
                break;
        }
    }

    private static boolean isXdr(RegisterMap regs) {
        int a = regs.word(0x2211), b = regs.word(0x2212);
        String s = "" + (char) (a >> 8) + (char) (a & 0xFF) + (char) (b >> 8) + (char) (b & 0xFF);
        return s.contains("DR");
    }

    private static void mode(RegisterMap regs, int m) {
        regs.word(0x2100, (regs.word(0x2100) & ~0xF) | m);
    }

    private static void state(RegisterMap regs, int s) {
        regs.word(0x2101, (regs.word(0x2101) & ~0xF) | s);
    }
}
