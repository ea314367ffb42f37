/*
 * Adds right-aligned multi-line text to the bottom-right of a bitmap copy, and writes bitmaps to
 * JPEG files. addTextWatermark sizes text and padding in dp through dp2px, so they scale with
 * screen density, then draws each line from the bottom up. saveBitmapToFile only prints failures,
 * so callers cannot tell whether the file was written.
 */
package zaltafen.yt.ytphoto_mt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageWatermarkUtils {

    /**
     * 为图片添加文字水印
     * @param originalBitmap 原始图片
     * @param watermarkText 水印文字
     * @param context 上下文
     * @return 添加水印后的图片
     */
    public static Bitmap addTextWatermark(Bitmap originalBitmap, String watermarkText, Context context) {
        // Null bitmap or empty text returns the input itself, not a copy.
        if (originalBitmap == null || TextUtils.isEmpty(watermarkText)) {
            return originalBitmap;
        }

        // 创建图片副本用于绘制
        Bitmap watermarkedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(watermarkedBitmap);

        // 设置画笔参数
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(180, 0, 122, 255)); // 半透明蓝色

        // 文字大小
        int  textSize = dp2px(context, 7); // 7dp
        paint.setTextSize(textSize);

        // 设置字体
        paint.setTypeface(Typeface.create("黑体", Typeface.BOLD));

        // 计算水印位置 - 右下角
        String[] lines = watermarkText.split("\n");
        int padding = dp2px(context, 6); // 内边距
        // e.g. at density 2.0, textSize = (int)14.5 = 14 px, lineHeight = (int)15.4 = 15 and
        // padding = 12.
        int lineHeight = (int) (textSize * 1.1); // 行高

        // 绘制每一行文字
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Skipped empty lines still keep their slot, since y depends on index i, so "a\n\nb"
            // leaves a gap.
            if (TextUtils.isEmpty(line)) continue;

            // 测量文字宽度
            Rect textBounds = new Rect();
            paint.getTextBounds(line, 0, line.length(), textBounds);
            int textWidth = textBounds.width();

            // 计算水印位置（从下往上排列）
            float x = watermarkedBitmap.getWidth() - textWidth - padding;

            // 计算Y坐标（基于基线）
            Paint.FontMetrics fm = paint.getFontMetrics();
            float y = watermarkedBitmap.getHeight() - padding + fm.descent - (lines.length - 1 - i) * lineHeight;

            // 绘制文字
            canvas.drawText(line, x, y, paint);
        }

        return watermarkedBitmap;
    }

    /**
     * 保存Bitmap到文件
     */
    public static void saveBitmapToFile(Bitmap bitmap, File file, int quality) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // quality is a JPEG value from 0 to 100, and the stream is flushed here and closed in
            // finally.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * dp转px工具方法
     */
    private static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 7 dp at density 1.5 gives
        // 11.
        return (int) (dpValue * scale + 0.5f);
    }
}
