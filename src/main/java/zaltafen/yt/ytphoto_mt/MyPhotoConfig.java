package zaltafen.yt.ytphoto_mt;

import android.os.Environment;

import java.io.File;

public class MyPhotoConfig {

    public static int TYPE_FILE_IMAGE = 1;//图片
    public static int TYPE_FILE_VIDEO = 2;//视频录像

    public static int SYSTEM_CARERA_REQUESTCODE = 1;

    /**
     * Built once at class load. The path ends with a separator, and WatermarkCompressListener places files
     * directly inside it.
     */
    public static String filepath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "MtPicDir" + File.separator;

}
