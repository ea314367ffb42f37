/*
 * Declares an empty interface with no members or constants.
 */
package com.garrilin.mnk.dialog.edit;

public interface EditType {
}
