// Stand-in for the obfuscated vendor jar class com.a.a.b.ci, written from its callers in this project
// (com.garrilin.mnk.program: ProgramAdu, FileParser): emptiness and equality checks.
package com.a.a.b;

public final class ci {
    private ci() {
    }

    /** true when the array is null or has no bytes. */
    public static boolean a(byte[] data) {
        return data == null || data.length == 0;
    }

    /** true when both texts hold the same characters (two nulls are equal). */
    public static boolean a(CharSequence a, CharSequence b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.toString().contentEquals(b);
    }
}
