/*
 * Computes a number from two stored values read over Y15RW or EntRW, with the reader selected by
 * the type string. Both branches read two values, take their difference and scale it. changeEndian
 * reorders the hex bytes read through EntRW before they are parsed. Unknown types return "0".
 */
package zaltafen.yt.ytpda;

import android.content.Context;

import com.fenvoto.mpua.models.Y15RW;

import zaltafen.yt.ytentann.EntRW;

public class YTFunction {
    private Context mContext;

    public YTFunction(Context context) {
        this.mContext = context;
    }

    // 获取楼高
    public String getBuildingHeight(String ElevType) throws Exception {
        // Reads one byte at 0x800421 and uses hex characters 6–8 of the reply as an index, then
        // reads the 4-byte word at 0x402000 + 4*index; hex characters 6–14 of each reply are
        // parsed.
        if ("Y15".equals(ElevType)) {
            long tempFloorHigh = 0;
            long tempL = Long.parseLong(
                    Y15RW.readAddr(0x402000L + 4L * Integer.parseInt(Y15RW.readAddr(0x800421L, 1).substring(6, 8), 16), 4)
                            .substring(6, 14), 16);
            long tempF = Long.parseLong(Y15RW.readAddr(0x402004L, 4).substring(6, 14), 16);
            // Shifting right by 13 divides by 8192 and drops the remainder, e.g. a difference of
            // 24576 gives 3.
            tempFloorHigh = (tempL - tempF) >> 13;
            return String.format("%s", tempFloorHigh);
        }
        if ("ENT".equals(ElevType)) {
            // The address is 8192 + 3*b, where b is the first byte read at 2001, e.g. b = 0x05
            // gives 8207, formatted "200F".
            String cmdF1 = String.format("%X",
                    8 * 1024 + 3 * Integer.parseInt(EntRW.read("2001", 1, 80).substring(0, 2), 16));
            String lengthF1 = String.valueOf(3);
            String bufferF1 = EntRW.read(cmdF1, Integer.parseInt(lengthF1), 80).substring(0, 2 * 3);
            long tempL = Long.parseLong(changeEndian(bufferF1), 16);

            String cmdF2 = String.format("%X", 0x2003);
            String lengthF2 = String.valueOf(3);
            String bufferF2 = EntRW.read(cmdF2, Integer.parseInt(lengthF2), 80).substring(0, 2 * 3);
            long tempF = Long.parseLong(changeEndian(bufferF2), 16);

            String cmdB = String.format("%X", 0x20d6);
            String lengthB = String.valueOf(2);
            String bufferB = EntRW.read(cmdB, Integer.parseInt(lengthB), 80).substring(0, 2 * 2);
            Long B = Long.parseLong(changeEndian(bufferB), 16);
            // B is the divisor below, so zero returns "NA" instead of raising ArithmeticException.
            if (B == 0)
                return "NA";

            // Multiplying before dividing keeps precision, e.g. a difference of 1000 with B = 40
            // gives 3000.
            long tempFloorHigh = (tempL - tempF) * 120 / B;
            return String.format("%s", tempFloorHigh);
        }
        return String.format("%s", 0L);
    }

    // 按字节反转十六进制字符串（大小端转换）
    String changeEndian(String str) {
        // Copies two-character pairs from the end backwards, so "0A0B0C" becomes "0C0B0A". The
        // input must have even length or substring goes out of range.
        if (str == null)
            return null;
        int len = str.length();
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < len; i = i + 2) {
            temp.append(str.substring(len - i - 2, len - i));
        }
        return temp.toString();
    }
}
