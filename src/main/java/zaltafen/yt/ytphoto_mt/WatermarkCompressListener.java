/*
 * Luban compression callback that finishes a photo. It downsamples the compressed file, draws a
 * text watermark, saves it under a DES-encoded name in MyPhotoConfig.filepath and reports through
 * handler. handler, helper and remark must be assigned before Luban calls back, and remark must be
 * non-null. Message 100 carries the plain file name on success, and message 80 carries a failure
 * text on error.
 */
package zaltafen.yt.ytphoto_mt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.File;

import top.zibin.luban.OnCompressListener;

import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.zaltafen.MySettings;

class WatermarkCompressListener implements OnCompressListener {

    Handler handler;
    ImageHelper helper;
    String remark;

    @Override
    public void onStart() {

    }

    @Override
    public void onSuccess(File compressedFile) {
        // 第3步：对鲁班压缩后的文件进行尺寸压缩
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compressedFile.getAbsolutePath(), newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 720f;
        float ww = 540f;
        int be = 1;
        // Same rule as ImageHelper.getImage but with 540x720 limits, e.g. 4000x3000 gives
        // (int)(4000/540) = 7.
        if (w > h && w > ww) {
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0) be = 1;
        newOpts.inSampleSize = be;
        Bitmap compressedBitmap = BitmapFactory.decodeFile(compressedFile.getAbsolutePath(), newOpts);

        // If the file cannot be decoded, nothing is saved and no message is sent.
        if (compressedBitmap != null) {
            // 第4步：添加文字水印
            String waterMake = helper.mFilename+"\n拍照时间:"+ MyTime.TimeSys(0);
            if (!helper.mPosition.isEmpty()) {
                waterMake += "\n位置(BD09):"+helper.mPosition;
            }
            if (!remark.isEmpty()) waterMake += "\n"+remark;
            Bitmap watermarkedBitmap = ImageWatermarkUtils.addTextWatermark(compressedBitmap, waterMake,helper.mContext);

            // 第5步：保存最终图片
            String file_des = MyStrDes.encoderByDES(helper.mFilename, MySettings.DESKey);
            File finalFile = new File(MyPhotoConfig.filepath,file_des); // 保存到最终文件名
            // An older file with the same encoded name is removed first, so the new image replaces
            // it.
            if (finalFile.exists()) finalFile.delete();
            ImageWatermarkUtils.saveBitmapToFile(watermarkedBitmap, finalFile, 90);
            Log.d("LubanWatermark", "最终文件大小: " + finalFile.length() / 1024 + " KB");

            // 清理临时文件
            compressedFile.delete();
            handler.sendMessage(handler.obtainMessage(100,helper.mFilename));
        }
    }

    @Override
    public void onError(Throwable e) {
        Log.e("LubanWatermark", "压缩失败", e);
        handler.sendMessage(handler.obtainMessage(80,helper.mFilename+"照片处理失败"));
    }
}
