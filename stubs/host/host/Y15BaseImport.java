// Host stand-in (tests only): the Y15 (MPU-A) controller's base-data import mailbox, in front of Y15Controller.
package host;

/**
 * What the Y15 controller does with the base import: the
 * program writes the 8192-byte base in 128-byte blocks to the staging area 0x408000, then
 * {@code 8002} to the import mailbox 0x407840; the controller then takes the staged base as its
 * parameter memory, read back at 0x800000. Every frame is answered by {@link Y15Controller}
 * (itself {@link Y15Codec}); starting values come from the test's own RegisterMap.
 * Use with {@code device.codec(new Y15BaseImport())}.
 */
public class Y15BaseImport implements Codec {
    private final Y15Controller controller = new Y15Controller();

    @Override
    public byte[] answer(byte[] q, RegisterMap regs) {
        byte[] r = controller.answer(q, regs);
        if (r == null || q.length < 12 || (q[1] & 0xFF) != 0x46 || (r[1] & 0xFF) != 0x46) return r;
        long addr = ((long) (q[4] & 0xFF) << 24) | ((q[5] & 0xFF) << 16) | ((q[6] & 0xFF) << 8) | (q[7] & 0xFF);
        if (addr == 0x407840L && (q[10] & 0xFF) == 0x80 && q[11] == 0x02) {
            regs.bytes(0x800000L, regs.bytes(0x408000L, 8192));
        }
        return r;
    }
}
