package zaltafen.yt.zxing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * The image of the last scan: CaptureActivity saves it, the barcode screen shows it.
 */
public class BitmapModel {

    /**
     * 扫描图片的文件名, in the app's own cache folder, which needs no shared-storage access
     */
    public static final String SCAN_FILE = "scan.jpg";

    public static void saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        File file = new File(MyApplication.getContext().getCacheDir(), SCAN_FILE);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            LogModel.printEx("YT**BitmapModel", e);
        }
    }

    /**
     * The saved scan image; null when there is none.
     */
    public static Bitmap fileToBitmap() {
        File file = new File(MyApplication.getContext().getCacheDir(), SCAN_FILE);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
