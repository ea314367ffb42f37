// Stand-in for the obfuscated vendor jar class com.a.a.b.g, written from its callers in this project
// (com.garrilin.mnk.program: ByteUtils, AesCipher, AduParser2, ProgramAdu, FileParser, ProgramFile): byte-array helpers.
package com.a.a.b;

public final class g {
    private g() {
    }

    /**
     * Copy of src[from, to), a new array (callers reverse the copy in place). A range that runs past the end of
     * src is cut at the end (ProgramFile.splitFrames takes a short last frame so). Throws
     * ArrayIndexOutOfBoundsException when from is outside src and IllegalArgumentException when from > to.
     */
    public static byte[] a(byte[] src, int from, int to) {
        if (from > to) throw new IllegalArgumentException(from + " > " + to);
        if (from < 0 || from > src.length) {
            throw new ArrayIndexOutOfBoundsException("range [" + from + ", " + to + ") of length " + src.length);
        }
        to = Math.min(to, src.length);
        byte[] out = new byte[to - from];
        System.arraycopy(src, from, out, 0, out.length);
        return out;
    }

    /** a followed by b in a new array; a null part counts as empty, null only when both are null. */
    public static byte[] b(byte[] a, byte[] b) {
        if (a == null && b == null) return null;
        if (a == null) return b.clone();
        if (b == null) return a.clone();
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Reverses the bytes of src in place (little-endian <-> big-endian); null is ignored. */
    public static void b(byte[] src) {
        if (src == null) return;
        for (int i = 0, j = src.length - 1; i < j; i++, j--) {
            byte t = src[i];
            src[i] = src[j];
            src[j] = t;
        }
    }
}
