/*
 * Turns a photo file into a reduced, marked Bitmap through three chained steps. getImage decodes
 * the file at a reduced sample size. compressImage re-encodes it as JPEG at falling quality until
 * the data is about 100 KB or less. createBitmap copies the result onto a new canvas and draws
 * text at the top-left. The filename and position strings given to the constructor supply that
 * text.
 */
package zaltafen.yt.ytphoto_mt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyTime;

public class ImageHelper {

    Context mContext;

    /**
     * These default to "", so createBitmap gets non-null text unless a constructor passes null.
     */
    String mFilename = "";
    String mPosition = "";
    String mTempFile = "";

    public ImageHelper(String Filename) {
        mFilename = Filename;
    }

    public ImageHelper(String Filename, String PositionLati) {

        mFilename = Filename;
        mPosition = PositionLati;
    }

    public Bitmap getImage(String srcPath) throws Exception {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 640f;// 这里设置高度为640f
        float ww = 480f;// 这里设置宽度为480f
        // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;// be=1表示不缩放
        // Only the longer side decides the sample size. For example, 1920x1080 gives 1920/480 = 4
        // and 1080x1920 gives 1920/640 = 3. A square image matches neither branch and stays at 1.
        if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0)
            be = 1;
        newOpts.inSampleSize = be;// 设置缩放比例
        // 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

        return compressImage(bitmap);// 压缩好比例大小后再进行质量压缩
    }

    private Bitmap compressImage(Bitmap image) throws Exception {
        Bitmap bitmap;
        // A null bitmap means the file could not be decoded; it is reported as an Exception here
        // rather than failing later.
        if (image == null) {
            throw new Exception("（decode null）");

        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        // Integer division lets the loop stop once the data is under 101 KB, e.g. 103,000 bytes
        // counts as 100 and passes. Each pass encodes at the current quality and then lowers it by
        // 10, so the first pass still uses 100.
        while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;// 每次都减少10
        }

        // Decoding the JPEG bytes back makes the returned bitmap carry the quality loss.
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中

        bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片

        return createBitmap(bitmap, mFilename, mPosition);
    }

    // 根据所給的宽和高进行绘制
    private Bitmap createBitmap(Bitmap src, String name, String poi) {
        int w = src.getWidth();//获得原图的宽
        int h = src.getHeight();//获得原图的高
        // Size of the blank overlay placed 5 px in from the bottom-right corner; it is created
        // with no content drawn into it.
        int ww = 360;// 这里设置宽度
        int wh = 120;// 这里设置高度

        Bitmap waterMak = Bitmap.createBitmap(ww, wh, Bitmap.Config.ARGB_8888);
        // 创建一个新的和SRC长度宽度一样的位图
        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(newBitmap);
        // 在画布上绘制原图
        mCanvas.drawBitmap(src, 0, 0, null);
        Paint paint = new Paint();
        // 在指定的位置绘制图片
        mCanvas.drawBitmap(waterMak, w - ww - 5, h - wh - 5, paint);
        // 显示文字
        if (name != null) {
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.RED);
            textPaint.setTextSize(16);
            textPaint.setAntiAlias(true);//去锯齿
            // The typeface family name comes from the string resource song through the application
            // instance.
            Typeface typeface = Typeface.create(MyApplication.getInstance().getString(R.string.song),
                    Typeface.BOLD_ITALIC);
            textPaint.setTypeface(typeface);//加粗、斜体

            textPaint.setTextAlign(Paint.Align.LEFT);
            mCanvas.drawText(name, 0, 25, textPaint);

            mCanvas.drawText(MyTime.TimeSys(0), 0, 45, textPaint);
            if (poi != null && poi.length() != 0) {
                textPaint.setTextSize(12);
                // Wraps the position to ww - 12 = 348 px. The translate moves the origin to y = 65
                // because StaticLayout draws from its own top-left.
                StaticLayout layout = new StaticLayout(poi, 0, poi.length(), textPaint, ww - 12,
                        Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.5f, true);
                //动态布局，用于自动换行显示
                float textX = 0;
                float textY = 65;
                mCanvas.translate(textX, textY);
                layout.draw(mCanvas);
            }
        }

        mCanvas.save();
        mCanvas.restore();

        return newBitmap;
    }
}
