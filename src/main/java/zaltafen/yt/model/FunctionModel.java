/*
 * Reads the local database through DnHelper2 to check a manufacturing number and to list
 * permission codes. MFGSPEC lookups by MFG_NO return spec, spec1 and tag in a Bundle, and the
 * selectMfgInfo forms also set the application's base flag from the tag. The USERPERMISSION
 * queries return distinct module, submodule, function or subfunction codes, either filtered by
 * that tag or unfiltered. Each query closes the link in a finally block, so the tag-filtered
 * methods open and close the link twice: once inside selectMfgInfo, then again for their own
 * query.
 */
package zaltafen.yt.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.fenvoto.model.db.DnHelper2;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

public class FunctionModel {
    /**
     * A null or empty number, or one containing *, is rejected with an exception before the
     * database is touched. On a match the Bundle holds auth true plus spec and spec1. With no
     * matching row the Bundle comes back empty, so getBoolean("auth") reads false. Unlike
     * selectMfgInfo, this method leaves the base flag alone and returns no tag.
     */
    public static Bundle getType(Context context, String mfg) throws Exception {
        SQLiteDatabase sql;
        Cursor cursor = null;
        Bundle bundle = new Bundle();
        if (mfg == null || mfg.isEmpty() || mfg.contains("*")) {
            throw new Exception("作番异常,请稍后重试" + mfg);
        }
        try {
            sql = DnHelper2.getDBHelper(context).openLink();
            String sel = "select * from MFGSPEC where MFG_NO=?";
            cursor = sql.rawQuery(sel, new String[]{mfg});
            // getCount is checked first, so with zero rows the column indexes are never looked up.
            if (cursor.getCount() > 0) {
                int index_spec = cursor.getColumnIndex("SPEC");
                int index_spec1 = cursor.getColumnIndex("SPEC1");
                int index_tag = cursor.getColumnIndex("TAG");
                // Only the first matching row is read; any further rows for the same number are
                // ignored.
                if (cursor.moveToFirst()) {
                    bundle.putBoolean("auth", true);
                    String spec = cursor.getString(index_spec);
                    String spec1 = cursor.getString(index_spec1);
                    bundle.putString("spec", spec);
                    bundle.putString("spec1", spec1);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper2.getDBHelper(context).closeLink();
        }

        return bundle;
    }


    /**
     * Does the same lookup as getType, but for the number held by MyApplication. It also returns
     * the tag and sets the base flag from it.
     */
    public static Bundle selectMfgInfo(Context context) throws Exception {
        SQLiteDatabase sql;
        Cursor cursor = null;
        Bundle bundle = new Bundle();
        String mfg = MyApplication.getInstance().getMfg_no();

        if (mfg == null || mfg.isEmpty() || mfg.contains("*")) {
            throw new Exception("作番异常,请稍后重试" + mfg);
        }

        try {
            sql = DnHelper2.getDBHelper(context).openLink();

            String sel = "select * from MFGSPEC where MFG_NO=?";
            cursor = sql.rawQuery(sel, new String[]{mfg});
            if (cursor.getCount() > 0) {
                int index_spec = cursor.getColumnIndex("SPEC");
                int index_spec1 = cursor.getColumnIndex("SPEC1");
                int index_tag = cursor.getColumnIndex("TAG");
                if (cursor.moveToFirst()) {
                    bundle.putBoolean("auth", true);
                    String spec = cursor.getString(index_spec);
                    String spec1 = cursor.getString(index_spec1);
                    String tag = cursor.getString(index_tag);

                    // Maps the tag to the application's base flag: ZB gives 0, JC 1, MD 2 and OP
                    // 3. Any other tag leaves the flag at its previous value. For example, a row
                    // tagged JC sets the flag to 1 and stores JC under tag.
                    switch (tag) {
                        case "MD":
                            MyApplication.getInstance().setBaseFlag(2);
                            break;
                        case "JC":
                            MyApplication.getInstance().setBaseFlag(1);
                            break;
                        case "ZB":
                            MyApplication.getInstance().setBaseFlag(0);
                            break;
                        case "OP":
                            MyApplication.getInstance().setBaseFlag(3);
                            break;
                        default:
                            break;
                    }

                    bundle.putString("spec", spec);
                    bundle.putString("spec1", spec1);
                    bundle.putString("tag", tag);
                } else {
                    // This line runs only when the count is positive but the cursor cannot move to
                    // the first row; a zero count leaves the Bundle empty.
                    bundle.putBoolean("auth", false);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper2.getDBHelper(context).closeLink();
        }

        return bundle;
    }


    /**
     * Returns every distinct MODULE_CODE in USERPERMISSION with no filter. An empty table gives an
     * empty list, not null.
     */
    public static List selectItem1(Context context) {
        SQLiteDatabase sql;
        Cursor cursor = null;
        List<String> list = new ArrayList<String>();
        try {
            sql = DnHelper2.getDBHelper(context).openLink();
            String sel = "select distinct MODULE_CODE from USERPERMISSION";
            cursor = sql.rawQuery(sel, new String[]{});
            if (cursor.getCount() > 0) {
                int index_module_code = cursor.getColumnIndex("MODULE_CODE");
                // The cursor starts before the first row, so moveToNext visits each row once,
                // starting with the first.
                while (cursor.moveToNext()) {
                    String module_code = cursor.getString(index_module_code);
                    list.add(module_code);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper2.getDBHelper(context).closeLink();
        }
        return list;
    }


    /**
     * Depends on selectMfgInfo. Its exception for a bad number propagates here, and a missing
     * MFGSPEC row leaves tag null, which raises the not-found exception below. Only after that is
     * the link reopened to list the distinct SUBMODULE_CODE values for that tag. The base flag is
     * updated as a side effect of the lookup.
     */
    public static List selectItem2(Context context) throws Exception {
        SQLiteDatabase sql;
        Cursor cursor = null;
        List<String> list = new ArrayList<String>();

        // selectMfgInfo opens and closes the link by itself, so the link is not held across both
        // queries.
        String tag = (selectMfgInfo(context)).getString("tag");
        LogModel.i("YT**FunctionModel", "tag," + tag);

        // An empty tag string is treated the same as a missing row.
        if (tag == null || tag.isEmpty()) {
            throw new Exception("未查询到tag资料");
        }

        try {
            sql = DnHelper2.getDBHelper(context).openLink();
            String sel = "select distinct SUBMODULE_CODE from USERPERMISSION where TAG =?";
            cursor = sql.rawQuery(sel, new String[]{tag});
            if (cursor.getCount() > 0) {
                int index_submodule_code = cursor.getColumnIndex("SUBMODULE_CODE");
                while (cursor.moveToNext()) {
                    String submodule_code = cursor.getString(index_submodule_code);
                    list.add(submodule_code);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper2.getDBHelper(context).closeLink();
        }
        return list;
    }

    /**
     * Unfiltered counterpart of selectItem2: returns all distinct SUBMODULE_CODE values whatever
     * their tag.
     */
    public static List selectItem2_0(Context context) {
        SQLiteDatabase sql;
        Cursor cursor = null;
        List<String> list = new ArrayList<String>();
        try {
            sql = DnHelper2.getDBHelper(context).openLink();
            String sel = "select distinct SUBMODULE_CODE from USERPERMISSION ";
            cursor = sql.rawQuery(sel, new String[]{});
            if (cursor.getCount() > 0) {
                int index_submodule_code = cursor.getColumnIndex("SUBMODULE_CODE");
                while (cursor.moveToNext()) {
                    String submodule_code = cursor.getString(index_submodule_code);
                    list.add(submodule_code);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper2.getDBHelper(context).closeLink();
        }
        return list;
    }

    /**
     * Follows the same flow as selectItem2 but collects FUNCTION_CODE, so it has the same
     * exceptions and the same base-flag side effect.
     */
    public static List selectItem3(Context context) throws Exception {
        SQLiteDatabase sql;
        Cursor cursor = null;
        List<String> list = new ArrayList<String>();

        String tag = (selectMfgInfo(context)).getString("tag");

        if (tag == null || tag.isEmpty()) {
            throw new Exception("未查询到tag资料");
        }

        try {
            sql = DnHelper2.getDBHelper(context).openLink();
            String sel = "select distinct FUNCTION_CODE from USERPERMISSION where TAG =?";
            cursor = sql.rawQuery(sel, new String[]{tag});
            if (cursor.getCount() > 0) {
                int index_function_code = cursor.getColumnIndex("FUNCTION_CODE");
                while (cursor.moveToNext()) {
                    String function_code = cursor.getString(index_function_code);
                    list.add(function_code);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper2.getDBHelper(context).closeLink();
        }
        return list;
    }

    /**
     * Follows the same flow again for SUBFUNCTION_CODE. A valid number whose row is tagged JC
     * yields the distinct subfunction codes of the USERPERMISSION rows whose TAG is JC.
     */
    public static List selectItem4(Context context) throws Exception {

        SQLiteDatabase sql;
        Cursor cursor = null;
        List<String> list = new ArrayList<String>();

        String tag = (selectMfgInfo(context)).getString("tag");

        if (tag == null || tag.isEmpty()) {
            throw new Exception("未查询到tag资料");
        }

        try {
            sql = DnHelper2.getDBHelper(context).openLink();
            String sel = "select distinct SUBFUNCTION_CODE from USERPERMISSION where TAG =?";
            cursor = sql.rawQuery(sel, new String[]{tag});
            if (cursor.getCount() > 0) {
                int index_subfunction_code = cursor.getColumnIndex("SUBFUNCTION_CODE");
                while (cursor.moveToNext()) {
                    String subfunction_code = cursor.getString(index_subfunction_code);
                    list.add(subfunction_code);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper2.getDBHelper(context).closeLink();
        }
        return list;
    }

    /**
     * A variant that takes the number as an argument and does not throw for a bad one. A null or
     * empty number, or one containing *, skips the query and returns auth true with no spec or
     * tag. A valid number behaves like the no-argument form, including setting the base flag.
     */
    public static Bundle selectMfgInfo(Context context, String mfg) {
        SQLiteDatabase sql;
        Cursor cursor = null;
        Bundle bundle = new Bundle();

        try {
            sql = DnHelper2.getDBHelper(context).openLink();

            // The link is opened before this check, so the finally block closes it on both paths.
            if (mfg != null && !mfg.isEmpty() && !mfg.contains("*")) {
                String sel = "select * from MFGSPEC  where MFG_NO=?";
                cursor = sql.rawQuery(sel, new String[]{mfg});
                if (cursor.getCount() > 0) {
                    int index_spec = cursor.getColumnIndex("SPEC");
                    int index_spec1 = cursor.getColumnIndex("SPEC1");
                    int index_tag = cursor.getColumnIndex("TAG");
                    if (cursor.moveToFirst()) {
                        bundle.putBoolean("auth", true);
                        String spec = cursor.getString(index_spec);
                        String spec1 = cursor.getString(index_spec1);
                        String tag = cursor.getString(index_tag);

                        switch (tag) {
                            case "MD":
                                MyApplication.getInstance().setBaseFlag(2);
                                break;
                            case "JC":
                                MyApplication.getInstance().setBaseFlag(1);
                                break;
                            case "ZB":
                                MyApplication.getInstance().setBaseFlag(0);
                                break;
                            case "OP":
                                MyApplication.getInstance().setBaseFlag(3);
                                break;
                            default:
                                break;
                        }

                        bundle.putString("spec", spec);
                        bundle.putString("spec1", spec1);
                        bundle.putString("tag", tag);
                    } else {
                        bundle.putBoolean("auth", false);
                    }
                }
            } else {
                // A missing or wildcard number is treated as authorised; callers that then read
                // tag get null.
                bundle.putBoolean("auth", true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper2.getDBHelper(context).closeLink();
        }
        return bundle;
    }

    /**
     * A valid number filters by its tag and throws when MFGSPEC has no row for it. An invalid
     * number skips the lookup and returns all distinct SUBMODULE_CODE values, so null and A*B both
     * take the unfiltered branch.
     */
    public static List selectItem2(Context context, String mfg) throws Exception {
        SQLiteDatabase sql;
        Cursor cursor = null;
        List<String> list = new ArrayList<String>();

        if (mfg != null && !mfg.isEmpty() && !mfg.contains("*")) {

            // The lenient selectMfgInfo is used here, but the number has already passed the same
            // check, so it always runs the real query.
            String tag = selectMfgInfo(context, mfg).getString("tag");

            if (tag == null || tag.isEmpty()) {
                throw new Exception("未查询到tag资料");
            }

            sql = DnHelper2.getDBHelper(context).openLink();
            try {
                String sel = "select distinct SUBMODULE_CODE from USERPERMISSION where TAG= ?";
                cursor = sql.rawQuery(sel, new String[]{tag});
                if (cursor.getCount() > 0) {
                    int index_submodule_code = cursor.getColumnIndex("SUBMODULE_CODE");
                    while (cursor.moveToNext()) {
                        String submodule_code = cursor.getString(index_submodule_code);
                        list.add(submodule_code);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                DnHelper2.getDBHelper(context).closeLink();
            }
        } else {
            try {
                sql = DnHelper2.getDBHelper(context).openLink();
                String sel = "select distinct SUBMODULE_CODE from USERPERMISSION";
                cursor = sql.rawQuery(sel, new String[]{});
                if (cursor.getCount() > 0) {
                    int index_submodule_code = cursor.getColumnIndex("SUBMODULE_CODE");
                    while (cursor.moveToNext()) {
                        String submodule_code = cursor.getString(index_submodule_code);
                        list.add(submodule_code);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                DnHelper2.getDBHelper(context).closeLink();
            }
        }
        return list;
    }

    /**
     * Follows the same two-branch pattern as selectItem2(Context, String), collecting
     * FUNCTION_CODE: tag-filtered for a valid number, unfiltered otherwise.
     */
    public static List selectItem3(Context context, String mfg) throws Exception {
        SQLiteDatabase sql;
        Cursor cursor = null;
        List<String> list = new ArrayList<String>();

        if (mfg != null && !mfg.isEmpty() && !mfg.contains("*")) {

            String tag = selectMfgInfo(context, mfg).getString("tag");

            if (tag == null || tag.isEmpty()) {
                throw new Exception("未查询到tag资料");
            }

            sql = DnHelper2.getDBHelper(context).openLink();
            try {
                String sel = "select distinct FUNCTION_CODE from USERPERMISSION where TAG=?";
                cursor = sql.rawQuery(sel, new String[]{tag});
                if (cursor.getCount() > 0) {
                    int index_function_code = cursor.getColumnIndex("FUNCTION_CODE");
                    while (cursor.moveToNext()) {
                        String function_code = cursor.getString(index_function_code);
                        list.add(function_code);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                DnHelper2.getDBHelper(context).closeLink();
            }
        } else {
            sql = DnHelper2.getDBHelper(context).openLink();
            try {
                String sel = "select distinct FUNCTION_CODE from USERPERMISSION";
                cursor = sql.rawQuery(sel, new String[]{});
                if (cursor.getCount() > 0) {
                    int index_function_code = cursor.getColumnIndex("FUNCTION_CODE");
                    while (cursor.moveToNext()) {
                        String function_code = cursor.getString(index_function_code);
                        list.add(function_code);
                    }
                }
            } finally {
                DnHelper2.getDBHelper(context).closeLink();
            }
        }
        return list;
    }

    /**
     * Follows the same two-branch pattern for SUBFUNCTION_CODE. A number with no MFGSPEC row
     * throws, while a wildcard number returns every subfunction code.
     */
    public static List selectItem4(Context context, String mfg) throws Exception {

        SQLiteDatabase sql;
        Cursor cursor = null;
        List<String> list = new ArrayList<String>();

        if (mfg != null && !mfg.isEmpty() && !mfg.contains("*")) {

            String tag = selectMfgInfo(context, mfg).getString("tag");

            if (tag == null || tag.isEmpty()) {
                throw new Exception("未查询到tag资料");
            }

            sql = DnHelper2.getDBHelper(context).openLink();
            try {
                String sel = "select distinct SUBFUNCTION_CODE from USERPERMISSION where TAG =?";
                cursor = sql.rawQuery(sel, new String[]{tag});
                if (cursor.getCount() > 0) {
                    int index_function_code = cursor.getColumnIndex("SUBFUNCTION_CODE");
                    while (cursor.moveToNext()) {
                        String function_code = cursor.getString(index_function_code);
                        list.add(function_code);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                DnHelper2.getDBHelper(context).closeLink();
            }
        } else {
            sql = DnHelper2.getDBHelper(context).openLink();
            try {
                String sel = "select distinct SUBFUNCTION_CODE from USERPERMISSION";
                cursor = sql.rawQuery(sel, new String[]{});
                if (cursor.getCount() > 0) {
                    int index_function_code = cursor.getColumnIndex("SUBFUNCTION_CODE");
                    while (cursor.moveToNext()) {
                        String function_code = cursor.getString(index_function_code);
                        list.add(function_code);
                    }
                }
            } finally {
                DnHelper2.getDBHelper(context).closeLink();
            }
        }

        return list;
    }
}
