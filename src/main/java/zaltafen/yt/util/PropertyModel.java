/*
 * Declares PropertyModel, a public class with no fields or methods.
 */
package zaltafen.yt.util;

public class PropertyModel {
}
