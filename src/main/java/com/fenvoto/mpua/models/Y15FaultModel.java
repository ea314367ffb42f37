/*
 * Reads fault data from the Y15 controller through Y15RW and stores it in the local SQLite
 * database. getCountY15 scans the per-code fault counters and turns each nonzero counter into a
 * display row. When isSave is set, it also inserts those counters into tcd in a single
 * transaction. saveY15Detail walks the detail area block by block and passes each nonempty
 * 64-character record to readData. readData inserts that record into info and localinfo unless a
 * row with the same mfg_no, code and timestamp already exists. Both paths open the database link
 * through MTDBHelper and close it in a finally block.
 */
package com.fenvoto.mpua.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.fenvoto.model.base.PhoneModel;
import com.fenvoto.mpua.Y15Model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.CountUtil;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.YTModel;

public class Y15FaultModel {

    // 清故障
    public static void clearFault() throws Exception {
        // Both clear commands write a two-unit value to the same register 0x407300 and differ only
        // in the value. The 100 ms sleep holds the caller before its next device access.
        Y15RW.writeAddr(0x407300,2,"8000");
        Thread.sleep(100);
    }
    // 清记录
    public static void clearRecord() throws Exception {
        Y15RW.writeAddr(0x407300,2,"8001");
        Thread.sleep(100);
    }

    /**
     * Expects mfg_no, plan_no, olmGroup and isSave in the Bundle. Returns a header row built from
     * string resources with flag 0, then one CountUtil per nonzero counter in ascending code
     * order; with no nonzero counters only the header is returned.
     */
    public static List getCountY15(Context context, Bundle data) throws Exception {
        String mfg_no = data.getString("mfg_no");
        String plan_no = data.getString("plan_no");
        String olmGroup = data.getString("olmGroup");
        boolean isSave = data.getBoolean("isSave");

        List<Map<String, String>> listData = new ArrayList<>();
        String s, err_times;

        Y15RW.initContent(true);

        // Eight blocks of 32 counters cover codes 00 to FF. Block i starts at 0x200C00 + i*64, so
        // block 3 starts at 0x200CC0.
        for (int i = 0; i < 8; i++) {
            String tmp = Y15RW.readAddr(0x200C00+i*64, 64);
            for (int j = 0; j < 32; j++) {
                // Each response begins with six characters that are skipped, followed by 32
                // four-character counters. Counter j starts at 6 + 4*j, and a counter of 0000
                // produces no row.
                if(!tmp.startsWith("0000",6+j*4)){
                    Map<String, String> map = new HashMap<>();
                    // The code is the counter's overall index in hex, padded to two characters.
                    // Block 1, counter 5 gives 1*32+5 = 37, written as 25; the last counter gives
                    // FF.
                    s = Integer.toString(i*32+j, 16).toUpperCase();
                    s = Y10Deal.PadLeft(s,2,"0");
                    err_times = String.valueOf(Y10Deal.S2Int(tmp,6+j*4,4));

                    map.put("code",s);
                    map.put("times",err_times);
                    listData.add(map);
                }
            }
            Thread.sleep(50);
            Y15RW.readAddr(0x407B00,1);
        }

        List<CountUtil> listData1 = new ArrayList<>();
        MFCInfo mfcInfo = new MFCInfo(context);
        CountUtil countUtil = new CountUtil();
        countUtil.setCode(context.getString(R.string.mfc));
        countUtil.setCount(context.getString(R.string.counts));
        countUtil.setContent(context.getString(R.string.content));
        countUtil.setFlag(0);
        listData1.add(countUtil);
        // If a title lookup fails, the loop stops. Rows added before the failure stay in the
        // returned list, and the exception is only logged.
        try {
            for (int i = 0; i < listData.size(); i++) {
                Map<String, String> map = listData.get(i);
                String mfc = map.get("code");
                CountUtil countUtil1 = new CountUtil();
                countUtil1.setCode(mfc);
                countUtil1.setCount(map.get("times"));
                countUtil1.setContent(mfcInfo.getUtil(mfc).getTitle());
                listData1.add(countUtil1);
            }
        }catch (Exception e){
            LogModel.printEx("YT**Y15FaultModel",e);
        }

        LogModel.i("YT**Y15FaultModel","plan_no," + plan_no);
        // Saving uses the raw code and count rows, so the header row is never written. All
        // inserted rows share the same user, mark and dealtime.
        if(isSave) {
            String mark = YTModel.getMark(olmGroup, plan_no);
            String dealtime = TimeModel.getCurrentTime(20);
            Thread.sleep(100);

            String user = new SharedUser(context).getUser();
            SQLiteDatabase db = MTDBHelper.getDBHelper(context).openLink();
            ContentValues cv;
            String code;
            // All inserts commit together only if setTransactionSuccessful is reached. An
            // exception discards the whole batch, and the finally block still ends the transaction
            // and closes the link.
            try {
                db.beginTransaction();
                for (int i = 0; i < listData.size(); i++) {
                    Map<String, String> map = listData.get(i);
                    cv = new ContentValues();
                    code = map.get("code");
                    cv.put("tcd", code);
                    cv.put("err_times", map.get("times"));
                    cv.put("empl", user);
                    cv.put("mfg_no", mfg_no);
                    cv.put("recdtime", dealtime);
                    cv.put("MARK", mark);
                    cv.put("seq", plan_no);
                    cv.put("TYPE2", "N"); //N 读取的联机故障
                    db.insert("tcd", null, cv);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                MTDBHelper.getDBHelper(context).closeLink();
            }
        }
        return listData1;
    }

    /**
     * 存储故障详情至数据库
     * @param context context
     * @param data 各项参数
     * @throws Exception Exception
     */
    public static void saveY15Detail(Context context, Bundle data) throws Exception {
        String mfg_no = data.getString("mfg_no");
        String group = data.getString("olmGroup");
        String deliver = data.getString("deliver");
        String page = data.getString("page");
        // The link is opened before the try, so the finally block closes it even when the version
        // lookup or a device read throws.
        SQLiteDatabase db = MTDBHelper.getDBHelper(context).openLink();

        try {
            String packageVer = PhoneModel.getVersionName(context);
            LogModel.i("YT**Y15FaultModel","packageVer," + packageVer);

            Y15RW.initContent(true);

            String h8Ver = "";
            String content;
            // A failure reading the H8 version is logged and leaves h8Ver empty, so records are
            // still saved with an empty str18.
            try {
                Bundle bundle = Y15Model.getU8(false);
                h8Ver = bundle.getString("name");
            } catch (Exception e) {
                LogModel.printEx("YT**Y15FaultModel", e);
            }
            LogModel.i("YT**Y15FaultModel","h8Ver:" + h8Ver);

            String user = new SharedUser(context).getUser();
            int j, k;
            int count = 0;
            // Blocks hold six 64-character records and sit 192 apart from 0x201000. Because length
            // starts at 193, the toggle gives 192 for even i and 193 for odd i: block 0 reads 192
            // at 0x201000, and block 1 reads 193 at 0x2010C0.
            int addr = 0x201000;
            int length = 0xC1;
            String records;
            String single;//某一条详情
            String lastRecord;
            String nowtcd;
            boolean deal;
            for(int i = 0; i < 22; i++){
                if(length ==192) {
                    length = 193;
                }else if(length==193){
                    length = 192;
                }
                content = Y15RW.readAddr(addr+192*i,length);
                content = content.substring(6);
                for(j=0;j<6;j++){
                    // k is the running slot index across blocks, and records holds it as lowercase
                    // hex. For example, block 4, record 2 gives k = 26 and records = 1a.
                    k = i*6+j;
                    records=Integer.toHexString(k); //记录条数
                    single = content.substring(64*j,64*j+64);
                    nowtcd = single.substring(0x0E,0x10);
                    lastRecord = single.substring(0x04,0x05) + single.charAt(0x1F);

                    deal = "00".equals(nowtcd);
                    if(!deal)
                        readData(single,h8Ver,user,group,mfg_no,records,deliver,packageVer,db,page);

                    StringBuilder sb = new StringBuilder();
                    for(int l=0;l<single.length()/2;l++){
                        sb.append(l).append("-").append(single.substring(l*2,l*2+2)).append(" ");
                    }
                    count++;
                    // Skipped empty slots are counted too. With 22 blocks of 6 there are 132
                    // slots, so the return fires at k = 127 (block 21, record 1) and the last four
                    // slots are never examined.
                    if(count==128){ // 最多处理128条记录
                        return;
                    }
                }
            }
        }finally {
            MTDBHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * 读取单条详情并保存至数据库
     * @param single 详情
     * @param h8Ver H8版本
     * @param user 用户名
     * @param group 小组
     * @param mfg_no 发动机号
     * @param records 故障编号
     * @param deliver 班次
     * @param packageVer 程序版本
     * @param db 数据库
     * @param page 页数
     */
    @SuppressWarnings("CatchMayIgnoreException")
    private static void readData(String single,String h8Ver,String user,String group,String mfg_no,String records,String deliver,
                                 String packageVer,SQLiteDatabase db,String page){
        Cursor localCursor=null;
        // An info row counts as already stored when mfg_no, the code and the six raw two-character
        // timestamp fields (year to second) all match. Characters 0x16 to 0x17 are not part of
        // that key.
        String sel = "select * from info where mfg_no = ? and tcd =? and str10 =? and str11 =? and str12 =? and str13 =? and str14 =? and str15 =? ";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeNow = sdf.format(new Date());
        ContentValues cv;
        // The byte at characters 0x1E to 0x1F is expanded by Y15RW.byteToBit. The first and second
        // characters of the result later set str4 and str5 to 81 or 00.
        byte[] bit = {(byte)(Integer.parseInt(single.substring(0x1E, 0x20), 16)&0xFF)};
        String id = Y15RW.byteToBit(bit[0]);

        String tcd = single.substring(0x0E,0x10);
        String year = single.substring(0x10,0x12);
        String month = single.substring(0x12,0x14);
        String day = single.substring(0x14,0x16);
        String hour = single.substring(0x18,0x1A);
        String minute = single.substring(0x1A,0x1C);
        String second = single.substring(0x1C,0x1E);
        if("00".equals(tcd)){
            return;
        }
        // spd is the first four hex characters times 60, divided by 1000 with truncation. For
        // example, 0FA0 = 4000 gives 240, which is stored in str3 as F0 and in localinfo as 4.00.
        int spd = Integer.parseInt(single.substring(0x0,0x4),16)*60/1000;
        try {
            // When a matching info row exists, nothing is inserted here, but the localinfo check
            // below still runs.
            localCursor = db.rawQuery(sel, new String[]{mfg_no, tcd, year, month, day, hour, minute, second});
            if (!localCursor.moveToFirst()) {
                cv = new ContentValues();
                cv.put("mfg_no", mfg_no);
                cv.put("empl", user);
                cv.put("r_date", timeNow);
                cv.put("tcd", tcd);
                cv.put("str1", single.substring(0x8, 0xA));
                cv.put("str2", single.substring(0xA, 0xC));
                cv.put("str3", String.format("%02X", spd));//加减速 16进制
                cv.put("str4", "1".equals(id.substring(0, 1)) ? "81" : "00");//绝缘
                cv.put("str5", "1".equals(id.substring(1, 2)) ? "81" : "00");//接地
                cv.put("str6", single.substring(0x6, 0x8));//方向
                cv.put("str7", single.substring(0x24, 0x26));
                cv.put("str8", single.substring(0x26, 0x28));
                cv.put("str9", single.substring(0xC, 0xE));
                cv.put("str10", year);
                cv.put("str11", month);
                cv.put("str12", day);
                cv.put("str13", hour);
                cv.put("str14", minute);
                cv.put("str15", second);
                cv.put("str16", single.substring(0x20, 0x24));
                cv.put("str17", packageVer);
                cv.put("str18", h8Ver);
                cv.put("str19", group);
                cv.put("str20", "257261126".substring(1, 3));//机型
                cv.put("str21", records);
                cv.put("str22", "");//电机异常状态
                cv.put("str23", "");//牵引逆变器CPU号
                cv.put("str24", "");//牵引逆变器ID号
                cv.put("str25", "");//牵引逆变器工作状态
                cv.put("str26", "SJ");//扳道器手自动
                cv.put("str27", "");//牵引逆变器本体工作状态
                cv.put("str28", single.substring(0x0, 0x20));//扳道器状态
                cv.put("str29", single.substring(0x20, 0x40));//牵引逆变器故障
                try {
                    String prevent1 = single.substring(0x00, 0x08);
                    String prevent2 = single.substring(0x08, 0x10);
                    if(prevent1.equals(prevent2)){//前后两段重复时收集日志
                        // This extra read keeps 32 characters after its six-character header. Any
                        // failure is logged and does not stop the info insert.
                        String now = Y15RW.readAddr(0x407A60, 0x10).substring(6, 6 + 32);
                        LogCollect.collectLog(MyApplication.getContext(),"0040",mfg_no,single.substring(0x00, 0x40)+","+now);
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15FaultModel", e);
                }
                cv.put("str30", "257261126".substring(7, 9));//机型3
                cv.put("str31", page);
                cv.put("deliver", deliver);
                db.insert("info", null, cv);
            }
        } finally {
            if(localCursor != null){
                localCursor.close();
            }
        }

        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
        String savetime = s.format(new Date());
        String time = year + "/" + month + "/" +day + " " + hour +
                ":" + minute + ":" + second;
        // localinfo uses its own duplicate key: mfg_no, the code, and a time string joined from
        // the raw fields as yy/mm/dd hh:mm:ss. A record can therefore be added here even when its
        // info row already existed.
        sel = "select * from localinfo where mfg_no= ? AND errcode =? AND time =?";
        try {
            localCursor = db.rawQuery(sel, new String[]{mfg_no, tcd, time});
            if (!localCursor.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("mfg_no", mfg_no);
                contentValues.put("time", time);
                contentValues.put("runcode", single.substring(0xC, 0xE));
                contentValues.put("errcode", tcd);
                // direction and the two frequency fields are stored as integers parsed from hex,
                // while dr keeps characters 6 to 7 as raw text.
                contentValues.put("direction", Integer.parseInt(single.substring(0x4, 0x6), 16));
                contentValues.put("speed", getSpeed(spd));
                contentValues.put("currentf", Integer.parseInt(single.substring(0x8, 0xA), 16));
                contentValues.put("targef", Integer.parseInt(single.substring(0xA, 0xC), 16));
                contentValues.put("dr", single.substring(0x6, 0x8));
                contentValues.put("savetime", savetime);
                db.insert("localinfo", null, contentValues);
            }
        }finally {
            if(localCursor != null)
                localCursor.close();
        }
    }

    /**
     * Divides by 60 to two decimals, rounding half up: 100 gives 1.67 and 240 gives 4.00.
     */
    private static String getSpeed(int s){
        BigDecimal b = new BigDecimal(s).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP);
        return String.valueOf(b);
    }
}
