package zaltafen.yt.ytphoto_pm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the text lines the photo upload server answers with.
 */
public class StreamTool {

    /**
     * Reads one line ended by "\n", "\r" or "\r\n" (the end is not returned). A "\r" is followed
     * by a look at the next byte, which is pushed back unless it is the "\n" of "\r\n". Returns
     * what was read before the end of the stream, or null when the stream ended before any byte.
     */
    public static String readLine(PushbackInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        boolean any = false;
        while ((c = in.read()) != -1) {
            any = true;
            if (c == '\n') {
                break;
            }
            if (c == '\r') {
                int next = in.read();
                if (next != '\n' && next != -1) {
                    in.unread(next);
                }
                break;
            }
            line.write(c);
        }
        if (!any) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}
