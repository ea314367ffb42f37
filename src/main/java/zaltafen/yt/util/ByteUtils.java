package zaltafen.yt.util;

public class ByteUtils {

}
