/*
 * Empty class; it declares no members or behaviour.
 */
package com.garrilin.mnk.constants;

public class Address {
}
