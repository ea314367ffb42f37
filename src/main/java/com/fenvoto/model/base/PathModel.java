/*
 * Derives absolute paths from a Context: the app's private data directory and subfolders under it,
 * the external app folder, and a FileProvider authority name. Every method asks the Context afresh
 * and shares no state. Directory results end in "/", so callers can append file names directly.
 */
package com.fenvoto.model.base;

import android.content.Context;

import java.io.File;

import zaltafen.yt.util.LogModel;

public class PathModel {

    /**
     * Only logs the internal files directory and returns nothing.
     */
    public static void getDataPath(Context context) {
        File data_path = context.getFilesDir();
        String pj_path = data_path.getAbsolutePath();
        LogModel.i("YT**PathModel", pj_path);
        context.getApplicationContext().getPackageName();
    }

    public static String getDatabasesPath(Context context) {
        // getDataDir needs API 24; it is the parent of the files and databases folders, so
        // appending "databases/" gives the folder SQLiteOpenHelper uses.
        File data_path = context.getDataDir();
        LogModel.i("YT**PathModel", data_path.getAbsolutePath());
        return data_path.getAbsolutePath() + "/databases/";
    }

    public static String getYtFiles(Context context) {
        File data_path = context.getDataDir();
        LogModel.i("YT**PathModel", data_path.getAbsolutePath());
        return data_path.getAbsolutePath() + "/databases/YTFiles/";
    }

    public static String getDbPAth(Context context) {
        File data_path = context.getDataDir();
        return data_path.getAbsolutePath() + "/";
    }

    /**
     * Returns "" when external storage is unavailable, because getExternalCacheDir then gives
     * null. Otherwise it returns the cache folder's parent, the app's own external folder, with a
     * trailing slash.
     */
    public static String getSdPath(Context mContext) {
        File sd_path = mContext.getExternalCacheDir();
        if (sd_path == null) return "";
        return sd_path.getParent() + "/";
    }

    /**
     * The result is the package name plus ".FileProvider". It must match the provider authority
     * declared for the app, or FileProvider lookups fail.
     */
    public static String getProviderPath(Context mContext) {
        String pj_path = mContext.getApplicationContext().getPackageName();
        return pj_path + ".FileProvider";
    }


}
