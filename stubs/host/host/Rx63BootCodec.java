// Host stand-in (tests only): a Renesas RX63-class chip's boot mode behind the serial line, for the firmware part (zaltafen/yt/fdt).
package host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The RX63 boot mode as {@code fdt/model/Rx63Model} speaks to it, in the
 * inquiry/selection format (SUM making a frame add up to 00; a bad SUM → {@code cmd|80 11}):
 * <ul>
 * <li>{@code 00} bytes → {@code 00}; {@code 55} → {@code E6};</li>
 * <li>{@code 20} → {@code 30 LL 02} and two devices, each {@code NN code4 name} (the second code at
 *     byte 36); {@code 10 04 code4 SUM} → {@code 06} for a listed code; {@code 21} → {@code 31 01 00 SUM};
 *     {@code 11 01 00 SUM} → {@code 06}; {@code 25} / {@code 2B} → {@code 35|3B LL 01 start4 end4 SUM}
 *     (user MAT {@link #USER_START}-FFFFFFFF, data MAT {@link #DATA_START}, 32 KB);
 *     {@code 26} → {@code 36 LLLL NN {start4 end4}… SUM} (block 0 = FFFFF000-FFFFFFFF, block 1 =
 *     FFF00000-FFFFEFFF, block 2 = the rest of the user MAT, block 3 = the data MAT);</li>
 * <li>{@code 3F 07 …} → {@code 06} (the line then runs at the rate chosen), {@code 06} → {@code 06},
 *     {@code 40} → {@code 26} (no ID code protection);</li>
 * <li>{@code 48} → {@code 06}; {@code 58 01 nn SUM} → {@code 06}, block nn erased (FF ends erasure);
 *     {@code 43} / {@code 42} → {@code 06} (user / data MAT programming);
 *     {@code 50 a4 data256 SUM} → {@code 06}, programmed over an erased block only (else {@code D0 53});
 *     {@code 50 FFFFFFFF B4} → {@code 06};</li>
 * <li>{@code 4B} → {@code 5B 04 sum4 SUM}: the byte sum of the 2 MB user MAT, erased and
 *     never-programmed cells counting FF.</li>
 * </ul>
 * Memory is the device's {@link RegisterMap} bytes. Frames may arrive in pieces.
 */
public class Rx63BootCodec implements Codec {
    public static final long USER_START = 0xFFE00000L;
    public static final long DATA_START = 0x00100000L;
    /** Block table: start, end. */
    private static final long[][] BLOCKS = {{0xFFFFF000L, 0xFFFFFFFFL}, {0xFFF00000L, 0xFFFFEFFFL},
            {USER_START, 0xFFEFFFFFL}, {DATA_START, DATA_START + 0x7FFF}};
    private static final String[] DEVICES = {"RX63", "RX6B"};

    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final boolean[] erased = new boolean[BLOCKS.length];
    private final List<Long> programmed = new ArrayList<>();
    private final List<Integer> erasedOrder = new ArrayList<>();
    private boolean synced;
    private String device;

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
        return out.toByteArray();
    }

    /** The device code selected (null before it). */
    public synchronized String device() {
        return device;
    }

    /** The blocks erased, in order. */
    public synchronized List<Integer> erasedBlocks() {
        return new ArrayList<>(erasedOrder);
    }

    /** The start addresses of the 256-byte units programmed, in order. */
    public synchronized List<Long> programmed() {
        return new ArrayList<>(programmed);
    }

    private int step(byte[] b, RegisterMap regs, ByteArrayOutputStream out) {
        if (b.length == 0) return 0;
        int c = b[0] & 0xFF;
        if (!synced) {
            if (c == 0x00) {
                int n = 0;
                while (n < b.length && b[n] == 0) n++;
                out.write(0x00);
                return n;
            }
            if (c == 0x55) {
                synced = true;
                out.write(0xE6);
            }
            return 1;
        }
        switch (c) {
            case 0x20: {
                ByteArrayOutputStream d = new ByteArrayOutputStream();
                d.write(DEVICES.length);
                for (String dev : DEVICES) {
                    byte[] name = String.format("%-27s", "R5F563 " + dev).getBytes(StandardCharsets.US_ASCII);
                    d.write(4 + name.length);
                    d.write(dev.getBytes(StandardCharsets.US_ASCII), 0, 4);
                    d.write(name, 0, name.length);
                }
                reply(out, 0x30, 1, d.toByteArray());
                return 1;
            }
            case 0x21:
                reply(out, 0x31, 1, new byte[]{0x01, 0x00});
                return 1;
            case 0x25:
                reply(out, 0x35, 1, area(USER_START, 0xFFFFFFFFL));
                return 1;
            case 0x2B:
                reply(out, 0x3B, 1, area(DATA_START, DATA_START + 0x7FFF));
                return 1;
            case 0x26: {
                byte[] table = new byte[1 + BLOCKS.length * 8];
                table[0] = (byte) BLOCKS.length;
                for (int i = 0; i < BLOCKS.length; i++) {
                    System.arraycopy(be(BLOCKS[i][0]), 0, table, 1 + i * 8, 4);
                    System.arraycopy(be(BLOCKS[i][1]), 0, table, 5 + i * 8, 4);
                }
                reply(out, 0x36, 2, table);
                return 1;
            }
            case 0x06:
            case 0x48:
            case 0x43:
            case 0x42:
                out.write(0x06);
                return 1;
            case 0x40:
                out.write(0x26);
                return 1;
            case 0x4B: {
                long sum = 0;
                for (long a = USER_START; a <= 0xFFFFFFFFL; a += 256) {
                    byte[] row = regs.bytes(a, 256);
                    boolean written = programmed.contains(a);
                    for (byte x : row) sum += written ? (x & 0xFF) : 0xFF;
                }
                reply(out, 0x5B, 1, be(sum));
                return 1;
            }
            case 0x10:
            case 0x11:
            case 0x3F:
            case 0x58: {
                if (b.length < 2) return 0;
                int len = (b[1] & 0xFF) + 3;
                if (b.length < len) return 0;
                if (sum(b, len) != 0) {
                    out.write(c | 0x80);
                    out.write(0x11);
                    return len;
                }
                if (c == 0x10) {
                    String code = new String(b, 2, 4, StandardCharsets.US_ASCII);
                    if (!java.util.Arrays.asList(DEVICES).contains(code)) {
                        out.write(0x90);
                        out.write(0x21);
                        return len;
                    }
                    device = code;
                }
                if (c == 0x58 && (b[2] & 0xFF) != 0xFF) {
                    int n = b[2] & 0xFF;
                    if (n >= BLOCKS.length) {
                        out.write(0xD8);
                        out.write(0x29);
                        return len;
                    }
                    erased[n] = true;
                    erasedOrder.add(n);
                    for (long a = BLOCKS[n][0]; a <= BLOCKS[n][1]; a += 256) programmed.remove(a);
                }
                out.write(0x06);
                return len;
            }
            case 0x50: {
                if (b.length < 5) return 0;
                long a = ((b[1] & 0xFFL) << 24) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 8) | (b[4] & 0xFF);
                int len = a == 0xFFFFFFFFL ? 6 : 5 + 256 + 1;
                if (b.length < len) return 0;
                if (sum(b, len) != 0) {
                    out.write(0xD0);
                    out.write(0x11);
                } else if (a != 0xFFFFFFFFL && !erasedAt(a)) {
                    out.write(0xD0);
                    out.write(0x53);
                } else {
                    if (a != 0xFFFFFFFFL) {
                        byte[] data = new byte[256];
                        System.arraycopy(b, 5, data, 0, 256);
                        regs.written(a, data);
                        programmed.add(a);
                    }
                    out.write(0x06);
                }
                return len;
            }
            default:
                out.write(c | 0x80);
                out.write(0x30);
                return 1;
        }
    }

    private boolean erasedAt(long a) {
        for (int i = 0; i < BLOCKS.length; i++) {
            if (a >= BLOCKS[i][0] && a <= BLOCKS[i][1]) return erased[i];
        }
        return false;
    }

    private static byte[] area(long start, long end) {
        byte[] d = new byte[9];
        d[0] = 1;
        System.arraycopy(be(start), 0, d, 1, 4);
        System.arraycopy(be(end), 0, d, 5, 4);
        return d;
    }

    /** head, the data's length in lenBytes bytes, the data, SUM. */
    private static void reply(ByteArrayOutputStream out, int head, int lenBytes, byte[] data) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(head);
        if (lenBytes == 2) f.write(data.length >> 8);
        f.write(data.length & 0xFF);
        f.write(data, 0, data.length);
        byte[] fb = f.toByteArray();
        f.write((0x100 - sum(fb, fb.length)) & 0xFF);
        byte[] all = f.toByteArray();
        out.write(all, 0, all.length);
    }

    private static byte[] be(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static int sum(byte[] b, int len) {
        int s = 0;
        for (int i = 0; i < len; i++) s += b[i] & 0xFF;
        return s & 0xFF;
    }
}
