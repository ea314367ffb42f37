/*
 * Decodes a multi-register fault record into a FaultInfo. Packed decimal registers are split into
 * floor and code, month and day, and hour and minute. The record holds no year, so the year is
 * inferred from the current date.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.StringUtils;
import com.garrilin.mnk.model.database.FaultInfo;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.AduParser;

import java.util.Calendar;

public class FaultHelper {

    public static FaultInfo parseInfo(Adu adu, String account, String elevNo) {

        byte[] data = AduParser.multiReadValue(adu);
        // Register 0 packs floor*100+code, so 1234 gives floor 12 and code 34; registers past the
        // end of the data read as 0.
        int tmpVal = CommonUtils.getRegisterValue(data, 0);
        int floor = tmpVal / 100;
        int code = tmpVal % 100;
        int subCode = CommonUtils.getRegisterValue(data, 1);
        // Register 2 is MMDD and register 3 is HHMM: 1225 and 930 give December 25 at 09:30, and
        // seconds are always written as 00.
        int tmpDate = CommonUtils.getRegisterValue(data, 2);
        int tmpTime = CommonUtils.getRegisterValue(data, 3);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = tmpDate / 100;
        int day = tmpDate % 100;
        int hour = tmpTime / 100;
        int minute = tmpTime % 100;
        // a fault month later than the current month belongs to the previous year
        if (Calendar.getInstance().get(Calendar.MONTH) + 1 < month) {
            // Calendar.MONTH counts from 0, hence the +1: in March (2+1=3), a record with month 12
            // is dated the previous year.
            year -= 1;
        }
        String date = StringUtils.format("%d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, 0);
        int mode = CommonUtils.getRegisterValue(data, 4);
        // Register 7 is kept as a hex string rather than a decimal number.
        String speed = ConvertUtils.int2HexString(CommonUtils.getRegisterValue(data, 7));
        int door = CommonUtils.getRegisterValue(data, 18);
        // Door becomes 1 when bit 3 (8) is set or bits 1 and 2 (6) are both set: 0x0C and 0x06
        // give 1, while 0x04 gives 0.
        if ((door & 8) == 8 || (door & 6) == 6) {
            door = 1;
        }
        else {
            door = 0;
        }

        // The record is stamped with the current time from DateUtils.current() next to the decoded
        // fault date.
        return new FaultInfo(account, elevNo, code, subCode, floor, speed, door, 0, 0, mode, date, DateUtils.current());
    }

}
