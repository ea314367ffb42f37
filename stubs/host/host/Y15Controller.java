// Host stand-in (tests only): the Y15/MPU-A controller's command mailboxes on the device stand-in.
package host;

/**
 * The Y15 (MPU-A) controller's behaviour beyond plain memory,
 * put in front of the device's codecs with {@code device.codec(new Y15Controller())}.
 * Every frame is answered by {@link Y15Codec} (the write is stored as it came); after a write this
 * class carries out what the controller does with that command, on the same {@link RegisterMap}:
 * <ul>
 * <li>0x407560 parameter mailbox {@code 80 0w A3 A2 A1 A0 V}: w 0/1/2 stores 1/2/4 bytes of V at A.</li>
 * <li>0x407300 fault clear: {@code 8000} clears the current faults (bitmap 0x403400[32], the
 *     single code at 0x4072F0[3]); {@code 8001} clears the history counts 0x200C00[512].</li>
 * <li>0x407540 clock {@code 8000 yy MM dd ww HH mm ss 00}: the clock 0x407132 takes the 7 bytes.</li>
 * <li>0x4078E0 inverter mailbox: {@code 8002 cc} puts {@code cc vv} at 0x4078D0 (vv = the inverter
 *     parameter cc, kept at 0x4079000000 + 2*cc); {@code 8000 cc vv} sets it.</li>
 * <li>0x407C76 APS SDO read {@code 8000 iiii ss}: 0x407C60 takes iiii ss and the object's record
 *     kept at {@link #APS_SDO} + 8*iiiiss (length, 2 spare bytes, value low byte first).</li>
 * <li>0x407280 DRC {@code 8000 vvvv}: the DRC state 0x407270 takes vvvv.</li>
 * <li>0x4071D0 inspection (write-then-read frames 0x48, carried out before the read-back):
 *     {@code 8000 vvvv} switches inspection on (FFFF) or off (0000): 0x4071B0[2] takes vvvv.</li>
 * <li>0x4072E0 floor-height learning: {@code 8000 FFFF} puts the controller in learning mode, shown
 *     as FFFF in the mode word 0x4072DC[2] (the learning run then follows {@code 8001 FFFF}).</li>
 * <li>0x4072A0 acceptance-test mailbox, status block 0x407290[16]: the 4-byte switches {@code 8000 vvvv}
 *     (overload cancel) and {@code 8001|8002 vvvv} (SDS test off/on) put vvvv at 0x407290 and 0x407292;
 *     a 6-byte test command {@code 80 nn vvvv kkkk} (nn 03..06) sets test nn's state byte at
 *     0x407290 + 2*nn + 2 to 01 (vvvv = FFFF, running) or 00 (stopped).</li>
 * <li>0x407A70 key mailbox {@code 8001 code} (6 or 8 bytes): the controller takes the code when it is
 *     the one held at {@link #CODE} (ASCII hex, the test's input): the code sort 0x407B08 of the
 *     code table counts up by one; another code changes nothing.</li>
 * </ul>
 * ETS mailbox 0x407C10 {@code 8000 aaaa} / {@code 8001 aaaa vvvv}: 0x407C00 takes aaaa and the ETS
 * parameter's value (kept at {@link #ETS_PARAMS} + 2*aaaa). The PWS (0x2001CC10) and YESS
 * (0x2001C3A0 + 0x20*i) mailboxes work the same way, echoing 0x10 below (parameters at {@link #PWS_PARAMS}).
 * The handshake's board code (byte 4) is the byte at {@link #BOARD} (00 = type 15 unless the input
 * sets 02 = type 32, whose addresses Y15RW then maps to 0x2001C…/0x2002…).
 * Starting values come from the test's own input (the RegisterMap); nothing here is a canned reply.
 */
public class Y15Controller implements Codec {
    /** Where the inverter parameters are kept (outside the controller's own address space). */
    public static final long INV_PARAMS = 0x4079000000L;
    /** Where the APS objects' SDO records are kept (outside the controller's own address space). */
    public static final long APS_SDO = 0x4079800000L;
    /** Where the confirmation code the controller takes is kept (ASCII hex; outside its address space). */
    public static final long CODE = 0x4079C00000L;

    /** Where the ETS board's parameters are kept (outside the controller's own address space). */
    public static final long ETS_PARAMS = 0x4082000000L;
    /** Where the board code the handshake reports is kept (00 = type 15 unless the input sets 02 = type 32). */
    public static final long BOARD = 0x4083000000L;
    /** Where the PWS (and, 0x100000 apart, YESS module 1-6) parameters are kept (outside the controller's space). */
    public static final long PWS_PARAMS = 0x4084000000L;

    private final Y15Codec frames = new Y15Codec();

    @Override
    public byte[] answer(byte[] q, RegisterMap regs) {
        if (q.length == 22 && (q[1] & 0xFF) == 0x48 && Crc16.ok(q)) {
            long w = ((long) (q[4] & 0xFF) << 24) | ((q[5] & 0xFF) << 16) | ((q[6] & 0xFF) << 8) | (q[7] & 0xFF);
            if (w == 0x4071D0L && (q[8] & 0xFF) == 0x80 && q[9] == 0x00) regs.bytes(0x4071B0L, new byte[]{q[10], q[11]});
        }
        byte[] r = frames.answer(q, regs);
        if (r != null && r.length == 21 && (r[1] & 0xFF) == 0x65) {
            r[4] = regs.bytes(BOARD, 1)[0];                     // board code: 00 type 15, 02 type 32
            return Crc16.seal(r);
        }
        if (r == null || (q[1] & 0xFF) != 0x46 || (r[1] & 0xFF) != 0x46) return r;
        long addr = ((long) (q[4] & 0xFF) << 24) | ((q[5] & 0xFF) << 16) | ((q[6] & 0xFF) << 8) | (q[7] & 0xFF);
        int len = ((q[8] & 0xFF) << 8) | (q[9] & 0xFF);
        byte[] d = new byte[len];
        System.arraycopy(q, 10, d, 0, len);
        command(addr, d, regs);
        return r;
    }

    private static void command(long addr, byte[] d, RegisterMap regs) {
        if (d.length < 2 || (d[0] & 0xFF) != 0x80) return;
        int cmd = d[1] & 0xFF;
        if (addr == 0x407560L && d.length >= 7 && cmd <= 2) {
            long a = ((long) (d[2] & 0xFF) << 24) | ((d[3] & 0xFF) << 16) | ((d[4] & 0xFF) << 8) | (d[5] & 0xFF);
            int n = cmd == 0 ? 1 : cmd == 1 ? 2 : 4;
            byte[] v = new byte[Math.min(n, d.length - 6)];
            System.arraycopy(d, 6, v, 0, v.length);
            regs.bytes(a, v);
        } else if (addr == 0x407300L) {
            if (cmd == 0x00) {
                regs.bytes(0x403400L, new byte[32]);
                regs.bytes(0x4072F0L, new byte[3]);
            } else if (cmd == 0x01) {
                regs.bytes(0x200C00L, new byte[512]);
            }
        } else if (addr == 0x407540L && cmd == 0x00 && d.length >= 9) {
            byte[] t = new byte[7];
            System.arraycopy(d, 2, t, 0, 7);
            regs.bytes(0x407132L, t);
        } else if (addr == 0x407280L && cmd == 0x00 && d.length >= 4) {
            regs.bytes(0x407270L, new byte[]{d[2], d[3]});
        } else if (addr == 0x4072E0L && cmd == 0x00 && d.length >= 4 && d[2] == (byte) 0xFF && d[3] == (byte) 0xFF) {
            regs.bytes(0x4072DCL, new byte[]{(byte) 0xFF, (byte) 0xFF});
        } else if (addr == 0x4072A0L && d.length == 4 && cmd <= 0x02) {
            regs.bytes(cmd == 0x00 ? 0x407290L : 0x407292L, new byte[]{d[2], d[3]});
        } else if (addr == 0x4072A0L && d.length == 6 && cmd >= 0x03 && cmd <= 0x06) {
            boolean on = d[2] == (byte) 0xFF && d[3] == (byte) 0xFF;
            regs.bytes(0x407290L + 2 * cmd + 2, new byte[]{(byte) (on ? 0x01 : 0x00)});
        } else if (addr == 0x407C76L && cmd == 0x00 && d.length >= 5) {
            // APS SDO read 8000 iiii ss: 0x407C60 = iiii ss, then the object's record (length byte,
            // two spare bytes, value low byte first) kept at APS_SDO + 8*(iiii ss)
            long key = ((d[2] & 0xFFL) << 16) | ((d[3] & 0xFF) << 8) | (d[4] & 0xFF);
            regs.bytes(0x407C60L, new byte[]{d[2], d[3], d[4]});
            regs.bytes(0x407C63L, regs.bytes(APS_SDO + 8 * key, 7));
        } else if (addr == 0x407A70L && cmd == 0x01 && (d.length == 8 || d.length == 10)) {
            String held = new String(regs.bytes(CODE, 16), java.nio.charset.StandardCharsets.ISO_8859_1).replace("\0", "");
            byte[] code = new byte[d.length - 2];
            System.arraycopy(d, 2, code, 0, code.length);
            if (!held.isEmpty() && held.equalsIgnoreCase(Hex.encode(code))) {
                regs.bytes(0x407B08L, new byte[]{(byte) (regs.bytes(0x407B08L, 1)[0] + 1)});
            }
        } else if (addr == 0x4078E0L && d.length >= 4) {
            int code = ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
            long at = INV_PARAMS + 2L * code;
            if (cmd == 0x00 && d.length >= 6) {
                regs.bytes(at, new byte[]{d[4], d[5]});
            }
            if (cmd == 0x00 || cmd == 0x02) {
                byte[] v = regs.bytes(at, 2);
                regs.bytes(0x4078D0L, new byte[]{d[2], d[3], v[0], v[1]});
            }
        } else if (addr == 0x407C10L && d.length >= 4 && cmd <= 0x01) {
            // ETS mailbox: 8000 aaaa reads, 8001 aaaa vvvv sets ETS parameter aaaa (kept at
            // ETS_PARAMS + 2*aaaa); 0x407C00 then echoes aaaa vvvv
            long at = ETS_PARAMS + 2L * (((d[2] & 0xFF) << 8) | (d[3] & 0xFF));
            if (cmd == 0x01 && d.length >= 6) regs.bytes(at, new byte[]{d[4], d[5]});
            byte[] v = regs.bytes(at, 2);
            regs.bytes(0x407C00L, new byte[]{d[2], d[3], v[0], v[1]});
        } else if ((addr == 0x2001CC10L || (addr >= 0x2001C3A0L && addr <= 0x2001C440L && (addr & 0x1F) == 0))
                && d.length >= 4 && cmd <= 0x01) {
            // PWS (0x2001CC10) and YESS module i (0x2001C3A0 + 0x20*i) mailboxes, as the ETS one:
            // parameter aaaa kept at PWS_PARAMS + 0x100000*(PWS 0, YESS i+1) + 2*aaaa, echoed 0x10 below
            long board = addr == 0x2001CC10L ? 0 : (addr - 0x2001C3A0L) / 0x20 + 1;
            long at = PWS_PARAMS + 0x100000L * board + 2L * (((d[2] & 0xFF) << 8) | (d[3] & 0xFF));
            if (cmd == 0x01 && d.length >= 6) regs.bytes(at, new byte[]{d[4], d[5]});
            byte[] v = regs.bytes(at, 2);
            regs.bytes(addr - 0x10, new byte[]{d[2], d[3], v[0], v[1]});
        }
    }
}
