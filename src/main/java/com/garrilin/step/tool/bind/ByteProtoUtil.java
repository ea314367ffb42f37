/*
 * Static helpers that convert between bytes, hex text and numbers for a device protocol. They read
 * six-byte BCD timestamps, escape 0x02, 0x03 and 0x04 as two-byte sequences that start with 0x04
 * and undo that escaping, and compute a two-character checksum, a 16-bit CRC and a CRC32. Several
 * helpers treat hex text as little-endian, because reverse swaps the order of two-character byte
 * pairs and the int-to-ascii and ascii-to-int conversions pass values through it. Every method is
 * static and shares no state.
 */
package com.garrilin.step.tool.bind;

import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

public class ByteProtoUtil {

    /**
     * Reads the first four bytes as big-endian, so {0x00,0x00,0x01,0x02} gives 258. The masks stop
     * sign extension, and a first byte of 0x80 or more yields a negative int.
     */
    public static int byte4ToInt(byte[] b) {
        int b0 = b[0] & 0xFF;

        int b1 = b[1] & 0xFF;

        int b2 = b[2] & 0xFF;

        int b3 = b[3] & 0xFF;

        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;

    }

    /**
     * Expects BCD bytes in the order year, month, day, hour, minute, second, with the year counted
     * from 2000. {0x13,0x05,0x20,0x08,0x30,0x00} becomes 2013-05-20 08:30:00 in the default time
     * zone. Returns null for a missing or short buffer, or when all six bytes are zero.
     */
    public static Date getDateByBuffer(byte[] sTimeBuffer) {

        //判断缓冲区长度 是否够6位

        if (sTimeBuffer == null || sTimeBuffer.length < 6) {

            return null;

        }

        //2位年

        int year = convertByteToInt(sTimeBuffer[0]);

        // Calendar months start at 0, so a month byte of 0x01 becomes 0. This is also why the
        // all-zero test below compares month with -1.
        int month = convertByteToInt(sTimeBuffer[1]) - 1;

        int date = convertByteToInt(sTimeBuffer[2]);

        int HOUR = convertByteToInt(sTimeBuffer[3]);

        int MINUTE = convertByteToInt(sTimeBuffer[4]);

        int SECOND = convertByteToInt(sTimeBuffer[5]);

        //如果为0 当作无效时间

        if (year == 0 && month == -1 && date == 0 && HOUR == 0 && MINUTE == 0 && SECOND == 0) {

            return null;

        }

        //如果为13年 实际对应2013 相加得出实际对应的年

        year = year + 2000;

        // getInstance starts from the current moment and set(...) leaves the milliseconds alone,
        // so the Date keeps the current millisecond value. Out-of-range fields roll over under the
        // lenient calendar.
        Calendar calendar = Calendar.getInstance();

        calendar.set(year, month, date, HOUR, MINUTE, SECOND);

        return calendar.getTime();

    }

    /**
     * 将byte按两位16进制文本读取后，调用Integer.parseInt()按10进制转换为int
     */

    private static int convertByteToInt(byte b) {

        int value = 0;

        // Adding 256 forces three hex digits, so substring(1) always leaves two: 0x05 gives "105",
        // then "05", then 5. Those digits are then read as decimal, so 0x64 gives 64, and a nibble
        // from A to F makes parseInt throw NumberFormatException.
        int temp = (b & 0xFF) + 256;

        String str = Integer.toString(temp, 16).substring(1);

        value = Integer.parseInt(str);

        return value;

    }


    public static int getBitByPosition(int b, int position) {
        // Shift binds tighter than &, so this tests b & (1 << position). For b = 5, position 2
        // gives 1 and position 1 gives 0.
        return ((b & 1 << position) != 0) ? 0x01 : 0x00;
    }

    /**
     * @Title: toHexString
     * @Description: 16进制数组转为String
     * @return: String
     */
    public static String toHexString(byte[] buffer) {
        return toHexString(buffer, " ");
    }

    /**
     * Each byte becomes two lowercase hex digits followed by strSpace, including after the last
     * byte. {0x0A,(byte)0xFF} with " " gives "0a ff ", and a null buffer gives an empty string.
     */
    public static String toHexString(byte[] buffer, String strSpace) {
        try {
            StringBuilder sb = new StringBuilder();
            if (buffer != null) {
                for (byte aBuffer : buffer) {
                    String strTemp = Integer.toString((aBuffer & 0xFF) + 0x100, 16).substring(1);
                    sb.append(strTemp).append(strSpace);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "16进制转为String出错";
        }
    }


    /**
     * @Title: getFaultCode
     * @Description: 获取故障码
     * @return: int
     */
    public static int getFaultCode(byte firstCode, byte secondCode) {
        String firstStr, secondStr;
        firstStr = Integer.toHexString((firstCode & 0xFF) + 256).substring(1);
        secondStr = Integer.toHexString((secondCode & 0xFF) + 256).substring(1);
        // Joins the two bytes as the high and low halves of an unsigned 16-bit value, so 0x12 and
        // 0x34 give 0x1234, which is 4660.
        return Integer.parseInt(firstStr + secondStr, 16);
    }

    public static byte[] hexStringToBytes(String hexString) {
        if (TextUtils.isEmpty(hexString)) {
            return null;
        }
        // Spaces and commas are dropped first, so "0A, FF" reads as two bytes. The rest must have
        // an even length, because an odd last character makes charAt(i + 1) throw.
        hexString = hexString.replace(" ", "").replace(",", "")
                .toUpperCase();
        int length = hexString.length();
        byte[] d = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            d[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }
        return d;
    }

    public static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * @Title: getBytes
     * @Description: 将字符串逐字符转为byte值
     * @return: byte[]
     */
    public static byte[] getBytes(String str) {
        char char_s[] = str.toCharArray();
        byte byte_s[] = new byte[char_s.length];
        for (int i = 0; i < char_s.length; i++) {
            byte_s[i] = (byte) char_s[i];
        }
        return byte_s;
    }

    /**
     * @Title: encode234 byte
     * @Description: 对字节流进行234转义处理(数组:byte[] )
     * @return: byte[]
     */
    public static byte[] encode234(byte[] original) {
        if (original == null) {
            return null;
        }
        byte[] currentByte;
        // Each byte expands to at most two, so twice the input length always fits, and copyOf then
        // trims to the count written. {0x01,0x02,0x05} becomes {0x01,0x04,0x06,0x05}.
        byte[] temp = new byte[original.length * 2];
        int i = 0;
        for (byte aOriByte : original) {
            switch (aOriByte) {
                case 0x02:
                    temp[i] = 4;
                    temp[++i] = 6;
                    break;
                case 0x03:
                    temp[i] = 4;
                    temp[++i] = 7;
                    break;
                case 0x04:
                    temp[i] = 4;
                    temp[++i] = 4;
                    break;
                default:
                    temp[i] = aOriByte;
                    break;
            }
            i++;
        }
        currentByte = Arrays.copyOf(temp, i);
        return currentByte;
    }

    /**
     * @Title: encode234
     * @Description: 对字节流进行234转义处理(数组:Byte[] )
     * @return: byte[]
     */
    public static byte[] encode234(Byte[] original) {
        if (original == null) {
            return null;
        }
        byte[] currentByte;

        byte[] temp = new byte[original.length * 2];
        int i = 0;
        for (Byte aOriginal : original) {
            // Unboxing for the switch throws NullPointerException on a null element. Otherwise
            // this matches the byte[] overload.
            switch (aOriginal) {
                case 0x02:
                    temp[i] = 4;
                    temp[++i] = 6;
                    break;
                case 0x03:
                    temp[i] = 4;
                    temp[++i] = 7;
                    break;
                case 0x04:
                    temp[i] = 4;
                    temp[++i] = 4;
                    break;
                default:
                    temp[i] = aOriginal;
                    break;
            }
            i++;
        }
        currentByte = Arrays.copyOf(temp, i);
        return currentByte;
    }

    /**
     * @Title: decode234
     * @Description: 对字节流进行234反转义处理
     * @return: byte[]
     */
    public static byte[] decode234(byte[] original) {
        byte[] temp = new byte[original.length];
        int j = 0;
        for (int i = 0; i < original.length; i++) {
            // A 0x04 followed by 0x06, 0x07 or 0x04 collapses to 0x02, 0x03 or 0x04, and i++ skips
            // the second byte. After any other byte the 0x04 is copied as is and the next byte is
            // handled on the next pass. The output is never longer than the input.
            if (original[i] == 4) {
                switch (original[i + 1]) {
                    case 6:
                        temp[j] = 0x02;
                        i++;
                        break;
                    case 7:
                        temp[j] = 0x03;
                        i++;
                        break;
                    case 4:
                        temp[j] = 0x04;
                        i++;
                        break;
                    default:
                        temp[j] = original[i];
                        break;
                }
            } else {
                temp[j] = original[i];
            }
            j++;
        }
        return Arrays.copyOf(temp, j);
    }

    /**
     * @Title: calcValidCode
     * @Description: 计算校验码
     * @return: byte[]
     */
    public static byte[] calcValidCode(byte[] dataByte, int fromIndex, int endIndex) {

        byte[] validCode = new byte[2];

        int currentNum = 0;// 校验和
        // endIndex is inclusive, and zero or negative means the last byte. A negative fromIndex is
        // raised to 0.
        if (endIndex <= 0) {// 末尾索引
            endIndex = dataByte.length - 1;
        }
        if (fromIndex <= 0) {// 开始索引
            fromIndex = 0;
        }
        for (int i = fromIndex; i <= endIndex; i++) {
            currentNum += dataByte[i] & 0xff;
        }

        byte[] temp = new byte[]{0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};
        // Only the low byte of the sum counts, and its high and low nibbles each index the
        // 16-entry table. A sum of 300 (0x12C) keeps 0x2C and picks entries 2 and 12.
        validCode[0] = temp[(currentNum & 0xFF) >> 4];
        validCode[1] = temp[(currentNum & 0xFF) & 0x0F];

        return validCode;
    }

    /**
     * @Title: validateDataPackage
     * @Description: 校验包的有效性
     * @return: boolean
     */
    public static boolean validateDataPackage(byte[] dataByte) {
        if (dataByte != null && dataByte.length > 6) {
            int dataLength = dataByte.length;
            byte SerialCheckCodeFirstOriginal = dataByte[dataLength - 3];// 原始第一位校验码
            byte SerialCheckCodeSecondOriginal = dataByte[dataLength - 2];// 原始第二位校验码
            // The sum covers index 1 through length - 4 and is compared with the two bytes before
            // the final one. For a 10-byte packet it sums indices 1 to 6 and compares the result
            // with indices 7 and 8.
            byte[] currentCheckCode = calculateValidCode(dataByte, 1, dataLength - 4);// 根据协议，计算出来的校验码
            if (currentCheckCode[0] == SerialCheckCodeFirstOriginal && currentCheckCode[1] == SerialCheckCodeSecondOriginal) {
                return true;
            }
            return false;
        }
        return false;
    }

    // 不做校验，始终返回true
    public static boolean validateCRC(byte[] dataByte) {

        return true;

    }

    /**
     * @Title: calculateValidCode
     * @Description: 计算校验码
     * @return: byte[]
     */
    public static byte[] calculateValidCode(byte[] dataByte, int fromIndex, int endIndex) {

        byte[] validCode = new byte[2];

        int currentNum = 0;// 校验和
        if (endIndex <= 0) {// 末尾索引
            endIndex = dataByte.length - 1;
        }
        if (fromIndex <= 0) {// 开始索引
            fromIndex = 0;
        }
        for (int i = fromIndex; i <= endIndex; i++) {
            currentNum += dataByte[i] & 0xff;
        }
        // Same sum and nibble split as calcValidCode, with the characters taken from
        // ProtoTypeConstant.AsciiToHex at indices 0 to 15.
        validCode[0] = ProtoTypeConstant.AsciiToHex[(currentNum & 0xFF) >> 4];
        validCode[1] = ProtoTypeConstant.AsciiToHex[(currentNum & 0xFF) & 0x0F];

        return validCode;
    }

    // 将字符串组装为发送指令的ByteBuffer
    public static byte[] getAddressBuffer(String address) {
        // Decimal text becomes uppercase hex padded to at least two characters, encoded with the
        // default charset. "250" gives "FA" and "8" gives "08". Non-numeric text throws
        // NumberFormatException, and values above 255 give more than two characters.
        String data16 = Integer.toHexString(Integer.parseInt(address)).toUpperCase();
        if (data16.length() == 1) {
            data16 = "0" + data16;
        }
        return data16.getBytes();
    }

    public static String getCrc(byte[] buffer) {
        // crc寄存器
        int CRC = 0x00ffff;
        // 多项式
        int POLYNOMIAL = 0x0098E5;

        for (int j = 0; j < buffer.length; j++) {
            // Each byte is XORed into the low 8 bits of the register only. The register then
            // shifts right eight times and XORs in the polynomial whenever the bit shifted out is
            // 1. Starting from 0xFFFF, it stays within 16 bits.
            CRC = (CRC & 0xFF00) | ((CRC & 0x00FF) ^ (buffer[j] & 0xFF));
            for (int i = 0; i < 8; i++) {

                if ((CRC & 0x01) > 0) {

                    CRC = CRC >> 1 ^ POLYNOMIAL;

                } else {
                    CRC = CRC >> 1;
                }
            }

        }

        // The result is padded to four digits and its two byte pairs are swapped, so 0x1A2B
        // returns "2B1A".
        return reverse(ByteProtoUtil.addZero(Integer.toHexString(CRC).toUpperCase(), 4));


    }


    /**
     * 把int转hex，不满位0补全
     */
    public static byte[] intToAsciiHexBytes(int i, int bits) {

        return intToAscii(i, bits).getBytes();
    }


    public static String intToAscii(int i, int bits) {

        String hex = Integer.toHexString(i);
        String ascii = addZero(hex, bits);

        // Padding comes before the swap, so the zeros end up last. For i = 300 and bits = 4 the
        // steps are "12c", "012c", "2c01", then "2C01". An odd length makes reverse return an
        // empty string.
        return reverse(ascii).toUpperCase();
    }


    /**
     * 不够位数前补0
     */
    public static String addZero(String src, int reqLength) {
        return addSymbol(src, "0", reqLength);
    }

    public static String addSymbol(String src, String symbol, int reqLength) {
        // Adds one copy of symbol per missing character, so a multi-character symbol overshoots
        // reqLength. Null input, or input already long enough, is returned unchanged and never
        // truncated.
        if (null != src && src.length() < reqLength) {
            int difference = reqLength - src.length();
            for (int i = 0; i < difference; i++) {
                src = symbol + src;
            }
            return src;
        }
        return src;
    }

    /**
     * 字符串ascii 转10进制字符串
     */
    public static String asciiToDecimalStr(String src) {

        //解析居然是反的
        String recivedData = ByteProtoUtil.asciiToInt(src) + "";

        return recivedData;
    }


    public static Integer asciiHexToInt(byte[] src) {
        String dataSrc = new String(src);
        //解析居然是反的
        Integer sArry = ByteProtoUtil.asciiToInt(dataSrc);

        return sArry;
    }


    public static Integer asciiToInt(String src) {
        // Swaps the pairs before parsing, so "2C01" becomes "012C", which is 300. intValue keeps
        // the low 32 bits, and an empty swap result makes BigInteger throw NumberFormatException.
        String result = ByteProtoUtil.reverse(src);
        BigInteger bi = new BigInteger(result, 16);
        return bi.intValue();

    }

    public static String asciiToSymbolShortDecimal(String src) {
        try {

            // A single character cannot be pair-swapped, so it is parsed as is. shortValue keeps
            // the low 16 bits as signed, so "0080" becomes "8000" and gives "-32768". A parse
            // failure returns null.
            if (src.length() > 1) {
                src = ByteProtoUtil.reverse(src);
            }
            BigInteger bi = new BigInteger(src, 16);

            return bi.shortValue() + "";
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String asciiToSymbolIntDecimal(String src) {
        try {
            // Returns the signed 32-bit value as text, so "FFFFFFFF" gives "-1", or null if
            // parsing fails.
            String result = ByteProtoUtil.reverse(src);


            BigInteger bi = new BigInteger(result, 16);

            return bi.intValue() + "";
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String reverse(String old) {
        try {
            char[] cr = old.toCharArray();
            List<String> strings = new ArrayList<>();
            // Steps two characters at a time, so "1A2B3C" becomes "3C2B1A". An odd length or a
            // null input throws, and the catch turns that into an empty string.
            for (int i = 0; i < cr.length; i += 2) {
                String temp = "" + cr[i] + cr[i + 1];
                strings.add(temp);
            }
            Collections.reverse(strings);
            StringBuilder sb = new StringBuilder();
            for (String s : strings) {
                sb.append(s);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getHex(String hex, int length) {
        StringBuilder sb = new StringBuilder();
        int i = hex.length();
        // Left-pads with zeros to length and uppercases, so "1f" with 4 gives "001F". Longer input
        // is kept whole.
        for (i = hex.length(); i < length; i++) {
            sb.append("0");
        }
        sb.append(hex);
        return sb.toString().toUpperCase();

    }


    public static long encrypt(byte[] source) { // CRC32校验

        // Returns the standard CRC-32 of the whole array as an unsigned value in a long.
        CRC32 crc32 = new CRC32();

        crc32.update(source);

        return crc32.getValue();


    }

    public static void main(String[] args) {
        byte[] bytes = {0x31, 0x30, 0x30, 0x30, 0x30, 0x32, 0x30, 0x33, 0x35, 0x33, 0x30, 0x64, 0x30, 0x41, 0x34, 0x30, 0x30, 0x31, 0x34, 0x30, 0x30, 0x30,
                0x30, 0x31, 0x30, 0x31};
        getCrc(bytes);

        // 100 is 0x64, and reading its digits as decimal prints 64.
        System.out.println(convertByteToInt((byte) 100));
    }


}
