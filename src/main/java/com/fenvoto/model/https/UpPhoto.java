/*
 * Starts a background upload of whatever files sit in MyPhotoConfig.filepath, creating that
 * directory first if it is absent; errors are only logged.
 */
package com.fenvoto.model.https;

import android.os.Handler;

import java.io.File;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytphoto_mt.MyPhotoConfig;
import zaltafen.yt.ytphoto_mt.UploadFileRunnable;

public class UpPhoto {
    public static void up() {
        try {
            File mDirs = new File(MyPhotoConfig.filepath);
            if (!mDirs.exists()) {
                mDirs.mkdirs();
            }
            // listFiles returns null if the path cannot be listed; then, as with an empty folder,
            // no thread starts.
            File[] files = mDirs.listFiles();
            if (files != null) {
                int l = files.length;
                if (l > 0) {
                    Handler handler = null;
                    new Thread(new UploadFileRunnable(files, handler)).start();
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**UpPhoto", e);
        }
    }
}
