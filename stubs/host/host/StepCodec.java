// Host stand-in (tests only): the STEP lift main board's two frame dialects (monitor and TT operator panel).
package host;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A STEP main board as the STEP tool (com.garrilin.step) talks to it, answered from the
 * {@link RegisterMap}:
 * <ul>
 * <li>Monitor frames {@code 02 'F''F' <ASCII cmd> F6 <XOR2> 03}; XOR2 = XOR of the chars from the
 *     first 'F' to F6 as 2 upper-case hex. Replies {@code 02 'F''F' c3 c4 <payload> <XOR2> 03},
 *     c3 c4 = the command's first two chars. A frame with a bad XOR2 gets no answer. Numbers are
 *     hex ASCII with the byte pairs reversed ("0C00" = 12). Writes answer 'F' at byte 5, or '0'
 *     when nobody has logged in ({@code C1} + "3412") on this link.</li>
 * <li>TT operator frames {@code 02 06 <load> F6 <CRC4> 03} (CRC-16 0x1021 MSB-first from 0, XOR
 *     0x8404, over load + F6). {@code I}/{@code IE} and every key press ({@code K} + mask + level)
 *     answer the LCD screen {@code 02 1B 'S' light Y X2 <64 GBK bytes> CRC4 03}; the key release
 *     {@code K0000}, the heartbeat {@code J} and the acks stay unanswered.</li>
 * </ul>
 * Memory layout (all set by the test; unset cells read 0 / blank):
 * <pre>
 * words 0..356            F parameters by A5 address (F0-F349, M0-M6)
 * words LEVEL_UP+n/LEVEL_DOWN+n   level fine adjust of board floor n (+20 offset, as sent)
 * words PORT_X / PORT_Y   count, then the value of input/output n at +1+n
 * words RUNS, RUN_TIME (32-bit, hi then lo), SPEED, FLOOR
 * bytes LIFT_NO(8) CLOCK(12 yyMMddHHmmss) VALID_ON(1 '0'/'1') VALID(12 yyMMdd yyMMdd) VERSION(16)
 * bytes FX (the fan/light switch digits last written)
 * bytes DISPLAY+4n(3)  SERVICE+8n(8 HHmmHHmm)  FAULT+32i (25: code2 floor2 time12 load3 speed4 sub2)
 * bytes LCD+64p: page p of the operator panel (4 rows of 16 GBK bytes); word PAGE = page shown.
 * </pre>
 * Panel keys: Down/Up show the next/previous page that is not blank, Esc page 0, Enter and the
 * others redraw the page; every key mask is logged as a write of word KEY.
 * <p>Editing and downloads (words set by the test):
 * <pre>
 * words CURSOR+p   0 = page p has no cursor; else 1 + 16*row + col: the page is shown with its
 *                  cursor on (light 1), Left/Right move it along the row, Up/Down step the
 *                  character under it through printable ASCII (0x20..0x7E, wrapping) in LCD+64p
 * words ENTER+p    page shown after Enter on page p, plus 1 (0: Enter redraws the page)
 * word  DOWNLOAD   page p plus 1 whose Enter downloads F0..F319 to the operator: frames
 *                  02 1B 'W' no4 cnt2 (8 values of 4, byte pairs swapped) CRC4 03, each next one
 *                  sent on the ack W + no4 cnt2 of the last; the page is redrawn after the last
 * </pre>
 */
public class StepCodec implements Codec {
    public static final int LEVEL_UP = 0x1000, LEVEL_DOWN = 0x1100, PORT_X = 0x1200, PORT_Y = 0x1300;
    public static final int RUNS = 0x1400, RUN_TIME = 0x1402, SPEED = 0x1404, FLOOR = 0x1405;
    public static final int PAGE = 0x1500, KEY = 0x1501;
    public static final long LIFT_NO = 0x10000, CLOCK = 0x10010, VALID_ON = 0x10020, VALID = 0x10021,
            VERSION = 0x10030, FX = 0x10040, DISPLAY = 0x11000, SERVICE = 0x12000, FAULT = 0x13000, LCD = 0x20000;
    public static final int PAGES = 16;
    public static final int CURSOR = 0x1600, ENTER = 0x1700, DOWNLOAD = 0x1502;
    /** The F parameters a download carries (F0..LAST_PARAM), and how many a W frame holds. */
    public static final int LAST_PARAM = 319, W_COUNT = 8;

    private static final Charset GBK = Charset.forName("GBK");
    private static final char F6 = (char) 0xF6;
    private volatile boolean loggedIn;

    @Override
    public byte[] answer(byte[] req, RegisterMap regs) {
        if (req.length < 6 || req[0] != 0x02 || req[req.length - 1] != 0x03) return null;
        String s = new String(req, StandardCharsets.ISO_8859_1);
        if (s.charAt(1) == 'F' && s.charAt(2) == 'F') {
            String body = s.substring(1, s.length() - 3);
            if (!xor2(body).equalsIgnoreCase(s.substring(s.length() - 3, s.length() - 1))) return null;
            int f6 = body.lastIndexOf(F6);
            if (f6 < 2) return null;
            String cmd = body.substring(2, f6).replace("\0", "");
            String payload = monitor(cmd, regs);
            return payload == null ? null : monitorFrame(cmd.substring(0, 2) + payload);
        }
        if (s.charAt(1) == 0x06) {
            String load = s.substring(2, s.length() - 5);
            if (!crc(load).equalsIgnoreCase(s.substring(s.length() - 5, s.length() - 1))) return null;
            return operator(load.substring(0, load.length() - 1), regs);
        }
        return null;
    }

    // ---- monitor frames

    private String monitor(String cmd, RegisterMap regs) {
        String c2 = cmd.length() >= 2 ? cmd.substring(0, 2) : cmd;
        String arg = cmd.substring(Math.min(2, cmd.length()));
        switch (c2) {
            case "C1":
                loggedIn = "3412".equals(arg);
                return loggedIn ? "F" : "0";
            case "A5": {
                int addr = Integer.parseInt(swap(arg), 16);
                return arg.substring(0, 2) + swap(hex(regs.word(addr), 4));
            }
            case "AU":
                return text(regs, LIFT_NO, 8);
            case "A9":
                return text(regs, CLOCK, 12);
            case "AE":
                return arg.startsWith("1") ? "1" + text(regs, VALID_ON, 1) : "0" + text(regs, VALID, 12);
            case "AW":
                return arg + text(regs, DISPLAY + 4L * Integer.parseInt(arg, 16), 3);
            case "AC":
                return arg + text(regs, SERVICE + 8L * Integer.parseInt(arg, 16), 8);
            case "AN": {
                int fl = Integer.parseInt(arg, 16);
                return arg + swap(hex(regs.word(LEVEL_UP + fl), 4)) + swap(hex(regs.word(LEVEL_DOWN + fl), 4));
            }
            case "AH":
            case "AI":
                return ports(regs, "AH".equals(c2) ? PORT_X : PORT_Y);
            case "A7":
                return swap(hex(long32(regs, RUNS), 8)) + swap(hex(long32(regs, RUN_TIME), 8));
            case "A8":
                return swap(hex(regs.word(SPEED), 4));
            case "A0":
                return hex(regs.word(FLOOR), 2);
            case "AB":
                return text(regs, VERSION, 16);
            case "A1":
                return arg + faultRecord(regs, Integer.parseInt(arg, 16));
            default:
                break;
        }
        if (!c2.startsWith("F")) return null;     // a read this board does not know: silence
        if (!loggedIn) return "0";
        switch (c2) {
            case "F5": {   // F5 + a01 + val4 + a23
                int addr = Integer.parseInt(swap(arg.substring(0, 2) + arg.substring(6, 8)), 16);
                regs.written(addr, Integer.parseInt(swap(arg.substring(2, 6)), 16));
                break;
            }
            case "F1":
                regs.written(LIFT_NO, arg.getBytes(StandardCharsets.ISO_8859_1));
                break;
            case "F9":
                regs.written(CLOCK, arg.getBytes(StandardCharsets.ISO_8859_1));
                break;
            case "FE":
                regs.written(arg.startsWith("1") ? VALID_ON : VALID, arg.substring(1).getBytes(StandardCharsets.ISO_8859_1));
                break;
            case "FW":
                regs.written(DISPLAY + 4L * Integer.parseInt(arg.substring(0, 2), 16), arg.substring(2).getBytes(StandardCharsets.ISO_8859_1));
                break;
            case "FC":
                regs.written(SERVICE + 8L * Integer.parseInt(arg.substring(0, 2), 16), arg.substring(2).getBytes(StandardCharsets.ISO_8859_1));
                break;
            case "FN": {
                int fl = Integer.parseInt(arg.substring(1, 3), 16);
                regs.written((arg.startsWith("0") ? LEVEL_UP : LEVEL_DOWN) + fl, Integer.parseInt(swap(arg.substring(3, 7)), 16));
                break;
            }
            case "FH":
            case "FI": {
                int base = "FH".equals(c2) ? PORT_X : PORT_Y;
                int n = Integer.parseInt(arg.substring(0, 2), 16);
                for (int i = 0; i < n; i++) {
                    int no = Integer.parseInt(arg.substring(2 + 4 * i, 4 + 4 * i), 16);
                    regs.written(base + 1 + no, Integer.parseInt(arg.substring(4 + 4 * i, 6 + 4 * i), 16));
                }
                break;
            }
            case "FR":
                regs.written(FAULT, new byte[32 * 20]);
                break;
            case "FX":
                regs.written(FX, arg.getBytes(StandardCharsets.ISO_8859_1));
                break;
            default:
                return null;
        }
        return "F";
    }

    private static String ports(RegisterMap regs, int base) {
        int n = regs.word(base);
        StringBuilder sb = new StringBuilder(hex(n, 2));
        for (int i = 0; i < n; i++) sb.append(hex(i, 2)).append(hex(regs.word(base + 1 + i), 2));
        return sb.toString();
    }

    private static String faultRecord(RegisterMap regs, int idx) {
        String rec = text(regs, FAULT + 32L * idx, 25);
        return rec.trim().isEmpty() ? "00" + rec.substring(2) : rec;
    }

    private static int long32(RegisterMap regs, int addr) {
        return (regs.word(addr) << 16) | regs.word(addr + 1);
    }

    /** Stored bytes as text, blanks (unset cells) read as spaces. */
    private static String text(RegisterMap regs, long addr, int len) {
        byte[] b = regs.bytes(addr, len);
        for (int i = 0; i < b.length; i++) if (b[i] == 0) b[i] = ' ';
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static byte[] monitorFrame(String cmdAndPayload) {
        String body = "FF" + cmdAndPayload;
        return ("\u0002" + body + xor2(body) + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
    }

    static String xor2(String s) {
        int x = 0;
        for (int i = 0; i < s.length(); i++) x ^= s.charAt(i);
        return String.format("%02X", x & 0xFF);
    }

    // ---- TT operator frames

    private byte[] operator(String load, RegisterMap regs) {
        if (load.startsWith("I")) return screen(regs);
        if (load.startsWith("W") && load.length() >= 7) {    // the ack of a download frame
            int next = Integer.parseInt(swap(load.substring(1, 5)), 16) + Integer.parseInt(load.substring(5, 7), 16) / 2;
            return next <= LAST_PARAM ? downloadFrame(regs, next) : screen(regs);
        }
        if (load.startsWith("K") && load.length() >= 5) {
            int mask = Integer.parseInt(load.substring(1, 5), 16);
            if (mask == 0) return null;
            regs.written(KEY, mask);
            int page = regs.word(PAGE);
            if (mask == 0x0001 && regs.word(DOWNLOAD) == page + 1) return downloadFrame(regs, 0);
            if (mask == 0x0001 && regs.word(ENTER + page) != 0) {
                regs.word(PAGE, regs.word(ENTER + page) - 1);
                return screen(regs);
            }
            if (regs.word(CURSOR + page) != 0 && edit(regs, page, mask)) return screen(regs);
            if (mask == 0x0002) page = nextPage(regs, page, 1);
            else if (mask == 0x0080) page = nextPage(regs, page, -1);
            else if (mask == 0x0004) page = 0;
            regs.word(PAGE, page);
            return screen(regs);
        }
        return null;
    }

    /** A key on a page with a cursor: true when it moved the cursor or changed the character under it. */
    private static boolean edit(RegisterMap regs, int page, int mask) {
        int c = regs.word(CURSOR + page) - 1, row = c / 16, col = c % 16;
        if (mask == 0x0020 || mask == 0x0008) {
            col = Math.max(0, Math.min(15, col + (mask == 0x0020 ? -1 : 1)));
            regs.word(CURSOR + page, 1 + 16 * row + col);
            return true;
        }
        if (mask == 0x0080 || mask == 0x0002) {
            long at = LCD + 64L * page + 16L * row + col;
            int ch = regs.bytes(at, 1)[0] & 0xFF;
            if (ch < 0x20 || ch > 0x7E) ch = ' ';
            ch = 0x20 + Math.floorMod(ch - 0x20 + (mask == 0x0080 ? 1 : -1), 0x7F - 0x20);
            regs.bytes(at, new byte[]{(byte) ch});
            return true;
        }
        return false;
    }

    /** The W frame of F[from..from+W_COUNT-1] (the last frame stops at LAST_PARAM). */
    private static byte[] downloadFrame(RegisterMap regs, int from) {
        int n = Math.min(W_COUNT, LAST_PARAM + 1 - from);
        StringBuilder load = new StringBuilder("W").append(swap(hex(from, 4))).append(hex(2L * n, 2));
        for (int i = 0; i < n; i++) load.append(swap(hex(regs.word(from + i), 4)));
        return ("\u0002\u001B" + load + crc(load.toString()) + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
    }

    private static int nextPage(RegisterMap regs, int page, int step) {
        for (int p = page + step; p >= 0 && p < PAGES; p += step) {
            if (!blank(regs.bytes(LCD + 64L * p, 64))) return p;
        }
        return page;
    }

    private static boolean blank(byte[] b) {
        for (byte x : b) if (x != 0 && x != ' ') return false;
        return true;
    }

    private static byte[] screen(RegisterMap regs) {
        int page = regs.word(PAGE);
        byte[] lcd = regs.bytes(LCD + 64L * page, 64);
        for (int i = 0; i < lcd.length; i++) if (lcd[i] == 0) lcd[i] = ' ';
        int c = regs.word(CURSOR + page) - 1;
        String cursor = c < 0 ? "0" + "0" + "00" : "1" + hex(2L * (c / 16), 1) + hex(c % 16, 2);
        String load = "S" + cursor + new String(lcd, StandardCharsets.ISO_8859_1);
        return ("\u0002\u001B" + load + crc(load) + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** One LCD page as the board holds it: 4 rows of 16 GBK bytes (each row padded/cut to 16). */
    public static byte[] page(String... rows) {
        byte[] out = new byte[64];
        Arrays.fill(out, (byte) ' ');
        for (int r = 0; r < rows.length && r < 4; r++) {
            byte[] b = rows[r].getBytes(GBK);
            System.arraycopy(b, 0, out, 16 * r, Math.min(16, b.length));
        }
        return out;
    }

    static String crc(String content) {
        int crc = 0;
        for (byte x : content.getBytes(StandardCharsets.ISO_8859_1)) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean in = ((x >> bit) & 1) == 1;
                boolean high = ((crc >> 15) & 1) == 1;
                crc <<= 1;
                if (in ^ high) crc ^= 0x1021;
            }
        }
        return String.format("%04X", (crc & 0xFFFF) ^ 0x8404);
    }

    static String swap(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = s.length() - 2; i >= 0; i -= 2) sb.append(s, i, i + 2);
        return sb.toString();
    }

    static String hex(long v, int len) {
        String h = Long.toHexString(v).toUpperCase();
        while (h.length() < len) h = "0" + h;
        return h.substring(h.length() - len);
    }
}
