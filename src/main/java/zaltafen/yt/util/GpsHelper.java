/*
 * Empty helper class that declares no fields or methods.
 */
package zaltafen.yt.util;

public class GpsHelper {

}
