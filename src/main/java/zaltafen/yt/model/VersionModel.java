/*
 * Checks whether the unit identified by `mfg` needs a chip upgrade, looks up details for those
 * versions, and records burn results, across three SQLite helpers. `checkUp15` first reads pending
 * rows (flag "1") from `mpu_version` through `checkUpData` and compares them with the current U8
 * and U40 versions from `Y15Model`. For a chip with no pending row, it falls back to the white and
 * black lists in `olm_version` and writes any match back through `insertLocal`, which also queues
 * an "A1" row in `task_data`. `getFdtList` and `getUpInfo` read `fdt_mot` details for these
 * versions. `changeVersionData` records a burn and moves the row to flag "2", while
 * `saveVersionData` only records the burn.
 */
package zaltafen.yt.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.fenvoto.model.db.DnHelper;
import com.fenvoto.model.db.LocalHelper;
import com.fenvoto.model.db.UpHelper;
import com.fenvoto.mpua.Y15Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.fdt.MotUtil;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.YTConstants;

/**
 * Every member is static and no state is kept between calls. Each public method opens its own
 * helper links and closes them in a finally block, except `checkUpData`, which works on a database
 * the caller has already opened and leaves it open.
 */
public class VersionModel {
    private static final String TAG = "YT**VersionModel";

    /**
     * Receives one message for each `mpu_version` row in `getFdtList` that has no matching
     * `fdt_mot` row. It is called synchronously, possibly several times within one call.
     */
    public interface VMCallBack {
        void onInfo(String info);
    }

    /**
     * 获取版本升级信息
     *
     * @param context
     */
    public static List getFdtList(Context context, String mfg, VMCallBack callBack) {
        // The list holds `MotUtil` entries. The first is a header built from string resources,
        // followed by one entry for each `mpu_version` row of `mfg` that has an `fdt_mot` row with
        // the same version and chip name. With no rows at all, the list comes back empty, without
        // even the header.
        List<MotUtil> mpuList = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DnHelper.getDBHelper(context).openLink();
            String sel = "select * from mpu_version where mfg_no =?";
            cursor = db.rawQuery(sel, new String[]{mfg});
            // The header row is added only once at least one `mpu_version` row exists, so callers
            // can treat an empty list as "nothing to show".
            if (cursor.getCount() > 0) {
                int i_target_version = cursor.getColumnIndex("target_version");
                int i_mpu_name = cursor.getColumnIndex("mpu_name");
                MotUtil m = new MotUtil();
                m.setType(context.getString(R.string.fdt_type));
                m.setChip(context.getString(R.string.fdt_name));
                m.setMot(context.getString(R.string.fdt_mot));
                mpuList.add(m);
                // This is declared outside the loop, but the inner finally closes it on every
                // pass, so at most one `fdt_cursor` is open at a time.
                Cursor fdt_cursor = null;
                while (cursor.moveToNext()) {
                    String target_version = cursor.getString(i_target_version);
                    String mpu_name = cursor.getString(i_mpu_name);
                    LogModel.i(TAG, mpu_name + "--" + target_version);
                    try {
                        String fdt_sel = "select * from fdt_mot where version_code = ? and chip_name=? ";
                        fdt_cursor = db.rawQuery(fdt_sel, new String[]{target_version, mpu_name});
                        // Only the first matching `fdt_mot` row is used; its `spec` becomes the
                        // entry type, while chip and version come from the `mpu_version` row.
                        if (fdt_cursor.moveToFirst()) {
                            int i_fdt_type = fdt_cursor.getColumnIndex("spec");
                            String spec = fdt_cursor.getString(i_fdt_type);

                            MotUtil model = new MotUtil();
                            model.setType(spec);
                            model.setChip(mpu_name);
                            model.setMot(target_version);
                            mpuList.add(model);
                        } else {
                            // A missing match does not stop the loop; the remaining rows are still
                            // checked. `callBack` is used only here, so passing null works only
                            // while every row finds a match.
                            callBack.onInfo("暂无" + mpu_name + "--" + target_version + "相关资料" + "\n" + YTConstants.PLEASE_CONTACT);
                        }
                    } finally {
                        if (fdt_cursor != null) {
                            fdt_cursor.close();
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // This runs even when a query throws, so the link is released on every exit path.
            DnHelper.getDBHelper(context).closeLink();
        }
        return mpuList;
    }


    /**
     * 判断数据库是否有升级
     * flag 为 1 时需要刷写
     *
     * @param context
     * @param mfg
     */
    public static Bundle isUpdate(Context context, String mfg) {
        // The bundle always carries "is_up". "hint_info" is added only when it is true and joins
        // the chip names of the flag "1" rows with commas; for example, pending U8 and U40 rows
        // give "MPUA/U8,MPUA/U40". The key differs from the "isUp" used by `checkUp15`.
        Bundle bundle = new Bundle();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DnHelper.getDBHelper(context).openLink();
            String sel = "select * from mpu_version where mfg_no =? and flag =?";
            cursor = db.rawQuery(sel, new String[]{mfg, "1"});
            if (cursor.getCount() > 0) {
                int i_mpu_name = cursor.getColumnIndex("mpu_name");
                int i_target_version = cursor.getColumnIndex("target_version");
                List<String> list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String mpu_name = cursor.getString(i_mpu_name);
                    String target_version = cursor.getString(i_target_version);
                    list.add(mpu_name);
                }
                String hint_info = String.join(",", list);
                bundle.putString("hint_info", hint_info);
                bundle.putBoolean("is_up", true);
            } else {
                bundle.putBoolean("is_up", false);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper.getDBHelper(context).closeLink();
        }
        return bundle;
    }


    /**
     * 升级 true  , 不升级 false
     */
    public static Bundle checkUp15(Context context, String mfg_no) throws Exception {
        // Both current versions are read before any database link is opened, so an exception here
        // leaves through `throws Exception` with nothing to close.
        String U8 = Y15Model.getU8(true).getString("name");//当前版本号
        String U40 = Y15Model.getU40(true).getString("name");
        // `IsUp` becomes true as soon as any chip qualifies. `mpuVersion` collects the qualifying
        // target versions in the order they are found and is later joined into the "version"
        // value.
        boolean IsUp = false;
        List<String> mpuVersion = new ArrayList<>();
        // These record that a pending row already exists for that chip, so the `olm_version`
        // lookup below is skipped for it.
        boolean isU8 = false;
        boolean isU40 = false;
        Cursor cursor = null;
        Bundle bundle = new Bundle();

        try {
            SQLiteDatabase db = DnHelper.getDBHelper(context).openLink();
            // This shares the open link; `checkUpData` closes only its own cursor.
            List<Bundle> bundleList = checkUpData(db, mfg_no);
            for (Bundle b : bundleList) {
                String mpu_name = b.getString("mpu_name");
                String target_version = b.getString("target_version");
                // Rows whose chip name is null are skipped entirely.
                if (mpu_name != null) {
                    switch (mpu_name) {
                        case "MPUA/U8":
                            isU8 = true;
                            // A pending row counts only when both strings are longer than three
                            // characters, share the first three characters, and differ as a whole.
                            // For example, current "MPA1.02" and target "MPA1.03" share "MPA" and
                            // differ, so the row counts; a target of "MPB1.03" has a different
                            // prefix and is ignored.
                            if (target_version != null && target_version.length() > 3 && U8 != null && U8.length() > 3)
                                if (U8.substring(0, 3).equals(target_version.substring(0, 3)) && target_version.compareTo(U8) != 0) {
                                    IsUp = true;
                                    mpuVersion.add(target_version);
                                }
                            break;
                        case "MPUA/U40":
                            isU40 = true;
                            if (target_version != null && target_version.length() > 3 && U40 != null && U40.length() > 3)
                                if (U40.substring(0, 3).equals(target_version.substring(0, 3)) && target_version.compareTo(U40) != 0) {
                                    IsUp = true;
                                    mpuVersion.add(target_version);
                                }
                            break;
                        // Pending rows for any other chip name count as an upgrade with no version
                        // comparison, and their `target_version` is added as it is.
                        default:
                            IsUp = true;
                            mpuVersion.add(target_version);
                            break;
                    }
                }
            }
            //U8版本控制
            if (!isU8) {
                String sel_u8 = "select * from olm_version where mpu_name=?";
                cursor = db.rawQuery(sel_u8, new String[]{"MPUA/U8"});
                if (cursor.getCount() > 0) {
                    int i_target_version = cursor.getColumnIndex("target_version");
                    int i_white_list_version = cursor.getColumnIndex("white_list_version");
                    int i_black_list_version = cursor.getColumnIndex("black_list_version");
                    while (cursor.moveToNext()) {
                        String target_version = cursor.getString(i_target_version);
                        String white_list_version = cursor.getString(i_white_list_version);
                        String black_list_version = cursor.getString(i_black_list_version);
                        String[] white_versions = new String[0];
                        if (white_list_version != null) {
                            // Full-width commas are turned into ASCII commas before splitting, so
                            // "A，B,C" gives [A, B, C]. Spaces are not trimmed, so "A, B" gives an
                            // entry " B" that will not match "B".
                            white_list_version = white_list_version.replaceAll("，", ",");
                            white_versions = white_list_version.split(",");
                        }
                        String[] black_versions = new String[0];
                        if (black_list_version != null) {
                            black_list_version = black_list_version.replaceAll("，", ",");
                            black_versions = black_list_version.split(",");
                        }
                        // A row qualifies only when the target and the current U8 both contain the
                        // same family marker ("MPA" or "MPB") and differ ignoring case. Then a
                        // non-empty white list allows the upgrade only if it lists the current
                        // version exactly; otherwise the black list allows it unless it lists the
                        // current version.
                        boolean is_up = false;
                        if (target_version != null) {
                            if (target_version.contains("MPA") && U8 != null && U8.contains("MPA"))
                                if (U8.compareToIgnoreCase(target_version) != 0) {
                                    // A non-empty white list takes precedence, and the black list
                                    // is then ignored for this row.
                                    if (white_list_version != null && !white_list_version.isEmpty()) {//白名单

                                        if (Arrays.asList(white_versions).contains(U8)) {//判断白名单是否有当前版本
                                            is_up = true;
                                        }
                                    } else {//黑名单
                                        // With a null or empty black list, nothing is excluded.
                                        // For example, black list "MPA1.00" and current "MPA1.01"
                                        // give `is_up` true.
                                        is_up = !Arrays.asList(black_versions).contains(U8);
                                    }
                                }

                            // The MPA and MPB checks are separate ifs, so when both strings
                            // contain both markers, this second result replaces the first.
                            if (target_version.contains("MPB") && U8 != null && U8.contains("MPB"))
                                if (U8.compareToIgnoreCase(target_version) != 0) {
                                    if (white_list_version != null && !white_list_version.isEmpty()) {//白名单
                                        LogModel.i(TAG, "white");
                                        if (Arrays.asList(white_versions).contains(U8)) {//判断白名单是否有当前版本
                                            is_up = true;
                                        }
                                    } else {//黑名单
                                        LogModel.i(TAG, "black");
                                        is_up = !Arrays.asList(black_versions).contains(U8);
                                    }

                                }
                        }
                        // Each qualifying row is stored as a flag "1" row. `insertLocal` deletes
                        // the earlier row for the same `mfg_no` and chip first, so with several
                        // qualifying rows only the last stays in `mpu_version`, although every
                        // version is added to `mpuVersion`.
                        if (is_up) {
                            insertLocal(context, mfg_no, "MPUA/U8", target_version, db);
                            IsUp = true;
                            mpuVersion.add(target_version);
                        }
                    }
                }
            }
            //U40版本控制
            if (!isU40) {
                String sel_u40 = "select * from olm_version where mpu_name=?";
                cursor = db.rawQuery(sel_u40, new String[]{"MPUA/U40"});
                if (cursor.getCount() > 0) {
                    int i_target_version = cursor.getColumnIndex("target_version");
                    int i_white_list_version = cursor.getColumnIndex("white_list_version");
                    int i_black_list_version = cursor.getColumnIndex("black_list_version");

                    while (cursor.moveToNext()) {
                        String target_version = cursor.getString(i_target_version);
                        String white_list_version = cursor.getString(i_white_list_version);
                        String black_list_version = cursor.getString(i_black_list_version);
                        String[] white_versions = new String[0];
                        if (white_list_version != null) {
                            white_list_version = white_list_version.replaceAll("，", ",");
                            white_versions = white_list_version.split(",");
                        }
                        String[] black_versions = new String[0];
                        if (black_list_version != null) {
                            black_list_version = black_list_version.replaceAll("，", ",");
                            black_versions = black_list_version.split(",");
                        }

                        boolean is_up = false;
                        if (target_version != null) {
                            // Both the target and the current U40 must contain "INV" and differ
                            // ignoring case before either list is consulted.
                            if (target_version.contains("INV") && U40 != null && U40.contains("INV"))
                                if (U40.compareToIgnoreCase(target_version) != 0) {
                                    if (white_list_version != null && !white_list_version.isEmpty()) {//白名单
                                        if (Arrays.asList(white_versions).contains(U40)) {//判断白名单是否有当前版本
                                            is_up = true;
                                        }
                                    } else {//黑名单
                                        is_up = !Arrays.asList(black_versions).contains(U40);
                                    }
                                    // This sits inside the comparison branch; because `is_up`
                                    // starts false, the result is the same as the U8 placement.
                                    if (is_up) {
                                        insertLocal(context, mfg_no, "MPUA/U40", target_version, db);
                                        IsUp = true;
                                        mpuVersion.add(target_version);
                                    }
                                }
                        }
                    }
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper.getDBHelper(context).closeLink();
        }


        // "isUp" is always present, and "version" only when it is true, as a comma-joined list
        // such as "MPA1.03,INV2.10". `getUpInfo` splits this same format.
        bundle.putBoolean("isUp", IsUp);
        if (IsUp) {
            String version = String.join(",", mpuVersion);
            LogModel.i(TAG, "version," + version);
            bundle.putString("version", version);
        }

        return bundle;
    }

    /**
     * 插入sql
     *
     * @param context
     * @param mfg_no
     * @param mpu_name
     */
    private static void insertLocal(Context context, String mfg_no, String mpu_name, String target_version, SQLiteDatabase db) {
        // The delete-then-insert keeps one `mpu_version` row per `mfg_no` and chip. Flag "1" makes
        // the row visible to `checkUpData`, to `isUpdate`, and to the first loop of later
        // `checkUp15` calls. This uses the caller's open link rather than opening its own.
        String del = "delete from mpu_version where mfg_no =? and mpu_name=? ";
        db.execSQL(del, new String[]{mfg_no, mpu_name});
        ContentValues cv = new ContentValues();
        cv.put("mfg_no", mfg_no);//cv表插入数据库
        cv.put("mpu_name", mpu_name);
        cv.put("target_version", target_version);
        cv.put("flag", "1");    //状态为1，刷写本地数据
        db.insert("mpu_version", null, cv);
        // The context lets `saveTaskA1` open the separate `LocalHelper` database.
        saveTaskA1(context, mfg_no);

    }

    /**
     * Replaces any "A1" `task_data` row for `mfg` with a fresh one holding fixed values and
     * progress "0", so repeated upgrades leave one task row. It opens and closes its own
     * `LocalHelper` link, and `closeLink` runs even when the open or the insert throws.
     */
    private static void saveTaskA1(Context context, String mfg) {
        SQLiteDatabase sql = null;
        try {
            sql = LocalHelper.getDBHelper(context).openLink();
            String del = "delete from task_data where mfg=? and code=?";
            sql.execSQL(del, new String[]{mfg, "A1"});
            ContentValues cv = new ContentValues();
            cv.put("seq", "11111");
            cv.put("mfg", mfg);
            cv.put("code", "A1");
            cv.put("rank", "B");
            cv.put("name", "芯片升级");
            cv.put("tag", "1");
            cv.put("data", "");
            cv.put("progress", "0");
            sql.insert("task_data", null, cv);
        } finally {
            LocalHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * 获取升级版本信息
     *
     * @param context
     * @param version
     * @return
     */
    public static StringBuilder getUpInfo(Context context, String version) {
        // `version` uses the comma-joined format from `checkUp15`. For null, an empty builder is
        // returned without opening the database.
        LogModel.i(TAG, "version," + version);
        StringBuilder stringBuilder = new StringBuilder();
        if (version == null) {
            return stringBuilder;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DnHelper.getDBHelper(context).openLink();
            // Each version is looked up separately by version code alone, unlike `getFdtList`,
            // which also matches the chip name. Only the first `fdt_mot` row is used, and versions
            // with no row add nothing.
            String[] versions = version.split(",");
            for (String v : versions) {
                String sel_fdt = "select * from fdt_mot where version_code = ? ";
                LogModel.i(TAG, v);
                cursor = db.rawQuery(sel_fdt, new String[]{v});
                int i_memo = cursor.getColumnIndex("memo");
                int i_chip_type = cursor.getColumnIndex("chip_type");
                int i_chip_name = cursor.getColumnIndex("chip_name");
                if (cursor.moveToFirst()) {
                    String chip_name = cursor.getString(i_chip_name);
                    String chip_type = cursor.getString(i_chip_type);
                    LogModel.i(TAG, chip_type + "," + chip_name);
                    String memo = cursor.getString(i_memo);
                    // With a memo, the text is "chip : memo" followed by a newline; without one,
                    // only the chip name is appended, with no separator. For example, chips a and
                    // b, where only a has the memo "note", give "a : note\nb".
                    if (memo != null && !memo.isEmpty()) {
                        stringBuilder.append(chip_name).append(" : ").append(memo).append("\n");
                    } else {
                        stringBuilder.append(chip_name);
                    }
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper.getDBHelper(context).closeLink();
        }
        return stringBuilder;
    }


    /**
     * 读取是否有芯片升级
     *
     * @param db
     * @param mfg
     * @return
     */
    public static List checkUpData(SQLiteDatabase db, String mfg) {
        // Runs the same query as `isUpdate` but returns one `Bundle` per row with "target_version"
        // and "mpu_name", in cursor order. It returns an empty list when there are no rows. The
        // caller owns `db` and must close it.
        List<Bundle> bundles = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sel = "select * from mpu_version where mfg_no =? and flag =?";
            cursor = db.rawQuery(sel, new String[]{mfg, "1"});
            if (cursor.getCount() > 0) {
                int i_target_version = cursor.getColumnIndex("target_version");
                int i_mpu_name = cursor.getColumnIndex("mpu_name");
                while (cursor.moveToNext()) {
                    String target_version = cursor.getString(i_target_version);
                    String mpu_name = cursor.getString(i_mpu_name);
                    Bundle bundle = new Bundle();
                    bundle.putString("target_version", target_version);
                    bundle.putString("mpu_name", mpu_name);
                    bundles.add(bundle);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bundles;
    }


    /**
     * 更新烧录结果
     */
    public static void changeVersionData(Context context, Bundle bundle) {
        // The timestamp and account are read before any link opens. The bundle must carry "mfg",
        // "chip_name" and "version_code", and "chip_name" must equal the stored `mpu_name` (for
        // example "MPUA/U8") for the flag update to reach the row. Both links stay open together
        // and are closed in finally.
        String read_date = TimeModel.getCurrentTime(20);
        String account = new SharedUser(context).getUser();
        SQLiteDatabase db = null;
        SQLiteDatabase dn_db = null;
        try {
            db = UpHelper.getDBHelper(context).openLink();
            dn_db = DnHelper.getDBHelper(context).openLink();
            String mfg = bundle.getString("mfg");
            String chip_name = bundle.getString("chip_name");
            String version_code = bundle.getString("version_code");
            String del = "delete from burn_result where mfg =? and chip_name=?";
            ContentValues cv = new ContentValues();
            // Deleting by `mfg` and chip, regardless of version, keeps a single `burn_result` row
            // per chip.
            db.execSQL(del, new String[]{mfg, chip_name});
            cv.put("mfg", mfg);
            cv.put("version_code", version_code);
            cv.put("chip_name", chip_name);
            cv.put("employee_no", account);
            cv.put("date", read_date);
            LogModel.i(TAG, "mfg:" + mfg);
            db.insert("burn_result", null, cv);
            // Flag "2" takes the row out of the flag "1" queries in `checkUpData` and `isUpdate`,
            // so the upgrade is no longer reported, yet the row remains for `getFdtList`.
            String up = "update mpu_version set flag=? where mfg_no =? and mpu_name  =?";
            dn_db.execSQL(up, new String[]{"2", mfg, chip_name});

        } finally {
            UpHelper.getDBHelper(context).closeLink();
            DnHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * 保存成功烧录数据
     */
    public static void saveVersionData(Context context, Bundle bundle) {
        // Unlike `changeVersionData`, this leaves `mpu_version` untouched. Its delete also keys on
        // `version_code`, so rows for other versions of the same chip are kept.
        String read_date = TimeModel.getCurrentTime(20);
        String account = new SharedUser(context).getUser();
        SQLiteDatabase sql = null;

        try {
            sql = UpHelper.getDBHelper(context).openLink();
            String mfg = bundle.getString("mfg");
            LogModel.i(TAG, "mfg," + mfg);
            // Null, empty, or "*"-containing values are not recorded, so "12*34" writes nothing.
            // The early return still passes through finally, which closes the link already opened.
            if (mfg == null || mfg.isEmpty() || mfg.contains("*")) {
                return;
            }
            String chip_name = bundle.getString("chip_name");
            String version_code = bundle.getString("version_code");
            String del = "delete from burn_result where mfg =? and chip_name=? and version_code=?";
            ContentValues cv = new ContentValues();

            sql.execSQL(del, new String[]{mfg, chip_name, version_code});
            cv.put("mfg", mfg);
            cv.put("version_code", version_code);
            cv.put("chip_name", chip_name);
            cv.put("employee_no", account);
            cv.put("date", read_date);
            sql.insert("burn_result", null, cv);

        } finally {
            UpHelper.getDBHelper(context).closeLink();

        }
    }


}
