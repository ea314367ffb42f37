/*
 * Builds file paths for the versioned parameter JSON and for database files.
 */
package com.garrilin.mnk.tools;

import android.content.Context;

import com.fenvoto.model.base.PathModel;

import java.io.File;

import zaltafen.yt.util.LogModel;

public class PathUtils {

    public static String parameterTablePath(Context context, String softwareVersion) {
        // The version string is inserted unchanged between "file/param_" and ".json".
        String filePath = PathModel.getYtFiles(context) + "file/param_" + softwareVersion + ".json";
        LogModel.i("YT**PathUtils","path,"+filePath);

        File file= new File(filePath);
        // The existence check only logs; the path is returned whether or not the file exists.
        if (file.exists()){
            LogModel.i("YT**PathUtils","path,"+filePath+",FileExist");
        }

        return filePath;
    }

    public static String databasePath(Context context, String databaseName) {
        // Places database files in an "inovance" folder under the app's external cache directory.
        return context.getExternalCacheDir() + "/inovance/" + databaseName;
    }

}
