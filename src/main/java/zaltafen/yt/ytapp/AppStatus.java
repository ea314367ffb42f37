/*
 * Declares an empty public class that has no fields or methods.
 */
package zaltafen.yt.ytapp;

public class AppStatus {
}
