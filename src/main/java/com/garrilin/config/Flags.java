/*
 * Holds a single switch, enabled, which parseBoolean always makes true.
 */
package com.garrilin.config;

public final class Flags {

    public static final boolean enabled = Boolean.parseBoolean("true");

}
