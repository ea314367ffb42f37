/*
 * Empty class that declares no fields or methods and holds no state.
 */
package zaltafen.yt.ytphoto_mt;

public class StreamTool {
}
