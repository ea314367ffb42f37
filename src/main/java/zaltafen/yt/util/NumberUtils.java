/*
 * Static helpers that turn hex strings from device data into scaled decimal text, signed 16-bit
 * values and zero-padded binary strings, and that test or list the set bits of integers.
 * getDecimalSign builds on getSign, and the others stand alone. No state is kept between calls.
 */
package zaltafen.yt.util;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class NumberUtils {
    /**
     * 16 to 10
     * power: divide by 10^power
     * <p>
     * places 保留几位小数
     */
    public static String getDecimal(String value, int power, int places) {
        // Null or empty input is returned unchanged. Other text is parsed as hex into an int, so
        // non-hex text throws NumberFormatException. Example: "1F4" is 500, power 1 gives 50.0,
        // and places 2 yields "50.00".
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        double res = Integer.valueOf(value, 16);
        res = res / Math.pow(10, power);
        BigDecimal bigDecimal = new BigDecimal(res);
        bigDecimal = bigDecimal.setScale(places, RoundingMode.HALF_UP);
        return String.valueOf(bigDecimal);
    }

    /**
     * true,bit == 1    (1 << bit) & v == 1
     * false,bit ==0    (1 << bit) & v == 0
     */
    public static boolean isBitV1(int b, int num) {
        // Bits count from the least significant one: b = 5 (binary 101) gives true for num 0 and 2
        // and false for num 1.
        if (num == 0) {
            return (b & 0x1) > 0;
        }
        return ((b >> num) & 0x1) > 0;
    }

    /**
     * Same test on a long, so positions up to 63 can be read.
     */
    public static boolean isBitV1(long b, int num) {
        if (num == 0) {
            return (b & 0x1l) > 0;
        }
        return ((b >> num) & 0x1l) > 0;
    }

    /**
     * 有符号的数据68FF 算出来的结果
     */
    public static String getSign(String temp) {
        // Reads the hex as a 16-bit two's-complement value: "FFFE" is 65534, which is above 32767,
        // so 65534 − 65536 gives "-2"; "7FFF" stays "32767".
        int i_temp = Integer.valueOf(temp, 16);
        if (i_temp > 32767) {
            return String.valueOf(i_temp - 0x10000);
        } else {
            return String.valueOf(i_temp);
        }
    }

    /**
     * Like getDecimal, but the hex is made signed through getSign first: "FF9C" becomes -100,
     * power 1 gives -10.0, and places 1 yields "-10.0".
     */
    public static String getDecimalSign(String value, int power, int places) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        double res = Double.parseDouble(getSign(value));
        res = res / Math.pow(10, power);
        BigDecimal bigDecimal = new BigDecimal(res);
        bigDecimal = bigDecimal.setScale(places, RoundingMode.HALF_UP);
        return String.valueOf(bigDecimal);
    }

    /**
     * v中的1 的个数
     */
    public static int getCount(int v) {
        // Counts the '1' characters of the binary text. A negative v is rendered in 32-bit two's
        // complement, so -1 gives 32.
        int c = 0;
        String s = Integer.toBinaryString(v);
        LogModel.i("YT**NumberUtils", "s," + s);
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '1'){
                c++;
            }
        }
        LogModel.i("YT**NumberUtils", "c," + c);
        return c;
    }

    /**
     * 只做了16位的数据
     */
    public static List getListA(int v) {
        // Pads to 16 binary digits and names each set bit "A" plus its position, highest first: v
        // = 5 is "0000000000000101", which gives [A2, A0].
        StringBuilder s = new StringBuilder(Integer.toBinaryString(v));
        LogModel.i("YT**NumberUtils", v + "," + s);
        while (s.length() < 16) {
            s.insert(0, "0");
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '1') {
                list.add("A" + (15 - i));
            }
        }
        LogModel.i("YT**NumberUtils", "c," + list.size());
        return list;
    }

    /**
     * Keeps the low 8 bits and left-pads with zeros to four digits per input character: "F" gives
     * "1111" and "0F" gives "00001111". Null or empty input gives eight zeros.
     */
    public static String hexByte2Binary(String b) {
        if (b != null && !b.equals("")) {
            //变为二进制补足
            StringBuilder BD = new StringBuilder(Integer.toBinaryString(Integer.parseInt(b, 16) & 0xff));
            //补足0
            while (BD.length() < b.length() * 4)
                BD.insert(0, "0");
            return BD.toString().toUpperCase();
        } else {
            return "00000000";
        }
    }

    /**
     * Same as hexByte2Binary but keeps 16 bits: "1234" gives "0001001000110100". Null or empty
     * input gives sixteen zeros.
     */
    public static String hexWord2Binary(String w) {
        if (w != null && !w.equals("")) {
            //变为二进制
            StringBuilder BD = new StringBuilder(
                    Integer.toBinaryString(Integer.parseInt(w, 16) & 0xffff));
            //补足0
            while (BD.length() < w.length() * 4)
                BD.insert(0, "0");

            return BD.toString().toUpperCase();
        } else {
            return "0000000000000000";
        }
    }


}
