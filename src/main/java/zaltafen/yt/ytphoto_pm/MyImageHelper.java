package zaltafen.yt.ytphoto_pm;

import android.graphics.Bitmap;

import zaltafen.yt.ytphoto_mt.ImageHelper;

/**
 * The PM photo's image: the camera's picture scaled to at most 480x640, compressed to about 100 KB
 * and stamped with the photo's name and the time (as ytphoto_mt.ImageHelper does).
 */
public class MyImageHelper extends ImageHelper {

    public MyImageHelper(String fileName) {
        super(fileName);
    }

    public Bitmap getimage(String srcPath) throws Exception {
        return getImage(srcPath);
    }
}
