/*
 * Reads and writes controller registers through EsModel and YTESRW, decodes the hex reply strings,
 * and stores the results in local SQLite tables. In every reply the register data starts at offset
 * 6 and each register takes four hex digits, so each decoder slices from index 6. Serial number,
 * version and clock are decoded on demand. saveErrCNT, saveRun and saveFault copy counters, run
 * totals and fault records into MTDBHelper tables, skip rows already stored, and do not insert
 * when the bundle's serial is null, empty or contains '*'. getTCD looks up fault text in a
 * separate DnHelper database.
 */
package zaltafen.yt.ytyesann.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvoto.model.base.PhoneModel;
import com.fenvoto.model.db.DnHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.model.VersionModel;
import zaltafen.yt.util.CountUtil;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.MFCUtil;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytoffline.read.ReadModel;
import zaltafen.yt.ytyesann.YTESRW;

public class EsMPUG {

    public static String getNumES() throws Exception {
        // Reads 7 registers starting at 0x0036. Each register holds one character code, so a
        // register of "0041" becomes 'A'.
        String bData = EsModel.readMPUG("0036", 7);
        String temp;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            temp = bData.substring(6 + (i * 4), 6 + ((i + 1) * 4));
            // A zero register becomes '*'. The save methods below treat a serial containing '*' as
            // unusable.
            if ("0000".equals(temp)) {
                sb.append("*");
            } else {
                sb.append((char) Integer.parseInt(temp, 16));
            }
        }

        sb = new StringBuilder(sb.toString().toUpperCase());
        LogModel.i("YT**EsMPUG", "ES:" + sb.toString());

        return sb.toString().toUpperCase();
    }

    public static Map getMPUVersion() throws Exception {
        Map<String, String> map = new HashMap<>();
        // Reads 6 registers, which is 24 hex digits from offset 6 to 30. The name is decoded from
        // the first 16 digits taken as single bytes, and the last 8 digits are returned raw as
        // "data".
        String bData = EsModel.readMPUG("2508", 6);
        String temp;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Here the step is two hex digits per character, not four, so "4142..." decodes to
            // "AB...".
            temp = bData.substring(6 + (i * 2), 6 + ((i + 1) * 2));
            if ("00".equals(temp)) {
                sb.append("*");
            } else {
                sb.append((char) Integer.parseInt(temp, 16));
            }
        }
        sb = new StringBuilder(sb.toString().toUpperCase());
        LogModel.i("YT**EsMPUG", sb.toString());
        map.put("name", sb.toString().toUpperCase());
        // Digits 22 to 30 are the two registers left after the 8 name bytes.
        map.put("data", bData.substring(22, 30));
        return map;
    }

    public static String getSEBA() throws Exception {
        // This uses the same byte-per-character decoding as getMPUVersion, but on the block at
        // 0x250E, and only the 8-byte text is returned.
        String bData = EsModel.readMPUG("250E", 6);
        String temp;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            temp = bData.substring(6 + (i * 2), 6 + ((i + 1) * 2));
            if ("00".equals(temp)) {
                sb.append("*");
            } else {
                sb.append((char) Integer.parseInt(temp, 16));
            }
        }

        sb = new StringBuilder(sb.toString().toUpperCase());
        LogModel.i("YT**EsMPUG", sb.toString());

        return sb.toString().toUpperCase();
    }

    public static void writeMfg(String mfg) throws Exception {
        // Each byte of mfg becomes two hex digits. mfg must give at least 7 bytes, or the
        // substring below throws StringIndexOutOfBoundsException.
        mfg = str2HexStr(mfg);
        for (int i = 0; i < 7; i++) {
            // This writes one character per register at 0x0036 to 0x003C, the same block getNumES
            // reads. The high byte is zero, so "A" is written as "0041" to address "0036".
            String addr = String.format("%04X", 0x36 + i);
            String value = "00" + mfg.substring(i * 2, i * 2 + 2);
            LogModel.i("YT**EsMPUG", "value:" + value);
            String data = EsModel.writeMPUG(addr, value);
            LogModel.i("YT**EsMPUG", "data:" + data);
        }
    }

    private static String str2HexStr(String str) {
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = str.getBytes();
        int bit;
        for (byte b : bs) {
            // Masking with 0xF0 before the shift keeps negative bytes from sign-extending. A byte
            // of 0x4D gives nibbles 4 and D, which become "4D".
            bit = (b & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = b & 0x0f;
            sb.append(chars[bit]);
        }
        return sb.toString().trim();
    }

    /**
     * Maps a numeric code to a fixed label. Any code not listed returns an empty string.
     */
    public static String getPumpType(int pumpType) {
        String re = "";
        switch (pumpType) {
            case 0:
                re = "0：柱塞泵";
                break;
            case 1:
                re = "1：齿轮泵";
                break;
            case 2:
                re = "2：齿轮泵";
                break;
        }
        return re;
    }

    /**
     * Codes other than 0 and 1 return an empty string.
     */
    public static String getOilSwitchType(int type) {
        String re = "";
        switch (type) {
            case 0:
                re = "0：常闭";
                break;
            case 1:
                re = "1：常开 ";
                break;
        }
        return re;
    }

    /**
     * Loads every row of fault type SESMPUG and scans it in Java. A match needs the exact text of
     * fault_code, so callers pass codes as two uppercase hex digits such as "1A".
     */
    public static MFCUtil getTCD(Context context, String code) {
        DnHelper dHelper;
        MFCUtil mfcUtil = new MFCUtil();
        Cursor cr = null;
        try {
            dHelper = DnHelper.getDBHelper(context);
            SQLiteDatabase db = dHelper.openLink();
            String selectMFC = "select *from fault_description_es where fault_type=?";
            cr = db.rawQuery(selectMFC, new String[]{"SESMPUG"});
            if (cr.getCount() > 0) {
                int index_fault_code = cr.getColumnIndex("fault_code");
                int index_fault_description = cr.getColumnIndex("fault_description");
                int index_fault_level = cr.getColumnIndex("fault_level");
                String rank, tcd, title;
                while (cr.moveToNext()) {
                    rank = cr.getString(index_fault_level);
                    tcd = cr.getString(index_fault_code);
                    title = cr.getString(index_fault_description);
                    if (code.equals(tcd)) {
                        mfcUtil.setRank(rank);
                        mfcUtil.setTitle(title);
                        // The early return still runs the finally block, so the cursor and the
                        // DnHelper link are closed on both the hit and the miss path.
                        return mfcUtil;
                    }
                }
            }
            // no matching fault code found
            mfcUtil.setRank("");
            // A missing code gives an empty rank and a fixed placeholder title, never null, so
            // callers can call getTitle() without a check.
            mfcUtil.setTitle("暂无此故障说明");
        } finally {
            if (cr != null) {
                cr.close();
            }
            DnHelper.getDBHelper(context).closeLink();
        }

        return mfcUtil;
    }

    public static void saveVersion(Context context, Bundle bundle) {
        // This changes the caller's bundle, which keeps the chip name after the call.
        bundle.putString("chip_name", "EMU/U1");
        VersionModel.saveVersionData(context, bundle);
    }

    /**
     * Returns a display list whose first entry is a header row built from string resources. Each
     * later entry is a nonzero counter that is not yet stored for this serial.
     */
    public static List saveErrCNT(Context context, Bundle bundle) throws Exception {
        MTDBHelper dbHelper;
        String mfg_no = bundle.getString("mfg");
        String user = bundle.getString("user");
        String olmGroup = bundle.getString("olmGroup");
        String plan_no = bundle.getString("plan_no");
        String mark = YTModel.getMark(olmGroup, plan_no);
        Cursor cr = null;
        List<CountUtil> list = new ArrayList<>();
        try {
            dbHelper = MTDBHelper.getDBHelper(context);
            SQLiteDatabase upDb = dbHelper.openLink();
            // One timestamp is taken for the whole pass, so every row inserted in this call shares
            // the same recdtime.
            String dealtime = MyTime.TimeSys(1) + " " + MyTime.TimeSys(2);

            CountUtil countUtil = new CountUtil();
            countUtil.setCode(context.getString(R.string.mfc));
            countUtil.setCount(context.getString(R.string.counts));
            countUtil.setContent(context.getString(R.string.content));
            countUtil.setFlag(0);
            list.add(countUtil);
            String addr, bData;
            int rowSize = 16;
            for (int i = 0; i < 16; i++) {
                // Reads 16 blocks of 16 registers from 0x500 to 0x5F0. Register j of block i
                // counts fault code i*16+j. For example, i=2 and j=5 reads block 0x520, and its
                // count belongs to code "25".
                addr = String.format("%04X", 0x500 + rowSize * i);
                bData = YTESRW.ReadMPU(addr, rowSize, 150, 0);
                for (int j = 0; j < rowSize; j++) {
                    String temp = bData.substring(6 + (j * 4), 6 + ((j + 1) * 4));
                    if (!"0000".equals(temp)) {
                        // The lookup key is the serial (empty if null), the code, and the count as
                        // hex. The same count read again matches an existing row, but a count that
                        // has grown counts as a new record.
                        String[] ss = {mfg_no == null ? "" : mfg_no, String.format("%02X", (i * 16 + j)), String.format("%02X", Integer.parseInt(temp, 16))};
                        String tcd = "tcd:" + String.format("%02X", (i * 16 + j));
                        LogModel.i("YT**EsMPUG", tcd);
                        String err_t = String.format("%02X", Integer.parseInt(temp, 16));
                        LogModel.i("YT**EsMPUG", "err_t:" + Integer.parseInt(temp, 16));

                        String selectCMD = "select * from tcd where mfg_no = ? and tcd =? and err_times =?";
                        cr = upDb.rawQuery(selectCMD, ss);
                        if (null != cr && cr.getCount() > 0) {
                            // Counters already stored are left out of both the returned list and
                            // the insert.
                            continue;
                        }

                        ContentValues cv = new ContentValues();
                        cv.put("tcd", String.format("%02X", (i * 16 + j)));
                        cv.put("err_times", String.format("%02X", Integer.parseInt(temp, 16)));

                        CountUtil countUtil1 = new CountUtil();
                        countUtil1.setCode(String.format("%02X", (i * 16 + j)));
                        countUtil1.setCount(Integer.parseInt(temp, 16) + "");
                        // getTCD opens and closes its own DnHelper link for each nonzero counter.
                        countUtil1.setContent(getTCD(context, String.format("%02X", (i * 16 + j))).getTitle());
                        countUtil1.setFlag(0);
                        list.add(countUtil1);
                        // The counter still shows in the returned list, but it is only saved when
                        // the serial is usable.
                        if (mfg_no == null || mfg_no.length() == 0 || mfg_no.contains("*")) {
                            continue;
                        }
                        LogModel.i("YT**EsMPUG", "count");
                        cv.put("empl", user);
                        cv.put("mfg_no", mfg_no);
                        cv.put("recdtime", dealtime);
                        cv.put("MARK", mark);
                        cv.put("seq", "");
                        cv.put("TYPE2", "N");
                        upDb.insert("tcd", null, cv);
                    }
                }
            }

        } finally {
            if (cr != null) {
                cr.close();
            }
            MTDBHelper.getDBHelper(context).closeLink();
        }
        return list;
    }

    public static ContentValues saveRun(Context context, Bundle bundle) throws Exception {
        MTDBHelper dbHelper;

        String mfg_no = bundle.getString("mfg");
        String user = bundle.getString("user");
        String olmGroup = bundle.getString("olmGroup");
        String plan_no = bundle.getString("plan_no");
        String mark = YTModel.getMark(olmGroup, plan_no);
        ContentValues cv1 = new ContentValues();
        try {
            dbHelper = MTDBHelper.getDBHelper(context);
            SQLiteDatabase upDb = dbHelper.openLink();
            String dealTime = MyTime.TimeSys(1) + " " + MyTime.TimeSys(2);

            // Reads 4 registers at 0x2105. The first two registers (8 hex digits) are the run
            // count and the next two are the run hours. Long is used so that values of 0x80000000
            // and above stay positive; for example, "0000012C" becomes "300".
            String bData = YTESRW.ReadMPU("2105", 4, 170, 0);
            LogModel.i("YT**EsMPUG", "2105:" + bData.substring(6, 22));
            String runc = String.valueOf(Long.valueOf(bData.substring(6, 14), 16));
            String runt = String.valueOf(Long.valueOf(bData.substring(14, 22), 16));

            cv1.put("mfg_no", mfg_no);
            cv1.put("cdate", dealTime);
            cv1.put("run_hours", runt);
            cv1.put("run_times", runc);
            cv1.put("mark", mark);
            cv1.put("empl", user);

            // The values are returned for display even when the serial is unusable. Only the
            // insert into gtime is skipped.
            if (mfg_no == null || mfg_no.length() == 0 || mfg_no.contains("*")) {
                return cv1;
            }
            upDb.insert("gtime", null, cv1);
        } finally {
            MTDBHelper.getDBHelper(context).closeLink();
        }
        return cv1;
    }

    public static void saveFault(Context context, Bundle bundle) throws Exception {
        MTDBHelper dbHelper;
        Cursor cr = null;
        String mfg_no = bundle.getString("mfg");
        // Without a usable serial nothing is read or written, and no database link is opened.
        if (mfg_no == null || mfg_no.length() == 0 || mfg_no.contains("*")) {
            return;
        }
        try {
            String user = bundle.getString("user");
            String ver = bundle.getString("version_code");
            String page = bundle.getString("page");
            LogModel.i("YT**EsMPUG", "ver:" + ver);
            dbHelper = MTDBHelper.getDBHelper(context);
            SQLiteDatabase db = dbHelper.openLink();
            Calendar c = Calendar.getInstance();
            Date dtnow;
            dtnow = new Date();
            // c starts at the current time and moves forward one second for each inserted record,
            // so rows from one pass get distinct, increasing r_date values.
            c.setTime(dtnow);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 设置dataformat的格式
            boolean isNewVer = false;
            try {
                // Any non-empty version_code selects the newer record layout for v1 below.
                if (!TextUtils.isEmpty(ver)) {
                    isNewVer = true;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**EsMPUG", e);
            }
            String packageVer = PhoneModel.getPackageVer(context);
            String tcd, v, v1, cYear, cMonth, cDay, cHour, cMinute, cSecond;
            String point = "00", extCode = "257261126";
            // The fault count is the first register at 0x0221, read as 4 hex digits.
            int faultCount = Integer.valueOf(YTESRW.ReadMPU("0221", 1, 60, 0).substring(6, 10), 16);
            String bData;
            for (int i = 0; i < faultCount; i++) {
                // Pauses 200 ms before each record read.
                Thread.sleep(200);
                // Each fault record is 8 registers long, so record i starts at 0x300 + i*8. Record
                // 3, for example, is read from 0x318.
                bData = YTESRW.ReadMPU(String.format("%04X", 0x300 + i * 8), 8, 80, 0);
                // The code is the low byte of the first register.
                tcd = bData.substring(8, 10);
                v = String.format("%02X", Integer.valueOf(bData.substring(12, 14), 16));
                if (isNewVer) {
                    // In the newer layout v1 is the low byte of the fourth register (digits 20 to
                    // 22). Otherwise it is the low byte of the third register (digits 16 to 18).
                    v1 = String.format("%02X", Integer.valueOf(bData.substring(20, 22), 16));
                } else {
                    v1 = String.format("%02X", Integer.valueOf(bData.substring(16, 18), 16));
                }
                // Digits 26 to 38 are six bytes for year, month, day, hour, minute and second.
                // Each becomes a decimal string, so 0x0C becomes "12".
                cYear = String.valueOf(Integer.valueOf(bData.substring(26, 28), 16));
                cMonth = String.valueOf(Integer.valueOf(bData.substring(28, 30), 16));
                cDay = String.valueOf(Integer.valueOf(bData.substring(30, 32), 16));
                cHour = String.valueOf(Integer.valueOf(bData.substring(32, 34), 16));
                cMinute = String.valueOf(Integer.valueOf(bData.substring(34, 36), 16));
                cSecond = String.valueOf(Integer.valueOf(bData.substring(36, 38), 16));

                // This check comes after parsing, so a record whose code is "00" must still parse
                // before it is skipped.
                if ("00".equals(tcd)) {
                    continue;
                }
                String selectCMD = "SELECT * FROM info WHERE mfg_no = ? AND tcd =? AND str10 =? AND str11 =? AND str12 =? AND str13 =? AND str14 =? AND str15 =?";
                // A fault counts as already stored when the serial, code and all six timestamp
                // fields match an existing info row.
                cr = db.rawQuery(selectCMD, new String[]{mfg_no, tcd, cYear, cMonth, cDay, cHour, cMinute, cSecond});
                if (cr == null || cr.getCount() <= 0) {
                    c.add(Calendar.SECOND, 1);
                    String timeNow = sdf.format(c.getTime());
                    ContentValues cv4 = new ContentValues();
                    cv4.put("mfg_no", mfg_no);
                    cv4.put("empl", user);
                    cv4.put("r_date", timeNow);
                    cv4.put("tcd", tcd);
                    cv4.put("str1", point);
                    cv4.put("str2", point);
                    cv4.put("str3", point);
                    cv4.put("str4", point);
                    cv4.put("str5", point);
                    cv4.put("str6", point);
                    cv4.put("str7", point);
                    cv4.put("str8", v1);
                    cv4.put("str9", v);
                    cv4.put("str10", cYear);
                    cv4.put("str11", cMonth);
                    cv4.put("str12", cDay);
                    cv4.put("str13", cHour);
                    cv4.put("str14", cMinute);
                    cv4.put("str15", cSecond);
                    cv4.put("str16", "0000");
                    cv4.put("str17", packageVer);
                    cv4.put("str18", ver + "");
                    cv4.put("str19", point);
                    cv4.put("str20", extCode.substring(1, 3));
                    cv4.put("str21", point);
                    cv4.put("str22", point);
                    cv4.put("str23", point);
                    cv4.put("str24", point);
                    cv4.put("str25", point);
                    cv4.put("str26", "SJ");
                    cv4.put("str27", point);
                    // str28 and str29 keep the two 16-digit halves of the raw record, so its
                    // fields can be read again later.
                    cv4.put("str28", bData.substring(6, 22));
                    cv4.put("str29", bData.substring(22, 38));
                    cv4.put("str30", extCode.substring(7, 9));
                    cv4.put("str31", page);
                    cv4.put("deliver", point);

                    db.insert("info", null, cv4);
                }
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
            MTDBHelper.getDBHelper(context).closeLink();
        }
    }

    public static void clearFault() throws Exception {
        // Writes the command value 0x0001 to register 0x2000. clearCount and clearDetail write
        // 0x0002 and 0x0003 to the same register.
        EsModel.writeMPUG("2000", "0001");
    }

    public static void clearCount() throws Exception {
        EsModel.writeMPUG("2000", "0002");
    }

    public static void clearDetail() throws Exception {
        EsModel.writeMPUG("2000", "0003");
    }

    public static String getTime() throws Exception {
        // readMPUG1 returns exactly 28 hex digits here, one group of 4 per register.
        String data = EsModel.readMPUG1("2001", 7);
        StringBuilder builder = new StringBuilder();
        // Each register is printed as at least two decimal digits, so "0018" becomes "24". The
        // result is 14 characters in the order yyMMdd, week, HHmmss, the layout correctTime and
        // modifyTime expect.
        return builder.append(String.format("%02d", Integer.parseInt(data.substring(0, 4), 16)))
                .append(String.format("%02d", Integer.parseInt(data.substring(4, 8), 16)))
                .append(String.format("%02d", Integer.parseInt(data.substring(8, 12), 16)))
                .append(String.format("%02d", Integer.parseInt(data.substring(12, 16), 16)))
                .append(String.format("%02d", Integer.parseInt(data.substring(16, 20), 16)))
                .append(String.format("%02d", Integer.parseInt(data.substring(20, 24), 16)))
                .append(String.format("%02d", Integer.parseInt(data.substring(24, 28), 16))).toString();
    }

    public static String correctTime(Context ctx, String mfg) throws Exception {
        Date dateNow = null;
        // Reading the clock happens outside the try, so a failed read is passed to the caller
        // instead of being logged.
        String time = getTime();
        try {
            LogModel.i("YT**EsMPUG", "read time:" + time);
            if (YTModel.isNetWorkConnected(ctx)) {
                String server_time = ReadModel.getServiceTime(ctx);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                dateNow = format.parse(server_time);
            }

            Calendar calendar = Calendar.getInstance();
            if (dateNow == null) {
                // With no network, or no parsed server time, the controller's own time is returned
                // unchanged.
                return time;
            }

            calendar.setTime(dateNow);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, printed as "01" to "07" so it
            // can be compared with the week field read from the controller.
            String weekNow = String.format("%02d", calendar.get(Calendar.DAY_OF_WEEK));

            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
            // The two week digits at index 6 to 8 are removed so that the remaining 12 digits
            // parse as yyMMddHHmmss.
            Date dataMpu = sdf.parse(time.substring(0, 6) + time.substring(8, 14));
            String weekMpu = time.substring(6, 8);
            if (dataMpu == null) {
                throw new AssertionError();
            }

            // The clock is rewritten when it is off by more than YTConstants.TIME_TOLERANCE
            // milliseconds, or when the weekday differs.
            if (Math.abs(dateNow.getTime() - dataMpu.getTime()) > YTConstants.TIME_TOLERANCE || !weekMpu.equals(weekNow)) {
                String timeNow = sdf.format(dateNow);
                // Puts the week digits back at index 6, so the 12-digit server time becomes the
                // same 14-digit layout that getTime returns.
                timeNow = timeNow.substring(0, 6) + weekNow + timeNow.substring(6, 12);
                modifyTime(timeNow);
                // Waits 2 s before reading the clock back, then logs the old and new values
                // together.
                Thread.sleep(2000);
                String newData = getTime();
                LogModel.i("YT**EsMPUG", "new time:" + newData);
                LogCollect.collect(ctx, "0019", mfg, "es1," + time + "," + newData);
                time = newData;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**EsMPUG", e);
            LogCollect.collect(ctx, "0017", mfg, time + "," + e.toString());
        }
        return time;
    }

    public static void modifyTime(String timeNow) throws Exception {
        for (int i = 0; i < 7; i++) {
            // Writes seven registers from 0x2001 to 0x2007, the block getTime reads. Each
            // two-digit decimal field becomes a hex register value, so "24" is written as "0018".
            String address = String.format("%04X", (0x2001 + i));
            String value = String.format("%04X", Integer.parseInt(timeNow.substring(i * 2, i * 2 + 2)));
            EsModel.writeMPUG(address, value);
        }
    }
}
