/*
 * Declares only a private log tag, with no methods or other fields.
 */
package zaltafen.yt.ytapis;

public class Guide09 {
    private static final String TAG = "YT**Guide09";
}
