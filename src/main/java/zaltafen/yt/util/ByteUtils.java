package zaltafen.yt.util;

public class ByteUtils {

    /**
     * Copies {@code length} bytes of {@code src}, from {@code offset} on, to the start of
     * {@code dest}.
     */
    public static void CopyTo(byte[] src, byte[] dest, int offset, int length) {
        System.arraycopy(src, offset, dest, 0, length);
    }

    /**
     * The first four bytes as an unsigned 32-bit number, high byte first (the address order of
     * the RX boot protocol), e.g. {0x00, 0x10, 0x00, 0x00} gives 0x100000.
     */
    public static long getUINT(byte[] bytes) {
        return ((bytes[0] & 0xffL) << 24) | ((bytes[1] & 0xffL) << 16)
                | ((bytes[2] & 0xffL) << 8) | (bytes[3] & 0xffL);
    }
}
