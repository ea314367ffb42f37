// Host stand-in (tests only): the plug for one device family's frames on the device stand-in.
package host;

/**
 * One controller family's frame dialect, as the device stand-in speaks it. The device hands every
 * chunk the program wrote (one write() call = one frame, as every RS232/RW class writes a whole
 * frame at once) to its codecs in order; the first that returns non-null answers.
 * A codec reads and changes only the device's {@link RegisterMap}: it never holds a canned reply.
 * {@link ModbusEngine} is the one shared by PMDR, ES/EP, SYI and MNK; {@link Y15Codec} is Y15/GIEM's;
 * each part adds its own family's (ENT, WME, FT3, STEP...) by implementing this.
 */
public interface Codec {
    /**
     * @param request the bytes of one write by the program
     * @param regs    the controller's memory
     * @return the reply bytes, or null when the frame is not this family's
     */
    byte[] answer(byte[] request, RegisterMap regs);
}
