// Host stand-in (tests only): a chip's boot loader behind the serial line, for the firmware part (zaltafen/yt/fdt).
package host;

import java.io.ByteArrayOutputStream;

/**
 * The GD32 (STM32-style, USART) vendor boot loader as {@code fdt/model/Gd32Model} speaks to it
 * at 57600 8E1:
 * <ul>
 * <li>{@code 7F} → {@code 79} (bit-rate sync; a run of 7F bytes is answered once);</li>
 * <li>{@code cmd ~cmd}: a command byte and its complement (anything else → {@code 1F});
 *     {@code 00 FF} Get → {@code 79 N ver cmds… 79}; {@code 11 EE} Read Memory →
 *     {@code 79}, address(4)+XOR → {@code 79}, {@code N ~N} → {@code 79} + N+1 bytes;
 *     {@code 31 CE} Write Memory → {@code 79}, address(4)+XOR → {@code 79},
 *     {@code N data(N+1) XOR} → {@code 79}; {@code 44 BB} Extended Erase → {@code 79},
 *     {@code FF FF 00} (mass erase) → {@code 79}; {@code 43 BC} Erase → {@code 79},
 *     {@code FF 00} → {@code 79}; unknown commands → {@code 1F}.</li>
 * </ul>
 * The GD32F4 loader ({@code fdt/model/Gd32_407Model}) and the GD32F30x loader ({@code Gd32_303Model}) also
 * answer the chip check {@code 06 F9} with {@code 79 N} and N bytes of the chip's identity memory
 * ({@link #F4_ID}, N = 8; {@link #F30X_ID}, N = 4), then {@code 79}; the GD32 loader refuses it
 * ({@code 1F}). The F30x loader lists 11 commands in its Get reply (43 Erase, no 44), 15 bytes in all.
 * Memory is the device's {@link RegisterMap} bytes at the chip's addresses (main flash at
 * 0x08000000, option bytes at 0x1FFFC000 / 0x1FFFF800). A write to main flash before an erase
 * is refused with {@code 1F} (flash is written only over erased cells); a write to the option
 * bytes resets the chip, so the next 7F syncs again. Frames may arrive one byte per write
 * (the model writes byte by byte at its "flag" 50/100/200): bytes are gathered until a step
 * is complete; an incomplete step is answered with nothing.
 */
public class FdtBootCodec implements Codec {
    public static final int ACK = 0x79;
    public static final int NACK = 0x1F;
    /** The commands the loader lists in its Get reply (version 2.2). */
    private static final int[] COMMANDS = {0x00, 0x01, 0x02, 0x11, 0x21, 0x31, 0x43, 0x44, 0x63, 0x73, 0x82, 0x92};
    /** The F30x loader's commands (no Extended Erase). */
    private static final int[] F30X_COMMANDS = {0x00, 0x01, 0x02, 0x11, 0x21, 0x31, 0x43, 0x63, 0x73, 0x82, 0x92};
    private static final int VERSION = 0x22;
    /** Where the GD32F4's and the GD32F30x's identity bytes (read by the chip check) lie. */
    public static final long F4_ID = 0x1FFF7A10L, F30X_ID = 0x1FFFF7E0L;

    /** The boot loader of the chip: GD32 (BurnGD32), GD32F4 (BurnGD32_407), GD32F30x (BurnGD32_303). */
    public enum Chip {GD32, GD32F4, GD32F30X}

    private final Chip chip;

    public FdtBootCodec() {
        this(Chip.GD32);
    }

    public FdtBootCodec(Chip chip) {
        this.chip = chip;
    }

    private enum Step {IDLE, CMD, READ_ADDR, READ_LEN, WRITE_ADDR, WRITE_DATA, EXT_ERASE, ERASE}

    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private Step step = Step.IDLE;
    private boolean lastWasSync;
    private boolean erased;
    private long address;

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

    /** True after a mass erase (until the next one is needed: never, in one test). */
    public synchronized boolean erased() {
        return erased;
    }

    /** Handles one step at the head of b; returns the bytes used (0: wait for more). */
    private int step(byte[] b, RegisterMap regs, ByteArrayOutputStream out) {
        if (b.length == 0) return 0;
        int b0 = b[0] & 0xFF;
        switch (step) {
            case IDLE:
                if (b0 == 0x7F) {
                    if (!lastWasSync) out.write(ACK);
                    lastWasSync = true;
                    return 1;
                }
                lastWasSync = false;
                step = Step.CMD;
                return step(b, regs, out);
            case CMD: {
                if (b.length < 2) return 0;
                step = Step.IDLE;
                if (((b0 ^ (b[1] & 0xFF)) & 0xFF) != 0xFF) {
                    out.write(NACK);
                    return 2;
                }
                switch (b0) {
                    case 0x00:
                        out.write(ACK);
                        if (chip == Chip.GD32F30X) {
                            out.write(F30X_COMMANDS.length);           // N = the bytes that follow less one
                            out.write(VERSION);
                            for (int c : F30X_COMMANDS) out.write(c);
                        } else {
                            out.write(COMMANDS.length);
                            out.write(VERSION);
                            for (int c : COMMANDS) out.write(c);
                        }
                        out.write(ACK);
                        break;
                    case 0x06:
                        if (chip == Chip.GD32) {
                            out.write(NACK);
                            break;
                        }
                        int n = chip == Chip.GD32F4 ? 8 : 4;
                        byte[] id = regs.bytes(chip == Chip.GD32F4 ? F4_ID : F30X_ID, n);
                        out.write(ACK);
                        out.write(n);
                        out.write(id, 0, id.length);
                        out.write(ACK);
                        break;
                    case 0x11:
                        out.write(ACK);
                        step = Step.READ_ADDR;
                        break;
                    case 0x31:
                        out.write(ACK);
                        step = Step.WRITE_ADDR;
                        break;
                    case 0x44:
                        out.write(ACK);
                        step = Step.EXT_ERASE;
                        break;
                    case 0x43:
                        out.write(ACK);
                        step = Step.ERASE;
                        break;
                    default:
                        out.write(NACK);
                        break;
                }
                return 2;
            }
            case READ_ADDR:
            case WRITE_ADDR: {
                if (b.length < 5) return 0;
                Step was = step;
                step = Step.IDLE;
                if (xor(b, 0, 4) != (b[4] & 0xFF)) {
                    out.write(NACK);
                    return 5;
                }
                address = ((long) (b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
                out.write(ACK);
                step = was == Step.READ_ADDR ? Step.READ_LEN : Step.WRITE_DATA;
                return 5;
            }
            case READ_LEN: {
                if (b.length < 2) return 0;
                step = Step.IDLE;
                if (((b0 ^ (b[1] & 0xFF)) & 0xFF) != 0xFF) {
                    out.write(NACK);
                    return 2;
                }
                out.write(ACK);
                byte[] data = regs.bytes(address, b0 + 1);
                out.write(data, 0, data.length);
                return 2;
            }
            case WRITE_DATA: {
                int n = b0 + 1;
                if (b.length < n + 2) return 0;
                step = Step.IDLE;
                if (xor(b, 0, n + 1) != (b[n + 1] & 0xFF)) {
                    out.write(NACK);
                    return n + 2;
                }
                boolean option = address >= 0x1FFF0000L && address < 0x20000000L;
                if (!option && !erased) {
                    out.write(NACK);
                    return n + 2;
                }
                byte[] data = new byte[n];
                System.arraycopy(b, 1, data, 0, n);
                regs.written(address, data);
                out.write(ACK);
                if (option) lastWasSync = false;   // the chip restarts with its new option bytes
                return n + 2;
            }
            case EXT_ERASE: {
                if (b.length < 2) return 0;
                int code = ((b0 << 8) | (b[1] & 0xFF));
                if (code == 0xFFFF || code == 0xFFFE || code == 0xFFFD) {
                    if (b.length < 3) return 0;
                    step = Step.IDLE;
                    if ((b[2] & 0xFF) != (((b0 ^ b[1]) & 0xFF))) {
                        out.write(NACK);
                        return 3;
                    }
                    erased = true;
                    out.write(ACK);
                    return 3;
                }
                int len = 2 + (code + 1) * 2 + 1;
                if (b.length < len) return 0;
                step = Step.IDLE;
                erased = true;
                out.write(ACK);
                return len;
            }
            case ERASE: {
                if (b.length < 2) return 0;
                step = Step.IDLE;
                if (b0 == 0xFF && (b[1] & 0xFF) == 0x00) {
                    erased = true;
                    out.write(ACK);
                    return 2;
                }
                int len = 1 + b0 + 1 + 1;
                if (b.length < len) {
                    step = Step.ERASE;
                    return 0;
                }
                erased = true;
                out.write(ACK);
                return len;
            }
            default:
                return 0;
        }
    }

    private static int xor(byte[] b, int off, int len) {
        int x = 0;
        for (int i = off; i < off + len; i++) x ^= b[i] & 0xFF;
        return x & 0xFF;
    }
}
