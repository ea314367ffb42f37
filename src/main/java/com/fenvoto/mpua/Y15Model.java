/*
 * Reads and writes a controller's memory through Y15RW address calls, turns the hex replies into a
 * serial number, status flags, chip version labels, run counters and fault counters, and stores
 * them in the SQLite databases behind MTDBHelper and MyDBHelper. Replies are used after skipping
 * their first six hex characters, then two hex characters per byte. Most reads are followed by a
 * one-byte read of 4225635 whose reply is discarded. The version readers share versionFormat,
 * which turns twelve bytes of ASCII into a label and can map it to a published name via
 * getFormalVersion. The remaining helpers set ImageView or TextView content from status codes and
 * pick words out of a read block by address.
 */
package com.fenvoto.mpua;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoto.mpua.models.Y12Deal;
import com.fenvoto.mpua.models.Y15FaultModel;
import com.fenvoto.mpua.models.Y15RW;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.model.VersionModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytapis.Addr15API;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytoffline.read.ReadModel;

/**
 * Has no fields and only static members, so the shared state is the chip type, cached serial
 * number and check-time flag held by MyApplication, plus the two database helpers.
 */
@SuppressWarnings("WeakerAccess")
public class Y15Model {

    /**
     * Writes a restart sequence and then polls the controller until it answers or 60 attempts have
     * passed. It does not report whether polling succeeded; only an InterruptedException from a
     * sleep leaves the method.
     */
    public static void restartMpu() throws InterruptedException {
        // restart mpu
        TimeUnit.SECONDS.sleep(1);
        try {
            // Chip type 32 takes a two-step write to the same address with a pause between; other
            // types take one two-byte write.
            if (MyApplication.getInstance().getChipType() == 32) {
                Y15RW.writeAddr(4224672L, 4, "8000A55A");
                TimeUnit.MILLISECONDS.sleep(100);
                Y15RW.writeAddr(4224672L, 7, "80005245534554");
            } else {
                Y15RW.writeAddr(4224672L, 2, "8000");
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Y15Model", e);
        }
        // wake up mpu
        boolean retry = true;
        // r counts attempts; each one costs about two seconds of sleep, so a controller that never
        // answers holds the caller for roughly two minutes.
        int r = 0;
        do {
            TimeUnit.SECONDS.sleep(1);
            LogModel.i("YT**Y15Model", "r," + r);
            r++;
            // retry is cleared before the attempt, so the 60th attempt is the last one whether it
            // succeeds or throws.
            if (r == 60) retry = false;
            try {
                // An attempt succeeds when both initContent and the one-byte read return without
                // throwing; any exception just leads to the next attempt.
                Y15RW.initContent(false);

                TimeUnit.SECONDS.sleep(1);

                Y15RW.readAddr(4225635L, 1);

                retry = false;
            } catch (Exception e) {
                LogModel.i("YT**Y15Model", "e," + r);
            }
        } while (retry);
    }

    /**
     * Same polling loop as restartMpu, but it writes nothing and only waits eight seconds first,
     * for callers that have already triggered the restart.
     */
    public static void restartMpuV1() throws InterruptedException {
        // restart mpu
        TimeUnit.SECONDS.sleep(8);
        // wake up mpu
        boolean retry = true;
        int r = 0;
        do {
            TimeUnit.SECONDS.sleep(1);
            LogModel.i("YT**Y15Model", "r," + r);
            r++;
            if (r == 60) retry = false;
            try {
                Y15RW.initContent(false);

                TimeUnit.SECONDS.sleep(1);

                Y15RW.readAddr(4225635L, 1);

                retry = false;
            } catch (Exception e) {
                LogModel.i("YT**Y15Model", "e," + r);
            }
        } while (retry);
    }

    /**
     * Reads the seven-byte serial number block, rejects one fixed byte pattern with an mfg_error1
     * message, converts the rest through YTModel.getChar and caches the result with setMfg_no
     * before returning it.
     */
    public static String getNumY15() throws Exception {
        String bData = Y15RW.readAddr(4225792L, 7);
        // Seven bytes are 14 hex characters, taken right after the six-character prefix.
        bData = bData.substring(6, 6 + 14);
        if (bData.equals("0A0B0C0D0E0F10"))
            throw new Exception(MyApplication.getContext().getString(R.string.mfg_error1) + bData);
        String mfg = YTModel.getChar(bData);
        MyApplication.getInstance().setMfg_no(mfg);
        return mfg;
    }

    /**
     * Returns 1 when the first data byte of the five-byte read is 81 and 2 for any other value.
     */
    public static int getAuth() throws Exception {
        int result;
        String auth = Y15RW.readAddr(4225635L, 5);
        auth = auth.substring(6, 6 + 2);
        result = "81".equals(auth) ? 1 : 2;
        return result;
    }

    /**
     * Returns true for any delivery byte other than 81, so 00 counts as delivered and 81 as not
     * delivered.
     */
    public static boolean isDeliver() throws Exception {
        boolean result;
        String data = Y15RW.readAddr(4225824L, 2);
        data = data.substring(6, 6 + 2);
        result = !"81".equals(data);
        Y15RW.readAddr(4225635L, 1);
        return result;
    }

    /**
     * True only when the byte reads FF; any other value, including 00, gives false.
     */
    public static boolean isEStop() throws Exception {
        boolean result = false;
        String data = Y15RW.readAddr(4225312L, 2);
        data = data.substring(6, 6 + 2);
        if ("FF".equals(data))
            result = true;

        Y15RW.readAddr(4225635L, 1);
        LogModel.d("YT**Y15Model", "EStop：" + result);
        return result;
    }

    /**
     * Same test as isEStop, applied to the next byte address.
     */
    public static boolean isSW1() throws Exception {
        boolean result = false;
        String data = Y15RW.readAddr(4225313L, 2);
        data = data.substring(6, 6 + 2);
        if ("FF".equals(data))
            result = true;

        Y15RW.readAddr(4225635L, 1);
        LogModel.d("YT**Y15Model", "SW1：" + result);
        return result;
    }

    /**
     * Reads the controller's version block, writes one y15_icver row and one mpugb row for mfg_no,
     * records each chip version through VersionModel and returns a Bundle with keys u8 and u40
     * (plus u9 and u10 on chip type 32). Read errors before the database step propagate; errors
     * while reading the drive boards are only logged.
     */
    public static Bundle saveVersion(Context context, String mfg_no) throws Exception {
        Bundle bundle = new Bundle();
        // A single 160-byte read starting at 4224736 covers all four chip records, so the loop
        // below needs no further reads.
        String bData = Y15RW.readAddr(4224736L, 160);
        bData = bData.substring(6);
        Y15RW.readAddr(4225635L, 1);
        String MPA = "";
        String INV = "";
        String SDC = "";
        String OPB = "";
        String YTOS = getYtO();
        // Only the first four characters of the OS string are kept; a string of four characters or
        // fewer is stored as empty.
        if (YTOS.length() > 4)
            YTOS = YTOS.substring(0, 4);
        else
            YTOS = "";
        // Only offsets 0, 48, 96 and 144 match an address; each takes 24 hex characters (12 bytes)
        // from i*2. At i = 144 that is characters 288 to 312 of the 320 available.
        for (int i = 0; i < 160; i++) {
            long temp = 4224736L + i;
            if (temp == 4224736L)
                MPA = versionFormat(bData.substring(0, 24));
            else if (temp == 4224784L)
                SDC = versionFormat(bData.substring(i * 2, i * 2 + 24));
            else if (temp == 4224832L)
                OPB = versionFormat(bData.substring(i * 2, i * 2 + 24));
            else if (temp == 4224880L)
                INV = versionFormat(bData.substring(i * 2, i * 2 + 24));
        }
        bundle.putString("u8", MPA);
        bundle.putString("u40", INV);
        String U9 = "-";
        String U10 = "-";
        String pws = "-";
        String sdc_u1 = "-";
        String sdc_u2 = "-";
        // Values that the chip type 32 branch does not set stay as "-".
        if (MyApplication.getInstance().getChipType() == 32) {
            // getYESS1 and getYESS2 build their names as two halves joined by "#", so splitting
            // yields exactly two parts.
            String[] sfits = getYESS1(true).getString("name").split("#");
            U9 = sfits[0];
            U10 = sfits[1];
            String[] sdc_sfits = getYESS2(true).getString("name").split("#");
            sdc_u1 = sdc_sfits[0];
            sdc_u2 = sdc_sfits[1];
            pws = getPWS(true).getString("name");
            bundle.putString("u9", U9);
            bundle.putString("u10", U10);
        }
        String PCB_NO = getPcbNo();
        LogModel.i("YT**Y15Model", "PCB_NO:" + PCB_NO);
        String user = new SharedUser(context).getUser();
        String dealTime = TimeModel.getCurrentTime(20);
        // The controller is read before the database is opened, so a read failure leaves the
        // tables unchanged.
        SQLiteDatabase sql = MTDBHelper.getDBHelper(context).openLink();
        String del = "delete from y15_icver where mfg_no=? ";
        try {
            // Deleting first keeps a single row per mfg_no in each table; a second call replaces
            // the row rather than adding another.
            sql.execSQL(del, new String[]{mfg_no});
            ContentValues cv = new ContentValues();
            cv.put("mfg_no", mfg_no);
            cv.put("rec_time", dealTime);
            cv.put("empl", user);
            cv.put("mpua_u8", MPA);
            cv.put("mpua_u40", INV);
            cv.put("sdc_u4", SDC);
            cv.put("opb_u1", OPB);
            cv.put("yt_os", YTOS);
            cv.put("mpu_u9", U9);
            cv.put("mpu_u10", U10);
            cv.put("pws", pws);
            cv.put("sdc_u1", sdc_u1);
            cv.put("sdc_u2", sdc_u2);
            sql.insert("y15_icver", null, cv);

            String del1 = "delete from mpugb where mfg_no=? ";
            sql.execSQL(del1, new String[]{mfg_no});
            ContentValues cv1 = new ContentValues();
            cv1.put("mfg_no", mfg_no);
            cv1.put("empl", user);
            cv1.put("mpugb_no", PCB_NO);
            cv1.put("keyin_date", dealTime);
            sql.insert("mpugb", null, cv1);
        } finally {
            // The link is closed even when a statement throws; the exception still propagates.
            MTDBHelper.getDBHelper(context).closeLink();
        }

        Bundle vBundle = new Bundle();
        vBundle.putString("mfg", mfg_no);
        vBundle.putString("version_code", MPA);
        vBundle.putString("chip_name", "MPUA/U8");
        // U8 and U40 versions are saved for every chip type; the four chip type 32 records follow
        // only for that type.
        VersionModel.saveVersionData(context, vBundle);

        vBundle = new Bundle();
        vBundle.putString("mfg", mfg_no);
        vBundle.putString("version_code", INV);
        vBundle.putString("chip_name", "MPUA/U40");
        VersionModel.saveVersionData(context, vBundle);

        if (MyApplication.getInstance().getChipType() == 32) {
            Bundle vBundle1 = new Bundle();
            vBundle1.putString("mfg", mfg_no);
            vBundle1.putString("version_code", U9);
            vBundle1.putString("chip_name", "MPUA/U9");
            VersionModel.saveVersionData(context, vBundle1);

            vBundle1 = new Bundle();
            vBundle1.putString("mfg", mfg_no);
            vBundle1.putString("version_code", U10);
            vBundle1.putString("chip_name", "MPUA/U10");
            VersionModel.saveVersionData(context, vBundle1);

            vBundle1 = new Bundle();
            vBundle1.putString("mfg", mfg_no);
            vBundle1.putString("version_code", sdc_u1);
            vBundle1.putString("chip_name", "SDC/U1");
            VersionModel.saveVersionData(context, vBundle1);

            vBundle1 = new Bundle();
            vBundle1.putString("mfg", mfg_no);
            vBundle1.putString("version_code", sdc_u2);
            vBundle1.putString("chip_name", "SDC/U2");
            VersionModel.saveVersionData(context, vBundle1);
        }

        // A failure here is logged and swallowed, so the bundle is still returned after the
        // database writes above.
        try {
            String drF = getDrFront(false).getString("name");
            LogModel.i("YT**Y15Model", "drF," + drF);
            // A version containing "*" or "-" is not saved; an unset label is "-".
            if (drF != null && !(drF.contains("*") || drF.contains("-"))) {
                Bundle vBundle1 = new Bundle();
                vBundle1.putString("mfg", mfg_no);
                vBundle1.putString("version_code", drF);
                // The label prefix picks the record name: SDR gives the SDR slot, anything else
                // the XDR slot.
                if (drF.startsWith("SDR"))
                    vBundle1.putString("chip_name", "SDR/U18");
                else
                    vBundle1.putString("chip_name", "XDR/U2");
                VersionModel.saveVersionData(context, vBundle1);
            }

            String drB = getDrBack(false).getString("name");
            LogModel.i("YT**Y15Model", "drB," + drB);
            if (drB != null && !(drB.contains("*") || drB.contains("-"))) {
                Bundle vBundle1 = new Bundle();
                vBundle1.putString("mfg", mfg_no);
                vBundle1.putString("version_code", drB);
                if (drB.startsWith("SDR"))
                    vBundle1.putString("chip_name", "SDR/U17");
                else
                    vBundle1.putString("chip_name", "XDR/U1");
                VersionModel.saveVersionData(context, vBundle1);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Y15Model", e);
        }
        return bundle;
    }

    /**
     * String-only version of the Bundle and Map formatters, with no length checks and no
     * formal-name lookup. A label shorter than the substrings expect throws
     * StringIndexOutOfBoundsException.
     */
    private static String versionFormat(String tempData) {
        String version_read = YTModel.getASCII(tempData);
        String version = "-";
        // The ninth byte of the record (hex characters 16 to 18) chooses the layout; 20 or 00
        // there means the old eight-character form.
        if (isNewRule(tempData.substring(16, 18))) {
            // Under the new layout ASCII text such as MPBSF3R20000 becomes MPBSF3R20.00.0: the
            // first nine characters, a dot, two characters, a dot, then the rest.
            version = version_read.substring(0, 9) + "." + version_read.substring(9, 11) + "." + version_read.substring(11);
        } else {
            // Under the old layout a first byte of 00 means no version is present.
            if ("00".equals(tempData.substring(0, 2)))
                version = "-";
            else
                version = version_read.substring(0, 8);
        }
        return version;
    }

    /**
     * Joins "YT", the first three data bytes in hex and the last three hex characters of bytes
     * four and five. For data 12 34 56 78 9A this gives YT12345689A, because the character at
     * index 12 is skipped.
     */
    public static String getPcbNo() throws Exception {
        String read = Y15RW.readAddr(4224928L, 5);
        return "YT" + read.substring(6, 12) + read.substring(13, 16);
    }

    /**
     * Reads and formats the U8 version and records in MyApplication whether it passes the
     * check-time threshold.
     */
    public static Bundle getU8(boolean select) throws Exception {
        String bData;
        // Chip type 32 reads 32 bytes and formats 24 of them; other types read 18 bytes and format
        // 12.
        if (MyApplication.getInstance().getChipType() == 32)
            bData = Y15RW.readAddr(4224736L, 0x20);
        else
            bData = Y15RW.readAddr(4224736L, 18);
        Y15RW.readAddr(4225635L, 1);
        Bundle bundle = new Bundle();
        if (MyApplication.getInstance().getChipType() == 32)
            bundle.putString("date", bData.substring(6, 6 + 48));
        else
            bundle.putString("date", bData.substring(6, 6 + 24));
        bundle.putString("chip", "H8");
        bundle = versionFormat(bundle, select);
        String name = bundle.getString("name");
        LogModel.i("YT**Y15Model", "u8 version," + name);
        // Check time is on only when the label sorts at or after MPBSF3R20.00.0 ignoring case. The
        // comparison is on characters, not numbers, so "-" (which sorts before M) turns it off.
        if (name == null)
            MyApplication.getInstance().setCheckTime(false);
        else
            MyApplication.getInstance().setCheckTime("MPBSF3R20.00.0".compareToIgnoreCase(name) <= 0);
        return bundle;
    }

    /**
     * Returns a Map rather than a Bundle, so it uses the Map overload of versionFormat; keys date,
     * chip, rule and name match the Bundle form.
     */
    public static Map getOPB(boolean select) throws Exception {
        String bData = Y15RW.readAddr(4224832L, 0x10);
        Y15RW.readAddr(4225635L, 1);
        Map<String, Object> map = new HashMap<>();
        map.put("date", bData.substring(6, 6 + 24));
        map.put("chip", "OPB");
        return versionFormat(map, select);
    }

    /**
     * Same as getOPB at the SDC record address.
     */
    public static Map getSDC(boolean select) throws Exception {
        String bData = Y15RW.readAddr(4224784L, 0x10);
        Y15RW.readAddr(4225635L, 1);
        Map<String, Object> map = new HashMap<>();
        map.put("date", bData.substring(6, 6 + 24));
        map.put("chip", "SDC");
        return versionFormat(map, select);
    }

    /**
     * Reads 16 bytes and formats the first 12 as the INV label.
     */
    public static Bundle getU40(boolean select) throws Exception {
        String bData = Y15RW.readAddr(4224880L, 0x10);
        Y15RW.readAddr(4225635L, 1);
        Bundle bundle = new Bundle();
        bundle.putString("date", bData.substring(6, 6 + 24));
        bundle.putString("chip", "INV");
        return versionFormat(bundle, select);
    }

    /**
     * getDrFront and getDrBack differ only in address; both use chip tag DR, so an error message
     * does not say which one failed.
     */
    public static Bundle getDrFront(boolean select) throws Exception {
        String bData = Y15RW.readAddr(4224800L, 0x10);
        Y15RW.readAddr(4225635L, 1);
        Bundle bundle = new Bundle();
        bundle.putString("date", bData.substring(6, 6 + 24));
        bundle.putString("chip", "DR");
        return versionFormat(bundle, select);
    }

    public static Bundle getDrBack(boolean select) throws Exception {
        String bData = Y15RW.readAddr(4224816L, 0x10);
        Y15RW.readAddr(4225635L, 1);
        Bundle bundle = new Bundle();
        bundle.putString("date", bData.substring(6, 6 + 24));
        bundle.putString("chip", "DR");
        return versionFormat(bundle, select);
    }

    /**
     * Formats the PWS record and then rebuilds the name as PWSS plus the first five characters, a
     * dot, the next two, a dot and the eighth. A name other than "-" that is shorter than eight
     * characters throws StringIndexOutOfBoundsException.
     */
    public static Bundle getPWS(boolean select) throws Exception {
        String bData = Y15RW.readAddr(4224864L, 0x10);
        Bundle bundle = new Bundle();
        bundle.putString("date", bData.substring(6, 6 + 24));
        bundle.putString("chip", "PWS");
        bundle = versionFormat(bundle, select);
        String pwsData = bundle.getString("name");
        String version = "-";
        // No trailing one-byte read follows here, unlike the other readers.
        if (!pwsData.equals("-"))
            version = "PWSS" + pwsData.substring(0, 5) + "." + pwsData.substring(5, 7) + "."
                    + pwsData.substring(7, 8);
        bundle.putString("name", version);
        return bundle;
    }

    /**
     * Turns all 16 bytes into ASCII and splits them into two eight-character halves, each prefixed
     * YESSF and joined by "#". select is ignored and versionFormat is not used, so the rule key is
     * never set.
     */
    public static Bundle getYESS1(boolean select) throws Exception {
        String bData = Y15RW.readAddr(4224896L, 0x10);
        Y15RW.readAddr(4225635L, 1);
        String ver = YTModel.getASCII(bData.substring(6, 6 + 32));
        ver = "YESSF" + ver.substring(0, 8) + "#" + "YESSF" + ver.substring(8, 16);
        Bundle bundle = new Bundle();
        // date holds only the first 12 bytes, while the name is built from all 16.
        bundle.putString("date", bData.substring(6, 6 + 24));
        bundle.putString("chip", "YESS1");
        bundle.putString("name", ver);
        return bundle;
    }

    /**
     * Same layout as getYESS1 at the next record, but the bundle has no chip key.
     */
    public static Bundle getYESS2(boolean select) throws Exception {
        String bData = Y15RW.readAddr(4224912L, 0x10);
        Y15RW.readAddr(4225635L, 1);
        String ver = YTModel.getASCII(bData.substring(6, 6 + 32));
        ver = "YESSF" + ver.substring(0, 8) + "#" + "YESSF" + ver.substring(8, 16);
        Bundle bundle = new Bundle();
        bundle.putString("date", bData.substring(6, 6 + 24));
        bundle.putString("name", ver);
        return bundle;
    }

    /**
     * Same layout as getYESS1 at a third record address, with chip tag YESS3.
     */
    public static Bundle getYESS3(boolean select) throws Exception {
        String bData = Y15RW.readAddr(4224944L, 0x10);
        Y15RW.readAddr(4225635L, 1);
        Bundle bundle = new Bundle();
        bundle.putString("date", bData.substring(6, 6 + 24));
        bundle.putString("chip", "YESS3");
        bData = YTModel.getASCII(bData.substring(6, 6 + 32));
        bData = "YESSF" + bData.substring(0, 8) + "#" + "YESSF" + bData.substring(8, 16);
        bundle.putString("name", bData);
        return bundle;
    }

    /**
     * Returns false for 20 and 00 and true for every other byte value.
     */
    private static boolean isNewRule(String rule) {
        try {
            // A null argument makes the switch throw NullPointerException, which is caught and
            // treated as the old layout.
            switch (rule) {
                case "20":
                    return false;
                case "00":
                    return false;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Y15Model", e);
            return false;
        }
        return true;
    }

    /**
     * Validates the record hex in date and sets rule and name on the same bundle. Failures throw
     * retry_later messages ending in the chip tag and a code: e1 for no bundle, e2 for empty data,
     * e3 for fewer than 24 characters, e4 or e5 when the ASCII text is too short for the chosen
     * layout.
     */
    private static Bundle versionFormat(Bundle bundle, boolean select) throws Exception {
        if (bundle == null) {
            throw new Exception(MyApplication.getContext().getString(R.string.retry_later) + "-e1");
        }
        String tempData = bundle.getString("date");
        if (tempData == null || tempData.isEmpty()) {
            throw new Exception(MyApplication.getContext().getString(R.string.retry_later) + bundle.getString("chip") + "-e2");
        }
        // Twelve bytes (24 characters) is the minimum; longer input such as U8 on chip type 32 is
        // accepted and lengthens the text after the second dot.
        if (tempData.length() < 24) {
            throw new Exception(MyApplication.getContext().getString(R.string.retry_later) + bundle.getString("chip") + "-e3");
        }
        String version_read = YTModel.getASCII(tempData);
        String version = "-";
        if (isNewRule(tempData.substring(16, 18))) {
            bundle.putBoolean("rule", true);
            // The new layout slices up to character 11, so at least twelve ASCII characters are
            // needed.
            if (version_read.isEmpty() || version_read.length() < 12) {
                throw new Exception(MyApplication.getContext().getString(R.string.retry_later) + bundle.getString("chip") + "-e4");
            }
            version = version_read.substring(0, 9) + "." + version_read.substring(9, 11) + "." + version_read.substring(11);
        } else {
            bundle.putBoolean("rule", false);
            // Under the old layout a first byte of 00 gives "-" without any length check.
            if ("00".equals(tempData.substring(0, 2)))
                version = "-";
            else {
                if (version_read.isEmpty() || version_read.length() < 8) {
                    throw new Exception(MyApplication.getContext().getString(R.string.retry_later) + bundle.getString("chip") + "-e5");
                }
                version = version_read.substring(0, 8);
                // Only old-layout labels are looked up for a formal name, and only when select is
                // true.
                if (select) {
                    try {
                        version = getFormalVersion(version);
                    } catch (Exception e) {
                        LogModel.printEx("YT**Y15Model", e);
                    }
                }
            }
        }
        bundle.putString("name", version);
        return bundle;
    }

    /**
     * Same steps and error codes as the Bundle overload, used by getOPB and getSDC.
     */
    private static Map versionFormat(Map map, boolean select) throws Exception {
        if (map == null) {
            throw new Exception(MyApplication.getContext().getString(R.string.retry_later) + "-e1");
        }
        String tempData = (String) map.get("date");
        if (tempData == null || tempData.isEmpty()) {
            throw new Exception(MyApplication.getContext().getString(R.string.retry_later) + map.get("chip") + "-e2");
        }
        if (tempData.length() < 24) {
            throw new Exception(MyApplication.getContext().getString(R.string.retry_later) + map.get("chip") + "-e3");
        }
        String version_read = YTModel.getASCII(tempData);
        String version = "-";
        if (isNewRule(tempData.substring(16, 18))) {
            map.put("rule", true);
            if (version_read.isEmpty() || version_read.length() < 12) {
                throw new Exception(MyApplication.getContext().getString(R.string.retry_later) + map.get("chip") + "-e4");
            }
            version = version_read.substring(0, 9) + "." + version_read.substring(9, 11) + "." + version_read.substring(11);
        } else {
            map.put("rule", false);
            if ("00".equals(tempData.substring(0, 2)))
                version = "-";
            else {
                if (version_read.isEmpty() || version_read.length() < 8) {
                    throw new Exception(MyApplication.getContext().getString(R.string.retry_later) + map.get("chip") + "-e5");
                }
                version = version_read.substring(0, 8);
                if (select) {
                    try {
                        version = getFormalVersion(version);
                    } catch (Exception e) {
                        LogModel.printEx("YT**Y15Model", e);
                    }
                }
            }
        }
        map.put("name", version);
        return map;
    }

    /**
     * Looks up the raw label in icver_dn.pda_icver_r and returns the trimmed pda_icver_p of the
     * first matching row, or the input unchanged when no row matches.
     */
    public static String getFormalVersion(String version_read) {
        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(MyApplication.getContext()).openLink();
        Cursor cr = null;
        try {
            String sel = "select * from icver_dn where pda_icver_r = ?";
            cr = dnDb.rawQuery(sel, new String[]{version_read});
            // With several matching rows, only the first one the query returns is used.
            if (cr.moveToFirst()) {
                int columnIndex = cr.getColumnIndex("pda_icver_p");

                version_read = cr.getString(columnIndex).trim();
            }
        } finally {
            // The cursor is closed before the link so the query never outlives the connection.
            if (cr != null) cr.close();
            MyDBHelper.getDBHelper(MyApplication.getContext()).closeLink();
        }
        return version_read;
    }

    /**
     * Reads a 16-byte ASCII OS string.
     */
    public static String getYtO() throws Exception {
        StringBuilder YtO = new StringBuilder();
        String bData = Y15RW.readAddr(4224688L, 0x10);
        for (int j = 0; j < 16; j++)
            YtO.append(String.valueOf((char) Integer.parseInt(bData.substring(j * 2 + 6, j * 2 + 6 + 2), 16)));
        Y15RW.readAddr(4225635L, 1);
        // trim drops leading and trailing spaces and control characters, including zero padding
        // bytes.
        return YtO.toString().trim();
    }

    /**
     * Replaces the flag_survey row for mfg_no with one holding flag and the current device date as
     * yyyy-MM-dd.
     */
    public static void saveSurveyFlag(Context context, String mfg_no, String flag) {
        SQLiteDatabase sql = MTDBHelper.getDBHelper(context).openLink();
        try {
            String del = "delete from flag_survey where mfg_no = ?";
            sql.execSQL(del, new String[]{mfg_no});

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String time = sdf.format(new Date());

            ContentValues cv1 = new ContentValues();
            cv1.put("mfg_no", mfg_no);
            cv1.put("flag", flag);
            cv1.put("time", time);
            sql.insert("flag_survey", null, cv1);
        } finally {
            MTDBHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Seeds tcd_often with fault codes taken from the controller's history counters, but only when
     * no row for mfg_no already has flag2 10, 20 or 30. Codes listed in tcd_judge for type Y15
     * either promote a pending row to flag2 10 or are inserted with flag2 20. Read and database
     * errors propagate after the link is closed.
     */
    public static void getOftenCode(Context context, String mfg_no) throws Exception {
        String updata_time = MyTime.TimeSys(1);

        SQLiteDatabase sql = MyDBHelper.getDBHelper(context).openLink();
        try {
            // 获取 tcd_often 中 flag2 标记正常或异常的数据
            Cursor cr = null;
            try {
                String sel = "select * from tcd_often where mfg_no = ? and (flag2 = ? or flag2 = ? or flag2 = ?)";
                // flag2 values 10, 20 and 30 are the states this method writes, so one earlier run
                // for the same mfg_no stops later scans.
                cr = sql.rawQuery(sel, new String[]{mfg_no, "10", "20", "30"});
                LogModel.d("YT**Y15Model", "cr," + cr.getCount());
                if (cr.getCount() == 0) {
                    // 取历史错误代码
                    for (int j = 0; j < 8; j++) {
                        // Eight 64-byte blocks starting at 0x200C00 hold 256 two-byte counters,
                        // one per code.
                        String bData = Y15RW.readAddr(0x200C00 + j * 64, 64);
                        for (int i = 0; i < 32; i++) {
                            // Counter i of a block is hex characters i*4 to i*4+4 after the
                            // prefix; a zero counter means the code never occurred.
                            String count = bData.substring(i * 4 + 6, (i + 1) * 4 + 6);
                            if (count.equals("0000"))
                                continue;
                            int index = j * 32 + i;
                            // The code is the counter's position in hex, padded to two characters;
                            // block 1, counter 5 gives index 37 and code 25.
                            String code = Y12Deal.PadLeft(Integer.toString(index, 16).toUpperCase(), 2, "0");
                            Cursor cursor = null;
                            try {
                                String sel0 = "select * from tcd_judge where tcd = ? and type = ? ";
                                // Codes not listed in tcd_judge for type Y15 are ignored.
                                cursor = sql.rawQuery(sel0, new String[]{code, "Y15"});
                                // 正常或异常的错误码
                                if (cursor.moveToFirst()) {
                                    cursor.getString(cursor.getColumnIndex("errcount"));
                                    // Four hex characters parse to 0 through 65535, so parseInt
                                    // cannot overflow here.
                                    int currCount = Integer.parseInt(count, 16);
                                    if (1 <= currCount) {
                                        Cursor cr1 = null;
                                        try {
                                            String sel1 = "select * from tcd_often where mfg_no =? and " +
                                                    " flag1 = ? and " +
                                                    " flag2 = ? and " +
                                                    " tcd = ?";
                                            // A pending row is one with flag1 N and flag2 00 for
                                            // this code.
                                            cr1 = sql.rawQuery(sel1, new String[]{mfg_no, "N", "00", code});
                                            // 是否存在待取的数据
                                            if (cr1.moveToFirst()) {
                                                String up1 = "update tcd_often set flag2 = ?, update_date = ? where mfg_no = ? and tcd = ?";
                                                // The update matches on mfg_no and tcd only, so
                                                // every row for that code moves to 10, not just the
                                                // pending one.
                                                sql.execSQL(up1, new String[]{"10", updata_time, mfg_no, code});
                                            } else {
                                                String ins = "insert into tcd_often (mfg_no,tcd,flag1,flag2,update_date) values (?,?,?,?,?)";
                                                // A code with no pending row is added with flag1 N
                                                // and flag2 20.
                                                sql.execSQL(ins, new String[]{mfg_no, code, "N", "20", updata_time});
                                            }
                                        } finally {
                                            if (cr1 != null) cr1.close();
                                        }
                                    } else {
                                        Cursor cr2 = null;
                                        try {
                                            String sel2 = "select * from tcd_often where mfg_no=? and " +
                                                    " flag1 = ? and" +
                                                    " flag2 = ? and " +
                                                    " tcd = ?";
                                            cr2 = sql.rawQuery(sel2, new String[]{mfg_no, "N", "00", code});
                                            if (cr2.moveToFirst()) {
                                                String up2 = "update tcd_often set flag2 = ?, update_date = ? where mfg_no = ? and tcd = ?";
                                                sql.execSQL(up2, new String[]{"30", updata_time, mfg_no, code});
                                            }
                                        } finally {
                                            if (cr2 != null) cr2.close();
                                        }
                                    }
                                }
                            } finally {
                                if (cursor != null) cursor.close();
                            }
                        }
                        // Short pause and a one-byte read between blocks before the next 64-byte
                        // read.
                        TimeUnit.MILLISECONDS.sleep(50);
                        Y15RW.readAddr(4225792L, 1);
                    }
                }
            } finally {
                if (cr != null) cr.close();
            }

            // tcdc check
            Cursor cr1 = null;
            try {
                String sel = "select * from tcd_often where mfg_no = ? and " +
                        " flag1 = ? and" +
                        " (flag2 = ? or flag2 = ? or flag2 = ?)";
                cr1 = sql.rawQuery(sel, new String[]{mfg_no, "N", "10", "20", "30"});
            } finally {
                if (cr1 != null) cr1.close();
            }
        } finally {
            MyDBHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Sets the controller clock from the server time when it differs by more than
     * YTConstants.TIME_TOLERANCE or has a different weekday. It does nothing unless isDeliver is
     * true and the network is connected, and it logs the old and new clock values.
     */
    public static void correctTime(Context context, String mfg) throws Exception {
        if (!Y15Model.isDeliver()) {
            return;
        }
        if (YTModel.isNetWorkConnected(context)) {
            String server_time = ReadModel.getServiceTime(context);
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // An unparseable server string throws ParseException to the caller.
            Date dateNow = sdf1.parse(server_time);
            Calendar calendar = Calendar.getInstance();
            if (dateNow == null) return;
            // Calendar field 7 is DAY_OF_WEEK, counting Sunday as 1 through Saturday as 7, so
            // Wednesday becomes "04".
            calendar.setTime(dateNow);
            // 星期为1-7，需要对其格式化
            String weekString = String.format("%02d", calendar.get(7));

            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
            // The clock record holds date, weekday and time bytes whose hex digits are read
            // directly as decimal fields.
            String BData = Y15RW.readAddr(4223282L, 0x08);
            // Hex characters 0 to 6 are yyMMdd, 6 to 8 the weekday and 8 to 14 HHmmss; both
            // formatters use the device time zone.
            Date dataMpu = sdf.parse(BData.substring(6, 6 + 6) + BData.substring(6 + 8, 6 + 8 + 6));
            String weekMpu = BData.substring(6 + 6, 6 + 6 + 2);

            if (dataMpu == null) {
                throw new AssertionError();
            }
            // mpu与服务器时间的差值
            long timeDifference = Math.abs(dateNow.getTime() - dataMpu.getTime());
            // getTime is in milliseconds, so the tolerance is compared in milliseconds; a weekday
            // mismatch alone also forces a write.
            if (timeDifference > YTConstants.TIME_TOLERANCE || !weekMpu.equals(weekString)) {
                String timeNow = sdf.format(dateNow);
                // The payload is date, weekday, time and a trailing 00, which is 16 hex
                // characters; with the 8000 prefix that makes the ten bytes written below.
                String sendDate = timeNow.substring(0, 6) + weekString + timeNow.substring(6, 6 + 6) + "00";
                Y15RW.writeAddr(4224320L, 10, "8000" + sendDate); // set time
                // Waits two seconds so the read-back shows the new clock.
                Thread.sleep(2000);
                String newData = Y15RW.readAddr(4223282L, 42);
                // The log entry holds the first seven data bytes before and after the write.
                LogCollect.collectLog(context, "0019", mfg,
                        "151," + BData.substring(6, 6 + 14) + "," + newData.substring(6, 6 + 14));
            }
        }
    }

    /**
     * Returns true only when the delivery byte changes from 81 (data_old) to 00, after collecting
     * factory data and running handleFault with delivery 81 and page 84. Any exception, including
     * a rejected serial number, is logged and gives false.
     */
    public static boolean dealY15Deliver(Context context, String data_old) {
        try {
            Thread.sleep(100);
            // Refreshes the cached serial number; its return value is not used here, because
            // handleFault reads it again since the map has no mfg key.
            getNumY15();
            Thread.sleep(100);
            String data_new = Y15RW.readAddr(4225824L, 2);
            data_new = data_new.substring(6, 6 + 2);
            if ("81".equals(data_old) && "00".equals(data_new)) {
                // 出厂数据
                Addr15API api = new Addr15API(context);
                api.collectBase("2", 0);
                // 出厂故障记录
                Map<String, String> map = new HashMap<>();
                map.put("delivery", "81");
                map.put("page", "84");
                handleFault(context, map);
                return true;
            }
        } catch (Exception e) {
            LogModel.d("YT**Y15Model", e.toString());
        }
        return false;
    }

    /**
     * Fills each missing or empty map entry with a default (mfg from the controller, plan_no "",
     * group from SharedUser, delivery from isDeliver, page ""), then counts, saves and clears
     * faults through Y15FaultModel. Exceptions from any step propagate.
     */
    public static void handleFault(Context context, Map map) throws Exception {
        String mfg;
        if (TextUtils.isEmpty((CharSequence) map.get("mfg")))
            mfg = getNumY15();
        else
            mfg = (String) map.get("mfg");
        String plan_no;
        if (TextUtils.isEmpty((CharSequence) map.get("plan_no")))
            plan_no = "";
        else
            plan_no = (String) map.get("plan_no");
        String olmGroup;
        if (TextUtils.isEmpty((CharSequence) map.get("group")))
            olmGroup = new SharedUser(context).getGroup();
        else
            olmGroup = (String) map.get("group");
        String delivery;
        // The default maps isDeliver back to the raw byte: delivered gives 00, not delivered gives
        // 81.
        if (TextUtils.isEmpty((CharSequence) map.get("delivery")))
            if (Y15Model.isDeliver())
                delivery = "00";
            else
                delivery = "81";
        else
            delivery = (String) map.get("delivery");
        String page;
        if (TextUtils.isEmpty((CharSequence) map.get("page")))
            page = "";
        else
            page = (String) map.get("page");

        // isSave is always set to true in this bundle.
        Bundle bundle = new Bundle();
        bundle.putString("mfg_no", mfg);
        bundle.putString("plan_no", plan_no);
        bundle.putString("olmGroup", olmGroup);
        bundle.putBoolean("isSave", true);
        bundle.putString("deliver", delivery);
        bundle.putString("page", page);
        // 获取故障发生数量
        Y15FaultModel.getCountY15(context, bundle);
        // 存储故障
        Y15FaultModel.saveY15Detail(context, bundle);
        // 清除故障
        Y15FaultModel.clearFault();
        // 清除记录
        Y15FaultModel.clearRecord();
        // 等待mpu
        int type = getType(context);
        // The bundle goes to the counting and saving calls before the two clearing calls. Chip
        // type 15 then waits 100 ms, and any other type waits seven seconds.
        if (15 == type)
            Thread.sleep(100);
        else
            Thread.sleep(7000);

    }

    /**
     * A null code leaves the view unchanged; both two- and four-digit forms map to the same
     * arrows, and anything else shows bmpnull.
     */
    public static void GetDirectImg(String code, ImageView view) {
        if (code == null) return;
        switch (code) {
            case "01":
            case "0001":
                view.setImageResource(R.drawable.arwup);
                break;
            case "02":
            case "0002":
                view.setImageResource(R.drawable.arwdn);
                break;
            default:
                view.setImageResource(R.drawable.bmpnull);
                break;
        }
    }

    /**
     * Maps door state codes 00 to 03 to images; null leaves the image as it is, and unknown codes
     * show bmpnull.
     */
    public static void GetDoorImg(String code, ImageView image) {
        if (code == null) return;
        switch (code) {
            case "00":
                image.setImageResource(R.drawable.drop);
                break;
            case "01":
                image.setImageResource(R.drawable.drcl);
                break;
            case "02":
                image.setImageResource(R.drawable.droping);
                break;
            case "03":
                image.setImageResource(R.drawable.drcling);
                break;
            default:
                image.setImageResource(R.drawable.bmpnull);
                break;
        }
    }

    /**
     * Text overload for the same door codes: fully open, fully closed, opening and closing.
     * Unknown codes set a single space.
     */
    public static void GetDoorImg(String code, TextView image) {
        if (code == null) return;
        switch (code) {
            case "00":
                image.setText("开到底");
                break;
            case "01":
                image.setText("关到底");
                break;
            case "02":
                image.setText("开门中");
                break;
            case "03":
                image.setText("关门中");
                break;
            default:
                image.setText(" ");
                break;
        }
    }

    /**
     * Green only for exactly FFFF, so lowercase ffff or any other value shows grey; null changes
     * nothing.
     */
    public static void GetDZImg(String code, ImageView view) {
        if (code == null) return;
        if (code.equals("FFFF")) {
            view.setImageResource(R.drawable.green);
        } else {
            view.setImageResource(R.drawable.grey);
        }
    }

    public static void setLamp(boolean isOn, ImageView view) {
        if (isOn) {
            view.setImageResource(R.drawable.green);
        } else {
            view.setImageResource(R.drawable.grey);
        }
    }

    public static void setMeet(boolean isOn, ImageView view) {
        if (isOn) {
            view.setImageResource(R.drawable.check_right);
        } else {
            view.setImageResource(R.drawable.check_wrong);
        }
    }

    /**
     * Reports whether bit position of b is set; b = 0x05 and position 2 give (5 >> 2) & 1 = 1, so
     * true.
     */
    public static boolean isBitV1(int b, int position) {
        if (position == 0) {
            return (b & 0x01) > 0;
        } else {
            // Shift binds tighter than &, so this is (b >> position) & 1; the position 0 branch
            // gives the same result.
            return (b >> position & 0x01) > 0;
        }
    }

    /**
     * Ignores context and returns the chip type cached in MyApplication.
     */
    public static int getType(Context context) {
        return MyApplication.getInstance().getChipType();
    }

    /**
     * Adds a pda_auth_crc_survey row holding 120 bytes from the serial number address onward. A
     * null mfg or one containing "*" is skipped.
     */
    public static void collectAuth(Context context, String mfg, String flag) throws Exception {
        if (mfg == null || mfg.contains("*"))
            return;

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String phone_time = sdf.format(new Date());
        // 120 bytes are 240 hex characters after the prefix; the timestamp is taken from the
        // device clock before the read.
        String data = Y15RW.readAddr(4225792L, 120);
        data = data.substring(6, 6 + 240);

        SQLiteDatabase sql = MTDBHelper.getDBHelper(context).openLink();
        try {
            ContentValues cv1 = new ContentValues();
            cv1.put("mfg_no", mfg);
            cv1.put("data", data);
            String user = new SharedUser(context).getUser();
            cv1.put("employee_no", user);
            cv1.put("read_date", phone_time);
            cv1.put("flag", flag);
            cv1.put("str1", "15");
            // No delete comes first, so each call adds a row.
            sql.insert("pda_auth_crc_survey", null, cv1);
        } finally {
            MTDBHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Splits a prefix-free hex string into words of flag bytes and returns a key/value map for
     * each word whose address, in uppercase hex without padding, equals an entry in strings.
     * Results follow address order, and an address listed twice gives two entries.
     */
    public static List getValue(String data, long address, String[] strings, int flag) {
        List<Map<String, String>> mapList = new ArrayList<>();
        // A trailing partial word is ignored; flag 0 throws ArithmeticException.
        for (int i = 0; i < data.length() / 2 / flag; i++) {
            // Address 0x407150 formats as 407150, so keys must be uppercase and unpadded to match.
            String addr = String.format("%X", (long) i * flag + address);
            String value = data.substring(flag * 2 * i, flag * 2 * (i + 1));
            for (String checkAddr : strings) {
                if (!TextUtils.isEmpty(addr) && addr.equals(checkAddr)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("key", checkAddr);
                    map.put("value", value);
                    mapList.add(map);
                }
            }
        }
        return mapList;
    }

    /**
     * Same matching as the String overload, but it reads rLen bytes at rAddress first and drops
     * the reply prefix itself.
     */
    public static List getValue(int rLen, long rAddress, String[] strings, int flag) throws Exception {
        List<Map<String, String>> mapList = new ArrayList<>();
        String temp = Y15RW.readAddr(rAddress, rLen);
        temp = temp.substring(6, 6 + rLen * 2);
        for (int i = 0; i < rLen / flag; i++) {
            String addr = String.format("%X", (long) i * flag + rAddress);
            String value = temp.substring(flag * 2 * i, flag * 2 * (i + 1));
            for (String checkAddr : strings) {
                if (!TextUtils.isEmpty(addr) && addr.equals(checkAddr)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("key", checkAddr);
                    map.put("value", value);
                    mapList.add(map);
                }
            }
        }
        return mapList;
    }

    /**
     * Reads every chip version and the OS string and replaces the y15_icver row for the
     * controller's serial number. Unlike saveVersion, it writes no mpugb or VersionModel records
     * and fills the other chip columns with "-". Any read failure throws before the database is
     * opened.
     */
    public static void icVerY15(Context context) throws Exception {
        //验证yes_os
        String YTOS = getYtO();
        // Here a short OS string becomes "-", whereas saveVersion stores an empty string.
        if (YTOS.length() > 4)
            YTOS = YTOS.substring(0, 4);
        else
            YTOS = "-";
        String mfg_no = getNumY15();
        String dealtime = TimeModel.getCurrentTime(20);

        //验证mpu ic --------------------------------------------------------------------------------------------
        String MPA = Y15Model.getU8(false).getString("name");
        String INV = Y15Model.getU40(false).getString("name");

        String SDC = (String) Y15Model.getSDC(false).get("name");
        String OPB = (String) Y15Model.getOPB(false).get("name");

        String U9 = "-";
        String U10 = "-";
        String pws = "-";
        String sdc_u1 = "-";
        String sdc_u2 = "-";
        if (MyApplication.getInstance().getChipType() == 32) {
            String[] sfits = Y15Model.getYESS1(true).getString("name").split("#");
            U9 = sfits[0];
            U10 = sfits[1];
            String[] sdc_sfits = Y15Model.getYESS2(true).getString("name").split("#");
            sdc_u1 = sdc_sfits[0];
            sdc_u2 = sdc_sfits[1];
            pws = Y15Model.getPWS(true).getString("name");
        }

        String user = new SharedUser(context).getUser();
        SQLiteDatabase sql = MTDBHelper.getDBHelper(context).openLink();
        String del = "delete from y15_icver where mfg_no = ?";
        try {
            sql.execSQL(del, new String[]{mfg_no});
            ContentValues cv = new ContentValues();
            cv.put("mfg_no", mfg_no);
            cv.put("rec_time", dealtime);
            cv.put("empl", user);
            cv.put("mpua_u8", MPA + "");
            cv.put("mpua_u40", INV + "");
            cv.put("sdc_u4", SDC + "");
            cv.put("opb_u1", OPB + "");
            // Columns for boards this method does not read are stored as "-".
            cv.put("hlan_u1", "-");
            cv.put("cpi_u1", "-");
            cv.put("xdr_u1", "-");
            cv.put("wme_u1", "-");
            cv.put("pga_u3", "-");
            cv.put("seb_u7", "-");
            cv.put("yt_os", YTOS + "");
            cv.put("mpu_u9", U9 + "");
            cv.put("mpu_u10", U10 + "");
            cv.put("pws", pws + "");
            cv.put("sdc_u1", sdc_u1 + "");
            cv.put("sdc_u2", sdc_u2 + "");
            sql.insert("y15_icver", null, cv);
        } finally {
            MTDBHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Builds run counters from one 64-byte read, reading each matched word as unsigned hex. A
     * value left unmatched stays "0". Chip types other than 32 then replace the bend and door
     * counts with separate reads.
     */
    public static ContentValues saveRunData() throws Exception {
        ContentValues contentValues = new ContentValues();
        String run_hours = "0";
        String run_times = "0";
        String bend_count = "0";
        String door_count = "0";
        String run_distance = "0";
        String count_15b = "0";
        String count_10t = "0";

        // 4223312 is 0x407150, so these keys are the words at byte offsets 0, 40, 44, 48, 52 and
        // 56 of the 64-byte block read below.
        String[] strings = {"407150", "407178", "40717C", "407180", "407184", "407188"};
        // Each word is 4 bytes, so 8 hex characters, which Long.parseLong holds without overflow.
        List<Map<String, String>> mapList = getValue(64, 4223312L, strings, 4);
        for (int m = 0; m < mapList.size(); m++) {
            Map<String, String> map = mapList.get(m);
            String key = map.get("key");
            if (key == null) {
                throw new AssertionError();
            }
            switch (key) {
                case "407150":
                    String runHoursHex = map.get("value");
                    if (runHoursHex == null) {
                        throw new AssertionError();
                    }
                    run_hours = Long.parseLong(runHoursHex, 16) + "";
                    break;
                case "407178":
                    String runDistanceHex = map.get("value");
                    if (runDistanceHex == null) {
                        throw new AssertionError();
                    }
                    run_distance = Long.parseLong(runDistanceHex, 16) + "";
                    break;
                case "40717C":
                    String runTimesHex = map.get("value");
                    if (runTimesHex == null) {
                        throw new AssertionError();
                    }
                    // The same word fills both count_10t and run_times.
                    count_10t = Long.parseLong(runTimesHex, 16) + "";
                    run_times = Long.parseLong(runTimesHex, 16) + "";
                    break;
                case "407180":
                    String count15bHex = map.get("value");
                    if (count15bHex == null) {
                        throw new AssertionError();
                    }
                    count_15b = Long.parseLong(count15bHex, 16) + "";
                    break;
                case "407188":
                    String bendCountHex = map.get("value");
                    if (bendCountHex == null) {
                        throw new AssertionError();
                    }
                    bend_count = Long.parseLong(bendCountHex, 16) + "";
                    break;
                case "407184":
                    String doorCountHex = map.get("value");
                    if (doorCountHex == null) {
                        throw new AssertionError();
                    }
                    door_count = Long.parseLong(doorCountHex, 16) + "";
                    break;
            }
        }
        try {
            // A failure here is logged, and the counts from the block above are kept.
            if (MyApplication.getInstance().getChipType() != 32) {
                String bData = Y15RW.readAddr(4210513L, 4);
                bend_count = Long.parseLong(bData.substring(6, 6 + 8), 16) + "";
                String obData = Y15RW.readAddr(4217352L, 8);
                String date08 = obData.substring(6, 6 + 16);
                // The eight door-count bytes are decoded as BCD digits, not hex.
                door_count = StringUtils.BCDtoInt(date08, false) + "";
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Y15Model", e);
        }

        contentValues.put("run_hours", run_hours);
        contentValues.put("run_times", run_times);
        contentValues.put("count_15b", count_15b);
        contentValues.put("count_10t", count_10t);
        contentValues.put("bend_count", bend_count);
        contentValues.put("door_count", door_count);
        contentValues.put("run_distance", run_distance);
        return contentValues;
    }

    /**
     * Replaces the param_read rows for mfg with one row per single-byte parameter read from four
     * fixed addresses.
     */
    public static void saveParam(Context context, String mfg) {
        try {
            SQLiteDatabase sql = MTDBHelper.getDBHelper(context).openLink();
            String del = "delete from param_read where mfg = ? ";
            // The delete runs before any read, so a failed read leaves only the rows inserted
            // before it.
            sql.execSQL(del, new String[]{mfg});
            long[] addr = new long[]{8389816L, 8389986L, 8389856L, 8389858L};
            int[] len = new int[]{1, 1, 1, 1};
            for (int i = 0; i < addr.length; i++) {
                String bData = Y15RW.readAddr(addr[i], len[i]);
                String Param = bData.substring(6, 6 + len[i] * 2);
                ContentValues contentValues = new ContentValues();
                contentValues.put("mfg", mfg);
                // %02X gives the full hex address, for example 8389816 becomes 8004B8.
                contentValues.put("addr", String.format("%02X", addr[i]));
                contentValues.put("param", Param);
                contentValues.put("read_date", TimeModel.getCurrentTime(20));
                sql.insert("param_read", null, contentValues);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Y15Model", e);
        } finally {
            MTDBHelper.getDBHelper(context).closeLink();
        }
    }

}
