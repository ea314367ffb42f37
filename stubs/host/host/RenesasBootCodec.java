// Host stand-in (tests only): a Renesas H8S/2633 or SH7132 chip's boot mode behind the serial line, for the firmware part (zaltafen/yt/fdt).
package host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The boot mode of the H8 and SH7132 chips as {@code fdt/handshake/HandShake_H8}, {@code HandShake_SH}
 * and the burn screens speak to it:
 * <ul>
 * <li>bit-rate matching: {@code 00} bytes → {@code 00}; then {@code 55} → {@code AA} on the H8 (old boot
 *     mode: a 2-byte length follows, each byte echoed, then the control program, each byte echoed
 *     and {@code AA} after the last) or {@code E6} on the SH7132;</li>
 * <li>inquiries and selections, SUM making a frame add up to 00 (a bad SUM → {@code cmd|80 11}):
 *     {@code 27} → {@code 37 02 0080 SUM}; {@code 29} → {@code 39 01 00 SUM}; {@code 10 04 code4 SUM},
 *     {@code 11 01 mode SUM}, {@code 3F 07 …7 SUM}, {@code 06}, {@code 48}, {@code 58 01 nn SUM} →
 *     {@code 06}; {@code 4F} → {@code 5F 02 status 00 SUM} (status 03 on the H8, 3F on the SH);</li>
 * <li>{@code 40} → {@code 06}: the SH erases the user MAT; the H8 takes the next write as its erase
 *     program ({@code 06}) and erases; {@code 43} → {@code 06}: on the H8 the next write is the write
 *     program ({@code 06});</li>
 * <li>{@code 50 a4 data128 SUM} → {@code 06}, the data programmed at a (only over erased flash,
 *     else {@code D0 53}); {@code 50 FFFFFFFF B4} → {@code 06} (end of programming).</li>
 * </ul>
 * Memory is the device's {@link RegisterMap} bytes at the chip's addresses. Frames may arrive in
 * pieces (the program writes at most 128 bytes at a time): bytes are gathered until a frame is
 * complete; an incomplete one is answered with nothing.
 */
public class RenesasBootCodec implements Codec {
    private enum State {SYNC, LENGTH, KERNEL, COMMAND, ERASE_PROGRAM, WRITE_PROGRAM}

    private final boolean h8;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final ByteArrayOutputStream kernel = new ByteArrayOutputStream();
    private final List<byte[]> programs = new ArrayList<>();
    private final List<Long> programmed = new ArrayList<>();
    private State state = State.SYNC;
    private int kernelLength = -1;
    private boolean erased;
    private boolean ended;
    private String device;
    private int bitRate;

    private RenesasBootCodec(boolean h8) {
        this.h8 = h8;
    }

    /** An H8S/2633 in the old boot mode (control program loaded first). */
    public static RenesasBootCodec h8() {
        return new RenesasBootCodec(true);
    }

    /** An SH7132 in boot mode. */
    public static RenesasBootCodec sh7132() {
        return new RenesasBootCodec(false);
    }

    @Override
    public synchronized byte[] answer(byte[] request, RegisterMap regs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (state == State.LENGTH || state == State.KERNEL) {       // the boot program echoes every byte
            for (byte x : request) {
                out.write(x);
                if (state == State.LENGTH) {
                    kernel.write(x);
                    if (kernel.size() == 2) {
                        byte[] l = kernel.toByteArray();
                        kernelLength = ((l[0] & 0xFF) << 8) | (l[1] & 0xFF);
                        kernel.reset();
                        state = State.KERNEL;
                    }
                } else {
                    kernel.write(x);
                    if (kernel.size() == kernelLength) {
                        out.write(0xAA);
                        state = State.COMMAND;
                    }
                }
            }
            return out.toByteArray();
        }
        if (state == State.ERASE_PROGRAM || state == State.WRITE_PROGRAM) {
            programs.add(request.clone());
            if (state == State.ERASE_PROGRAM) erased = true;
            state = State.COMMAND;
            return new byte[]{0x06};
        }
        buf.write(request, 0, request.length);
        while (true) {
            byte[] b = buf.toByteArray();
            int used = step(b, regs, out);
            if (used <= 0) break;
            buf.reset();
            buf.write(b, used, b.length - used);
        }
        return out.toByteArray();
    }

    /** The control program the H8 took in the old boot mode. */
    public synchronized byte[] kernel() {
        return kernel.toByteArray();
    }

    /** The erase and write programs the H8 took, in order. */
    public synchronized List<byte[]> programs() {
        return new ArrayList<>(programs);
    }

    /** The start addresses of the 128-byte units programmed, in order. */
    public synchronized List<Long> programmed() {
        return new ArrayList<>(programmed);
    }

    /** The 4-character device code of the device selection (null before it). */
    public synchronized String device() {
        return device;
    }

    /** The bit rate /100 of the new-bit-rate selection (0 before it). */
    public synchronized int bitRate() {
        return bitRate;
    }

    /** True after the end-of-programming frame. */
    public synchronized boolean ended() {
        return ended;
    }

    private int step(byte[] b, RegisterMap regs, ByteArrayOutputStream out) {
        if (b.length == 0) return 0;
        int c = b[0] & 0xFF;
        if (state == State.SYNC) {
            if (c == 0x00) {
                int n = 0;
                while (n < b.length && b[n] == 0) n++;
                out.write(0x00);
                return n;
            }
            if (c == 0x55) {
                out.write(h8 ? 0xAA : 0xE6);
                state = h8 ? State.LENGTH : State.COMMAND;
                return 1;
            }
            return 1;                                   // noise before the match: ignored
        }
        switch (c) {
            case 0x27:
                writeAll(out, 0x37, 0x02, 0x00, 0x80, 0x47);
                return 1;
            case 0x29:
                writeAll(out, 0x39, 0x01, 0x00, 0xC6);
                return 1;
            case 0x06:
            case 0x48:
                out.write(0x06);
                return 1;
            case 0x40:
                out.write(0x06);
                if (h8) state = State.ERASE_PROGRAM;
                else erased = true;
                return 1;
            case 0x43:
                out.write(0x06);
                if (h8) state = State.WRITE_PROGRAM;
                return 1;
            case 0x4F: {
                int status = h8 ? 0x03 : 0x3F;
                writeAll(out, 0x5F, 0x02, status, 0x00, (0x100 - ((0x5F + 0x02 + status) & 0xFF)) & 0xFF);
                return 1;
            }
            case 0x10:
            case 0x11:
            case 0x3F:
            case 0x58: {                                // selection: cmd size data SUM
                if (b.length < 2) return 0;
                int len = (b[1] & 0xFF) + 3;
                if (b.length < len) return 0;
                if (sum(b, len) != 0) {
                    writeAll(out, c | 0x80, 0x11);
                    return len;
                }
                if (c == 0x10) device = new String(b, 2, 4, StandardCharsets.US_ASCII);
                if (c == 0x3F) bitRate = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
                out.write(0x06);
                return len;
            }
            case 0x50: {                                // programming: 50 a4 data128 SUM, or 50 FFFFFFFF B4
                if (b.length < 5) return 0;
                long a = ((b[1] & 0xFFL) << 24) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 8) | (b[4] & 0xFF);
                int len = a == 0xFFFFFFFFL ? 6 : 134;
                if (b.length < len) return 0;
                if (sum(b, len) != 0) {
                    writeAll(out, 0xD0, 0x11);
                } else if (!erased) {
                    writeAll(out, 0xD0, 0x53);
                } else if (a == 0xFFFFFFFFL) {
                    ended = true;
                    out.write(0x06);
                } else {
                    byte[] data = new byte[128];
                    System.arraycopy(b, 5, data, 0, 128);
                    regs.written(a, data);
                    programmed.add(a);
                    out.write(0x06);
                }
                return len;
            }
            default:
                writeAll(out, c | 0x80, 0x30);              // unknown command
                return 1;
        }
    }

    private static int sum(byte[] b, int len) {
        int s = 0;
        for (int i = 0; i < len; i++) s += b[i] & 0xFF;
        return s & 0xFF;
    }

    private static void writeAll(ByteArrayOutputStream out, int... v) {
        for (int x : v) out.write(x);
    }
}
