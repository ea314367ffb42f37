/*
 * Packs a primary and a secondary code into one int as primary<<8 | secondary, and splits them
 * back. For example, 2 and 5 give 517.
 */
package com.garrilin.mnk.program.tools;

public class Utils {

    public static int assembleResult(int primary, int second) {
        return (primary << 8) | second;
    }

    public static int parseResult2Main(int result) {
        return result >> 8;
    }

    public static int parseResult2Secondary(int result) {
        return result & 0xFF;
    }

}
