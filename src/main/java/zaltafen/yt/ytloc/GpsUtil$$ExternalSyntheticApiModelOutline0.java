/*
 * Declares an empty abstract class with no members in the ytloc package.
 */
package zaltafen.yt.ytloc;

public abstract /* synthetic */ class GpsUtil$$ExternalSyntheticApiModelOutline0 {
}
