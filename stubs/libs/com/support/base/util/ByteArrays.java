// Stand-in for the vendor jar class com.support.base.util.ByteArrays, written from its callers in this project
// (com.garrilin.mnk.program.core.programmer: BaudDetector, Programmer): byte-array copy and join.
package com.support.base.util;

public final class ByteArrays {
    private ByteArrays() {
    }

    /**
     * A new array holding src[from, to). Unlike java.util.Arrays it does not pad: a range past the end throws
     * IndexOutOfBoundsException, which BaudDetector catches to reject a short reply.
     */
    public static byte[] copyOfRange(byte[] src, int from, int to) {
        if (from < 0 || to > src.length || from > to) {
            throw new IndexOutOfBoundsException("range [" + from + ", " + to + ") of length " + src.length);
        }
        byte[] out = new byte[to - from];
        System.arraycopy(src, from, out, 0, out.length);
        return out;
    }

    /** a followed by b in a new array; a null part counts as empty. */
    public static byte[] concat(byte[] a, byte[] b) {
        int la = a == null ? 0 : a.length;
        int lb = b == null ? 0 : b.length;
        byte[] out = new byte[la + lb];
        if (la > 0) System.arraycopy(a, 0, out, 0, la);
        if (lb > 0) System.arraycopy(b, 0, out, la, lb);
        return out;
    }
}
