/*
 * Declares an empty class with no fields or methods.
 */
package zaltafen.yt.ytdatabase;

public class MTDBCheck {

}
