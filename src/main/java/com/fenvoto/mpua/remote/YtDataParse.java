/*
 * Turns the hex replies from RemoteModel into JSON strings. Each byte is two characters, so byte n
 * starts at offset 2n. Each parser slices fixed offsets, converts them with Integer.parseInt at
 * radix 16 or with YtDataModel helpers, and serializes a HashMap or JSONArray with fastjson, so
 * the key order in the maps is not fixed. A reply shorter than the offsets expect throws
 * StringIndexOutOfBoundsException, which the reader methods in RemoteActivity catch and log.
 */
package com.fenvoto.mpua.remote;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import zaltafen.yt.util.LogModel;

public class YtDataParse {

    public static String parseRealStatus(String data) {
        HashMap<String, Object> map = new HashMap<>();

        String direction;
        // Byte 1 holds the direction; any value other than 01 or 02 counts as no direction.
        switch (data.substring(2, 4)) {
            case "01"://上
                direction = "上";
                break;
            case "02"://下
                direction = "下";
                break;
            default://无方向
                direction = "无方向";
                break;
        }
        map.put("direction", direction);
        // The current floor and next floor are single bytes, 3 and 5, each parsed as an unsigned
        // value from 0 to 255.
        map.put("currentflr", Integer.parseInt(data.substring(6, 8), 16));
        map.put("nextflr", Integer.parseInt(data.substring(10, 12), 16));

        //前门 或 后门 console门
        map.put("frontDoorState", YtDataModel.getDrState(data.substring(12, 14)));
        //前门 或 后门 console门
        map.put("frontDoorArea", YtDataModel.getDrArea(data.substring(16, 20)));
        //前门 或 后门 console门
        map.put("backDoorState", YtDataModel.getDrState(data.substring(14, 16)));
        //前门 或 后门 console门
        map.put("backDoorArea", YtDataModel.getDrArea(data.substring(20, 24)));


        // This is integer division by 1000, so a raw 2500 (09C4) gives "2m/s".
        String spd = Integer.parseInt(data.substring(24, 28), 16) / 1000 + "m/s";
        map.put("spd", spd);
        map.put("acd", data.substring(30, 32));
        map.put("mfc", data.substring(34, 36));

        // Characters 36–42 and 44–50 are joined into twelve digits, skipping byte 21.
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over rather than
        // fail. Only text that does not parse at all leaves date1 null and stores the raw digits.
        String time = data.substring(36, 42) + data.substring(44, 50);
        Date date1 = null;
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMddHHmmss");
            date1 = sdf1.parse(time);
        } catch (Exception e) {
            LogModel.printEx("YT**DataParse", e);
        }
        if (date1 == null) {
            map.put("mputime", time);
        } else {
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            map.put("mputime", sdf2.format(date1));
        }

        map.put("load", Integer.parseInt(data.substring(52, 56), 16));
        map.put("flrAmount", Integer.parseInt(data.substring(62, 64), 16));
        map.put("sdsAmount", Integer.parseInt(data.substring(66, 68), 16));
        String maxSpd = Integer.parseInt(data.substring(68, 72), 16) / 1000 + "m/s";
        map.put("maxSpd", maxSpd);
        String standardSpd = Integer.parseInt(data.substring(72, 76), 16) / 1000 + "m/s";
        map.put("standardSpd", standardSpd);
        String overhaulFlag;
        // Only byte 43 equal to 81 selects the first permission label; any other value selects the
        // second.
        if (data.substring(86, 88).equals("81")) {
            overhaulFlag = "保守许可：可";
        } else {
            overhaulFlag = "保守许可：不可";
        }
        map.put("overhaulFlag", overhaulFlag);
        return JSON.toJSONString(map);
    }

    public static String parseRealVoltage(String data) {
        HashMap<String, Object> map = new HashMap<>();
        // The first seven fields are divided by 10 with one decimal place; P5V is divided by 100
        // with two. For example "0078" gives 120 / 10 = "12.0".
        String brakeV = YtDataModel.getDecimal(data.substring(0, 4), 1, 1);
        String P15V = YtDataModel.getDecimal(data.substring(4, 8), 1, 1);
        String N15V = YtDataModel.getDecimal(data.substring(8, 12), 1, 1);
        String P22V = YtDataModel.getDecimal(data.substring(12, 16), 1, 1);
        String P48V = YtDataModel.getDecimal(data.substring(16, 20), 1, 1);
        String cageDoorV = YtDataModel.getDecimal(data.substring(20, 24), 1, 1);
        String layerDoorV = YtDataModel.getDecimal(data.substring(24, 28), 1, 1);
        String P5V = YtDataModel.getDecimal(data.substring(28, 32), 2, 2);
        map.put("brakeV", brakeV);
        map.put("N15V", N15V);
        map.put("P48V", P48V);
        map.put("cageDoorV", cageDoorV);
        map.put("P15V", P15V);
        map.put("P22V", P22V);
        map.put("P5V", P5V);
        map.put("layerDoorV", layerDoorV);
        return JSON.toJSONString(map);
    }

    public static String parseSDSState(String data) {
        JSONArray jsonArray = new JSONArray();
        // The count is fixed at 4 here, not taken from the sdsAmount byte that parseRealStatus
        // reads.
        int sdsAmount = 4;
        for (int i = 1; i <= sdsAmount * 2; i++) {
            String SDSPosLi;
            String SDSPosShi;
            String SDSPosZou;
            if (i <= (sdsAmount)) {
                // SDS状态的输出顺序：U N ...2 1的标准值 U N ...2的楼高值 U N ...2的实时值 DN ...2 1的标准值 DN ...2的楼高值 DN ...2的实时值
                SDSPosLi = String.valueOf(Integer.parseInt(data.substring(64 - (i * 4), 68 - (i * 4)), 16));
                // The data is three 64-character blocks of sixteen words each, at offsets 0, 64
                // and 128. For i = 1 the slices are 60–64, 124–128 and 188–192, the last word of
                // each block, which gives SDS1U.
                SDSPosShi = String.valueOf(Integer.parseInt(data.substring(128 - (i * 4), 132 - (i * 4)), 16));
                SDSPosZou = String.valueOf(Integer.parseInt(data.substring(192 - (i * 4), 196 - (i * 4)), 16));
                //带U的数据
                HashMap<String, Object> map = new HashMap<>();
                map.put("name", "SDS" + i + "U");
                map.put("standardVal", SDSPosLi);
                map.put("flrHeight", SDSPosShi);
                map.put("realtimeVal", SDSPosZou);

                jsonArray.add(map);
            } else {
                // SDS状态的输出顺序：U N ...2 1的标准值 U N ...2的楼高值 U N ...2的实时值 DN ...2 1的标准值 DN ...2的楼高值 DN ...2的实时值
                int iD = (sdsAmount * 2) - i;
                // iD runs 3, 2, 1, 0 as i goes from 5 to 8, and reads word iD of each block. For i
                // = 5 the slices are 12–16, 76–80 and 140–144, which gives SDS4D. The array
                // therefore holds SDS1U…SDS4U followed by SDS4D…SDS1D.
                SDSPosLi = String.valueOf(Integer.parseInt(data.substring(iD * 4, (iD * 4) + 4), 16));
                SDSPosShi = String.valueOf(Integer.parseInt(data.substring((iD * 4) + 64, (iD * 4) + 68), 16));
                SDSPosZou = String.valueOf(Integer.parseInt(data.substring((iD * 4) + 128, (iD * 4) + 132), 16));
                //带D的数据
                HashMap<String, Object> map = new HashMap<>();
                map.put("name", "SDS" + (iD + 1) + "D");
                map.put("standardVal", SDSPosLi);
                map.put("flrHeight", SDSPosShi);
                map.put("realtimeVal", SDSPosZou);

                jsonArray.add(map);
            }
        }
        return jsonArray.toJSONString();
    }

    public static String parseMpuVersion(String data) {
        HashMap<String, Object> map = new HashMap<>();
        //MPU板
        String MPU = YtDataModel.versionFormat(data.substring(0, 24));
        //主控板
        String INV = YtDataModel.versionFormat(data.substring(288, 312));
        //SDCC板
        String SDC = YtDataModel.versionFormat(data.substring(96, 120));
        //OPB板
        String OPB = YtDataModel.versionFormat(data.substring(192, 216));
        map.put("MPU", MPU);
        map.put("INV", INV);
        map.put("SDC", SDC);
        map.put("OPB", OPB);
        return JSON.toJSONString(map);
    }

    public static String parsePcbNo(String data) {
        HashMap<String, Object> map = new HashMap<>();
        StringBuilder pcbNo = new StringBuilder("YT");
        // The result is "YT" plus characters 0–6 and 7–10, 11 characters in all; character 6 is
        // not included.
        pcbNo.append(data.substring(0, 6));
        pcbNo.append(data.substring(7, 10));
        map.put("pcbNo", pcbNo);
        return JSON.toJSONString(map);
    }

    public static String parseReadMfg(String data) {
        HashMap<String, Object> map = new HashMap<>();
        // The characters that YtDataModel.getASCII does not pass through become "*", so seven
        // bytes always give seven characters.
        String mfg = YtDataModel.getASCII(data);
        map.put("liftid", mfg);
        return JSON.toJSONString(map);
    }

    /**
     * 开门禁止读取
     */
    public static String parseDROpenAllowState(String data) {
        HashMap<String, Object> map = new HashMap<>();
        String DrControl;
        // The first word selects the label: FFFF gives the first, 0000 the second, and any other
        // value "NG".
        switch (data.substring(0, 4)) {
            case "FFFF":
                DrControl = "切入";
                break;
            case "0000":
                DrControl = "切离";
                break;
            default:
                DrControl = "NG";
                break;
        }
        map.put("drControl", DrControl);
        //前门 或 后门 console门
        map.put("frontDrState", YtDataModel.getDrState(data.substring(4, 6)));
        //前门 或 后门 console门
        map.put("frontDrArea", YtDataModel.getDrArea(data.substring(8, 12)));
        //前门 或 后门 console门
        map.put("backDrState", YtDataModel.getDrState(data.substring(6, 8)));
        //前门 或 后门 console门
        map.put("backDrArea", YtDataModel.getDrArea(data.substring(12, 16)));
        return JSON.toJSONString(map);
    }
}
