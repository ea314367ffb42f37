/*
 * Declares an empty public class with no fields or methods.
 */
package zaltafen.yt.ytlibs;

public class MyApps {

}
