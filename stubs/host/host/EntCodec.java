// Host stand-in (tests only): the ENT (09) controller's frames on the device stand-in.
package host;

import java.nio.charset.StandardCharsets;

/**
 * ENT (09) MPU frames over the device's byte memory (ytentann/EntRW, YTRS232),
 * addresses 0000-FFFF of the {@link RegisterMap} bytes:
 * <ul>
 * <li>read {@code 01 01 AH AL NH NL BCC} → {@code 01 01 AH AL NH NL data(N) BCC};</li>
 * <li>write {@code 01 02 AH AL NH NL data(N) BCC} → stores, answers {@code 01 02 AH AL NH NL BCC}.
 *     A write to 2xxx is taken only after the password write {@code AA 55 A0} at CA4D (board id
 *     FFBC "B7" and up) or CA37 (older boards); each password opens one write.</li>
 * <li>BCC = XOR of every earlier byte. Errors answer {@code 81 0x BCC}: 01 bad BCC, 02 unknown
 *     type, 03 length N = 0, 04 a 2xxx write without the password.</li>
 * </ul>
 * The panel: a write of one byte at D7EC is a key (ESC FE, UP FD, DOWN DF, LEFT EF, RIGHT BF,
 * ENTER 7F, DRC FB, MODE F7, FF release). MODE opens the mode selector ("MODE:02" on row 1 of the
 * LCD at D7D0; UP/DOWN change the digit under the cursor, RIGHT moves it); ENTER on mode 59 opens
 * the code entry: two pages of six digits shown as "dd:dd:dd" on row 2 (cursor cells 0-8 and 9-17,
 * cells 2/5/8 are the colons, RIGHT past cell 17 wraps to 0); ENTER there keys the code: six digits,
 * or twelve when the cursor has gone through the second page. The MPU takes the code when it is
 * the one held at {@link #CODE} (ASCII, set by the test's input): E150-E151 then count up by one
 * and E16D-E16F hold the first six digits; a refused code counts up C162. ENTER on mode 69 shows
 * on row 2 the 8 characters held at {@link #BRAKE} (the test's input). ENTER on mode 02 opens the
 * history clear: row 1 "TCD Time", row 2 " nn" with nn starting at the decimal value held at
 * {@link #TCD} (the test's input); UP counts it up to 99. ESC leaves a mode. Outside a mode the LCD
 * bytes are what the memory holds.
 * ENTER on mode 44 opens the parameter entry (the transducer tool's walk): four address digits on
 * row 2, UP/DOWN change the digit under the cursor, RIGHT moves it on; ENTER shows the parameter's
 * four ASCII characters, held at {@link #PARAM} + 4 * address (the test's input), on row 2 cells
 * 3-6 (D7DB-D7DE) with the cursor past the last digit; LEFT moves it back, UP/DOWN change the digit,
 * ENTER stores the value (a logged write at that pseudo address).
 * ENTER on mode 03 starts the debug run (the compensation runs of the transducer tool): once UP and
 * then DOWN have been pressed in it, leaving it (MODE or ESC) ends the run, and every parameter
 * stored through mode 44 takes the four ASCII characters held at {@link #RUN} + 4 * address (the
 * test's input: the controller's result of the run; nothing held there leaves it as it is).
 */
public class EntCodec implements Codec {
    /** Pseudo address (outside the 16-bit space) of the code the MPU takes in mode 59 (6 or 12 ASCII hex digits). */
    public static final long CODE = 0x10000L;
    /** Pseudo address of the 8-character row-2 text of the mode-69 brake check. */
    public static final long BRAKE = 0x10020L;
    /** Pseudo address of the start value (0-99, one byte) of the mode-02 "TCD Time" counter. */
    public static final long TCD = 0x10030L;
    /** Pseudo base of the mode-44 parameters: 4 ASCII characters at PARAM + 4 * address. */
    public static final long PARAM = 0x10100L;
    /** Pseudo base of the values parameters take when a mode-03 run ends: 4 ASCII characters at RUN + 4 * address. */
    public static final long RUN = 0x50100L;

    private static final int LCD = 0xD7D0, KEY = 0xD7EC;

    private enum Screen {MAIN, SELECT, CODE, MODE, TCD, PADDR, PVAL}

    private Screen screen = Screen.MAIN;
    private final int[] mode = {0, 2};
    private int modeCursor;
    private final int[] digits = new int[12];
    private int cell;
    private boolean secondPage;
    private boolean unlocked;
    private int tcd;
    private final int[] pDigits = new int[4];
    private int pCursor, pAddr;
    private final java.util.Set<Integer> stored = new java.util.LinkedHashSet<>();
    private boolean run03, runUp, runDown;

    @Override
    public synchronized byte[] answer(byte[] q, RegisterMap regs) {
        if (q.length < 7 || q[0] != 0x01 || (q[1] != 0x01 && q[1] != 0x02)) return null;
        int addr = ((q[2] & 0xFF) << 8) | (q[3] & 0xFF);
        int n = ((q[4] & 0xFF) << 8) | (q[5] & 0xFF);
        // A frame of another family's size is not this codec's; one of the right size with a bad BCC is an error.
        if (q.length != (q[1] == 0x01 ? 7 : 7 + n)) return null;
        if (bcc(q, q.length - 1) != q[q.length - 1]) return error(1);
        if (addr + n > 0x10000) return error(5);
        if (q[1] == 0x01) {
            if (n == 0) return error(3);
            byte[] out = new byte[7 + n];
            System.arraycopy(q, 0, out, 0, 6);
            System.arraycopy(regs.bytes(addr, n), 0, out, 6, n);
            out[out.length - 1] = bcc(out, out.length - 1);
            return out;
        }
        if (n == 0) return error(3);
        byte[] data = new byte[n];
        System.arraycopy(q, 6, data, 0, n);
        if ((addr & 0xF000) == 0x2000) {
            if (!unlocked) return error(4);
            unlocked = false;
        }
        regs.written(addr, data);
        if ((addr == 0xCA4D || addr == 0xCA37) && n == 3 && (data[0] & 0xFF) == 0xAA && data[1] == 0x55
                && (data[2] & 0xFF) == 0xA0) {
            unlocked = addr == passwordPlace(regs);
        }
        if (addr == KEY && n == 1) key(data[0] & 0xFF, regs);
        byte[] out = new byte[7];
        System.arraycopy(q, 0, out, 0, 6);
        out[6] = bcc(out, 6);
        return out;
    }

    private static int passwordPlace(RegisterMap regs) {
        byte[] id = regs.bytes(0xFFBC, 2);
        return id[0] == 'B' && id[1] >= '7' ? 0xCA4D : 0xCA37;
    }

    private void key(int k, RegisterMap regs) {
        if (run03) runStep(k, regs);
        switch (k) {
            case 0xF7: // MODE
                screen = Screen.SELECT;
                mode[0] = 0;
                mode[1] = 2;
                modeCursor = 0;
                break;
            case 0xFE: // ESC
                screen = Screen.MAIN;
                lcd(regs, "        ", "        ");
                return;
            case 0xFD: // UP
            case 0xDF: // DOWN
                step(k == 0xFD ? 1 : 15);
                break;
            case 0xBF: // RIGHT
                if (screen == Screen.SELECT) modeCursor = (modeCursor + 1) % 2;
                else if (screen == Screen.PADDR) pCursor = Math.min(4, pCursor + 1);
                else if (screen == Screen.CODE) {
                    cell++;
                    if (cell == 18) {
                        cell = 0;
                        secondPage = true;
                    }
                }
                break;
            case 0xEF: // LEFT
                if (screen == Screen.SELECT) modeCursor = (modeCursor + 1) % 2;
                else if (screen == Screen.CODE) cell = cell == 0 ? 17 : cell - 1;
                else if (screen == Screen.PVAL || screen == Screen.PADDR) pCursor = Math.max(0, pCursor - 1);
                break;
            case 0x7F: // ENTER
                enter(regs);
                break;
            default: // release and DRC
                return;
        }
        show(regs);
    }

    private void step(int by) {
        if (screen == Screen.TCD) {
            if (by == 1 && tcd < 99) tcd++;
        } else if (screen == Screen.SELECT) mode[modeCursor] = (mode[modeCursor] + by) % 16;
        else if ((screen == Screen.PADDR || screen == Screen.PVAL) && pCursor < 4) pDigits[pCursor] = (pDigits[pCursor] + by) % 16;
        else if (screen == Screen.CODE && cell % 9 % 3 != 2) {
            int i = cell / 9 * 6 + cell % 9 / 3 * 2 + cell % 9 % 3;
            digits[i] = (digits[i] + by) % 16;
        }
    }

    private void enter(RegisterMap regs) {
        if (screen == Screen.SELECT) {
            String m = modeText();
            if ("59".equals(m)) {
                screen = Screen.CODE;
                java.util.Arrays.fill(digits, 0);
                cell = 0;
                secondPage = false;
            } else if ("44".equals(m)) {
                screen = Screen.PADDR;
                java.util.Arrays.fill(pDigits, 0);
                pCursor = 0;
            } else if ("02".equals(m)) {
                screen = Screen.TCD;
                tcd = Math.min(99, regs.bytes(TCD, 1)[0] & 0xFF);
            } else {
                screen = Screen.MODE;
                if ("69".equals(m)) lcd(regs, "MODE:69 ", new String(regs.bytes(BRAKE, 8), StandardCharsets.ISO_8859_1));
                run03 = "03".equals(m);
                runUp = runDown = false;
                return;
            }
        } else if (screen == Screen.PADDR) {
            pAddr = Integer.parseInt(pText(), 16);
            String v = new String(regs.bytes(PARAM + 4L * pAddr, 4), StandardCharsets.ISO_8859_1).replace('\0', '0');
            for (int i = 0; i < 4; i++) pDigits[i] = Character.digit(v.charAt(i), 16) < 0 ? 0 : Character.digit(v.charAt(i), 16);
            pCursor = 4;
            screen = Screen.PVAL;
        } else if (screen == Screen.PVAL) {
            regs.written(PARAM + 4L * pAddr, pText().getBytes(StandardCharsets.ISO_8859_1));
            stored.add(pAddr);
            screen = Screen.MODE;
            lcd(regs, "MODE:44 ", "  END   ");
            return;
        } else if (screen == Screen.CODE) {
            StringBuilder sb = new StringBuilder();
            int len = secondPage && cell >= 9 ? 12 : 6;
            for (int i = 0; i < len; i++) sb.append(Integer.toHexString(digits[i]).toUpperCase());
            String held = new String(regs.bytes(CODE, 12), StandardCharsets.ISO_8859_1).replace("\0", "");
            if (!held.isEmpty() && held.equalsIgnoreCase(sb.toString())) {
                byte[] e150 = regs.bytes(0xE150, 2);
                int v = (((e150[0] & 0xFF) << 8) | (e150[1] & 0xFF)) + 1;
                regs.bytes(0xE150, new byte[]{(byte) (v >> 8), (byte) v});
                regs.bytes(0xE16D, Hex.decode(sb.substring(0, 6)));
            } else {
                byte[] c162 = regs.bytes(0xC162, 1);
                regs.bytes(0xC162, new byte[]{(byte) (c162[0] + 1)});
            }
            screen = Screen.MAIN;
            lcd(regs, "MODE:59 ", "  END   ");
            return;
        }
    }

    /** Mode 03's run: UP then DOWN moves; MODE or ESC ends it, and the stored parameters take their RUN values. */
    private void runStep(int k, RegisterMap regs) {
        if (k == 0xFD) runUp = true;
        else if (k == 0xDF && runUp) runDown = true;
        else if (k == 0xF7 || k == 0xFE) {
            run03 = false;
            if (!runDown) return;
            for (int a : stored) {
                byte[] v = regs.bytes(RUN + 4L * a, 4);
                if (v[0] != 0 || v[1] != 0 || v[2] != 0 || v[3] != 0) regs.bytes(PARAM + 4L * a, v);
            }
        }
    }

    private String modeText() {
        return (Integer.toHexString(mode[0]) + Integer.toHexString(mode[1])).toUpperCase();
    }

    private String pText() {
        StringBuilder sb = new StringBuilder();
        for (int d : pDigits) sb.append(Integer.toHexString(d).toUpperCase());
        return sb.toString();
    }

    private void show(RegisterMap regs) {
        if (screen == Screen.PADDR) {
            lcd(regs, "MODE:44 ", "  " + pText() + "  ");
        } else if (screen == Screen.PVAL) {
            lcd(regs, "P" + String.format("%04X", pAddr) + "   ", "   " + pText() + " ");
        } else if (screen == Screen.SELECT) {
            lcd(regs, "MODE:" + modeText() + " ", "        ");
            regs.bytes(LCD + 16, new byte[]{(byte) (5 + modeCursor)});
        } else if (screen == Screen.CODE) {
            int p = cell / 9 * 6;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                if (i == 2 || i == 4) sb.append(':');
                sb.append(Integer.toHexString(digits[p + i]).toUpperCase());
            }
            lcd(regs, "MODE:59 ", sb.toString());
            regs.bytes(LCD + 16, new byte[]{(byte) (0x40 + cell % 9)});
        } else if (screen == Screen.TCD) {
            lcd(regs, "TCD Time", String.format(" %02d     ", tcd));
        }
    }

    private static void lcd(RegisterMap regs, String row1, String row2) {
        regs.bytes(LCD, (row1 + row2).getBytes(StandardCharsets.ISO_8859_1));
    }

    private static byte[] error(int x) {
        byte[] out = {(byte) 0x81, (byte) x, 0};
        out[2] = bcc(out, 2);
        return out;
    }

    /** XOR of b[0..n-1]. */
    static byte bcc(byte[] b, int n) {
        byte s = 0;
        for (int i = 0; i < n; i++) s ^= b[i];
        return s;
    }
}
