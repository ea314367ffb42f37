// Host stand-in (tests only): the MNK/SYI (Inovance NICE board) quirks on top of the shared Modbus engine.
package host;

import java.util.HashSet;
import java.util.Set;

/**
 * What the MNK main board (and the SYI tools, the same board family) answers beyond plain Modbus,
 * over the device's {@link RegisterMap}; station 01 (MCB) and 02
 * (BCB/brake board). Placed before {@link ModbusEngine}, which answers the plain 03/06/10 frames.
 * <ul>
 * <li>45 (EID read) {@code 01 45 AH AL NH NL CRC} → {@code 01 45 2N data CRC}, the words from
 *     {@link #EID_BASE}+address of the map.</li>
 * <li>06 to 9A10 with 1: stores it and clears the fault counters 9A11..9A73, echoes the request.</li>
 * <li>10 to 9A91 ×5 (login): type word + XXTEA of the challenge at 9A80 ×4 (bytes swapped per word,
 *     key {@link #KEY}); a wrong cipher gets error 3, a right one is stored (9A91 holds the level).</li>
 * <li>Errors the board's way, 8 bytes {@code st fn 80 00 00 code CRC}: a read of 0 or more than
 *     125 words (code 3), and any frame touching an address the test marked with
 *     {@link #refuse} (code 2). 45 errors are {@code 01 C5 code CRC}.</li>
 * </ul>
 * Anything else is left to the engine (null).
 */
public class MnkCodec implements Codec {
    /** fn 45 words live in the map at this offset (outside the 16-bit register space). */
    public static final int EID_BASE = 0x450000;
    /** The handshake key of the board family. */
    public static final String KEY = "0123456789ABCDEF2468ACE0FDB97531";

    private final Set<Integer> refused = new HashSet<>();

    /** Frames touching addr are refused with error 2 (illegal address), as the board does for addresses it lacks. */
    public MnkCodec refuse(int addr) {
        refused.add(addr & 0xFFFF);
        return this;
    }

    @Override
    public byte[] answer(byte[] q, RegisterMap regs) {
        if (q.length < 5 || !Crc16.ok(q)) return null;
        int st = q[0] & 0xFF;
        if (st != 0x01 && st != 0x02) return null;
        int fn = q[1] & 0xFF;
        if (q.length < 8 || (fn != 0x03 && fn != 0x06 && fn != 0x10 && fn != 0x45)) return null;
        int addr = ModbusEngine.u16(q, 2);
        int n = fn == 0x06 ? 1 : ModbusEngine.u16(q, 4);
        for (int i = 0; i < Math.max(1, Math.min(n, 125)); i++) {
            if (refused.contains((addr + i) & 0xFFFF)) return error(st, fn, 2);
        }
        switch (fn) {
            case 0x45: {
                if (q.length != 8) return null;
                if (n < 1 || n > 125) return Crc16.sealed(new byte[]{(byte) st, (byte) 0xC5, 3});
                byte[] out = new byte[3 + 2 * n + 2];
                out[0] = (byte) st;
                out[1] = 0x45;
                out[2] = (byte) (2 * n);
                for (int i = 0; i < n; i++) {
                    int v = regs.word(EID_BASE + addr + i);
                    out[3 + 2 * i] = (byte) (v >> 8);
                    out[4 + 2 * i] = (byte) v;
                }
                return Crc16.seal(out);
            }
            case 0x03:
                if (q.length == 8 && (n < 1 || n > 125)) return error(st, fn, 3);
                return null;
            case 0x06:
                if (q.length == 8 && addr == 0x9A10 && ModbusEngine.u16(q, 4) == 1) {
                    regs.written(addr, 1);
                    for (int a = 0x9A11; a <= 0x9A73; a++) regs.word(a, 0);
                    return q.clone();
                }
                return null;
            case 0x10:
                if (addr == 0x9A91 && n == 5 && q.length == 9 + 10) {
                    byte[] challenge = new byte[8];
                    for (int i = 0; i < 4; i++) {
                        int v = regs.word(0x9A80 + i);
                        challenge[2 * i] = (byte) v;          // bytes swapped per word
                        challenge[2 * i + 1] = (byte) (v >> 8);
                    }
                    byte[] expect = xxtea(challenge, Hex.decode(KEY));
                    for (int i = 0; i < 8; i++) {
                        if (q[9 + i] != expect[i]) return error(st, fn, 3);
                    }
                }
                return null;
            default:
                return null;
        }
    }

    static byte[] error(int st, int fn, int code) {
        return Crc16.sealed(new byte[]{(byte) st, (byte) fn, (byte) 0x80, 0, 0, (byte) code});
    }

    /** XXTEA (corrected block TEA) encryption, 32-bit words little-endian, as the board checks it. */
    static byte[] xxtea(byte[] data, byte[] key) {
        int[] v = ints(data), k = ints(key);
        int n = v.length - 1, rounds = 6 + 52 / v.length, sum = 0, z = v[n], y;
        while (rounds-- > 0) {
            sum += 0x9E3779B9;
            int e = (sum >>> 2) & 3, p;
            for (p = 0; p < n; p++) {
                y = v[p + 1];
                z = v[p] += (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
            }
            y = v[0];
            z = v[n] += (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
        }
        byte[] out = new byte[v.length * 4];
        for (int i = 0; i < out.length; i++) out[i] = (byte) (v[i / 4] >>> (8 * (i % 4)));
        return out;
    }

    private static int[] ints(byte[] b) {
        int[] r = new int[b.length / 4];
        for (int i = 0; i < b.length; i++) r[i / 4] |= (b[i] & 0xFF) << (8 * (i % 4));
        return r;
    }
}
