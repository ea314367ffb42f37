// Stand-in for the vendor jar class codec.HexDecoder, written from its callers in this project
// (com.garrilin.ytlibrary.YtDataParse): decodes fields of controller memory read as hex text, two characters a
// byte. The rules are those of the project's own com.fenvoto.mpua.remote.YtDataModel for the same fields
// (getDecimal, getDrState/getDrArea, versionFormat, getASCII).
package codec;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class HexDecoder {
    private HexDecoder() {
    }

    /**
     * A hex word divided by 10^multiple, with count decimals (half up): "01F4" with 1,1 gives "50.0", with 2,2
     * gives "5.00". Null or empty text is returned as it is.
     */
    public static String decodeScaled(String hex, int multiple, int count) {
        if (hex == null || hex.isEmpty()) return hex;
        double value = Long.parseLong(hex, 16) / Math.pow(10, multiple);
        return String.valueOf(new BigDecimal(value).setScale(count, RoundingMode.HALF_UP));
    }

    /**
     * A door state byte: 00 fully open, 01 fully closed, 02 opening, 03 closing. A two-byte door area word gives
     * FFFF door zone, 0000 outside the door zone. Anything else is "NG".
     */
    public static String decodeDoorState(String hex) {
        if (hex == null) return "NG";
        switch (hex.toUpperCase()) {
            case "00":
                return "开到底";
            case "01":
                return "关到底";
            case "02":
                return "开门中";
            case "03":
                return "关门中";
            case "FFFF":
                return "门区";
            case "0000":
                return "非门区";
            default:
                return "NG";
        }
    }

    /**
     * A 12-byte version block (24 hex characters) read as text. When its ninth byte is 00 or 20 (blank) the
     * version is the first 8 characters, or "-" if the block is empty (first byte 00); otherwise "ABCDEFGHIJKL"
     * becomes "ABCDEFGHI.JK.L".
     */
    public static String decodeVersion(String hex) {
        String text = decode(hex);
        String ninth = hex.substring(16, 18);
        if ("00".equals(ninth) || "20".equals(ninth)) {
            if ("00".equals(hex.substring(0, 2))) return "-";
            return text.substring(0, 8);
        }
        return text.substring(0, 9) + "." + text.substring(9, 11) + "." + text.substring(11);
    }

    /**
     * Hex text to characters, one a byte: letters, digits, blank and '.' are kept, any other byte (or a pair that
     * is not hex) shows as '*'; an odd last character is ignored.
     */
    public static String decode(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length() / 2; i++) {
            try {
                char c = (char) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == ' ' || c == '.') {
                    sb.append(c);
                } else {
                    sb.append('*');
                }
            } catch (NumberFormatException e) {
                sb.append('*');
            }
        }
        return sb.toString();
    }
}
