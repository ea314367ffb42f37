/*
 * Writes app data to files on external storage. save stores a byte array as a time-named text file
 * in an aSurvey folder under the external cache directory. copyDBToSD copies a named database file
 * into the survey folder that getFilePath creates under the external files directory, appending a
 * current-time suffix to the name, and hands both paths to copyFile. save passes I/O errors on to
 * its caller, while copyFile catches and logs them.
 */
package zaltafen.yt.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

public class DataModel {

    /**
     * The file is named flag + MMddHHmmss + .txt, so flag A at 14:07:09 on 5 March gives
     * A0305140709.txt. Two calls with the same flag in the same second share a name, and the
     * second write replaces the first. If the folder cannot be made, nothing is written and no
     * exception is raised.
     */
    public static void save(byte[] bytes, String flag) throws IOException {

        File fileFolder = new File(MyApplication.getContext().getExternalCacheDir(), "/aSurvey/");
        boolean isOK = true;

        if (!fileFolder.exists()) {
            isOK = fileFolder.mkdirs();
            LogModel.i("YT**DataModel", "isOK," + isOK);
        }
        if (isOK) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
            String read_data = sdf.format(new Date());
            String name = flag + read_data + ".txt";
            File txt = new File(fileFolder, name);
            LogModel.i("YT**DataModel", txt.getAbsolutePath());
            if (!txt.exists()) {
                isOK = txt.createNewFile();
            }
            if (isOK) {
                FileOutputStream fos = new FileOutputStream(txt);
                fos.write(bytes);
                fos.close();
            }
        }
    }

    /**
     * Returns the folder path with a trailing slash so callers can append a file name directly.
     * The path is returned even when mkdirs fails; the failure is only logged.
     */
    public static String getFilePath(Context context) {
        String path = context.getExternalFilesDir(null) + "/survey/";
        File fileFolder = new File(path);
        if (!fileFolder.exists()) {
            boolean b = fileFolder.mkdirs();
            LogModel.i("YT**DataModel", "mk:" + b);
        }

        LogModel.i("YT**DataModel", path);
        return path;

    }

    /**
     * The logged time comes from a separate getCurrentTime call, so it can differ from the suffix
     * used in the copied file's name.
     */
    public static void copyDBToSD(Context context, String db_name) {
        String oldPath = "/data/data/zaltafen.yt/databases/" + db_name;

        LogModel.i("YT**DataModel", "CurrentTime:" + TimeModel.getCurrentTime(21));
        String newPath = getFilePath(context) + db_name + TimeModel.getCurrentTime(21);
        copyFile(oldPath, newPath);
    }

    /**
     * The target is created before the source is checked, so a missing source still leaves an
     * empty target file. Any exception is logged and swallowed, so callers get no sign of failure.
     */
    private static void copyFile(String oldPath, String newPath) {
        try {
            File oldfile = new File(oldPath);
            File newfile = new File(newPath);
            if (!newfile.exists()) {

                newfile.createNewFile();
            } else {
                LogModel.i("YT**DataModel", "new file");
            }
            if (oldfile.exists()) {

                InputStream inStream = new FileInputStream(oldPath);
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[4096];
                int byteread;

                // Only the bytes actually read are written each time, so the last partial chunk is
                // not padded: a 10000-byte file is copied as 4096, 4096 and 1808 bytes.
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();

            } else {
                LogModel.i("YT**DataModel", "old file");
            }

        } catch (Exception e) {
            LogModel.i("YT**DataModel", "复制单个文件操作出错");
            LogModel.printEx("YT**DataModel", e);

        }

    }
}
