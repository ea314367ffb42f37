/*
 * Pairs a parameter address with a value and gives the pair value equality, with hash codes that
 * agree with equals.
 */
package com.garrilin.mnk.model;

import java.util.Objects;

public class PackageElement {
    public int address;         // param address
    public int value;

    public PackageElement(int address, int value) {
        this.address = address;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing with getClass means a subclass instance is never equal to a plain
        // PackageElement, even when both fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PackageElement that = (PackageElement) o;
        return address == that.address &&
                value == that.value;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal elements always produce equal hash
        // codes.
        return Objects.hash(address, value);
    }
}
