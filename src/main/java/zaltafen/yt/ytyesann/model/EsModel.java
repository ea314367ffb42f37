/*
 * Helpers for bit tests, left padding and hex substring parsing, plus thin wrappers over YTESRW
 * register reads and writes. Both read wrappers wait 100 ms before each read. readMPUG1 also
 * checks the reply length and strips its framing.
 */
package zaltafen.yt.ytyesann.model;

import zaltafen.yt.ytyesann.YTESRW;

public class EsModel {

    public static boolean isBitV1(int b, int position) {
        boolean set = false;
        if (position == 0) {
            if ((b & 1) > 0) {
                set = true;
            }
            return set;
        }
        if (((b >> position) & 1) > 0) {
            set = true;
        }
        return set;
    }

    /**
     * insert must be non-empty, or the loop never ends. A multi-character insert can make the
     * result longer than length.
     */
    public static String PadLeft(String str, int length, String insert) {
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < length) {
            sb.insert(0, insert);
        }
        return sb.toString();
    }

    /**
     * An empty string gives 0. Otherwise the slice is read as hex, so ("00FF", 2, 2) gives 255.
     */
    public static int S2Int(String data, int start, int length) {
        if (data.length() == 0) {
            return 0;
        }
        return Integer.parseInt(data.substring(start, start + length), 16);
    }

    public static String readMPUG(String addr, int len) throws Exception {
        Thread.sleep(100);
        return YTESRW.ReadMPU(addr, len, 170, 0);
    }

    public static String readMPUG1(String addr, int len) throws Exception {
        Thread.sleep(100);
        String data = YTESRW.ReadMPU(addr, len, 170, 0);
        // A valid reply is a 6-character header, 4 hex digits per register, and 4 trailing
        // characters. For len 7 that is 38 characters, and the 28 data digits are returned.
        if (data == null || data.length() != len * 4 + 10) {
            throw new Exception("read 长度异常");
        }
        return data.substring(6, len * 4 + 6);
    }

    public static String writeMPUG(String addr, String value) throws Exception {
        return YTESRW.WriteMPU(addr, value, 60);
    }
}
