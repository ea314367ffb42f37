/*
 * Declares an empty class with no fields or methods of its own.
 */
package zaltafen.yt.analyse;

public class ErrorCode {
}
