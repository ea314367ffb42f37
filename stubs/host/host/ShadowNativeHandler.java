// Host stand-in (tests only): Robolectric shadow of util.NativeHandler, the maker's native library (libnative-lib.so).
package host;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

import util.NativeHandler;

/**
 * Stands in for libnative-lib.so behind util.NativeHandler. Nothing is loaded and nothing is
 * decoded: frames are built plainly in the clear-text GIEM layout that {@link Y15Codec} answers
 * and Y15RS232 parses, and the server's data is handed back as it came.
 * <ul>
 * <li>SerialMessage 20/10 read: {@code 01 45 55 75 A3 A2 A1 A0 LH LL 3A 91 CRC} (cmd = addr 8 hex + len 4 hex);
 *     21/11 write: {@code 01 46 55 75 A3..A0 LH LL data(L) 3A 91 CRC} (data = hex, its first L bytes);
 *     22/12 write-then-read: {@code 01 48 55 75 W3..W0 D0..D3 R3..R0 RLH RLL 3A 91 CRC}
 *     (cmd = W addr + 2 data bytes, data = 2 data bytes + R addr + R len). Anything else: the
 *     1-byte error result the callers check for.</li>
 * <li>Enc/DecMessage leave the frame as it is (the stand-in device answers in the clear) → 0.</li>
 * <li>SetCode/SetPcbType/SetBasePcbType → 0.</li>
 * <li>DecryptServerData → the text the server replacement sent, unchanged.</li>
 * <li>TransferBaseString/Transfer09 → the data unchanged; parseMOT → the file's bytes as text;
 *     getIDCode → "" (no chip ID code is made here).</li>
 * </ul>
 */
@Implements(NativeHandler.class)
public class ShadowNativeHandler {
    /** The 1-byte result SerialMessage gives for a request it cannot frame. */
    public static final byte ERROR = 0x01;

    @Implementation
    protected static void __staticInitializer__() {
        // no System.loadLibrary("native-lib")
    }

    @Implementation
    protected static String DecryptServerData(Context context, String checkstr) {
        return checkstr;
    }

    @Implementation
    protected static byte[] SerialMessage(Context context, int headFlag, String cmd, String data, int msgid) {
        try {
            byte[] c = Hex.decode(cmd);
            byte[] d = Hex.decode(data == null ? "" : data);
            switch (headFlag) {
                case 10:
                case 20:
                    if (c.length != 6) break;
                    return frame(0x45, c, new byte[0]);
                case 11:
                case 21: {
                    if (c.length != 6) break;
                    int len = ((c[4] & 0xFF) << 8) | (c[5] & 0xFF);
                    if (d.length < len) break;
                    byte[] body = new byte[len];
                    System.arraycopy(d, 0, body, 0, len);
                    return frame(0x46, c, body);
                }
                case 12:
                case 22:
                    if (c.length != 6 || d.length != 8) break;
                    return frame(0x48, c, d);
                default:
                    break;
            }
        } catch (RuntimeException ignored) {
            // bad hex: the error result below
        }
        return new byte[]{ERROR};
    }

    /** 01 fn 55 75 head body 3A 91 CRC */
    private static byte[] frame(int fn, byte[] head, byte[] body) {
        byte[] f = new byte[4 + head.length + body.length + 4];
        f[0] = 0x01;
        f[1] = (byte) fn;
        f[2] = 0x55;
        f[3] = 0x75;
        System.arraycopy(head, 0, f, 4, head.length);
        System.arraycopy(body, 0, f, 4 + head.length, body.length);
        f[f.length - 4] = 0x3A;
        f[f.length - 3] = (byte) 0x91;
        return Crc16.seal(f);
    }

    @Implementation
    protected static int DecMessage(Context context, byte[] msg, int m_msgId) {
        return 0;
    }

    @Implementation
    protected static int EncMessage(Context context, byte[] msg, int m_msgId) {
        return 0;
    }

    @Implementation
    protected static int SetCode(byte code1, byte code2) {
        return 0;
    }

    @Implementation
    protected static int SetPcbType(int pcbType) {
        return 0;
    }

    @Implementation
    protected static int SetBasePcbType(int pcbType) {
        return 0;
    }

    @Implementation
    protected static String TransferBaseString(Context context, int index, String cmd_buf, int msgIn) {
        return cmd_buf;
    }

    @Implementation
    protected static String Transfer09(Context context, int index, String cmd_buf, int msgId) {
        return cmd_buf;
    }

    @Implementation
    protected static String parseMOT(Context context, byte[] realData) {
        return realData == null ? "" : new String(realData, StandardCharsets.ISO_8859_1);
    }

    @Implementation
    protected static String getIDCode(Context context, String cbsCmdIn, int msgIn) {
        return "";
    }
}
