/*
 * Reads the result of step-height (阶高) learning from controller memory through Y15RW and turns it
 * into display text. getHighError reads a 16-bit flag word and adds one numbered row per set bit
 * from 0 to 13, then a closing row with the raw word. Some rows get detail from disposeBit0,
 * disposeSds or disposeDls, which read further addresses. getApsScope lists floors whose per-floor
 * value is out of range, and clearApsScope takes that list and writes one command per floor. Every
 * read takes its data as hex text starting at character 6 of the returned string.
 */
package com.fenvoto.mpua.models;

import android.content.Context;
import android.text.TextUtils;

import com.fenvoto.mpua.Y15Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.MFCUtil;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytapp.YTConstants;

/**
 * 阶高
 */
public class HighModel {

    /**
     * For floors 1..aFloor it reads one 2-byte word per floor at 0x800780 + 2i - 2, so floor 3 is
     * read at 0x800784. If aFloor is zero or negative the loop does not run and the list is empty.
     * Floors are returned as decimal strings in ascending order.
     */
    public static List getApsScope(int aFloor) throws Exception {
        List<String> list = new ArrayList<>();
        int mI9;
        for (int i = 1; i <= aFloor; i++) {
            // Characters 6 to 10 are the four hex digits of the 2-byte word.
            String hexStr = Y15RW.readAddr(Long.parseLong("800780", 16) + (i * 2) - 2, 2).substring(6, 10);
            mI9 = Integer.parseInt(hexStr, 16);
            // A word above 32767 is folded to 65535 - value so both directions become a magnitude.
            // For example, 0xFFE0 (65504) becomes 31, which passes the > 30 test below.
            if (mI9 > 32767) {
                mI9 = 65535 - mI9;
            }
            if (mI9 > 30) {
                list.add(String.valueOf(i));
            }
        }
        return list;
    }

    /**
     * Entries must be decimal strings, as getApsScope produces. Floor n is written as "8019FFFF"
     * plus n in four uppercase hex digits, so floor 12 gives "8019FFFF000C". A non-numeric entry
     * throws partway through the list, and the writes already made are kept.
     */
    public static void clearApsScope(List aList) throws Exception {
        for (int i = 0; i < aList.size(); i++) {
            int mI9 = Integer.parseInt((String) aList.get(i));
            Y15RW.writeAddr(0x407320, 6, "8019" + "FFFF"
                    + String.format("%04X", mI9));
        }
    }

    /**
     * Y15RW.initReadY15 runs before any read. Each row is a map with the single key "name".
     */
    public static ArrayList getHighError(Context context) throws Exception {
        Y15RW.initReadY15();
        ArrayList<Map<String, String>> arrayList = new ArrayList<>();
        String hexStr = Y15RW.readAddr(0x4029E0, 2).substring(6, 10);
        int mE0 = Integer.parseInt(hexStr, 16);
        // tips holds the raw flag word in hex. It is always appended as a last row, so the list is
        // never empty.
        String tips = " - " + hexStr;
        LogModel.i("YT**HighModel", hexStr + ",e0:" + mE0);
        // index counts only set bits, so rows are numbered 1, 2, ... in bit order. With bits 1 and
        // 4 set, the rows read "1、...(-1)" and "2、...(-4)".
        int index = 0;
        String des;
        if (Y15Model.isBitV1(mE0, 0)) {
            StringBuilder sbError = new StringBuilder("阶高测定中途停止");
            // If the fault-code lookup throws, its message is added to the text instead of
            // stopping the whole report.
            try {
                String error = disposeBit0(context);
                if (!TextUtils.isEmpty(error)) {
                    sbError.append("\n\t故障: ").append(disposeBit0(context));
                }
            } catch (Exception e) {
                sbError.append("\n\t").append(e.getMessage());
            }
            des = sbError.toString();
            LogModel.i("YT**HighModel", des);
            index++;
            Map<String, String> map = new HashMap<>();
            map.put("name", index + "、" + des + "(-0)");
            arrayList.add(map);
        }
        if (Y15Model.isBitV1(mE0, 1)) {
            // Only the first data byte (characters 6 to 8) is used, as a decimal floor value.
            hexStr = Y15RW.readAddr(0x408421, 3).substring(6, 8);
            int b17 = Integer.valueOf(hexStr, 16);
            des = "楼层参数为: " + b17 + " , " + "超出范围";
            LogModel.i("YT**HighModel", des);
            index++;
            Map<String, String> map = new HashMap<>();
            map.put("name", index + "、" + des + "(-1)");
            arrayList.add(map);
        }
        if (Y15Model.isBitV1(mE0, 2)) {
            hexStr = Y15RW.readAddr(0x408421, 5).substring(6, 8);
            int b17 = Integer.parseInt(hexStr, 16);
            hexStr = Y15RW.readAddr(0x4023A7, 6).substring(6, 8);
            int mI9 = Integer.parseInt(hexStr, 16);
            des = "诱导板数量: " + mI9 + " , " + "设定楼层数量: " + b17 + " , " + "不一致";
            LogModel.i("YT**HighModel", des);
            index++;
            Map<String, String> map = new HashMap<>();
            map.put("name", index + "、" + des + "(-2)");
            arrayList.add(map);
        }
        if (Y15Model.isBitV1(mE0, 3)) {
            des = "极限开关位置安装异常";
            LogModel.i("YT**HighModel", des);
            index++;
            Map<String, String> map = new HashMap<>();
            map.put("name", index + "、" + des + "(-3)");
            arrayList.add(map);
        }
        if (Y15Model.isBitV1(mE0, 4)) {
            des = "层高太低";
            LogModel.i("YT**HighModel", des);
            index++;
            Map<String, String> map = new HashMap<>();
            map.put("name", index + "、" + des + "(-4)");
            arrayList.add(map);
        }
        if (Y15Model.isBitV1(mE0, 5)) {
            des = disposeSds();
            LogModel.i("YT**HighModel", des);
            index++;
            Map<String, String> map = new HashMap<>();
            map.put("name", index + "、" + des + "(-5)");
            arrayList.add(map);
        }
        if (Y15Model.isBitV1(mE0, 6)) {
            // Bit 0 of this byte chooses the fixed message. Otherwise the message names the
            // highest set bit among the lowest i17 bits of iC0.
            hexStr = Y15RW.readAddr(0x407148, 1).substring(6, 8);
            int b48 = Integer.parseInt(hexStr, 16);
            LogModel.i("YT**HighModel", "48:" + b48);
            if (Y15Model.isBitV1(b48, 0)) {
                des = "电梯在DLS时，FML不入力(-6)";
            } else {
                hexStr = Y15RW.readAddr(0x408417, 5).substring(6, 8);
                int i17 = Integer.valueOf(hexStr, 16);
                hexStr = Y15RW.readAddr(0x4071C0, 6).substring(6, 8);
                int iC0 = Integer.valueOf(hexStr, 16);
                LogModel.i("YT**HighModel", "i17:" + i17 + "ic0:" + iC0);
                int sds = 0;
                // The last match wins, so sds is the 1-based position of the highest set bit. With
                // i17 = 4 and iC0 = 0b0110 the result is 3, giving "SDS3U". A result of 0 means
                // none of those bits is set.
                for (int i = 0; i < i17; i++) {
                    if (Y15Model.isBitV1(iC0, i)) {
                        sds = i + 1;
                    }
                }
                if (sds == 0) {
                    des = "电梯在DLS时，FML不入力，和（或）上端阶的SDS异常入力(-6)";
                } else {
                    des = "电梯在DLS时，FML不入力，和（或）SDS" + sds + "U"
                            + " 异常入力(-6)";
                }
            }
            LogModel.i("YT**HighModel", des);
            index++;
            Map<String, String> map = new HashMap<>();
            // The "(-6)" suffix is already part of des here, so unlike the other rows it is not
            // appended again.
            map.put("name", index + "、" + des);
            arrayList.add(map);
        }
        if (Y15Model.isBitV1(mE0, 7)) {
            des = "重做阶高，再次失败，" + YTConstants.PLEASE_CONTACT;
            LogModel.i("YT**HighModel", des);
            index++;
            Map<String, String> map = new HashMap<>();
            map.put("name", index + "、" + des + "(-7)");
            arrayList.add(map);
        }
        if (Y15Model.isBitV1(mE0, 8)) {
            des = disposeDls();
            LogModel.i("YT**HighModel", des);
            index++;
            Map<String, String> map = new HashMap<>();
            map.put("name", index + "、" + des + "(-8)");
            arrayList.add(map);
        }
        if (Y15Model.isBitV1(mE0, 9)) {
            des = "付APS时阶高学习时APS进不了学习模式";
            index++;
            Map<String, String> map = new HashMap<>();
            map.put("name", index + "、" + des + "(-9)");
            arrayList.add(map);
        }
        if (Y15Model.isBitV1(mE0, 10)) {
            des = "付APS时阶高学习时APS下Refposi写入失败";
            index++;
            Map<String, String> map = new HashMap<>();
            map.put("name", index + "、" + des + "(-10)");
            arrayList.add(map);
        }
        if (Y15Model.isBitV1(mE0, 11)) {
            des = "阶高完成旗标写入失败";
            index++;
            Map<String, String> map = new HashMap<>();
            map.put("name", index + "、" + des + "(-11)");
            arrayList.add(map);
        }
        if (Y15Model.isBitV1(mE0, 12)) {
            des = "实测隔磁板长度与式样设定不匹配";
            index++;
            Map<String, String> map = new HashMap<>();
            map.put("name", index + "、" + des + "(-12)");
            arrayList.add(map);
        }
        if (Y15Model.isBitV1(mE0, 13)) {
            des = "付APS时APS楼层错误，或阶高表读取超时";
            index++;
            Map<String, String> map = new HashMap<>();
            map.put("name", index + "、" + des + "(-13)");
            arrayList.add(map);
        }
        // When no bit is set, the single row is "无" followed by the raw word. Otherwise the raw
        // word follows the numbered rows as an unnumbered row.
        if (arrayList.isEmpty()) {
            Map<String, String> map = new HashMap<>();
            map.put("name", "无" + tips);
            arrayList.add(map);
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("name", tips);
            arrayList.add(map);
        }
        return arrayList;
    }

    /**
     * Reads 11 words at 0x403400 + 2i. Each set bit becomes a two-hex-digit code: the word index,
     * then the bit number. Codes "00", "70", "71" and "56" are skipped. Every other code is
     * appended as a new line " code : title" using MFCInfo. The result is an empty string when
     * nothing qualifies.
     */
    private static String disposeBit0(Context context) throws Exception {

        StringBuilder sbCode = new StringBuilder();
        // 逐字读取故障位，每一位对应一个两位十六进制代码
        for (int i = 0; i < 11; i++) {
            String hexStr = Y15RW.readAddr(0x403400 + (i * 2), 2).substring(6, 10);
            int indexNum = Integer.parseInt(hexStr, 16) & 0xFFFF;
            // The binary text is left-padded to 16 characters, so character j stands for bit 15 -
            // j.
            StringBuilder sb = new StringBuilder(Integer.toBinaryString(indexNum));
            while (sb.length() < hexStr.length() * 4) {
                sb.insert(0, "0");
            }

            char[] mChars = sb.toString().toCharArray();
            String[] mCodes = new String[]{"70", "71", "56"};
            MFCInfo mfcInfo = new MFCInfo(context);
            for (int j = 0; j < mChars.length; j++) {
                if (mChars[j] == '1') {

                    // Example: word 10 with bit 3 set gives "A3", and word 5 with bit 6 set gives
                    // "56", which is then skipped.
                    String c = Integer.toString(i, 16).toUpperCase()
                            + Integer.toString(15 - j, 16).toUpperCase();
                    LogModel.i("YT**HighModel", "code:" + !Arrays.asList(mCodes).contains(c));
                    if (!"00".equals(c) && !Arrays.asList(mCodes).contains(c)) {
                        sbCode.append("\n");
                        sbCode.append(" ").append(c).append(" : ");
                        MFCUtil mfcUtil = mfcInfo.getUtil(c);
                        String title = mfcUtil.getTitle();
                        sbCode.append(title);
                    }
                }
            }
            Y15RW.readAddr(0x403400, 1);
        }
        LogModel.i("YT**HighModel", "code:" + sbCode.toString());
        return sbCode.toString();
    }

    /**
     * Reads a 4-byte count, subtracts 0x10000000 and divides by 8192. Integer division truncates
     * toward zero, so any offset within ±8191 counts reports "正常". A positive result means
     * adjusting up by position - iRefposi, and a negative one means adjusting down by |position| +
     * iRefposi. Example: 0x10004000 gives 16384 / 8192 = 2, and with iRefposi = 1 the text is
     * "向上调整 1 mm".
     */
    private static String disposeDls() throws Exception {

        String maxHex = Y15RW.readAddr(0x402004, 4).substring(6, 14);
        long max = Long.parseLong(maxHex, 16);
        long position = (max - Long.parseLong("10000000", 16)) / 8192;
        String str = Y15RW.readAddr(0x40909E, 2).substring(6, 10);
        long iRefposi = Long.parseLong(str, 16);

        String tips;
        long result;
        if (position == 0) {
            tips = "正常";
        } else if (position > 0) {
            result = Math.abs(position) - iRefposi;
            tips = "减速组件向上调整 " + result + " mm";
        } else {
            result = Math.abs(position) + iRefposi;
            tips = "减速组件向下调整 " + result + " mm";
        }
        return tips;
    }

    /**
     * Bit 7 of the byte at 0x402BA0 chooses the U or D form of the label. Its low nibble s (0 to
     * 15) picks which word to compare in a 96-byte table block. The difference i1 - i3 gives the
     * direction and size in mm, and the U and D branches map its sign to opposite directions. Up
     * to four lines from the flag bits at 0x4029E6 follow, then "-hex-decimal" of that word.
     */
    private static String disposeSds() throws Exception {

        String str = Y15RW.readAddr(0x402BA0, 3).substring(6, 8);
        int bA0 = Integer.parseInt(str, 16);
        StringBuilder sbA0 = new StringBuilder(Integer.toBinaryString(bA0 & 0xff));

        while (sbA0.toString().length() < 8) {
            sbA0.insert(0, "0");
        }
        // After padding to 8 characters, substring(4) is the low four bits, so 0x83 gives s = 3
        // with bit 7 set.
        int s = Integer.parseInt(sbA0.toString().substring(4), 2);
        String tagStr;

        // Hex indices include the 6-character prefix, so characters 6, 70 and 134 start data bytes
        // 0, 32 and 64 of this block.
        String hexStr = Y15RW.readAddr(0x407A80, 96);
        if (Y15Model.isBitV1(bA0, 7)) {
            // bit7 为 1 ，表示 SDSU 方式
            tagStr = "SDS" + s + "U";
            // In U form, words are counted backwards from the table boundaries. With s = 2, i1 is
            // characters 62 to 66 and i3 is characters 190 to 194.
            int i1 = Integer.parseInt(hexStr.substring(70 - (s * 4), 70 - (s * 4) + 4), 16);
            int i2 = Integer.parseInt(hexStr.substring(134 - (s * 4), 134 - (s * 4) + 4), 16);
            int i3 = Integer.parseInt(hexStr.substring(198 - (s * 4), 198 - (s * 4) + 4), 16);
            int i = i1 - i3;
            if (i == 0) {
                str = "正常";
            } else if (i > 0) {
                str = " 向下调整 " + i + " mm";
            } else {
                str = " 向上调整 " + Math.abs(i) + " mm";
            }
        } else {
            // bit7 为 0 ，表示 SDSD 方式
            tagStr = "SDS" + s + "D";
            // In D form, words are counted forwards from the table starts. With s = 2, i1 is
            // characters 10 to 14 and i3 is characters 138 to 142.
            int i1 = Integer.parseInt(hexStr.substring(6 + ((s - 1) * 4), 6 + ((s - 1) * 4) + 4), 16);
            int i2 = Integer.parseInt(hexStr.substring(70 + ((s - 1) * 4), 70 + ((s - 1) * 4) + 4), 16);
            int i3 = Integer.parseInt(hexStr.substring(134 + ((s - 1) * 4), 134 + ((s - 1) * 4) + 4), 16);
            LogModel.i("YT**HighModel", i1 + "," + i3);
            int i = i1 - i3;
            if (i == 0) {
                str = "正常";
            } else if (i > 0) {
                str = " 向上调整 " + i + " mm";
            } else {
                str = " 向下调整 " + Math.abs(i) + " mm";
            }
        }

        String text = "";
        String hexStr1 = Y15RW.readAddr(0x4029E6, 3).substring(6, 10);
        int b22 = Integer.parseInt(hexStr1, 16);
        if (StringUtils.isBitV1(b22, 0)) {
            text += "\n阶高测试时，下面的SDS安装偏下";
        }
        if (StringUtils.isBitV1(b22, 1)) {
            text += "\n阶高测试时，下面的SDS安装偏上";
        }
        if (StringUtils.isBitV1(b22, 2)) {
            text += "\n阶高测试时，上面的SDS安装偏上";
        }
        if (StringUtils.isBitV1(b22, 3)) {
            text += "\n阶高测试时，上面的SDS安装偏下";
        }
        // The raw hex and decimal value of the flag word are always appended, even when no flag
        // bit is set.
        text += "-" + hexStr1 + "-" + b22;
        return tagStr + str + text;
    }
}
