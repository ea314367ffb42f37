/*
 * Holds two constant strings of hex digits, shared through this interface.
 */
package com.garrilin.mnk.program.tools;

public interface EncodedStrings {

    public static final String encodedFirst = "6d6e6b536f66747761726556657273696f6e456e6372797074";
    public static final String encodedSecond = "6b7869323330686341";
}
