// Host stand-in (tests only): the escalator (ES/EP) SESMPUG / ESSRFG boards' Modbus dialect and the UM recorder.
package host;

/**
 * The escalator boards behind the device stand-in, station FF,
 * CRC-16/MODBUS low byte first, over the device's 16-bit registers:
 * <ul>
 * <li>read {@code FF 03 AH AL NH NL CRC}: an address below 0x1000 read with the count field
 *     {@code 0x90+n} (the main board's usual reads) or a plain count both read n registers from
 *     the address; a plain count of 5 at an address below 0x1000 (the parameter reads, "mode 1")
 *     answers the attribute block [current, max, min, attribute, default] kept with
 *     {@link #limits}. Reply {@code FF 03 2n data CRC}. An address marked with {@link #fail}
 *     answers {@code FF 83 code CRC}.</li>
 * <li>write {@code FF 06 AH AL VH VL CRC}: stores the value and echoes the frame; a marked address
 *     answers {@code FF 86 code CRC}. Command register 2000 acts as the board does: on the main
 *     board (000A &lt;= 4) 0001 clears the current faults (0200-020F, 0220, 2104), 0002 the
 *     counters (0500-05FF), 0003 the records (0221 = 0), 0008/0009 start/stop the oil pump (bit 0
 *     of 2103); on the safety board (000A &gt; 4) 0001 clears the faults (0200-0205, 0E15) and 0002
 *     the history (0100-0107).</li>
 * <li>UM recorder (station 01, no count): {@code 01 03 AH AL CRC} (6 bytes) → {@code 01 03 AH AL}
 *     + the 96 bytes kept at byte address {@link #UM_BASE}+addr (see {@link RegisterMap#bytes}) + CRC.</li>
 * </ul>
 * Anything else is not this codec's (null).
 */
public class EsCodec implements Codec {
    /** Pseudo register offsets (above the 16-bit space) of the attribute block and the error marks. */
    public static final int MAX = 0x10000, MIN = 0x20000, ATTR = 0x30000, DEF = 0x40000, FAIL = 0x50000;
    /** Byte address where the UM recorder's blocks start (block addr is added). */
    public static final long UM_BASE = 0x7E000000L;
    /** Data bytes in one UM block. */
    public static final int UM_DATA = 96;

    /** Sets a parameter's max/min/attribute/default (its current value is the register itself). */
    public static void limits(RegisterMap regs, int addr, int max, int min, int attr, int def) {
        regs.word(MAX + addr, max).word(MIN + addr, min).word(ATTR + addr, attr).word(DEF + addr, def);
    }

    /** Reads or writes of addr answer the exception code (0 = none). */
    public static void fail(RegisterMap regs, int addr, int code) {
        regs.word(FAIL + addr, code);
    }

    @Override
    public byte[] answer(byte[] q, RegisterMap regs) {
        if (q.length == 6 && q[0] == 0x01 && q[1] == 0x03 && Crc16.ok(q)) return um(q, regs);
        if (q.length != 8 || (q[0] & 0xFF) != 0xFF || !Crc16.ok(q)) return null;
        int fn = q[1] & 0xFF;
        int addr = ModbusEngine.u16(q, 2);
        int fail = regs.word(FAIL + addr);
        if (fn == 0x03) {
            if (fail != 0) return ModbusEngine.exception(0xFF, 0x03, fail);
            int field = ModbusEngine.u16(q, 4);
            int n = field;
            boolean block = false;
            if (addr < 0x1000 && field > 0x90 && field <= 0x90 + 16) n = field - 0x90;
            else if (addr < 0x1000 && field == 5) block = true;
            if (n < 1 || n > 16) return ModbusEngine.exception(0xFF, 0x03, 2);
            int[] w = new int[n];
            if (block) {
                w = new int[]{regs.word(addr), regs.word(MAX + addr), regs.word(MIN + addr), regs.word(ATTR + addr), regs.word(DEF + addr)};
            } else {
                for (int i = 0; i < n; i++) w[i] = regs.word(addr + i);
            }
            byte[] out = new byte[5 + 2 * n];
            out[0] = (byte) 0xFF;
            out[1] = 0x03;
            out[2] = (byte) (2 * n);
            for (int i = 0; i < n; i++) {
                out[3 + 2 * i] = (byte) (w[i] >> 8);
                out[4 + 2 * i] = (byte) w[i];
            }
            return Crc16.seal(out);
        }
        if (fn == 0x06) {
            if (fail != 0) return ModbusEngine.exception(0xFF, 0x06, fail);
            int v = ModbusEngine.u16(q, 4);
            regs.written(addr, v);
            if (addr == 0x2000) command(regs, v);
            return q.clone();
        }
        return null;
    }

    private static void command(RegisterMap regs, int v) {
        boolean srf = regs.word(0x000A) > 4;
        if (srf) {
            if (v == 1) {
                clear(regs, 0x0200, 6);
                regs.word(0x0E15, 0);
            } else if (v == 2) {
                clear(regs, 0x0100, 8);
            }
            return;
        }
        switch (v) {
            case 1:
                clear(regs, 0x0200, 16);
                regs.word(0x0220, 0).word(0x2104, 0);
                break;
            case 2:
                clear(regs, 0x0500, 0x100);
                break;
            case 3:
                regs.word(0x0221, 0);
                break;
            case 8:
                regs.word(0x2103, regs.word(0x2103) | 1);
                break;
            case 9:
                regs.word(0x2103, regs.word(0x2103) & ~1);
                break;
            default:
                break;
        }
    }

    private static void clear(RegisterMap regs, int from, int n) {
        for (int i = 0; i < n; i++) regs.word(from + i, 0);
    }

    private static byte[] um(byte[] q, RegisterMap regs) {
        int addr = ModbusEngine.u16(q, 2);
        byte[] out = new byte[4 + UM_DATA + 2];
        System.arraycopy(q, 0, out, 0, 4);
        System.arraycopy(regs.bytes(UM_BASE + addr, UM_DATA), 0, out, 4, UM_DATA);
        return Crc16.seal(out);
    }
}
