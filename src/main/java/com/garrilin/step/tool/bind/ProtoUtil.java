/*
 * Builds outgoing frames and takes incoming ones apart. Outgoing values get a leading 0x01 and an
 * inverted 8-bit sum, 0x7E and 0x7D are escaped as 7D 5E and 7D 5D, and 7E ends the frame, while
 * split undoes those escapes on received bytes. Other helpers cut payloads out of responses at
 * fixed offsets, run sum-based, XOR-based and marker-based validity checks, convert between hex,
 * binary and text, and round decimals. The only state is the ETX constant.
 */
package com.garrilin.step.tool.bind;

import android.annotation.SuppressLint;

import com.garrilin.step.ttoperator.util.ByteUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProtoUtil {

    public static final String ETX = ("7E");

    // 组装软件上位机与控制器间通信协议
    public static byte[] getProto(List<Integer> instrument) {
        // Inserts 0x01 into the caller's list, so the list changes and a second call adds another
        // 0x01. The sum uses the unescaped values. [0x10, 0x20] gives sum 0x31, inverted to 0xCE,
        // and the frame 01 10 20 CE 7E.
        instrument.add(0, 0x01);
        int countCheck = 0;
        List<String> list = new ArrayList<>();
        for (Integer i : instrument) {
            countCheck += i;
            if (i == 0x7e) {
                list.add("7D5E");
            } else if (i == 0x7d) {
                list.add("7D5D");
            } else {
                // Values above 255 contribute more than one byte, so 0x123 becomes 01 23.
                list.add(toHexString(i, 2));
            }
        }
        // The checksum is the low 8 bits of the sum of all values, 0x01 included, with its bits
        // inverted.
        String binary = hexToBinary(countCheck & 0xFF, 8);
        String hex = (binaryToHex(binary, 2)).toUpperCase();
        // The checksum can itself equal a reserved value, so it is escaped the same way as the
        // data.
        if (hex.equals("7E")) {
            list.add("7D5E");
        } else if (hex.equals("7D")) {
            list.add("7D5D");
        } else {
            list.add(hex);
        }
        list.add(ETX);
        StringBuilder builder = new StringBuilder();
        for (String itemTemp : list) {
            builder.append(itemTemp);
        }
        return hexStringToBytes(builder.toString());
    }

    // 在固定位置插入空格
    public static String addSpace(String old) {
        try {
            char[] cr = old.toCharArray();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < cr.length; i++) {
                builder.append(cr[i]);
                // Inserts a space after the characters at indices 5, 9 and length - 11, with only
                // one space where two of these coincide. A null input throws NullPointerException,
                // since the catch only covers NumberFormatException.
                if (i == 5 || i == 9 || i == (cr.length - 11)) {
                    builder.append(" ");
                }
            }
            return builder.toString();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String toHexString(int num, int count) {
        String str = Integer.toHexString(num);
        StringBuilder builder = new StringBuilder();
        int length = str.length();
        // Pads to count digits, then to an even length. 7 with count 2 gives "07", 0x123 gives
        // "0123", and negative numbers give eight digits.
        for (int i = length; i < count; i++) {
            str = "0" + str;
        }
        if (str.length() % 2 != 0) {
            str = "0" + str;
        }
        builder.append(str);
        return builder.toString().toUpperCase();
    }

    public static byte[] hexStringToBytes(String str) {
        if ((str == null) || str.equals("")) {
            return null;
        }
        str = str.toUpperCase();
        // An odd trailing character is ignored because length rounds down. Null or empty input
        // returns null.
        int length = str.length() / 2;
        char[] hexChars = str.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            d[i] = (byte) ((charToByte(hexChars[(i * 2)]) << 4) | charToByte(hexChars[(i * 2 + 1)]));
        }
        return d;
    }

    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 将10进制转换成指定长度的2进制
     */
    public static String hexToBinary(int num, int count) {
        String str = Integer.toBinaryString(num);
        StringBuilder builder = new StringBuilder();
        int length = str.length();
        // Zero-pads on the left without truncating, so 0x31 with 8 gives "00110001".
        for (int i = length; i < count; i++) {
            builder.append("0");
        }
        builder.append(str);
        return builder.toString();
    }

    /**
     * 对2进制码按位取反，转换成16进制字符串并按照指定长度返回
     */
    public static String binaryToHex(String str, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            String chr = str.substring(i, i + 1);
            // Any character other than "1" becomes "1". "00110001" inverts to "11001110", which is
            // 206 or "ce", then is padded to count and to an even length. An empty string throws
            // NumberFormatException.
            builder.append("1".equals(chr) ? "0" : "1");
        }
        Integer decimal = (new BigInteger(builder.toString(), 2)).intValue();
        String rt = Integer.toHexString(decimal);
        int length = rt.length();
        for (int i = length; i < count; i++) {
            rt = "0" + rt;
        }
        if (rt.length() % 2 != 0) {
            rt = "0" + rt;
        }
        return rt;
    }

    /**
     * 将毫秒转换成一个时间格式
     */
    @SuppressLint("SimpleDateFormat")
    public static String parseTime(long millions, String format) {
        // Uses the default locale and time zone, so output depends on device settings.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date(millions);
        return sdf.format(date);
    }

    /**
     * 将字节数组转换成一个十六进制字符串
     */
    public static String bytesToHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder print = new StringBuilder();
        for (byte aB : b) {
            // Masking keeps bytes unsigned and single digits get a leading zero, so {0x0A, (byte)
            // 0xFF} gives "0AFF".
            String hex = Integer.toHexString(aB & 0xff);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            print.append(hex.toUpperCase());
        }
        return print.toString();
    }

    /**
     * 将两个数组拼接个一个新的数组
     */
    public static byte[] byteArrJoin(byte[] conFirst, byte[] conSecond) {
        byte[] newArr = new byte[conFirst.length + conSecond.length];
        System.arraycopy(conFirst, 0, newArr, 0, conFirst.length);
        System.arraycopy(conSecond, 0, newArr, conFirst.length, conSecond.length);
        return newArr;
    }

    /**
     * 将字节数组转成16进制字符串，还原转义后以2位为单位进行拆分
     */
    public static List<String> split(byte[] str) {
        List<String> rt = new ArrayList<>();
        // Null input gives an empty list. Escapes are undone pair by pair, so only byte-aligned
        // 7D 5E and 7D 5D are restored.
        String ascii = hexToAscii(str);
        for (int i = 0; i < ascii.length(); i += 2) {
            String st = ascii.substring(i, i + 2);
            // The bound check stops a 7D in the last byte from reading past the end. For 7D 5D, st
            // stays "7D" and the 5D is skipped.
            if (st.equals("7D") && i + 4 <= ascii.length()) {
                String next = ascii.substring(i + 2, i + 4);
                if (next.equals("5E")) {
                    st = "7E";
                    i += 2;
                } else if (next.equals("5D")) {
                    i += 2;
                }
            }
            rt.add(st);
        }
        return rt;
    }

    /**
     * 字节数组转十六进制字符串
     */
    public static String hexToAscii(byte[] bytes) {
        return bytesToHexString(bytes);
    }
    /**
     * 十六进制转字符串
     */

    public static String hexToAscii(String hexString) {
        StringBuilder sb = new StringBuilder();
        // Each hex pair becomes one char by its code, so "4142" gives "AB". An odd last digit is
        // dropped by the length - 1 bound.
        for (int i = 0; i < hexString.length() - 1; i += 2) {
            String output = hexString.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    public static String getBodyAscii(byte[] responseString) {
        byte[] body = getBody(responseString);

        return ByteUtil.hexToAscii(body);
    }

    public static String getBodyAscii(byte[] responseString, int length) {
        byte[] body = getBodyBind(responseString, length);

        return ByteUtil.hexToAscii(body);
    }

    /**
     * 根据控制板协议格式截取指令内容
     */
    public static byte[] getBody(byte[] responseString) {
        return getBody(responseString, 2);
    }

    public static byte[] getBody(byte[] responseString, int orderLength) {
        try {
            // Drops the first byte, then orderLength bytes, then the last five. A 12-byte response
            // with orderLength 2 yields indices 3 to 6, and short or null input gives an empty
            // array.
            byte[] bytes = new byte[responseString.length - 6 - orderLength];
            System.arraycopy(responseString, orderLength + 1, bytes, 0, bytes.length);
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    public static byte[] getBodyBind(byte[] responseString, int length) {
        try {
            // Like getBody but drops only the last three bytes, so 10 bytes with length 2 yield
            // indices 3 to 6.
            byte[] bytes = new byte[responseString.length - 4 - length];
            System.arraycopy(responseString, length + 1, bytes, 0, bytes.length);
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * 默认保留3位小数
     */
    public static double parseDecimal(double ternary) {
        // new BigDecimal(double) takes the exact binary value, so half-up rounding applies to that
        // value rather than to the printed decimal.
        BigDecimal bigDecimal = new BigDecimal(ternary);
        return bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 保留bit位小数
     */
    public static double parseDecimal(double ternary, int bit) {
        BigDecimal bigDecimal = new BigDecimal(ternary);
        return bigDecimal.setScale(bit, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 解析校准时返回的信息
     */
    public static String[] adjustmentString(String content) {
        content = content.replace("\n", "");
        // Whitespace goes first so "} {" also becomes "}{", which puts each braced record on its
        // own line. Records missing any of ID, X, Y or Z are dropped, so "{ID:1,X:2,Y:3,Z:4}
        // {ID:2}" keeps only the first.
        content = content.replaceAll("\\s+", "");
        content = content.replace("}{", "}\n{");
        String[] strings = content.split("\n");
        List<String> contentLists = new ArrayList<>();
        for (String filterStr : strings) {
            if (filterStr.contains("ID") && filterStr.contains("X") && filterStr.contains("Y") && filterStr.contains("Z")) {
                contentLists.add(filterStr);
            }
        }
        strings = contentLists.toArray(new String[contentLists.size()]);
        return strings;
    }

    /**
     * true 表示有效连接
     */
    public static boolean XORCalcu(String byteHex) {
        byte[] bodyByte = ByteUtil.hexStringToByte(byteHex);
        boolean isAuthority = false, isAllZero = false;
        // Only 17 bytes can pass. The XOR of the first 16 must equal the 17th, and the bytes may
        // not all be zero, because an all-zero block meets the XOR test trivially. The -1 start
        // just marks that the first byte initializes the value.
        if (bodyByte.length == 17) {
            int orCalcu = -1;
            for (int i = 0; i < 16; i++) {
                byte b = bodyByte[i];
                if (orCalcu == -1) {
                    orCalcu = b & 0xFF;
                } else {
                    orCalcu ^= b & 0xFF;
                }
            }
            if (orCalcu == (bodyByte[16] & 0xFF)) {
                isAuthority = true;

            }
            orCalcu = 0;
            for (byte b : bodyByte) {
                orCalcu |= b & 0xFF;
            }
            if (orCalcu == 0) {
                isAllZero = true;
            }

        }
        return isAuthority && !isAllZero;
    }

    public static String getOrder(byte[] orderByte) {

        String ordersParams="";
        try {

            // Input shorter than five bytes is caught and returns an empty string.
            byte[] order={orderByte[3],orderByte[4]};

            ordersParams= ByteUtil.hexToAscii(order);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return ordersParams;
    }

    public static boolean isAvalite(byte[] origin) {
        try {

            // Sums every byte except the last two and keeps the low byte. Its nibbles, taken with
            // / 16 and % 16, index ProtoTypeConstant.AsciiToHex and must match the last two bytes.
            // Null or too-short input gives false.
            int currentNum = 0;
            //得到参与校验的位数
            for (int i = 0; i < origin.length - 2; i++) {
                currentNum += origin[i] & 0xff;
            }
            currentNum = currentNum & 0xFF;
            int highBit = currentNum / 16;
            int lowBit = currentNum % 16;
            if (origin[origin.length - 2] == ProtoTypeConstant.AsciiToHex[highBit] && origin[origin.length - 1] == ProtoTypeConstant.AsciiToHex[lowBit]) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean verifyRead(byte[] input) {
        try {
            // Checks only that the first byte is 0x02 and the last is 0x03, the values encode234
            // rewrites as escapes. Null or empty input gives false.
            if (input[0] == 2 && input[input.length - 1] == 3) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


}
