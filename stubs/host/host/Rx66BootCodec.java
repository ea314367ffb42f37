// Host stand-in (tests only): a Renesas RX66-class chip's boot mode behind the serial line, for the firmware part (zaltafen/yt/fdt).
package host;

import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.TreeSet;

/**
 * The RX66 boot mode as {@code fdt/model/Rx66Model} speaks to it:
 * <ul>
 * <li>before the first frame: a run of {@code 00} bytes (one write) → {@code 00} (sync);
 *     {@code 55} → {@code C1} (the answer of this chip family);</li>
 * <li>command frames {@code 01 LH LL cmd data… SUM 03} and data frames {@code 81 LH LL cmd data… SUM 03}
 *     (L counts cmd + data; SUM makes the bytes from LH to SUM add up to 0 mod 256);
 *     a frame with a bad SUM or ETX → {@code 81 00 02 cmd|80 C1 SUM 03};</li>
 * <li>a command frame → {@code 81 00 01 cmd SUM 03} (accepted);</li>
 * <li>a data request {@code 81 00 01 cmd SUM 03} → {@code 81 LH LL cmd data… SUM 03} with the
 *     command's data: 25 bytes for 38 (device type), 8 for 32 (frequency), 58 for 3A
 *     (signature), 13 for 4F (boot status), 4 for 4D (the sum of the area chosen by the last
 *     {@code 4D area} command: 00 = user area 1 MB at FFF00000, 20 = data area 32 KB at
 *     00100000), none for the others; all but 4D are the test's bytes at {@link #INFO}+cmd·0x100;</li>
 * <li>{@code 01 00 09 13 start4 end4} then {@code 81 LH LL 13 data} (end-start+1 bytes) → the data
 *     is programmed at start; a data frame with no range before it, or of another length, gets
 *     the error answer.</li>
 * </ul>
 * Memory is the device's {@link RegisterMap} bytes at the chip's addresses; cells never
 * programmed in this session read FF in a sum, as erased flash does. Frames may arrive in pieces:
 * bytes are gathered until a frame is complete.
 */
public class Rx66BootCodec implements Codec {
    /** Base of the inquiry replies' data (38, 32, 3A, 4F …): INFO + cmd·0x100. */
    public static final long INFO = 0x7C000000L;
    public static final long USER_AREA = 0xFFF00000L;
    public static final int USER_SIZE = 0x100000;
    public static final long DATA_AREA = 0x00100000L;
    public static final int DATA_SIZE = 0x8000;
    private static final int BLOCK = 512;

    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final Set<Long> programmed = new TreeSet<>();
    private boolean framed;
    private long writeStart = -1;
    private long writeEnd = -1;
    private int sumArea;

    @Override
    public synchronized byte[] answer(byte[] request, RegisterMap regs) {
        buf.write(request, 0, request.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            byte[] b = buf.toByteArray();
            int used = step(b, regs, out);
            if (used <= 0) break;
            buf.reset();
            buf.write(b, used, b.length - used);
        }
        return out.toByteArray();   // empty while a frame is incomplete
    }

    /** The start addresses of the 512-byte blocks programmed so far. */
    public synchronized Set<Long> programmed() {
        return new TreeSet<>(programmed);
    }

    private int step(byte[] b, RegisterMap regs, ByteArrayOutputStream out) {
        if (b.length == 0) return 0;
        int b0 = b[0] & 0xFF;
        if (!framed) {
            if (b0 == 0x00) {
                int n = 0;
                while (n < b.length && b[n] == 0) n++;
                out.write(0x00);
                return n;
            }
            if (b0 == 0x55) {
                out.write(0xC1);
                framed = true;
                return 1;
            }
            return b.length;    // noise before the sync: dropped
        }
        if (b0 != 0x01 && b0 != 0x81) return b.length;
        if (b.length < 3) return 0;
        int len = ((b[1] & 0xFF) << 8) | (b[2] & 0xFF);
        int total = len + 5;
        if (b.length < total) return 0;
        int cmd = b[3] & 0xFF;
        int sum = 0;
        for (int i = 1; i < total - 1; i++) sum += b[i] & 0xFF;
        if ((sum & 0xFF) != 0 || b[total - 1] != 0x03 || len < 1) {
            error(out, cmd);
            return total;
        }
        byte[] data = new byte[len - 1];
        System.arraycopy(b, 4, data, 0, data.length);
        if (b0 == 0x01) command(cmd, data, out);
        else if (len == 1) dataReply(cmd, regs, out);
        else if (cmd == 0x13 && writeStart >= 0 && data.length == writeEnd - writeStart + 1) {
            regs.written(writeStart, data);
            for (long a = writeStart - (writeStart % BLOCK); a <= writeEnd; a += BLOCK) programmed.add(a);
            writeStart = -1;
            frame(out, cmd, new byte[0]);
        } else {
            error(out, cmd);
        }
        return total;
    }

    private void command(int cmd, byte[] data, ByteArrayOutputStream out) {
        if (cmd == 0x13) {
            if (data.length != 8) {
                error(out, cmd);
                return;
            }
            writeStart = be32(data, 0);
            writeEnd = be32(data, 4);
        } else if (cmd == 0x4D && data.length >= 1) {
            sumArea = data[0] & 0xFF;
        }
        frame(out, cmd, new byte[0]);
    }

    private void dataReply(int cmd, RegisterMap regs, ByteArrayOutputStream out) {
        switch (cmd) {
            case 0x38:
                frame(out, cmd, regs.bytes(INFO + (cmd << 8), 25));
                break;
            case 0x32:
                frame(out, cmd, regs.bytes(INFO + (cmd << 8), 8));
                break;
            case 0x3A:
                frame(out, cmd, regs.bytes(INFO + (cmd << 8), 58));
                break;
            case 0x4F:
                frame(out, cmd, regs.bytes(INFO + (cmd << 8), 13));
                break;
            case 0x4D: {
                long s = sumArea == 0x20 ? sum(regs, DATA_AREA, DATA_SIZE) : sum(regs, USER_AREA, USER_SIZE);
                frame(out, cmd, new byte[]{(byte) (s >> 24), (byte) (s >> 16), (byte) (s >> 8), (byte) s});
                break;
            }
            default:
                frame(out, cmd, new byte[0]);
                break;
        }
    }

    /** Byte sum of an area: programmed blocks from memory, the rest FF (erased). */
    private long sum(RegisterMap regs, long base, int size) {
        long s = 0xFFL * size;
        for (long a : programmed) {
            if (a < base || a >= base + size) continue;
            s -= 0xFFL * BLOCK;
            for (byte x : regs.bytes(a, BLOCK)) s += x & 0xFF;
        }
        return s & 0xFFFFFFFFL;
    }

    private static void frame(ByteArrayOutputStream out, int cmd, byte[] data) {
        int len = data.length + 1;
        byte[] f = new byte[len + 5];
        f[0] = (byte) 0x81;
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        f[3] = (byte) cmd;
        System.arraycopy(data, 0, f, 4, data.length);
        int sum = 0;
        for (int i = 1; i < len + 3; i++) sum += f[i] & 0xFF;
        f[len + 3] = (byte) (-sum);
        f[len + 4] = 0x03;
        out.write(f, 0, f.length);
    }

    private static void error(ByteArrayOutputStream out, int cmd) {
        byte[] f = {(byte) 0x81, 0x00, 0x02, (byte) (cmd | 0x80), (byte) 0xC1, 0, 0x03};
        f[5] = (byte) (-(0x02 + (cmd | 0x80) + 0xC1));
        out.write(f, 0, f.length);
    }

    private static long be32(byte[] d, int off) {
        return ((long) (d[off] & 0xFF) << 24) | ((d[off + 1] & 0xFF) << 16) | ((d[off + 2] & 0xFF) << 8) | (d[off + 3] & 0xFF);
    }
}
