/*
 * Moves device parameter blocks between the serial device and local SQLite storage. readBase pulls
 * a raw block whose size depends on a version code, and saveBaseOld keeps it as the one saved copy
 * for its mfg. selectParam reads that copy back. exportBase pads a block, stamps the mfg into it,
 * writes it to the device, reads it back and records the readback through saveBaseNew. checkAd is
 * a separate lookup of a tag by address, and every database method closes its cursor and helper
 * link in finally, so early returns still release them.
 */
package zaltafen.yt.group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.fenvoto.model.db.DnHelper2;
import com.fenvoto.model.db.UpHelper;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTConstants;

public class Ft3Model {

    /**
     * Looks up ADDR in GROUPTAG through DnHelper2's link. The returned bundle holds "check" false
     * unless a row matches; then "check" is true and "tag" holds the first row's TAG.
     */
    public static Bundle checkAd(Context mContext, String ad) {
        Cursor cursor = null;
        Bundle bundle = new Bundle();
        bundle.putBoolean("check", false);
        try {
            SQLiteDatabase db = DnHelper2.getDBHelper(mContext).openLink();
            String querySql = "select * from GROUPTAG where ADDR=? order by ADDR";
            cursor = db.rawQuery(querySql, new String[]{ad});

            LogModel.i("YT**Ft3Model", "cursor.getCount()," + cursor.getCount());
            // An empty result returns the default bundle, and the finally block still closes the
            // cursor and the link.
            if (cursor.getCount() <= 0) {
                return bundle;
            }
            int index_addr = cursor.getColumnIndex("ADDR");
            int index_tag = cursor.getColumnIndex("TAG");

            if (!cursor.moveToFirst()) {
                return bundle;
            }
            cursor.getString(index_addr);
            String tag = cursor.getString(index_tag);
            bundle.putBoolean("check", true);
            bundle.putString("tag", tag);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper2.getDBHelper(mContext).closeLink();
        }
        return bundle;
    }


    /**
     * Returns the data column of the first ft3x_param_old row for mfg, or null when there is none.
     * saveBaseOld deletes before it inserts, so the rows it writes leave one per mfg.
     */
    public static String selectParam(Context mContext, String mfg) {
        Cursor cursor = null;
        String data = null;
        try {
            String querySql = "select * from ft3x_param_old where mfg=? order by read_date";
            SQLiteDatabase db = UpHelper.getDBHelper(mContext).openLink();
            cursor = db.rawQuery(querySql, new String[]{mfg});

            LogModel.i("YT**Ft3Model", "cursor.getCount()," + cursor.getCount());
            if (cursor.getCount() <= 0) {
                return null;
            }
            int index_data = cursor.getColumnIndex("data");
            int index_read_date = cursor.getColumnIndex("read_date");

            if (cursor.moveToFirst()) {
                data = cursor.getString(index_data);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            UpHelper.getDBHelper(mContext).closeLink();
        }
        return data;
    }

    /**
     * Reads a raw block whose frame size follows ver: "00" is 256 bytes, "01" is 276 and "02" is
     * 1036. Any other code throws, and the 100 ms pause always comes before the serial exchange.
     */
    public static String readBase(Context mContext, String ver) throws Exception {
        int len;
        String old_value;
        Thread.sleep(100);
        LogModel.i("YT**Ft3Model", "ver:" + ver);
        switch (ver) {
            case "00":
                len = 256;
                old_value = Ft3xSend.readData(len);
                break;
            case "01":
                len = 276;
                old_value = Ft3xSend.readData(len);
                break;
            case "02":
                len = 1036;
                old_value = Ft3xSend.readData(len);
                break;
            default:
                throw new Exception(YTConstants.PLEASE_CONTACT + "\n版本异常" + ver + "( -4 )");
        }
        LogModel.i("YT**Ft3Model", len + "," + old_value);
        // Drops the 2-byte head (4 hex characters) and the 10-byte trailer (20 characters),
        // leaving length-12 payload bytes. For "00" that is 244 bytes, or 488 hex characters.
        return old_value.substring(4, old_value.length() - 20);
    }

    /**
     * Replaces the stored copy for the bundle's mfg. The delete runs first so only the newest read
     * remains; the new row is stamped with TimeModel.getCurrentTime(20) and logged under code
     * 0028.
     */
    public static void saveBaseOld(Context mContext, Bundle bundle) {
        try {
            String mfg = bundle.getString("mfg");
            String ver = bundle.getString("ver");
            String rData = bundle.getString("rData");
            SQLiteDatabase db = UpHelper.getDBHelper(mContext).openLink();
            String del = "delete from ft3x_param_old where mfg=?";
            db.execSQL(del, new String[]{mfg});
            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("version", ver);
            cv.put("data", rData);
            cv.put("read_date", TimeModel.getCurrentTime(20));
            db.insert("ft3x_param_old", null, cv);

            LogCollect.collectLog(mContext, "0028", mfg, ver + "," + rData);

        } finally {
            UpHelper.getDBHelper(mContext).closeLink();
        }
    }

    public static void exportBase(Context mContext, String mfg, String old_value) throws Exception {
        int len = 1036;
        if (old_value == null || old_value.isEmpty()) {
            throw new Exception("仕样异常");
        }
        // Appends "00" pairs until the hex reaches at least 2048 characters, and always adds at
        // least one pair. A 488-character block gets 780 pairs, and a 2048-character block becomes
        // 2050 before the cut below.
        StringBuilder tempData = new StringBuilder(old_value);
        while (true) {
            tempData.append("00");
            if (tempData.length() >= 2048) {
                break;
            }
        }
        // The mfg's hex replaces the 14 hex characters (7 bytes) starting at character 2000, which
        // is byte 1000. A hex string of another length shifts everything after it, and
        // substring(0, 2048) keeps only the first 1024 bytes.
        String str = StringUtils.AsciiToHex(mfg);
        int start = 1000;
        String newData = tempData.substring(0, start * 2) + str + tempData.substring(start * 2 + 14);
        String data = newData.substring(0, 2048);

        // The block goes out under head F306. After 200 ms the same data is sent under F303, and
        // that reply is taken as the device's contents.
        Ft3xSend.getData(data, "F306", len);
        Thread.sleep(200);
        String re = Ft3xSend.getData(data, "F303", len);
        // With len 1036 the reply is 2072 hex characters. Cutting 4 from the front and 20 from the
        // end leaves exactly the 2048 payload characters that are compared with data.
        String rData = re.substring(4, len * 2 - 20);
        LogModel.i("YT**Ft3Model", "rData:" + rData.length());
        // The readback is stored with node "3" and logged before the comparison, so a mismatch is
        // still recorded before the exception is thrown.
        saveBaseNew(mContext, mfg, rData, "3");

        LogCollect.collectLog(mContext, "0029", mfg, rData);

        if (data.compareToIgnoreCase(re.substring(4, len * 2 - 20)) != 0) {
            throw new Exception(mContext.getString(R.string.retry_failed));
        }
    }

    /**
     * Inserts without deleting, so ft3x_param keeps every write for an mfg, each tagged with its
     * node and read time.
     */
    public static void saveBaseNew(Context mContext, String mfg, String rData, String node) {
        try {
            SQLiteDatabase db = UpHelper.getDBHelper(mContext).openLink();
            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("data", rData);
            cv.put("nodes", node);
            cv.put("read_date", TimeModel.getCurrentTime(20));
            db.insert("ft3x_param", null, cv);
        } finally {
            UpHelper.getDBHelper(mContext).closeLink();
        }
    }

}
