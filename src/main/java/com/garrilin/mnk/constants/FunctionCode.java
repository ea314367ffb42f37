/*
 * Empty interface with no declared members.
 */
package com.garrilin.mnk.constants;

public interface FunctionCode {
}
