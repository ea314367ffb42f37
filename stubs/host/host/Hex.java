// Host stand-in (tests only): hex text helpers for the stand-ins.
package host;

/** Upper-case hex text to bytes and back; spaces are ignored. */
public final class Hex {
    private Hex() {}

    public static String encode(byte[] b) {
        return encode(b, 0, b.length);
    }

    public static String encode(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = off; i < off + len; i++) sb.append(String.format("%02X", b[i] & 0xFF));
        return sb.toString();
    }

    public static byte[] decode(String s) {
        String h = s == null ? "" : s.replaceAll("\\s+", "");
        if (h.length() % 2 != 0) throw new IllegalArgumentException("odd hex length: " + s);
        byte[] out = new byte[h.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
