/*
 * Converts slices of a hex reply string into display text. Numeric fields become scaled, rounded
 * decimals; byte runs become filtered ASCII; version fields get split with dots; door codes map to
 * fixed labels. Codes that match no label come back as "NG". Only YtDataParse calls these helpers.
 */
package com.fenvoto.mpua.remote;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class YtDataModel {

    /**
     * 原始数据，类型转换，保留小数点
     *
     * @param hexStr   原始数据
     * @param multiple 倍率
     * @param count    小数点位
     */
    public static String getDecimal(String hexStr, int multiple, int count) {
        if (TextUtils.isEmpty(hexStr)) {
            return hexStr;
        }
        // The hex is parsed as an int and divided by 10^multiple. For example "01F4" with multiple
        // 1 gives 500 / 10 = 50.0, and count 1 formats it as "50.0".
        double decimal = Double.valueOf(Integer.valueOf(hexStr, 16)) / (Math.pow(10, multiple));
        // new BigDecimal(double) keeps the double's exact binary value; setScale then rounds it
        // half-up to count places.
        BigDecimal bigDecimal = new BigDecimal(decimal);
        BigDecimal a = bigDecimal.setScale(count, RoundingMode.HALF_UP);
        return String.valueOf(a);
    }

    /**
     * ascii转字符串
     */
    public static String getASCII(String hex) {
        StringBuilder chinese = new StringBuilder();
        // Each pair of hex characters becomes one character. An odd trailing character is ignored
        // because the length is halved with integer division. For example "4131" gives "A1".
        for (int i = 0; i < hex.length() / 2; i++) {
            char temp;
            try {
                temp = (char) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                // 只显示字母、数字、空格和点，其他字符显示为*
                if ((temp >= 65 && temp <= 90) || (temp >= 97 && temp <= 122) ||
                        (temp >= 48 && temp <= 57) || temp == 32 || temp == 46) {
                    chinese.append(temp);
                } else {
                    chinese.append("*");
                }
            } catch (NumberFormatException e) {
                // A pair that is not valid hex shows as "*", like a filtered character, so the
                // output always has one character per pair.
                chinese.append("*");
            }
        }
        return chinese.toString();
    }


    public static String versionFormat(String tempData) {
        String version_read = getASCII(tempData);
        // Characters 16–18 are the ninth byte, so tempData must have at least 18 characters. With
        // the 24-character slices from parseMpuVersion, getASCII yields 12 characters.
        String strings = tempData.substring(16, 18);

        if ("00".equals(strings) || "20".equals(strings)) {
            if ("00".equals(tempData.substring(0, 2))) {
                version_read = "-";
            } else {
                version_read = version_read.substring(0, 8);
            }
        } else {
            // For a 12-character ASCII result this gives 9 characters, a dot, 2 characters, a dot
            // and 1 character.
            version_read = version_read.substring(0, 9) + "." +
                    version_read.substring(9, 11) + "." + version_read.substring(11);
        }
        return version_read;
    }

    /**
     * 梯门状态
     */
    public static String getDrState(String str_doorState) {
        String strDrState = "NG";
        switch (str_doorState) {
            case "00":
                strDrState = "开到底";
                break;
            case "01":
                strDrState = "关到底";
                break;
            case "02":
                strDrState = "开门中";
                break;
            case "03":
                strDrState = "关门中";
                break;
            // Any code other than 00–03 keeps the "NG" label.
            default:
                break;
        }
        return strDrState;
    }

    /**
     * 梯门区域
     */
    public static String getDrArea(String str_doorArea) {
        String strDrArea = "NG";
        switch (str_doorArea) {
            case "FFFF":
                strDrArea = "门区";
                break;
            case "0000":
                strDrArea = "非门区";
                break;
            default:
                break;
        }
        return strDrArea;
    }
}
