/*
 * Turns hex-text frames into JSON strings. Each static method slices fixed character ranges (two
 * characters per byte) out of its input. It converts them with Integer.parseInt in base 16, fixed
 * lookup tables or HexDecoder helpers, puts the results in a map or JSONArray under field names
 * and serializes that with fastjson. The methods keep no shared state, so they can be called in
 * any order. None checks length: input shorter than a method's highest offset throws
 * StringIndexOutOfBoundsException, and a non-hex slice given to parseInt throws
 * NumberFormatException.
 */
package com.garrilin.ytlibrary;

import codec.HexDecoder;

import android.annotation.SuppressLint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class YtDataParse {
// YT整合实时状态
    @SuppressLint("SimpleDateFormat")
    public static String parseRealStatus(String data) {
        Map<String,Object> value=new HashMap<>();
        String direction=data.substring(2, 4);
        String directionValue="";
        switch (direction) {
            case "01" : directionValue = "上"; break;
            case "02" : directionValue = "下"; break;
            default : directionValue = "无方向";
        }
        value.put("direction",directionValue);
        // Floor numbers are single hex bytes, e.g. "0A" at chars 6-8 gives 10.
        value.put("currentflr",Integer.parseInt(data.substring(6, 8),16));
        value.put("nextflr",Integer.parseInt(data.substring(10, 12),16));
        value.put("frontDoorState", HexDecoder.decodeDoorState(data.substring(12, 14)));
        value.put("frontDoorArea", HexDecoder.decodeDoorState(data.substring(16, 20)));
        value.put("backDoorState", HexDecoder.decodeDoorState(data.substring(14, 16)));
        value.put("backDoorArea", HexDecoder.decodeDoorState(data.substring(20, 24)));
        // Integer division by 1000 drops the fraction before "m/s" is appended: "05DC" = 1500
        // gives "1m/s", and any value under 1000 gives "0m/s"; maxSpd and standardSpd work the
        // same way.
        value.put("spd",Integer.parseInt(data.substring(24, 28),16)/1000+"m/s");
        value.put("acd",data.substring(30, 32));
        value.put("mfc",data.substring(34, 36));
        // Joins two 6-character runs, skipping chars 42-44, into a 12-digit string that is read as
        // yyMMddHHmmss.
        String mputimeStr=data.substring(36, 42)+data.substring(44, 50);
        Date mputimeValue = null;
        try {
            mputimeValue = new SimpleDateFormat("yyMMddHHmmss").parse(mputimeStr);
        } catch (Exception jsonExc) {
            try {StackTraceElement[] stackArray = jsonExc.getStackTrace();
                for(int i = 0; i< stackArray.length; i++){
                    StackTraceElement element = stackArray[i];
                    String fileName = element.getFileName();
                    int linenum = element.getLineNumber();
                    String methodName = element.getMethodName();}
                jsonExc.toString();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        // If parsing failed, mputimeValue is still null and the raw 12-digit string is stored
        // instead of yyyy-MM-dd HH:mm:ss text, so readers of "mputime" may get either form.
        String mpuime=mputimeValue!=null?new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mputimeValue):mputimeStr;
        value.put("mputime",mpuime);
        value.put("load",Integer.parseInt(data.substring(52, 56),16));
        value.put("flrAmount",Integer.parseInt(data.substring(62, 64),16));
        value.put("sdsAmount",Integer.parseInt(data.substring(66, 68),16));
        value.put("maxSpd",Integer.parseInt(data.substring(68, 72),16)/1000+"m/s");
        value.put("standardSpd",Integer.parseInt(data.substring(72, 76),16)/1000+"m/s");
        String overhaulFlag;
        // Only the exact byte "81" at chars 86-88 yields the permitted text; every other value
        // yields the not-permitted text.
        overhaulFlag = data.substring(86, 88).equals("81") ? "保守许可：可" : "保守许可：不可";
        value.put("overhaulFlag",overhaulFlag);
        return JSON.toJSONString(value);
    }

    /**
     * Expects at least 16 characters: chars 0-4 control flag, 4-6 and 6-8 front and back door
     * state, 8-12 and 12-16 front and back door-zone flags.
     */
    public static String parseDROpenAllowState(String data) {
        Map<String,Object> map = new HashMap<>();
        String drControl = data.substring(0, 4);
        String drControlValue = "";
        // Flags are four-character words matched exactly: "0000" and "FFFF" are the only mapped
        // values, and anything else, including lowercase "ffff", becomes "NG".
        switch (drControl) {
            case "0000" : drControlValue = "切离";break;
            case "FFFF" : drControlValue = "切入";break;
            default : drControlValue = "NG";
        }
        map.put("drControl",drControlValue);
        map.put("frontDrState", HexDecoder.decodeDoorState(data.substring(4, 6)));
        String frontDrArea = data.substring(8, 12);
        String frontDrAreaValue = "";
        switch (frontDrArea) {
            case "0000" : frontDrAreaValue = "非门区";break;
            case "FFFF" : frontDrAreaValue = "门区";break;
            default : frontDrAreaValue = "NG";
        }
        map.put("frontDrArea",frontDrAreaValue);
        map.put("backDrState", HexDecoder.decodeDoorState(data.substring(6, 8)));
        String backDrArea = data.substring(12, 16);
        String xsWorkValue = "";
        switch (backDrArea) {
            case "0000" : xsWorkValue = "非门区";break;
            case "FFFF" : xsWorkValue = "门区";break;
            default : xsWorkValue = "NG";
        }
        map.put("backDrArea",xsWorkValue);
        return JSON.toJSONString(map);
    }

    /**
     * Reads four 24-character blocks spaced 96 characters apart (0 MPU, 96 SDC, 192 OPB, 288 INV),
     * so input must be at least 312 characters; text between the blocks is not read.
     */
    public static String parseMpuVersion(String data) {
        Map<String,String> value=new HashMap<>();
        String mpuVersion= HexDecoder.decodeVersion(data.substring(0, 24));
        String invVersion= HexDecoder.decodeVersion(data.substring(288, 312));
        String sdcVersion= HexDecoder.decodeVersion(data.substring(96, 120));
        String opbVersion= HexDecoder.decodeVersion(data.substring(192, 216));
        value.put("MPU",mpuVersion);
        value.put("INV",invVersion);
        value.put("SDC",sdcVersion);
        value.put("OPB",opbVersion);
        return JSON.toJSONString(value);
    }

    /**
     * Builds "YT" + chars 0-6 + chars 7-10, dropping the character at index 6: input "ABCDEF-123"
     * gives "YTABCDEF123". Needs at least 10 characters.
     */
    public static String parsePcbNo(String data) {
        Map<String,Object> value=new HashMap<>();
        StringBuilder pcbNo = new StringBuilder();
        pcbNo.append("YT");
        pcbNo.append(data.substring(0, 6));
        pcbNo.append(data.substring(7, 10));
        value.put("pcbNo",pcbNo);
        return JSON.toJSONString(value);
    }

    public static String parseReadMfg(String data) {
        Map<String,String> value=new HashMap<>();
        String liftId= HexDecoder.decode(data);
        value.put("liftid",liftId);
        return JSON.toJSONString(value);
    }

    /**
     * Eight consecutive 4-character words over chars 0-32, keyed out of offset order: 0-4 brakeV,
     * 4-8 P15V, 8-12 N15V, 12-16 P22V, 16-20 P48V, 20-24 cageDoorV, 24-28 layerDoorV, 28-32 P5V.
     * Only the last word uses scale arguments 2,2.
     */
    public static String parseRealVoltage(String data) {
        Map<String,String> value=new HashMap<>();
        String brushV= HexDecoder.decodeScaled(data.substring(0, 4),1,1);
        String ipSecControl= HexDecoder.decodeScaled(data.substring(4, 8),1,1);
        String dbSection= HexDecoder.decodeScaled(data.substring(8, 12),1,1);
        String dbSafe= HexDecoder.decodeScaled(data.substring(12, 16),1,1);
        String trrControl= HexDecoder.decodeScaled(data.substring(16, 20),1,1);
        String chrl= HexDecoder.decodeScaled(data.substring(20, 24),1,1);
        String chrl2= HexDecoder.decodeScaled(data.substring(24, 28),1,1);
        String cd= HexDecoder.decodeScaled(data.substring(28, 32),2,2);
        value.put("brakeV",brushV);
        value.put("N15V",dbSection);
        value.put("P48V",trrControl);
        value.put("cageDoorV",chrl);
        value.put("P15V",ipSecControl);
        value.put("P22V",dbSafe);
        value.put("P5V",cd);
        value.put("layerDoorV",chrl2);
        return JSON.toJSONString(value);
    }
    /**
     * Input is three 64-character blocks (standard value, floor height, real-time value) of
     * sixteen 4-character words each, at least 192 characters. The array holds eight objects with
     * decimal-string values, ordered SDS1U..SDS4U, then SDS4D..SDS1D.
     */
    public static String parseSDSState(String data) {
        JSONArray sdsArray=new JSONArray();
        for (int i=1;i<=8;i++) {
            Map<String, String> value = new HashMap<>();
            if (i<=4){
                // Up entries are read backward from each block's end: i=1 takes chars 60-64,
                // 124-128 and 188-192; i=4 takes 48-52, 112-116 and 176-180.
                String stdValue=String.valueOf(Integer.parseInt(data.substring(64-(i*4), 68-(i*4)),16));
                String rheight=String.valueOf(Integer.parseInt(data.substring(128-(i*4), 132-(i*4)),16));
                String rtValue=String.valueOf(Integer.parseInt(data.substring(192-(i*4), 196-(i*4)),16));
                value.put("name","SDS"+i+"U");
                value.put("standardVal",stdValue);
                value.put("flrHeight",rheight);
                value.put("realtimeVal",rtValue);
                sdsArray.add(value);
            }else {
                // Down entries are read from each block's start: i=5 gives (8-5)*4 = 12, chars
                // 12-16, named SDS4D; i=8 gives chars 0-4, named SDS1D. Words 4-11 of each block
                // are never read.
                String stdValue=String.valueOf(Integer.parseInt(data.substring((8-i)*4, (8-i)*4+4),16));
                String rheight=String.valueOf(Integer.parseInt(data.substring((8-i)*4+64, (8-i)*4+68),16));
                String rtValue=String.valueOf(Integer.parseInt(data.substring((8-i)*4+128, (8-i)*4+132),16));
                value.put("name","SDS"+((8-i)+1)+"D");
                value.put("standardVal",stdValue);
                value.put("flrHeight",rheight);
                value.put("realtimeVal",rtValue);
                sdsArray.add(value);
            }
        }
        return sdsArray.toJSONString();
    }
}
