package com.garrilin.syi.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ConvertUtils;
import com.fenvoto.model.base.PhoneModel;
import com.fenvoto.model.db.DbModel;
import com.fenvoto.model.db.UpHelper;
import com.fenvoto.mpua.models.MFCInfo;
import com.garrilin.mnk.mnk.M_DnHelper;
import com.garrilin.mnk.mnk.ParamSyiApi;
import com.garrilin.mnk.model.ExportParamElement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.CountUtil;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytcallback.ProgressCallBack;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;

public class SyiModel {

    private final Context context;

    public SyiModel(Context context) {
        this.context = context;
    }

    public static void shakeHand(int type) throws Exception {
        String data = SyiRw.readM("9A80", 4);
        LogModel.i("YT**SyiModel", "9A80," + data);

        //login
        byte[] bytes = StringUtils.hexStr2Bytes(data);
        CommonModel.adjustOrder(bytes);
        String hexToKey = "0123456789ABCDEF2468ACE0FDB97531";

        LogModel.i("YT**SyiModel", "data1," + StringUtils.bytesToHexString(bytes));

        byte[] key = ConvertUtils.hexString2Bytes(hexToKey);
        byte[] encrypt = XXTEA1.encrypt(bytes, key);
        String encryptRight = StringUtils.bytesToHexString(encrypt);

        LogModel.i("YT**SyiModel", "data2," + encryptRight);
        // The type fills 4 hex digits ahead of the cipher text, so 4 becomes 0004. The reply is
        // only logged.
        String data2 = "01109A9100050A" + String.format("%04X", type) + encryptRight;
        String data3 = SyiRw.write0(data2, 8);
        LogModel.i("YT**SyiModel", "data," + data3);
    }

    /**
     * 握手（类型1，普通握手）
     */
    public static void shakeHand() throws Exception {
        shakeHand(1);
    }

    /**
     * DSP版本号，格式：V00.00-L00.00（同versionDsp）
     */
    public static String getDspVersion() throws Exception {
        return versionDsp();
    }

    /**
     * 电梯编号
     *
     * @return mfg_no
     */
    public static String getSyiNo() throws Exception {
        String data = SyiRw.readM("9A01", 4);
        StringBuilder sb = new StringBuilder();
        data = CommonModel.adjustOrder(data);

        for (int i = 0; i < data.length() / 2; i++) {
            char d;
            try {
                d = (char) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
                // Only letters, digits, space and dot are accepted. Any other byte, or an
                // unparsable pair, fails with the raw data in the message.
                if ((d < 'A' || d > 'Z') && (d < 'a' || d > 'z') && (d < '0' || d > '9') && (d != ' ') && (d != '.')) {
                    throw new Exception(MyApplication.getContext().getString(R.string.mfg_error1) + data);
                }
            } catch (Exception e) {
                throw new Exception(MyApplication.getContext().getString(R.string.mfg_error1) + data);
            }

            sb.append(d);
        }

        String no = sb.toString().toUpperCase().trim();

        // Four words give 8 chars. After trimming, a full 8-char result keeps its first 7, so
        // ABC1234X becomes ABC1234.
        if (no.length() == 8) {
            no = no.substring(0, 7);
        }
        LogModel.i("YT**SyiModel", "no," + no);
        return no;
    }

    /**
     * 版本:
     * V XX . XX
     * -F XX . XX
     * -L XX . XX
     */
    public static String versionMcb() throws Exception {
        String data = SyiRw.readM("9AD5", 3);

        // Each word is a decimal value split into major and minor. For example, 0x0131 = 305 gives
        // V03.05.
        int v = Integer.parseInt(data.substring(0, 4), 16);
        int f = Integer.parseInt(data.substring(4, 8), 16);
        int l = Integer.parseInt(data.substring(8, 12), 16);

        String version = String.format("V%02d.%02d", v / 100, v % 100);
        String flag = String.format("-F%02d.%02d", f / 100, f % 100);
        String loading = String.format("-L%02d.%02d", l / 100, l % 100);

        LogModel.i("YT**SyiModel", "mcb," + version + flag + loading);
        return version + flag + loading;
    }

    /**
     * 返回DSP版本号
     * 格式：V00.00-L00.00
     */
    public static String versionDsp() throws Exception {
        String data = SyiRw.readM("FA06", 4);

        // Only the first and fourth of the four words are used.
        int v = Integer.parseInt(data.substring(0, 4), 16);
        int l = Integer.parseInt(data.substring(12, 16), 16);

        String version = String.format("V%02d.%02d", v / 100, v % 100);
        String loading = String.format("-L%02d.%02d", l / 100, l % 100);
        String resp = version + loading;

        LogModel.i("YT**SyiModel", "dsp," + resp);
        return resp;
    }

    /**
     * 运行时间，次数，距离
     */
    public static Bundle runData() throws Exception {
        Bundle reBundle = new Bundle();

        String data = SyiRw.readM("F909", 4);
        reBundle.putString("TIME", String.valueOf(Integer.parseInt(data.substring(0, 4), 16)));
        // The count is split across two words as thousands plus remainder. For example, 0002 and
        // 01F4 (500) give 2500.
        int iCount = Integer.parseInt(data.substring(8, 12), 16) * 1000 + Integer.parseInt(data.substring(12, 16), 16);
        reBundle.putString("COUNT", String.valueOf(iCount));
        data = SyiRw.readM("A102", 2);
        // High word then low word, e.g. 0001 and 0002 give 65538.
        reBundle.putString("DISTANCE", String.valueOf((Integer.parseInt(data.substring(0, 4), 16) << 16) + Integer.parseInt(data.substring(4, 8), 16)));
        return reBundle;
    }

    /**
     * 保存运行数据
     */
    public void saveRunData(Bundle bundle) {
        String dealTime = TimeModel.getCurrentTime(20);

        SQLiteDatabase upDb = MTDBHelper.getDBHelper(context).openLink();
        try {
            // Delete then insert, so this path leaves one gtime row per mfg_no. Counters not read
            // from the board are stored as "0".
            upDb.execSQL("delete from gtime where mfg_no = ? ",
                    new String[]{bundle.getString("mfg_no")});

            ContentValues cv = new ContentValues();
            cv.put("run_hours", bundle.getString("TIME"));
            cv.put("run_times", bundle.getString("COUNT"));
            cv.put("count_15b", "0");
            cv.put("count_10t", "0");
            cv.put("bend_count", "0");
            cv.put("door_count", "0");
            cv.put("run_distance", bundle.getString("DISTANCE"));
            cv.put("mfg_no", bundle.getString("mfg_no"));
            cv.put("cdate", dealTime);
            cv.put("mark", bundle.getString("mark"));
            cv.put("empl", bundle.getString("user"));
            upDb.insert("gtime", null, cv);
        } finally {
            MTDBHelper.getDBHelper(context).closeLink();
        }
        DbModel.saveMTDBHelper(context, "gtime");
    }

    /**
     * 异常停梯记录
     *
     * @return 故障码、次数、内容列表，首行为表头
     */
    public List errCount(Bundle bundle) throws Exception {
        String mfg_no = bundle.getString("mfg_no");
        String plan_no = bundle.getString("plan_no");
        String mark = bundle.getString("mark");
        boolean isSave = bundle.getBoolean("isSave");
        List<Map<String, String>> maps = new ArrayList<>();

        LogModel.i("YT**SyiModel", "faultCount");
        for (int j = 0; j < 5; j++) {
            // Blocks start at 9A11 plus 20 words each, giving 9A11, 9A25, 9A39, 9A4D and 9A61. The
            // last block holds only 19 words.
            long lAddr = Long.parseLong("9A11", 16) + j * 20;
            String ad = String.format("%04X", lAddr);
            LogModel.i("YT**SyiModel", "ad," + ad);
            int len = 20;
            if ("9A61".equals(ad)) {
                len = 19;
            }
            String data = SyiRw.readM(ad, len);
            for (int i = 0; i < len; i++) {
                String iCount = data.substring(i * 4, i * 4 + 4);
                String code = String.format("%02X", j * 20 + i);
                String ad1 = String.format("%04X", Long.parseLong(ad, 16) + i);
                LogModel.i("YT**SyiModel", ad1 + "," + code + "," + iCount);
                // Zero counts are dropped. times keeps the raw 4-hex-digit text, so 000C is stored
                // as is, not as 12.
                if (!"0000".equals(iCount)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("code", code);
                    map.put("times", iCount);
                    maps.add(map);
                }
            }
        }

        List<CountUtil> utils = new ArrayList<>();
        MFCInfo mfcInfo = new MFCInfo(context);

        // Header row first, with flag 0, then one row per nonzero counter.
        CountUtil countUtil = new CountUtil();
        countUtil.setCode(context.getString(R.string.mfc));
        countUtil.setCount(context.getString(R.string.counts));
        countUtil.setContent(context.getString(R.string.content));
        countUtil.setFlag(0);
        utils.add(countUtil);

        // An exception ends the loop, and the list returned keeps the rows added before it.
        try {
            for (int i = 0; i < maps.size(); i++) {
                Map<String, String> it = maps.get(i);
                String code = it.get("code");

                CountUtil util = new CountUtil();
                util.setCode(code);
                util.setCount(it.get("times"));
                util.setContent(mfcInfo.getUtil(code).getTitle());
                utils.add(util);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**SyiModel", e);
        }

        //保存错误次数
        LogModel.i("YT**SyiModel", "plan_no," + plan_no);
        if (isSave) {
            String dealtime = TimeModel.getCurrentTime(20);
            Thread.sleep(100);
            SharedUser sharedUser = new SharedUser(context);
            String user = sharedUser.getUser();

            SQLiteDatabase sql = MTDBHelper.getDBHelper(context).openLink();
            try {
                // All rows share one timestamp and are committed together or not at all.
                sql.beginTransaction();
                for (int i = 0; i < maps.size(); i++) {
                    Map<String, String> it = maps.get(i);
                    ContentValues cv = new ContentValues();
                    cv.put("tcd", it.get("code"));
                    cv.put("err_times", it.get("times"));
                    cv.put("empl", user);
                    cv.put("mfg_no", mfg_no);
                    cv.put("recdtime", dealtime);
                    cv.put("MARK", mark);
                    cv.put("seq", plan_no);
                    cv.put("TYPE2", "N");
                    sql.insert("tcd", null, cv);
                }
                sql.setTransactionSuccessful();
            } finally {
                sql.endTransaction();
                MTDBHelper.getDBHelper(context).closeLink();
            }

            DbModel.saveMTDBHelper(context, "tcd");
        }
        return utils;
    }

    /**
     * 异常停梯明细
     */
    public void errDetail(Bundle bundle) throws Exception {
        String tag = "YT**SyiModel";

        //上发图纸号
        String u_drawno;
        String mfg_no = bundle.getString("mfg_no");
        String u_mcbver = bundle.getString("olmGroup");
        String u_deliver = bundle.getString("deliver");
        //页码 一页一共10条
        String u_page = bundle.getString("page");
        String user = bundle.getString("user");
        String packageVer = PhoneModel.getPackageVer(MyApplication.getContext());
        //日期
        String readDate = TimeModel.getCurrentTime(20);
        //版本
        String u_dspver = versionMcb().replace("-", "").replace(".", "").substring(1);
        u_drawno = "257261126";

        SQLiteDatabase upSql = MTDBHelper.getDBHelper(context).openLink();
        try {
            for (int j = 0; j < 10; j++) {
                int d1, floor, d1200, code, d1212, d1213, d1214, d1215, d1216;
                String err;
                // There are ten slots at E000, E100 … E900, each 19 words (76 hex chars). Chars
                // 72–76 are the last word.
                String data = SyiRw.readM("E" + String.format("%X", j) + "00", 19);
                LogModel.i(tag, "d," + data);
                d1 = Integer.parseInt(data.substring(0, 4), 16);
                // The first word packs floor and code in decimal. For example, 1205 gives floor 12
                // and code 5. Code 0 marks an empty slot, which is skipped.
                floor = d1 / 100;
                code = d1 % 100;
                if (code == 0) {
                    continue;
                }

                d1200 = Integer.parseInt(data.substring(4, 8), 16);
                d1212 = Integer.parseInt(data.substring(8, 12), 16);
                d1213 = Integer.parseInt(data.substring(12, 16), 16);

                int year, month, date, hour, minute;

                year = Calendar.getInstance().get(Calendar.YEAR);
                month = d1212 / 100;
                date = d1212 % 100;
                hour = d1213 / 100;
                minute = d1213 % 100;

                // 记录月份大于当前月份时视为去年
                if (Calendar.getInstance().get(Calendar.MONTH) + 1 < month) {
                    year--;
                }

                err = String.format("%d-%02d-%02d %02d:%02d:%02d",
                        year, month, date, hour, minute, 0);
                LogModel.i(tag, "faultDate," + err);

                d1214 = Integer.parseInt(data.substring(16, 20), 16);

                int door;
                d1216 = Integer.parseInt(data.substring(72, 76), 16);
                //开门状态，|方向
                if ((d1216 & 8) == 8 || (d1216 & 6) == 6) {
                    door = 1;
                } else {
                    door = 0;
                }

                //速度

                d1215 = Integer.parseInt(data.substring(28, 32), 16) * 60 / 1000;

                ContentValues cv = new ContentValues();

                cv.put("mfg_no", mfg_no);
                cv.put("empl", user);
                cv.put("r_date", readDate);
                cv.put("tcd", code);

                cv.put("str1", floor);
                String str2 = "";
                cv.put("str2", str2);

                String speed = String.format("%02X", d1215);
                LogModel.i(tag, "speed，" + speed);
                cv.put("str3", speed);
                cv.put("str4", door);
                String str5 = "0";
                cv.put("str5", str5);
                cv.put("str6", "0");
                String str7 = "";
                cv.put("str7", str7);
                String str8 = "";
                cv.put("str8", str8);
                cv.put("str9", d1214);
                String str10 = String.valueOf(year).substring(2, 4);
                cv.put("str10", str10);
                cv.put("str11", month);
                cv.put("str12", date);

                cv.put("str13", hour);
                cv.put("str14", minute);
                String str15 = "0";
                cv.put("str15", str15);
                cv.put("str16", d1200);

                cv.put("str17", packageVer);
                cv.put("str18", u_dspver);

                cv.put("str19", u_mcbver);
                // These take fixed slices of the drawing number, "57" here and "26" at str30.
                cv.put("str20", u_drawno.substring(1, 3));

                // The slot number as two hex digits, so j = 3 gives "03".
                cv.put("str21", String.format("%02X", j));

                // Raw hex slices of the slot: two bytes of word 1, two bytes of word 2, two bytes
                // of word 3, words 4–11, then words 12–19. Half of word 3 is never stored.
                cv.put("str22", data.substring(0, 2));
                cv.put("str23", data.substring(2, 4));
                cv.put("str24", data.substring(4, 6));
                cv.put("str25", data.substring(6, 8));
                cv.put("str26", data.substring(8, 10));
                cv.put("str27", data.substring(10, 12));
                cv.put("str28", data.substring(12, 44));
                cv.put("str29", data.substring(44, 76));
                cv.put("str30", u_drawno.substring(7, 9));
                cv.put("str31", u_page);
                cv.put("deliver", u_deliver);
                upSql.insert("info", null, cv);
            }//end for
        } finally {
            MTDBHelper.getDBHelper(context).closeLink();
        }
        DbModel.saveMTDBHelper(context, "info");
    }

    /**
     * 故障记录清除
     */
    public static void errCountClear() throws Exception {
        SyiRw.writeM("9A10", "0001");
    }

    /**
     * 故障恢复
     */
    public static void errRecovery() throws Exception {
        SyiRw.writeM("6000", "0001");
    }

    /**
     * 按任务表写入参数
     */
    public void taskWrite(String mfg) throws Exception {
        // A handshake must precede the writes.
        shakeHand(4);

        SQLiteDatabase m_sql = M_DnHelper.getDBHelper(context).openLink();
        Cursor cursor = null;
        try {
            final String sql = "select * from tbl_taskwrite where Mfg_no=?";
            cursor = m_sql.rawQuery(sql, new String[]{mfg});

            int index_Address = cursor.getColumnIndex("Address");
            int index_Data = cursor.getColumnIndex("Data");

            while (cursor.moveToNext()) {

                String ad = cursor.getString(index_Address);
                String data = cursor.getString(index_Data);
                // Data is split into 4-hex-char words written to consecutive addresses. Any
                // trailing chars beyond a multiple of 4 are ignored. For example, Address 1000
                // with Data 00010002 writes 1000=0001 and 1001=0002.
                int len = data.length() / 4;

                for (int i = 0; i < len; i++) {
                    String address = String.format("%04X", Long.parseLong(ad, 16) + i);
                    String value = data.substring(i * 4, i * 4 + 4);
                    LogModel.i("YT**SyiModel", address + "," + value);
                    SyiRw.writeM(address, value);
                    // The read-back after the pause is only logged; it is not compared with the
                    // written value.
                    TimeUnit.MILLISECONDS.sleep(100);
                    String r = SyiRw.readM(address, 1);
                    LogModel.i("YT**SyiModel", "r," + r);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            M_DnHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * base 读取
     *
     * @param callBack: pro1,30   pro2,100
     * @throws Exception 网络或读板错误
     */
    public void taskReadBase(Bundle bundle, ProgressCallBack callBack) throws Exception {
        String mfg = bundle.getString("mfg");
        String node = bundle.getString("node");

        String json = new ParamSyiApi(context).getBase();

        JSONObject jsonObject = JSON.parseObject(json);
        String ver = jsonObject.getString("ver");
        JSONArray array = jsonObject.getJSONArray("addrs");
        List<ExportParamElement> params = new ArrayList<>();
        int addr = 0;
        int lengthLast = 1;
        int done = 0;
        long now = 0;
        long tmp;
        int proNow = 0;
        int proSum = array.size();
        int proInit = 30;
        for (int i = 0; i < proSum; i++) {
            // Progress runs 0–30 while grouping and 30–100 while reading. The callback fires only
            // when the integer percent changes.
            int pro = (int) (done * 1.0f / proSum * proInit);
            done++;
            if (proNow != pro) {
                proNow = pro;
                callBack.onProgress(10, proNow);
            }
            tmp = Long.parseLong(array.getString(i).trim(), 16);
            // Addresses merge into runs while each is exactly the previous plus one, capped at 20
            // words per read. For example, 1000, 1001, 1002, 1005 give (1000,3) and (1005,1).
            if (tmp - 1 == now) {
                if (lengthLast < 20) {
                    lengthLast++;
                } else {
                    LogModel.i("YT**SyiModel", "1," + String.format("%04X", addr) + "," + lengthLast);
                    params.add(new ExportParamElement(addr, lengthLast));
                    addr = Integer.parseInt(array.getString(i), 16);
                    lengthLast = 1;
                }
            } else {
                // addr 0 doubles as "no run open", so nothing is flushed before the first address.
                if (addr != 0) {
                    LogModel.i("YT**SyiModel", "2," + String.format("%04X", addr) + "," + lengthLast);
                    params.add(new ExportParamElement(addr, lengthLast));
                }
                addr = Integer.parseInt(array.getString(i), 16);
                lengthLast = 1;
            }
            now = tmp;
        }
        if (addr != 0) {
            LogModel.i("YT**SyiModel", "3," + String.format("%04X", addr) + "," + lengthLast);
            params.add(new ExportParamElement(addr, lengthLast));
        }

        // Runs are read in address order, whatever order the server listed them in.
        params.sort(new Comparator<ExportParamElement>() {
            @Override
            public int compare(ExportParamElement o1, ExportParamElement o2) {
                return o1.address - o2.address;
            }
        });

        // The handshake is repeated right before reading, after the network fetch.
        shakeHand(4);
        StringBuilder sb = new StringBuilder();
        done = 0;
        proSum = params.size();
        proInit = 70;
        for (int i = 0; i < proSum; i++) {
            int pro = (int) (done * 1.0f / proSum * proInit) + 30;
            done++;
            if (proNow != pro) {
                proNow = pro;
                callBack.onProgress(10, proNow);
            }

            ExportParamElement element = params.get(i);
            int ad = element.address;
            int len = element.length;
            String ad1 = String.format("%04X", ad);
            LogModel.i("YT**SyiModel", ad1 + "," + len);
            //读板故障会异常，此处捕获后继续流程
            try {
                String data = SyiRw.readM(ad1, len);
                LogModel.i("YT**SyiModel", "data," + data);
                for (int j = 0; j < len; j++) {
                    String address = String.format("%04X", ad + j);
                    String value = data.substring(j * 4, j * 4 + 4);
                    LogModel.i("YT**SyiModel", address + "," + value);
                    sb.append(address).append("-").append(value).append(",");
                }
            } catch (Exception e) {
                LogModel.printEx("YT**SyiModel", e);
            }
        }

        SQLiteDatabase sql = UpHelper.getDBHelper(context).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("ver", ver);
            cv.put("factory", "INOVANCE");
            cv.put("node", node);
            LogModel.i("YT**SyiModel", "node," + node);
            cv.put("data", sb.toString());
            cv.put("read_date", TimeModel.getDate(20));
            sql.insert("upload_factory", null, cv);
        } finally {
            UpHelper.getDBHelper(context).closeLink();
        }
        DbModel.saveUpHelper(context, "upload_factory");
    }

    /**
     * 读取参数并保存到本地库
     */
    public void taskRead(String mfg_no) {
        final List<Map<String, String>> listARR = new ArrayList<>();
        Cursor cursor = null;
        final String work = "SYI";
        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(MyApplication.getContext()).openLink();
        try {
            String select = "select * from survey_para where pda_ele_type= ? and(mfg_no = ? or mfg_no = ?)";
            // This also picks up rows stored under the fixed mfg_no value, not only this unit's
            // own.
            cursor = dnDb.rawQuery(select, new String[]{work, "???????", mfg_no});

            int index_address = cursor.getColumnIndex("address");
            int index_read_length = cursor.getColumnIndex("readlength");
            LogModel.i("YT**SyiModel", "survey_para," + cursor.getCount());

            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    Map<String, String> item = new HashMap<>();
                    item.put("addr", cursor.getString(index_address));
                    item.put("len", cursor.getString(index_read_length));
                    listARR.add(item);
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**SyiModel", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            MyDBHelper.getDBHelper(MyApplication.getContext()).closeLink();
        }

        String mUserStr = new SharedUser(context).getUser();

        SQLiteDatabase sql = MTDBHelper.getDBHelper(context).openLink();
        try {
            sql.beginTransaction();
            for (int i = 0; i < listARR.size(); i++) {
                Map<String, String> item = listARR.get(i);
                String addr = item.get("addr");
                if (!TextUtils.isEmpty(addr)) {
                    String lenStr = item.get("len");
                    if (lenStr == null) {
                        // AssertionError is not an Exception, so it escapes the per-read catch. It
                        // also skips setTransactionSuccessful, so every insert from this call is
                        // rolled back.
                        throw new AssertionError();
                    }
                    int len = Integer.parseInt(lenStr);
                    try {
                        String data = SyiRw.readM(addr, len);
                        for (int i1 = 0; i1 < len; i1++) {
                            String address = String.format("%04X", Long.parseLong(addr, 16) + i1);
                            String value = data.substring(i1 * 4, i1 * 4 + 4);
                            LogModel.d("YT**SyiModel", address + "," + value);

                            ContentValues cv = new ContentValues();
                            cv.put("mfg_no", mfg_no);
                            cv.put("address", address);
                            cv.put("data1", value);
                            cv.put("read_data", TimeModel.getCurrentTime(20));
                            cv.put("employee_no", mUserStr);
                            sql.insert("surveypara", null, cv);
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**SyiModel", e);
                    }
                }
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
            MTDBHelper.getDBHelper(context).closeLink();
        }

        DbModel.saveMTDBHelper(context, "surveypara");
    }

}
