/*
 * Declares an empty public class with no fields or methods.
 */
package zaltafen.yt.ytoffline;

public class PDABKPara {

}
