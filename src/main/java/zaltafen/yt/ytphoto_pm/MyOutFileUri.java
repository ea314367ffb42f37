/*
 * Declares an empty public class with no fields or methods.
 */
package zaltafen.yt.ytphoto_pm;

public class MyOutFileUri {

}
