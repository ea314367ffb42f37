/*
 * Blocks access for a manufacturing number in every case: disposeControl always ends by throwing
 * an exception whose message gives the reason. It first checks the UNFAULTPOWER table for the
 * number. If that check does not throw, it picks a message from the user group stored in
 * SharedUser.
 */
package zaltafen.yt.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.fenvoto.model.db.DnHelper2;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.ytapp.YTConstants;

public class IdModel {

    /**
     * 强电管控不放行，总是以异常结束
     */
    public static void disposeControl(Context context, Bundle bundle) throws Exception {
        // Only the mfg key of the bundle is read.
        String mfg = bundle.getString("mfg");

        // The table is checked only for a number of exactly seven characters with no *. Any other
        // value, including null, goes straight to the group check.
        if (mfg != null && mfg.length() == 7 && !mfg.contains("*")) {
            SQLiteDatabase sql;
            Cursor cursor = null;
            try {
                sql = DnHelper2.getDBHelper(context).openLink();
                String sel = "select * from UNFAULTPOWER where MFG_NO=?";
                cursor = sql.rawQuery(sel, new String[]{mfg});
                if (cursor.getCount() > 0) {
                    int index_notice = cursor.getColumnIndex("NOTICE");
                    if (cursor.moveToFirst()) {
                        String notice = cursor.getString(index_notice);
                        // Throwing inside the try still runs the finally block, so the cursor and
                        // link are closed. The message is the first row's NOTICE, a dash and the
                        // number; for example, notice X for 1234567 gives X - 1234567.
                        throw new Exception(notice + " - " + mfg);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                DnHelper2.getDBHelper(context).closeLink();
            }
        }

        // 按用户组决定提示信息
        SharedUser sharedUser = new SharedUser(context);
        // Each group maps to an index that only chooses a message range. Any group not listed
        // keeps -1 and falls to the default.
        String olmGroup = sharedUser.getGroup();
        int index = -1;

        switch (olmGroup) {
            case "1":
                index = 3;
                break;
            case "2":
                index = 1;
                break;
            case "4":
                index = 0;
                break;
            case "6":
                index = 2;
                break;
            case "11":
                index = 7;
                break;
            case "12":
                index = 4;
                break;
            case "13":
                index = 8;
                break;
            case "21":
                index = 9;
                break;
            case "51":
                index = 5;
                break;
            case "52":
                index = 6;
                break;
        }

        // Messages by group: 4 uses the mfg_control3 string; 1, 2, 6, 12, 51 and 52 give K010; 11,
        // 13 and 21 give K012; any other group gives K011. For example, group 12 maps to index 4
        // and yields the contact text, (K010) - 12. Every branch throws, so the method never
        // returns normally.
        switch (index) {
            case 0:
                throw new Exception(context.getString(R.string.mfg_control3) + " - " + olmGroup);
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                throw new Exception(YTConstants.PLEASE_CONTACT + "(K010) - " + olmGroup);
            case 7:
            case 8:
            case 9:
                throw new Exception(YTConstants.PLEASE_CONTACT + "(K012) - " + olmGroup);
            default:
                throw new Exception(YTConstants.PLEASE_CONTACT + "(K011) - " + olmGroup);
        }
    }
}
