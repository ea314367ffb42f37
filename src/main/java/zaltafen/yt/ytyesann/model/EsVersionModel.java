/*
 * Decides whether a controller firmware of a given name should be updated and records the chosen
 * target version. A flagged row in mpu_version for the mfg and controller name takes priority and
 * is compared against the running version. Without one, the olm_version rules for that controller
 * name are checked. A row that qualifies there is saved as the new flagged mpu_version entry, so
 * later calls take the first branch. Results reach the caller only through BaseCallBack, which may
 * be called zero, one or several times.
 */
package zaltafen.yt.ytyesann.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.fenvoto.model.db.DnHelper;

import java.util.Arrays;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytcallback.BaseCallBack;

public class EsVersionModel {

    public static void checkUpdate(Context mContext, Bundle bundle, BaseCallBack callBack) {
        String mfg = bundle.getString("mfg");
        String mpu_name = bundle.getString("mpu_name");
        String version = bundle.getString("version");
        LogModel.i("YT**EsVersionModel", bundle.toString());
        Cursor cursor1 = null;
        Cursor cursor2 = null;
        try{
            SQLiteDatabase db = DnHelper.getDBHelper(mContext).openLink();
            String sel1="select * from mpu_version where mfg_no =? and mpu_name=? and flag =?";
            cursor2 = db.rawQuery(sel1, new String[]{mfg, mpu_name, "1"});
            LogModel.i("YT**EsVersionModel", "cursor11:" + cursor2.getCount());
            // A flagged entry means a target was already chosen, so the general olm_version rules
            // are not checked again.
            if(cursor2.getCount() > 0){
                boolean isUp = false;
                int i_target_version = cursor2.getColumnIndex("target_version");
                if (cursor2.moveToFirst()) {
                    String target_version1 = cursor2.getString(i_target_version);
                    LogModel.i("YT**EsVersionModel", "target_version1:" + target_version1);

                    // A target is only used when both versions are longer than 3 characters and
                    // share their first 3, otherwise no callback is made. The comparison here is
                    // case-sensitive, unlike the olm_version branch.
                    if ((target_version1 != null && target_version1.length() > 3) && (version != null && version.length() > 3) && (version.substring(0, 3).equals(target_version1.substring(0, 3)))) {
                        isUp = target_version1.compareTo(version) != 0;
                        callBack.onCallBack(isUp, "");
                    }

                }
            }else {
                String sel2 = "select * from olm_version where mpu_name=?";
                cursor1 = db.rawQuery(sel2, new String[]{mpu_name});
                LogModel.i("YT**EsVersionModel", "cursor12:" + cursor1.getCount());
                if (cursor1.getCount() > 0) {
                    int i_target_version = cursor1.getColumnIndex("target_version");
                    int i_white_list_version = cursor1.getColumnIndex("white_list_version");
                    int i_black_list_version = cursor1.getColumnIndex("black_list_version");
                    while (cursor1.moveToNext()) {
                        String target_version2 = cursor1.getString(i_target_version);
                        // A null list column becomes "", which split turns into an array holding
                        // one empty string.
                        String white_list_version = cursor1.isNull(i_white_list_version) ? "" : cursor1.getString(i_white_list_version);
                        String black_list_version = cursor1.isNull(i_black_list_version) ? "" : cursor1.getString(i_black_list_version);
                        String[] white_info = white_list_version.split(",");
                        String[] black_info = black_list_version.split(",");
                        LogModel.i("YT**EsVersionModel", "target_version2:" + target_version2);
                        boolean isUp = false;

                        // Versions that differ only in letter case count as equal here, so they do
                        // not trigger an update.
                        if ((target_version2 != null && target_version2.length() > 3) && (version != null && version.length() > 3) && (version.compareToIgnoreCase(target_version2) != 0)) {
                            if ((version.substring(0, 3).equals(target_version2.substring(0, 3)))) {
                                // An empty whitelist means every version may update unless it is
                                // blacklisted, and a non-empty whitelist limits updates to the
                                // versions it lists, e.g. "ABC101" against target "ABC105" with no
                                // whitelist and blacklist "ABC100" qualifies.
                                if ("".equals(white_list_version)) {

                                    if (!Arrays.asList(black_info).contains(version)) {
                                        isUp = true;
                                    }
                                } else {
                                    if (Arrays.asList(white_info).contains(version)) {
                                        isUp = true;
                                    }
                                }
                            }
                        }
                        if (isUp) {
                            // The old entry for this mfg and controller name is replaced, so with
                            // several qualifying olm_version rows the last one stays stored.
                            String sel = "delete from mpu_version where mfg_no =? and mpu_name=? ";
                            db.execSQL(sel, new String[]{mfg, mpu_name});
                            // 新插入
                            ContentValues values = new ContentValues();
                            values.put("mfg_no", mfg);
                            values.put("mpu_name", mpu_name);
                            values.put("target_version", target_version2);
                            values.put("flag", "1");

                            db.insert("mpu_version", null, values);
                        }
                        // The callback fires once for each olm_version row, whether or not it
                        // qualified.
                        callBack.onCallBack(isUp, "");
                    }
                }
            }
        }finally {
            if (cursor1 != null) {
                cursor1.close();
            }
            if(cursor2 != null){
                cursor2.close();
            }
            DnHelper.getDBHelper(mContext).closeLink();
        }
    }
}
