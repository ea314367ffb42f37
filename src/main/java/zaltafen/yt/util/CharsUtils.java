package zaltafen.yt.util;

import java.nio.charset.StandardCharsets;

/**
 * Character/hex conversion for the text registers of the door (DR) boards, one byte per character.
 */
public class CharsUtils {

    /** "AB" gives "4142". */
    public static String convertStringToHex(String str) {
        return StringUtils.AsciiToHex(str);
    }

    /** "4142" gives "AB"; each pair of hex digits becomes one character (00 stays a NUL char). */
    public static String convertHexToChar(String hex) {
        if (hex == null) {
            return "";
        }
        return new String(StringUtils.hexStr2Bytes(hex), StandardCharsets.ISO_8859_1);
    }
}
