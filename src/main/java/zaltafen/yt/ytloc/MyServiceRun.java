/*
 * An empty public class that declares no fields or methods.
 */
package zaltafen.yt.ytloc;

public class MyServiceRun {
}
