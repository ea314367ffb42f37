/*
 * Declares an empty public class, holding no state or behavior.
 */
package zaltafen.yt.ythttps;

public class MyMTDBUpload {

}
